// Stand-in for the ANT+ plugin library class of the same name: access to an ANT+ bike power meter
// through the ANT+ Plugins Service (played by AntPluginServiceStandIn): its raw and calculated data
// events, and the calibration and crank-parameter requests.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikePowerPcc extends AntPlusCommonPcc {

    /** Which kind of power meter data a calculated value comes from. */
    public enum DataSource {
        POWER_ONLY_DATA, WHEEL_TORQUE_DATA, CRANK_TORQUE_DATA, CTF_DATA,
        INITIAL_VALUE_POWER_ONLY_DATA, INITIAL_VALUE_WHEEL_TORQUE_DATA, INITIAL_VALUE_CRANK_TORQUE_DATA,
        INITIAL_VALUE_CTF_DATA, COAST_OR_STOP_DETECTED, INVALID_CTF_CAL_REQ, UNRECOGNIZED
    }

    public enum CalibrationId {
        GENERAL_CALIBRATION_SUCCESS, GENERAL_CALIBRATION_FAIL, CTF_ZERO_OFFSET, CUSTOM_CALIBRATION_RESPONSE,
        UNRECOGNIZED
    }

    public enum CrankLengthSetting {
        INVALID_CRANK_LENGTH, DEFAULT_CRANK_LENGTH, MANUAL_CRANK_LENGTH, AUTO_CRANK_LENGTH
    }

    public enum CrankLengthStatus {
        INVALID_CRANK_LENGTH, DEFAULT_USED, SET_MANUALLY, SET_AUTOMATICALLY, UNRECOGNIZED
    }

    /** A calibration message of the power meter; fields that the message lacks are null. */
    public static class CalibrationMessage {
        public final CalibrationId calibrationId;
        public final Integer calibrationData;
        public final Integer ctfOffset;
        public final byte[] manufacturerSpecificData;

        public CalibrationMessage(CalibrationId calibrationId, Integer calibrationData, Integer ctfOffset,
                byte[] manufacturerSpecificData) {
            this.calibrationId = calibrationId;
            this.calibrationData = calibrationData;
            this.ctfOffset = ctfOffset;
            this.manufacturerSpecificData = manufacturerSpecificData;
        }
    }

    public static class CrankParameters {
        private final CrankLengthStatus crankLengthStatus;
        private final BigDecimal fullCrankLength;
        private final boolean autoCrankLengthSupported;

        /** @param fullCrankLength in millimetres */
        public CrankParameters(CrankLengthStatus crankLengthStatus, BigDecimal fullCrankLength,
                boolean autoCrankLengthSupported) {
            this.crankLengthStatus = crankLengthStatus;
            this.fullCrankLength = fullCrankLength;
            this.autoCrankLengthSupported = autoCrankLengthSupported;
        }

        public CrankLengthStatus getCrankLengthStatus() {
            return crankLengthStatus;
        }

        public BigDecimal getFullCrankLength() {
            return fullCrankLength;
        }

        public boolean isAutoCrankLengthSupported() {
            return autoCrankLengthSupported;
        }
    }

    public interface ICalculatedPowerReceiver {
        void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                BigDecimal calculatedPower);
    }

    public interface ICalculatedTorqueReceiver {
        void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                BigDecimal calculatedTorque);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                int instantaneousCadence);
    }

    public interface IRawPowerOnlyDataReceiver {
        void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                int instantaneousPower, long accumulatedPower);
    }

    public interface IRawCrankTorqueDataReceiver {
        void onNewRawCrankTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long crankTorqueUpdateEventCount,
                long accumulatedCrankTicks, BigDecimal accumulatedCrankPeriod, BigDecimal accumulatedCrankTorque);
    }

    public interface IRawWheelTorqueDataReceiver {
        void onNewRawWheelTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long wheelTorqueUpdateEventCount,
                long accumulatedWheelTicks, BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedWheelTorque);
    }

    public interface IRawCtfDataReceiver {
        void onNewRawCtfData(long estTimestamp, EnumSet<EventFlag> eventFlags, long ctfUpdateEventCount,
                BigDecimal instantaneousSlope, BigDecimal accumulatedTimeStamp, long accumulatedTorqueTicksStamp);
    }

    public interface IPedalPowerBalanceReceiver {
        void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator,
                int pedalPowerPercentage);
    }

    public interface IPedalSmoothnessReceiver {
        void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                boolean separatePedalSmoothnessSupport, BigDecimal leftOrCombinedPedalSmoothness,
                BigDecimal rightPedalSmoothness);
    }

    public interface ITorqueEffectivenessReceiver {
        void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                BigDecimal leftTorqueEffectiveness, BigDecimal rightTorqueEffectiveness);
    }

    public interface ICalibrationMessageReceiver {
        void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationMessage calibrationMessage);
    }

    public interface IMeasurementOutputDataReceiver {
        void onNewMeasurementOutputData(long estTimestamp, EnumSet<EventFlag> eventFlags, int numOfDataTypes,
                int dataType, BigDecimal timeStamp, BigDecimal measurementValue);
    }

    public interface ICrankParametersReceiver {
        void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags, CrankParameters crankParameters);
    }

    private AntPlusBikePowerPcc() {
        super(DeviceType.BIKE_POWER);
    }

    public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        // The search proximity threshold is handed on, but AntPluginPcc's helper drops it, so a
        // meter at any distance can match. The library instead limits its search by that
        // threshold.
        return requestAccess_Helper_AsyncSearchByDevNumber(context, antDeviceNumber, searchProximityThreshold,
                new AntPlusBikePowerPcc(), resultReceiver, stateReceiver);
    }

    public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver) {
        subscribe(ICalculatedPowerReceiver.class, receiver);
    }

    public void subscribeCalculatedTorqueEvent(ICalculatedTorqueReceiver receiver) {
        subscribe(ICalculatedTorqueReceiver.class, receiver);
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        subscribe(IInstantaneousCadenceReceiver.class, receiver);
    }

    public void subscribeRawPowerOnlyDataEvent(IRawPowerOnlyDataReceiver receiver) {
        subscribe(IRawPowerOnlyDataReceiver.class, receiver);
    }

    public void subscribeRawCrankTorqueDataEvent(IRawCrankTorqueDataReceiver receiver) {
        subscribe(IRawCrankTorqueDataReceiver.class, receiver);
    }

    public void subscribeRawWheelTorqueDataEvent(IRawWheelTorqueDataReceiver receiver) {
        subscribe(IRawWheelTorqueDataReceiver.class, receiver);
    }

    public void subscribeRawCtfDataEvent(IRawCtfDataReceiver receiver) {
        subscribe(IRawCtfDataReceiver.class, receiver);
    }

    public void subscribePedalPowerBalanceEvent(IPedalPowerBalanceReceiver receiver) {
        subscribe(IPedalPowerBalanceReceiver.class, receiver);
    }

    public void subscribePedalSmoothnessEvent(IPedalSmoothnessReceiver receiver) {
        subscribe(IPedalSmoothnessReceiver.class, receiver);
    }

    public void subscribeTorqueEffectivenessEvent(ITorqueEffectivenessReceiver receiver) {
        subscribe(ITorqueEffectivenessReceiver.class, receiver);
    }

    /** Asks the power meter for a manual (zero offset) calibration; false if it cannot be sent. */
    public boolean requestManualCalibration(IRequestFinishedReceiver requestFinishedReceiver,
            ICalibrationMessageReceiver calibrationMessageReceiver,
            IMeasurementOutputDataReceiver measurementOutputDataReceiver) {
        subscribe(IRequestFinishedReceiver.class, requestFinishedReceiver);
        subscribe(ICalibrationMessageReceiver.class, calibrationMessageReceiver);
        subscribe(IMeasurementOutputDataReceiver.class, measurementOutputDataReceiver);
        return sendRequest("requestManualCalibration");
    }

    public boolean requestCrankParameters(IRequestFinishedReceiver requestFinishedReceiver,
            ICrankParametersReceiver crankParametersReceiver) {
        subscribe(IRequestFinishedReceiver.class, requestFinishedReceiver);
        subscribe(ICrankParametersReceiver.class, crankParametersReceiver);
        return sendRequest("requestCrankParameters");
    }

    /** @param fullCrankLength in millimetres */
    public boolean requestSetCrankParameters(CrankLengthSetting crankLengthSetting, BigDecimal fullCrankLength,
            IRequestFinishedReceiver requestFinishedReceiver) {
        subscribe(IRequestFinishedReceiver.class, requestFinishedReceiver);
        return sendRequest("requestSetCrankParameters " + crankLengthSetting + " " + fullCrankLength);
    }

    @Override
    protected Intent getServiceBindIntent() {
        return new Intent().setComponent(new ComponentName(PLUGINS_PACKAGE, "com.dsi.ant.plugins.antplus.bikepower.BikePowerService"));
    }

    @Override
    protected int getRequiredServiceVersionForBind() {
        // Returns 0, so any installed Plugins Service version passes the version check in
        // AntPluginPcc.requestAccess, unlike the library's class, which requires a minimum service
        // version.
        return 0;
    }

    @Override
    protected String getPluginPrintableName() {
        return "ANT+ Plugin: Bike Power";
    }

    /** Events reach the subscribed receivers directly. */
    @Override
    protected void handlePluginEvent(Message eventMsg) {
    }
}
