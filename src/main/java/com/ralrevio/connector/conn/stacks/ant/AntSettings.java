package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ANT stack setting for changing the search proximity threshold used by device discovery.
 */
public class AntSettings {
	
	/**
	 * Lowest allowed search proximity threshold
	 */
	public static final int SEARCH_PROXIMITY_THRESHOLD_MIN = 1;
	
	/**
	 * Highest allowed search proximity threshold
	 */
	public static final int SEARCH_PROXIMITY_THRESHOLD_MAX = 10;
	
	private static final Object LOCK = new Object();
	
	/**
	 * Clamps the value into 1..10, for example 0 becomes 1 and 15 becomes 10. Storing 0 is
	 * possible only through setSearchProximityThresholdOff.
	 */
	public static void setSearchProximityThreshold(Context context, int searchProximityThreshold) {
		
		int threshold = searchProximityThreshold;
		
		if (threshold < SEARCH_PROXIMITY_THRESHOLD_MIN) {
			threshold = SEARCH_PROXIMITY_THRESHOLD_MIN;
		} else if (threshold > SEARCH_PROXIMITY_THRESHOLD_MAX) {
			threshold = SEARCH_PROXIMITY_THRESHOLD_MAX;
		}
		
		saveThreshold(context, threshold);
	}

	/**
	 * Turn off search proximity (stores a threshold of 0)
	 */
	public static void setSearchProximityThresholdOff(Context context) { 
		// 0 lies below SEARCH_PROXIMITY_THRESHOLD_MIN, so setSearchProximityThreshold can never
		// store it.
		saveThreshold(context, 0);
	}
	
	public static int getSearchProximityThreshold(Context context) {
		// Returns 10 (SEARCH_PROXIMITY_THRESHOLD_MAX) when nothing has been stored yet.
		return loadThreshold(context);
	}

	private static String getSettingsName(Context context) {
		
		StringBuilder sb = new StringBuilder();
		
		// The package prefix gives each app its own file, for example
		// "com.example.app.ralrevio.settings.ant".
		sb.append(context.getPackageName());
		sb.append(".ralrevio.settings.ant");
		
		return sb.toString();
	}

	private static SharedPreferences getSettings(Context context) {
		// MODE_PRIVATE is 0, so this sum equals MODE_MULTI_PROCESS.
		return context.getSharedPreferences(getSettingsName(context), Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
	}
	
	private static void saveThreshold(Context context, int threshold) {
		// apply() writes to disk asynchronously. LOCK orders writers only within this process.
		synchronized (LOCK) {
			getSettings(context).edit().putInt("", threshold).apply();
		}
	}

	private static int loadThreshold(Context context) {
		synchronized (LOCK) {
			return getSettings(context).getInt("", SEARCH_PROXIMITY_THRESHOLD_MAX);
		}
	}
}
