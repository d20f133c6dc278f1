package com.ralrevio.connector.capabilities.bolt;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Set;
import java.util.TimeZone;

/**
 * A capability for reading and writing unit settings. Getters and setters pass values as untyped
 * Object, and the expected type for each key is listed in the docs on those methods.
 */
public interface BoltCfg extends Capability {
    class BLedMode {
        // LED Mode
        public static final int HR_ZONE      = 6;
        public static final int PWR_ZONE     = 5;
        public static final int SPD_ZONE     = 4;
        public static final int HR_COMPARE   = 3;
        public static final int PWR_COMPARE  = 2;
        public static final int SPD_COMPARE  = 1;
        public static final int OFF          = 0;

        /**
         * The annotation has SOURCE retention, so it is dropped from class files and cannot be
         * read by reflection at run time. It only marks ints that are meant to hold the constants
         * above.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface BLedModeEnum {}
    }

    /**
     * This group is numbered separately from BLedMode. Value 1 here is SEGMENTS_AHEAD_BEHIND, not
     * SPD_COMPARE, so ints from the two groups must not be mixed.
     */
    class BLedModeOverride {
        public static final int OFF            = 0;
        public static final int SEGMENTS_AHEAD_BEHIND = 1;
        public static final int PLANNED_WORKOUT       = 2;
        @Retention(RetentionPolicy.SOURCE)
        public @interface BLedModeOverrideEnum {}
    }

    /**
     * ON is 0 and OFF is 2, with BUTTON between them. These values therefore cannot be read as a
     * true/false flag where zero means off.
     */
    class BBacklightCfg
    {
        public static final int ON      = 0;
        public static final int BUTTON  = 1;
        public static final int OFF     = 2;

        @Retention(RetentionPolicy.SOURCE)
        public @interface BBacklightCfgEnum {}
    }

    /**
     * Codes are explicit, so fromCode keeps working if constants are reordered; anything that
     * relies on ordinal() instead would not. Today each code happens to equal its ordinal.
     */
    enum BMapTilePackState
    {
        NONE(0),
        SAVED(1),
        FAILED(2),
        DOWNLOADING(3),
        QUEUED(4),
        LOADING(5);

        /**
         * The array is cached because values() returns a fresh copy on every call. fromCode scans
         * this array.
         */
        public static final BMapTilePackState[] VALUES  = BMapTilePackState.values();

        private final int code;

        BMapTilePackState(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        /**
         * A linear scan over six values. Any code outside 0 to 5, such as 6 or a negative number,
         * gives null.
         */
        @Nullable
        public static BMapTilePackState fromCode(int code) {
            for (BMapTilePackState val : VALUES) {
                if (val.code == code) {
                    return val;
                }
            }
            return null;
        }
    }

    /**
     * CANCEL_DOWNLOAD has code 6 but is declared between DOWNLOAD (2) and DELETE (3). From that
     * constant on, ordinal() and the code differ, so only getCode() and fromCode() give the right
     * numbers.
     */
    enum BMapAction
    {
        GET_ALL_STATUSES(0),
        FINISHED_GET_ALL_STATUSES(1),
        DOWNLOAD(2),
        CANCEL_DOWNLOAD(6),
        DELETE(3),
        STATUS(4),
        MAP_PACK_VERSION(5);

        /**
         * This is cached for the same reason as in BMapTilePackState: values() copies the array on
         * each call.
         */
        public static final BMapAction[] VALUES  = BMapAction.values();

        private final int code;

        BMapAction(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        /**
         * A linear scan. Codes 0 to 6 each map to one action, and anything else gives null.
         */
        @Nullable
        public static BMapAction fromCode(int code) {
            for (BMapAction val : VALUES) {
                if (val.code == code) {
                    return val;
                }
            }
            return null;
        }
    }

    /**
     * Unlike the other enums here, this one has no code field. Its values are told apart only by
     * name and declaration order.
     */
    enum BMapTilePackSyncState
    {
        NOT_SYNCED,
        SYNC_IN_PROGRESS,
        SYNCED,
    }

    class BMapTilePackStatus
    {
        private final long tilePackId;
        private final int  version;
        /**
         * toString prints this as a percentage. A byte holds -128 to 127, so the range 0 to 100
         * fits.
         */
        private final byte progress;
        @NonNull
        private final BMapTilePackState state;

        /**
         * The argument order (id, state, version, progress) differs from the field order. Version
         * is an int and progress is a byte, so an int literal for progress needs a cast, e.g.
         * (byte) 50.
         */
        public BMapTilePackStatus(long tilePackId, @NonNull BMapTilePackState state, int version, byte progress) {
            this.tilePackId = tilePackId;
            this.state      = state;
            this.progress   = progress;
            this.version    = version;
        }

        public byte getProgress() {
            return progress;
        }

        @NonNull
        public BMapTilePackState getState() {
            return state;
        }

        public long getTilePackId() {
            return tilePackId;
        }

        public int getVersion() {
            return version;
        }

        /**
         * FAILED counts as active alongside the in-progress states, so a failed pack stays active
         * until its state becomes NONE or SAVED. The default label shares the false branch, so a
         * state added later is inactive unless it is listed here.
         */
        public boolean isActive()
        {
            switch (state)
            {
                default:
                case NONE:
                case SAVED:
                    return false;

                case FAILED:
                case DOWNLOADING:
                case QUEUED:
                case LOADING:
                    return true;
            }
        }

        public boolean isSaved()
        {
            return state == BMapTilePackState.SAVED;
        }

        @Override
        public String toString() {
            return "BMapTilePackStatus [id=" + tilePackId
                    + " " + state
                    + " version=" + version
                    + " progress=" + progress + "%]";
        }
    }

