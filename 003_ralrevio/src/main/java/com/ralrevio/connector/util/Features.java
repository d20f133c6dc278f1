/*
 * Keeps a process-wide set of enabled feature ids, seeded once at class load from the per-feature
 * defaults in Type. At runtime enable and disable take a UUID string, find the feature whose two
 * 64-bit key halves match it, and add or remove that id. isEnabled only tests membership in the
 * set. The firmware check and upgrade queries first test a global flag, then let whitelisted
 * product types through and give each of three other product types its own flag. Type.VALUES
 * drives both the seeding and the key lookup, so an id left out of it can never be seeded or
 * toggled.
 */
package com.ralrevio.connector.util;

import android.os.Build;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Used to enable/disable features
 */
@SuppressWarnings("WeakerAccess")
public class Features {

    /**
     * Integer feature ids, each paired with a 128-bit UUID key (getMsb/getLsb) and a default state
     * (isEnabledByDefault). The ids are not contiguous (7 and 12 are unused), and no code here
     * needs them to be, because every loop walks VALUES.
     */
    public static class Type {
        public static final int ADMIN_CONFIRMED_CONNECTION = 0;
        public static final int CAPABILITY_ACTIVITY_CONTROL = 1;
        public static final int CAPABILITY_ACTIVITY_DOWNLOAD = 2;
        public static final int CAPABILITY_RUN_CALIBRATION = 3;
        /* Firmware Checking */
        public static final int FIRMWARE_CHECK_BOISE = 4;
        public static final int FIRMWARE_CHECK_ECHO = 5;
        /**
         * Global gate for firmware checking: isFirmwareCheckEnabled consults the per-product check
         * flags only while this id is enabled.
         */
        public static final int FIRMWARE_CHECK = 6;
        public static final int FIRMWARE_CHECK_STAGES = 8;
        /* Firmware Upgrading */
        public static final int FIRMWARE_UPGRADE_BOISE = 9;
        public static final int FIRMWARE_UPGRADE_ECHO = 10;
        /**
         * Global gate for firmware upgrades: isFirmwareUpgradeEnabled consults the per-product
         * upgrade flags only while this id is enabled.
         */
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

