/*
 * Holds one Bolt setting, made of a config type and an optional typed value, and converts settings
 * both ways between the wire format and CruxPrefs storage. All four static switches share one type
 * table: uint8 and uint16 integers, floats, time instants and periods, raw byte arrays, booleans,
 * length-prefixed strings, a first-run state enum and a uint16 list. decodeReqRspV1 is called from
 * BCfgPacket.create after the opcode byte has been read, while encodeReqRsp writes that opcode
 * itself, so the two mirror each other only through that dispatcher. A config type added to
 * BBoltCfg needs a case in all four switches, or it falls to their default branches.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BBoltCfg;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BFirstRunState;
import com.ralrevio.crux.utility.CruxPrefs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The fields are final and the constructor is private, so instances come only from decodeReqRspV1.
 */
public class BBoltCfgPacket extends BCfgPacket {
    
    @NonNull
    private static final Logger L = new Logger("BBoltCfgPacket");
    
    @NonNull
    private final BBoltCfg cfgType;
    
    /**
     * Null when the message held only the config code, with no payload. Otherwise its runtime
     * class follows cfgType: Integer, Float, TimeInstant, TimePeriod, byte[], Boolean, String,
     * BFirstRunState, or an ArrayList of Integer.
     */
    @Nullable
    private final Object   value;

    private BBoltCfgPacket(@NonNull BBoltCfg cfgType, @Nullable Object value) {
        // Every packet of this class carries the BBoltCfgPacketV1 type, whatever cfgType is.
        super(Type.BBoltCfgPacketV1);

        this.cfgType = cfgType;
        this.value = value;
    }

    @NonNull
    public BBoltCfg getCfgType() {
        return cfgType;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BBoltCfgPacket [" + cfgType + " " + value + "]";
    }

    // ================================================================================================================
    // DECODE / ENCODE from CruxPrefs
    // ================================================================================================================

