/*
 * Drives a fitness-equipment control point. Each send method encodes a request with a packet
 * class, writes it through executeWriteCommand and returns only whether that write succeeded. The
 * device's reply comes back later through processPacket, which stores successful results in the
 * lock-guarded ML holder and then tells every registered listener. The getters read that same
 * holder under the lock, so each returns null until a matching successful reply has been
 * processed. On connection the capability is registered and a control-features request goes out at
 * once, so a features reply is expected soon after connecting.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.fitequip.FEControl;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.ccp.GCCCPR_GetControlFeaturesPacket;
import com.ralrevio.connector.packets.gymconn.ccp.GCCCPR_GetIndoorBikeValueSettingsPacket;
import com.ralrevio.connector.packets.gymconn.ccp.GCCCPR_Packet;
import com.ralrevio.connector.packets.gymconn.ccp.GCCCPR_SetValuePacket;
import com.ralrevio.connector.packets.gymconn.ccp.GCCCPR_WorkoutControlPacket;

import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class FEControlHelper extends ControlPointHelper implements FEControl {

    /**
     * Holds the last successful reply of each kind; every read and write of these fields is done
     * inside synchronized (ML).
     */
    private static class MustLock {

        /**
         * An entry for a value type appears only after a successful settings reply for that type;
         * a failed reply leaves any earlier entry in place.
         */
        @NonNull
        final EnumMap<FEControlValueType, FEControlValueSettings> feValueSettings = new EnumMap<>(FEControlValueType.class);

        @Nullable
        FEControlFeatures feControlFeatures;
        @Nullable FEControlIndoorBikeValueSettings feIndoorBikeValueSettings;
        @Nullable FEWorkoutControlType feWorkoutControlType;
    }

    /**
     * Immutable maximum, minimum and optional increment for one simulation parameter;
     * getFEControlValueType returns INDOOR_BIKE_SIM_SETTINGS for all four parameters built from
     * one indoor-bike packet.
     */
    private class FEValueSettingsImplem implements FEControlValueSettings {

        private final double mMaximum;

        private final double mMinimum;

        /**
         * Null when no increment is supplied; the rolling-resistance and wind-coefficient settings
         * are always built with null here.
         */
        @Nullable
        private final Double mMinimumIncrem;

        public FEValueSettingsImplem(double maximum, double minimum, @Nullable Double minimumIncrement) {
            mMaximum = maximum;
            mMinimum = minimum;
            mMinimumIncrem = minimumIncrement;
        }

        @NonNull
        @Override
        public FEControlValueType getFEControlValueType() {
            return FEControlValueType.INDOOR_BIKE_SIM_SETTINGS;
        }

        @Override
        public double getMaximum() {
            return mMaximum;
        }

        @Override
        public double getMinimum() {
            return mMinimum;
        }

        @Nullable
        @Override
        public Double getMinimumIncrement() {
            return mMinimumIncrem;
        }
    }

    private class FEIndoorBikeValueSettingsImplem implements FEControlIndoorBikeValueSettings {

        @NonNull
        private final FEValueSettingsImplem mCRR;
        @NonNull
        private final FEValueSettingsImplem mCW;
        @NonNull
        private final FEValueSettingsImplem mGrade;
        @NonNull
        private final FEValueSettingsImplem mWindSpeed;

        /**
         * Copies the limits out of the packet once, so later changes to the cached value never
         * depend on the packet object.
         */
        public FEIndoorBikeValueSettingsImplem(@NonNull GCCCPR_GetIndoorBikeValueSettingsPacket packet) {
            mCRR = new FEValueSettingsImplem(packet.getMaximumCoeffRollResSetting(), packet.getMinimumCoeffRollResSetting(), null);
            mCW = new FEValueSettingsImplem(packet.getMaximumCoeffWindSetting(), packet.getMinimumCoeffWindSetting(), null);
            mGrade = new FEValueSettingsImplem(packet.getMaximumGradeSetting(), packet.getMinimumGradeSetting(), packet.getMinimumGradeIncrement());
            mWindSpeed = new FEValueSettingsImplem(packet.getMaximumWindSpeedSetting(), packet.getMinimumWindSpeedSetting(), packet.getMinimumWindSpeedIncrement());
        }

        @NonNull
        @Override
        public FEControlValueSettings getCRRSettings() {
            return mCRR;
        }

        @NonNull
        @Override
        public FEControlValueSettings getCWSettings() {
            return mCW;
        }

        @NonNull
        @Override
        public FEControlValueSettings getGradeSettings() {
            return mGrade;
        }

        @NonNull
        @Override
        public FEControlValueSettings getWindSpeedSettings() {
            return mWindSpeed;
        }
    }

    /**
     * Used both as the holder and as the monitor for every synchronized block in this class.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final Logger L = new Logger("FEControlHelper");

    public FEControlHelper(@NonNull Observer observer, @NonNull BTLECharacteristic.Type defaultCharType) {
        super(observer, defaultCharType);
    }

    /**
     * A copy-on-write set ignores duplicate listeners, and each notify loop walks a snapshot, so a
     * listener may add or remove listeners from inside its callback without breaking the loop.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Nullable
    @Override
    public FEControlFeatures getFEControlFeatures() {
        synchronized (ML) {
            return ML.feControlFeatures;
        }
    }

    @Nullable
    @Override
    public FEControlIndoorBikeValueSettings getFEControlIndoorBikeValueSettings() {
        synchronized (ML) {
            return ML.feIndoorBikeValueSettings;
        }
    }

    @Nullable
    @Override
    public FEControlValueSettings getFEControlValueSettings(@NonNull FEControlValueType type) {
        synchronized (ML) {
            return ML.feValueSettings.get(type);
        }
    }

    @Override
    public void processPacket(@NonNull Packet p) {
        // Packet types not listed here fall to default and are ignored.
        switch (p.getType()) {

            case GCCCPR_GetControlFeaturesPacket:
                synchronized (ML) {
                    GCCCPR_GetControlFeaturesPacket packet = (GCCCPR_GetControlFeaturesPacket) p;

                    // On failure the cached features are not cleared, so listeners get GET_FAILED
                    // with the previous features, or null if no request has succeeded yet.
                    boolean gettingSuccess = packet.success();
                    if (gettingSuccess) {
                        ML.feControlFeatures = packet;
                    }
                    FEControlEventType eventType = gettingSuccess ? FEControlEventType.GET_SUCCESS : FEControlEventType.GET_FAILED;
                    notifyFEControlFeatures(eventType, ML.feControlFeatures);
                }
                break;


            case GCCCPR_WorkoutControlPacket:
                synchronized (ML) {
                    GCCCPR_WorkoutControlPacket packet = (GCCCPR_WorkoutControlPacket) p;

                    FEWorkoutControlType workoutControlType = packet.getFEWorkoutControlType();
                    // A null error means the device accepted the command; only then is the workout
                    // control type remembered.
                    FEControlError error = GCCCPR_Packet.GCCCP_RspCode.getFEControlError(packet.getRspCode());
                    if (error == null) {
                        ML.feWorkoutControlType = workoutControlType;
                    }

                    // Listeners get the type named in the reply whether or not it was accepted,
                    // with the error telling them which.
                    notifyWorkoutControlRsp(workoutControlType, error);
                }
                break;

            // Set-value replies are not cached, so this case takes no lock and listeners are
            // called outside ML.
            case GCCCPR_SetValuePacket:
                {
                    GCCCPR_SetValuePacket packet = (GCCCPR_SetValuePacket) p;

                    FEControlValueType valueType = packet.getFEValueType();
                    FEControlError error = GCCCPR_Packet.GCCCP_RspCode.getFEControlError(packet.getRspCode());

                    notifySetValueRsp(valueType, error);
                }
                break;

            case GCCCPR_GetSpeedSettingsPacket:
            case GCCCPR_GetInclineSettingsPacket:
            case GCCCPR_GetResistanceSettingsPacket:
            case GCCCPR_GetTargetPowerSettingsPacket:
            case GCCCPR_GetTargetHeartRateSettingsPacket:
                synchronized (ML) {
                    // Each of these five packet types is cast to both GCCCPR_Packet and
                    // FEControlValueSettings, so every one must implement both or the cast throws
                    // ClassCastException.
                    GCCCPR_Packet baseCCCPR = (GCCCPR_Packet) p;
                    FEControlValueSettings packet = (FEControlValueSettings) p;

                    boolean inclineRspSuccess = baseCCCPR.success();
                    // The map key comes from the packet itself, not from the case label, so one
                    // shared case serves all five types.
                    FEControlValueType valueType = packet.getFEControlValueType();
                    if (inclineRspSuccess) {
                        ML.feValueSettings.put(valueType, packet);
                    }
                    FEControlEventType eventType = inclineRspSuccess ? FEControlEventType.GET_SUCCESS : FEControlEventType.GET_FAILED;

                    // The map is read after the optional put. A success passes the new settings; a
                    // failure passes the older entry for the same type, or null if none was ever
                    // stored.
                    notifyFEValueSettings(eventType, valueType, ML.feValueSettings.get(valueType));
                }
                break;

            case GCCCPR_GetIndoorBikeValueSettingsPacket:
                synchronized (ML) {
                    GCCCPR_GetIndoorBikeValueSettingsPacket packet = (GCCCPR_GetIndoorBikeValueSettingsPacket) p;

                    boolean gettingSuccess = packet.success();
                    if (gettingSuccess) {
                        // Stored as a new wrapper; on failure the older wrapper, possibly null, is
                        // kept and sent with GET_FAILED.
                        ML.feIndoorBikeValueSettings = new FEIndoorBikeValueSettingsImplem(packet);
                    }
                    FEControlEventType eventType = gettingSuccess ? FEControlEventType.GET_SUCCESS : FEControlEventType.GET_FAILED;
                    notifyFEControlIndoorBikeValueSettings(eventType, ML.feIndoorBikeValueSettings);
                }
                break;

            default:
                break;

        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean sendGetFEControlFeatures() {
        L.d("sendGetFEControlFeatures");

        byte req = GCCCPR_GetControlFeaturesPacket.encode();
        // True means only that the write was issued successfully; the features arrive later
        // through the GCCCPR_GetControlFeaturesPacket case of processPacket.
        return executeWriteCommand(req, Packet.Type.GCCCPR_GetControlFeaturesPacket).success();
    }

    @Override
    public boolean sendGetFEControlValueSettings(@NonNull FEControlValueType type) {
        L.d("sendGetFEControlValueSettings", type);
        return false;
    }

    @Override
    public boolean sendSetIncline(double incline) {
        L.d("sendSetIncline", incline);

        // The reply to any set-value write arrives as a GCCCPR_SetValuePacket and reaches
        // listeners through onSetValueRsp.
        byte[] req = GCCCPR_SetValuePacket.encodeSetIncline(incline);
        return executeWriteCommand(req, Packet.Type.GCCCPR_SetValuePacket).success();
    }

    @Override
    public boolean sendSetIndoorBikeSimulationConstants(double wheelCircumference, double weight) {
        L.d("sendSetIndoorBikeSimulationConstants wheelCircum=" + wheelCircumference, "totalWeight=" + weight);

        // Wheel circumference and total weight are sent together in one set-value request.
        byte[] req = GCCCPR_SetValuePacket.encodeSetIndoorBikeSimulationConstants(wheelCircumference, weight);
        return executeWriteCommand(req, Packet.Type.GCCCPR_SetValuePacket).success();
    }

    @Override
    public boolean sendSetIndoorBikeSimulationSettings(double windSpeed, double grade, double crr, double cw) {
        L.d("sendSetTargetHeartRate windSpeed=" + windSpeed, "grade=" + grade, "CRR=" + crr, "CWR=" + cw);

        // All four simulation values go in a single request, so the reply reports one result for
        // the whole set.
        byte[] req = GCCCPR_SetValuePacket.encodeSetIndoorBikeSimulationSettings(windSpeed, grade, crr, cw);
        return executeWriteCommand(req, Packet.Type.GCCCPR_SetValuePacket).success();
    }

    @Override
    public boolean sendSetResistance(int resistance) {
        L.d("sendSetResistance", resistance);

        byte[] req = GCCCPR_SetValuePacket.encodeSetResistance(resistance);
        return executeWriteCommand(req, Packet.Type.GCCCPR_SetValuePacket).success();
    }

    @Override
    public boolean sendSetSpeed(double speed) {
        L.d("sendSetSpeed", speed);

        byte[] req = GCCCPR_SetValuePacket.encodeSetSpeed(speed);
        return executeWriteCommand(req, Packet.Type.GCCCPR_SetValuePacket).success();
    }

    @Override
    public boolean sendSetTargetHeartRate(int targetHR) {
        L.d("sendSetTargetHeartRate", targetHR);

        byte[] req = GCCCPR_SetValuePacket.encodeSetTargetHR(targetHR);
        return executeWriteCommand(req, Packet.Type.GCCCPR_SetValuePacket).success();
    }

    @Override
    public boolean sendSetTargetPower(int targetPower) {
        L.d("sendSetTargetPower", targetPower);

        byte[] req = GCCCPR_SetValuePacket.encodeSetTargetPower(targetPower);
        return executeWriteCommand(req, Packet.Type.GCCCPR_SetValuePacket).success();
    }

    @Override
    public boolean sendWorkoutControl(@NonNull FEWorkoutControlType type) {
        L.d("sendWorkoutControl", type);
        // The reply comes back through the GCCCPR_WorkoutControlPacket case, which records the
        // type only when the device reports no error.
        byte req = GCCCPR_WorkoutControlPacket.encode(type);
        return executeWriteCommand(req, Packet.Type.GCCCPR_WorkoutControlPacket).success();
    }

    // ---------------------------------------------------------------------------------------
    // CharacteristicHelper
    // ---------------------------------------------------------------------------------------

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        // The capability is registered before the features request is sent, and the features reply
        // is handled later by processPacket.
        registerCapability(Capability.CapabilityType.FEControl);

        sendGetFEControlFeatures();
    }

    /**
     * All notify helpers call listeners directly on the current thread; most are reached while ML
     * is held, so a callback that blocks also blocks other threads waiting on ML.
     */
    private void notifyFEControlFeatures(@NonNull final FEControlEventType eventType, @Nullable final FEControlFeatures featuresData) {
        for (FEControl.Listener listener : mListeners) {
            listener.onFEControlFeatures(eventType, featuresData);
        }
    }

    private void notifyFEControlIndoorBikeValueSettings(@NonNull final FEControlEventType eventType, @Nullable final FEControlIndoorBikeValueSettings indoorBikeValueSettings) {
        for (FEControl.Listener listener : mListeners) {
            listener.onFEControlIndoorBikeValueSettings(eventType, indoorBikeValueSettings);
        }
    }

    private void notifyFEValueSettings(@NonNull final FEControlEventType eventType, @NonNull final FEControlValueType type, @Nullable final FEControlValueSettings valueSettings) {
        for (FEControl.Listener listener : mListeners) {
            listener.onFEControlValueSettings(eventType, type, valueSettings);
        }
    }

    private void notifySetValueRsp(@NonNull final FEControlValueType type, @Nullable final FEControlError error) {
        for (FEControl.Listener listener : mListeners) {
            listener.onSetValueRsp(type, error);
        }
    }

    private void notifyWorkoutControlRsp(@NonNull final FEWorkoutControlType workoutControlType, @Nullable final FEControlError error) {
        for (FEControl.Listener listener : mListeners) {
            listener.onWorkoutControlRsp(workoutControlType, error);
        }
    }
}
