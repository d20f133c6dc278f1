/*
 * Declares configuration requests for a trainer: enabling or disabling named features, reading and
 * setting a brake strength factor, reading and assigning device info, and requesting a reboot. The
 * send* methods return a boolean, except sendGetDeviceInfo, which returns nothing. Replies arrive
 * on Listener with a success flag, and getters such as isKickrFeatureEnabled,
 * getBrakeStrengthFactor and getDeviceInfo read the stored values. KickrFeature maps features to
 * integer codes through a lookup table that is checked for uniqueness.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface KickrCfg {

    /**
     * Codes run 1 to 6 in declaration order, but lookups still go through getCode() and fromCode
     * rather than ordinal(), which starts at 0.
     */
    enum KickrFeature {
        CONSUME_ANT_CADENCE(1),
        REGULATE_POWER_FROM_ANT(2),
        ERG_MODE_SPEED_SIMULATION(3),
        SIMULATE_SPEED_FROM_DOWNHILL(4),
        POWER_FROM_STRAIN_GAUGE(5),
        ERG_MODE_POWER_SMOOTHING(6);

        @NonNull
        public static final KickrFeature VALUES[] = values();

        @NonNull
        private static SparseArray<KickrFeature> CODE_LOOKUP = new SparseArray<>();

        static {
            for (KickrFeature val : VALUES) {
                // A repeated code throws AssertionError during class initialisation, so two
                // features can never share a lookup key.
                if (CODE_LOOKUP.indexOfKey(val.code) >= 0) {
                    throw new AssertionError(
                            "Non unique code " + val.code);
                }
                CODE_LOOKUP.put(val.code, val);
            }
        }

        private final int code;

        KickrFeature(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static KickrFeature fromCode(int code) {
            // Returns null for any code outside 1 to 6, for example 0 or 7.
            return CODE_LOOKUP.get(code);
        }

    }

    public interface Listener {

        /**
         * Each callback carries the feature it concerns, so one listener can follow several
         * features' requests at once.
         */
        void onSetKickrFeatureRsp(boolean success, @NonNull KickrFeature feature, boolean enabled);

        void onGetKickrFeatureRsp(boolean success, @NonNull KickrFeature feature, boolean enabled);

        void onGetDeviceInfoResponse(boolean success, @Nullable BikeTrainer.DeviceInfo deviceInfo);

        void onAssignDeviceInfoResponse(boolean success);
    }

    public boolean sendSetKickrFeatureEnabled(@NonNull KickrFeature feature, boolean enable);

    public boolean sendGetKickrFeatureEnabled(@NonNull KickrFeature feature);

    /**
     * Boxed and nullable, so unboxing without a null check can throw.
     */
    @Nullable
    public Boolean isKickrFeatureEnabled(@NonNull KickrFeature feature);

    //***************************************
    // KICKR BRAKE STRENGTH GET and SET SUPPORT
    //***************************************
    /**
     * Brake strength factor, defaults to 1.0, is used to compensate for changes in the strength of the brake.
     * Users may want to adjust this to compensate for long term wear of brake pad, new or replacement fan, etc.
     */

    public boolean sendGetBrakeStrengthFactor();

    public boolean sendSetBrakeStrengthFactor(double factor); // 0.8 to 5.0

    public double getBrakeStrengthFactor();

    //***************************************
    // KICKR DEVICE INFO
    //***************************************

    public void sendGetDeviceInfo();

    public boolean sendAssignDeviceInfo(long newSerialNumber, long newFirmwareVersion);

    BikeTrainer.DeviceInfo getDeviceInfo();

    //***************************************
    // KICKR REBOOT REQUEST
    //***************************************

    boolean sendRebootRequest();

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);
}