        // Update VALUES when adding a new feature
        public static int[] VALUES = {
                ADMIN_CONFIRMED_CONNECTION,
                CAPABILITY_ACTIVITY_CONTROL,
                CAPABILITY_ACTIVITY_DOWNLOAD,
                CAPABILITY_RUN_CALIBRATION,
                /* Firmware Checking */
                FIRMWARE_CHECK_BOISE,
                FIRMWARE_CHECK_ECHO,
                FIRMWARE_CHECK,
                FIRMWARE_CHECK_STAGES,
                /* Firmware Upgrading */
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
         * Returns the low 64 bits of the feature's key, which uuidMatch pairs with getMsb. Each id
         * listed in VALUES needs a case here and in getMsb, or its key halves come back as 0.
         */
        private static long getLsb(@TypeEnum int feature) {
            switch (feature) {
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
            }
            // Reached only by an id with no case above; after the Logger call the method returns
            // 0.
            Logger.assert_(feature);
            return 0;
        }

        /**
         * Returns the high 64 bits of the feature's key and follows the same case layout as
         * getLsb.
         */
        private static long getMsb(@TypeEnum int feature) {
            switch (feature) {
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
            }
            Logger.assert_(feature);
            return 0;
        }

        /**
         * Read only by the static initializer. Only ids 4, 5 and 6 return true, so at start
         * firmware checking is on globally and for two of the individually handled products, and
         * every upgrade feature is off.
         */
        private static boolean isEnabledByDefault(@TypeEnum int feature) {
            switch (feature) {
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
            }
            Logger.assert_(feature);
            return false;
        }

        /**
         * A key matches only when both halves are equal. A UUID whose high half matches but whose
         * low half differs is rejected.
         */
        public static boolean uuidMatch(@TypeEnum int feature, @NonNull UUID uuid) {
            return (uuid.getMostSignificantBits() == getMsb(feature))
                    && (uuid.getLeastSignificantBits() == getLsb(feature));
        }

        /**
         * A source-only lint annotation that restricts annotated int parameters to these ids. It
         * lists the same ids as VALUES, and its order has no effect.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                ADMIN_CONFIRMED_CONNECTION,
                CAPABILITY_ACTIVITY_CONTROL,
                CAPABILITY_ACTIVITY_DOWNLOAD,
                CAPABILITY_RUN_CALIBRATION,
                /* Firmware Checking */
                FIRMWARE_CHECK_BOISE,
                FIRMWARE_CHECK_ECHO,
                FIRMWARE_CHECK,
                FIRMWARE_CHECK_STAGES,
                /* Firmware Upgrading */
                FIRMWARE_UPGRADE_BOISE,
                FIRMWARE_UPGRADE_ECHO,
                FIRMWARE_UPGRADE,
                FIRMWARE_UPGRADE_STAGES,

                ENABLE_SIM_STACK,
                BTLE_SINGLE_SCAN,
                DEVICE_ELEMNT,

                DISABLE_BTLE_STACK,
                DISABLE_ANT_STACK,

                ENABLE_SHIMANO,
                CAPABILITY_KICKR_CFG,

                CAPABILITY_ADV_SPINDOWN_WHEN_NOT_REQUIRED,
        })
        public @interface TypeEnum {
        }
    }

    /**
     * Product types on this list pass the check and upgrade queries as soon as the matching global
     * flag is on, with no per-product flag. The list from Arrays.asList is fixed-size, and
     * contains compares by equals.
     */
    private final static List<ProductType> WAHOO_WHITELIST = Arrays.asList(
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
            ProductType.WAHOO_KICKR_CORE
    );

    /**
     * The ids that are currently on. The static block seeds it once and enable/disable change it
     * afterwards; since it is a set, enabling twice stores the id once.
     */
    @NonNull
    private static final Set<Integer> sEnabledFeatures = new HashSet<>();
    @NonNull
    private static final Logger L = new Logger("Features");

    static {
        // Runs once when the class loads, before any query can read the set; each int is autoboxed
        // to Integer.
        for (Integer type : Type.VALUES) {
            if (Type.isEnabledByDefault(type)) {
                sEnabledFeatures.add(type);
            }
        }
    }

    /**
     * Trims the key and parses it as a UUID, then scans VALUES and removes the first feature whose
     * key matches. It returns true even if that feature was already off. A well-formed UUID
     * matching no key returns false and leaves the set unchanged.
     */
    public static boolean disable(@NonNull String key) {
        try {
            UUID uuid = UUID.fromString(key.trim());
            // UUID.fromString throws on bad input rather than returning null, so malformed keys go
            // to the catch block instead of failing here.
            assert uuid != null;
            for (int type : Type.VALUES) {
                if (Type.uuidMatch(type, uuid)) {
                    // The set is a Set<Integer>, so the int is boxed and removed by value; a set
                    // has no remove-by-index.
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
     * Mirror of disable: the matching id is added. Repeating the call is harmless and still
     * returns true.
     */
    public static boolean enable(@NonNull String key) {
        try {
            UUID uuid = UUID.fromString(key.trim());
            assert uuid != null;
            for (int type : Type.VALUES) {
                if (Type.uuidMatch(type, uuid)) {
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

    public static boolean isEnabled(@Type.TypeEnum int type) {
        return sEnabledFeatures.contains(type);
    }

    /**
     * Decision in three steps. With FIRMWARE_CHECK off the result is false for every product. With
     * it on, a whitelisted type gives true, each of the three individually handled types gives its
     * own check flag, and any other type gives false. Example with the defaults: a whitelisted
     * type gives true, and the type tied to FIRMWARE_CHECK_STAGES gives false.
     */
    public static boolean isFirmwareCheckEnabled(@NonNull ProductType productType) {
        final boolean check;
        boolean SDKCheckEnabled = isEnabled(Type.FIRMWARE_CHECK);        // Check enabled for SDK?
        if (SDKCheckEnabled) {
            // Create a white list of product types which are enabled.
            // Firmware Version checking will only take place id the productType
            // is on the White List.
            if (WAHOO_WHITELIST.contains(productType)) {
                // Check if the productType is on the White List
                check = true;
            } else if (productType == ProductType.MAGELLAN_ECHO) {
                check = isEnabled(Type.FIRMWARE_CHECK_ECHO);
            } else if (productType == ProductType.MAGELLAN_BOISE) {
                check = isEnabled(Type.FIRMWARE_CHECK_BOISE);
            } else if (productType == ProductType.STAGES_POWER) {
                check = isEnabled(Type.FIRMWARE_CHECK_STAGES);
            } else {
                check = false;
            }
        } else {
            // Returns early, so the per-product log lines below are skipped when the global flag
            // is off.
            L.v("isFirmwareCheckEnabled check not enabled for SDK", Build.VERSION.SDK_INT);
            return false;
        }
        if (!check) {
            L.v("isFirmwareCheckEnabled check not enabled for productType", productType);
            return false;
        } else {
            L.v("isFirmwareCheckEnabled check enabled for productType", productType);
            return true;
        }
    }

    /**
     * Same shape as isFirmwareCheckEnabled but driven by the upgrade ids. They all default to off,
     * so every product gets false until a key enables FIRMWARE_UPGRADE; after that, whitelisted
     * types get true.
     */
    public static boolean isFirmwareUpgradeEnabled(ProductType productType) {
        final boolean upgrade;
        if (isEnabled(Type.FIRMWARE_UPGRADE)) {
            if (WAHOO_WHITELIST.contains(productType)) {
                upgrade = true;
            } else if (productType == ProductType.MAGELLAN_ECHO) {
                upgrade = isEnabled(Type.FIRMWARE_UPGRADE_ECHO);
            } else if (productType == ProductType.MAGELLAN_BOISE) {
                upgrade = isEnabled(Type.FIRMWARE_UPGRADE_BOISE);
            } else if (productType == ProductType.STAGES_POWER) {
                upgrade = isEnabled(Type.FIRMWARE_UPGRADE_STAGES);
            } else {
                upgrade = false;
            }

            if (upgrade) {
                L.i("isUpgradeEnabled upgrade enabled for productType", productType);
                return true;
            } else {
                L.i("isUpgradeEnabled upgrade not enabled for productType", productType);
                return false;
            }
        } else {
            L.i("isUpgradeEnabled upgrade not enabled for SDK", Build.VERSION.SDK_INT);
            return false;
        }
    }

}
