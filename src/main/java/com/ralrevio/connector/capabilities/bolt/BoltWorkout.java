/*
 * Declares the workout side of a Bolt capability. It has commands to read and set workout status,
 * fetch summary values, start and stop live sample transfer, push display values and report
 * deleted workouts. Replies and unsolicited events arrive through Listener callbacks registered
 * with addListener. Results and events are decoded from wire codes by enum fromCode methods: some
 * scan a cached VALUES array, and others read a SparseArray built once in a static block that
 * rejects duplicate codes when the class loads. BWorkoutDataType carries two codes per constant
 * and a helper that gives the value width for a type code.
 */
package com.ralrevio.connector.capabilities.bolt;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;

import java.util.Map;

// Bolt capability for workout status, workout events, summary data and live workout sample transfer.
//
public interface BoltWorkout extends Capability {

	/**
	 * Status snapshot; getCurrentLapIndex is a nullable Integer, so a missing lap index is
	 * distinct from lap index 0.
	 */
	interface BWorkoutStatus {
		@NonNull
		public BWorkoutState getWorkoutState() ;

		public int getLatestWorkoutNum() ;

		@Nullable
		public Integer getCurrentLapIndex() ;
	}

	/**
	 * Each sample pairs a time offset in milliseconds with values keyed by BWorkoutDataType;
	 * onWorkoutSample delivers it together with the workout id.
	 */
	interface BWorkoutSample {

		public long getRelTimeMs() ;

		public Map<BWorkoutDataType, Float> getValues();
	}

	public enum BStartTransferResult {
		NOT_FOUND(1), //
		OK(0), //
		;

		@NonNull
		public static final BStartTransferResult[] VALUES = values();

		private final byte code;

		private BStartTransferResult(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * True only for OK; NOT_FOUND is the only other outcome.
		 */
		public boolean success() {
			return this == OK;
		}

		@Nullable
		public static BStartTransferResult fromCode(int code) {
			for (BStartTransferResult val : VALUES) {
				if (val.code == code) return val;
			}
			return null;
		}
	}

	/**
	 * Unlike the other result enums it has no wire code and no fromCode, so it cannot be decoded
	 * from a code here; onSetWorkoutStatusRsp receives it directly.
	 */
	public enum BSetWorkoutStatusResult {
		SUCCESS, //
		FAIL, //
		;

		public boolean success() {
			return this == SUCCESS;
		}
	}

	public enum BWorkoutState {
		ACTIVE(1), NONE(0), PAUSED_USER(2), PAUSED_AUTO(3), ;

		@NonNull
		public static final BWorkoutState[] VALUES = values();

		/**
		 * Stored as an int rather than a byte, so no narrowing happens and getCode returns an int.
		 */
		private final int code;

		private BWorkoutState(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * False only for NONE, so a user or auto pause still counts as live.
		 */
		public boolean isLive() {
			return this == ACTIVE || //
					this == PAUSED_USER || //
					this == PAUSED_AUTO;
		}

		@Nullable
		public static BWorkoutState fromCode(int code) {
			for (BWorkoutState val : VALUES) {
				if (val.code == code) return val;
			}
			return null;
		}

	}

	enum BWorkoutEventType {
		START(0x00), //
		STOP(0x01), //
		PAUSE(0x02), //
		RESUME(0x03), //
		LAP(0x04), //
		;

		@NonNull
		public static final BWorkoutEventType[] VALUES = values();

		/**
		 * Static fields initialise in textual order, so VALUES and this map exist before the
		 * static block below runs; moving the block above either declaration would hand it a null
		 * and fail class initialisation.
		 */
		@NonNull
		private static SparseArray<BWorkoutEventType> CODE_LOOKUP = new SparseArray<>();

		static {
			for (BWorkoutEventType val : VALUES) {
				// A repeated code throws AssertionError while the class initialises, so the enum
				// fails to load rather than mapping one code to two constants; adding a constant
				// with code 0x04 would clash with LAP.
				if (CODE_LOOKUP.indexOfKey(val.code) >= 0)
					throw new AssertionError("Non unique code " + val.code);
				CODE_LOOKUP.put(val.code, val);
			}
		}

		private final int code;

		private BWorkoutEventType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * @return null if code is not known
		 */
		@Nullable
		public static BWorkoutEventType fromCode(int code) {
			// SparseArray.get returns null for an absent key, so fromCode(0x05) returns null.
			return CODE_LOOKUP.get(code);
		}
	}

