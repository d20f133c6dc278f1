/*
 * Converts single component settings between Java values and two stored forms: the payload of the
 * COMP_CFG_V1 opcode, and CruxPrefs entries keyed by each setting's numeric code. Each
 * BoltCfg.BCompCfg case fixes one value type: TimeInstant, String, TimeZone, BBoltTimeInfo,
 * Locale, Boolean, Float, Integer of 8, 16 or 32 bits, or raw bytes. decodeReqRspV1 builds an
 * immutable packet from the wire, and encodeReqRspV1 writes the reverse. encodeToCruxPrefs and
 * decodeFromCruxPrefs store and reload the same values. When a setting is added or its type
 * changes, all four switches must agree on the case and on the width.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.utility.CruxPrefs;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Immutable: all three fields are final and are set only by the private constructor, which only
 * decodeReqRspV1 calls.
 */
public class BCompCfgPacket extends BCfgPacket {

    private static final Logger L = new Logger("BCompCfgPacket");

    @NonNull
    private final BoltCfg.BCompCfg mBCompCfg;

    /**
     * Null when the decoded message ended right after the setting code, so no value was carried.
     */
    @Nullable
    private final Object mValue;

    /**
     * Set only for USER_PROFILE and POWER_FTP, and only when bytes remain after the value;
     * otherwise null.
     */
    @Nullable
    private final TimeInstant mUpdateTime;

    private BCompCfgPacket(@NonNull BoltCfg.BCompCfg cfgType, @Nullable Object value,
                           @Nullable TimeInstant updateTime) {
        // Every instance shares one packet type whatever the setting, so callers tell settings
        // apart through getCfgType().
        super(Packet.Type.BCompCfgPacketV1);
        mBCompCfg = cfgType;
        mValue = value;
        mUpdateTime = updateTime;
    }

    @NonNull
    public BoltCfg.BCompCfg getCfgType() {
        return mBCompCfg;
    }

    @Nullable
    public TimeInstant getUpdateTime() {
        return mUpdateTime;
    }

