/*
 * Decodes raw Bluetooth LE characteristic bytes into typed packet objects and is the common base
 * those packets extend, holding each packet's kind and its creation time in milliseconds. Callers
 * pass a characteristic type and a byte array to create. It loads the bytes into a per-thread
 * reusable Decoder, then switches on the characteristic type to a subclass constructor or to a
 * subclass family's own create or decode method, which reads from that decoder. Power meter
 * measurements go through create_CPMM_Packet instead, which uses a fresh Decoder and picks between
 * two decodings by a caller flag. Both factories return null for empty input, for characteristics
 * they do not decode and for any Exception thrown while decoding.
 */
package com.ralrevio.connector.packets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.atcp.ATCP_Packet;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.LevelStatePacket;
import com.ralrevio.connector.packets.batt.PowerStatePacket;
import com.ralrevio.connector.packets.bolt.cfg.BCfgPacket;
import com.ralrevio.connector.packets.bolt.file.BFilePacket;
import com.ralrevio.connector.packets.bolt.fit.BFitPacket;
import com.ralrevio.connector.packets.bolt.notif.BNotifPacket;
import com.ralrevio.connector.packets.bolt.sensors.BSensorPacket;
import com.ralrevio.connector.packets.bolt.share.BSharePacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmf.CPMCPF_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMMS_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMMW_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPS_Packet;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.device.SoftwareRevisionPacket;
import com.ralrevio.connector.packets.device.SystemIdPacket;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;
import com.ralrevio.connector.packets.fd.FD_Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.general.AppearancePacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;
import com.ralrevio.connector.packets.general.PeriphPrefConnParamPacket;
import com.ralrevio.connector.packets.general.SensorLocationPacket;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;
import com.ralrevio.connector.packets.gymconn.GCProgramNamePacket;
import com.ralrevio.connector.packets.gymconn.GCStateNamePacket;
import com.ralrevio.connector.packets.gymconn.GCStatePacket;
import com.ralrevio.connector.packets.gymconn.GCTypePacket;
import com.ralrevio.connector.packets.gymconn.ccp.GCCCP_Packet;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCP_Packet;
import com.ralrevio.connector.packets.hcp.HCP_Packet;
import com.ralrevio.connector.packets.hrm.HRM_Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.packets.txcp.TXCP_Packet;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.packets.wccp.WCCP_Packet;
import com.ralrevio.connector.packets.weight.WeightScaleControlPointPacket;

/**
 * Subclasses pass their Type to a protected constructor. The millisecond timestamp is fixed at
 * construction, either read from the clock or supplied by the caller, and never changes afterwards
 * because the field is final.
 */
public abstract class Packet {

    /**
     * Checked exception that carries only a message. Both factories catch Exception around
     * decoding, so one thrown during decoding ends up logged and turned into a null result rather
     * than reaching their callers.
     */
    public static class PacketDecodingError extends Exception {

        public PacketDecodingError(String msg) {
            super(msg);
        }
    }

    /**
     * Each thread gets its own Decoder, built on first use, so create does not allocate one per
     * packet and callers on different threads never share a read position. create resets it with
     * the new bytes on every call, so whatever it held from the previous packet on the same thread
     * is replaced.
     */
    @NonNull
    private static final ThreadLocal<Decoder> sDecoderRef = new ThreadLocal<Decoder>() {
        @Override
        protected Decoder initialValue() {
            // Starts over an empty array, which is never decoded from: the only reader, create,
            // calls reset with non-empty data before any case reads from it.
            return new Decoder(new byte[0]);
        }
    };

    /**
     * Tag passed first to every Log.e call in this class, derived from the class name rather than
     * written as a literal.
     */
    @NonNull
    private static final String TAG = Packet.class.getSimpleName();

    /**
     * Identifies the concrete kind of a packet. Each subclass hands one constant to the
     * constructor, and getType and isType expose it. Within this class, constants are matched only
     * by identity, never by ordinal or name.
     */
    public enum Type {

