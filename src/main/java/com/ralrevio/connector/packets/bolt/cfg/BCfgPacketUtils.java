/*
 * Converts config values between their Java types and the text or binary forms that both the
 * config packets and the preference form use. Time text is always formatted and parsed in UTC,
 * with a new formatter for each call. Zones travel as positions in a sorted ID list built once at
 * class load, so an index means the same zone only against the same list. Time info is a fixed
 * ten-byte record that is read and written in one field order. A locale goes out as its toString
 * text and is split back into parts on the way in.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Value codecs shared by the config packets and their CruxPrefs form. Times are UTC text
 * (yyyyMMddHHmmss or yyyyMMdd), a time zone is its index in the sorted list of zone IDs, a locale
 * is its language_COUNTRY text, and BBoltTimeInfo is time (uint32 s), UTC offset (sint32 s) and
 * zone index (uint16).
 */
public class BCfgPacketUtils {

    private static final String FMT_yyyyMMddHHmmss = "yyyyMMddHHmmss";
    private static final String FMT_yyyyMMdd = "yyyyMMdd";

    /** Index written for a zone that is not in the list; getTimeZone gives null for it. */
    private static final int UNKNOWN_TIME_ZONE_INDEX = 0xFFFF;

    @NonNull
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    @NonNull
    private static final String[] TIME_ZONE_IDS = sortedTimeZoneIds();

    @NonNull
    private static String[] sortedTimeZoneIds() {
        String[] ids = TimeZone.getAvailableIDs();
        Arrays.sort(ids);
        return ids;
    }

    /**
     * Immutable holder built only by decodeBBoltTimeInfo. Its zone is never null, because that
     * method returns null before building one when the index is unknown.
     */
    private static class BBoltTimeInfoImplem implements BoltCfg.BBoltTimeInfo {

        @NonNull
        private final TimeInstant time;
        private final int timeZoneOffsetSec;
        @NonNull
        private final TimeZone timeZone;

        BBoltTimeInfoImplem(@NonNull TimeInstant time, int timeZoneOffsetSec, @NonNull TimeZone timeZone) {
            this.time = time;
            this.timeZoneOffsetSec = timeZoneOffsetSec;
            this.timeZone = timeZone;
        }

        @NonNull
        @Override
        public TimeInstant getTime() {
            return time;
        }

        @Override
        public int getTimeZoneOffsetSec() {
            return timeZoneOffsetSec;
        }

        @NonNull
        @Override
        public TimeZone getTimeZone() {
            return timeZone;
        }

        @Override
        public String toString() {
            return "BBoltTimeInfo [" + time + " " + timeZoneOffsetSec + " " + timeZone.getID() + "]";
        }
    }

    @NonNull
    private static SimpleDateFormat utcFormat(@NonNull String pattern) {
        // A new formatter on every call, because SimpleDateFormat keeps mutable state and is not
        // thread-safe. Locale.US keeps digits and parsing independent of the device's default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        // Without this the formatter would use the device's default zone, and every time would
        // shift by that zone's offset.
        sdf.setTimeZone(UTC);
        return sdf;
    }

    // TIME ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * @return null if the text does not parse
     */
    @Nullable
    public static TimeInstant decodeTime_yyyyMMddHHmmss(@NonNull String yyyyMMddHHmmss) {
        // The text is read as UTC wall time, making this the inverse of encodeTime_yyyyMMddHHmmss.
        return TimeInstant.fromString(utcFormat(FMT_yyyyMMddHHmmss), yyyyMMddHHmmss);
    }

    @Nullable
    public static TimeInstant decodeTime_yyyyMMdd(@NonNull String yyyyMMdd) {
        // Only the day is read, so the result is the start of that day in UTC. A round trip
        // through encodeTime_yyyyMMdd therefore loses the time of day.
        return TimeInstant.fromString(utcFormat(FMT_yyyyMMdd), yyyyMMdd);
    }

    @NonNull
    public static String encodeTime_yyyyMMddHHmmss(@NonNull TimeInstant time) {
        return time.format(utcFormat(FMT_yyyyMMddHHmmss));
    }

