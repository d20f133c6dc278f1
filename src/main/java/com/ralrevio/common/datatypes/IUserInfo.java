/*
 * Read-only view of one user's profile: maximum, resting, burn and burst heart rates, sex, weight,
 * birth date, FTP, height, age, lifestyle, heart-rate and Bb zone definitions, and metric-unit
 * preferences. It also defines three fixed BPM offset constants.
 */
package com.ralrevio.common.datatypes;

import androidx.annotation.NonNull;

import com.ralrevio.common.avg.ZoneTracker;

/**
 * A general abstraction for getting a User data point.
 */
public interface IUserInfo {

    int BURN_DELTA_UP_BPM = 5;

    int BURN_DELTA_DOWN_BPM = 10;

    int BURST_DELTA_DOWN_BPM = 5;

    int getUserHrMax();

    int getUserHrResting();

    int getUserHrBurn();

    int getUserHrBurst();

    boolean isUserMale();

    @NonNull
    Weight getUserWeight();

    @NonNull
    TimeInstant getUserDob();

    int getUserFtp();

    @NonNull
    Distance getUserHeight();

    int getUserAgeYears();

    int getUserLifestyle();

    @NonNull
    ZoneTracker.ZoneDef[] getUserHrZoneDefs();

    ZoneTracker.ZoneDef[] getUserBbZoneDefs();

    boolean isUserMetric_SpeedDistance();

    boolean isUserMetric_Temperature();
}