    /**
     * Bolt feature configuration types.
     * <p>Used with {@link #sendGetBoltCfg_V1} and {@link #sendSetBoltCfg_V1}.
     */
    enum BBoltCfg {
        /**
         * Each number is the code used for this setting, not its position. Codes run from 0 to 70
         * in no particular order, so never use ordinal() or an index into VALUES where a code is
         * expected.
         */
        SEGMENTS_ENABLED                   (33),  // BBoltSegmentsOption Boolean
        SEGMENTS_AUTO_PAGE_CHANGE          (34),  // switch to segments workout page automatically Boolean
        SEGMENTS_NOTIF_ON_OTHER_PAGES      (35),  // checkered flag popup on other pages Boolean
        SEGMENTS_LEDS                      (36),  // BBoltSegmentsModeOption
        SEGMENTS_MUTED                     (37),  // Boolean
        UPGRADE_STATE                      (28),  // BBoltUpgradeState
        UPGRADE_DOWNLOAD_PERCENT           (29),  // Integer
        DND_END_TIME                       (30),  // Write Only - Integer
        DND_INTERVAL                       (31),  // Integer
        AUTO_LAP_CFG                       (24),  // Integer
        AUTO_LAP_DIST                      (25),  // Integer
        AUTO_LAP_TIME                      (26),  // Integer
        ALERT_EMAIL                        (15),  // Boolean
        ALERT_MSG                          (14),  // Boolean
        ALERT_PHONE                        (13),  // Boolean
        AUTO_PAUSE_SPEED                   (12),
        AUTO_SHUTDOWN_DURATION             (17),  // Seconds
        AUTO_UPLOAD_ENABLED                (1),   // Integer
        /**
         * BACKLIGHT has the lowest code, 0. SparseArray treats key 0 like any other key, so
         * fromCode(0) returns it.
         */
        BACKLIGHT                          (0),   // {@link BBacklightCfg}
        BACKLIGHT_DURATION_SEC             (27),  // Integer
        BOLT_BATTERY                       (2),
        BOLTAPP_VERSION                    (19),  // Integer
        BUZZ_MARIO                         (11),
        BUZZ_NAV                           (10),
        BUZZ_NOTIF                         (9),
        BUZZ_WORKOUT                       (8),
        FIRST_RUN_STATE                    (23),  // true when the start-up welcome screen has been completed
        FOLLOW_WITH_HEADING                (32),
        KICKR_MODE_OVERRIDE_ALLOWED        (20),
        LED_MODE                           (4),   // {@link BLedMode}
        LED_MODE_OVERRIDE                  (21),  // {@link BLedModeOverride}
        MUTE                               (18),
        TOP_LED_NAV                        (7),
        TOP_LED_NOTIF                      (6),
        TOP_LED_WORKOUT                    (5),
        ZOOM_MIN_LEVEL                     (22),

        WORKOUT_TYPE                       (38),  // Integer
        USER_OUTDOOR_MODE                  (39),  // Boolean 1=outdoor mode, 0=indoor mode

        PAGE_DEFN                          (41),

        WIFI_NW_COUNT                      (42),  // Integer

        INCLUDE_ZERO_IN_AVG_CADENCE        (43),  // Boolean
        INCLUDE_ZERO_IN_AVG_POWER          (49),  // Boolean

        PLANS_NOTIF_ON_OTHER_PAGES         (44),  // Boolean
        PLANS_BUZZER                       (45),  // Boolean
        PLANS_LEDS                         (46),
        SEGMENTS_DURING_PLAN               (47),  // Boolean
        PLAN_AUTO_LAP_ON_INTERVAL          (48),  // Boolean

        PROFILE_IDS (50),   // profile ids
        PROFILE_ID (51),    // current profile id - changing this will cause the user profile "file" to be updated with the correct profile
        PROFILE_NAME (52),  // profile name

        DISPLAY_CFG (53),           //read/writable (BCruxDisplayCfg) "Crux Display Cfg" - get/set sent with *ALL* CRUX products

        WATCHFACE_CFG (57),
        POOL_LENGTH_CM (58),

        THEME_COLOR    (59),

        LOG_MASK (62),
        PROFILE_ID_NEXT (63), // changing this will assign the next profile (when it fully exits the last profile); allows to switch app at same time.

        GPS_OVERRIDE (64),

        LAST_LOCATION_LAT (60),
        LAST_LOCATION_LON (61),

        ENABLE_OPTICAL_HR (65),

        APP_PROFILE     (66), // changing this will assign the first app to enter a mode; like Probe -> Bolt
        RUNNING_MODE    (67),
        RACE_LENGTH     (68),
        TRACK_LENGTH    (69),

        AUTO_UPDATE     (56), // read/writable (BCruxAutoTransferCfg) "Crux Auto Transfer Cfg" - get/set sent with all PROBE products

        LAST_INTERACTION_TIME_SEC (70);

        /** The set of {@link BBoltCfg} values */
        @NonNull
        public static final BBoltCfg[] VALUES = BBoltCfg.values();

        /**
         * True for exactly these 13 settings. There is no default branch, so any other constant,
         * including one added later, falls out of the switch and gets false without any warning.
         */
        public boolean isMini() {
            switch (this) {
                case BOLTAPP_VERSION:
                case AUTO_PAUSE_SPEED:
                case DND_END_TIME:
                case DND_INTERVAL:
                case ALERT_EMAIL:
                case PAGE_DEFN:
                case ALERT_MSG:
                case ALERT_PHONE:
                case AUTO_SHUTDOWN_DURATION:
                case AUTO_LAP_CFG:
                case AUTO_LAP_DIST:
                case AUTO_LAP_TIME:
                case BOLT_BATTERY:
                    return true;
            }
            return false;
        }

        private final int code;

        BBoltCfg(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static BBoltCfg fromCode(int code) {
            // This is a binary search in the SparseArray. It returns null for a code no constant
            // uses, such as 3 or 16, so callers must handle an unknown setting.
            return CODE_LOOKUP.get(code);
        }

        /**
         * This field is not final, but it is assigned only here and filled only by the static
         * block below.
         */
        @NonNull
        private static SparseArray<BBoltCfg> CODE_LOOKUP = new SparseArray<>();

        static {
            // The lookup is filled here rather than in the constructor because enum constructors
            // may not read non-constant static fields. This block reads VALUES and CODE_LOOKUP, so
            // it must stay below both declarations.
            for (BBoltCfg val : VALUES) {
                // Codes must be unique. A duplicate makes this block throw AssertionError the
                // first time the enum is used, and every later use then fails with
                // NoClassDefFoundError. Codes not yet taken inside the 0 to 70 range are 3, 16,
                // 40, 54 and 55.
                if (CODE_LOOKUP.indexOfKey(val.code) >= 0) {
                    throw new AssertionError("Non unique code");
                } else {
                    CODE_LOOKUP.put(val.code, val);
                }
            }
        }
    }

