package com.ralrevio.connector.capabilities.bolt;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.Capability;

// Bolt capability for managing third party share site authentication and rider info.
//
public interface BoltShare extends Capability {

	/**
	 * Authentication status.
	 * <p/>
	 * The current authentication status for a particular externally syncable site.
	 */
	public enum BAuthStatus {
		
		/**
		 * Constants are not declared in code order, so ordinal() does not match the wire code. Use
		 * getCode() and fromCode().
		 */
		AUTH(0x00), //
		
		AUTH_ERR(0x03), //
		
		AUTH_STALE(0x02), //
		
		NOT_AUTH(0x01); //
		
		@NonNull
		private static final BAuthStatus[] VALUES = values();
		
		private final byte code;
		
		private BAuthStatus(int code) {
			// The int is narrowed to a byte. Every declared code is below 0x80, so it keeps its
			// value and sign.
			this.code = (byte) code;
		}		
		
		public byte getCode() {
			return code;
		}

		/**
		 * This is a linear scan over four values. It returns null for any code not declared here,
		 * so callers must check for null before using the result.
		 */
		@Nullable
		public static BAuthStatus fromCode(int code) {
			for (BAuthStatus v : VALUES) {
				// The byte field widens to int for the comparison. A code is matched only when the
				// caller passes it in the 0..0x7f range.
				if (v.code == code)
					return v;
			}

			return null;
		}

	}

	/**
	 * Authentication result.
	 * <p/>
	 * The result of attempting to authorize with a particular site.
	 */
	public enum BAuthResult {
		
		DECODING_ERROR(0x02), //
		
		OK(0x00), //
		
		OUT_OF_SEQUENCE(0x01), //
		
		PACKET_RCVD(0x05), //
		
		REJECTED(0x04); //

		@NonNull
		private static final BAuthResult[] VALUES = values();

		/**
		 * This lookup and VALUES must stay declared above the static block. Static initialisers
		 * run in textual order, so the block would otherwise see null.
		 */
		@NonNull
		private static SparseArray<BAuthResult> CODE_LOOKUP = new SparseArray<>();
		
		static {
			for (BAuthResult v : VALUES) {
				// A duplicate code fails class initialisation. The first use of BAuthResult then
				// throws instead of silently mapping two constants to one code.
				if (CODE_LOOKUP.indexOfKey(v.code) >= 0)
					throw new AssertionError("Non unique code");
				CODE_LOOKUP.put(v.code, v);
			}
		}
		
		private final byte code;
		
		private BAuthResult(int code) {
			this.code = (byte) code;
		}
		
		public byte getCode() {
			return code;
		}
		
		public boolean ok() {
			return this == OK;
		}

		@Nullable
		public static BAuthResult fromCode(int code) {
			// SparseArray.get returns null for a missing key, so an undeclared code gives null.
			return CODE_LOOKUP.get(code);
		}

	}

	/**
	 * Share site type.
	 */
	public enum BShareSiteType {
		
		/** Best Bike Split */
		BESTBIKESPLIT(0x10), 
		
		/** Cycling Analytics */
		CYCLINGANALYTICS(0x16), 
		
		/** Dropbox */
		DROPBOX(0x0f), 
		
		/** Komoot */
		KOMOOT(0x12), 
		
		/** MapMyFitness */
		MAPMYFITNESS2(0x03), 
		
		/** PowerTraxx */
		POWERTRAXX(0x17), 
		
		/** Ride With GPS */
		RIDEWITHGPS(0x09), 
		
		/** Sport Tracks */
		SPORTTRACKS(0x11), 
		
		/** Strava */
		STRAVA(0x00), 

		/** Wahoo cloud */
		WAHOOCLOUD(0x14), 
		
		/** Today's Plan */
		TODAYSPLAN(0x0a), 
		
		/** Todays plan sky */
		TODAYSPLANSKY(0x13), 
		
		/** Training Peaks */
		TRAININGPEAKS2(0x0e), 
		
		/** Two Peaks */
		TWOPEAK(0x19), 
		
		/** Web4Trainer */
		WEB4TRAINER(0x18); 
		
		/**
		 * Site codes are not contiguous. A code that falls in a gap makes fromCode return null.
		 */
		@NonNull
		public static final BShareSiteType[] VALUES = values();
		
