/*
 * Drives a trainer's power-meter control point characteristic. The public send methods encode
 * request packets and write them with executeWriteCommand, and processPacket later takes the
 * decoded responses, updates cached state and tells listeners. Settings the trainer must
 * acknowledge are tracked in PendingValue fields: a successful write marks the value pending and
 * the matching response confirms it, so getters return a value only once it is confirmed and
 * otherwise a MIN_VALUE sentinel. All cached state lives in one MustLock object, and every access
 * to it in this class happens inside a synchronized block on that object. Listener callbacks,
 * where any exist, are posted to mCallbackHandler and run after processPacket returns.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Circle;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Kickr;
import com.ralrevio.connector.capabilities.SpinDown;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_EnableAntRadioPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_FactoryCalibratePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_InitSpindownPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadAcceleromoterPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadCalibrationPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadDeviceCapabilitiesPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadModePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadTemperaturePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetGradePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeErgPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeResPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeSimPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeStdPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetRollingResistancePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetSlopePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetTempSlopePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetWheelCircumferencePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetWindResistancePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetWindSpeedPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_TestOpPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPW_SpindownResultPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.util.PendingValue;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implements three capability interfaces at once. Which of them the observer exposes depends on
 * the registerCapability calls in onDeviceConnected, not on this declaration.
 */
public class CPMCPW_Helper extends ControlPointHelper implements BikeTrainer, SpinDown, Kickr {

    @NonNull
    private static final Logger L = new Logger("CPMCPW_Helper");

    /**
     * Immutable snapshot of one spindown outcome, built in processPacket when a spindown result
     * packet arrives. Version and serial come from the DeviceInfo capability at that moment, so
     * either may be null.
     */
    private static class SpinDownResultImplem implements SpinDownResult {

        final int offset;

        final float temp;

        final float time;

        final String version;

        final String serial;

        private SpinDownResultImplem(int offset, float temp, float time, String version,
                String serial) {
            this.offset = offset;
            this.temp = temp;
            this.time = time;
            this.version = version;
            this.serial = serial;
        }

        @Override
        public String getFirmwareVersion() {
            return version;
        }

        @Override
        public int getResultOffset() {
            return offset;
        }

        @Override
        public float getResultTemp() {
            return temp;
        }

        @Override
        public float getResultTime() {
            return time;
        }

        @Override
        public String getSerialNumber() {
            return serial;
        }

        @Override
        public String toString() {
            return "SpinDownResultImplem [offset=" + offset + ", temp=" + temp + ", time=" + time
                    + ", version=" + version + ", serial=" + serial + ']';
        }
    }

    /**
     * Holds every piece of mutable device state. Each field is read and written only while holding
     * the monitor of the ML instance. The same monitor also serialises processPacket against the
     * locked send methods and the getters.
     */
    private static class MustLock {

        /**
         * Last mode the trainer reported or acknowledged; null until a mode read or mode set
         * succeeds. The mode-specific getters check it, so a confirmed ERG power is hidden again
         * once a SIM acknowledgement switches the mode.
         */
        Kickr.BikeTrainerMode bikeTrainerMode;

        /**
         * Each PendingValue is marked pending by a send method after a successful write, and
         * confirmed by processPacket when the response arrives. Getters read only the confirmed
         * side.
         */
        @NonNull
        final PendingValue<Integer> ergModePower = new PendingValue<>(); // Integer in Watts

        @NonNull
        final PendingValue<Float> resModeResistance = new PendingValue<>();

        @NonNull
        final PendingValue<Float> simModeGrade = new PendingValue<>();

        @NonNull
        final PendingValue<Float> simModeRollRes = new PendingValue<>(); // Float

        @NonNull
        final PendingValue<Float> simModeWeight = new PendingValue<>(); // Float in Kg

        @NonNull
        final PendingValue<Float> simModeWindRes = new PendingValue<>(); // Float

        @NonNull
        final PendingValue<Float> simModeWindSpeed = new PendingValue<>(); // Float in m/s

        @NonNull
        final PendingValue<Float> slope = new PendingValue<>();

        @NonNull
        final PendingValue<Integer> stdModeLevel = new PendingValue<>(); // Integer

        @NonNull
        final PendingValue<Float> tempSlope = new PendingValue<>();

        @NonNull
        final PendingValue<Float> wheelCircumference = new PendingValue<>();

        /**
         * Latest successful response packets, kept whole and handed out directly through the info
         * interfaces they implement. They stay null until the first successful reply, and a failed
         * reply never overwrites them.
         */
        CPMCPWR_FactoryCalibratePacket factoryCalibratePacket;

        CPMCPWR_ReadAcceleromoterPacket readAccelerometerPacket;

        CPMCPWR_ReadCalibrationPacket readCalibrationPacket;

        CPMCPWR_ReadDeviceCapabilitiesPacket readDeviceCapabilitiesPacket;

        CPMCPWR_ReadDeviceInfoPacket readDeviceInfoPacket;

        CPMCPWR_ReadTemperaturePacket readTemperaturePacket;

        /**
         * Last spindown outcome. It is stored even when the result was reported to listeners as a
         * failure.
         */
        SpinDownResultImplem spindownResult;

        /**
         * Set from the spindown start reply's success flag, and cleared when any spindown result
         * packet arrives.
         */
        boolean isSpindownRunning;

        SerialNumberPacket serialNumberPacket;
    }

    /** Passcode sent with the protected calibration and configuration requests */
    private static final int WCPMCP_CALIBRATION_PASSCODE = 64748;

    /**
     * Fixed 2.070 m wheel, used only to turn wheel speed into a linear spindown speed. It does not
     * follow the circumference set with sendSetWheelCircumference.
     */
    @NonNull
    private static final Circle DEFAULT_WHEEL = Circle.fromCircumferenceM(2.070);

    /**
     * Kept only for the analytics call made when a spindown completes.
     */
    @NonNull
    private final Context mContext;

