package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.util.PairNonNull;

import java.util.Collection;
import java.util.List;

/**
 * The underlying sensor can record activities.
 */
public interface ActivityDownload extends Capability {

    /** A single recorded activity sample */
    public interface ActivitySample {

        public int getCadenceRpm();

        public int getHeartrateBpm();

        public long getTimeMs();

        public boolean hasDoubleTap();

    }

    /** An activity summary */
    public interface ActivitySummary {

        /** The type of activity */
        @NonNull
        public ActivityType getActivityType();

        /** Average heartrate during activity or null */
        @Nullable
        public Rate getAvgHeartrate();

        /** Activity duration */
        @NonNull
        public TimePeriod getDuration();

        public int getMotionCount();

        /** Time activity recording starts */
        @NonNull
        public TimeInstant getStartTime();

    }

    /** An activity including samples */
    public interface Activity {

        /** Each and every sample */
        @NonNull
        public List<ActivitySample> getActivitySamples();

        /** The activity summary */
        @NonNull
        public ActivitySummary getActivitySummary();

    }

    /** Why an activity was closed */
    public enum ActivityCloseReason {

        /**
         * Constants are listed alphabetically, not by code, so ordinal() never matches the code.
         * Lookups go through the code field and must keep doing so.
         */
        FORCED(2),

        MODIFIED(3),

        NATURAL(1),

        SHUTDOWN(4),

        /** Unknown close reason */
        UNKNOWN(0);

        /**
         * The code must be unique across constants, because fromCode returns the first constant
         * whose code matches.
         */
        private final int code;

        private ActivityCloseReason(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * @param code The activity close reason code
         * @param onNull Returned when no activity close reason found
         * @return The corresponding {@link ActivityCloseReason} or onNull if not found
         */
        @NonNull
        public static ActivityCloseReason fromCode(int code, @NonNull ActivityCloseReason onNull) {
            // Gives onNull for any code without a constant. For example, fromCode(9, UNKNOWN)
            // yields UNKNOWN.
            ActivityCloseReason val = fromCode(code);
            return (val != null) ? val : onNull;
        }

        /**
         * @param code The activity close reason code
         * @return The corresponding {@link ActivityCloseReason} or null if not found
         */
        @Nullable
        public static ActivityCloseReason fromCode(int code) {
            // This is a linear scan in declaration order. A code with no constant returns null
            // rather than UNKNOWN; only code 0 maps to UNKNOWN.
            for (ActivityCloseReason s : VALUES) {
                if (s.code == code) {
                    return s;
                }
            }
            return null;
        }

        /**
         * Cached because values() builds a new array on each call, and fromCode scans this array
         * on every lookup.
         */
        @NonNull
        public static final ActivityCloseReason[] VALUES = ActivityCloseReason.values();
    }

    /** The result of a download-activity request */
    public enum ActivityDownloadResult {

        /** Activity download already in progress */
        ACTIVITY_DOWNLOAD_IN_PROGRESS,

        /** Another request is currently in progress */
        BUSY,

        /** The connection raised an exception */
        CONNECTION_ERROR,

        /** Error decoding response */
        DECODING_ERROR,

        /** The device has reported an error */
        DEVICE_ERROR,

        /** Additional responses received after earlier response */
        OUT_OF_SEQUENCE_ERROR,

        /** Download successful */
        SUCCESS,

        /** Activity summary download in progress */
        SUMMARY_DOWNLOAD_IN_PROGRESS,

        /** A timeout occurred waiting for device to respond */
        TIMEOUT,

        /** Received activity doesn't match earlier summary */
        UNEXPECTED_ACTIVITY,

        /** Message format not recognized */
        UNRECOGNIZED_FORMAT,

        /** User cancelled the download */
        USER_CANCELLED,

        /** Error of some kind */
        ERROR;

        /** @return true if result is success */
        public boolean success() {
            // Only SUCCESS counts. Every other constant is a failure here, including the two
            // IN_PROGRESS results.
            return this == SUCCESS;
        }
    }

    /** Did the sensor save an activity on close ? */
    public enum ActivitySaveState {

        /** Activity discarded because of its length */
        DISCARDED_LENGTH(1),

        /** Activity saved */
        SAVED(0);

        /**
         * The code must be unique, because fromCode returns the first constant whose code matches.
         */
        private final int code;

        private ActivitySaveState(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * @param code The activity save state code
         * @param onNull Returned when no activity save state found
         * @return The corresponding {@link ActivitySaveState} or onNull if not found
         */
        @NonNull
        public static ActivitySaveState fromCode(int code, @NonNull ActivitySaveState onNull) {
            // ActivitySaveState has no UNKNOWN constant, so this overload is the way to get a
            // non-null result for an unrecognised code.
            ActivitySaveState val = fromCode(code);
            return (val != null) ? val : onNull;
        }

        /**
         * @param code The activity save state code
         * @return The corresponding {@link ActivitySaveState} or null if not found
         */
        @Nullable
        public static ActivitySaveState fromCode(int code) {
            // Codes other than 0 and 1 return null.
            for (ActivitySaveState s : VALUES) {
                if (s.code == code) {
                    return s;
                }
            }
            return null;
        }

        /**
         * Cached so that each fromCode call scans one shared array instead of a new copy from
         * values().
         */
        @NonNull
        public static final ActivitySaveState[] VALUES = ActivitySaveState.values();
    }

