/*
 * Decodes the two events that report the results of fetching upload issues. One is a completion
 * event carrying a one-byte fetch result. The other is an issue event carrying one issue's
 * location, type, level and optional limits. The constructor gets the event code from
 * GCUDCPE_Packet.create and stores a packet type from UploadIssuesPacketType; for issue events it
 * passes the remaining bytes to the nested UploadIssue, which decodes them with its own Decoder
 * and exposes them through FEUploadItemIssue. The private helpers map wire codes to
 * FEUserDataControlPoint enums and return null for unknown codes, which the callers turn into
 * PacketDecodingError.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.util.SparseArray;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A class representing a "UploadFetchIssuePacket", "UploadIssuesFetchingCompletePacket"
 * received from the Gym
 *
 */
public class GCUDCPE_UploadIssuesPacket extends GCUDCPE_Packet {

    ////////////////////////////////////////////////////////////////////////////
    // Public enums
    ////////////////////////////////////////////////////////////////////////////

    public static class UploadIssuesPacketType {

        /**
         * COMPLETE_SUCCESS and COMPLETE_FAIL match the fetch result bytes 0 and 1 of a completion
         * event. ISSUE is assigned locally to issue events and is rejected when it arrives as a
         * fetch result.
         */
        public static final int COMPLETE_SUCCESS = 0;
        public static final int COMPLETE_FAIL = 1;
        public static final int ISSUE = 2;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({COMPLETE_SUCCESS, COMPLETE_FAIL, ISSUE})
        public @interface UploadIssuesPacketTypeEnum {}
    }

    /**
     * Wire codes of the optional additional-info byte after an issue. Each code fixes how many
     * bytes follow: none for NULL, 4 for MIN_VAL or MAX_VAL, 8 for VAL_RANGE, 2 for MIN_LEN or
     * MAX_LEN, and 4 for LEN_RANGE.
     */
    public enum UploadIssueAdditionalInfoType {
        NULL(0),
        MIN_VAL(1),
        MAX_VAL(2),
        VAL_RANGE(3),
        MIN_LEN(4),
        MAX_LEN(5),
        LEN_RANGE(6);

        private final int code;

        /**
         * Filled once by the static block below, so fromCode finds a constant by its wire code
         * without looping over values().
         */
        @NonNull private static SparseArray<UploadIssueAdditionalInfoType> CODE_LOOKUP = new SparseArray<>();

        static {
            for (UploadIssueAdditionalInfoType val : UploadIssueAdditionalInfoType.values()) {
                // A reused code throws AssertionError during class initialisation, so adding a
                // constant with a duplicate code fails the first time the enum is used.
                if (CODE_LOOKUP.indexOfKey(val.code) >= 0) {
                    throw new AssertionError("Non unique code " + val.code);
                } else {
                    CODE_LOOKUP.put(val.code, val);
                }
            }
        }

        UploadIssueAdditionalInfoType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for a code that has no constant, for example 7, and the issue decoder turns
         * that null into PacketDecodingError.
         */
        @Nullable
        static public UploadIssueAdditionalInfoType fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // FEUploadItemIssue implementation
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Helper class to decode issue
     *
     */
    static private class UploadIssue implements FEUserDataControlPoint.FEUploadItemIssue {

        @NonNull
        private final FEUserDataControlPoint.FEUploadIssueType uploadIssueType;

        @NonNull
        private final FEUserDataControlPoint.FEUploadIssueTypeSimple uploadIssueTypeSimple;

        @NonNull private final FEUserDataControlPoint.FEIssueLevel issueLevel;

        /**
         * Item index and item length as read from the wire: an unsigned 16-bit value (0 to 65535)
         * and an unsigned 8-bit value (0 to 255).
         */
        private final int issueLocationDataIndex;
        private final int issueLocationDataLength;
        /**
         * Each stays null unless the additional-info type supplies it. The value limits are whole
         * units after dividing by 1000; the length limits are stored as received.
         */
        @Nullable private final Integer additionalInfoMinimumValue;
        @Nullable private final Integer additionalInfoMaximumValue;
        @Nullable private final Integer additionalInfoMinimumLength;
        @Nullable private final Integer additionalInfoMaximumLength;

