/*
 * Keeps the ANT search proximity threshold in shared preferences named after the app's package.
 * The setters either clamp the value to 1..10 or store 0 to mean off, and the getter returns the
 * stored value, or 10 when none was saved. Reads and writes share one static lock.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

public class ANTSettings {

	private static final Object lock = new Object();

	public final static int SEARCH_PROXIMITY_THRESHOLD_MIN = 1;
	public final static int SEARCH_PROXIMITY_THRESHOLD_MAX = 10;

	// //////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////
	// /////////////// Search proximity threshold

	public static void setSearchProximityThreshold(@NonNull Context context, int threshold) {
		// Out-of-range input is clamped rather than rejected, so 0 becomes 1 and 15 becomes 10;
		// only the off setter can store 0.
		if (threshold < SEARCH_PROXIMITY_THRESHOLD_MIN) {
			threshold = SEARCH_PROXIMITY_THRESHOLD_MIN;
		}
		
		if (threshold > SEARCH_PROXIMITY_THRESHOLD_MAX) {
			threshold = SEARCH_PROXIMITY_THRESHOLD_MAX;
		}
		
		storeThreshold(context, threshold);
	}

	/**
	 * invalid threshold of 0 means disable
	 */
	public static void setSearchProximityThresholdOff(@NonNull Context context) {
		storeThreshold(context, 0);
	}

	/**
	 * invalid threshold of 0 means disable
	 */
	public static int getSearchProximityThreshold(@NonNull Context context) {
		return loadThreshold(context);
	}

	// ///////////////////////////
	// ///////////////////////////
	// //// Helpers

	@NonNull
	private static String getPrefsName(@NonNull Context context) {
		return context.getPackageName() + ".ralrevio.settings.ant";
	}

	@NonNull
	private static SharedPreferences getPrefs(@NonNull Context context) {
		// MODE_MULTI_PROCESS asks Android to reload the file, so writes made by other processes
		// become visible.
		return context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
	}

	private static void storeThreshold(@NonNull Context context, int threshold) {
		synchronized (lock) {
			// apply() updates memory at once and writes to disk asynchronously, so a following
			// load already sees the new value.
			getPrefs(context).edit().putInt("", threshold).apply();
		}
	}

	private static int loadThreshold(@NonNull Context context) {
		synchronized (lock) {
			// Before anything is stored, the threshold reads as the maximum, not as off.
			final int defThreshold = 10;
			return getPrefs(context).getInt("", defThreshold);
		}
	}

}
