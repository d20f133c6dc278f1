package com.ralrevio.connector.capabilities.fitequip;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.util.gymconn.GymConnUserData;

import java.util.Collection;
import java.util.List;

/**
 * The FEUserDataControlPoint capability.
 */
public interface FEUserDataControlPoint extends Capability {

    /**
     * A simplification of {@link FEUploadIssueType}.
     */
    public enum FEUploadIssueTypeSimple {

        NO_ISSUE,

        UNEXPECTED_NOT_PERMITTED,

        MISSING_ITEM,

        UNRECOGNIZED_PARAMETER_OR_SYNTAX,

        INVALID_VALUE,

        INVALID_LENGTH_OR_COUNT
    }

    public enum FEIssueLevel {

        WARNING,

        FATAL
    }

    public enum FEUploadIssueType {

        NO_ISSUE,

        UNEXPECTED_OR_NOT_PERMITTED,

        ITEM_NOT_PERMITTED,

        MISSING_ITEM,

        UNTERMINATED_ITEM_OR_ARRAY,

        REQUIRED_ITEM_MISSING,

        UNRECOGNIZED_PARAMETER_OR_SYNTAX,

        UNRECOGNIZED_PARAMETER,

        UNRECOGNIZED_SYNTAX,

        UNRECOGNIZED_UNABLE_TO_PARSE_VALUE,

        INVALID_VALUE,

        INVALID_VALUE_MUST_NOT_BE_ZERO,

        INVALID_VALUE_MUST_NOT_BE_NULL,

        INVALID_VALUE_MUST_BE_INTEGER,

        INVALID_VALUE_MUST_BE_POSITIVE_INTEGER,

        INVALID_VALUE_MUST_BE_NUMBER,

        INVALID_VALUE_MUST_BE_POSITIVE_NUMBER,

        INVALID_VALUE_MUST_BE_ASCII_STRING,

        INVALID_VALUE_UTF8_STRING,

        INVALID_VALUE_OUT_OF_RANGE,

        INVALID_LENGTH_OR_COUNT,

        INVALID_LENGTH_OR_COUNT_FOR_ARRAY,

        INVALID_LENGTH_OR_COUNT_FOR_STRING;

    }

    /**
     * Raw upload bytes, together with the vendor, item type and format ID that describe them.
     */
    public interface FEUploadItem {

        @NonNull
        public byte[] getUploadData();

        @NonNull
        public FEVendor getVendor();

        @NonNull
        public FEItemType getItemType();

        /**
         * @return the item format ID.
         */
        public byte getItemFormatID();
    }

    /**
     * Interface to describe an issue identified during upload.
     */
    public interface FEUploadItemIssue {

        @NonNull
        public FEIssueLevel getIssueLevel();

        @NonNull
        public FEUploadIssueType getUploadIssueType();

        @NonNull
        public FEUploadIssueTypeSimple getUploadIssueTypeSimple();

        /**
         * Index and length locate the issue within the uploaded data.
         */
        public int getIssueLocationDataIndex();

        public int getIssueLocationDataLength();

        //
        // Optional methods
        //

        /**
         * @return the minimum value allowed by this issue, or null if not used
         */
        @Nullable
        public Integer getAdditionalInfoMinimumValue();

        /**
         * @return the maximum value allowed by this issue, or null if not used
         */
        @Nullable
        public Integer getAdditionalInfoMaximumValue();

        /**
         * @return the minimum length allowed by this issue, or null if not used
         */
        @Nullable
        public Integer getAdditionalInfoMinimumLength();

        /**
         * @return the maximum length allowed by this issue, or null if not used
         */
        @Nullable
        public Integer getAdditionalInfoMaximumLength();
    }

    /**
     * Vendor codes span 16 bits. NULL is a real constant with code 0x0000 and is distinct from a
     * null return.
     */
    public enum FEVendor {

        NULL(0x0000),

        WAHOO_FITNESS(0x0001),

        STAR_TRAC(0x0101),

        STAIRMASTER(0x0102),
        ;

        @NonNull
        public static final FEVendor[] VALUES = FEVendor.values();

        /**
         * Initialized here, above the static block, so the map exists before the block fills it.
         * Keep the declaration above the block.
         */
        @NonNull
        private static SparseArray<FEVendor> CODE_LOOKUP = new SparseArray<FEVendor>();

        static {
            // A duplicate code throws during class initialization, which makes the whole enum
            // unusable. Two constants can therefore never share a code, and fromCode stays
            // unambiguous.
            for (final FEVendor val : VALUES) {
                if (CODE_LOOKUP.indexOfKey(val.code) >= 0) {
                    throw new AssertionError("Non unique code " + val.code);
                } else {
                    CODE_LOOKUP.put(val.code, val);
                }
            }
        }