        /**
         * Reads the fields in wire order: the 2-byte index, the 1-byte length, the 1-byte type,
         * the 1-byte level, and then optional additional info. Changing the order of the reads
         * would shift every later field.
         */
        public UploadIssue(@NonNull byte[] data) throws PacketDecodingError {
            Decoder decoder = new Decoder(data);
            issueLocationDataIndex = decoder.uint16();
            issueLocationDataLength = decoder.uint8();

            int uploadIssueTypeCode = decoder.uint8();
            // An unlisted type code such as 0x03 gives null here and stops decoding with
            // PacketDecodingError.
            FEUserDataControlPoint.FEUploadIssueType nullUploadIssueType = decodeUploadIssueType(uploadIssueTypeCode);
            if (nullUploadIssueType == null) {
                throw new Packet.PacketDecodingError("GCUDCPE_UploadIssuesPacket incorrect uploadIssueTypeCode " + uploadIssueTypeCode);
            }

            uploadIssueType = nullUploadIssueType;

            // The simple category comes from the numeric range of the code, not from the detailed
            // type. For example, 0x23 is 35, which lies in 31 to 50 and so gives INVALID_VALUE,
            // while the detailed type is INVALID_VALUE_MUST_BE_POSITIVE_INTEGER. Code 0 matches no
            // range and stays NO_ISSUE.
            FEUserDataControlPoint.FEUploadIssueTypeSimple simpleNullUploadIssueType = FEUserDataControlPoint.FEUploadIssueTypeSimple.NO_ISSUE;
            if (1 <= uploadIssueTypeCode && uploadIssueTypeCode <= 10) {
                simpleNullUploadIssueType = FEUserDataControlPoint.FEUploadIssueTypeSimple.UNEXPECTED_NOT_PERMITTED;
            } else if (11 <= uploadIssueTypeCode && uploadIssueTypeCode <= 20) {
                simpleNullUploadIssueType = FEUserDataControlPoint.FEUploadIssueTypeSimple.MISSING_ITEM;
            } else if (21 <= uploadIssueTypeCode && uploadIssueTypeCode <= 30) {
                simpleNullUploadIssueType = FEUserDataControlPoint.FEUploadIssueTypeSimple.UNRECOGNIZED_PARAMETER_OR_SYNTAX;
            } else if (31 <= uploadIssueTypeCode && uploadIssueTypeCode <= 50) {
                simpleNullUploadIssueType = FEUserDataControlPoint.FEUploadIssueTypeSimple.INVALID_VALUE;
            } else if (51 <= uploadIssueTypeCode && uploadIssueTypeCode <= 60) {
                simpleNullUploadIssueType = FEUserDataControlPoint.FEUploadIssueTypeSimple.INVALID_LENGTH_OR_COUNT;
            }

            uploadIssueTypeSimple = simpleNullUploadIssueType;

            // The level byte must be 0 (WARNING) or 1 (FATAL); any other value throws.
            int issueLevelCode = decoder.uint8();
            FEUserDataControlPoint.FEIssueLevel nullIssueLevel = decodeFEIssueLevel(issueLevelCode);
            if (nullIssueLevel == null) {
                throw new Packet.PacketDecodingError("GCUDCPE_UploadIssuesPacket incorrect issueLevelCode " + issueLevelCode);
            }
            issueLevel = nullIssueLevel;

            Integer nullAdditionalInfoMinimumValue = null;
            Integer nullAdditionalInfoMaximumValue = null;
            Integer nullAdditionalInfoMinimumLength = null;
            Integer nullAdditionalInfoMaximumLength = null;

            // Additional info is optional. When no bytes follow the five fixed bytes, all four
            // limits stay null.
            if (decoder.remaining() > 0) {
                int additionalInfoCode = decoder.uint8();
                UploadIssueAdditionalInfoType additionalInfo = UploadIssueAdditionalInfoType.fromCode(additionalInfoCode);

                if (additionalInfo == null) {
                    throw new Packet.PacketDecodingError("GCUDCPE_UploadIssuesPacket incorrect additionalInfo " + additionalInfoCode);
                } else {
                    // Each branch reads only the bytes its type needs, and NULL reads none.
                    switch (additionalInfo) {
                        case NULL:
                            break;
                        case MIN_VAL:
                            // The unsigned 32-bit value is divided by 1000 with integer division
                            // before the cast, so 2500 becomes 2. The largest possible result,
                            // 4294967, fits in an int.
                            nullAdditionalInfoMinimumValue = (int) (decoder.uint32() / 1000);
                            break;
                        case MAX_VAL:
                            nullAdditionalInfoMaximumValue = (int) (decoder.uint32() / 1000);
                            break;
                        case VAL_RANGE:
                            // The minimum is read before the maximum, matching the wire order.
                            nullAdditionalInfoMinimumValue = (int) (decoder.uint32() / 1000);
                            nullAdditionalInfoMaximumValue = (int) (decoder.uint32() / 1000);
                            break;
                        case MIN_LEN:
                            // Length limits are 16-bit and are stored without scaling.
                            nullAdditionalInfoMinimumLength = decoder.uint16();
                            break;
                        case MAX_LEN:
                            nullAdditionalInfoMaximumLength = decoder.uint16();
                            break;
                        case LEN_RANGE:
                            nullAdditionalInfoMinimumLength = decoder.uint16();
                            nullAdditionalInfoMaximumLength = decoder.uint16();
                            break;
                    }
                }
            }

            additionalInfoMinimumValue = nullAdditionalInfoMinimumValue;
            additionalInfoMaximumValue = nullAdditionalInfoMaximumValue;
            additionalInfoMinimumLength = nullAdditionalInfoMinimumLength;
            additionalInfoMaximumLength = nullAdditionalInfoMaximumLength;


//            5 bytes      : Issue Location (2 bytes index for item, 1 byte length for item, 1 byte upload issue type, and 1 byte issue level)
//            1 or 0 bytes : Issue Additional Info: (1 byte: Additional Info Type followed by the required bytes)
//            (0x00: Null, -           0x01: MinimumValue, 4 bytes value, - 0x02: MaximumValue, 4 bytes value,
//            -          0x03: Minimum and Maximum Value, 8 bytes values, - 0x04: MinimumLength, 2 bytes value,
//            - 0x05: MaximumLength, 2 bytes value, - 0x06: Minimum and Maximum Length, 4 bytes values)
        }

