/*
 * Keeps a process-wide set of switched-on features and answers whether a feature, or a firmware
 * check or upgrade for a product, is allowed. enable switches a Type on when its UUID key matches;
 * three Types are on by default. The firmware methods first require a feature chosen by SDK level,
 * then allow listed products outright and three other product types only when their own feature is
 * on. A query made before enable sees the key as off.
 */
package com.ralrevio.connector.util;

import android.os.Build;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/**
 * Used to control which features are enabled
 *
 */
public class Features {

    /**
     * Product types allowed for both check and upgrade once the SDK-level feature is on, with no
     * per-product feature needed.
     */
    private static final List<ProductType> firmwareProducts = Arrays.asList(
            ProductType.WAHOO_BLUEHR,
            ProductType.WAHOO_BLUESC,
            ProductType.WAHOO_KICKR,
            ProductType.WAHOO_RFLKT,
            ProductType.WAHOO_RFLKT_PLUS,
            ProductType.WAHOO_RPM,
            ProductType.WAHOO_TICKR,
            ProductType.WAHOO_TICKR_RUN,
            ProductType.WAHOO_TICKR_X);

    /**
     * The available features
     */
    public enum Type {
        /**
         * Each constant stores the most and least significant 64 bits of the UUID that enables it;
         * the two-argument constructor leaves it off by default.
         */
        ADMIN_CONFIRMED_CONNECTION(-1103833908732997767L, -8710451073919780998L),
        CAPABILITY_ACTIVITY_CONTROL(3761145933074091707L, -8189751482489104807L),
        CAPABILITY_ACTIVITY_DOWNLOAD(-7305784984221300057L, -6277331563546454725L),
        CAPABILITY_RUN_CALIBRATION(-7255573812032485650L, -4825717056596255343L),
        DISABLE_GOOGLE_ANALYTICS(-5709156915969241137L, -7158794016689482770L),
        /**
         * The trailing true puts this and the next two constants on without any key.
         */
        FIRMWARE_CHECK_BOISE(-5200240040847194946L, -7589426694826824729L, true),
        FIRMWARE_CHECK_ECHO(-8700678627895980936L, -8298329280379210159L, true),
        FIRMWARE_CHECK_POST_SDK18(-2893291087089415764L, -5417772219284120659L, true /* Enabled by default */),
        FIRMWARE_CHECK_PRE_SDK18(-8337533708643775205L, -5718415662620916654L),
        FIRMWARE_CHECK_STAGES(5071738535393707105L, -7951345257460414717L),
        FIRMWARE_UPGRADE_BOISE(-4973781321757408785L, -5824280677894357784L),
        FIRMWARE_UPGRADE_ECHO(1515615806847141765L, -5075856844903900190L),
        FIRMWARE_UPGRADE_POST_SDK18(2742998735735440036L, -7734123329851310238L),
        FIRMWARE_UPGRADE_PRE_SDK18(-4170584839552348652L, -5897920285843409830L),
        FIRMWARE_UPGRADE_STAGES(1712944628979876766L, -6696989852494188351L),
        ENABLE_SIM_STACK(-3094825951671466142L, -4847762715712822423L);

        /**
         * All values in {@link Type}. Do not modify.
         */
        public static final Type[] VALUES = Type.values();

        private final long msb;
        private final long lsb;
        private final boolean enabledByDefault;

        Type(long msb, long lsb) {
            this.msb = msb;
            this.lsb = lsb;
            this.enabledByDefault = false;
        }

        Type(long msb, long lsb, boolean enabledByDefault) {
            this.msb = msb;
            this.lsb = lsb;
            this.enabledByDefault = enabledByDefault;
        }

        private boolean isEnabledByDefault() {
            return enabledByDefault;
        }

        /**
         * Both halves must be equal, so a UUID sharing only one half is rejected.
         */
        private boolean matches(UUID target) {
            return (target.getMostSignificantBits() == msb && target.getLeastSignificantBits() == lsb);
        }
    }

    /**
     * Features switched on at run time, shared by every caller; the methods here only add to it.
     */
    private static final EnumSet<Type> enabledFeatures = EnumSet.noneOf(Type.class);

    private static final Logger log = new Logger("Features");