	public enum BStopTransferResult {
		CANCELLED(4), //
		
		COMPLETE(3), //
		
		DECODING_ERROR(2), //
		
		OK(0), //
		
		OUT_OF_SEQUENCE(1),
		
		WORKOUT_NOT_FOUND(5), //
		
		FIT_DECODING_ERROR(6), //
		;

		@NonNull
		public static final BStopTransferResult[] VALUES = values();

		@NonNull
		private static SparseArray<BStopTransferResult> CODE_LOOKUP = new SparseArray<>();

		static {
			for (BStopTransferResult val : VALUES) {
				if (CODE_LOOKUP.indexOfKey(val.code) >= 0)
					throw new AssertionError("Non unique code " + val.code);
				CODE_LOOKUP.put(val.code, val);
			}
		}

		private final int code;

		private BStopTransferResult(int code) {
			this.code = code;
		}

		/**
		 * True only for COMPLETE; OK is a separate code 0 and does not count as complete.
		 */
		public boolean complete() {
			return this == COMPLETE;
		}

		public int getCode() {
			return code;
		}

		/**
		 * @return null if code is not known
		 */
		@Nullable
		public static BStopTransferResult fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
		
	}

	/**
	 * Each constant has two independent codes: code, read by fromCode, and stdDataTypeCode, read
	 * by fromStdDataTypeCode. POWER_BIKE, for instance, has code 0x0042 but std code 2, and each
	 * set must be unique across all constants.
	 */
	enum BWorkoutDataType {

		CADENCE(0x002b, 43), //
		DISTANCE(0x0024, 36), //
		ELEVATION(0x0025, 37), //
		GPS_HEADING(0x002f, 47), //
		GPS_LAT(0x000d, 13), //
		GPS_LON(0x000e, 14), //
		GRADE(0x0026, 38), //
		HEART_BEATS(0x0010, 16), //
		HEARTRATE(0x0011, 17), //
		INTERVAL_INDEX(0x0031, 49), //
		LAP_INDEX(0x001e, 30), //
		POWER_BIKE(0x0042, 2), //
		SPEED(0x0027, 39), //
		TEMPERATURE(0x001b, 27), //
		ROUTE_HEADING(0x00af, 95), //
		ROUTE_LAT(0x00b0, 92), //
		ROUTE_LON(0x00b1, 93), //
		WORK(0x0043, 67), //
		ACTIVE(0x0000, 28), //
		BATTERY_LOCAL(0x0001, 48), //
		POWER_BIKE_LR_BALANCE(0x0064, 75), //
		HEMOGLOBIN_CONCENTRATION(0x0065, 105), //
		SATURATED_HEMOGLOBIN(0x0066, 106), //
		
		;

		@NonNull
		public static final BWorkoutDataType[] VALUES = values();

		@NonNull
		private static SparseArray<BWorkoutDataType> STD_CODE_LOOKUP = new SparseArray<>();

		@NonNull
		private static SparseArray<BWorkoutDataType> CODE_LOOKUP = new SparseArray<>();

		static {
			for (BWorkoutDataType val : VALUES) {
				if (CODE_LOOKUP.indexOfKey(val.code) >= 0)
					throw new AssertionError("Non unique code " + val.code);
				CODE_LOOKUP.put(val.code, val);
			}
		}

		static {
			// Second lookup, built with the same duplicate rule; a new constant with std code 43
			// would clash with CADENCE and stop the class from loading.
			for (BWorkoutDataType val : VALUES) {
				if (STD_CODE_LOOKUP.indexOfKey(val.stdDataTypeCode) >= 0)
					throw new AssertionError("Non unique code " + val.stdDataTypeCode);
				STD_CODE_LOOKUP.put(val.stdDataTypeCode, val);
			}
		}

		private final int stdDataTypeCode;
		private final int code;

		private BWorkoutDataType(int code, int stdDataTypeCode) {
			this.code = code;
			this.stdDataTypeCode = stdDataTypeCode;
		}

		public int getCode() {
			return code;
		}

		public int getStdDataTypeCode() {
			return stdDataTypeCode;
		}

		/**
		 * @return null if code is not known
		 */
		@Nullable
		public static BWorkoutDataType fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}