    /**
     * Component configuration types.
     * <p>Restricted subset of properties configurable on Bolt compared to CompCfg
     * <p>Used with capability {@link #sendGetCompCfg_V1} to get component configuration.
     * <p>Used with capability {@link #sendSetCompCfg_V1} to set component configuration.
     */
    enum BCompCfg {
        /**
         * These codes are numbered separately from BBoltCfg. The same int names different settings
         * in the two enums: 23 is BOLT_TIME here and FIRST_RUN_STATE there.
         */
        BOLT_TIME           (23),  // write - Integer (unix time-stamp - seconds since 1 Jan 1970)
        BOLT_TIME_ZONE      (24),  // Integer seconds offset from default timezone

        // use android timezone info to set the ones below
        BOLT_TIME_INFO      (43),  // read-only set BBoltTimeInfo

        DOB                 (3),   // read/write set TimeInstant
        HEIGHT_CM           (1),   // read/write
        HR_BURN_RATE        (19),  // read only Integer
        HR_BURST_RATE       (20),  // read only Integer
        HR_MAX              (13),  // read/write
        HR_RESTING          (8),   // read/write
        HR_ZONE_1_CEIL      (9), // &lt; % HR-MAX - read/write
        HR_ZONE_2_CEIL      (10),   // read/write
        HR_ZONE_3_CEIL      (11),   // read/write
        HR_ZONE_4_CEIL      (12),   // read/write
        LIFESTYLE           (15),   // read/write
        LOCALE              (6),   // read-only set default Locale
        MALE                (4),   // read/write

        METRIC_SPEED_DISTANCE   (5),   // read/write
        METRIC_ELEVATION        (35),   // read/write
        METRIC_TEMPERATURE      (36),   // read/write
        METRIC_WEIGHT           (37),   // read/write

        PHONE_BATTERY       (22),  // write - Integer volunteer to send phone battery present if known to cloud 0-100%
        POWER_FTP           (7),   // read/write
        PWR_ZONE_1_CEIL     (29),   // &lt; % POWER-FTP, read/write
        PWR_ZONE_2_CEIL     (30),   // &lt; % POWER-FTP, read/write
        PWR_ZONE_3_CEIL     (31),   // &lt; % POWER-FTP, read/write
        PWR_ZONE_4_CEIL     (32),   // &lt; % POWER-FTP, read/write
        PWR_ZONE_5_CEIL     (38),   // &lt; % POWER-FTP, read/write
        PWR_ZONE_6_CEIL     (39),   // &lt; % POWER-FTP, read/write
        PWR_ZONE_7_CEIL     (40),   // &lt; % POWER-FTP, read/write
        PWR_ZONE_COUNT      (42),   // read/write
        SPD_ZONE_1_CEIL     (25),   // &lt; % MPH, PRO, VELOTRON ONLY - read/write
        SPD_ZONE_2_CEIL     (26),   // read/write
        SPD_ZONE_3_CEIL     (27),   // read/write
        SPD_ZONE_4_CEIL     (28),   // read/write
        TIME_FMT            (17),  // read only Integer
        USER_PROFILE (34),   // read/write bit mask representing up to 8 user profiles
        LOG_LEVEL                   (44),  // set BComponentLogLevels
        WEIGHT_HG           (2),   // read/write

        FIRST_DAY_OF_WEEK               (45),   // Integer, 0 = Sunday, 1 = Monday
        AUTO_UPLOAD_MASK                (46),   // Integer (BBoltAutoUploadCfgEnum)
        TARGET_DAILY_STEPS              (47),   // Integer (default: 0) read/write
        TARGET_DAILY_DISTANCE           (48),   // Integer (default: 0) read/write
        TARGET_DAILY_CALORIES           (49),   // Integer (default: 0) read/write
        TARGET_WEEKLY_STEPS             (50),   // Integer (default: 0) read/write
        TARGET_WEEKLY_DISTANCE          (51),   // Integer (default: 0) read/write
        TARGET_WEEKLY_CALORIES          (52),   // Integer (default: 0) read/write
        TARGET_WEEKLY_ACTIVE_TIME       (53);   // Integer (default: 0) read/write

        /** The set of {@link BCompCfg} values */
        @NonNull
        public static final BCompCfg[] VALUES = BCompCfg.values();

        private final int code;

        BCompCfg(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * True only for POWER_FTP, USER_PROFILE and LOG_LEVEL. Every other setting, including any
         * added later, reaches default and gets false.
         */
        public boolean isElemntModifiable() {
            switch (this) {
                case POWER_FTP:
                case USER_PROFILE:
                case LOG_LEVEL:
                    return true;

                default:
                    return false;
            }
        }

        /**
         * Every constant is listed in one of the two groups below. The code after the switch is
         * therefore reached only when a new constant is added without being placed here; it then
         * calls Logger.assert_ and returns false. Add each new constant to one group.
         */
        public boolean isMini() {
            switch (this) {
                case FIRST_DAY_OF_WEEK:
                case AUTO_UPLOAD_MASK:
                case TARGET_DAILY_STEPS:
                case TARGET_DAILY_DISTANCE:
                case TARGET_DAILY_CALORIES:
                case TARGET_WEEKLY_STEPS:
                case TARGET_WEEKLY_DISTANCE:
                case TARGET_WEEKLY_CALORIES:
                case TARGET_WEEKLY_ACTIVE_TIME:
                case SPD_ZONE_1_CEIL:
                case SPD_ZONE_2_CEIL:
                case SPD_ZONE_3_CEIL:
                case SPD_ZONE_4_CEIL:
                case PWR_ZONE_1_CEIL:
                case PWR_ZONE_2_CEIL:
                case PWR_ZONE_3_CEIL:
                case PWR_ZONE_4_CEIL:
                case PWR_ZONE_5_CEIL:
                case PWR_ZONE_6_CEIL:
                case PWR_ZONE_7_CEIL:
                case PWR_ZONE_COUNT:


                case HR_BURN_RATE:
                case HR_BURST_RATE:
                case PHONE_BATTERY:
                case LIFESTYLE:

                // These three are the only settings for which isElemntModifiable returns true, and
                // all three sit in the false group here.
                case POWER_FTP:
                case USER_PROFILE:
                case LOG_LEVEL:
                case BOLT_TIME:
                case BOLT_TIME_ZONE:
                    return false;

                case WEIGHT_HG:
                case HEIGHT_CM:
                case MALE:
                case DOB:
                case HR_RESTING:
                case HR_MAX:
                case HR_ZONE_1_CEIL:
                case HR_ZONE_2_CEIL:
                case HR_ZONE_3_CEIL:
                case HR_ZONE_4_CEIL:
                case LOCALE:
                case TIME_FMT:
                case BOLT_TIME_INFO:

                case METRIC_SPEED_DISTANCE:
                case METRIC_TEMPERATURE:
                case METRIC_ELEVATION:
                case METRIC_WEIGHT:
                return true;
            }
            Logger.assert_(this);
            return false;
        }

        /**
         * Returns null for codes with no constant, e.g. 0 or 14, so callers must handle an unknown
         * setting.
         */
        @Nullable
        public static BCompCfg fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        @NonNull
        private static SparseArray<BCompCfg> CODE_LOOKUP = new SparseArray<>();

        static {
            // This is the same uniqueness check as in BBoltCfg, with the clashing code added to
            // the message. Codes below 53 still free here are 0, 14, 16, 18, 21, 33 and 41.
            for (BCompCfg val : VALUES) {
                if (CODE_LOOKUP.indexOfKey(val.code) >= 0) {
                    throw new AssertionError("Non unique code " + val.code);
                } else {
                    CODE_LOOKUP.put(val.code, val);
                }
            }
        }
    }