        private final int code;

        private FEVendor(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Unknown codes return null, not NULL. This differs from the fromCode methods that fall
         * back to UNKNOWN.
         */
        @Nullable
        public static FEVendor fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    public enum FEItemType {

        NULL(0x0000),

        WORKOUT_PROGRAM(0x0001),
        ;

        @NonNull
        public static final FEItemType[] VALUES = FEItemType.values();

        @NonNull
        private static SparseArray<FEItemType> CODE_LOOKUP = new SparseArray<FEItemType>();

        static {
            // Same uniqueness check as FEVendor: a duplicate code fails class initialization.
            for (final FEItemType val : VALUES) {
                if (CODE_LOOKUP.indexOfKey(val.code) >= 0) {
                    throw new AssertionError("Non unique code " + val.code);
                } else {
                    CODE_LOOKUP.put(val.code, val);
                }
            }
        }

        private final int code;

        private FEItemType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static FEItemType fromCode(int code) {
            // Unknown codes return null. fromCode(0x0000) returns the NULL constant.
            return CODE_LOOKUP.get(code);
        }
    }

    /**
     * The result of an FE Upload action.
     */
    public enum FEResult {

        SUCCESS,

        FAILED,

        /**
         * another operation is executing
         */
        BUSY,

        /**
         * the user has canceled their previous request(s)
         */
        USER_CANCELED,

        /**
         * unable to send packets
         */
        UNABLE_TO_SEND,

        REJECTED,

        TIMEOUT,

        DEVICE_CONNECTION_LOST;

        /**
         * Only SUCCESS counts. FAILED, BUSY, REJECTED, TIMEOUT and the other values are all
         * failures.
         */
        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }

    /**
     * Callbacks used to report the results of the FEUserDataControlPoint requests.
     */
    public interface Listener {

        /**
         * Callback used to report the result of {@link #sendUserData(Weight, Integer, GymConnUserData.FEGender, String)}.
         */
        public void onSendUserDataResult(@NonNull FEResult result);

        /**
         * Callback used if the device signals that user data is already in effect.
         */
        public void onUserDataInEffect();

        /**
         * Callback used to report the result of {@link #sendGetSupportedWorkouts()}.
         *
         * @param result    the supported result
         * @param vendor    the vendor, or null
         * @param workouts  the supported workouts, or null
         */
        public void onGetSupportedWorkoutsResult(
                @NonNull FEResult result,
                @Nullable FEVendor vendor,
                @Nullable List<Integer> workouts);

        /**
         * Callback used to report the progress of {@link #sendGetIssues()}.
         *
         * @param percentProgress the progress in percent
         */
        public void onGetIssuesProgress(int percentProgress);

        /**
         * Callback used to report the result of {@link #sendGetIssues()}.
         */
        public void onGetIssuesResult(
                @NonNull FEResult result,
                @NonNull Collection<FEUploadItemIssue> issues);

        /**
         * Progress of sendUploadItem, given in percent.
         */
        public void onSendUploadItemProgress(int progressPercent);

        /**
         * Callback used to report the result of {@link #sendUploadItem(FEUploadItem)}.
         */
        public void onSendUploadItemResult(
                @NonNull FEResult result,
                @NonNull FEUploadItem uploadItem);
    }

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    /**
     * Cancels a pending sendUserData.
     */
    public void cancelSendUserData();

    /**
     * Every field is nullable, so any subset of them can be sent. The returned FEResult is
     * immediate; the final outcome arrives via onSendUserDataResult.
     */
    @NonNull
    public FEResult sendUserData(
            @Nullable Weight weight,
            @Nullable Integer age,
            @Nullable GymConnUserData.FEGender gender,
            @Nullable String name);

    /**
     * Requests the supported workouts; the result is reported via
     * {@link Listener#onGetSupportedWorkoutsResult(FEResult, FEVendor, List)}.
     */
    @NonNull
    FEResult sendGetSupportedWorkouts();

    /**
     * Cancels an in-progress sendGetIssues().
     */
    public void cancelGetIssues();

    /**
     * Progress arrives via onGetIssuesProgress and the outcome via onGetIssuesResult. The issue
     * collection there is never null.
     */
    @NonNull
    FEResult sendGetIssues();

    public void cancelSendUploadItem();

    /**
     * Progress arrives via onSendUploadItemProgress. The final callback passes back the same
     * upload item alongside the result.
     */
    @NonNull
    FEResult sendUploadItem(@NonNull FEUploadItem uploadItem);
}