    @Nullable
    public Object getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return "BCompCfgPacket [" + mBCompCfg + " " + mValue + " " + mUpdateTime + "]";
    }

    /**
     * @return Object null => default value
     */
    @Nullable
    public static Object decodeFromCruxPrefs(@NonNull CruxPrefs compCfgPrefs, @NonNull BoltCfg.BCompCfg compCfg) {
        // Every case reads one key, the setting's own code, so each setting has its own slot in
        // compCfgPrefs.
        final int compCfgCode = compCfg.getCode();

        switch (compCfg) {
            case BOLT_TIME:
            {
                // encodeToCruxPrefs stores BOLT_TIME as yyyyMMddHHmmss text, so it is parsed back
                // with the matching helper; an absent key gives null.
                final String yyyyMMddHHmmss = compCfgPrefs.getStr(compCfgCode);

                if (yyyyMMddHHmmss == null) {
                    return null;
                } else {
                    return BCfgPacketUtils.decodeTime_yyyyMMddHHmmss(yyyyMMddHHmmss);
                }
            }
            case DOB: {
                final String yyyyMMdd = compCfgPrefs.getStr(compCfgCode);

                if (yyyyMMdd == null) {
                    return null;
                } else {
                    return BCfgPacketUtils.decodeTime_yyyyMMdd(yyyyMMdd);
                }
            }
            case TIME_FMT: {
                return compCfgPrefs.getStr(compCfgCode);
            }
            case BOLT_TIME_ZONE: {
                // The zone is stored as an index into the BCfgPacketUtils zone table and is turned
                // back into a TimeZone here.
                Integer zoneIndex = compCfgPrefs.getUint16(compCfgCode);
                if (zoneIndex == null) {
                    return null;
                } else {
                    return BCfgPacketUtils.getTimeZone(zoneIndex);
                }
            }
            case BOLT_TIME_INFO: {
                // These bytes were written by the same encoder used for the wire form, so a
                // Decoder over them restores the BBoltTimeInfo.
                final byte[] bytes = compCfgPrefs.getBytes(compCfgCode);
                if (bytes == null) {
                    return null;
                } else {
                    return BCfgPacketUtils.decodeBBoltTimeInfo(new Decoder(bytes));
                }
            }
            case LIFESTYLE: {
                // LIFESTYLE passes 0xFFFF as the fallback for an absent key, a number no 8-bit
                // value can equal.
                return compCfgPrefs.getUint8(compCfgCode, 0xFFFF);
            }
            case LOCALE: {
                final String string = compCfgPrefs.getStr(compCfgCode);

                if (string == null) {
                    return null;
                } else {
                    return BCfgPacketUtils.decodeLocale(string);
                }
            }
            case SPD_ZONE_1_CEIL:
            case SPD_ZONE_2_CEIL:
            case SPD_ZONE_3_CEIL:
            case SPD_ZONE_4_CEIL: {
                // An absent speed ceiling reads as 0 rather than null.
                return compCfgPrefs.getFloat(compCfgCode, 0);
            }

            case MALE:
            case METRIC_SPEED_DISTANCE:
            case METRIC_ELEVATION:
            case METRIC_TEMPERATURE:
            case METRIC_WEIGHT: {
                // An absent flag reads as false rather than null.
                return compCfgPrefs.getBool(compCfgCode, false);
            }

            case LOG_LEVEL:
            case HEIGHT_CM:
            case HR_MAX:
            case HR_RESTING:
            case HR_ZONE_1_CEIL:
            case HR_ZONE_2_CEIL:
            case HR_ZONE_3_CEIL:
            case HR_ZONE_4_CEIL:
            case HR_BURN_RATE:
            case HR_BURST_RATE:
            case PHONE_BATTERY:
            case PWR_ZONE_COUNT:
            case FIRST_DAY_OF_WEEK:
            case USER_PROFILE: {
                // These single-argument getters get no fallback, and their result is returned
                // unchanged.
                return compCfgPrefs.getUint8(compCfgCode);
            }

            case POWER_FTP:
            case WEIGHT_HG:
            case PWR_ZONE_1_CEIL:
            case PWR_ZONE_2_CEIL:
            case PWR_ZONE_3_CEIL:
            case PWR_ZONE_4_CEIL:
            case PWR_ZONE_5_CEIL:
            case PWR_ZONE_6_CEIL:
            case PWR_ZONE_7_CEIL:
            case TARGET_DAILY_CALORIES:
            case TARGET_WEEKLY_CALORIES:
            case TARGET_WEEKLY_ACTIVE_TIME: {
                return compCfgPrefs.getUint16(compCfgCode);
            }

            case TARGET_DAILY_DISTANCE:
            case TARGET_DAILY_STEPS:
            case TARGET_WEEKLY_DISTANCE:
            case TARGET_WEEKLY_STEPS: {
                return compCfgPrefs.getUint32(compCfgCode);
            }

            case AUTO_UPLOAD_MASK: {
                // The mask comes back as the stored byte array, with no decoding.
                return compCfgPrefs.getBytes(compCfgCode);
            }
        }

        // Reached only when compCfg matches no case, since every case returns; the method then
        // gives null.
        Logger.assert_(compCfg);
        return null;
    }

    @Nullable
    public static BCompCfgPacket decodeReqRspV1(@NonNull Decoder d) {
        try {
            // Expects the decoder to sit just past the opcode byte that encodeReqRspV1 writes
            // first, so the first byte here is the setting code.
            final int cfgTypeCode = d.uint8();
            final BoltCfg.BCompCfg cfgType = BoltCfg.BCompCfg.fromCode(cfgTypeCode);

            if (cfgType == null) {
                L.e("decodeReqRsp failed to decode", cfgTypeCode);
                return null;
            }

            // If nothing follows the code, the result is a packet with only its type, and both
            // value and update time null.
            if (d.remaining() > 0) {

                Object val = null;
                TimeInstant updateTime = null;

                switch (cfgType) {
                    case BOLT_TIME: {
                        // A length-prefixed string, parsed in the same yyyyMMddHHmmss form used
                        // for prefs.
                        val = BCfgPacketUtils.decodeTime_yyyyMMddHHmmss(d.stringWithLen());
                        break;
                    }
                    case DOB: {
                        val = BCfgPacketUtils.decodeTime_yyyyMMdd(d.stringWithLen());
                        break;
                    }
                    case TIME_FMT: {
                        val = d.stringWithLen();
                        break;
                    }
                    case BOLT_TIME_ZONE: {
                        // A 16-bit index, translated to a TimeZone through the BCfgPacketUtils
                        // table.
                        int zoneIndex = d.uint16();
                        val = BCfgPacketUtils.getTimeZone(zoneIndex);
                        break;
                    }
                    case BOLT_TIME_INFO: {
                        // The helper reads its fields straight from d, using the same layout
                        // encodeBBoltTimeInfo writes.
                        val = BCfgPacketUtils.decodeBBoltTimeInfo(d);
                        break;
                    }
                    case LIFESTYLE: {
                        val = d.uint8();
                        break;
                    }
                    case LOCALE: {
                        val = BCfgPacketUtils.decodeLocale(d.stringWithLen());
                        break;
                    }

                    case LOG_LEVEL:
                    case HEIGHT_CM:
                    case HR_MAX:
                    case HR_RESTING:
                    case HR_ZONE_1_CEIL:
                    case HR_ZONE_2_CEIL:
                    case HR_ZONE_3_CEIL:
                    case HR_ZONE_4_CEIL:
                    case HR_BURN_RATE:
                    case HR_BURST_RATE:
                    case PHONE_BATTERY:
                    case PWR_ZONE_COUNT:
                    case FIRST_DAY_OF_WEEK: {
                        val = d.uint8();
                        break;
                    }

                    case MALE:
                    case METRIC_SPEED_DISTANCE:
                    case METRIC_ELEVATION:
                    case METRIC_TEMPERATURE:
                    case METRIC_WEIGHT: {
                        val = d.bool();
                        break;
                    }
                    case SPD_ZONE_1_CEIL:
                    case SPD_ZONE_2_CEIL:
                    case SPD_ZONE_3_CEIL:
                    case SPD_ZONE_4_CEIL: {
                        val = d.float4();
                        break;
                    }

                    case USER_PROFILE: {
                        val = d.uint8();
                        // The update time is optional: for example, a USER_PROFILE payload holding
                        // only the profile byte yields a null update time.
                        if (d.remaining() > 0) {
                            updateTime = d.timeInstantSec32();
                        }
                        break;
                    }
                    case POWER_FTP: {
                        val = d.uint16();
                        if (d.remaining() > 0) {
                            updateTime = d.timeInstantSec32();
                        }
                        break;
                    }
                    case WEIGHT_HG:
                    case PWR_ZONE_1_CEIL:
                    case PWR_ZONE_2_CEIL:
                    case PWR_ZONE_3_CEIL:
                    case PWR_ZONE_4_CEIL:
                    case PWR_ZONE_5_CEIL:
                    case PWR_ZONE_6_CEIL:
                    case PWR_ZONE_7_CEIL:
                    case TARGET_DAILY_CALORIES:
                    case TARGET_WEEKLY_CALORIES:
                    case TARGET_WEEKLY_ACTIVE_TIME: {
                        val = d.uint16();
                        break;
                    }
                    case TARGET_DAILY_DISTANCE:
                    case TARGET_DAILY_STEPS:
                    case TARGET_WEEKLY_DISTANCE:
                    case TARGET_WEEKLY_STEPS: {
                        val = d.uint32();
                        break;
                    }
                    case AUTO_UPLOAD_MASK: {
                        // The mask takes every remaining byte and carries no length, so it can
                        // only be the last field.
                        val = d.bytes(d.remaining());
                        break;
                    }
                }

                // Numeric and boolean reads box a primitive, so val stays null only when the type
                // matched no case or a decoding helper returned null.
                if (val != null) {
                    return new BCompCfgPacket(cfgType, val, updateTime);
                }

                // After this log the code falls through to the final null return.
                L.e("decodeReqRsp failed to decode value");

            } else {

                return new BCompCfgPacket(cfgType, null, null);
            }

        } catch (Exception e) {
            // Any exception from the decoder or the helpers is logged and turned into a null
            // result.
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
        }

        return null;
    }

    @NonNull
    public static byte[] encodeReqRspV1(@NonNull BoltCfg.BCompCfg compCfg, @Nullable Object value,
                                        @Nullable TimeInstant updateTime) {
        // The header is the opcode, then the setting code, in the order decodeReqRspV1 and its
        // caller read them.
        Encoder e = new Encoder();
        e.uint8(OpCode.COMP_CFG_V1.getCode());
        e.uint8(compCfg.getCode());

        // A null value sends the header alone, and decodeReqRspV1 turns that back into a packet
        // with a null value.
        if (value == null) {
            return e.toByteArray();
        }

        switch (compCfg) {
            case BOLT_TIME: {
                // Each case casts value to its own type, so a value of the wrong class throws
                // ClassCastException.
                TimeInstant timeInstant = (TimeInstant) value;
                BCfgPacketUtils.encodeTime_yyyyMMddHHmmss(e, timeInstant);
                break;
            }
            case DOB: {
                TimeInstant timeInstant = (TimeInstant) value;
                BCfgPacketUtils.encodeTime_yyyyMMdd(e, timeInstant);
                break;
            }
            case TIME_FMT: {
                e.stringWithLen((String) value);
                break;
            }
            case BOLT_TIME_ZONE: {
                TimeZone timeZone = (TimeZone) value;
                // The zone goes out as its 16-bit table index, which decodeReqRspV1 maps back.
                int timeZoneIndex = BCfgPacketUtils.getTimeZoneIndex(timeZone);
                e.uint16(timeZoneIndex);
                break;
            }
            case BOLT_TIME_INFO: {
                BoltCfg.BBoltTimeInfo bBoltTimeInfo = (BoltCfg.BBoltTimeInfo)value;
                BCfgPacketUtils.encodeBBoltTimeInfo(e, bBoltTimeInfo);
                break;
            }
            case LIFESTYLE:
            case HEIGHT_CM:
            case HR_MAX:
            case HR_RESTING:
            case HR_ZONE_1_CEIL:
            case HR_ZONE_2_CEIL:
            case HR_ZONE_3_CEIL:
            case HR_ZONE_4_CEIL:
            case HR_BURN_RATE:
            case HR_BURST_RATE:
            case PHONE_BATTERY:
            case PWR_ZONE_COUNT:
            case FIRST_DAY_OF_WEEK: {
                // LOG_LEVEL is left out of this group; its case below can also append an update
                // time.
                e.uint8((Integer) value);
                break;
            }
            case LOCALE: {
                Locale locale = (Locale) value;
                BCfgPacketUtils.encodeLocale(e, locale);
                break;
            }

            case MALE:
            case METRIC_SPEED_DISTANCE:
            case METRIC_ELEVATION:
            case METRIC_TEMPERATURE:
            case METRIC_WEIGHT: {
                Boolean b = (Boolean) value;
                e.bool(b);
                break;
            }
            case SPD_ZONE_1_CEIL:
            case SPD_ZONE_2_CEIL:
            case SPD_ZONE_3_CEIL:
            case SPD_ZONE_4_CEIL: {
                e.float4((Float) value);
                break;
            }

            case LOG_LEVEL:
            case USER_PROFILE: {
                // The update time is appended only when given; decodeReqRspV1 reads one back only
                // for USER_PROFILE and POWER_FTP.
                e.uint8((Integer) value);
                if (updateTime != null) {
                    e.timeInstantSec32(updateTime);
                }
                break;
            }
            case POWER_FTP: {
                // The layout is the 16-bit value, then the optional 32-bit seconds update time,
                // matching the POWER_FTP decode.
                e.uint16((Integer) value);
                if (updateTime != null) {
                    e.timeInstantSec32(updateTime);
                }
                break;
            }
            case WEIGHT_HG:
            case PWR_ZONE_1_CEIL:
            case PWR_ZONE_2_CEIL:
            case PWR_ZONE_3_CEIL:
            case PWR_ZONE_4_CEIL:
            case PWR_ZONE_5_CEIL:
            case PWR_ZONE_6_CEIL:
            case PWR_ZONE_7_CEIL:
            case TARGET_DAILY_CALORIES:
            case TARGET_WEEKLY_CALORIES:
            case TARGET_WEEKLY_ACTIVE_TIME: {
                e.uint16((Integer) value);
                break;
            }

            case TARGET_DAILY_DISTANCE:
            case TARGET_DAILY_STEPS:
            case TARGET_WEEKLY_DISTANCE:
            case TARGET_WEEKLY_STEPS: {
                // The cast unboxes the Integer before it is written as an unsigned 32-bit field.
                e.uint32((int) value);
                break;
            }
            case AUTO_UPLOAD_MASK: {
                // The bytes are written raw with no length, because the decoder takes everything
                // that remains.
                e.bytes((byte[]) value);
                break;
            }
        }

        return e.toByteArray();
    }

    public static void encodeToCruxPrefs(@NonNull CruxPrefs compCfgPrefs, @NonNull BoltCfg.BCompCfg compCfg,
                                         @NonNull Object value) {
        // Each case writes one key, the setting code, and returns, in the form decodeFromCruxPrefs
        // expects.
        final int compCfgCode = compCfg.getCode();

        switch (compCfg) {
            case BOLT_TIME: {
                TimeInstant timeInstant = (TimeInstant) value;
                // Times and locales are stored as text through the same helpers as the wire form,
                // so the read side parses them back.
                compCfgPrefs.putStr(compCfgCode, BCfgPacketUtils.encodeTime_yyyyMMddHHmmss(timeInstant));
                return;
            }
            case DOB: {
                TimeInstant timeInstant = (TimeInstant) value;
                compCfgPrefs.putStr(compCfgCode, BCfgPacketUtils.encodeTime_yyyyMMdd(timeInstant));
                return;
            }
            case TIME_FMT: {
                compCfgPrefs.putStr(compCfgCode, (String)value);
                return;
            }
            case BOLT_TIME_ZONE: {
                TimeZone timeZone = (TimeZone) value;
                int timeZoneIndex = BCfgPacketUtils.getTimeZoneIndex(timeZone);
                // The zone is stored as its table index, not as an ID string.
                compCfgPrefs.putInt16(compCfgCode, timeZoneIndex);
                return;
            }
            case BOLT_TIME_INFO: {
                // A fresh Encoder holds only the time-info fields with no opcode, so
                // decodeFromCruxPrefs can decode the bytes directly.
                Encoder e = new Encoder();
                BoltCfg.BBoltTimeInfo bBoltTimeInfo = (BoltCfg.BBoltTimeInfo)value;
                BCfgPacketUtils.encodeBBoltTimeInfo(e, bBoltTimeInfo);
                compCfgPrefs.putBytes(compCfgCode, e.toByteArray());
                return;
            }
            case LIFESTYLE: {
                compCfgPrefs.putInt8(compCfgCode, (Integer) value);
                return;
            }
            case LOCALE: {
                Locale locale = (Locale) value;
                compCfgPrefs.putStr(compCfgCode, BCfgPacketUtils.encodeLocale(locale));
                return;
            }

            case SPD_ZONE_1_CEIL:
            case SPD_ZONE_2_CEIL:
            case SPD_ZONE_3_CEIL:
            case SPD_ZONE_4_CEIL: {
                compCfgPrefs.putFloat(compCfgCode, (Float) value);
                return;
            }

            case MALE:
            case METRIC_SPEED_DISTANCE:
            case METRIC_ELEVATION:
            case METRIC_TEMPERATURE:
            case METRIC_WEIGHT: {
                compCfgPrefs.putBool(compCfgCode, (Boolean)value);
                return;
            }

            case LOG_LEVEL:
            case HEIGHT_CM:
            case HR_MAX:
            case HR_RESTING:
            case HR_ZONE_1_CEIL:
            case HR_ZONE_2_CEIL:
            case HR_ZONE_3_CEIL:
            case HR_ZONE_4_CEIL:
            case HR_BURN_RATE:
            case HR_BURST_RATE:
            case PHONE_BATTERY:
            case PWR_ZONE_COUNT:
            case FIRST_DAY_OF_WEEK:
            case USER_PROFILE: {
                compCfgPrefs.putInt8(compCfgCode, (Integer) value);
                return;
            }

            case POWER_FTP:
            case WEIGHT_HG:
            case PWR_ZONE_1_CEIL:
            case PWR_ZONE_2_CEIL:
            case PWR_ZONE_3_CEIL:
            case PWR_ZONE_4_CEIL:
            case PWR_ZONE_5_CEIL:
            case PWR_ZONE_6_CEIL:
            case PWR_ZONE_7_CEIL:
            case TARGET_DAILY_CALORIES:
            case TARGET_WEEKLY_CALORIES:
            case TARGET_WEEKLY_ACTIVE_TIME: {
                compCfgPrefs.putInt16(compCfgCode, (Integer) value);
                return;
            }

            case TARGET_DAILY_DISTANCE:
            case TARGET_DAILY_STEPS:
            case TARGET_WEEKLY_DISTANCE:
            case TARGET_WEEKLY_STEPS: {
                compCfgPrefs.putInt32(compCfgCode, (Integer)value);
                return;
            }

            case AUTO_UPLOAD_MASK: {
                compCfgPrefs.putBytes(compCfgCode, (byte[])value);
                return;
            }

        }

        // Reached only when no case matched, and in that case nothing is stored.
        Logger.assert_(compCfg);
    }
}