        AppearencePacket,
        BatteryLevelPacket,
        CPMM_Packet,
        CSCM_Packet,
        DataTransferControlPointPacket,
        DeviceNamePacket,
        DFUCP_ReceiptNotificationPacket,
        DFUCP_RequestProductIdPacket,
        DFUCPR_InitDfuParamsPacket,
        DFUCPR_RecieveFirmwareImagePacket,
        DFUCPR_ReportReceivedSizePacket,
        DFUCPR_StartDfuPacket,
        DFUCPR_ValidateFirmwarePacket,
        DFU4CP_ReceiptNotificationPacket,
        DFU4CP_RequestDfuInfoPacket,
        DFU4CP_RequestProductInfoPacket,
        DFU4CPR_InitDfuParamsPacket,
        DFU4CPR_InitDfuParamsPacketWait,
        DFU4CPR_RecieveFirmwareImagePacket,
        DFU4CPR_ReportReceivedSizePacket,
        DFU4CPR_StartDfuPacket,
        DFU4CPR_ValidateFirmwarePacket,
        DisplayControlPointPacket,
        FCP_PacketResponsePacket,
        FCP_ReadDeviceInfoPacket,
        FCP_SelfTestInfoPacket,
        FCPR_BootloadVersionPacket,
        FCPR_DisableDebugPacket,
        FCPR_DisableJTAGPacket,
        FCPR_EnableDebugPacket,
        FCPR_EnableJTAGPacket,
        FCPR_EndTransferPacket,
        FCPR_GoToDfuModePacket,
        FCPR_InitDataTansferPacket,
        FCPR_ReadDeviceInfoPacket,
        FCPR_SelfTestCommandPacket,
        FirmwareControlPointPacket,
        FirmwareRevisionPacket,
        HardwareRevisionPacket,
        HRM_Packet,
        CrankSpeedPacket,
        LevelStatePacket,
        ManufacturerNamePacket,
        ModelNumberPacket,
        PowerStatePacket,
        SerialNumberPacket,
        SoftwareRevisionPacket,
        SystemIdPacket,
        FD_Packet,
        CPMCPW_SpindownResultPacket,
        CPMCPWR_AssignDeviceInfoPacket,
        CPMCPWR_FactoryCalibratePacket,
        CPMCPWR_InitSpindownPacket,
        CPMCPWR_SetBrakeStrengthFactorPacket,
        CPMCPWR_ReadAccelerometerPacket,
        CPMCPWR_ReadModePacket,
        CPMCPWR_ReadTemperaturePacket,
        CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket,
        CPMCPWR_SetModeErgPacket,
        CPMCPWR_SetGradePacket,
        CPMCPWR_SetModeResPacket,
        CPMCPWR_SetRollingResistancePacket,
        CPMCPWR_SetModeSimPacket,
        CPMCPWR_SetSlopePacket,
        CPMCPWR_SetModeStdPacket,
        CPMCPWR_SetTempSlopePacket,
        CPMCPWR_SetWheelCircumferencePacket,
        CPMCPWR_SetWindResistancePacket,
        CPMCPWR_SetWindSpeedPacket,
        CPMCPWR_TestOpPacket,
        CPMCPWR_ReadBrakeStrengthFactorPacket,
        WeightScaleControlPointPacket,
        CPMCPW_SetGradePacket,
        CPMCPW_SetRollingResistancePacket,
        DCP_DisplayStatePacket,
        DCPR_BacklightPacket,
        DCPR_DateDisplayOptionsPacket,
        DCPR_DatePacket,
        DCPR_PageIndexPacket,
        DCPR_ColorInvertedPacket,
        DCPR_ConfigVersionsPacket,
        DCPR_AutoPageScrollPacket,
        DCPR_SleepOnDisconnectPacket,
        DCPR_PlaySoundPacket,
        DTCPR_ConfigHashPacket,
        DTCPR_InitDataTransferPacket,
        DTCPR_EndTransferPacket,
        DTCP_PacketResponsePacket,
        CPMCPWR_EnableAntRadioPacket,
        CPMCPWR_ReadCalibrationPacket,
        CPMCPWR_ReadDeviceInfoPacket,
        CPMCPSR_StartSensorOffsetPacket,
        CPMCPSR_SetCrankLengthPacket,
        CPMCPSR_GetCrankLengthPacket,
        CPMCPWR_ReadDeviceCapabilitiesPacket,
        RSCM_Packet, WCCPR_ConnectionInitPacket, WCCPR_ConnectionAppNamePacket,
        WCCPR_ConnectionAppUuidPacket, WCCPR_ConnectionConfirmPacket,
        WCCPR_ConnectionDeviceNamePacket, WCCP_ConnectionConfirmPacket, TXMAC_Packet, MAM_Packet,
        CPMCPWR_ReadAcceleromoterPacket, FCP_RebootPacket, FCP_DataPacket,
        DFUCP_ExitDfuPacket, DFUCP_ActivateAndResetPacket, DFU_DataPacket, DFU4CP_ExitDfuPacket,
        DFU4CP_ActivateAndResetPacket, WF_DFU_DataPacket, FCP_GoToDfuModePacket,
        DTCP_DeleteConfigPacket, DTCP_ElementUpdatePacket, DTCPR_DataPacket,
        TXCPR_AbortOperationPacket, TXCPR_GetDumpPacket, TXCPR_EraseActivitiesPacket,
        TXCPR_GetActivityPacket,
        TXCPR_GetSummariesPacket, TXCPR_StopActivityPacket, TXCPR_GetActivityCalibrationPacket,
        TXCPR_GetActivityTypePacket,
        TXCPR_GetAppConfigPacket, TXCPR_GetCurrentSummaryPacket, TXCPR_GetDeviceTimePacket,
        TXCPR_VibratePacket,
        TXCPR_ResetActivityCalibrationPacket, TXCPR_ResetAppConfigPacket,
        TXCPR_SetActivityCalibrationPacket, TXCPR_SetActivityTypePacket,
        TXCPR_SetAppConfigPacket,
        TXCPR_SetDeviceTimePacket, TXCPE_ActivityPartPacket, TXCPE_SummariesPartPacket,
        TXCPE_DumpPartPacket,
        TXCPE_ActivityStartedPacket, TXCPE_ActivityEndedPacket, DFU_SizePacket,
        WF_DFU_SizePacket, WCCP_PingPacket, WCCP_ShutdownPacket, DWE_Packet, BStartWifiScanPacket,
        BStopWifiScanPacket, BWifiNetworkDataPacket, BWifiStatusPacket, BConnectWifiPacket,
        BForgetWifiPacket, BWifiNetworkNamePacket, BCompCfgPacketV1, BShareAuthDataPacket,
        BDeleteShareSitePacket, BAllowWifiPacket, BGetShareSiteAuthStatusPacket,
        BGetWorkoutStatusPacket, BSetWorkoutStatusPacket, BWorkoutDataPacket,
        BWorkoutStartTransferPacket, BWorkoutStopTransferPacket, BWorkoutSamplePacket,
        BNotifEventPacket, BBoltCfgPacketV1, BSensorCfgPacket, BDisplayCfgPacket,
        CruxBoltPrefsPacket, BStartDiscoveryPacket, BStopDiscoveryPacket, BSensorStatusPacket,
        BPairSensorPacket, BSensorManagerStatusPacket, GCMeasurementPacket, GCTypePacket,
        GCStatePacket, GCStateNamePacket, GCProgramNamePacket, GCSensorMeasurementInputPacket,
        SensorLocationPacket, PeriphPrefConnParamPacket, GCSendHeartratePacket,
        GCSendCadencePacket, GCSendHeartrateCadencePacket, CPMCPW_SetStdModePacket,
        CPMCPWR_SetModeFtpPacket, BNotifConnectAncs, BNotifAncsConnectResult,
        BDisplayCfgResetPacket, BSetRiderLocationPacket, BSetRiderNamePacket,
        BUnknownOpCodePacket, DCPR_NotificationDisplayPacket, AncsCommand,
        CPMCPWR_InitSpindownBrakeOnPacket, CPMCPWR_ReadModelBrakeStrengthPacket,
        CPMCPWR_SetTrainerFeatureEnabledPacket, CPMCPWR_ReadTrainerFeatureEnabledPacket,
        BUpgradeActionPacket,
        GCUDCPR_ItemUploadPacket, GCUDCPR_UploadIssuesPacket, GCUDCPR_UserDataInputPacket,
        GCUDCPR_RequestSupportedWorkoutPacket,
        GCUDCPE_UserInfoInEffectPacket, GCUDCPE_ItemUploadPacket, GCUDCPE_UploadIssuesPacket,
        BatteryStatePacket, BatteryPercentPacket, GearSelectionPacket, MuscleOxygenPacket,
        BFitDataPacket, BPartitionInfoCfgPacket, BMapActionCfgPacket,
        BMapStatusCfgPacket, BFitStartTransferPacket, BFitStopTransferPacket, BWorkoutDeletionsReqPart, BWorkoutDeletionsRsp, BConnectHiddenWifiReqPart, BConnectHiddenWifiRsp,
        CPMCPF_Packet,
        BFileGetInfosReqPart, BFileGetInfosRsp, BFileInfosPart, BFileStartTransferReqPart, BFileStartTransferRsp, BFileStopTransfer, BFileDataPacket,
        BSendRouteInfoReqPart, BSendRouteInfoRsp, BGetRouteInfoReq, BWorkoutDisplayValuesPacket, BWorkoutEventPacket,
        CpmCtfCalibrationRequiredPacket,
        ANTManufacturerIdentificationPacket, FECGeneralDataPacket, FECCalibrationRequestResponsePacket, FECCalibrationInProgressPacket, FECSpecificTrainerDataPacket, FECCapabilitiesPacket, FECUserConfigurationPacket,
        BSendPlanIdReqPart, BSendPlanIdRsp, BGetPlanIdReq,
        GCCCPR_GetControlFeaturesPacket, GCCCPR_ResetPacket, GCCCPR_SetValuePacket, GCCCPR_WorkoutControlPacket,
        GCCCPR_GetSpeedSettingsPacket, GCCCPR_GetInclineSettingsPacket, GCCCPR_GetResistanceSettingsPacket, GCCCPR_GetTargetPowerSettingsPacket, GCCCPR_GetTargetHeartRateSettingsPacket, GCCCPR_GetIndoorBikeValueSettingsPacket,
        ATCPR_GetHubHeightPacket, ATCPR_SetHubHeightPacket, ATCPR_GetWheelBasePacket, ATCPR_SetWheelBasePacket, ATCPR_GetTargetTiltPacket, ATCPR_SetTargetTiltPacket, ATCPR_GetTiltPacket, ATCPR_GetTiltLimitsPacket, ATCPR_GetTiltModePacket,
        ATCPE_HubHeightChangedPacket, ATCPE_WheelBaseChangedPacket, ATCPE_TargetTiltChangedPacket, ATCPE_TiltChangedPacket, ATCPE_TiltLimitsChangedPacket, ATCPE_TiltLimitsAvailablePacket, ATCPE_TiltModeChangedPacket,
        BGetAllBoltOwnedCfgPacketV2, BGetSensorCfgPacketV2, ANTTyrePressureMainPacket, ANTTyrePressureAlertPacket, ANTTyrePressureTempPacket,
        HCPR_GetFanSpeedPacket, HCPR_SetFanSpeedPacket, HCPR_GetConfigPacket, HCPR_SetConfigPacket, HCPR_ResetConfigPacket, HCPR_GetModePacket, HCPR_SetModePacket,
        HCPE_FanSpeedPacket, HCPE_ModePacket, 
    }

