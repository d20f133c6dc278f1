/*
 * Declares the control contract for a bike trainer. The send* methods issue a request and return a
 * boolean. The matching get* methods read back a value such as the mode, ERG power or sim-mode
 * parameters. Listener delivers the outcome of each request with a success flag, so callers
 * register through addListener before sending. BikeTrainerMode converts between enum constants and
 * their integer codes through a lookup table that is built once.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface Kickr {

    public static final int KICKR_UNKNOWN_INT = Integer.MIN_VALUE;

    /**
     * Supported Bike Trainer modes
     */
    public enum BikeTrainerMode {
        /**
         * Codes do not follow declaration order (ERG is 2, NONE is 0), so ordinal() differs from
         * getCode() and any value exchanged by number must use getCode().
         */
        ERG(2), FTP(5), NONE(0), RESISTANCE(4), SIM(3), STANDARD(1);

        @NonNull
        public static final BikeTrainerMode VALUES[] = values();

        /**
         * Keyed by code and filled only by the static block below, before any fromCode call can
         * run.
         */
        @NonNull
        private static SparseArray<BikeTrainerMode> CODE_LOOKUP = new SparseArray<>();

        static {
            for (BikeTrainerMode val : VALUES) {
                // A non-negative index means the code is already present, so a duplicated code
                // makes class initialisation fail instead of silently overwriting the earlier
                // constant.
                if (CODE_LOOKUP.indexOfKey(val.code) >= 0) {
                    throw new AssertionError("Non unique code " + val.code);
                }
                CODE_LOOKUP.put(val.code, val);
            }
        }

        private final int code;

        BikeTrainerMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static BikeTrainerMode fromCode(int code) {
            // SparseArray.get yields null for an absent key, so fromCode(6) returns null while
            // fromCode(3) returns SIM.
            return CODE_LOOKUP.get(code);
        }

        public boolean isErg() {
            return this == ERG;
        }

        public boolean isStd() {
            return this == STANDARD;
        }

        public boolean isRes() {
            return this == RESISTANCE;
        }
    }

    public interface Listener {

        public void onGetBikeTrainerModeResponse(boolean success, BikeTrainerMode kickrMode);

        public void onSetBikeTrainerModeResponse(boolean success, BikeTrainerMode kickrMode);

        public void onSetSimModeRollingResistanceResponse(boolean success);

        public void onSetSimModeWindResistanceResponse(boolean success);

        public void onSetSimModeGradeResponse(boolean success);

        public void onSetSimModeWindSpeedResponse(boolean success);

        public void onSetWheelCircumferenceResponse(boolean success);
    }

    public boolean sendGetBikeTrainerMode();

    @Nullable
    public BikeTrainerMode getBikeTrainerMode();

    public boolean sendSetErgMode(int wattsx256);

    public int getErgModePower();

    public boolean sendSetResistanceMode(float grade);//grade -1 to 1

    public float getResistanceModeResistance();

    public boolean sendSetSimMode(float riderWeightKg, float grade, float windMps);

    public boolean sendSetSimModeWeight(float riderWeightKg);

    public float getSimModeWeight();

    public boolean sendSetSimModeWindSpeed(float windMps);

    public float getSimModeWindSpeed();

    public boolean sendSetSimModeRollingResistance(float coefficient);

    public float getSimModeRollingResistanceCoefficient();

    public boolean sendSetSimModeWindResistance(float coefficient);

    public float getSimModeWindResistanceCoefficient();

    public float getSimModeGrade();

    public boolean sendSetSimModeGrade(float grade);//grade -1 to 1

    public boolean sendSetWheelCircumference(float meters);

    public float getWheelCircumference();

    public boolean sendSetStandardMode(int level);//1-10

    public int getStandardModeLevel();

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);
}
