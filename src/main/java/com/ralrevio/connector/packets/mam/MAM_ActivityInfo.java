/*
 * Base class for the activity-specific blocks of a motion packet; it holds only the activity type
 * that each subclass passes up from its constructor.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.connector.capabilities.ActivityType;

public abstract class MAM_ActivityInfo {

	private final ActivityType mActivityType;

	protected MAM_ActivityInfo(ActivityType activityType) {
		mActivityType = activityType;
	}

	public ActivityType getActivityType() {
		return mActivityType;
	}

}
