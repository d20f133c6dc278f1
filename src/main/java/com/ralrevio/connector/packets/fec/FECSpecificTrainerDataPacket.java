/*
 * Decodes a trainer-specific data page into an event count, cadence, accumulated and instantaneous
 * power, three calibration or configuration flags, target power limits and trainer state. The
 * constructor reads the seven bytes after the page number in order and unpacks the fields that
 * share bits. Everything is stored in final fields, which the getters return unchanged. Cadence
 * and both power values are null when the trainer reports them as invalid.
 */
package com.ralrevio.connector.packets.fec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class FECSpecificTrainerDataPacket extends FECPacket {

    private final int                         mUpdateEventCount;  // 0-255
    private final @Nullable Integer           mCadenceRpm;        // as delivered -- not compensated (may be null)
    private final @Nullable Integer           mAccumPowerW;       // aka "Accumulated Power"
    private final @Nullable Integer           mPowerW;            // aka "Instantaneous Power"
    private final boolean                     mBicyclePowerCalibrationRequired;
    private final boolean                     mResistanceCalibrationRequired;
    private final boolean                     mUserConfigurationRequired;
    private final @Nullable FECTargetPowerLimits mFECTargetPowerLimits;
    private final @Nullable FECState             mFECState;

    protected FECSpecificTrainerDataPacket(@NonNull final Decoder d) {
        super(Packet.Type.FECSpecificTrainerDataPacket);

        mUpdateEventCount = d.uint8();

        {
            // 0xFF marks cadence as invalid and leaves it null.
            final int cadenceRpm = d.uint8(); // Instantaneous cadence. Field set to 0xFF if invalid.
            if (cadenceRpm != 0xFF) {
                mCadenceRpm = (cadenceRpm);
            } else {
                mCadenceRpm = null;
            }
        }

        {
            final int accumPower          = d.uint16();
            // This word packs instantaneous power into its low 12 bits and trainer status into its
            // high 4 bits.
            final int instantPowerTrainerStatus = d.uint16();

            // A power of 0xFFF marks both power values as invalid, so accumulated power is dropped
            // as well even though its two bytes were read. For example, 0x30C8 gives a power of
            // 0x0C8 = 200 W.
            if ((instantPowerTrainerStatus & 0xFFF) != 0xFFF) {
                mAccumPowerW = (accumPower);
                mPowerW      = (instantPowerTrainerStatus & 0xFFF);
            } else {
                mAccumPowerW = null;
                mPowerW      = null;
            }

            // The top four bits hold the status; in the 0x30C8 example the status is 3, which sets
            // the power and resistance calibration flags but not user configuration.
            final int trainerStatus = instantPowerTrainerStatus >> 12;

            mBicyclePowerCalibrationRequired = (trainerStatus & 1) == 1;
            mResistanceCalibrationRequired   = (trainerStatus & 2) == 2;
            mUserConfigurationRequired       = (trainerStatus & 4) == 4;
        }

        {
            // This byte packs target power limit flags into its low nibble and trainer state into
            // its high nibble: 0x35 gives flags 5 and state 3, and each is passed to its own
            // type's fromCode.
            final int twoType = d.uint8();
            final int flags   = twoType & 0xF;
            final int state   = twoType >> 4;

            mFECTargetPowerLimits = FECTargetPowerLimits.fromCode(flags);
            mFECState             = FECState.fromCode(state);
        }
    }

    public @Nullable Integer getAccumPowerW() {
        return mAccumPowerW;
    }

    public @Nullable Integer getCadenceRpm() {
        return mCadenceRpm;
    }

    public @Nullable FECState getFECState() {
        return mFECState;
    }

    public @Nullable FECTargetPowerLimits getFECTargetPowerLimits() {
        return mFECTargetPowerLimits;
    }

    public @Nullable Integer getPowerW() {
        return mPowerW;
    }

    public int getUpdateEventCount() {
        return mUpdateEventCount;
    }

    public boolean isBicyclePowerCalibrationRequired() {
        return mBicyclePowerCalibrationRequired;
    }

    public boolean isResistanceCalibrationRequired() {
        return mResistanceCalibrationRequired;
    }

    public boolean isUserConfigurationRequired() {
        return mUserConfigurationRequired;
    }

    /**
     * Null fields print as "null" through StringBuilder.append, so invalid readings show up in the
     * output instead of being left out.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("FECSpecificTrainerDataPacket");
        sb.append(" [");
        sb.append("eventCount=").append(mUpdateEventCount);
        sb.append(" rpm=").append(mCadenceRpm);
        sb.append(" accumPwr=").append(mAccumPowerW);
        sb.append(" pwr=").append(mPowerW);

        sb.append(" pwerCal=").append(mBicyclePowerCalibrationRequired);
        sb.append(" resCal=").append(mResistanceCalibrationRequired);
        sb.append(" userCfg=").append(mUserConfigurationRequired);

        sb.append(" ").append(mFECTargetPowerLimits);
        sb.append(" ").append(mFECState);
        sb.append(']');
        return sb.toString();
    }

}
