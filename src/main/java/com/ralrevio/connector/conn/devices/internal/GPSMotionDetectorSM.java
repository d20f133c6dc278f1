/*
 * Decides whether a GPS track is moving, using samples of speed, bearing and horizontal accuracy.
 * add normalises the bearing and hands the sample to the current state, which may replace itself
 * through setState. add then returns the resulting state's isMoving, which is true only in
 * STARTED. STOPPED moves to STARTING on a moving sample, and STARTING needs five moving samples
 * within 90 degrees of its first bearing to reach STARTED. STARTED drops to STOPPING when speed
 * falls, and STOPPING returns to STARTED on movement or to STOPPED after 120 seconds. All state
 * access is synchronized on one lock object.
 */
package com.ralrevio.connector.conn.devices.internal;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;

public class GPSMotionDetectorSM {

    private class MustLock {

        @NonNull
        State state = new State_1_Stopped();
    }

    private abstract class State {
        /**
         * Creation time in whole seconds from System.nanoTime, a monotonic clock, so wall-clock
         * changes do not affect durations.
         */
        final long startTimeSec = System.nanoTime() / 1000000000L;

        abstract void add(double speedMps, double bearingDeg, double horizontalAccuracyM);

        abstract @NonNull public String toString();

        long getStateTimeSec() {
            final long sysTimeSec = System.nanoTime() / 1000000000L;
            return sysTimeSec - startTimeSec;
        }

        abstract boolean isMoving();

    }

    private class State_1_Stopped extends State {

        @Override
        public @NonNull String toString() {
            return "STOPPED";
        }

        @Override
        void add(double speedMps, double bearingDeg, double horizontalAccuracyM) {
            final boolean moving = GPSMotionDetectorSM.this.isMoving(speedMps, horizontalAccuracyM);

            if (moving) {
                setState(new State_2_Starting(bearingDeg), "moving");
            }
        }

        @Override
        boolean isMoving() {
            return false;
        }

    }

    private class State_2_Starting extends State {

        final double focusBearingDeg;

        /**
         * Counts moving samples within 90 degrees of focusBearingDeg. It resets only because a new
         * state replaces this one.
         */
        int validCount = 0;

        public State_2_Starting(double bearingDeg) {
            focusBearingDeg = bearingDeg;
        }

        @Override
        public @NonNull String toString() {
            return "STARTING";
        }

        @Override
        void add(double speedMps, double bearingDeg, double horizontalAccuracyM) {
            final boolean moving = GPSMotionDetectorSM.this.isMoving(speedMps, horizontalAccuracyM);

            if (moving) {
                final double deltaBearing = deltaBearing(bearingDeg, focusBearingDeg);

                // For example, focus 10 and bearing 350 differ by 20, which counts. Focus 10 and
                // bearing 120 differ by 110, so STARTING restarts with 120 as the new focus and a
                // count of zero.
                if (deltaBearing > 90) { // Not the same direction
                    L.v("add bearing NOK", focusBearingDeg, bearingDeg, deltaBearing, validCount);
                    setState(new State_2_Starting(bearingDeg), "inconsistent bearing");
                } else {
                    validCount++;
                    // The fifth consistent sample switches to STARTED, and add returns true on
                    // that same call.
                    if (validCount >= 5) {
                        L.v("add bearing OK", focusBearingDeg, bearingDeg, deltaBearing, validCount, "DONE");
                        setState(new State_3_Started(), "consistent bearing");
                    } else {
                        L.v("add bearing OK", focusBearingDeg, bearingDeg, deltaBearing, validCount);
                    }
                }
            } else {
                setState(new State_1_Stopped(), "not moving");
            }
        }

        @Override
        boolean isMoving() {
            return false;
        }

    }

    private class State_3_Started extends State {

        @Override
        public @NonNull String toString() {
            return "STARTED";
        }

        @Override
        void add(double speedMps, double bearingDeg, double horAccM) {
            // Unlike the other states, this one compares only against the good-accuracy speed
            // threshold, whatever the horizontal accuracy.
            final boolean moving = (speedMps > GPSMotionDetectorSM.this.mMotionSpeedMps_Good);

            if (!moving) {
                setState(new State_4_Stopping(), "not moving");
            }
        }