    /** A callback triggered when the sensor emits activity download start and end events */
    public interface Listener {

        /**
         * The device has completed downloading an activity
         * 
         * @param activitySummary the recorded summary
         * @param activity the recorded activity
         */
        void onDownloadActivity(ActivitySummary activitySummary, Activity activity);

        /**
         * Progress of an activity download
         * 
         * @param activitySummary the summary of the activity being downloaded
         */
        void onDownloadActivityProgress(ActivitySummary activitySummary, int fraction,
                int numActivities);

        /**
         * Unlike onDownloadSummariesFailed, both arguments are marked non-null. The summary
         * identifies which activity failed.
         */
        void onDownloadActivityFailed(@NonNull ActivitySummary summary,
                @NonNull ActivityDownloadResult result);

        /**
         * The device has completed downloading a list of activity summaries
         * 
         * @param activitySummaries the recorded summaries
         */
        void onDownloadSummaries(Collection<ActivitySummary> activitySummaries);

        /**
         * Progress of an activity summaries download
         * 
         * @param percentProgress the download progress
         */
        void onDownloadSummariesProgress(int percentProgress);

        /**
         * The result is not annotated, so implementations should allow for null.
         */
        void onDownloadSummariesFailed(ActivityDownloadResult result);

        /**
         * The device has completed an activity (sent from a detector on the device)
         * 
         * @param reason why the activity was stopped
         * @param saveState did the device save the activity
         * @param timestamp activity end time
         */
        void onActivityEnded(TimeInstant timestamp, ActivityCloseReason reason,
                ActivitySaveState saveState);

        /**
         * The device has started an activity (sent from a detector on the device)
         * 
         * @param activitySummary the started activity
         */
        void onActivityStarted(ActivitySummary activitySummary);

        /**
         * The device has completed adding the request to the queue
         * 
         * @param success was the request added to the queue successfully
         */
        void onEraseActivities(boolean success);

        /**
         * The device has completed adding the request to the queue
         * 
         * @param success was the request added to the queue successfully
         * @param activitySummary the current activity summary
         */
        void onGetCurrentSummary(boolean success, @Nullable ActivitySummary activitySummary);

        /**
         * The device has completed adding the request to the queue
         * 
         * @param success was the request added to the queue successfully
         * @param activitySummary the current activity summary
         */
        void onStopCurrentActivity(boolean success, @Nullable ActivitySummary activitySummary);

        /**
         * The device has completed adding the request to the queue
         * 
         * @param success was the request added to the queue successfully
         */
        void onCancelDownload(boolean success);

    }

    /**
     * Install a listener to be notified upon download start and end events
     * 
     * @param listener to be notified upon download start and end events
     */
    void addListener(Listener listener);

    /**
     * Attempts to cancel an in progress activity download.
     * 
     * @return true if cancel request added to queue, false otherwise
     */
    public boolean cancelDownload();

    /**
     * Attempts to download the specified activities from the device.
     * 
     * @return {@link ActivityDownloadResult}
     */
    public @NonNull
    ActivityDownloadResult downloadActivities(Collection<ActivitySummary> activities);

    /**
     * Attempts to download the specified activity from the device.
     * 
     * @return {@link ActivityDownloadResult}
     */
    public ActivityDownloadResult downloadActivity(ActivitySummary activitySummary);

    /**
     * Attempts to download the current activity summaries recorded by the device.
     * 
     * @return {@link ActivityDownloadResult}
     */
    @NonNull
    public ActivityDownloadResult downloadSummaries();

    /**
     * If there is an activity in progress for a given sensor, the summary data
     * will be presented
     * 
     * @return the current activity summary or null
     */
    public @Nullable
    ActivitySummary getCurrentSummary();

    /**
     * Returns the current activity download progress.
     * 
     * @return pair of progress values or null if not available
     */
    @Nullable
    public PairNonNull<Integer, Integer> getDownloadActivitiesProgress();

    /**
     * Returns the current summary download progress.
     * 
     * @return the summary download progress
     */
    public int getDownloadSummariesProgress();

    /** @return true if the capability is performing any kind of download */
    boolean isDownloading();

    /** @return true if the capability is currently downloading activities */
    public boolean isDownloadingActivities();

    /** @return true if the capability is currently downloading summaries */
    public boolean isDownloadingSummaries();

    /**
     * Remove an activity listener
     * 
     * @param listener
     */
    void removeListener(Listener listener);

    /**
     * Attempts to erase activities from the device.
     * 
     * @return true if erase request added to queue, false otherwise
     */
    public boolean sendEraseActivities();

    /**
     * Returns whether the request was queued. Listener.onGetCurrentSummary carries a success flag
     * and a summary that may be null.
     */
    public boolean sendGetCurrentSummary();

    /**
     * Returns whether the request was queued. Listener.onStopCurrentActivity carries a success
     * flag and a summary that may be null.
     */
    public boolean sendStopCurrentActivity();

}
