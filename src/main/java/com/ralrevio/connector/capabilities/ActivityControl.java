/*
 * Describes an asynchronous request-and-answer protocol. Each send method returns at once, and the
 * Listener method with the matching name later delivers the device's answer with a success flag
 * and the activity type it concerns. CalibrationData travels both ways: it is read in
 * onGetActivityCalibration, sent back with sendSetActivityCalibration, and turned into a string
 * for storage by serialize.
 */
package com.ralrevio.connector.capabilities;

/**
 * Reads and sets the activity type of a motion sensor, and gets, sets and resets the calibration
 * of an activity type over the sensor's control point. Each send returns true when the request was
 * written; the device's answer comes later through the Listener.
 */
public interface ActivityControl extends Capability {

    /**
     * Calibration of one activity type, sent to the device in one or more parts (getData(part)),
     * and stored by the app as the string serialize gives.
     */
    public interface CalibrationData {

        public ActivityType getActivityType();

        /**
         * part selects one of the pieces that the calibration is split into for sending.
         */
        public byte[] getData(int part);

        public String serialize();
    }

    public interface Listener {

        /**
         * calibrationData is null when success is false.
         */
        public void onGetActivityCalibration(boolean success, ActivityType activityType, CalibrationData calibrationData);

        /**
         * The answer to sendGetActivityType.
         */
        public void onGetActivityType(boolean success, ActivityType activityType);

        public void onResetActivityCalibration(boolean success, ActivityType activityType);

        public void onSetActivityCalibration(boolean success, ActivityType activityType);

        /**
         * currentActivityType is the type the device applied, which can differ from the one
         * requested.
         */
        public void onSetActivityType(boolean success, ActivityType requestedActivityType, ActivityType currentActivityType);
    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    /**
     * @return the last activity type the device reported, or null before it reported one
     */
    public ActivityType getActivityType();

    /**
     * The answer arrives in onGetActivityCalibration.
     */
    public boolean sendGetActivityCalibration(ActivityType activityType);

    public boolean sendGetActivityType();

    /**
     * The answer arrives in onResetActivityCalibration.
     */
    public boolean sendResetActivityCalibration(ActivityType activityType);

    /**
     * Takes no separate activity type, because the type comes from calibrationData itself.
     */
    public boolean sendSetActivityCalibration(CalibrationData calibrationData);

    /**
     * onSetActivityType reports both the requested type and the type that was applied.
     */
    public boolean sendSetActivityType(ActivityType activityType);
}