    /**
     * The codes are 0 and 1, and fromCode returns null for anything else. A caller that wants to
     * treat an unknown value as NOT_DONE must do so itself.
     */
    enum BFirstRunState {
        NOT_DONE(0),       // The welcome screen has not been completed
        COMPLETE(1);       // The welcome screen has been completed

        /** The set of {@link BFirstRunState} values */
        @NonNull
        public static final BFirstRunState[] VALUES = BFirstRunState.values();

        private final int code;

        BFirstRunState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean isComplete() {
            return this == COMPLETE;
        }

        @Nullable
        public static BFirstRunState fromCode(int code) {
            for (BFirstRunState val : VALUES) {
                if (val.code == code) {
                    return val;
                }
            }
            return null;
        }
    }

    /**
     * DISPLAY_NAME is declared first but has code 1, while WHEEL_CIRC_MM has code 0. Declaration
     * order is therefore not code order.
     */
    enum BSensorCfg {
        DISPLAY_NAME            (1), // - read/write (StdSensorCfgSensorName)
        WHEEL_CIRC_MM           (0), // integer - read/write (StdSensorCfgWheelCircMm)
        WHEEL_CIRC_AUTO_CAL     (2), // integer - read/write (StdSensorCfgWheelAutoCircumferenceSettings)
        FRONT_GEAR_CFG          (3), // Reduced Bosch Automatic Sensor
        REAR_GEAR_CFG           (4),
        CRANK_LENGTH_M          (5),
        SENSOR_LOCATION         (6);

        /** The set of {@link BSensorCfg} values */
        @NonNull
        public static final BSensorCfg[] VALUES = BSensorCfg.values();

        private final int code;

        BSensorCfg(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static BSensorCfg fromCode(int code) {
            for (BSensorCfg val : VALUES) {
                if (val.code == code) {
                    return val;
                }
            }
            return null;
        }
    }

    /**
     * Codes start at 1, so fromCode(0) returns null.
     */
    enum BPartitionInfoCfg {
        APP_DATA_DIR            (1),    // -Retrieves ()Long, Long) -> result, free space, total space
        MAPS_DIR                (2),    // -Retrieves ()Long, Long) -> result, free space, total space
        ;

        /** The set of {@link BPartitionInfoCfg} values */
        public static final BPartitionInfoCfg[] VALUES = BPartitionInfoCfg.values();

        private final int code;

        BPartitionInfoCfg(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static BPartitionInfoCfg fromCode(int code) {
            for (BPartitionInfoCfg val : VALUES) {
                if (val.code == code) {
                    return val;
                }
            }
            return null;
        }
    }

    /**
     * A read-only view of the unit's clock, offset and zone. getCompCfg returns this for
     * BOLT_TIME_INFO.
     */
    interface BBoltTimeInfo {

        /** System time set on bolt unit */
        @NonNull
        TimeInstant getTime();

        /** Bolt UTC offset set on bolt unit */
        int getTimeZoneOffsetSec();

        /** Bolt Time Zone set on bolt unit */
        @NonNull
        TimeZone getTimeZone();
    }

    /**
     * Values arrive as Object. Their runtime type depends on the setting key, as listed on
     * getBoltCfg, getCompCfg and onSensorCfg_V1, and casting to the wrong type throws
     * ClassCastException.
     */
    interface Listener {

        /**
         * BBoltCompCfg
         * <p>time is only set for time setting
         */
        void onCompCfg_V1(@NonNull BCompCfg cfgType, @NonNull Object value, @Nullable TimeInstant time);

        /**
         * BBoltCfg
         */
        void onBoltCfg_V1(@NonNull BBoltCfg cfgType, @NonNull Object value);

        /**
         * Sensor config value received
         * <p>Result type
         * <p>{@link BSensorCfg#DISPLAY_NAME} - String
         * <p>{@link BSensorCfg#WHEEL_CIRC_MM} - Integer
         * <p>{@link BSensorCfg#WHEEL_CIRC_AUTO_CAL} - Integer
         * <p>{@link BSensorCfg#FRONT_GEAR_CFG} - Integer
         * <p>{@link BSensorCfg#REAR_GEAR_CFG} - Integer
         * <p>{@link BSensorCfg#CRANK_LENGTH_M} - Integer
         * <p>{@link BSensorCfg#SENSOR_LOCATION} - Integer
         */
        void onSensorCfg_V1(@NonNull BSensorCfg sensorCfg, int sensorIdentifier, @NonNull Object result);

        /**
         * Map action response.
         * <p>{@link BMapAction#GET_ALL_STATUSES} - {@link BMapTilePackStatus}
         * <p>{@link BMapAction#FINISHED_GET_ALL_STATUSES} - {@link Boolean}
         * <p>{@link BMapAction#DOWNLOAD} - {@link com.ralrevio.connector.packets.bolt.maps.MapsPreSharedKeyRsp}
         * <p>{@link BMapAction#CANCEL_DOWNLOAD} - {@link Boolean}
         * <p>{@link BMapAction#DELETE} - {@link Boolean}
         * <p>{@link BMapAction#STATUS} - {@link BMapTilePackStatus}
         * <p>{@link BMapAction#MAP_PACK_VERSION} - {@link Integer}
         */
        void onMapActionRsp(@NonNull BMapAction action, long tilePackId, Object result);

        /** Map tile pack status changed */
        void onMapTilePackStatus(@Nullable BMapTilePackStatus oldStatus, @NonNull BMapTilePackStatus newStatus);