    /**
     * Lazily built object view of the timestamp. The clock-based constructor sets it at once. The
     * constructor that takes milliseconds leaves it null until getTime first fills it from
     * mTimeMs.
     */
    private TimeInstant mTime;

    /**
     * Creation time in milliseconds, set by both constructors and the single source for both
     * getters; getTime derives mTime from it whenever mTime is still null.
     */
    private final long mTimeMs;

    private final @NonNull Type mType;

    /**
     * Reads the clock once and derives the millisecond value from that same instant, so mTime and
     * mTimeMs agree exactly and no second clock read can drift between them.
     */
    protected Packet(@NonNull Type type) {
        mType = type;
        mTime = TimeInstant.now();
        mTimeMs = mTime.asMs();
    }
    
    /**
     * Uses a caller-supplied millisecond time instead of the clock and skips building a
     * TimeInstant, leaving mTime null so the cost is paid only if getTime is ever called.
     */
    protected Packet(@NonNull Type type, long timeMs) {
        mType = type;
        mTimeMs = timeMs;
    }

    /**
     * Accessing this is inefficient. DO NOT CALL unless absolutely necessary
     */
    @Deprecated
    @NonNull
    public synchronized TimeInstant getTime() {
        // The method is synchronized on the packet, so two threads calling it together cannot both
        // see null and build separate instances; from the first call on, the same object is
        // returned each time. Example: a packet built with timeMs 5000 has a null mTime until this
        // line builds it from 5000, and later calls return that instance.
        if (mTime == null) {
            mTime = TimeInstant.fromMs(mTimeMs);
        }

        return mTime;
    }
    