    /**
     * One listener set per capability interface. CopyOnWriteArraySet ignores duplicate adds, and
     * it lets the posted runnables iterate a snapshot while other threads add or remove listeners.
     */
    @NonNull
    private final CopyOnWriteArraySet<BikeTrainer.Listener> mBikeTrainerListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final CopyOnWriteArraySet<SpinDown.Listener> mSpinDownListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final CopyOnWriteArraySet<Kickr.Listener> mKickrListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Binds this helper to the control point characteristic type through the superclass; no device
     * traffic happens here.
     */
    public CPMCPW_Helper(@NonNull Observer observer, @NonNull Context context) {
        super(observer, BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
        mContext = context;
    }

    @Override
    public void addListener(@NonNull Kickr.Listener listener) {
        mKickrListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull Kickr.Listener listener) {
        mKickrListeners.remove(listener);
    }

    /**
     * Always refuses: it logs a warning and returns false without writing anything.
     */
    @Override
    public boolean abortSpindown() {
        L.w("abortSpindown not supported over BTLE spindowns");
        return false;
    }

    /**
     * Adds under ML, unlike the Kickr and SpinDown adders. The set itself already tolerates
     * concurrent use either way.
     */
    @Override
    public void addListener(BikeTrainer.Listener listener) {
        synchronized (ML) {
            mBikeTrainerListeners.add(listener);
        }
    }

    /**
     * Returns the last successful accelerometer reply, or null if none has arrived. The packet
     * object itself serves as the AccelerometerInfo.
     */
    @Override
    public AccelerometerInfo getAccelerometerInfo() {
        synchronized (ML) {
            return ML.readAccelerometerPacket;
        }
    }

    @Override
    public CalibrationInfo getCalibrationInfo() {
        synchronized (ML) {
            return ML.readCalibrationPacket;
        }
    }

    /**
     * Integer.MIN_VALUE means no successful capabilities reply yet. Call sendGetDeviceCapabilities
     * and wait for onGetDeviceCapabilitiesResponse before relying on the result.
     */
    @Override
    public int getDeviceCapabilities() {
        synchronized (ML) {
            if (ML.readDeviceCapabilitiesPacket != null) {
                return ML.readDeviceCapabilitiesPacket.getDeviceCapabilities();
            }

            return Integer.MIN_VALUE;
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        synchronized (ML) {
            return ML.readDeviceInfoPacket;
        }
    }

    /**
     * Not gated on the trainer mode. Float.MIN_VALUE is the smallest positive float, not a
     * negative number, so callers must test for it with equality rather than a sign check. The
     * same holds for every float getter here.
     */
    @Override
    public float getWheelCircumference() {
        synchronized (ML) {
            if (ML.wheelCircumference.isConfirmed()) {
                return ML.wheelCircumference.getConfirmed();
            }
            return Float.MIN_VALUE;
        }
    }

    /**
     * Integer.MIN_VALUE until a successful temperature reply has been cached by processPacket.
     */
    @Override
    public int getTemperature() {
        synchronized (ML) {
            if (ML.readTemperaturePacket != null) {
                return ML.readTemperaturePacket.getTemperature();
            }

            return Integer.MIN_VALUE;
        }
    }

    @Override
    public void removeListener(BikeTrainer.Listener listener) {
        synchronized (ML) {
            mBikeTrainerListeners.remove(listener);
        }
    }

    /**
     * The lock spans both the write and pending(). Without it, processPacket on another thread
     * could handle the reply in between and confirm before the new value is marked pending. A
     * failed queue result returns false and leaves the earlier pending and confirmed state
     * untouched.
     */
    @Override
    public boolean sendSetWheelCircumference(float circumferenceMm) {
        L.i("sendSetWheelCircumference", circumferenceMm);

        synchronized (ML) {
            byte[] data = CPMCPWR_SetWheelCircumferencePacket.encodeRequest(circumferenceMm);

            BTLEQueueResult res = executeWriteCommand(data, Packet.Type.CPMCPWR_SetWheelCircumferencePacket);
            if (res.success()) {
                ML.wheelCircumference.pending(circumferenceMm);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Only queues the read; no state changes here, so no lock is taken. The mode arrives later
     * through processPacket, which stores it and tells the Kickr listeners.
     */
    @Override
    public boolean sendGetBikeTrainerMode() {
        L.i("sendGetBikeTrainerMode");

        BTLEQueueResult res = executeWriteCommand(CPMCPWR_ReadModePacket.encodeRequest(), Packet.Type.CPMCPWR_ReadModePacket);

        return res.success();
    }

    /**
     * Null until a mode has been read or a mode change acknowledged.
     */
    @Override
    public BikeTrainerMode getBikeTrainerMode() {
        synchronized (ML) {
            return ML.bikeTrainerMode;
        }
    }

    /**
     * Example: sendSetErgMode(200) with a successful queue result marks 200 pending and returns
     * true. The mode itself switches to ERG only when the acknowledgement reaches processPacket.
     */
    @Override
    public boolean sendSetErgMode(int powerWatts) {
        L.i("sendSetErgMode", powerWatts);

        synchronized (ML) {
            byte[] data = CPMCPWR_SetModeErgPacket.encodeRequest(powerWatts);

            BTLEQueueResult res = executeWriteCommand(data, Packet.Type.CPMCPWR_SetModeErgPacket);
            if (res.success()) {
                ML.ergModePower.pending(powerWatts);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the power only while the last known mode is ERG and a value is confirmed. Example:
     * after an ERG acknowledgement confirms 200 it reads 200, but once a SIM acknowledgement
     * arrives the same call returns Integer.MIN_VALUE, even though the confirmed value is still
     * held.
     */
    @Override
    public int getErgModePower() {
        synchronized (ML) {
            if (ML.bikeTrainerMode == BikeTrainerMode.ERG) {
                if (ML.ergModePower.isConfirmed()) {
                    return ML.ergModePower.getConfirmed();
                }
            }
            return Integer.MIN_VALUE;
        }
    }

    /**
     * The range check is inclusive and runs after the log line but before locking or sending. For
     * example, 0.0 and 1.0 pass, while 1.01 throws IllegalArgumentException and writes nothing.
     */
    @Override
    public boolean sendSetResistanceMode(float resistance) {
        L.i("sendSetResistanceMode", resistance);

        if ((resistance < 0) || (resistance > 1)) {
            throw new IllegalArgumentException("sendSetResistanceMode Input must be between 0 & 1");
        }

        synchronized (ML) {
            byte[] data = CPMCPWR_SetModeResPacket.encodeRequest(resistance);

            BTLEQueueResult res = executeWriteCommand(data, Packet.Type.CPMCPWR_SetModeResPacket);
            if (res.success()) {
                ML.resModeResistance.pending(resistance);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Gated the same way as getErgModePower, but on the RESISTANCE mode.
     */
    @Override
    public float getResistanceModeResistance() {
        synchronized (ML) {
            if (ML.bikeTrainerMode == BikeTrainerMode.RESISTANCE) {
                if (ML.resModeResistance.isConfirmed()) {
                    return ML.resModeResistance.getConfirmed();
                }
            }
            return Float.MIN_VALUE;
        }
    }

    /**
     * Accepts levels 0 through 9 inclusive; 10 or -1 throws before any write. A successful write
     * marks the level pending, like the other mode setters.
     */
    @Override
    public boolean sendSetStandardMode(int level) {
        L.i("sendSetStandardMode", level);

        if ((level < 0) || (level > 9)) {
            throw new IllegalArgumentException("sendSetStandardMode Input must be between 0 & 9");
        }

        synchronized (ML) {
            byte[] data = CPMCPWR_SetModeStdPacket.encodeReq(level);

            BTLEQueueResult res = executeWriteCommand(data, Packet.Type.CPMCPWR_SetModeStdPacket);
            if (res.success()) {
                ML.stdModeLevel.pending(level);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the level only while the mode is STANDARD and the level is confirmed.
     */
    @Override
    public int getStandardModeLevel() {
        synchronized (ML) {
            if (ML.bikeTrainerMode == BikeTrainerMode.STANDARD) {
                if (ML.stdModeLevel.isConfirmed()) {
                    return ML.stdModeLevel.getConfirmed();
                }
            }

            return Integer.MIN_VALUE;
        }
    }

    /**
     * Sends weight and both coefficients in one request and marks all three pending together. Wind
     * speed and grade go out in separate requests. The SIM acknowledgement confirms all three at
     * once.
     */
    @Override
    public boolean sendSetSimMode(float weightKg, float rollResistance, float windResistanceCoeff) {
        L.i("sendSetSimMode", weightKg, rollResistance, windResistanceCoeff, windResistanceCoeff);

        synchronized (ML) {
            byte[] data = CPMCPWR_SetModeSimPacket.encodeRequest(weightKg, rollResistance,
                    windResistanceCoeff);

            BTLEQueueResult res = executeWriteCommand(data, Packet.Type.CPMCPWR_SetModeSimPacket);
            if (res.success()) {
                ML.simModeWeight.pending(weightKg);
                ML.simModeRollRes.pending(rollResistance);
                ML.simModeWindRes.pending(windResistanceCoeff);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Refuses without writing. simModeWeight is marked pending only by sendSetSimMode.
     */
    @Override
    public boolean sendSetSimModeWeight(float weightKg) {
        // Not supported
        return false;
    }

    /**
     * All SIM getters share one rule: a value is returned only when the last known mode is SIM and
     * that field is confirmed; otherwise they return Float.MIN_VALUE.
     */
    @Override
    public float getSimModeWeight() {
        synchronized (ML) {
            if (ML.bikeTrainerMode == BikeTrainerMode.SIM) {
                if (ML.simModeWeight.isConfirmed()) {
                    return ML.simModeWeight.getConfirmed();
                }
            }
            return Float.MIN_VALUE;
        }
    }

    @Override
    public float getSimModeRollingResistanceCoefficient() {
        synchronized (ML) {
            if (ML.bikeTrainerMode == BikeTrainerMode.SIM) {
                if (ML.simModeRollRes.isConfirmed()) {
                    return ML.simModeRollRes.getConfirmed();
                }
            }
            return Float.MIN_VALUE;
        }
    }

    @Override
    public float getSimModeWindResistanceCoefficient() {
        synchronized (ML) {
            if (ML.bikeTrainerMode == BikeTrainerMode.SIM) {
                if (ML.simModeWindRes.isConfirmed()) { return ML.simModeWindRes.getConfirmed(); }
            }
            return Float.MIN_VALUE;
        }
    }

    @Override
    public float getSimModeWindSpeed() {
        synchronized (ML) {
            if (ML.bikeTrainerMode == BikeTrainerMode.SIM) {
                if (ML.simModeWindSpeed.isConfirmed()) {
                    return ML.simModeWindSpeed.getConfirmed();
                }
            }
            return Float.MIN_VALUE;
        }
    }

    @Override
    public float getSimModeGrade() {
        synchronized (ML) {
            if (ML.bikeTrainerMode == BikeTrainerMode.SIM) {
                if (ML.simModeGrade.isConfirmed()) {
                    return ML.simModeGrade.getConfirmed();
                }
            }
            return Float.MIN_VALUE;
        }
    }

    /**
     * Accepts grades from -1 to 1 inclusive; for example, 0.05 is sent, while 1.5 is logged, then
     * throws, and nothing is written. The acknowledgement confirms the grade but does not change
     * the cached mode.
     */
    @Override
    public boolean sendSetSimModeGrade(float grade) {
        L.i("sendSetSimModeGrade", grade);

        if ((grade < -1) || (grade > 1)) {
            throw new IllegalArgumentException("sendSetSimModeGrade Input must be between -1 & 1");
        }

        synchronized (ML) {
            byte[] data = CPMCPWR_SetGradePacket.encodeRequest(grade);

            BTLEQueueResult res = executeWriteCommand(data, Packet.Type.CPMCPWR_SetGradePacket);
            if (res.success()) {
                ML.simModeGrade.pending(grade);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Follows the same write-then-pending pattern under ML. Unlike grade, the reply confirms this
     * field whatever its success flag.
     */
    @Override
    public boolean sendSetSimModeRollingResistance(float resistanceCoefficient) {
        L.i("sendSetSimModeRollingResistance", resistanceCoefficient);

        synchronized (ML) {
            byte[] data = CPMCPWR_SetRollingResistancePacket.encodeRequest(resistanceCoefficient);

            BTLEQueueResult res = executeWriteCommand(data, Packet.Type.CPMCPWR_SetRollingResistancePacket);
            if (res.success()) {
                ML.simModeRollRes.pending(resistanceCoefficient);
                return true;
            } else {
                return false;
            }

        }
    }

    @Override
    public void removeListener(@NonNull SpinDown.Listener listener) {
        mSpinDownListeners.remove(listener);
    }

    @Override
    public void addListener(@NonNull SpinDown.Listener listener) {
        mSpinDownListeners.add(listener);
    }

    /**
     * Reads the live wheel speed from the observer's WheelRevs capability and converts it with
     * DEFAULT_WHEEL. It returns null when that capability or its data is absent.
     */
    @Override
    @Nullable
    public Speed getSpindownSpeed() {
        WheelRevs wheelRevs = (WheelRevs) getObserver().getCurrentCapability(CapabilityType.WheelRevs);
        if (wheelRevs == null) {
            return null;
        }

        WheelRevs.Data data = wheelRevs.getWheelRevsData();
        if (data == null) {
            return null;
        }

        return Speed.fromAngularSpeed(data.getWheelSpeed(), DEFAULT_WHEEL);
    }

    /**
     * Only requests the start. isSpindownRunning becomes true, and listeners hear
     * onSpindownStarted, only when the start reply reports success.
     */
    @Override
    public boolean sendStartSpinDown() {
        L.i("sendStartSpindown");

        BTLEQueueResult res = executeWriteCommand(CPMCPWR_InitSpindownPacket.encodeRequest(),
                Packet.Type.CPMCPWR_InitSpindownPacket);

        return res.success();
    }

    /**
     * Returns the stored result, which may describe a spindown reported as failed. It is null
     * until the first result packet arrives.
     */
    @Override
    public SpinDown.SpinDownResult getLastSpinDownResult() {
        synchronized (ML) {
            if (ML.spindownResult != null) {
                return ML.spindownResult;
            } else {
                return null;
            }
        }
    }

    /**
     * A fixed 37 km/h target, independent of device state.
     */
    @Override
    @Nullable
    public Speed getSpindownTargetSpeed() {
        return Speed.fromKilometersPerHour(37);
    }

    /**
     * Neither this nor getSlope is gated on the trainer mode, unlike the SIM getters.
     */
    public float getTempSlope() {
        synchronized (ML) {
            if (ML.tempSlope.isConfirmed()) {
                return ML.tempSlope.getConfirmed();
            }
            return Float.MIN_VALUE;
        }
    }

    public float getSlope() {
        synchronized (ML) {
            if (ML.slope.isConfirmed()) {
                return ML.slope.getConfirmed();
            }
            return Float.MIN_VALUE;
        }
    }

    /**
     * Fire-and-forget: the queue result is discarded, and the outcome reaches BikeTrainer
     * listeners as a test optical response.
     */
    public void sendTestOptical() {
        L.i("sendTestOptical");

        executeWriteCommand(CPMCPWR_TestOpPacket.encodeRequest(), Packet.Type.CPMCPWR_TestOpPacket);
    }

    /**
     * This request and the device info and capabilities reads below carry the calibration
     * passcode. Their replies are cached in processPacket only on success, and are then delivered
     * to BikeTrainer listeners.
     */
    @Override
    public void sendGetCalibrationInfo() {
        L.i("sendGetCalibrationInfo");

        byte[] data = CPMCPWR_ReadCalibrationPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE);

        executeWriteCommand(data, Packet.Type.CPMCPWR_ReadCalibrationPacket);
    }

    @Override
    public void sendGetDeviceCapabilities() {
        L.i("sendGetDeviceCapabilities");

        byte[] data = CPMCPWR_ReadDeviceCapabilitiesPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE);

        executeWriteCommand(data, Packet.Type.CPMCPWR_ReadDeviceCapabilitiesPacket);
    }

    @Override
    public void sendGetDeviceInfo() {
        L.i("sendGetDeviceInfo");

        byte[] data = CPMCPWR_ReadDeviceInfoPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE);

        executeWriteCommand(data, Packet.Type.CPMCPWR_ReadDeviceInfoPacket);
    }

    /**
     * Here the write happens outside the lock, and the value is marked pending whatever the queue
     * result. processPacket then confirms it regardless of the reply's success flag and only logs
     * the outcome.
     */
    public void sendSetTempSlope(float slope) {
        L.i("sendSetTempSlope", slope);

        byte[] data = CPMCPWR_SetTempSlopePacket.encodeRequest(slope, WCPMCP_CALIBRATION_PASSCODE);

        executeWriteCommand(data, Packet.Type.CPMCPWR_SetTempSlopePacket);

        synchronized (ML) {
            ML.tempSlope.pending(slope);
        }
    }

    /**
     * Same sequence as sendSetTempSlope, applied to the slope field; no listener is told the
     * outcome.
     */
    public void sendSetSlope(float slope) {
        L.i("sendSetSlope", slope);

        byte[] data = CPMCPWR_SetSlopePacket.encodeRequest(slope, WCPMCP_CALIBRATION_PASSCODE);

        executeWriteCommand(data, Packet.Type.CPMCPWR_SetSlopePacket);

        synchronized (ML) {
            ML.slope.pending(slope);
        }
    }

    /**
     * Queues the read only. The reply is cached and passed to BikeTrainer listeners, or null is
     * passed on failure.
     */
    @Override
    public void sendGetAccelerometerInfo() {
        L.i("sendGetAccelerometerInfo");

        executeWriteCommand(CPMCPWR_ReadAcceleromoterPacket.encodeRequest(),
                Packet.Type.CPMCPWR_ReadAcceleromoterPacket);
    }

    @Override
    public void sendGetTemperature() {
        L.i("sendGetTemperature");

        executeWriteCommand(CPMCPWR_ReadTemperaturePacket.encodeRequest(),
                Packet.Type.CPMCPWR_ReadTemperaturePacket);
    }

    /**
     * The reply's success flag is only logged; no listener receives it.
     */
    public void sendEnableAntRadio(boolean enable) {
        L.i("sendEnableAntRadio", enable);

        byte[] data = CPMCPWR_EnableAntRadioPacket.encodeRequest(enable);

        executeWriteCommand(data, Packet.Type.CPMCPWR_EnableAntRadioPacket);
    }

    /**
     * Wind speed is sent on its own; sendSetSimMode does not carry it. The reply confirms the
     * value whatever its success flag.
     */
    @Override
    public boolean sendSetSimModeWindSpeed(float windSpeedMetersPerSecond) {
        L.i("sendSetSimModeWindSpeed", windSpeedMetersPerSecond);

        synchronized (ML) {
            byte[] data = CPMCPWR_SetWindSpeedPacket.encodeRequest(windSpeedMetersPerSecond);

            BTLEQueueResult res = executeWriteCommand(data, Packet.Type.CPMCPWR_SetWindSpeedPacket);
            if (res.success()) {
                ML.simModeWindSpeed.pending(windSpeedMetersPerSecond);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean sendSetSimModeWindResistance(float windResistanceCoeff) {
        L.i("sendSetWindResistence", windResistanceCoeff);

        synchronized (ML) {
            byte[] data = CPMCPWR_SetWindResistancePacket.encodeRequest(windResistanceCoeff);

            BTLEQueueResult res = executeWriteCommand(data, Packet.Type.CPMCPWR_SetWindResistancePacket);
            if (res.success()) {
                ML.simModeWindRes.pending(windResistanceCoeff);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Sends the passcode together with the given pot tick count. The reply's strain ticks are
     * cached only on success, and are read through getFactoryCalibrateStrainTicks.
     */
    public void sendFactoryCalibrateRequest(byte potTicks) {
        L.i("sendFactoryCalibrateRequest", potTicks);

        byte[] data = CPMCPWR_FactoryCalibratePacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE,
                potTicks);

        executeWriteCommand(data, Packet.Type.CPMCPWR_FactoryCalibratePacket);
    }

    /**
     * Integer.MIN_VALUE until a successful factory calibrate reply has been cached.
     */
    @Override
    public int getFactoryCalibrateStrainTicks() {
        synchronized (ML) {
            if (ML.factoryCalibratePacket != null) {
                return ML.factoryCalibratePacket.getStrainTicks();
            }
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Empties all three listener sets. A runnable already iterating keeps its snapshot, while one
     * that runs after this finds no listeners.
     */
    @Override
    protected void clearListeners() {
        mBikeTrainerListeners.clear();
        mSpinDownListeners.clear();
        mKickrListeners.clear();
    }

    /**
     * Calls the superclass first. BikeTrainer is registered for every product, but Kickr and
     * SpinDown are registered only when the product type's isKickr() holds or it equals
     * KINETIC_IN_RIDE. For any other product those two interfaces are implemented here but not
     * registered.
     */
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        registerCapability(CapabilityType.BikeTrainer);

        ProductType pt = getObserver().getProductType();
        if (pt.isKickr() || pt == ProductType.KINETIC_IN_RIDE) {
            registerCapability(CapabilityType.Kickr);
            registerCapability(CapabilityType.SpinDown);
        }
    }

    @Override
    public boolean isSpindownInProgress() {
        synchronized (ML) {
            return ML.isSpindownRunning;
        }
    }

    /**
     * Handles every reply under ML, so cache and mode updates are atomic with respect to the
     * getters and the locked send methods. Packet types without a case leave the switch with no
     * effect. Notifications are only posted from here, so listener code runs later, not inside
     * this call.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        synchronized (ML) {
            switch (packet.getType()) {
            // On failure the earlier cached packet is kept, and Integer.MIN_VALUE is passed as the
            // tick count.
            case CPMCPWR_FactoryCalibratePacket: {
                CPMCPWR_FactoryCalibratePacket p = (CPMCPWR_FactoryCalibratePacket) packet;
                if (p.success()) {
                    ML.factoryCalibratePacket = p;
                    notifyFactoryCalibrateResponse(true, p.getStrainTicks());
                } else {
                    notifyFactoryCalibrateResponse(false, Integer.MIN_VALUE);
                }
                break;
            }
            // The running flag follows the reply directly. A failed start reports CONNECTION_ERROR
            // to spin-down listeners and leaves no spindown marked running.
            case CPMCPWR_InitSpindownPacket: {
                CPMCPWR_InitSpindownPacket p = (CPMCPWR_InitSpindownPacket) packet;
                ML.isSpindownRunning = p.success();
                if (ML.isSpindownRunning) {
                    notifySpindownStarted();
                } else {
                    notifySpindownFailed(ErrorCode.CONNECTION_ERROR);
                }
                break;
            }
            case CPMCPWR_ReadAccelerometerPacket: {
                CPMCPWR_ReadAcceleromoterPacket p = (CPMCPWR_ReadAcceleromoterPacket) packet;
                if (p.success()) {
                    ML.readAccelerometerPacket = p;
                    notifyReadAccelerometerResponse(true, p);
                } else {
                    notifyReadAccelerometerResponse(false, null);
                }
                break;
            }
            // A successful read replaces the mode checked by the mode getters, so it can hide or
            // reveal values confirmed by earlier acknowledgements.
            case CPMCPWR_ReadModePacket: {
                CPMCPWR_ReadModePacket p = (CPMCPWR_ReadModePacket) packet;
                if (p.success()) {
                    ML.bikeTrainerMode = p.getBikeTrainerMode();
                    notifyReadModeResponse(true, ML.bikeTrainerMode);
                } else {
                    notifyReadModeResponse(false,null);
                }

                break;
            }
            case CPMCPWR_ReadTemperaturePacket: {
                CPMCPWR_ReadTemperaturePacket p = (CPMCPWR_ReadTemperaturePacket) packet;
                if (p.success()) {
                    ML.readTemperaturePacket = p;
                    notifyReadTemperatureResponse(true, p.getTemperature());
                } else {
                    notifyReadTemperatureResponse(false, Integer.MIN_VALUE);
                }
                break;
            }
            case CPMCPWR_EnableAntRadioPacket: {
                CPMCPWR_EnableAntRadioPacket p = (CPMCPWR_EnableAntRadioPacket) packet;

                notifyEnableAntRadioResponse(p.success());
                break;
            }
            // A successful acknowledgement switches the mode to ERG before confirming. Example:
            // after sendSetErgMode(200), a reply carrying 205 W confirms 205. A reply without
            // watts calls confirm() with no value instead, following that pending 200.
            case CPMCPWR_SetModeErgPacket: {
                CPMCPWR_SetModeErgPacket p = (CPMCPWR_SetModeErgPacket) packet;
                if (p.success()) {
                    ML.bikeTrainerMode = BikeTrainerMode.ERG;
                    if (p.hasErgWatts()) {
                        ML.ergModePower.confirm(p.getErgWatts());
                    } else {
                        ML.ergModePower.confirm();
                    }
                    notifySetBikeTrainerModeResponse(true, BikeTrainerMode.ERG);
                } else {
                    notifySetBikeTrainerModeResponse(false, null);
                }
                break;
            }
            // Only a successful acknowledgement confirms the grade. The same Kickr callback serves
            // both grade reply types.
            case CPMCPWR_SetGradePacket: {
                CPMCPWR_SetGradePacket p = (CPMCPWR_SetGradePacket) packet;
                if (p.success()) {
                    ML.simModeGrade.confirm();
                    notifySetGradeResponse(true);
                } else {
                    notifySetGradeResponse(false);
                }
                break;
            }
            // Same shape as the ERG case: on success the mode becomes RESISTANCE, and the value
            // carried in the reply is preferred when present.
            case CPMCPWR_SetModeResPacket: {
                CPMCPWR_SetModeResPacket p = (CPMCPWR_SetModeResPacket) packet;
                if (p.success()) {
                    ML.bikeTrainerMode = BikeTrainerMode.RESISTANCE;
                    if (p.hasResistance()) {
                        ML.resModeResistance.confirm(p.getResistance());
                    } else {
                        ML.resModeResistance.confirm();
                    }
                    notifySetBikeTrainerModeResponse(true, BikeTrainerMode.RESISTANCE);
                } else {
                    notifySetBikeTrainerModeResponse(false, null);
                }
                break;
            }
            // Confirms whatever is pending before looking at the success flag, and then passes the
            // flag to the Kickr listeners.
            case CPMCPWR_SetRollingResistancePacket: {
                CPMCPWR_SetRollingResistancePacket p = (CPMCPWR_SetRollingResistancePacket) packet;
                ML.simModeRollRes.confirm();
                notifySetRollingResistanceResponse(p.success());
                break;
            }
            // The SIM acknowledgement carries no values here. It switches the mode and confirms
            // all three fields that sendSetSimMode marked pending.
            case CPMCPWR_SetModeSimPacket: {
                CPMCPWR_SetModeSimPacket p = (CPMCPWR_SetModeSimPacket) packet;
                if (p.success()) {
                    ML.bikeTrainerMode = BikeTrainerMode.SIM;
                    ML.simModeWeight.confirm();
                    ML.simModeRollRes.confirm();
                    ML.simModeWindRes.confirm();
                    notifySetBikeTrainerModeResponse(true, BikeTrainerMode.SIM);
                } else {
                    notifySetBikeTrainerModeResponse(false, null);
                }
                break;
            }
            // As with rolling resistance, confirmation comes first, and the success flag is only
            // logged.
            case CPMCPWR_SetSlopePacket: {
                CPMCPWR_SetSlopePacket p = (CPMCPWR_SetSlopePacket) packet;
                ML.slope.confirm();
                notifySetSlopeResponse(p.success());
                break;
            }
            // On success the mode becomes STANDARD. A level carried in the reply is confirmed in
            // preference to the pending one.
            case CPMCPWR_SetModeStdPacket: {
                CPMCPWR_SetModeStdPacket p = (CPMCPWR_SetModeStdPacket) packet;
                if (p.success()) {
                    ML.bikeTrainerMode = BikeTrainerMode.STANDARD;
                    if (p.hasLevel()) {
                        ML.stdModeLevel.confirm(p.getLevel());
                    } else {
                        ML.stdModeLevel.confirm();
                    }
                    notifySetBikeTrainerModeResponse(true, BikeTrainerMode.STANDARD);
                } else {
                    notifySetBikeTrainerModeResponse(false, null);
                }
                break;
            }
                case CPMCPWR_SetTempSlopePacket: {
                    CPMCPWR_SetTempSlopePacket p = (CPMCPWR_SetTempSlopePacket) packet;
                    ML.tempSlope.confirm();
                    notifySetTempSlopeResponse(p.success());
                    break;
                }
            // Confirms the circumference whatever the reply says, so getWheelCircumference can
            // report a value even after a failed set.
            case CPMCPWR_SetWheelCircumferencePacket: {
                CPMCPWR_SetWheelCircumferencePacket p = (CPMCPWR_SetWheelCircumferencePacket) packet;
                ML.wheelCircumference.confirm();
                notifySetWheelCircumferenceResponse(p.success());
                break;
            }
            // Same confirm-then-report pattern for the wind resistance coefficient.
            case CPMCPWR_SetWindResistancePacket: {
                CPMCPWR_SetWindResistancePacket p = (CPMCPWR_SetWindResistancePacket) packet;
                ML.simModeWindRes.confirm();
                notifySetWindResistanceResponse(p.success());
                break;
            }
            case CPMCPWR_SetWindSpeedPacket: {
                CPMCPWR_SetWindSpeedPacket p = (CPMCPWR_SetWindSpeedPacket) packet;
                ML.simModeWindSpeed.confirm();
                notifySetWindSpeedResponse(p.success());
                break;
            }
            case CPMCPWR_TestOpPacket: {
                CPMCPWR_TestOpPacket p = (CPMCPWR_TestOpPacket) packet;

                notifyTestOpticalResponse(p.success());
                break;
            }
            // Unlike the other cases, there is no success check; the fields of the result are used
            // directly.
            case CPMCPW_SpindownResultPacket: {
                CPMCPW_SpindownResultPacket p = (CPMCPW_SpindownResultPacket) packet;
                String serialNumber = null;
                String firmwareRev = null;

                // Serial number and firmware revision are read when the result arrives. Both stay
                // null when the observer has no DeviceInfo capability.
                com.ralrevio.connector.capabilities.DeviceInfo deviceInfo = (com.ralrevio.connector.capabilities.DeviceInfo) getObserver()
                        .getCurrentCapability(CapabilityType.DeviceInfo);
                if (deviceInfo != null) {
                    serialNumber = deviceInfo.getDeviceInfo(com.ralrevio.connector.capabilities.DeviceInfo.Type.SERIAL_NUMBER);
                    firmwareRev = deviceInfo.getDeviceInfo(com.ralrevio.connector.capabilities.DeviceInfo.Type.FIRMWARE_REVISION);
                }

                // Stored before the outcome is decided, so getLastSpinDownResult returns it on
                // both paths below.
                ML.spindownResult = new SpinDownResultImplem(p.getResultOffset(),
                        p.getResultTemp(), p.getResultTime(), firmwareRev, serialNumber);

                ML.isSpindownRunning = false;

                // Exactly zero time together with exactly zero temperature is treated as failure.
                // Example: time 0 and temperature 25.5 counts as complete, while time 0 and
                // temperature 0 reports CONTINUED_SPEEDUP_DURING_SPINDOWN.
                if ((p.getResultTime() == 0) && (p.getResultTemp() == 0)) {
                    notifySpindownFailed(ErrorCode.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                } else {
                    notifySpindownComplete(ML.spindownResult);
                }
                break;
            }
            // This case and the next two follow one rule: success replaces the cached packet,
            // while failure keeps the old one and sends listeners null or Integer.MIN_VALUE.
            case CPMCPWR_ReadCalibrationPacket: {
                CPMCPWR_ReadCalibrationPacket p = (CPMCPWR_ReadCalibrationPacket) packet;
                if (p.success()) {
                    ML.readCalibrationPacket = p;
                    notifyReadCalibrationResponse(true, p);
                } else {
                    notifyReadCalibrationResponse(false, null);
                }
                break;
            }
            case CPMCPWR_ReadDeviceInfoPacket: {
                CPMCPWR_ReadDeviceInfoPacket p = (CPMCPWR_ReadDeviceInfoPacket) packet;
                if (p.success()) {
                    ML.readDeviceInfoPacket = p;
                    notifyReadDeviceInfoResponse(true, p);
                } else {
                    notifyReadDeviceInfoResponse(false, null);
                }
                break;
            }
            case CPMCPWR_ReadDeviceCapabilitiesPacket: {
                CPMCPWR_ReadDeviceCapabilitiesPacket p =
                        (CPMCPWR_ReadDeviceCapabilitiesPacket) packet;
                if (p.success()) {
                    ML.readDeviceCapabilitiesPacket = p;
                    notifyReadDeviceCapabilitiesResponse(true, p.getDeviceCapabilities());
                } else {
                    notifyReadDeviceCapabilitiesResponse(false,Integer.MIN_VALUE);
                }
                break;
            }
            // These two CPMCPW_ types are not inspected; they always report success. The grade
            // type also confirms the pending grade.
            case CPMCPW_SetRollingResistancePacket:
                notifySetRollingResistanceResponse(true);
                break;
            case CPMCPW_SetGradePacket:
                ML.simModeGrade.confirm();
                notifySetGradeResponse(true);
                break;
            // Only cached; no listener is told.
            case SerialNumberPacket:
                ML.serialNumberPacket = (SerialNumberPacket) packet;
                break;
            }
        }
    }

    /**
     * Only logs, as does notifyFactoryCalibrateResponse; neither reaches a listener.
     */
    private void notifyEnableAntRadioResponse(boolean success) {
        L.i("notifyEnableAntRadioResponse", success);
    }

    private void notifyFactoryCalibrateResponse(final boolean success, final int strainTicks) {
        L.i("notifyFactoryCalibrateResponse", success, strainTicks);
    }

    /**
     * Shared shape of the notify methods below: log, then return early when the target set is
     * empty so nothing is posted. Otherwise post one runnable that calls each listener in the
     * set's snapshot.
     */
    private void notifyReadDeviceCapabilitiesResponse(final boolean success, final int result) {
        L.i("notifyReadDeviceCapabilitiesResponse", success, result);

        if (mBikeTrainerListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onGetDeviceCapabilitiesResponse(success, result);
                }
            }
        });
    }

    /**
     * On failure the listeners receive null, not the previously cached info.
     */
    private void notifyReadAccelerometerResponse(final boolean success,
            final AccelerometerInfo accelerometerResult) {
        L.i("notifyReadAcceleromoterResponse", success, accelerometerResult);

        if (mBikeTrainerListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onGetAccelerometerInfoResponse(success, accelerometerResult);
                }
            }
        });
    }

    private void notifyReadCalibrationResponse(final boolean success,
            final CalibrationInfo readCalibrationResult) {
        L.i("notifyReadCalibrationResponse", success, readCalibrationResult);

        if (mBikeTrainerListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onGetCalibrationInfoResponse(success, readCalibrationResult);
                }
            }
        });
    }

    private void notifyReadDeviceInfoResponse(final boolean success,
            final DeviceInfo readDeviceInfoResult) {
        L.i("notifyReadDeviceInfoResponse", success, readDeviceInfoResult);

        if (mBikeTrainerListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onGetDeviceInfoResponse(success, readDeviceInfoResult);
                }
            }
        });
    }

    private void notifyReadTemperatureResponse(final boolean success, final int readTemperature) {
        L.i("notifyReadTemperatureResponse", success, readTemperature);

        if (mBikeTrainerListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onGetTemperatureResponse(success, readTemperature);
                }
            }
        });
    }

    /**
     * Reaches Kickr listeners, not BikeTrainer ones. Every failed mode set passes a null mode.
     */
    private void notifySetBikeTrainerModeResponse(final boolean success, final BikeTrainerMode bikeTrainerMode) {
        L.i("notifySetBikeTrainerModeResponse",success, bikeTrainerMode);

        if (mKickrListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : mKickrListeners) {
                    listener.onSetBikeTrainerModeResponse(success, bikeTrainerMode);
                }
            }
        });
    }

    /**
     * Reports mode reads to Kickr listeners, with a null mode on failure.
     */
    private void notifyReadModeResponse(final boolean success, final BikeTrainerMode bikeTrainerMode) {
        L.i("notifyReadModeResponse",success, bikeTrainerMode);

        if (mKickrListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : mKickrListeners) {
                    listener.onGetBikeTrainerModeResponse(success, bikeTrainerMode);
                }
            }
        });
    }

    /**
     * Called from both grade reply types; the CPMCPW_ type always passes true.
     */
    private void notifySetGradeResponse(final boolean success) {
        L.i("notifySetGradeResponse",success);
        if (mKickrListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : mKickrListeners) {
                    listener.onSetSimModeGradeResponse(success);
                }
            }
        });
    }

    /**
     * Called from both rolling resistance reply types.
     */
    private void notifySetRollingResistanceResponse(final boolean success) {
        L.i("notifySetRollingResistanceResponse",success);
        if (mKickrListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : mKickrListeners) {
                    listener.onSetSimModeRollingResistanceResponse(success);
                }
            }
        });
    }

    /**
     * Only logs, as does notifySetTempSlopeResponse.
     */
    private void notifySetSlopeResponse(boolean success) {
        L.i("notifySetSlopeResponse",success);
        // NOTE no listener for this.
    }

    private void notifySetTempSlopeResponse(boolean success) {
        L.i("notifySetTempSlopeResponse",success);
        // NOTE no listener for this.
    }

    /**
     * Tells Kickr listeners, even though the value set belongs to BikeTrainer.
     */
    private void notifySetWheelCircumferenceResponse(final boolean success) {
        L.i("notifySetWheelCircumferenceResponse",success);
        if (mKickrListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : mKickrListeners) {
                    listener.onSetWheelCircumferenceResponse(success);
                }
            }
        });
    }

    private void notifySetWindResistanceResponse(final boolean success) {
        L.i("notifySetWindResistanceResponse",success);
        if (mKickrListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : mKickrListeners) {
                    listener.onSetSimModeWindResistanceResponse(success);
                }
            }
        });
    }

    private void notifySetWindSpeedResponse(boolean success) {
        L.i("notifySetWindSpeedResponse",success);
        if (mKickrListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : mKickrListeners) {
                    listener.onSetSimModeWindSpeedResponse(success);
                }
            }
        });
    }

    /**
     * Tells BikeTrainer listeners about the optical test reply.
     */
    private void notifyTestOpticalResponse(final boolean success) {
        L.i("notifyTestOpticalResponse",success);

        if (mBikeTrainerListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BikeTrainer.Listener listener : mBikeTrainerListeners) {
                    listener.onTestOpticalResponse(success);
                }
            }
        });
    }

    /**
     * The analytics event is sent inside the posted runnable, so it fires only when at least one
     * spin-down listener exists. The result time is cast to long, so 12.7 becomes 12.
     */
    private void notifySpindownComplete(final SpinDownResultImplem spinDownResult) {
        L.i("notifySpindownComplete",spinDownResult);
        if (mSpinDownListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                GoogleAnalytics.spindownComplete(mContext, getObserver().getProductType(), (long) spinDownResult.getResultTime());

                for (SpinDown.Listener listener : mSpinDownListeners) {
                    listener.onSpindownComplete(spinDownResult);
                }
            }
        });
    }

    /**
     * Receives CONNECTION_ERROR from a failed start, or CONTINUED_SPEEDUP_DURING_SPINDOWN from a
     * zeroed result.
     */
    private void notifySpindownFailed(final ErrorCode errorCode) {
        L.i("notifySpindownFailed",errorCode);
        if (mSpinDownListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDown.Listener listener : mSpinDownListeners) {
                    listener.onSpindownFailed(errorCode);
                }
            }
        });
    }

    /**
     * Posted only after a successful start reply has set isSpindownRunning.
     */
    private void notifySpindownStarted() {
        L.i("notifySpindownStarted");
        if (mSpinDownListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDown.Listener listener : mSpinDownListeners) {
                    listener.onSpindownStarted();
                }
            }
        });
    }
}