        /** Map syncing state changed */
        void onMapTileSyncStateChanged(@NonNull BMapTilePackSyncState syncState);

        /** Partition info response */
        void onPartitionInfoRsp(BPartitionInfoCfg partitionInfoCfg, long freeSpaceBytes, long totalSpaceBytes);

        /** Upgrade action response */
        void onUpgradeActionRsp(int requestCode, boolean success);

        /** Set Crux display config response */
        void onSetDisplayCfgRsp_V1(int transId, @NonNull StdBlobResultCode result);

        /**
         * The result here is a raw int, unlike the StdBlobResultCode carried by the display and
         * prefs responses.
         */
        void onSetRouteInfoRsp(int transId, int result);
        void onRouteInfo(int transId, @NonNull byte[] routeInfo);

        /** Get/set plan on bolt response */
        void onSetPlanIdRsp(int transId, @NonNull CruxPlanManager.CruxPlanManagerSelectPlanResult result);
        /**
         * planId may be null here, just as sendSetPlanId accepts a null planId.
         */
        void onPlanId(int transId, @Nullable CruxPlanId planId);

        /** Crux display info received */
        void onCruxDisplayCfg_V1(int profileId, @NonNull byte[] data);

        /**
         * Get/set Crux Bolt Prefs response
         */
        void onCruxBoltPrefsRsp_V2(int transId, @NonNull StdBlobResultCode result);

        /**
         * Crux Bolt Prefs received
         */
        void onCruxBoltPrefs_V2(int transId, @NonNull CruxBoltPrefs cruxBoltPrefs);

        /**
         * Display calibration data reset event
         */
        void onDisplayCfgResetRsp(@NonNull StdBlobResultCode result);
    }

    /**
     * Requests a bolt config value.
     * <p>Replies with {@link BBoltCfg#BOLTAPP_VERSION}
     * <p>Replies with {@link BBoltCfg#FIRST_RUN_STATE}
     */
    boolean sendGetBoltCfg_V1(@NonNull BBoltCfg cfgType);

    /**
     * Requests a component config value.
     */
    boolean sendGetCompCfg_V1(@NonNull BCompCfg cfgType);

    /**
     * Requests a sensor config value.
     */
    boolean sendGetSensorCfg_V1(@NonNull BSensorCfg sensorCfg, int sensorIdentifier);

    /**
     * Requests all sensor config values.
     */
    boolean sendGetSensorCfg_V2(int transId, int sensorIdentifier);

    /**
     * Write a sensor config value.
     */
    boolean sendSetSensorCfg_V1(int sensorIdentifier, @NonNull BSensorCfg sensorCfg, @NonNull Object value);

    /**
     * Gets a cached bolt config value.
     * <p>Returns type:
     * <p>{@link BBoltCfg#BOLTAPP_VERSION} - String
     * <p>{@link BBoltCfg#SEGMENTS_ENABLED} - Boolean
     * <p>{@link BBoltCfg#SEGMENTS_AUTO_PAGE_CHANGE} - Boolean
     * <p>{@link BBoltCfg#SEGMENTS_NOTIF_ON_OTHER_PAGES} - Boolean
     * <p>{@link BBoltCfg#SEGMENTS_LEDS} - Boolean
     * <p>{@link BBoltCfg#SEGMENTS_MUTED} - Boolean
     * <p>{@link BBoltCfg#UPGRADE_STATE} - Integer
     * <p>{@link BBoltCfg#UPGRADE_DOWNLOAD_PERCENT} - Integer
     * <p>{@link BBoltCfg#DND_END_TIME} - Integer
     * <p>{@link BBoltCfg#DND_INTERVAL} - Integer
     * <p>{@link BBoltCfg#AUTO_LAP_CFG} - Integer
     * <p>{@link BBoltCfg#AUTO_LAP_DIST} - Integer
     * <p>{@link BBoltCfg#AUTO_LAP_TIME} - Integer
     * <p>{@link BBoltCfg#ALERT_EMAIL} - Boolean
     * <p>{@link BBoltCfg#ALERT_MSG} - Boolean
     * <p>{@link BBoltCfg#ALERT_PHONE} - Boolean
     * <p>{@link BBoltCfg#AUTO_PAUSE_SPEED} - Boolean
     * <p>{@link BBoltCfg#AUTO_SHUTDOWN_DURATION} - Integer
     * <p>{@link BBoltCfg#AUTO_UPLOAD_ENABLED} - Integer
     * <p>{@link BBoltCfg#BACKLIGHT} - {@link BBacklightCfg}
     * <p>{@link BBoltCfg#BACKLIGHT_DURATION_SEC} - Integer
     * <p>{@link BBoltCfg#BOLT_BATTERY} - Integer
     * <p>{@link BBoltCfg#BUZZ_MARIO} - Integer
     * <p>{@link BBoltCfg#BUZZ_NAV} - Boolean
     * <p>{@link BBoltCfg#BUZZ_NOTIF} - Boolean
     * <p>{@link BBoltCfg#BUZZ_WORKOUT} - Boolean
     * <p>{@link BBoltCfg#FIRST_RUN_STATE} - Boolean
     * <p>{@link BBoltCfg#FOLLOW_WITH_HEADING} - Boolean
     * <p>{@link BBoltCfg#KICKR_MODE_OVERRIDE_ALLOWED} - Boolean
     * <p>{@link BBoltCfg#LED_MODE} - {@link BLedMode}
     * <p>{@link BBoltCfg#LED_MODE_OVERRIDE} - {@link BLedModeOverride},
     * <p>{@link BBoltCfg#MUTE} - Boolean
     * <p>{@link BBoltCfg#TOP_LED_NAV} - Boolean
     * <p>{@link BBoltCfg#TOP_LED_NOTIF} - Boolean
     * <p>{@link BBoltCfg#TOP_LED_WORKOUT} - Boolean
     * <p>{@link BBoltCfg#ZOOM_MIN_LEVEL} - Integer
     * <p>{@link BBoltCfg#WORKOUT_TYPE} - Integer
     * <p>{@link BBoltCfg#USER_OUTDOOR_MODE} - Boolean
     * <p>{@link BBoltCfg#INCLUDE_ZERO_IN_AVG_CADENCE} - Boolean
     * <p>{@link BBoltCfg#INCLUDE_ZERO_IN_AVG_POWER} - Boolean
     * <p>{@link BBoltCfg#PLANS_NOTIF_ON_OTHER_PAGES} - Boolean
     * <p>{@link BBoltCfg#PLANS_BUZZER} - Boolean
     * <p>{@link BBoltCfg#PLANS_LEDS} - Boolean
     * <p>{@link BBoltCfg#SEGMENTS_DURING_PLAN} - Boolean
     * <p>{@link BBoltCfg#PLAN_AUTO_LAP_ON_INTERVAL} - Boolean
     * <p>{@link BBoltCfg#PAGE_DEFN} - BBoltPagesCfg
     * <p>{@link BBoltCfg#PROFILE_IDS} - {@link com.ralrevio.crux.file.CruxJoinedFileIntIntBlob<CruxProfileFileBlob, CruxProfileFileBlob>}
     * <p>{@link BBoltCfg#PROFILE_ID} - Integer
     * <p>{@link BBoltCfg#PROFILE_NAME} - String
     * <p>{@link BBoltCfg#WIFI_NW_COUNT} - Integer
     * <p>{@link BBoltCfg#DISPLAY_CFG} - {@link com.ralrevio.crux.file.CruxSlopedFileBlob<byte[]>}
     * <p>{@link BBoltCfg#AUTO_UPDATE} - {@link com.ralrevio.crux.file.CruxSlopedFileBlob<byte[]>}
     * <p>{@link BBoltCfg#WATCHFACE_CFG} - Integer
     * <p>{@link BBoltCfg#POOL_LENGTH_CM} - Integer
     * <p>{@link BBoltCfg#THEME_COLOR} - Integer
     * <p>{@link BBoltCfg#LAST_LOCATION_LAT} - Double
     * <p>{@link BBoltCfg#LAST_LOCATION_LON} - Double
     * <p>{@link BBoltCfg#LOG_MASK} - Integer
     * <p>{@link BBoltCfg#PROFILE_ID_NEXT} - Integer
     * <p>{@link BBoltCfg#GPS_OVERRIDE} - Boolean
     * <p>{@link BBoltCfg#ENABLE_OPTICAL_HR} - Boolean
     * <p>{@link BBoltCfg#APP_PROFILE} - Integer
     * <p>{@link BBoltCfg#RUNNING_MODE} - Integer
     * <p>{@link BBoltCfg#RACE_LENGTH} - Integer
     * <p>{@link BBoltCfg#TRACK_LENGTH} - Integer
     * <p>{@link BBoltCfg#LAST_INTERACTION_TIME_SEC} - Integer
     */
    Object getBoltCfg(@NonNull BBoltCfg cfgType);

