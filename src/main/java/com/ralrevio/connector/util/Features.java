/*
 * Keeps one process-wide set of enabled feature codes. A static block seeds it from each code's
 * default, and enable() and disable() change it at runtime; both take UUID text and look up the
 * code whose two 64-bit halves match it. isEnabled() answers for one code. The two firmware checks
 * combine a global code with a per-product rule: whitelisted product types pass, three further
 * types pass only when their own code is enabled, and all other types fail. Codes are plain ints
 * under the TypeEnum annotation, and VALUES is the list every loop walks.
 */
package com.ralrevio.connector.util;

import android.os.Build;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Features {

    /**
     * Groups the feature codes, their UUID keys and their defaults; all three lookups switch over
     * the same codes and send any other value to their default branch.
     */
    public static class Type {
        @IntDef({
                ADMIN_CONFIRMED_CONNECTION,
                CAPABILITY_ACTIVITY_CONTROL,
                CAPABILITY_ACTIVITY_DOWNLOAD,
                CAPABILITY_RUN_CALIBRATION,
                FIRMWARE_CHECK_BOISE,
                FIRMWARE_CHECK_ECHO,
                FIRMWARE_CHECK,
                FIRMWARE_CHECK_STAGES,
                FIRMWARE_UPGRADE_BOISE,
                FIRMWARE_UPGRADE_ECHO,
                FIRMWARE_UPGRADE,
                FIRMWARE_UPGRADE_STAGES,
                ENABLE_SIM_STACK,
                BTLE_SINGLE_SCAN,
                DEVICE_ELEMNT,
                DISABLE_ANT_STACK,
                DISABLE_BTLE_STACK,
                ENABLE_SHIMANO,
                CAPABILITY_KICKR_CFG,
                CAPABILITY_ADV_SPINDOWN_WHEN_NOT_REQUIRED,
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface TypeEnum {
        }

        /**
         * Codes are not contiguous (7 and 12 are unused), so loops walk VALUES, not a numeric
         * range; a new code must go into VALUES and into every switch below, or it is never
         * seeded, matched or enabled.
         */
        public static final int ADMIN_CONFIRMED_CONNECTION = 0;
        public static final int CAPABILITY_ACTIVITY_CONTROL = 1;
        public static final int CAPABILITY_ACTIVITY_DOWNLOAD = 2;
        public static final int CAPABILITY_RUN_CALIBRATION = 3;
        public static final int FIRMWARE_CHECK_BOISE = 4;
        public static final int FIRMWARE_CHECK_ECHO = 5;
        public static final int FIRMWARE_CHECK = 6;
        public static final int FIRMWARE_CHECK_STAGES = 8;
        public static final int FIRMWARE_UPGRADE_BOISE = 9;
        public static final int FIRMWARE_UPGRADE_ECHO = 10;
        public static final int FIRMWARE_UPGRADE = 11;
        public static final int FIRMWARE_UPGRADE_STAGES = 13;
        public static final int ENABLE_SIM_STACK = 14;
        public static final int BTLE_SINGLE_SCAN = 15;
        public static final int DEVICE_ELEMNT = 16;
        public static final int DISABLE_ANT_STACK = 17;
        public static final int DISABLE_BTLE_STACK = 18;
        public static final int ENABLE_SHIMANO = 19;
        public static final int CAPABILITY_KICKR_CFG = 20;
        public static final int CAPABILITY_ADV_SPINDOWN_WHEN_NOT_REQUIRED = 21;

        /**
         * Holds each code once; the static block, enable() and disable() iterate it in this order,
         * so the first code whose key matches is the one changed.
         */
        public static @TypeEnum
        int[] VALUES = new int[]{
                ADMIN_CONFIRMED_CONNECTION,
                CAPABILITY_ACTIVITY_CONTROL,
                CAPABILITY_ACTIVITY_DOWNLOAD,
                CAPABILITY_RUN_CALIBRATION,
                FIRMWARE_CHECK_BOISE,
                FIRMWARE_CHECK_ECHO,
                FIRMWARE_CHECK,
                FIRMWARE_CHECK_STAGES,
                FIRMWARE_UPGRADE_BOISE,
                FIRMWARE_UPGRADE_ECHO,
                FIRMWARE_UPGRADE,
                FIRMWARE_UPGRADE_STAGES,
                ENABLE_SIM_STACK,
                BTLE_SINGLE_SCAN,
                DEVICE_ELEMNT,
                DISABLE_ANT_STACK,
                DISABLE_BTLE_STACK,
                ENABLE_SHIMANO,
                CAPABILITY_KICKR_CFG,
                CAPABILITY_ADV_SPINDOWN_WHEN_NOT_REQUIRED,
        };

        /**
         * Matches when both 64-bit halves of the parsed UUID equal the pair stored for the code,
         * so any text that UUID.fromString parses to the same value is accepted as the key.
         */
        public static boolean uuidMatch(@TypeEnum int value, @NonNull UUID uuid) {
            return uuid.getMostSignificantBits() == getMsb(value) && uuid.getLeastSignificantBits() == getLsb(
                    value);
        }

        /**
         * Low half of each code's key; together with getMsb it forms the UUID that enable() and
         * disable() recognise.
         */
        private static long getLsb(@TypeEnum int code) {
            switch (code) {
                case ADMIN_CONFIRMED_CONNECTION:
                    return -8710451073919780998L;
                case CAPABILITY_ACTIVITY_CONTROL:
                    return -8189751482489104807L;
                case CAPABILITY_ACTIVITY_DOWNLOAD:
                    return -6277331563546454725L;
                case CAPABILITY_RUN_CALIBRATION:
                    return -4825717056596255343L;
                case FIRMWARE_CHECK_BOISE:
                    return -7589426694826824729L;
                case FIRMWARE_CHECK_ECHO:
                    return -8298329280379210159L;
                case FIRMWARE_CHECK:
                    return -5417772219284120659L;
                case FIRMWARE_CHECK_STAGES:
                    return -7951345257460414717L;
                case FIRMWARE_UPGRADE_BOISE:
                    return -5824280677894357784L;
                case FIRMWARE_UPGRADE_ECHO:
                    return -5075856844903900190L;
                case FIRMWARE_UPGRADE:
                    return -7734123329851310238L;
                case FIRMWARE_UPGRADE_STAGES:
                    return -6696989852494188351L;
                case ENABLE_SIM_STACK:
                    return -4847762715712822423L;
                case BTLE_SINGLE_SCAN:
                    return -6664353600777604708L;
                case DEVICE_ELEMNT:
                    return -5926788005308557597L;
                case DISABLE_ANT_STACK:
                    return -8975285064585178214L;
                case DISABLE_BTLE_STACK:
                    return -5669685284814480703L;
                case ENABLE_SHIMANO:
                    return -5372170718078680724L;
                case CAPABILITY_KICKR_CFG:
                    return -7927276691112107167L;
                case CAPABILITY_ADV_SPINDOWN_WHEN_NOT_REQUIRED:
                    return -9097945440751078319L;
                default:
                    // A value outside the known codes is reported through Logger.assert_ and then
                    // given 0.
                    Logger.assert_(code);
                    return 0;
            }
        }

        /**
         * High half of each code's key, with the same cases and the same default handling as
         * getLsb.
         */
        private static long getMsb(@TypeEnum int code) {
            switch (code) {
                case ADMIN_CONFIRMED_CONNECTION:
                    return -1103833908732997767L;
                case CAPABILITY_ACTIVITY_CONTROL:
                    return 3761145933074091707L;
                case CAPABILITY_ACTIVITY_DOWNLOAD:
                    return -7305784984221300057L;
                case CAPABILITY_RUN_CALIBRATION:
                    return -7255573812032485650L;
                case FIRMWARE_CHECK_BOISE:
                    return -5200240040847194946L;
                case FIRMWARE_CHECK_ECHO:
                    return -8700678627895980936L;
                case FIRMWARE_CHECK:
                    return -2893291087089415764L;
                case FIRMWARE_CHECK_STAGES:
                    return 5071738535393707105L;
                case FIRMWARE_UPGRADE_BOISE:
                    return -4973781321757408785L;
                case FIRMWARE_UPGRADE_ECHO:
                    return 1515615806847141765L;
                case FIRMWARE_UPGRADE:
                    return 2742998735735440036L;
                case FIRMWARE_UPGRADE_STAGES:
                    return 1712944628979876766L;
                case ENABLE_SIM_STACK:
                    return -3094825951671466142L;
                case BTLE_SINGLE_SCAN:
                    return -3771155207610676178L;
                case DEVICE_ELEMNT:
                    return -7474668565058010365L;
                case DISABLE_ANT_STACK:
                    return 1053306212572349368L;
                case DISABLE_BTLE_STACK:
                    return 8472666754823963687L;
                case ENABLE_SHIMANO:
                    return 1962994090029305295L;
                case CAPABILITY_KICKR_CFG:
                    return 1668450104255728681L;
                case CAPABILITY_ADV_SPINDOWN_WHEN_NOT_REQUIRED:
                    return -7807568601564691797L;
                default:
                    Logger.assert_(code);
                    return 0;
            }
        }

        /**
         * Only FIRMWARE_CHECK, FIRMWARE_CHECK_BOISE and FIRMWARE_CHECK_ECHO start enabled; every
         * other code, and any unknown one, starts off and needs enable().
         */
        private static boolean isEnabledByDefault(@TypeEnum int code) {
            switch (code) {
                case ADMIN_CONFIRMED_CONNECTION:
                    return false;
                case CAPABILITY_ACTIVITY_CONTROL:
                    return false;
                case CAPABILITY_ACTIVITY_DOWNLOAD:
                    return false;
                case CAPABILITY_RUN_CALIBRATION:
                    return false;
                case FIRMWARE_CHECK_BOISE:
                    return true;
                case FIRMWARE_CHECK_ECHO:
                    return true;
                case FIRMWARE_CHECK:
                    return true;
                case FIRMWARE_CHECK_STAGES:
                    return false;
                case FIRMWARE_UPGRADE_BOISE:
                    return false;
                case FIRMWARE_UPGRADE_ECHO:
                    return false;
                case FIRMWARE_UPGRADE:
                    return false;
                case FIRMWARE_UPGRADE_STAGES:
                    return false;
                case ENABLE_SIM_STACK:
                    return false;
                case BTLE_SINGLE_SCAN:
                    return false;
                case DEVICE_ELEMNT:
                    return false;
                case DISABLE_ANT_STACK:
                    return false;
                case DISABLE_BTLE_STACK:
                    return false;
                case ENABLE_SHIMANO:
                    return false;
                case CAPABILITY_KICKR_CFG:
                    return false;
                case CAPABILITY_ADV_SPINDOWN_WHEN_NOT_REQUIRED:
                    return false;
                default:
                    Logger.assert_(code);
                    return false;
            }
        }

    }

    /**
     * Product types that pass the per-type step of both firmware checks whatever the per-type
     * codes say; any type not listed needs its own code enabled, and only three further types have
     * one.
     */
    private static final List<ProductType> WAHOO_WHITELIST = Arrays.asList(
            ProductType.WAHOO_BLUEHR,
            ProductType.WAHOO_BLUESC,
            ProductType.WAHOO_KICKR,
            ProductType.WAHOO_KICKR_SNAP,
            ProductType.WAHOO_RFLKT,
            ProductType.WAHOO_RFLKT_PLUS,
            ProductType.WAHOO_RPM,
            ProductType.WAHOO_TICKR,
            ProductType.WAHOO_TICKR_FIT,
            ProductType.WAHOO_TICKR_RUN,
            ProductType.WAHOO_RPM_SPEED,
            ProductType.WAHOO_TICKR_X,
            ProductType.GENERIC_FITNESS_EQUIPMENT,
            ProductType.WAHOO_ELEMNT_MINI,
            ProductType.WAHOO_DFU,
            ProductType.WAHOO_KICKR_CLIMB,
            ProductType.WAHOO_ELEMNT_RIVAL,
            ProductType.WAHOO_HEADWIND,
            ProductType.WAHOO_KICKR_CORE);


    /**
     * Shared by every caller of this class; membership here is the only state behind isEnabled and
     * both firmware checks.
     */
    private static final @NonNull Set<Integer> sEnabledFeatures = new HashSet<>();

    private static final @NonNull Logger L = new Logger("Features");

    static {
        // Runs once at class load, so before any enable() or disable() call the set holds exactly
        // the three firmware-check codes.
        for (Integer type : Type.VALUES) {
            if (Type.isEnabledByDefault(type)) {
                sEnabledFeatures.add(type);
            }
        }
    }

    /**
     * Turns off the code whose key matches the trimmed UUID text and returns true; text that does
     * not parse, or a key with no match, returns false and leaves the set unchanged.
     */
    public static boolean disable(@NonNull String key) {
        try {
            // A null key or malformed UUID text throws here, and the catch below turns that into
            // false.
            UUID uuid = UUID.fromString(key.trim());
            assert uuid != null;

            for (int type : Type.VALUES) {
                if (Type.uuidMatch(type, uuid)) {
                    // Removing a code that is already off still returns true, so the result tells
                    // whether the key was recognised, not whether the state changed.
                    sEnabledFeatures.remove(type);
                    L.i("disable", type);
                    return true;
                }
            }
            L.e("enable unrecognized key", key);
            return false;
        } catch (Exception e) {
            L.e("enable", e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same parse and lookup as disable(), but the matched code is added instead of removed.
     */
    public static boolean enable(@NonNull String key) {
        try {
            UUID uuid = UUID.fromString(key.trim());
            assert uuid != null;

            for (int type : Type.VALUES) {
                if (Type.uuidMatch(type, uuid)) {
                    // Adding a code that is already on leaves the set as it was but still returns
                    // true.
                    sEnabledFeatures.add(type);
                    L.i("enable", type);
                    return true;
                }
            }
            L.e("enable unrecognized key", key);
            return false;
        } catch (Exception e) {
            L.e("enable", e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only codes from VALUES ever enter the set, so any other int reads as off.
     */
    public static boolean isEnabled(@Type.TypeEnum int type) {
        return sEnabledFeatures.contains(type);
    }

    /**
     * Returns true if firmware check has been enabled for this product type.
     *
     * @param productType the product.
     * @return true if firmware check has been enabled for this product type.
     */
    public static boolean isFirmwareCheckEnabled(@NonNull ProductType productType) {
        // The global code is checked first; while it is off, no product type passes, whitelisted
        // or not.
        final boolean checkEnabledSdk = isEnabled(Type.FIRMWARE_CHECK);

        if (!checkEnabledSdk) {
            L.v("isFirmwareCheckEnabled check not enabled for SDK", Build.VERSION.SDK_INT);
            return false;
        }

        final boolean checkEnabledProductType;

        // With the defaults, whitelisted types and the two types gated by FIRMWARE_CHECK_ECHO and
        // FIRMWARE_CHECK_BOISE pass, while the type gated by FIRMWARE_CHECK_STAGES fails until
        // that code is enabled.
        if (WAHOO_WHITELIST.contains(productType)) {
            checkEnabledProductType = true;
        } else if (productType == ProductType.MAGELLAN_ECHO && isEnabled(Type.FIRMWARE_CHECK_ECHO)) {
            checkEnabledProductType = true;
        } else if (productType == ProductType.MAGELLAN_BOISE && isEnabled(Type.FIRMWARE_CHECK_BOISE)) {
            checkEnabledProductType = true;
        } else if (productType == ProductType.STAGES_POWER && isEnabled(Type.FIRMWARE_CHECK_STAGES)) {
            checkEnabledProductType = true;
        } else {
            // Every other product type fails whatever codes are enabled.
            checkEnabledProductType = false;
        }

        if (!checkEnabledProductType) {
            L.v("isFirmwareCheckEnabled check not enabled for productType", productType);
            return false;
        }

        L.v("isFirmwareCheckEnabled check enabled for productType", productType);
        return true;
    }


    /**
     * Returns true if firmware upgrades have been enabled for this product type.
     *
     * @param productType the product.
     * @return true if firmware upgrades have been enabled for this product type.
     */
    public static boolean isFirmwareUpgradeEnabled(ProductType productType) {
        // Same two-step rule as isFirmwareCheckEnabled, using the FIRMWARE_UPGRADE codes; since
        // all of them start off, every product type returns false until FIRMWARE_UPGRADE is
        // enabled, and after that whitelisted types pass at once.
        final boolean upgradeEnabledSdk = isEnabled(Type.FIRMWARE_UPGRADE);
        if (upgradeEnabledSdk) {
            boolean upgradeEnabledDevice;
            // A null productType is not in the whitelist and equals none of the three types, so it
            // falls through to false.
            if (WAHOO_WHITELIST.contains(productType)) {
                upgradeEnabledDevice = true;
            }
            else if (productType == ProductType.MAGELLAN_ECHO && isEnabled(Type.FIRMWARE_UPGRADE_ECHO)) {
                upgradeEnabledDevice = true;
            }
            else if (productType == ProductType.MAGELLAN_BOISE && isEnabled(Type.FIRMWARE_UPGRADE_BOISE)) {
                upgradeEnabledDevice = true;
            } else if (productType == ProductType.STAGES_POWER && isEnabled(Type.FIRMWARE_UPGRADE_STAGES)) {
                upgradeEnabledDevice = true;
            }
            else {
                upgradeEnabledDevice = false;
            }

            if (upgradeEnabledDevice) {
                L.i("isUpgradeEnabled upgrade enabled for productType", productType);
                return true;
            }

            L.i("isUpgradeEnabled upgrade not enabled for productType", productType);
            return false;

        } else {
            // The global code is off, so the per-type codes are never consulted.
            L.i("isUpgradeEnabled upgrade not enabled for SDK", Build.VERSION.SDK_INT);
        }
        return false;
    }
}
