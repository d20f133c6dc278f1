/*
 * Base for timestamped device data: it stores the wall-clock time given at construction and judges
 * staleness against a timeout from its own DisplaySettings.
 */
package com.ralrevio.connector.data;

/**
 * Base class representing data that was sent by a device.
 */
public class SensorData {

	private final long dataTime;
	private final DisplaySettings settings = new DisplaySettings();

    /**
     * Base class constructor.
     *
     * @param dataTimeMsec When the data was created in real world time (wall-clock time).
     */
    public SensorData(long dataTimeMsec) {
		dataTime = dataTimeMsec;
	}

	/**
	 * Returns the wall clock time (in milliseconds) indicating when this was created.
	 *
	 * @return When the data was created.
	 */
	public long getDataTime() {
		return dataTime;
	}

    public DisplaySettings getSettings() {
        return settings;
    }

    public boolean isDataStale() {
        // Elapsed milliseconds are truncated to whole seconds before a strict comparison. With a
        // timeout of 5, 5999 ms counts as 5 and is not stale, while 6000 ms counts as 6 and is. A
        // future dataTime is never stale.
        return (System.currentTimeMillis() - dataTime) / 1000 > settings.getStaleDataTimeout();
    }
}
