package com.ralrevio.connector.capabilities;

import android.util.Pair;
import android.util.SparseArray;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

import java.util.Collection;
import java.util.List;

/**
 * Capability for pulling stored activities off a device. Commands return at once, and their
 * outcomes arrive later through Listener callbacks.
 */
public interface ActivityDownload extends Capability {
	
	/**
	 * Returned when a download is started and passed to the failure callbacks. Only SUCCESS means
	 * the step worked.
	 */
	public static enum ActivityDownloadResult {
		
		ACTIVITY_DOWNLOAD_IN_PROGRESS,
		
		BUSY,
		
		CONNECTION_ERROR,

		/// A summary was downloaded but an error occurred decoding it.
		DECODING_ERROR,

		/// The device encountered some other error.
		DEVICE_ERROR,

		/// An unexpected activity has been received.
		OUT_OF_SEQUENCE_ERROR,

		/// A download action was successful.
		SUCCESS,

		SUMMARY_DOWNLOAD_IN_PROGRESS,

		TIMEOUT,

		/// A summary was received but full activity download was not requested.
		UNEXPECTED_ACTIVITY,

		/// A summary was downloaded but the format was not recognised.
		UNRECOGNIZED_FORMAT,
		
		USER_CANCELLED;
		
		/**
		 * True only for SUCCESS, so BUSY and the in-progress values all count as not successful.
		 */
		public boolean success() {
			return this == ActivityDownloadResult.SUCCESS;
		}
	}
	
	/**
	 * Callbacks for the asynchronous results of the commands below.
	 */
	interface Listener {
		
		/// @param success - Whether or not the operation was successful
		void onStopCurrentActivity(boolean success, ActivitySummary activitySummary);
		
		/// @param success - Whether or not the operation was successful
		void onGetCurrentSummary(boolean success, ActivitySummary summary);
		
		void onActivityStarted(ActivitySummary summary) ;

		/**
		 * Reports the end of an activity with its close reason and whether it was saved or
		 * discarded.
		 */
		void onActivityEnded(TimeInstant timestamp, ActivityCloseReason closeReason, ActivitySaveState activitySaveState) ;

		/// @param success - Whether or not the operation was successful
		void onEraseActivities(boolean success);

		/// Current number of summaries received so far.
		void onDownloadSummariesProgress(int progress) ;
		
		void onDownloadSummaries(Collection<ActivitySummary> summaries) ;

		/// Fires when a pending 'download logged summaries' call request fails.
		void onDownloadSummariesFailed(ActivityDownloadResult result) ;

		/// Current number of samples for the specified activity received so far.
		void onDownloadActivityProgress(ActivitySummary summary, int index, int totalCount) ;
		
		/**
		 * Delivers the finished activity together with the summary it was requested for.
		 */
		void onDownloadActivity(ActivitySummary summary, Activity activity) ;

		/// Fires when a pending 'download logged activity' call request fails.
		void onDownloadActivityFailed(ActivitySummary summary, ActivityDownloadResult result) ;
		
		/// Activity download cancellation result
		void onCancelDownload(boolean success);
	}

	void addListener(Listener listener);
	
	void removeListener(Listener listener);
	
	// ---------------------------------------------------------------------------------------------------
	// Device methods
	// ---------------------------------------------------------------------------------------------------
	
	/**
	 * Stop the current activity on the device.
	 * @return true if command sent
	 */
	public boolean sendStopCurrentActivity();

	/**
	 * Get the summary of the active (or last active) activity.
	 * @return true if command sent
	 * <br>Result via {@link Listener#onGetCurrentSummary(boolean, com.ralrevio.connector.capabilities.ActivityDownload.ActivitySummary)} 
	 */
	public boolean sendGetCurrentSummary();
	
	/**
	 * Download the summaries of the activities stored on the device.
	 * <br>Results via {@link Listener#onDownloadSummariesProgress(int)}
	 * {@link Listener#onDownloadSummaries(Collection)} {@link Listener#onDownloadSummariesFailed(ActivityDownloadResult)}
	 * 
	 * @return the result of starting the operation
	 */
	public ActivityDownloadResult downloadSummaries();
	
	/**
	 * Download the activities for a collection of summaries.
	 * @param activitySummaries
	 * <br>Results via {@link Listener#onActivityStarted(ActivitySummary)}
	 * {@link Listener#onDownloadActivityProgress(ActivitySummary, int, int)} 
	 * {@link Listener#onDownloadActivity(ActivitySummary, Activity)} {@link Listener#onCancelDownload(boolean)}  
	 * 
	 * @return the result of starting the operation
	 */
	public ActivityDownloadResult downloadActivities(Collection<ActivitySummary> activitySummaries) ;
	
	/**
	 * Download an activity given a summary.
	 * @param activitySummary
	 * <br>Results via {@link Listener#onActivityStarted(ActivitySummary)}
	 * {@link Listener#onDownloadActivityProgress(ActivitySummary, int, int)} 
	 * {@link Listener#onDownloadActivity(ActivitySummary, Activity)} {@link Listener#onCancelDownload(boolean)}  
	 * 
	 * @return the result of starting the operation
	 */
	public ActivityDownloadResult downloadActivity(ActivitySummary activitySummary) ;
	