    /**
     * Gets a cached component config value.
     * <p>Returns type:
     * <p>{@link BCompCfg#BOLT_TIME} - TimestampSeconds
     * <p>{@link BCompCfg#BOLT_TIME_ZONE} - Integer secondsOffsetUtc
     * <p>{@link BCompCfg#BOLT_TIME_INFO} - BoltTimeInfo
     * <p>{@link BCompCfg#DOB} - TimeInstant
     * <p>{@link BCompCfg#HEIGHT_CM} - Integer
     * <p>{@link BCompCfg#HR_MAX} - Integer
     * <p>{@link BCompCfg#HR_RESTING} - Integer
     * <p>{@link BCompCfg#FIRST_DAY_OF_WEEK} - Integer
     * <p>{@link BCompCfg#AUTO_UPLOAD_MASK} - Integer (BBoltAutoUploadCfgMask)
     * <p>{@link BCompCfg#TARGET_DAILY_STEPS} - Integer
     * <p>{@link BCompCfg#TARGET_DAILY_DISTANCE} - Integer
     * <p>{@link BCompCfg#TARGET_DAILY_CALORIES} - Integer
     * <p>{@link BCompCfg#TARGET_WEEKLY_STEPS} - Integer
     * <p>{@link BCompCfg#TARGET_WEEKLY_DISTANCE} - Integer
     * <p>{@link BCompCfg#TARGET_WEEKLY_CALORIES} - Integer
     * <p>{@link BCompCfg#TARGET_WEEKLY_ACTIVE_TIME} - Integer
     * <p>{@link BCompCfg#HR_ZONE_1_CEIL} - Float
     * <p>{@link BCompCfg#HR_ZONE_2_CEIL} - Float
     * <p>{@link BCompCfg#HR_ZONE_3_CEIL} - Float
     * <p>{@link BCompCfg#HR_ZONE_4_CEIL} - Float
     * <p>{@link BCompCfg#SPD_ZONE_1_CEIL} - Float
     * <p>{@link BCompCfg#SPD_ZONE_2_CEIL} - Float
     * <p>{@link BCompCfg#SPD_ZONE_3_CEIL} - Float
     * <p>{@link BCompCfg#SPD_ZONE_4_CEIL} - Float
     * <p>{@link BCompCfg#PWR_ZONE_1_CEIL} - Float
     * <p>{@link BCompCfg#PWR_ZONE_2_CEIL} - Float
     * <p>{@link BCompCfg#PWR_ZONE_3_CEIL} - Float
     * <p>{@link BCompCfg#PWR_ZONE_4_CEIL} - Float
     * <p>{@link BCompCfg#PWR_ZONE_5_CEIL} - Float
     * <p>{@link BCompCfg#PWR_ZONE_6_CEIL} - Float
     * <p>{@link BCompCfg#PWR_ZONE_7_CEIL} - Float
     * <p>{@link BCompCfg#PWR_ZONE_COUNT} - Integer
     * <p>{@link BCompCfg#HR_BURN_RATE} - Integer
     * <p>{@link BCompCfg#HR_BURST_RATE} - Integer
     * <p>{@link BCompCfg#PHONE_BATTERY} - Integer
     * <p>{@link BCompCfg#LIFESTYLE} - Integer
     * <p>{@link BCompCfg#LOCALE} - Locale
     * <p>{@link BCompCfg#LOG_LEVEL} - Integer LogLevel
     * <p>{@link BCompCfg#MALE} - Boolean
     * <p>{@link BCompCfg#METRIC_SPEED_DISTANCE} - Boolean
     * <p>{@link BCompCfg#METRIC_ELEVATION} - Boolean
     * <p>{@link BCompCfg#METRIC_TEMPERATURE} - Boolean
     * <p>{@link BCompCfg#METRIC_WEIGHT} - Boolean
     * <p>{@link BCompCfg#POWER_FTP} - Integer
     * <p>{@link BCompCfg#USER_PROFILE} - Integer
     * <p>{@link BCompCfg#WEIGHT_HG} - Integer
     */
    Object getCompCfg(@NonNull BCompCfg cfgType);