		private final byte code;
		
		private BShareSiteType(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		@Nullable
		public static BShareSiteType fromCode(int code) {
			// This scan runs in declaration order, not code order, and stops at the first match.
			for (BShareSiteType v : VALUES) {
				if (v.code == code)
					return v;
			}

			return null;
		}

	}

	public static interface Listener {
		
		/** The status for a particular site has been received */
		public void onAuthStatus(@NonNull BShareSiteType siteType, @NonNull BAuthStatus authStatus);

		/** The result of an attempt to set the auth tokens for a particular site */
		public void onSetAuthData(@NonNull BShareSiteType siteType, @NonNull BAuthResult authResult);

		/** The result of attempting to delete a forward site */
		public void onDeleteShareSite(@NonNull BShareSiteType siteType);

		/**
		 * The result of attempting to set a particular rider's info. <br>
		 * See {@link BoltShare#sendSetRiderInfo(int, String, int)} etc
		 */
		public void onSetRiderInfo(int id, @NonNull String name, int age);

		/**
		 * The result of attempting to set a particular rider's info. <br>
		 * See {@link BoltShare#sendSetRiderInfo(int, TimeInstant, float, float)} etc
		 */
		public void onSetRiderInfo(int id, @NonNull TimeInstant birthday, float weight, float height);

		/**
		 * The result of attempting to clear a particular rider's info. <br>
		 * See {@link BoltShare#sendClearRiderInfo(int)}
		 */
		public void onClearRiderInfo(int id);

		/**
		 * The result of attempting to clear all the rider info. <br>
		 * See {@link BoltShare#sendClearAllRiderInfo()}
		 */
		public void onClearAllRiderInfo();

	}

	boolean sendGetAllAuthStatus();

	boolean sendGetAuthStatus(@NonNull BShareSiteType siteType);

	/**
	 * The result is reported as a BAuthResult via {@link Listener#onSetAuthData}.
	 * 
	 * @param siteType
	 *            Site type
	 * @param accessToken
	 *            OAuth 2.0 accessToken
	 * @param refreshToken
	 *            OAuth 2.0 refreshToken
	 */
	boolean sendSetAuthDataTokens(@NonNull BShareSiteType siteType, @NonNull String accessToken, @Nullable String refreshToken);

	/**
	 * The result is reported as a BAuthResult via {@link Listener#onSetAuthData}.
	 * 
	 * @param siteType
	 *            Site type
	 * @param username
	 *            Basic authentication username
	 * @param password
	 *            Basic authentication password
	 */
	boolean sendSetAuthDataBasic(@NonNull BShareSiteType siteType, String username, String password);

	/**
	 * This function is used to add the JSON Wahoo Cloud Token and Wahoo Cloud User ID to the Wahoo Bolt.
	 * 
	 * @param wahooCloudUserId
	 *            Wahoo Cloud user id
	 * @param jsonToken
	 *            This must not be NULL
	 */
	boolean sendSetAuthDataWahooCloud(int wahooCloudUserId, @NonNull String jsonToken, boolean tokenOnly);

	boolean sendDeleteShareSite(@NonNull BShareSiteType siteType);

	/**
	 * Set rider info.
	 * 
	 * @param id
	 *            rider id
	 * 
	 */
	boolean sendSetRiderInfo(int id, @NonNull String name, int age);
	
	/**
	 * Set rider info.
	 * 
	 * @param id
	 *            rider id
	 */
	boolean sendSetRiderInfo(int id, @NonNull TimeInstant birthday, float weight, float height);

	/**
	 * Clear rider info. <br>
	 * See {@link #sendSetRiderInfo(int, String, int)} etc
	 */
	boolean sendClearRiderInfo(int id);

	/**
	 * Clear all rider info. <br>
	 * See {@link #sendSetRiderInfo(int, String, int)} etc
	 */
	boolean sendClearAllRiderInfo();

	/** Add a listener used to receive info from the BoltShare capability. */
	void addListener(@NonNull Listener listener);
	
	/** Remove a BoltShare listener. */
	void removeListener(@NonNull Listener listener);

	/** Get the auth status for a particular site */
	@Nullable
	public BAuthStatus getAuthStatus(BShareSiteType siteType);

}