    @Nullable
    public static Object decodeFromCruxPrefs(@NonNull CruxPrefs boltCfgPrefs, @NonNull BBoltCfg boltCfg) {
        // Reads a stored setting with the CruxPrefs getter that matches the type table, keyed by
        // the config's numeric code. Any exception from the prefs layer is logged and becomes
        // null, so callers cannot tell a failed read from a missing setting. Config types with no
        // case here go to Logger.assert_ and also return null.
        try {
            int boltCfgCode = boltCfg.getCode();

            switch (boltCfg) {
                case AUTO_LAP_CFG:
                case UPGRADE_DOWNLOAD_PERCENT:
                case BOLT_BATTERY:
                case BACKLIGHT_DURATION_SEC:
                case ZOOM_MIN_LEVEL:
                case WIFI_NW_COUNT:
                case USER_OUTDOOR_MODE:
                case AUTO_SHUTDOWN_DURATION:
                case LED_MODE:
                case LED_MODE_OVERRIDE:
                case THEME_COLOR:
                case BACKLIGHT:
                case UPGRADE_STATE:
                case GPS_OVERRIDE:
                case APP_PROFILE:
                case RUNNING_MODE:
                    return boltCfgPrefs.getUint8(boltCfgCode);

                case AUTO_LAP_DIST:
                case AUTO_LAP_TIME:
                case WORKOUT_TYPE:
                case PROFILE_ID:
                case PROFILE_ID_NEXT:
                case POOL_LENGTH_CM:
                case RACE_LENGTH:
                case TRACK_LENGTH:
                    return boltCfgPrefs.getUint16(boltCfgCode);

                case AUTO_PAUSE_SPEED:
                case LAST_LOCATION_LAT:
                case LAST_LOCATION_LON:
                    return boltCfgPrefs.getFloat(boltCfgCode);

                case DND_END_TIME:
                case LAST_INTERACTION_TIME_SEC:
                    return boltCfgPrefs.getTimeInstant(boltCfgCode);

                case DND_INTERVAL:
                    return boltCfgPrefs.getTimePeriod(boltCfgCode);

                case PAGE_DEFN:
                case DISPLAY_CFG:
                case WATCHFACE_CFG:
                case LOG_MASK:
                    return boltCfgPrefs.getBytes(boltCfgCode);

                case SEGMENTS_ENABLED:
                case SEGMENTS_AUTO_PAGE_CHANGE:
                case SEGMENTS_NOTIF_ON_OTHER_PAGES:
                case SEGMENTS_LEDS:
                case SEGMENTS_MUTED:
                case KICKR_MODE_OVERRIDE_ALLOWED:
                case AUTO_UPLOAD_ENABLED:
                case TOP_LED_NOTIF:
                case TOP_LED_WORKOUT:
                case TOP_LED_NAV:
                case BUZZ_NOTIF:
                case BUZZ_WORKOUT:
                case BUZZ_NAV:
                case BUZZ_MARIO:
                case FOLLOW_WITH_HEADING:
                case ALERT_PHONE:
                case ALERT_MSG:
                case ALERT_EMAIL:
                case MUTE:
                case AUTO_UPDATE:
                case INCLUDE_ZERO_IN_AVG_CADENCE:
                case INCLUDE_ZERO_IN_AVG_POWER:
                case PLANS_NOTIF_ON_OTHER_PAGES:
                case PLANS_BUZZER:
                case PLANS_LEDS:
                case PLAN_AUTO_LAP_ON_INTERVAL:
                case SEGMENTS_DURING_PLAN:
                case ENABLE_OPTICAL_HR:
                    return boltCfgPrefs.getBool(boltCfgCode);

                case BOLTAPP_VERSION:
                case PROFILE_NAME:
                    return boltCfgPrefs.getStr(boltCfgCode);

                case FIRST_RUN_STATE:
                    // FIRST_RUN_STATE is stored as its numeric code (see encodeToCruxPrefs). 0xFF
                    // is given as the default for an absent entry, and that code then goes through
                    // BFirstRunState.fromCode like any stored one.
                    return BFirstRunState.fromCode(boltCfgPrefs.getUint8(boltCfgCode,0xFF));

                case PROFILE_IDS:
                    // Copied into an ArrayList so the result has the same type decodeReqRspV1
                    // returns, and the type that encodeReqRsp and encodeToCruxPrefs cast back to
                    // List. A null collection, meaning nothing is stored, stays null.
                    Collection<Integer> uint16List = boltCfgPrefs.getUint16List(boltCfgCode);
                    return uint16List != null ? new ArrayList<>(uint16List) : null;

                default:
                    Logger.assert_(boltCfg);
                    return null;
            }
        } catch (Exception e) {
            L.e("decodeFromCruxPrefs Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    // ================================================================================================================
    // DECODE / ENCODE READ  / WRITE
    // ================================================================================================================
    
    @Nullable
    public static BBoltCfgPacket decodeReqRspV1(@NonNull Decoder d) {
        // Parses the body that follows the BOLT_CFG_V1 opcode: a uint8 config code, then an
        // optional value. Returns null, after logging, when the code is unknown, when a present
        // value does not decode, or when any exception is thrown.
        try {
            int boltCfgCode = d.uint8();
            BBoltCfg boltCfg = BBoltCfg.fromCode(boltCfgCode);
            
            if (boltCfg == null) {
                L.e("decodeReqRsp failed to decode boltCfgCode", boltCfgCode);
                return null;
            }
            
            // Stays null when no bytes follow the code. That yields a packet with no value, the
            // same shape encodeReqRsp writes for a null value.
            Object val = null;
            
            if (d.remaining() > 0) {

                switch (boltCfg) {
                    case AUTO_LAP_CFG:
                    case UPGRADE_DOWNLOAD_PERCENT:
                    case BOLT_BATTERY:
                    case BACKLIGHT_DURATION_SEC:
                    case ZOOM_MIN_LEVEL:
                    case WIFI_NW_COUNT:
                    case USER_OUTDOOR_MODE:
                    case AUTO_SHUTDOWN_DURATION:
                    case LED_MODE:
                    case LED_MODE_OVERRIDE:
                    case THEME_COLOR:
                    case BACKLIGHT:
                    case UPGRADE_STATE:
                    case GPS_OVERRIDE:
                    case APP_PROFILE:
                    case RUNNING_MODE:
                        val = d.uint8();
                        break;

                    case AUTO_LAP_DIST:
                    case AUTO_LAP_TIME:
                    case WORKOUT_TYPE:
                    case PROFILE_ID:
                    case PROFILE_ID_NEXT:
                    case POOL_LENGTH_CM:
                    case RACE_LENGTH:
                    case TRACK_LENGTH:
                        val = d.uint16();
                        break;

                    case AUTO_PAUSE_SPEED:
                    case LAST_LOCATION_LAT:
                    case LAST_LOCATION_LON:
                        val = d.float4();
                        break;

                    case DND_END_TIME:
                    case LAST_INTERACTION_TIME_SEC:
                        val = d.timeInstantSec32();
                        break;

                    case DND_INTERVAL:
                        val = d.timePeriodSec24();
                        break;

                    case PAGE_DEFN:
                    case DISPLAY_CFG:
                    case WATCHFACE_CFG:
                    case LOG_MASK:
                        // These types have no length prefix, so they take every byte left in the
                        // buffer. This works only because the value is the last field of the
                        // message; encodeReqRsp also writes the array raw.
                        val = d.bytes(d.remaining());
                        break;

                    case SEGMENTS_ENABLED:
                    case SEGMENTS_AUTO_PAGE_CHANGE:
                    case SEGMENTS_NOTIF_ON_OTHER_PAGES:
                    case SEGMENTS_LEDS:
                    case SEGMENTS_MUTED:
                    case KICKR_MODE_OVERRIDE_ALLOWED:
                    case AUTO_UPLOAD_ENABLED:
                    case TOP_LED_NOTIF:
                    case TOP_LED_WORKOUT:
                    case TOP_LED_NAV:
                    case BUZZ_NOTIF:
                    case BUZZ_WORKOUT:
                    case BUZZ_NAV:
                    case BUZZ_MARIO:
                    case FOLLOW_WITH_HEADING:
                    case ALERT_PHONE:
                    case ALERT_MSG:
                    case ALERT_EMAIL:
                    case MUTE:
                    case AUTO_UPDATE:
                    case INCLUDE_ZERO_IN_AVG_CADENCE:
                    case INCLUDE_ZERO_IN_AVG_POWER:
                    case PLANS_NOTIF_ON_OTHER_PAGES:
                    case PLANS_BUZZER:
                    case PLANS_LEDS:
                    case PLAN_AUTO_LAP_ON_INTERVAL:
                    case SEGMENTS_DURING_PLAN:
                    case ENABLE_OPTICAL_HR:
                        val = d.bool();
                        break;

                    case BOLTAPP_VERSION:
                    case PROFILE_NAME:
                        val = d.stringWithLen();
                        break;

                    case FIRST_RUN_STATE:
                        int code = d.uint8();
                        val = BFirstRunState.fromCode(code);
                        break;

                    case PROFILE_IDS:
                        // Copied into an ArrayList for the same reason as in decodeFromCruxPrefs,
                        // so both decode paths return the same list type.
                        val = new ArrayList<>(d.uint16_listWithLen());
                        break;

                    default:
                        // A type with no case leaves val null, and the check below then rejects
                        // the packet, because payload bytes were present.
                        break;
                }

                // Reached only when bytes remained after the code. A null here therefore means a
                // payload that could not be decoded, and the whole packet is rejected rather than
                // built with a null value.
                if (val == null) {
                    L.e("decodeReqRsp failed to decode value");
                    return null;
                }
            }
            
            return new BBoltCfgPacket(boltCfg, val);
            
        } catch (Exception e) {
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a complete message: the BOLT_CFG_V1 opcode, the config code, then the value in the
     * same per-type encoding that decodeReqRspV1 reads. For example, a uint8 type with value 5
     * gives three bytes: 0x01, that type's code, then 5. The value must have the runtime class the
     * type table expects; otherwise the cast throws ClassCastException, which this method does not
     * catch.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public static byte[] encodeReqRsp(@NonNull BBoltCfg cfgType, @Nullable Object value) {
        Encoder e = new Encoder();

        e.uint8(OpCode.BOLT_CFG_V1.getCode());
        e.uint8(cfgType.getCode());

        // A null value gives just the two header bytes, which decodeReqRspV1 turns into a packet
        // whose value is null.
        if (value == null) {
            return e.toByteArray();
        }

        switch (cfgType) {
            case AUTO_LAP_CFG:
            case UPGRADE_DOWNLOAD_PERCENT:
            case BOLT_BATTERY:
            case BACKLIGHT_DURATION_SEC:
            case ZOOM_MIN_LEVEL:
            case WIFI_NW_COUNT:
            case USER_OUTDOOR_MODE:
            case AUTO_SHUTDOWN_DURATION:
            case LED_MODE:
            case LED_MODE_OVERRIDE:
            case THEME_COLOR:
            case BACKLIGHT:
            case UPGRADE_STATE:
            case GPS_OVERRIDE:
            case APP_PROFILE:
            case RUNNING_MODE:
                int i8 = (Integer)value;
                e.uint8(i8);
                break;

            case AUTO_LAP_DIST:
            case AUTO_LAP_TIME:
            case WORKOUT_TYPE:
            case PROFILE_ID:
            case PROFILE_ID_NEXT:
            case POOL_LENGTH_CM:
            case RACE_LENGTH:
            case TRACK_LENGTH:
                int i16 = (Integer)value;
                e.uint16(i16);
                break;

            case AUTO_PAUSE_SPEED:
            case LAST_LOCATION_LAT:
            case LAST_LOCATION_LON:
                float f = (Float)value;
                e.float4(f);
                break;

            case DND_END_TIME:
            case LAST_INTERACTION_TIME_SEC:
                TimeInstant instant = (TimeInstant)value;
                e.timeInstantSec32(instant);
                break;

            case DND_INTERVAL:
                TimePeriod period = (TimePeriod)value;
                e.timePeriodSec24(period);
                break;

            case PAGE_DEFN:
            case DISPLAY_CFG:
            case WATCHFACE_CFG:
            case LOG_MASK:
                byte[] bytes = (byte[])value;
                // Written with no length, so it must remain the final field; the decoder gets it
                // back by reading all remaining bytes.
                e.bytes(bytes);
                break;

            case SEGMENTS_ENABLED:
            case SEGMENTS_AUTO_PAGE_CHANGE:
            case SEGMENTS_NOTIF_ON_OTHER_PAGES:
            case SEGMENTS_LEDS:
            case SEGMENTS_MUTED:
            case KICKR_MODE_OVERRIDE_ALLOWED:
            case AUTO_UPLOAD_ENABLED:
            case TOP_LED_NOTIF:
            case TOP_LED_WORKOUT:
            case TOP_LED_NAV:
            case BUZZ_NOTIF:
            case BUZZ_WORKOUT:
            case BUZZ_NAV:
            case BUZZ_MARIO:
            case FOLLOW_WITH_HEADING:
            case ALERT_PHONE:
            case ALERT_MSG:
            case ALERT_EMAIL:
            case MUTE:
            case AUTO_UPDATE:
            case INCLUDE_ZERO_IN_AVG_CADENCE:
            case INCLUDE_ZERO_IN_AVG_POWER:
            case PLANS_NOTIF_ON_OTHER_PAGES:
            case PLANS_BUZZER:
            case PLANS_LEDS:
            case PLAN_AUTO_LAP_ON_INTERVAL:
            case SEGMENTS_DURING_PLAN:
            case ENABLE_OPTICAL_HR:
                // The value is non-null past the early return, so this cast and the unboxing in
                // e.bool cannot meet a null.
                Boolean bool = (Boolean)value;
                e.bool(bool);
                break;

            case BOLTAPP_VERSION:
            case PROFILE_NAME:
                String str = (String)value;
                e.stringWithLen(str);
                break;

            case FIRST_RUN_STATE:
                BFirstRunState val = (BFirstRunState)value;
                // Only the enum's numeric code is sent. The decoder reads it back as a uint8 and
                // maps it through BFirstRunState.fromCode.
                e.uint8(val.getCode());
                break;

            case PROFILE_IDS:
                List<Integer> profileIds = (List<Integer>)value;
                e.uint16_listWithLen(profileIds);
                break;

            default:
                // A type with no case appends nothing, so the message goes out header-only even
                // though a value was given.
                break;
        }

        return e.toByteArray();
    }


    /**
     * Stores a setting under its config code with the CruxPrefs setter that matches the type
     * table, so decodeFromCruxPrefs reads back the same class. Unlike the decode side, this method
     * catches no exceptions: a value of the wrong class throws ClassCastException to the caller.
     */
    @SuppressWarnings("unchecked")
    public static void encodeToCruxPrefs(@NonNull CruxPrefs boltCfgPrefs, @NonNull BBoltCfg boltCfg, @NonNull Object value) {
        int boltCfgCode = boltCfg.getCode();

        switch (boltCfg) {
            case AUTO_LAP_CFG:
            case UPGRADE_DOWNLOAD_PERCENT:
            case BOLT_BATTERY:
            case BACKLIGHT_DURATION_SEC:
            case ZOOM_MIN_LEVEL:
            case WIFI_NW_COUNT:
            case USER_OUTDOOR_MODE:
            case AUTO_SHUTDOWN_DURATION:
            case LED_MODE:
            case LED_MODE_OVERRIDE:
            case THEME_COLOR:
            case BACKLIGHT:
            case UPGRADE_STATE:
            case GPS_OVERRIDE:
            case APP_PROFILE:
            case RUNNING_MODE:
                int i8 = (Integer)value;
                // uint8 types are written with putInt8 but read back with getUint8 in
                // decodeFromCruxPrefs. Likewise, uint16 types are written with putInt16 and read
                // with getUint16.
                boltCfgPrefs.putInt8(boltCfgCode, i8);
                break;

            case AUTO_LAP_DIST:
            case AUTO_LAP_TIME:
            case WORKOUT_TYPE:
            case PROFILE_ID:
            case PROFILE_ID_NEXT:
            case POOL_LENGTH_CM:
            case RACE_LENGTH:
            case TRACK_LENGTH:
                int i16 = (Integer)value;
                boltCfgPrefs.putInt16(boltCfgCode, i16);
                break;

            case AUTO_PAUSE_SPEED:
            case LAST_LOCATION_LAT:
            case LAST_LOCATION_LON:
                float f = (Float)value;
                boltCfgPrefs.putFloat(boltCfgCode, f);
                break;

            case DND_END_TIME:
            case LAST_INTERACTION_TIME_SEC:
                TimeInstant timeInstant = (TimeInstant)value;
                boltCfgPrefs.putTimeInstant(boltCfgCode, timeInstant);
                break;

            case DND_INTERVAL:
                TimePeriod timePeriod = (TimePeriod)value;
                boltCfgPrefs.putTimePeriod(boltCfgCode, timePeriod);
                break;

            case PAGE_DEFN:
            case DISPLAY_CFG:
            case WATCHFACE_CFG:
            case LOG_MASK:
                byte[] bytes = (byte[])value;
                boltCfgPrefs.putBytes(boltCfgCode, bytes);
                break;

            case SEGMENTS_ENABLED:
            case SEGMENTS_AUTO_PAGE_CHANGE:
            case SEGMENTS_NOTIF_ON_OTHER_PAGES:
            case SEGMENTS_LEDS:
            case SEGMENTS_MUTED:
            case KICKR_MODE_OVERRIDE_ALLOWED:
            case AUTO_UPLOAD_ENABLED:
            case TOP_LED_NOTIF:
            case TOP_LED_WORKOUT:
            case TOP_LED_NAV:
            case BUZZ_NOTIF:
            case BUZZ_WORKOUT:
            case BUZZ_NAV:
            case BUZZ_MARIO:
            case FOLLOW_WITH_HEADING:
            case ALERT_PHONE:
            case ALERT_MSG:
            case ALERT_EMAIL:
            case MUTE:
            case AUTO_UPDATE:
            case INCLUDE_ZERO_IN_AVG_CADENCE:
            case INCLUDE_ZERO_IN_AVG_POWER:
            case PLANS_NOTIF_ON_OTHER_PAGES:
            case PLANS_BUZZER:
            case PLANS_LEDS:
            case PLAN_AUTO_LAP_ON_INTERVAL:
            case SEGMENTS_DURING_PLAN:
            case ENABLE_OPTICAL_HR:
                Boolean bool = (Boolean)value;
                boltCfgPrefs.putBool(boltCfgCode, bool);
                break;

            case BOLTAPP_VERSION:
            case PROFILE_NAME:
                String str = (String)value;
                boltCfgPrefs.putStr(boltCfgCode, str);
                break;

            case FIRST_RUN_STATE:
                BFirstRunState firstRunState = (BFirstRunState)value;
                // Stored as its numeric code, to match the getUint8 read with its 0xFF default in
                // decodeFromCruxPrefs.
                boltCfgPrefs.putInt8(boltCfgCode, firstRunState.getCode());
                break;

            case PROFILE_IDS:
                List<Integer> ints = (List<Integer>) value;
                // Accepts any List of Integer; decodeFromCruxPrefs returns it as a new ArrayList.
                boltCfgPrefs.putUint16List(boltCfgCode, ints);
                break;

            default:
                // A config type with no case is reported through Logger.assert_, and nothing is
                // stored.
                Logger.assert_(boltCfg);
                break;
        }
    }
}
