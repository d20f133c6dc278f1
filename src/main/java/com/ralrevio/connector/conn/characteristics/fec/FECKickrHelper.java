/*
 * Drives a smart trainer's resistance modes over a channel that subclasses supply through
 * sendAcknowledgedData. Each set command encodes one data page, sends it, and only if the send
 * succeeds records the new mode and value in the shared MustLock state, which the getters read
 * under the same lock. Several commands share a page: grade with rolling resistance, wind
 * coefficient with wind speed, and weight with wheel size. Each such command therefore fills the
 * partner field from the last stored value, or leaves it null if that value was never set.
 * Incoming general data packets that report trainer equipment register the Kickr capability.
 */
package com.ralrevio.connector.conn.characteristics.fec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Circle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Kickr;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.fec.FECEncoder;
import com.ralrevio.connector.packets.fec.FECGeneralDataPacket;
import com.ralrevio.connector.packets.fec.FECUserConfigurationPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public abstract class FECKickrHelper extends CharacteristicHelper implements Kickr {

    // Integer.MIN_VALUE marks a value that has not been set yet
    private static class MustLock {
        /**
         * Holds the level as the caller passed it, not the percent that is actually sent.
         */
        int stdLevel = Integer.MIN_VALUE;               // valid during STANDARD mode

        int ergPowerWatts = Integer.MIN_VALUE;         // valid during ERG mode (Watts)

        /**
         * Holds the unscaled value; the page is sent with this value times 100.
         */
        float resResistance = Integer.MIN_VALUE;      // valid during RESISTANCE mode

        /**
         * Stays null until a set command succeeds, because the mode is never read back from the
         * device.
         */
        Kickr.BikeTrainerMode mode;

        /**
         * Shared by the sim-mode weight command and the wheel-circumference command, since both go
         * out in the same user configuration page.
         */
        float simWeightKg = Integer.MIN_VALUE;              // valid during SIM mode

        float simGrade = Integer.MIN_VALUE;                 // valid during SIM mode
        float simRollCoef = Integer.MIN_VALUE;              // valid during SIM mode

        float simWindSpeedMps = Integer.MIN_VALUE;          // valid during SIM mode
        float simWindCoef = Integer.MIN_VALUE;                // valid during SIM mode

        /**
         * Integer.MIN_VALUE converts exactly to the float -2147483648f, so the !=
         * Integer.MIN_VALUE checks below reliably detect unset float fields.
         */
        float wheelCircMm = Integer.MIN_VALUE;
    }

    private static final Logger L = new Logger("FECKickrHelper");

    /**
     * A copy-on-write set, so listeners can be added, removed or cleared from any thread without
     * holding ML.
     */
    private final @NonNull
    CopyOnWriteArraySet<Kickr.Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * The single lock guarding every MustLock field; every read and write below synchronizes on
     * it.
     */
    private final @NonNull
    MustLock ML = new MustLock();

    public FECKickrHelper(@NonNull Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull Kickr.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public BikeTrainerMode getBikeTrainerMode() {
        // Returns null if no set command has succeeded yet.
        synchronized (ML) {
            return ML.mode;
        }
    }

    @Override
    public int getErgModePower() {
        synchronized (ML) {
            // Returns Integer.MIN_VALUE if no ERG command has succeeded.
            return ML.ergPowerWatts;
        }
    }

    @Override
    public float getResistanceModeResistance() {
        synchronized (ML) {
            return ML.resResistance;
        }
    }

    @Override
    public float getSimModeGrade() {
        synchronized (ML) {
            // Like the other float getters, this returns -2147483648f while the value is unset.
            return ML.simGrade;
        }
    }

    @Override
    public float getSimModeRollingResistanceCoefficient() {
        synchronized (ML) {
            return ML.simRollCoef;
        }
    }

    @Override
    public float getSimModeWeight() {
        synchronized (ML) {
            return ML.simWeightKg;
        }
    }

    @Override
    public float getSimModeWindResistanceCoefficient() {
        synchronized (ML) {
            return ML.simWindCoef;
        }
    }

    @Override
    public float getSimModeWindSpeed() {
        synchronized (ML) {
            return ML.simWindSpeedMps;
        }
    }

    @Override
    public int getStandardModeLevel() {
        synchronized (ML) {
            return ML.stdLevel;
        }
    }

    @Override
    public float getWheelCircumference() {
        synchronized (ML) {
            return ML.wheelCircMm;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Only general data packets are handled; all other packet types are ignored.
        switch (packet.getType()) {
            case FECGeneralDataPacket: {
                FECGeneralDataPacket data = (FECGeneralDataPacket) packet;
                // Runs for every trainer general data packet, so registration may be requested
                // repeatedly.
                if (data.getFECEquipmentType().isTrainer())
                    registerCapability(Capability.CapabilityType.Kickr);
            }
            break;
        }
    }

    @Override
    public void removeListener(@NonNull Kickr.Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean sendGetBikeTrainerMode() {
        // Sends nothing and returns false; callers must rely on the mode recorded by the last
        // successful set command.
        L.w("sendGetBikeTrainerMode not supported yet");
        return false;
    }

    @Override
    public boolean sendSetErgMode(final int powerWatts) {
        byte[] data = FECEncoder.encodeTargetPower49(powerWatts);
        boolean ok = sendAcknowledgedData("sendSetErgMode", data);
        L.ve(ok, "sendSetErgMode", powerWatts, ToString.ok(ok));
        // The state changes only after a successful send, so a failed send leaves the previous
        // mode and target untouched.
        if (ok) {
            synchronized (ML) {
                ML.mode = Kickr.BikeTrainerMode.ERG;
                ML.ergPowerWatts = powerWatts;
            }
        }
        return ok;
    }

    @Override
    public boolean sendSetResistanceMode(final float resistance) {
        // Scaled to the percent that encodeBasicResistance48 takes, which is the same encoder
        // standard mode uses; for example 0.35 becomes 35.
        byte[] data = FECEncoder.encodeBasicResistance48(resistance * 100f);
        boolean ok = sendAcknowledgedData("sendSetResistanceMode", data);
        L.ve(ok, "sendSetResistanceMode", resistance, ToString.ok(ok));
        if (ok) {
            synchronized (ML) {
                ML.mode = Kickr.BikeTrainerMode.RESISTANCE;
                ML.resResistance = resistance;
            }
        }
        return ok;
    }

    @Override
    public boolean sendSetSimMode(final float weightKg, float rollingResistanceCoefficient,
                                  final float windResistanceCoefficient) {

        boolean ok;

        // The lock is held for the whole sequence, including the nested weight and wind calls.
        // This works because Java monitors are reentrant.
        synchronized (ML) {
            // The track resistance page carries grade and rolling coefficient together, so the
            // stored grade is resent, or null if none has been set.
            Double grade = ML.simGrade != Integer.MIN_VALUE ? (double) ML.simGrade : null;

            byte[] data = FECEncoder.encodeTrackResistance51(grade, (double) rollingResistanceCoefficient);

            ok = sendAcknowledgedData("sendSetSimMode", data);

            L.ve(ok, "sendSetSimMode", grade, rollingResistanceCoefficient, ToString.ok(ok));

            if (ok) {
                // Mode and rolling coefficient are stored as soon as the first page succeeds,
                // before weight and wind are known to have gone through.
                ML.mode = Kickr.BikeTrainerMode.SIM;
                ML.simRollCoef = rollingResistanceCoefficient;
                ok = sendSetSimModeWeight(weightKg);
                // The call comes before && so the wind page is always sent. For example, if weight
                // fails then ok becomes false, wind is still sent, and ok = result && false stays
                // false.
                ok = sendSetSimModeWindResistance(windResistanceCoefficient) && ok;
            }
        }

        return ok;
    }

    @Override
    public boolean sendSetSimModeWeight(final float weightKg) {
        // Passing null for the wheel circumference makes the helper resend the stored
        // circumference alongside the new weight.
        return sendFECUserConfigurationPacket((double) weightKg, (Double) null);
    }

    @Override
    public boolean sendSetSimModeGrade(final float grade) {
        boolean ok;

        synchronized (ML) {
            // If a rolling coefficient such as 0.004 was stored earlier, it is sent again with the
            // new grade so the device keeps it.
            Double rollingRes = ML.simRollCoef != Integer.MIN_VALUE ? (double) ML.simRollCoef : null;

            byte[] data = FECEncoder.encodeTrackResistance51((double) grade, rollingRes);

            ok = sendAcknowledgedData("sendSetSimModeGrade", data);

            L.ve(ok, "sendSetSimModeGrade", grade, rollingRes, ToString.ok(ok));

            if (ok) {
                ML.mode = Kickr.BikeTrainerMode.SIM;
                ML.simGrade = grade;
            }
        }

        return ok;
    }

    @Override
    public boolean sendSetSimModeRollingResistance(final float rollingResistanceCoefficient) {
        boolean ok;

        synchronized (ML) {
            Double grade = ML.simGrade != Integer.MIN_VALUE ? (double) ML.simGrade : null;

            byte[] data = FECEncoder.encodeTrackResistance51(grade, (double) rollingResistanceCoefficient);

            ok = sendAcknowledgedData("sendSetSimModeRollingResistance", data);

            L.ve(ok, "sendSetSimModeRollingResistance", grade, rollingResistanceCoefficient, ToString.ok(ok));

            if (ok) {
                ML.mode = Kickr.BikeTrainerMode.SIM;
                ML.simRollCoef = rollingResistanceCoefficient;
            }
        }

        return ok;
    }

    @Override
    public boolean sendSetSimModeWindResistance(final float windResistanceCoefficient) {
        boolean ok;

        synchronized (ML) {
            // The stored wind speed is in m/s and is converted to km/h for the page; for example 5
            // m/s becomes 18 km/h.
            Double windSpeed = ML.simWindSpeedMps != Integer.MIN_VALUE ? Speed.mps_to_kph(ML.simWindSpeedMps) : null;

            byte[] data = FECEncoder.encodeWindResistance50((double) windResistanceCoefficient, windSpeed, null);

            ok = sendAcknowledgedData("sendSetSimModeWindResistance", data);

            L.ve(ok, "sendSetSimModeWindResistance", windResistanceCoefficient, ToString.ok(ok));

            if (ok) {
                ML.mode = Kickr.BikeTrainerMode.SIM;
                ML.simWindCoef = windResistanceCoefficient;
            }
        }

        return ok;
    }

    @Override
    public boolean sendSetSimModeWindSpeed(final float windSpeedMps) {
        boolean ok;

        synchronized (ML) {
            // Reuses the last wind coefficient so the new speed does not drop it; the coefficient
            // is null if it was never set.
            Double windResCoeff = ML.simWindCoef != Integer.MIN_VALUE ? (double) ML.simWindCoef : null;
            Double windSpeedKph = Speed.mps_to_kph(windSpeedMps);

            byte[] data = FECEncoder.encodeWindResistance50(windResCoeff, windSpeedKph, null);

            ok = sendAcknowledgedData("sendSetSimModeWindSpeed", data);

            L.ve(ok, "sendSetSimModeWindSpeed", windSpeedMps, ToString.ok(ok));

            if (ok) {
                ML.mode = Kickr.BikeTrainerMode.SIM;
                ML.simWindSpeedMps = windSpeedMps;
            }
        }

        return ok;
    }


    @Override
    public boolean sendSetStandardMode(final int level) {
        // For example, level 5 gives 50 percent; the level is not clamped.
        int percent = kickrLevelToPercent(level);

        byte[] data = FECEncoder.encodeBasicResistance48(percent);

        boolean ok = sendAcknowledgedData("sendSetStandardMode", data);

        L.ve(ok, "sendSetStandardMode", level, ToString.ok(ok));

        if (ok) {
            synchronized (ML) {
                ML.mode = Kickr.BikeTrainerMode.STANDARD;
                ML.stdLevel = level;
            }
        }

        return ok;
    }

    @Override
    public boolean sendSetWheelCircumference(final float circumferenceMillimeters) {
        // Passing null for the weight makes the helper resend the stored weight with the new
        // circumference.
        return sendFECUserConfigurationPacket(null, (double) circumferenceMillimeters);
    }

    /**
     * Both callers pass exactly one non-null argument, and the other is taken from ML. The
     * circumference is converted to a wheel diameter in meters before encoding; for example 2096
     * mm gives about 0.667 m.
     */
    private boolean sendFECUserConfigurationPacket(@Nullable Double weightKg, @Nullable Double wheelCircMm) {

        boolean ok;

        synchronized (ML) {
            Double weightKgToSend = null;
            if (weightKg != null) {
                weightKgToSend = weightKg;
            } else if (ML.simWeightKg != Integer.MIN_VALUE) {
                weightKgToSend = (double) ML.simWeightKg;
            }

            Double wheelCircMmToSend = null;
            if (wheelCircMm != null) {
                wheelCircMmToSend = wheelCircMm;
            } else if (ML.wheelCircMm != Integer.MIN_VALUE) {
                wheelCircMmToSend = (double) ML.wheelCircMm;
            }

            Double wheelDiameterM = null;
            if (wheelCircMmToSend != null) {
                Distance wheelCircumference = Distance.fromMm(wheelCircMmToSend);
                Circle wheelCircle = Circle.fromCircumference(wheelCircumference);
                wheelDiameterM = wheelCircle.getDiameterM();
            }

            // The weight and diameter slots are filled, and the other three fields of the page are
            // left null.
            byte[] data = FECUserConfigurationPacket.encode(weightKgToSend, null, null, wheelDiameterM, null);

            ok = sendAcknowledgedData("sendSetWheelCircumference", data);

            L.ve(ok, "sendFECUserConfigurationPacket",
                    "weight (kg)= " + weightKgToSend,
                    "bike wheel diam (m)=" + wheelDiameterM,
                    ToString.ok(ok));

            // Only the values that were actually sent are stored, and they become the defaults
            // that the next user configuration page reuses.
            if (ok) {
                if (wheelCircMmToSend != null) {
                    ML.wheelCircMm = wheelCircMmToSend.floatValue();
                }
                if (weightKgToSend != null) {
                    ML.simWeightKg = weightKgToSend.floatValue();
                }
            }
        }

        return ok;
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * Subclass contract: sends the encoded page and returns true on success. The caller argument
     * is passed as a label, and every set command trusts this result to decide whether to update
     * state.
     */
    protected abstract boolean sendAcknowledgedData(@NonNull Object caller, @NonNull byte[] data);

    private static int kickrLevelToPercent(int level) {
        // For example, level 3 gives 30; negative or large levels pass through unchanged.
        return level * 10;
    }
}