    /**
     * Write a bolt config value.
     * <p>value type based on cfgType:
     * <p>{@link BBoltCfg#ALERT_EMAIL} - Boolean
     * <p>{@link BBoltCfg#ALERT_MSG} - Boolean
     * <p>{@link BBoltCfg#ALERT_PHONE} - Boolean
     * <p>{@link BBoltCfg#AUTO_LAP_CFG} - Integer
     * <p>{@link BBoltCfg#AUTO_LAP_DIST} - Integer
     * <p>{@link BBoltCfg#AUTO_LAP_TIME} - Integer
     * <p>{@link BBoltCfg#AUTO_PAUSE_SPEED} - Boolean
     * <p>{@link BBoltCfg#AUTO_SHUTDOWN_DURATION} - Integer
     * <p>{@link BBoltCfg#AUTO_UPLOAD_ENABLED} - Integer
     * <p>{@link BBoltCfg#BACKLIGHT} - {@link BBacklightCfg}
     * <p>{@link BBoltCfg#BACKLIGHT_DURATION_SEC} - Integer
     * <p>{@link BBoltCfg#BUZZ_NAV} - Boolean
     * <p>{@link BBoltCfg#BUZZ_NOTIF} - Boolean
     * <p>{@link BBoltCfg#BUZZ_WORKOUT} - Boolean
     * <p>{@link BBoltCfg#DND_END_TIME} - Integer
     * <p>{@link BBoltCfg#DND_INTERVAL} - Integer
     * <p>{@link BBoltCfg#FIRST_RUN_STATE} - Boolean
     * <p>{@link BBoltCfg#FOLLOW_WITH_HEADING} - Boolean
     * <p>{@link BBoltCfg#KICKR_MODE_OVERRIDE_ALLOWED} - Boolean
     * <p>{@link BBoltCfg#LED_MODE} - {@link BLedMode}
     * <p>{@link BBoltCfg#LED_MODE_OVERRIDE} - {@link BLedModeOverride},
     * <p>{@link BBoltCfg#MUTE} - Boolean
     * <p>{@link BBoltCfg#TOP_LED_NAV} - Boolean
     * <p>{@link BBoltCfg#TOP_LED_NOTIF} - Boolean
     * <p>{@link BBoltCfg#TOP_LED_WORKOUT} - Boolean
     * <p>{@link BBoltCfg#ZOOM_MIN_LEVEL} - Integer
     * <p>{@link BBoltCfg#AUTO_UPDATE} - Integer
     * <p>{@link BBoltCfg#WORKOUT_TYPE} - Integer
     * <p>{@link BBoltCfg#USER_OUTDOOR_MODE} - Boolean
     * <p>{@link BBoltCfg#INCLUDE_ZERO_IN_AVG_CADENCE} - Boolean
     * <p>{@link BBoltCfg#INCLUDE_ZERO_IN_AVG_POWER} - Boolean
     * <p>{@link BBoltCfg#PLANS_NOTIF_ON_OTHER_PAGES} - Boolean
     * <p>{@link BBoltCfg#PLANS_BUZZER} - Boolean
     * <p>{@link BBoltCfg#PLANS_LEDS} - Boolean
     * <p>{@link BBoltCfg#SEGMENTS_DURING_PLAN} - Boolean
     * <p>{@link BBoltCfg#PLAN_AUTO_LAP_ON_INTERVAL} - Boolean
     * <p>{@link BBoltCfg#PROFILE_ID} - Integer
     * <p>{@link BBoltCfg#PROFILE_ID_NEXT} - Integer
     * <p>{@link BBoltCfg#PROFILE_NAME} - String
     * <p>{@link BBoltCfg#POOL_LENGTH_CM} - Integer
     * <p>{@link BBoltCfg#THEME_COLOR} - Integer
     * <p>{@link BBoltCfg#LOG_MASK} - Integer byteBitmask
     * <p>{@link BBoltCfg#ENABLE_OPTICAL_HR} - Boolean
     * <p>{@link BBoltCfg#RACE_LENGTH} - Integer
     * <p>{@link BBoltCfg#TRACK_LENGTH} - Integer
     */
    boolean sendSetBoltCfg_V1(@NonNull BBoltCfg cfgType, @NonNull Object value);

    /**
     * Requests partition information from Bolt
     */
    boolean sendGetPartitionInfo(@NonNull BPartitionInfoCfg partitionInfoCfg);

    /**
     * Gets the current size bytes left for the supplied partition
     */
    @Nullable
    Long getFreeSpaceBytes(@NonNull BPartitionInfoCfg partitionInfoCfg);

    /**
     * Gets the current size in bytes for the supplied partition
     */
    @Nullable
    Long getTotalSpaceBytes(@NonNull BPartitionInfoCfg partitionInfoCfg);