	/**
	 * Cancel an activity download operation.
	 * <br>Result via {@link Listener#onCancelDownload(boolean)} 
	 * @return true if operation started
	 */
	public boolean cancelDownload();
	
	/**
	 * Clears activity memory of device.
	 * <br>Result via {@link Listener#onEraseActivities(boolean)}
	 * @return true if operation started
	 */
	public boolean sendEraseActivities();
	
	// ---------------------------------------------------------------------------------------------------
	// SaveActivity result notification methods
	// ---------------------------------------------------------------------------------------------------

	/**
	 * Gets progress of downloading a collection of summaries.
	 * @return The current number of summaries received so far.
	 */
	public int getDownloadSummariesProgress();

	/**
	 * Gets progress of downloading an activity.
	 * @return - A Pair of (index of last sample requested, total number of samples)
	 */
	public Pair<Integer,Integer> getDownloadActivitiesProgress();
	
	public ActivitySummary getCurrentSummary();

	// ---------------------------------------------------------------------------------------------------
	// SaveActivity result query methods
	// ---------------------------------------------------------------------------------------------------

	/**
	 * Returns true if in the process of downloading a collection of summaries.
	 * @return true if downloading summaries.
	 */
	public boolean isDownloadingSummaries();
	
	/**
	 * Returns true if in the process of downloading an activity.
	 * @return true if downloading an activity.
	 */
	public boolean isDownloadingActivities();

	/**
	 * Returns true if in the process of downloading a collection of activities or summaries.
	 * @return true if downloading anything.
	 */
	public boolean isDownloading();

	/**
	 * Save outcome carried as a one-byte code. The code is not the ordinal: SAVED is 0 although it
	 * is declared second.
	 */
	public enum ActivitySaveState {
		DISCARDED_LENGTH(1),
		SAVED(0),
		;

		private final byte code;

		private ActivitySaveState(int code) {
			// Codes 0 and 1 fit in a byte unchanged.
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * Returns null for any code without a constant, such as 2.
		 */
		public static ActivitySaveState fromCode(int code) {
			return byCode.get(code);
		}

		/**
		 * Lookup from code to constant, filled once in the static block below. This field must
		 * stay declared above that block.
		 */
		private static final SparseArray<ActivitySaveState> byCode = new SparseArray<ActivitySaveState>();

		static {
			// Enum constants are created before this static initializer runs, so the table is
			// filled here rather than in the constructor.
			for (ActivitySaveState activitySaveState : ActivitySaveState.values()) {
				// The byte code widens to an int key, which matches the int lookup in fromCode.
				byCode.put(activitySaveState.getCode(), activitySaveState);
			}
		}

	}
	
	
	
	// ---------------------------------------------------------------------------------------------------
	// Supporting types
	// ---------------------------------------------------------------------------------------------------

	public interface ActivitySummary {
		
		TimeInstant getStartTime();
		
		ActivityType getActivityType();
		
		TimePeriod getDuration();
		
		Rate getAvgHeartrate();
		
		int getMotionCount();
	}
	
	/**
	 * One sample point of a downloaded activity.
	 */
	public interface ActivitySample {
		long getTimeMs();
		
		int getHeartrateBpm();
		
		int getCadenceRpm();
		
		boolean hasDoubleTap();
	}
	
	/**
	 * One downloaded activity: its summary and its list of samples.
	 */
	public interface Activity {
		
		ActivitySummary getActivitySummary();
		
		List<ActivitySample> getActivitySamples();
	}

	/**
	 * Reason an activity was closed, as a one-byte code. Codes 0 to 4 are not in declaration
	 * order, so ordinal() does not give the code.
	 */
	public enum ActivityCloseReason {

		/// Activity was closed by a force method
		FORCED(2),

		/// The activity was modified (e.g., discarded). Activity not closed yet.
		MODIFIED(3),

		/// Regular closure of an activity.
		NATURAL(1),

		/// Last activity was closed due to shutdown.
		SHUTDOWN(4),
		
		/// Unknown reason.
		UNKNOWN(0)
		;
		
		private final byte code;
		
		private ActivityCloseReason(int code) {
			this.code = (byte) code;
		}
		
		public byte getCode() {
			return code;
		}

		/**
		 * Returns null for codes outside 0 to 4.
		 */
		public static ActivityCloseReason fromCode(int code) {
			return byCode.get(code);
		}
		
		private static final SparseArray<ActivityCloseReason> byCode = new SparseArray<ActivityCloseReason>();
		
		static {
			// Same lookup scheme as ActivitySaveState. byCode must stay declared above this block.
			for (ActivityCloseReason activityCloseReason : ActivityCloseReason.values()) {
				byCode.put(activityCloseReason.getCode(), activityCloseReason);
			}
		}
	}

}