        @Override
        boolean isMoving() {
            return true;
        }

    }

    private class State_4_Stopping extends State {

        @Override
        public @NonNull String toString() {
            return "STOPPING";
        }

        @Override
        void add(double speedMps, double bearingDeg, double horizontalAccuracy) {
            final boolean moving = GPSMotionDetectorSM.this.isMoving(speedMps, horizontalAccuracy);

            if (moving) {
                setState(new State_3_Started(), "moving");
            } else {
                // Elapsed time is checked only when a sample arrives. STOPPED is therefore entered
                // on the first stationary sample at least 120 seconds after STOPPING began.
                final long remaining = (120L - getStateTimeSec());

                if (remaining <= 0) {
                    setState(new State_1_Stopped(), "timeout");
                }
            }
        }

        @Override
        boolean isMoving() {
            return false;
        }

    }

    @NonNull
    private static final Logger L = new Logger("GPSMotionDetectorSM");

    /**
     * Accuracy in metres below which a fix counts as good and mMotionSpeedMps_Good applies.
     */
    private final double mHorAccM_Good;

    private final double mMotionSpeedMps_Good;

    /**
     * Speed threshold used when accuracy is at or above mHorAccM_Good.
     */
    private final double mMotionSpeedMps_Bad;

    @NonNull
    private final MustLock mustLock = new MustLock();

    public GPSMotionDetectorSM(double horAccM_Good, double motionSpeedMps_Good, double motionSpeedMps_Bad) {
        // Replaces the STOPPED state the lock already holds. This only logs the start and sets the
        // log prefix, and it reads none of the thresholds assigned below.
        setState(new State_1_Stopped(), "init");

        mHorAccM_Good = horAccM_Good;
        mMotionSpeedMps_Good = motionSpeedMps_Good;
        mMotionSpeedMps_Bad = motionSpeedMps_Bad;
    }

    public boolean add(double speedMps, double bearingDeg, double horizontalAccuracyM) {
        synchronized (mustLock) {
            // Normalised first so the states and deltaBearing work with bearings from 0 to 360.
            bearingDeg = fixBearing(bearingDeg);
            mustLock.state.add(speedMps, bearingDeg, horizontalAccuracyM);
            // Reads the state after add, so any transition caused by this sample is already
            // reflected.
            return mustLock.state.isMoving();
        }
    }

    private boolean isMoving(double speedMps, double horAccM) {
        // For example, with a threshold of 10 m, an accuracy of 5 uses the good speed threshold,
        // while 10 or more uses the bad one.
        if (horAccM < mHorAccM_Good)
            return speedMps > this.mMotionSpeedMps_Good;
        else
            return speedMps > this.mMotionSpeedMps_Bad;
    }


    /**
     * Called from add while the lock is already held. Java monitors are reentrant, so the nested
     * synchronized block does not wait.
     */
    private boolean setState(@NonNull State newState, @NonNull String reason) {
        synchronized (mustLock) {
            L.i("setState", mustLock.state, "to", newState, reason);
            mustLock.state = newState;
            L.setPrefix(newState.toString());
            return true;
        }
    }

    /**
     * Gives the shorter way round the circle. For example, 350 and 10 give 340 and 20, and the
     * result is 20.
     */
    private static double deltaBearing(double bearing1, double bearing2) {
        final double deltaBearing0 = fixBearing(bearing1 - bearing2);
        final double deltaBearing1 = fixBearing(bearing2 - bearing1);
        return Math.min(deltaBearing0, deltaBearing1); // Return the smaller
    }

    /**
     * Shifts by whole turns into the range 0 to 360 inclusive, so -30 becomes 330 and 400 becomes
     * 40.
     */
    private static double fixBearing(double bearing) {
        while (bearing > 360)
            bearing -= 360;
        while (bearing < 0)
            bearing += 360;
        return bearing;
    }

}