    /**
     * Write a component config value.
     * <p>value/time type based on cfgType:
     * <p>{@link BCompCfg#BOLT_TIME} - TimestampSeconds
     * <p>{@link BCompCfg#BOLT_TIME_ZONE} - Integer secondsOffsetUtc
     * <p>{@link BCompCfg#DOB} - TimeInstant
     * <p>{@link BCompCfg#HEIGHT_CM} - Integer
     * <p>{@link BCompCfg#HR_MAX} - Integer
     * <p>{@link BCompCfg#HR_RESTING} - Integer
     * <p>{@link BCompCfg#FIRST_DAY_OF_WEEK} - Integer
     * <p>{@link BCompCfg#AUTO_UPLOAD_MASK} - Integer (BBoltAutoUploadCfgMask)
     * <p>{@link BCompCfg#TARGET_DAILY_STEPS} - Integer
     * <p>{@link BCompCfg#TARGET_DAILY_DISTANCE} - Integer
     * <p>{@link BCompCfg#TARGET_DAILY_CALORIES} - Integer
     * <p>{@link BCompCfg#TARGET_WEEKLY_STEPS} - Integer
     * <p>{@link BCompCfg#TARGET_WEEKLY_DISTANCE} - Integer
     * <p>{@link BCompCfg#TARGET_WEEKLY_CALORIES} - Integer
     * <p>{@link BCompCfg#TARGET_WEEKLY_ACTIVE_TIME} - Integer
     * <p>{@link BCompCfg#HR_ZONE_1_CEIL} - Float
     * <p>{@link BCompCfg#HR_ZONE_2_CEIL} - Float
     * <p>{@link BCompCfg#HR_ZONE_3_CEIL} - Float
     * <p>{@link BCompCfg#HR_ZONE_4_CEIL} - Float
     * <p>{@link BCompCfg#SPD_ZONE_1_CEIL} - Float
     * <p>{@link BCompCfg#SPD_ZONE_2_CEIL} - Float
     * <p>{@link BCompCfg#SPD_ZONE_3_CEIL} - Float
     * <p>{@link BCompCfg#SPD_ZONE_4_CEIL} - Float
     * <p>{@link BCompCfg#PWR_ZONE_1_CEIL} - Float
     * <p>{@link BCompCfg#PWR_ZONE_2_CEIL} - Float
     * <p>{@link BCompCfg#PWR_ZONE_3_CEIL} - Float
     * <p>{@link BCompCfg#PWR_ZONE_4_CEIL} - Float
     * <p>{@link BCompCfg#PWR_ZONE_5_CEIL} - Float
     * <p>{@link BCompCfg#PWR_ZONE_6_CEIL} - Float
     * <p>{@link BCompCfg#PWR_ZONE_7_CEIL} - Float
     * <p>{@link BCompCfg#PWR_ZONE_COUNT} - Integer
     * <p>{@link BCompCfg#HR_BURN_RATE} - Integer
     * <p>{@link BCompCfg#HR_BURST_RATE} - Integer
     * <p>{@link BCompCfg#LIFESTYLE} - Integer
     * <p>{@link BCompCfg#LOG_LEVEL} - Integer LogLevel
     * <p>{@link BCompCfg#MALE} - Boolean
     * <p>{@link BCompCfg#METRIC_SPEED_DISTANCE} - Boolean
     * <p>{@link BCompCfg#METRIC_ELEVATION} - Boolean
     * <p>{@link BCompCfg#METRIC_TEMPERATURE} - Boolean
     * <p>{@link BCompCfg#METRIC_WEIGHT} - Boolean
     * <p>{@link BCompCfg#POWER_FTP} - Integer
     * <p>{@link BCompCfg#USER_PROFILE} - Integer
     * <p>{@link BCompCfg#WEIGHT_HG} - Integer
     */
    boolean sendSetCompCfg_V1(@NonNull BCompCfg cfgCode, @NonNull Object value, @Nullable TimeInstant time);

    /**
     * Request a {@link BBoltCfg} value.
     * <p>Replies with:
     * <p>{@link BBoltCfg#BACKLIGHT_DURATION_SEC}
     * <p>{@link BBoltCfg#BACKLIGHT}
     * <p>{@link BBoltCfg#ALERT_EMAIL}
     * <p>{@link BBoltCfg#ALERT_MSG}
     * <p>{@link BBoltCfg#ALERT_PHONE}
     * <p>{@link BBoltCfg#AUTO_PAUSE_SPEED}
     * <p>{@link BBoltCfg#AUTO_SHUTDOWN_DURATION}
     * <p>{@link BBoltCfg#AUTO_LAP_CFG}
     * <p>{@link BBoltCfg#AUTO_LAP_DIST}
     * <p>{@link BBoltCfg#AUTO_LAP_TIME}
     * <p>{@link BBoltCfg#BOLT_BATTERY}
     * <p>{@link BBoltCfg#BUZZ_NOTIF}
     * <p>{@link BBoltCfg#BUZZ_NAV}
     * <p>{@link BBoltCfg#BUZZ_WORKOUT}
     * <p>{@link BBoltCfg#AUTO_UPLOAD_ENABLED}
     * <p>{@link BBoltCfg#DND_END_TIME}
     * <p>{@link BBoltCfg#DND_INTERVAL}
     * <p>{@link BBoltCfg#PAGE_DEFN}
     * <p>{@link BBoltCfg#AUTO_UPDATE}
     * <p>{@link BBoltCfg#WORKOUT_TYPE}
     * <p>{@link BBoltCfg#USER_OUTDOOR_MODE}
     * <p>{@link BBoltCfg#INCLUDE_ZERO_IN_AVG_CADENCE}
     * <p>{@link BBoltCfg#INCLUDE_ZERO_IN_AVG_POWER}
     * <p>{@link BBoltCfg#PROFILE_ID}
     * <p>{@link BBoltCfg#PROFILE_NAME}
     * <p>{@link BBoltCfg#PROFILE_IDS}
     * <p>{@link BBoltCfg#LOG_MASK}
     */
    boolean sendGetAllBoltOwnedCfg_V2(int transId);

    /**
     * Request latest Crux display cfg value.
     */
    boolean sendGetDisplayCfg_V1(int transId);

    /**
     * Sends updated Crux display cfg value.
     */
    boolean sendSetDisplayCfg_V1(int transId, @NonNull byte[] data);

    /**
     * Sends updated Crux Bolt prefs.
     */
    boolean sendSetCruxBoltPrefs(int profileId, @NonNull CruxBoltPrefs cruxBonusCfg);

    /**
     * Sends request to reset all user modfiable display data (i.e. profiles, etc...) & reset them back to future default values
     */
    boolean sendDisplayCfgReset();

    /**
     * @param routeInfo is dependant on {@link com.ralrevio.connector.packets.bolt.maps.MapsMapPackInfo} routeType.
     */
    boolean sendSetRouteInfo(int transId, @NonNull byte[] routeInfo);
    boolean sendGetRouteInfo(int transId);

    /**
     * Sends updated Map action
     */
    boolean sendMapAction(@NonNull BMapAction mapsAction, long value);

    /**
     * Sends Bolt Upgrade Action
     */
    boolean sendUpgradeAction(int requestCode);

    boolean sendSetPlanId(int transId, @Nullable CruxPlanId planId);
    boolean sendGetPlanId(int transId);

    /**
     * @return cached map tile pack status or NULL if not known
     */
    @Nullable
    BMapTilePackStatus getMapTilePackStatus(long id);

    /**
     * @return set of active map tile pack status
     */
    @NonNull
    Set<Long> getActiveMapTilePackIds();

    /**
     * @return Overall map syncing state
     */
    @NonNull
    BMapTilePackSyncState  getMapTilePackSyncState();

    /**
     * Any Listener must implement every callback declared in the interface, including the ones it
     * does not need.
     */
    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);
}