    /**
     * Returns the stored long with no lock and no allocation, unlike getTime, which may build an
     * object under synchronization.
     */
    public long getTimeMs() {
        return mTimeMs;
    }

    @NonNull
    public Type getType() {
        return mType;
    }

    /**
     * Plain reference comparison, which works because each enum constant is a single instance;
     * passing null simply yields false, since mType is set non-null by both constructors.
     */
    public boolean isType(@NonNull Type type) {
        return mType == type;
    }

    /**
     * Create a packet from raw characteristic data.
     *
     * @param type example : CYC_POWER_METER_CONTROL_POINT
     * @param data the raw bytes
     */
    @Nullable
    public static Packet create(@NonNull BTLECharacteristic.Type type, byte[] data) {
        // Rejects a null or zero-length array before touching the shared decoder, logging the
        // characteristic type and returning null, so every case below sees at least one byte.
        if (data == null || data.length == 0) {
            Log.e(TAG, "create", type, "empty data");
            return null;
        }

        // Fetches this thread's reusable decoder and points it at the new bytes. The reset must
        // come before the switch, because every decoder-based case starts reading from d as it is.
        Decoder d = sDecoderRef.get();
        assert d != null;
        d.reset(data);

        try {
            // Each case either constructs a subclass directly or defers to a family's static
            // create or decode method, which returns the concrete packet itself. All reading
            // happens inside the try, so an Exception from any of them becomes a logged null
            // instead of reaching the caller.
            switch (type) {
                case GENERAL_APPEARANCE:
                    return new AppearancePacket(d);
                case BATTERY_LEVEL:
                    return new BatteryLevelPacket(d);
                case CYC_POWER_METER_CONTROL_POINT:
                    return CPMCPS_Packet.create(d);
                case CYC_POWER_METER_FEATURE:
                    return new CPMCPF_Packet(d);
                case CYC_POWER_METER_MEASUREMENT:
                    // AssertionError is an Error, not an Exception, so the catch below does not
                    // take it and it propagates to the caller. This characteristic must go through
                    // create_CPMM_Packet, which also needs the legacy-decoding flag that create
                    // has no way to receive.
                    throw new AssertionError("Wrong function, use create_CPMM_Packet");
                case CYC_SPEED_CADENCE_MEASUREMENT:
                    return new CSCM_Packet(d);
                case DATA_TRANSFER_CONTROL_POINT:
                    return DTCP_Packet.create(d);
                case GENERAL_DEVICE_NAME:
                    return new DeviceNamePacket(d);
                case DISPLAY_CONTROL_POINT:
                    return DCP_Packet.create(d);
                case FIRMWARE_CONTROL_POINT:
                    return FCP_Packet.create(d);
                case DEVICE_FIRMWARE_REV:
                    return new FirmwareRevisionPacket(d);
                case DEVICE_HARDWARE_REV:
                    return new HardwareRevisionPacket(d);
                case HEARTRATE_MEASUREMENT:
                    // The heart rate packet is built from the raw array, not from the decoder, so
                    // the decoder's position and the reset above have no bearing on it.
                    return new HRM_Packet(data);
                case BATTERY_LEVEL_STATE:
                    return new LevelStatePacket(d);
                case DEVICE_MANUFACTURER_NAME:
                    return new ManufacturerNamePacket(d);
                case DEVICE_MODEL_NUMBER:
                    return new ModelNumberPacket(d);
                case BATTERY_POWER_STATE:
                    return new PowerStatePacket(d);
                case DEVICE_SERIAL_NUMBER:
                    return new SerialNumberPacket(d);
                case DEVICE_SOFTWARE_REV:
                    return new SoftwareRevisionPacket(d);
                case DEVICE_SYSTEM_ID:
                    return new SystemIdPacket(d);
                case CYC_POWER_METER_WAHOO_CONTROL_POINT:
                    // The wahoo power meter control point is decoded through decode rather than
                    // create; like the other family methods it returns the concrete packet and
                    // reads from d.
                    return CPMCPW_Packet.decode(d);
                case FIRMWARE_DEBUG:
                    return new FD_Packet(d);
                case SCALE_CONTROL_POINT:
                    return new WeightScaleControlPointPacket(d);
                case NORDIC_DFU_CONTROL_POINT:
                    return DFUCP_Packet.create(d);
                case WAHOO_DFU_CONTROL_POINT:
                    return DFU4CP_Packet.create(d);
                case WAHOO_CONNECTION_CONTROL_POINT:
                    return WCCP_Packet.create(d);
                case RUN_SPEED_CADENCE_MEASUREMENT:
                    // Like the heart rate case, this takes the raw array rather than the decoder.
                    return new RSCM_Packet(data);
                case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
                    return new TXMAC_Packet(d);
                case TICKRX_CONTROL_POINT:
                    return TXCP_Packet.create(d);
                case MOTION_ANALYSIS_MEASUREMENT:
                    return new MAM_Packet(d);
                case DISPLAY_WAHOO_ENVIRONMENTAL:
                    return new DWE_Packet(d);
                case BOLT_WIFI:
                    return BWifiPacket.create(d);
                case BOLT_SENSOR:
                    return BSensorPacket.create(d);
                case BOLT_CFG:
                    return BCfgPacket.create(d);
                case BOLT_SHARE:
                    return BSharePacket.create(d);
                case BOLT_WORKOUT:
                    return BWorkoutPacket.create(d);
                case BOLT_FIT:
                    return BFitPacket.create(d);
                case BOLT_FILE:
                    return BFilePacket.create(d);
                case BOLT_NOTIF:
                    return BNotifPacket.create(d);
                case SENSOR_LOCATION:
                    return SensorLocationPacket.decode(d);
                case GENERAL_PERIPHERAL_PREF_CONN_PARAMS:
                    return PeriphPrefConnParamPacket.decode(d);
                case WAHOO_ADVANCED_TRAINER_CONTROL_POINT:
                    return ATCP_Packet.create(d);
                case WAHOO_HEADWIND_CONTROL_POINT:
                    return HCP_Packet.create(d);

                // NOT SUPPORTED
                case ALERT_NOTIFICATION_CONTROL_POINT:
                // None of these recognised characteristics has a return of its own. Each falls
                // through to the deprecated case below, so every one is logged as not supported
                // and yields null.
                case BLOOD_GLUCOSE_FEATURE:
                case BLOOD_GLUCOSE_MEASUREMENT:
                case BLOOD_GLUCOSE_MEASUREMENT_CONTEXT:
                case BLOOD_GLUCOSE_RECORD_ACCESS_CONTROL_POINT:
                case BLOOD_PRESSURE_FEATURE:
                case BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE:
                case BLOOD_PRESSURE_MEASUREMENT:
                case CURRENT_TIME:
                case CYC_SPEED_CADENCE_CONTROL_POINT:
                case CYC_SPEED_CADENCE_FEATURE:
                case CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT:
                case DEVICE_PNP_ID:
                case DEVICE_REGULATORY_CERT_DATA_LIST:
                case DISPLAY_WAHOO_SERIAL_TRANSFER_CONTROL_POINT:
                case ENVIRONMENTAL_PRESSURE:
                case ENVIRONMENTAL_TEMPERATURE:
                case GENERAL_PERIPHERAL_PRIVACY_FLAG:
                case GENERAL_RECONNECTION_ADDRESS:
                case GENERIC_SERVICE_CHANGED:
                case HEARTRATE_BODY_SENSOR_LOCATION:
                case LINKLOSS_ALERT_LEVEL:
                case LOCAL_TIME_INFORMATION:
                case NEW_ALERT:
                case NORDIC_DFU_PACKET:
                case WAHOO_DFU_PACKET:
                case WAHOO_DFU_STATUS_REPORT:
                case WAHOO_DFU_REVISION:
                case RUN_SPEED_CADENCE_FEATURE:
                case RUN_SPEED_CADENCE_WAHOO_TREADMILL_CONTROL_POINT:
                case SCALE_MEASUREMENT:
                case SUPPORTED_NEW_ALERT_CATEGORY:
                case SUPPORTED_UNREAD_ALERT_CATEGORY:
                case THERMOMETER_INTERMEDIATE_TEMP:
                case THERMOMETER_MEASUREMENT:
                case THERMOMETER_MEASUREMENT_INTERVAL:
                case THERMOMETER_TYPE:
                case TICKRX_MOTION_ANALYSIS:
                case TX_POWER_LEVEL:
                case TICKRX_CONTROL_POINT_LEGACY:

                // DEPRECATED
                case CYC_POWER_METER_MEASUREMENT_DEPRECATED:
                    // use create_CPMM_Packet
                    Log.e(TAG, "create packet not supported", type);
                    // Returning here ends the fall-through group, so none of those characteristics
                    // reaches the default branch or the catch.
                    return null;

                // GYMCONNECTIVITY
                case GYMCONN_FE_MEASUREMENT:
                    // Fitness equipment characteristics: measurement, state, state name and
                    // program name are built by constructors, while type and the two control
                    // points go through their family's create.
                    return new GCMeasurementPacket(d);
                case GYMCONN_FE_TYPE:
                    return GCTypePacket.create(d);
                case GYMCONN_FE_STATE_NAME:
                    return new GCStateNamePacket(d);
                case GYMCONN_FE_STATE:
                    return new GCStatePacket(d);
                case GYMCONN_FE_PROGRAM_NAME:
                    return new GCProgramNamePacket(d);
                case GYMCONN_FE_USER_DATA_CONTROL_POINT:
                    return GCUDCP_Packet.create(d);
                case GYMCONN_FE_CONTROL_CONTROL_POINT:
                    return GCCCP_Packet.create(d);
                case GYMCONN_FE_SENSOR_MEASUREMENT_INPUT:
                // This one is recognised but not decoded. It is logged and returns null.
                    Log.e(TAG, "create packet not supported", type);
                    return null;

                // These three return null with no log line, unlike the not-supported groups above,
                // so they stay silent on every call.
                case ANCS_CP:
                case ANCS_DATA:
                case ANCS_HEADER:
                    return null;

                default:
                    // Reached only by characteristic types that no case lists. If Logger.assert_
                    // returns, control leaves the switch and falls through to the null return at
                    // the end.
                    Logger.assert_(type);
            }
            
        } catch (Exception e) {
            // An Exception thrown while decoding is logged with the characteristic type, its
            // message and the whole input as hex, and its stack trace is printed. The method then
            // returns null.
            Log.e(TAG, "create", type, e.getMessage(), Convert.bytesToHexString(data));
            e.printStackTrace();
        }

        // Shared exit for the default branch and for every caught exception.
        return null;
    }