        @NonNull
        @Override
        public FEUserDataControlPoint.FEUploadIssueType getUploadIssueType() {
            return uploadIssueType;
        }

        @NonNull
        @Override
        public FEUserDataControlPoint.FEUploadIssueTypeSimple getUploadIssueTypeSimple() {
            return uploadIssueTypeSimple;
        }

        @NonNull
        @Override
        public FEUserDataControlPoint.FEIssueLevel getIssueLevel() {
            return issueLevel;
        }

        @Override
        public int getIssueLocationDataIndex() {
            return issueLocationDataIndex;
        }

        @Override
        public int getIssueLocationDataLength() {
            return issueLocationDataLength;
        }

        @Nullable
        @Override
        public Integer getAdditionalInfoMinimumValue() {
            return additionalInfoMinimumValue;
        }

        @Nullable
        @Override
        public Integer getAdditionalInfoMaximumValue() {
            return additionalInfoMaximumValue;
        }

        @Nullable
        @Override
        public Integer getAdditionalInfoMinimumLength() {
            return additionalInfoMinimumLength;
        }

        @Nullable
        @Override
        public Integer getAdditionalInfoMaximumLength() {
            return additionalInfoMaximumLength;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////////////////

    private final int eventCode;

    // Issue index and issue are only set for uCode = 0x29 - UploadFetchIssuePacket
        private final int mIssueIndex;
        private final int mUploadIssuesPacketType;

        @Nullable
        private final FEUserDataControlPoint.FEUploadItemIssue mFEUploadItemIssue;

    ////////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////////

    public GCUDCPE_UploadIssuesPacket(@NonNull Decoder decoder, int eventCode) throws Packet.PacketDecodingError {
        super(Packet.Type.GCUDCPE_UploadIssuesPacket);

        this.eventCode = eventCode;

        // Defaults kept by completion events: an issue index of -1 and no issue object.
        int issueIndex = -1;
        // Stays null until a case below fixes the packet type; the check after the switch relies
        // on this.
        Integer nullUploadIssuesPacketType = null;

        FEUserDataControlPoint.FEUploadItemIssue nullFEUploadItemIssue = null;

        switch (this.eventCode) {
            // These codes belong to the other event packet classes and are rejected here.
            case GCUDCPE_Packet.GCUDCP_EventCode.NONE:
            case GCUDCPE_Packet.GCUDCP_EventCode.USER_INFO_IN_EFFECT_EVENT:
            case GCUDCPE_Packet.GCUDCP_EventCode.UPLOAD_ERROR:
            case GCUDCPE_Packet.GCUDCP_EventCode.UPLOAD_PROCESSING_FINISHED:
            case GCUDCPE_Packet.GCUDCP_EventCode.UPLOAD_ITEM_PROCESSING_PROGRESS:
                throw new Packet.PacketDecodingError("GCUDCPE_UploadIssuesPacket unexpected eventCode " + eventCode);
            case GCUDCPE_Packet.GCUDCP_EventCode.UPLOAD_ISSUE_FETCHING_COMPLETE:
                // 1 byte  : Fetch Error Code (0x00: Success, 0x01: Failure)
                int fetchErrorCode = decoder.uint8();
                // The fetch result byte is stored as the packet type, so 0 becomes
                // COMPLETE_SUCCESS and 1 becomes COMPLETE_FAIL.
                nullUploadIssuesPacketType = fetchErrorCode;

                // The Integer is unboxed for this comparison. Only the value 2 is rejected,
                // because it would read as ISSUE; any other value is stored unchanged.
                if (nullUploadIssuesPacketType == UploadIssuesPacketType.ISSUE) {
                    throw new Packet.PacketDecodingError("GCUDCPE_UploadIssuesPacket invalid fetchErrorCode " + fetchErrorCode);
                }
                break;
            case GCUDCPE_Packet.GCUDCP_EventCode.UPLOAD_ISSUE_FETCHED:
            /*
            1 byte  : Issue Index (0-based index of the issue being provided)
            N bytes : Issue Data:
            5 bytes      : Issue Location (2 bytes index for item, 1 byte length for item, 1 byte upload issue type, and 1 byte issue level)
            1 or 0 bytes : Issue Additional Info: (1 byte: Additional Info Type followed by the required bytes)
            (0x00: Null, -           0x01: MinimumValue, 4 bytes value, - 0x02: MaximumValue, 4 bytes value,
            -          0x03: Minimum and Maximum Value, 8 bytes values, - 0x04: MinimumLength, 2 bytes value,
            - 0x05: MaximumLength, 2 bytes value, - 0x06: Minimum and Maximum Length, 4 bytes values)
             */

                issueIndex = decoder.uint8();
                // The rest of the packet is the issue data, which UploadIssue decodes from its
                // start with its own Decoder. Any PacketDecodingError from it makes the whole
                // packet fail.
                byte[] uploadIssue = decoder.copyRemaining();
                nullUploadIssuesPacketType = UploadIssuesPacketType.ISSUE;
                nullFEUploadItemIssue = new UploadIssue(uploadIssue);
                break;
            // Reached by codes outside the seven known constants. It leaves the packet type null,
            // so the check below throws.
            default:
                break;
        }

        // Guarantees that every constructed packet has a type, since the final fields are set only
        // after this point.
        if (nullUploadIssuesPacketType == null) {
            throw new Packet.PacketDecodingError("GCUDCPE_UploadIssuesPacket invalid UploadIssuesPacketTypeEnum");
        }

        mIssueIndex = issueIndex;
        mUploadIssuesPacketType = nullUploadIssuesPacketType;
        mFEUploadItemIssue = nullFEUploadItemIssue;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Public API
    ////////////////////////////////////////////////////////////////////////////

    public int getEventCode() {
        return eventCode;
    }

    /**
     * -1 for completion events; for issue events, the 0-based index read from the wire.
     */
    public int getIssueIndex() {
        return mIssueIndex;
    }

    /**
     * One of the UploadIssuesPacketType constants: ISSUE for issue events, or the fetch result
     * byte for completion events.
     */
    public int getUploadIssuesPacketType() {
        return mUploadIssuesPacketType;
    }

    /**
     * Null for completion events; set for every issue event that decoded.
     */
    @Nullable
    public FEUserDataControlPoint.FEUploadItemIssue getUploadItemIssue() {
        return mFEUploadItemIssue;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Convenience methods
    ////////////////////////////////////////////////////////////////////////////

    @Nullable
    private static FEUserDataControlPoint.FEIssueLevel decodeFEIssueLevel(int level) {
        // Maps the level byte to a FEIssueLevel; any value other than 0 or 1 yields null.
        FEUserDataControlPoint.FEIssueLevel nullIssueLevel = null;
        switch (level) {
            case 0:
                nullIssueLevel = FEUserDataControlPoint.FEIssueLevel.WARNING;
                break;
            case 1:
                nullIssueLevel = FEUserDataControlPoint.FEIssueLevel.FATAL;
                break;
        }

        return  nullIssueLevel;
    }

    @Nullable
    private static FEUserDataControlPoint.FEUploadIssueType decodeUploadIssueType(int type) {
        // Only the listed codes map to a type. Gaps between the groups, such as 0x03 to 0x0A or
        // 0x19 to 0x1E, yield null, which makes UploadIssue throw.
        FEUserDataControlPoint.FEUploadIssueType nullUploadIssueType = null;

        switch(type) {
            case 0x00: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.NO_ISSUE; break;
            case 0x01: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.UNEXPECTED_OR_NOT_PERMITTED; break;
            case 0x02: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.ITEM_NOT_PERMITTED; break;
            case 0x0B: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.MISSING_ITEM; break;
            case 0x0C: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.UNTERMINATED_ITEM_OR_ARRAY; break;
            case 0x0D: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.REQUIRED_ITEM_MISSING; break;
            case 0x15: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.UNRECOGNIZED_PARAMETER_OR_SYNTAX; break;
            case 0x16: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.UNRECOGNIZED_PARAMETER; break;
            case 0x17: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.UNRECOGNIZED_SYNTAX; break;
            case 0x18: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.UNRECOGNIZED_UNABLE_TO_PARSE_VALUE; break;
            case 0x1F: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE; break;
            case 0x20: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE_MUST_NOT_BE_ZERO; break;
            case 0x21: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE_MUST_NOT_BE_NULL; break;
            case 0x22: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE_MUST_BE_INTEGER; break;
            case 0x23: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE_MUST_BE_POSITIVE_INTEGER; break;
            case 0x24: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE_MUST_BE_NUMBER; break;
            case 0x25: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE_MUST_BE_POSITIVE_NUMBER; break;
            case 0x26: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE_MUST_BE_ASCII_STRING; break;
            case 0x27: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE_UTF8_STRING; break;
            case 0x28: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE_OUT_OF_RANGE; break;
            case 0x33: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.INVALID_LENGTH_OR_COUNT; break;
            case 0x34: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.INVALID_LENGTH_OR_COUNT_FOR_ARRAY; break;
            case 0x35: nullUploadIssueType = FEUserDataControlPoint.FEUploadIssueType.INVALID_LENGTH_OR_COUNT_FOR_STRING; break;
        }

        return nullUploadIssueType;
    }

    @Nullable
    private static FEUserDataControlPoint.FEUploadIssueTypeSimple decodeUploadIssueTypeSimple(int type) {
        FEUserDataControlPoint.FEUploadIssueTypeSimple nullUploadIssueTypeSimple = null;

        switch(type) {
            case 0x00: nullUploadIssueTypeSimple = FEUserDataControlPoint.FEUploadIssueTypeSimple.NO_ISSUE; break;
            case 0x01: nullUploadIssueTypeSimple = FEUserDataControlPoint.FEUploadIssueTypeSimple.UNEXPECTED_NOT_PERMITTED; break;
            case 0x0B: nullUploadIssueTypeSimple = FEUserDataControlPoint.FEUploadIssueTypeSimple.MISSING_ITEM; break;
            case 0x15: nullUploadIssueTypeSimple = FEUserDataControlPoint.FEUploadIssueTypeSimple.UNRECOGNIZED_PARAMETER_OR_SYNTAX; break;
            case 0x1F: nullUploadIssueTypeSimple = FEUserDataControlPoint.FEUploadIssueTypeSimple.INVALID_VALUE; break;
            case 0x33: nullUploadIssueTypeSimple = FEUserDataControlPoint.FEUploadIssueTypeSimple.INVALID_LENGTH_OR_COUNT; break;
        }

        return nullUploadIssueTypeSimple;
    }
}