    /**
     * Enable a feature on this device
     */
    public static boolean enable(String key) {
        try {
            // Whitespace is trimmed before parsing; a null key or malformed UUID string throws and
            // is caught below, returning false.
            UUID uuid = UUID.fromString(key.trim());
            // The first matching Type is added and the search stops; enabling an already enabled
            // or default-on feature still returns true.
            for (Type type : Type.VALUES) {
                if (type.matches(uuid)) {
                    enabledFeatures.add(type);
                    log.i("enable", type);
                    return true;
                }
            }
            log.e("enable unrecognized key", key);
            return false;
        } catch (Exception e) {
            log.e("enable", e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @return true if the passed feature is enabled
     */
    public static boolean isEnabled(Type type) {
        // Default-on features cannot be switched off: the stored flag wins before the set is
        // consulted.
        boolean enabled = type.isEnabledByDefault() || enabledFeatures.contains(type);
        return enabled;
    }

    /**
     * Check firmware upgrade enablement for the passed product on this platform
     *
     * @return true if firmware can be upgraded via this connector
     */
    public static boolean isFirmwareUpgradeEnabled(ProductType productType) {


        // SDK 18 itself falls on the pre branch, since the test is strictly greater than 18.
        final boolean sdkPostKitKat = Build.VERSION.SDK_INT > 18;

        // Separate features control upgrade above SDK 18 and at or below it
        final boolean isUpgradeEnabled = sdkPostKitKat && Features.isEnabled(Type.FIRMWARE_UPGRADE_POST_SDK18) ||
                !sdkPostKitKat && Features.isEnabled(Type.FIRMWARE_UPGRADE_PRE_SDK18);

        // With no keys enabled this is false on every SDK, as neither SDK-level upgrade feature is
        // on by default.
        if (isUpgradeEnabled) {
            // && binds tighter than ||, so each clause reads (type equals X and its feature is
            // on); STAGES_POWER passes only after FIRMWARE_UPGRADE_STAGES is enabled.
            final boolean productEnabled = firmwareProducts.contains(productType) ||
                    productType == ProductType.MAGELLAN_ECHO &&
                            Features.isEnabled(Type.FIRMWARE_UPGRADE_ECHO) ||
                    productType == ProductType.MAGELLAN_BOISE &&
                            Features.isEnabled(Type.FIRMWARE_UPGRADE_BOISE) ||
                    productType == ProductType.STAGES_POWER &&
                            Features.isEnabled(Type.FIRMWARE_UPGRADE_STAGES);

            if (productEnabled) {
                log.i("isUpgradeEnabled upgrade enabled for productType", productType);
                return true;
            } else {
                log.i("isUpgradeEnabled upgrade not enabled for productType", productType);
                return false;
            }
        } else {
            log.i("isUpgradeEnabled upgrade not enabled for SDK", Build.VERSION.SDK_INT);
            return false;
        }
    }

    /**
     * Check firmware check enablement for the passed product on this platform
     *
     * @return true if firmware check is available
     */
    public static boolean isFirmwareCheckEnabled(ProductType productType) {
        // Unlike upgrade, the post-18 check feature is on by default, so on SDK 21 with no keys a
        // listed product returns true.
        final boolean sdkPostKitKat = Build.VERSION.SDK_INT > 18;

        // Separate features control the check above SDK 18 and at or below it
        final boolean isCheckEnabled = sdkPostKitKat && Features.isEnabled(Type.FIRMWARE_CHECK_POST_SDK18) ||
                !sdkPostKitKat && Features.isEnabled(Type.FIRMWARE_CHECK_PRE_SDK18);

        if (isCheckEnabled) {
            // The two clauses whose check features are on by default pass without keys, while
            // STAGES_POWER still needs FIRMWARE_CHECK_STAGES; at SDK 18 or below all need
            // FIRMWARE_CHECK_PRE_SDK18 first.
            final boolean productEnabled = firmwareProducts.contains(productType) ||
                    productType == ProductType.MAGELLAN_ECHO &&
                            Features.isEnabled(Type.FIRMWARE_CHECK_ECHO) ||
                    productType == ProductType.MAGELLAN_BOISE &&
                            Features.isEnabled(Type.FIRMWARE_CHECK_BOISE) ||
                    productType == ProductType.STAGES_POWER &&
                            Features.isEnabled(Type.FIRMWARE_CHECK_STAGES);

            if (productEnabled) {
                log.i("isCheckEnabled check enabled for productType", productType);
                return true;
            } else {
                log.i("isCheckEnabled check not enabled for productType", productType);
                return false;
            }
        } else {
            log.i("isCheckEnabled check not enabled for SDK", Build.VERSION.SDK_INT);
            return false;
        }
    }
}