    @NonNull
    public static String encodeTime_yyyyMMdd(@NonNull TimeInstant time) {
        return time.format(utcFormat(FMT_yyyyMMdd));
    }

    public static void encodeTime_yyyyMMddHHmmss(@NonNull Encoder e, @NonNull TimeInstant time) {
        // Writes the same text as the String overload, through stringWithLen.
        e.stringWithLen(encodeTime_yyyyMMddHHmmss(time));
    }

    public static void encodeTime_yyyyMMdd(@NonNull Encoder e, @NonNull TimeInstant time) {
        e.stringWithLen(encodeTime_yyyyMMdd(time));
    }

    // TIME ZONE //////////////////////////////////////////////////////////////////////////////////

    /**
     * @return null for an index outside the zone list
     */
    @Nullable
    public static TimeZone getTimeZone(int zoneIndex) {
        // Guards the array access, so a negative index or one at or beyond the list size, such as
        // 0xFFFF, gives null instead of an exception.
        if (zoneIndex < 0 || zoneIndex >= TIME_ZONE_IDS.length) {
            return null;
        }
        return TimeZone.getTimeZone(TIME_ZONE_IDS[zoneIndex]);
    }

    /**
     * @return the zone's index, or 0xFFFF for a zone ID that is not in the list
     */
    public static int getTimeZoneIndex(@NonNull TimeZone timeZone) {
        // binarySearch returns a negative value for a missing ID, such as a custom zone, and that
        // maps to 0xFFFF.
        int index = Arrays.binarySearch(TIME_ZONE_IDS, timeZone.getID());
        return index >= 0 ? index : UNKNOWN_TIME_ZONE_INDEX;
    }

    // TIME INFO //////////////////////////////////////////////////////////////////////////////////

    /**
     * @return null if the zone index is unknown
     */
    @Nullable
    public static BoltCfg.BBoltTimeInfo decodeBBoltTimeInfo(@NonNull Decoder d) {
        // All three fields are read before the zone check, so the decoder always moves past the
        // full ten bytes (4 + 4 + 2), even when null is returned.
        TimeInstant time = d.timeInstantSec32();
        int timeZoneOffsetSec = d.sint32();
        // The index is read unsigned as 0..65535, so the 0xFFFF written for an unlisted zone falls
        // outside the list here and yields null.
        TimeZone timeZone = getTimeZone(d.uint16());
        if (timeZone == null) {
            return null;
        }
        return new BBoltTimeInfoImplem(time, timeZoneOffsetSec, timeZone);
    }

    public static void encodeBBoltTimeInfo(@NonNull Encoder e, @NonNull BoltCfg.BBoltTimeInfo timeInfo) {
        // Field order and widths must match decodeBBoltTimeInfo: time, then offset, then zone
        // index.
        e.timeInstantSec32(timeInfo.getTime());
        e.sint32(timeInfo.getTimeZoneOffsetSec());
        // A zone not in the list is written as 0xFFFF, which makes the decoder return null for the
        // whole time info.
        e.uint16(getTimeZoneIndex(timeInfo.getTimeZone()));
    }

    // LOCALE /////////////////////////////////////////////////////////////////////////////////////

    /**
     * Reads language, country and variant separated by '_', as Locale.toString writes them.
     */
    @NonNull
    public static Locale decodeLocale(@NonNull String string) {
        // The limit of 3 keeps any further underscores inside the variant. For example, "en_US"
        // splits into two parts and becomes Locale("en", "US").
        String[] parts = string.split("_", 3);
        switch (parts.length) {
            case 1:
                return new Locale(parts[0]);
            case 2:
                return new Locale(parts[0], parts[1]);
            default:
                return new Locale(parts[0], parts[1], parts[2]);
        }
    }

    @NonNull
    public static String encodeLocale(@NonNull Locale locale) {
        // Locale.toString gives the underscore form that decodeLocale splits apart.
        return locale.toString();
    }

    public static void encodeLocale(@NonNull Encoder e, @NonNull Locale locale) {
        e.stringWithLen(encodeLocale(locale));
    }
}