		/**
		 * @return null if code is not known
		 */
		@Nullable
		public static BWorkoutDataType fromStdDataTypeCode(int stdDataTypeCode) {
			return STD_CODE_LOOKUP.get(stdDataTypeCode);
		}

		/*
		 * Codes from 0xaf up are 4 byte values, from 0x64 up 2 byte values, all others 1 byte
		 */
		public static int getNumBytes(int typeCode) {
			// The thresholds are tested from highest down, and that order matters, because testing
			// 0x64 first would give 2 for 0xb0. Traced: ROUTE_LAT 0xb0 gives 4, ROUTE_HEADING at
			// exactly 0xaf gives 4, POWER_BIKE_LR_BALANCE 0x64 gives 2, and CADENCE 0x2b gives 1.
			if (typeCode >= 0xaf) {
				return 4;
			} else if (typeCode >= 0x64) {
				return 2;
			} else {
				return 1;
			}
		}
	}

	/** Receives workout responses and events from the Bolt. */
	public static interface Listener {

		/** Bolt sent Workout sample data. */
		public void onWorkoutSample(int workoutId, @NonNull BWorkoutSample sample);

		/** Bolt sent the workout status. */
		public void onWorkoutStatus(@NonNull BWorkoutStatus status);

		/** Response to start transfer request. */
		public void onStartTransferRsp(int workoutId, long relTimeMs, @NonNull BStartTransferResult startTransferResult);

		/** Response to stop transfer request. */
		public void onStopTransferRsp(int workoutId, @NonNull BStopTransferResult cancelTransferResult);

		/** Bolt sent summary data for a workout. */
		public void onWorkoutSummaryData(int workoutId,
										 int dataType,
										 int maxDataBlocksPerFrame,
										 @Nullable Integer lapCount,
										 @Nullable Integer intervalCount,
										 @Nullable Double value);

		public void onSetDisplayValuesRsp(int numBytes, @NonNull StdBlobResultCode result);

		public void onSetWorkoutStatusRsp(@NonNull BSetWorkoutStatusResult result);

		/** Bolt indicates the workouts were deleted */
		public void onDeletedWorkouts(@NonNull int[] workoutIds);

		/** Bolt sent a workout event */
		public void onWorkoutEvent(@NonNull BWorkoutEventType eventType);

		public void onWorkoutDeletionsRsp(int numWorkouts, int maxWorkouts);

	}

	public boolean sendGetWorkoutStatus();

	/**
	 * Lap and interval indexes are nullable, so a request can omit either one.
	 */
	public boolean sendGetWorkoutData(int workoutNumber,
			int summaryCode,
			int dataTypeCode,
			@Nullable Integer lapIndex,
			@Nullable Integer intervalIndex);

	/**
	 * Pairs with sendStopTransferWorkoutSamples; the start outcome arrives as a
	 * BStartTransferResult in onStartTransferRsp and the stop outcome as a BStopTransferResult in
	 * onStopTransferRsp.
	 */
	public boolean sendStartTransferWorkoutSamples(int workoutNumber, long updateIntervalMS);

	/**
	 * Stops a sample transfer started by {@link #sendStartTransferWorkoutSamples(int, long)}
	 */
	public boolean sendStopTransferWorkoutSamples(int workoutNumber);

	/**
	 * The byte count is passed separately from the array; nothing here ties it to bytes.length.
	 */
	public boolean sendSetDisplayValues(int numBytes, @NonNull byte[] bytes);

	public boolean sendSetWorkoutStatus(@NonNull BWorkoutStatus status);

	/**
	 * The workout count is likewise passed apart from the array of workout numbers.
	 */
	public boolean sendDeletedWorkouts(int numWorkouts, @NonNull int[] workoutNumbers);

	public void addListener(@NonNull Listener listener);

	public void removeListener(@NonNull Listener listener);

	@Nullable
	public BWorkoutStatus getWorkoutStatus();

	/** Returns the id of the workout currently being transfered */
	public int getTransferringWorkoutId();

	/**
	 * Takes the same five parameters as sendGetWorkoutData and returns a nullable Double, so
	 * callers must handle a missing value.
	 */
	@Nullable
	public Double getWorkoutData(int workoutNumber,
			int summaryCode,
			int dataTypeCode,
			@Nullable Integer lapNumber,
			@Nullable Integer intervalNumber);

}