    /**
     * Create a packet from a remote CYC_POWER_METER_MEASUREMENT characteristic.
     *
     * @return null if parsing failed
     */
    @Nullable
    public static CPMM_Packet create_CPMM_Packet(@NonNull byte[] data, boolean useLegacyCpmmDecoding) {
        // data must be non-null, since its length is read directly with no null check; a
        // zero-length array is logged and returns null before any decoder is built.
        if (data.length == 0) {
            Log.e(TAG, "create_CPMM_Packet CYC_POWER_METER_MEASUREMENT empty data");
            return null;
        }

        // Allocates a fresh Decoder instead of using the thread-local one, so this path never
        // changes the decoder that create reuses on the same thread.
        Decoder d = new Decoder(data);

        try {
            // true selects the CPMMW decoder and false the CPMMS decoder. Both return a
            // CPMM_Packet subtype, and the choice rests entirely on the caller's flag, never on
            // the bytes.
            if (useLegacyCpmmDecoding) {
                return CPMMW_Packet.create(d);
            } else {
                return CPMMS_Packet.create(d);
            }
        } catch (Exception e) {
            // As in create, a decoding Exception is logged with the input as hex and turned into a
            // null result, while an Error still propagates to the caller.
            Log.e(TAG, "create_CPMM_Packet", e.getMessage(), Convert.bytesToHexString(data));
            e.printStackTrace();
        }

        // Reached only after a caught exception, since both branches of the try return directly.
        return null;
    }
}
