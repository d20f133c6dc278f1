/*
 * Defines the integer codes for workout types, sorts them into bike, run, swim and outdoor groups,
 * and turns each code into the label or id string used by each of several per-target mapping
 * functions. Everything is static and stateless: a caller passes one of the int constants, and a
 * switch decides a boolean or a string. getMagellanActivityType and getTcxActivityType build on
 * isBike and isRun instead of switching themselves. Most switches pass a value they do not list to
 * Logger.assert_ and then return a fallback, while getString returns null and getMfpActivityType
 * returns its walking id without logging.
 */
package com.ralrevio.crux.track;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * All members are static, so callers use the constants and functions without creating an instance.
 * A workout type travels through the program as a bare int, not as an object, and VALUES below
 * lists each declared constant once, in declaration order, for code that needs to walk all of
 * them.
 */
public class CruxWorkoutType {

    /**
     * Marker for int parameters that carry one of the constants below. With SOURCE retention the
     * compiler drops the annotation, and it has no members, so it restricts nothing: any int can
     * still be passed. Each function handles values outside the list in its own default branch.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxWorkoutTypeEnum {}

    /**
     * The codes are plain ints and are not contiguous. No constant takes 48 or 50 to 55, and
     * WALKING_TREADMILL, BIKING_INDOOR_TRAINER, BIKING_INDOOR_CYCLING_CLASS and FE_STEPPER to
     * FE_TOTAL_BODY sit at 49 and 56 to 61, away from their groups. A new constant needs an unused
     * value, because two equal constants cannot both be case labels in one switch and the compiler
     * would reject any switch that lists both. An array indexed by code has to allow for the gaps.
     */
    public static final int BIKING = 0;
    public static final int RUNNING = 1;
    /**
     * FE has a case in every switch over a workout type except getMapMyFitnessActivityType and
     * getMfpActivityType, where it reaches the default branch.
     */
    public static final int FE = 2;
    public static final int RUNNING_TRACK = 3;
    public static final int RUNNING_TRAIL = 4;
    public static final int RUNNING_TREADMILL = 5;
    public static final int WALKING = 6;
    public static final int WALKING_SPEED = 7;
    public static final int WALKING_NORDIC = 8;
    /**
     * Its value 56 lies outside the 6 to 8 run of the other walking codes, so a numeric range test
     * over those codes would miss it. The switches here name it explicitly.
     */
    public static final int WALKING_TREADMILL = 56;
    public static final int HIKING = 9;
    public static final int MOUNTAINEERING = 10;
    public static final int BIKING_CYCLECROSS = 11;
    public static final int BIKING_INDOOR = 12;
    public static final int BIKING_INDOOR_TRAINER = 61;
    public static final int BIKING_MOUNTAIN = 13;
    public static final int BIKING_RECUMBENT = 14;
    public static final int BIKING_ROAD = 15;
    public static final int BIKING_TRACK = 16;
    /**
     * Although it is named with the biking group, isBike and isRun both return false for it, so
     * getMagellanActivityType gives "other" and getTcxActivityType gives "Other". isOutdoor
     * returns true for it, and getNikeFuelRateActivity groups it with CYCLE.
     */
    public static final int BIKING_MOTOCYCLING = 17;
    public static final int BIKING_INDOOR_CYCLING_CLASS = 49;
    public static final int FE_GENERAL = 18;
    public static final int FE_TREADMILL = 19;
    public static final int FE_ELLIPTICAL = 20;
    public static final int FE_BIKE = 21;
    public static final int FE_ROWER = 22;
    public static final int FE_CLIMBER = 23;
    public static final int FE_STEPPER = 57;
    public static final int FE_STEP_MILL = 58;
    public static final int FE_TREAD_CLIMBER = 59;
    public static final int FE_TOTAL_BODY = 60;
    public static final int SWIMMING = 24;
    public static final int SWIMMING_LAP = 25;
    public static final int SWIMMING_OPEN_WATER = 26;
    public static final int SNOWBOARDING = 27;
    public static final int SKIING = 28;
    public static final int SKIING_DOWNHILL = 29;
    public static final int SKIINGCROSS_COUNTRY = 30;
    public static final int SKATING = 31;
    public static final int SKATING_ICE = 32;
    public static final int SKATING_INLINE = 33;
    public static final int LONG_BOARDING = 34;
    public static final int SAILING = 35;
    public static final int WINDSURFING = 36;
    public static final int CANOEING = 37;
    public static final int KAYAKING = 38;
    public static final int ROWING = 39;
    public static final int KITEBOARDING = 40;
    public static final int STAND_UP_PADDLE_BOARD = 41;
    public static final int WORKOUT = 42;
    public static final int CARDIO_CLASS = 43;
    public static final int STAIR_CLIMBER = 44;
    public static final int WHEELCHAIR = 45;
    public static final int GOLFING = 46;
    public static final int OTHER = 47;

    /**
     * Returns true for BIKING and eight other codes, the three indoor cycling codes among them,
     * and false for every other listed code. BIKING_MOTOCYCLING and FE_BIKE are both false here. A
     * value with no case is handed to Logger.assert_ and then reported as false, so within this
     * function an unknown code is never counted as a bike.
     */
    public static boolean isBike(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
            case BIKING_MOUNTAIN:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_INDOOR_CYCLING_CLASS:
                return true;
            // Every remaining declared constant is listed explicitly instead of being left to the
            // default branch. With the nine true cases, that covers all 55 constants, so only a
            // value outside the declared set reaches Logger.assert_.
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:
            case FE:
            case FE_GENERAL:
            case FE_TREADMILL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case WALKING:
            case WALKING_SPEED:
            case WALKING_NORDIC:
            case WALKING_TREADMILL:
            case HIKING:
            case MOUNTAINEERING:
            case BIKING_MOTOCYCLING:
            case OTHER:
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
            case SNOWBOARDING:
            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
            case SKATING:
            case SKATING_ICE:
            case SKATING_INLINE:
            case LONG_BOARDING:
            case SAILING:
            case WINDSURFING:
            case CANOEING:
            case KAYAKING:
            case ROWING:
            case KITEBOARDING:
            case STAND_UP_PADDLE_BOARD:
            case WORKOUT:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
            case WHEELCHAIR:
            case GOLFING:
                return false;
            default:
                // Reached only by an int that matches none of the 55 cases above, for example a
                // code added to the constants without a case here.
                Logger.assert_(workoutType);
                return false;
        }
    }

    /**
     * True for the four running codes, the four walking codes (both treadmill codes included),
     * HIKING, MOUNTAINEERING and GOLFING; FE_TREADMILL is false. No listed code is true both here
     * and in isBike. The two callers that test both functions therefore get the same result for
     * any listed code whichever test they run first.
     */
    public static boolean isRun(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:
            case HIKING:
            case WALKING:
            case WALKING_SPEED:
            case WALKING_NORDIC:
            case GOLFING:
            case WALKING_TREADMILL:
            case MOUNTAINEERING:
                return true;
            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
            case BIKING_MOUNTAIN:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
            case SNOWBOARDING:
            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
            case SKATING:
            case SKATING_ICE:
            case SKATING_INLINE:
            case LONG_BOARDING:
            case SAILING:
            case WINDSURFING:
            case CANOEING:
            case KAYAKING:
            case ROWING:
            case KITEBOARDING:
            case STAND_UP_PADDLE_BOARD:
            case OTHER:
            case WHEELCHAIR:
            case BIKING_INDOOR_CYCLING_CLASS:
            case FE:
            case FE_GENERAL:
            case FE_TREADMILL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case WORKOUT:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
                return false;
            default:
                Logger.assert_(workoutType);
                return true;
        }
    }

    /**
     * True only for SWIMMING, SWIMMING_LAP and SWIMMING_OPEN_WATER. Every other listed code is
     * false, including CANOEING, KAYAKING, ROWING and the board codes.
     */
    public static boolean isSwim(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return true;
            case GOLFING:
            case BIKING:
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:
            case FE:
            case FE_GENERAL:
            case FE_TREADMILL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case WALKING:
            case WALKING_SPEED:
            case WALKING_NORDIC:
            case WALKING_TREADMILL:
            case HIKING:
            case MOUNTAINEERING:
            case BIKING_CYCLECROSS:
            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
            case BIKING_MOUNTAIN:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
            case OTHER:
            case SNOWBOARDING:
            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
            case SKATING:
            case SKATING_ICE:
            case SKATING_INLINE:
            case LONG_BOARDING:
            case SAILING:
            case WINDSURFING:
            case CANOEING:
            case KAYAKING:
            case ROWING:
            case KITEBOARDING:
            case STAND_UP_PADDLE_BOARD:
            case WORKOUT:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
            case WHEELCHAIR:
            case BIKING_INDOOR_CYCLING_CLASS:
                return false;
            default:
                Logger.assert_(workoutType);
                return true;
        }
    }

    /**
     * False for RUNNING_TREADMILL, WALKING_TREADMILL, the three indoor cycling codes, FE and every
     * FE_ code, WORKOUT, CARDIO_CLASS and STAIR_CLIMBER. Every other listed code is true,
     * including all three swimming codes, so SWIMMING_LAP counts as outdoor here, as do
     * WHEELCHAIR, GOLFING and OTHER.
     */
    public static boolean isOutdoor(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            case BIKING:
            case BIKING_MOUNTAIN:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case HIKING:
            case WALKING:
            case WALKING_SPEED:
            case WALKING_NORDIC:
            case MOUNTAINEERING:
            case BIKING_CYCLECROSS:
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
            case SNOWBOARDING:
            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
            case SKATING:
            case SKATING_ICE:
            case SKATING_INLINE:
            case LONG_BOARDING:
            case SAILING:
            case WINDSURFING:
            case CANOEING:
            case KAYAKING:
            case ROWING:
            case KITEBOARDING:
            case STAND_UP_PADDLE_BOARD:
            case WHEELCHAIR:
            case GOLFING:
            case OTHER:
                return true;
            case RUNNING_TREADMILL:
            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
            case FE:
            case FE_GENERAL:
            case FE_TREADMILL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case WALKING_TREADMILL:
            case WORKOUT:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
            case BIKING_INDOOR_CYCLING_CLASS:
                return false;
            default:
                Logger.assert_(workoutType);
                return true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static int workoutTypeFromStravaRouteType(int type, int subType) {
        // Maps a pair of integer codes onto a workout type. Only type 1 and type 2 are examined,
        // each with subtypes 1 to 5. Any other pair, including a known type with an unlisted
        // subtype, falls out of the switches to the final BIKING. Traces: (2, 4) gives
        // RUNNING_TRAIL, (2, 3) gives RUNNING, (1, 4) gives BIKING_MOUNTAIN, (1, 3) gives
        // BIKING_CYCLECROSS, and (2, 6) and (3, 1) both give BIKING.
        if (type == 1) {
            switch (subType) {
                case 1:
                case 5:
                    return BIKING;
                case 2:
                case 4:
                    return BIKING_MOUNTAIN;
                case 3:
                    return BIKING_CYCLECROSS;
            }
        } else if (type == 2) {
            // Subtypes 1, 2, 3 and 5 collapse to plain RUNNING; only subtype 4 gets a more
            // specific code.
            switch (subType) {
                case 1:
                case 2:
                case 3:
                case 5:
                    return RUNNING;
                case 4:
                    return RUNNING_TRAIL;
            }
        }
        // Shared fallback for both unmatched inner switches and for any type other than 1 or 2.
        // Unlike most functions in this class, nothing is logged, so an unrecognized pair becomes
        // BIKING without any trace.
        return BIKING;
    }

    /**
     * Returns an English display name for the code, or null for any value without a case. This
     * function neither logs nor falls back the way the mapping functions below do, so callers must
     * handle null. Several names differ from the constant names: FE_GENERAL reads "FE Other",
     * RUNNING_TREADMILL reads just "Treadmill", and STAND_UP_PADDLE_BOARD reads "Standup Paddle
     * Board".
     */
    @Nullable
    public static String getString(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            case BIKING: return "Biking";
            case BIKING_CYCLECROSS: return "Cycle-cross";
            case BIKING_INDOOR: return "Indoor Cycling";
            case BIKING_INDOOR_CYCLING_CLASS: return "Indoor Cycling Class";
            case BIKING_INDOOR_TRAINER: return "Indoor Cycling Trainer";
            case BIKING_MOTOCYCLING: return "Moto Cycling";
            case BIKING_MOUNTAIN: return "Mountain Biking";
            case BIKING_RECUMBENT: return "Recumbent Cycling";
            case BIKING_ROAD: return "Road Cycling";
            case BIKING_TRACK: return "Track Cycling";
            case CANOEING: return "Canoeing";
            case CARDIO_CLASS: return "Cardio Class";
            case FE: return "Fitness Equipment";
            case FE_BIKE: return "FE Bike";
            case FE_CLIMBER: return "FE Climber";
            case FE_ELLIPTICAL: return "FE Elliptical";
            case FE_GENERAL: return "FE Other";
            case FE_ROWER: return "FE Rower";
            case FE_STEP_MILL: return "FE Step Mill";
            case FE_STEPPER: return "FE Stepper";
            case FE_TOTAL_BODY: return "FE Total Body";
            case FE_TREAD_CLIMBER: return "FE Tread Climber";
            case FE_TREADMILL: return "FE Treadmill";
            case GOLFING: return "Golfing";
            case HIKING: return "Hiking";
            case KAYAKING: return "Kayaking";
            case ROWING: return "Rowing";
            case KITEBOARDING: return "Kite Boarding";
            case LONG_BOARDING: return "Long Boarding";
            case MOUNTAINEERING: return "Mountaineering";
            case OTHER: return "Other";
            case RUNNING: return "Running";
            case RUNNING_TRACK: return "Track Running";
            case RUNNING_TRAIL: return "Trail Running";
            case RUNNING_TREADMILL: return "Treadmill";
            case SAILING: return "Sailing";
            case SKATING: return "Skating";
            case SKATING_ICE: return "Ice Skating";
            case SKATING_INLINE: return "Inline Skating";
            case SKIING: return "Skiing";
            case SKIING_DOWNHILL: return "Downhill Skiing";
            case SKIINGCROSS_COUNTRY: return "Cross-Country Skiing";
            case SNOWBOARDING: return "Snowboarding";
            case STAIR_CLIMBER: return "Stair Climber";
            case STAND_UP_PADDLE_BOARD: return "Standup Paddle Board";
            case SWIMMING: return "Swimming";
            case SWIMMING_LAP: return "Lap Swimming";
            case SWIMMING_OPEN_WATER: return "Open Water Swimming";
            case WALKING: return "Walking";
            case WALKING_NORDIC: return "Nordic Walking";
            case WALKING_SPEED: return "Speed Walking";
            case WALKING_TREADMILL: return "Treadmill Walking";
            case WHEELCHAIR: return "Wheelchair";
            case WINDSURFING: return "Wind Surfing";
            case WORKOUT: return "Workout";

            default:
                return null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    @NonNull
    public static String getMagellanActivityType(@CruxWorkoutTypeEnum int workoutType) {
        // Bike is tested before run, so the result is "bike" for the nine codes isBike accepts,
        // "run" for the codes isRun accepts, and "other" for the rest. Examples: SWIMMING_LAP
        // fails both tests and becomes "other", GOLFING passes isRun and becomes "run", and
        // BIKING_INDOOR_CYCLING_CLASS passes isBike and becomes "bike".
        if (isBike(workoutType)) {
            return "bike";
        } else if (isRun(workoutType)) {
            return "run";
        } else {
            return "other";
        }
    }

    /**
     * Returns a numeric id held in a string, not a name; the trailing comments label the ids.
     * Several codes share an id, for example HIKING and MOUNTAINEERING both give "24", and SKATING
     * shares "86" with SKATING_ICE. FE, every FE_ code and BIKING_INDOOR_CYCLING_CLASS have no
     * case. They reach the default branch, are handed to Logger.assert_, and get "21", the same id
     * as the explicit Other group.
     */
    public static String getMapMyFitnessActivityType(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_MOUNTAIN:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
                return "11"; // "Biking"

            case WALKING:
            case WALKING_SPEED:
            case WALKING_NORDIC:
            case WALKING_TREADMILL:
                return "9"; // "Walking"

            case HIKING:
            case MOUNTAINEERING:
                return "24"; // "Hiking"

            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:
                return "16"; // "Running"

            // The two indoor codes get their own id, separate from the "11" that the outdoor
            // biking codes share.
            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
                return "19"; // "Stationary Biking"

            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "15"; // "Swimming"

            case SNOWBOARDING:
                return "107"; // "Snowboarding"

            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
                return "74"; // "Skiing"

            case SKATING:
            case SKATING_ICE:
                return "86"; // "Ice Skating"

            case SKATING_INLINE:
                return "21"; // "Other": no inline-skate id is known here

            case LONG_BOARDING:
            case SAILING:
            case WHEELCHAIR:
            case GOLFING:
            case OTHER:
            case WORKOUT:
            case CARDIO_CLASS:
                return "21"; // "Other"

            case WINDSURFING:
                return "94"; // "Windsurfing"

            case CANOEING:
                return "57"; // "Canoeing"

            case KAYAKING:
                return "257"; // "Kayaking"

            case ROWING:
                return "128"; // "Rowing - Inland"

            case KITEBOARDING:
                return "205"; // "Kiteboarding"

            case STAND_UP_PADDLE_BOARD:
                return "863"; // "Stand Up Paddleboarding"

            case STAIR_CLIMBER:
                return "730"; // "Stairmaster"

            default:
                Logger.assert_(workoutType);
                return "21"; // "Other"
        }
    }

    /**
     * Picks an id from the workout type and, for walking, running and the two cycling groups, from
     * the average speed. A null speed returns the walking id at once, before any conversion, so
     * the type is ignored in that case and no null reaches Speed.mps_to_mph. Otherwise each
     * speed-banded group tests its thresholds from fastest to slowest and returns at the first one
     * the speed meets or exceeds. Each id therefore covers a half-open band that ends at the next
     * higher threshold.
     */
    @NonNull
    public static String getMfpActivityType(Double avgSpeedMps, @CruxWorkoutTypeEnum int workoutType) {
        if (avgSpeedMps == null) {
            return "134026223316333"; // Walking
        }

        double avgSpeedMph = Speed.mps_to_mph(avgSpeedMps);

        // The converted speed is computed even for types that ignore it, such as SWIMMING. Only
        // the walking, running, indoor cycling and outdoor cycling groups read it.
        switch (workoutType) {
            case WALKING_TREADMILL:
            case WALKING:
            case WALKING_SPEED:
            case WALKING_NORDIC:
                // Example: 3.2 mph fails the 5.0, 4.5, 4.0 and 3.5 tests and passes 3.0, giving
                // the Normal Walking 3.0 mph id. Anything under 2.5, including zero or a negative
                // value, falls through to the 2.0 mph id.
                if (avgSpeedMph >= 5.0) return "133476467535213"; // Speed Walking 5.0 mph (12 min/mi)
                if (avgSpeedMph >= 4.5) return "134026231705069"; // Speed Walking 4.5 mph (13.5 min/mi)
                if (avgSpeedMph >= 4.0) return "133476475891181"; // Speed Walking 4.0 mph (15 min/mi)
                if (avgSpeedMph >= 3.5) return "133476475891053"; // Speed Walking 3.5 mph (17 min/mi)
                if (avgSpeedMph >= 3.0) return "134026223316461"; // Normal Walking 3.0 mph (20 min/mi)
                if (avgSpeedMph >= 2.5) return "133476467502573"; // Normal Walking 2.5 mph (24 min/mi)
                return "133476467502445"; // Normal Walking 2.0 mph (30 min/mi)

            case RUNNING:
            case RUNNING_TREADMILL:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
                // Example: 8.3 mph fails 10.9, 10.0, 9.0 and 8.6, then meets 8.0 and returns the
                // 8.0 mph id. Exactly 8.6 returns the 8.6 mph id, because each test is inclusive.
                // Anything under 5.2 gets the final id.
                if (avgSpeedMph >= 10.9) return "134028366639085"; // Running 10.9 mph (5.5 min/mi)
                if (avgSpeedMph >= 10.0) return "133478610825197"; // Running 10.0 mph (6 min/mi)
                if (avgSpeedMph >= 9.0) return "133476509445485"; // Running 9.0 mph (6.7 min/mi)
                if (avgSpeedMph >= 8.6) return "134026256870893"; // Running 8.6 mph (7 min/mi)
                if (avgSpeedMph >= 8.0) return "133476501057005"; // Running 8.0 mph (7.5 min/mi)
                if (avgSpeedMph >= 7.5) return "134026256870765"; // Running 7.5 mph (8 min/mi)
                if (avgSpeedMph >= 7.0) return "133476501056877"; // Running 7.0 mph (8.6 min/mi)
                if (avgSpeedMph >= 6.7) return "134028375027693"; // Running 6.7 mph (9 min/mi)
                if (avgSpeedMph >= 6.0) return "133478619213805"; // Running 6.0 mph (10 min/mi)
                if (avgSpeedMph >= 5.2) return "134028375027565"; // Running 5.2 mph (11.5 min/mi)
                return "133478619213677"; // Running 4.8 mph (12.5 min/mi)

            // Mountain biking gets one id regardless of speed, unlike the other cycling codes,
            // which are banded by speed.
            case BIKING_MOUNTAIN:
                return "133478656929773"; // Mountain Biking
            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
                // Uses the same five thresholds as the outdoor cycling group below, with a
                // separate id for each band. For example, 15.0 mph fails 20.0 and 16.0, meets
                // 14.0, and returns the 14.0 mph indoor id.
                if (avgSpeedMph >= 20.0) return "133478656962413"; // Indoor Cycling 20.0 mph
                if (avgSpeedMph >= 16.0) return "134028404387821"; // Indoor Cycling 16.0 mph
                if (avgSpeedMph >= 14.0) return "133478648573933"; // Indoor Cycling 14.0 mph
                if (avgSpeedMph >= 12.0) return "134028404387693"; // Indoor Cycling 12.0 mph
                if (avgSpeedMph >= 10.0) return "133478648573805"; // Indoor Cycling 10.0 mph
                return "134028412743661"; // Cycling 8.0 mph

            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
                // Example: 21 mph returns the 20.0 mph id at the first test. 9.9 mph fails all
                // five tests and returns the 8.0 mph id.
                if (avgSpeedMph >= 20.0) return "134028404354925"; // Cycling 20.0 mph
                if (avgSpeedMph >= 16.0) return "134028412743533"; // Cycling 16.0 mph
                if (avgSpeedMph >= 14.0) return "133478656929645"; // Cycling 14.0 mph
                if (avgSpeedMph >= 12.0) return "134028404355053"; // Cycling 12.0 mph
                if (avgSpeedMph >= 10.0) return "133478648541165"; // Cycling 10.0 mph
                return "133478648541037"; // Cycling 8.0 mph

            case BIKING_MOTOCYCLING:
                return "134028379221869"; // Motorcycling

            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "134026261097837"; // Swimming
            case SNOWBOARDING:
                return "133753379622205"; // Snowboarding
            // SKIING, SKIING_DOWNHILL, the three skating codes and several codes further down
            // return ids with no trailing label. Each of these is a distinct id, not the shared
            // walking fallback.
            case SKIING:
                return "134028404387309";
            case SKIING_DOWNHILL:
                return "134028404387181";
            case SKIINGCROSS_COUNTRY:
                return "133478656929133"; // Cross-Country Skiing
            case SKATING:
                return "18854540291373";
            case SKATING_ICE:
                return "134026265292141";
            case SKATING_INLINE:
                return "134028366606189";
            case ROWING:
                return "133478619181037"; // Rowing
            case CANOEING:
            case KAYAKING:
                return "134026252709741"; // Canoeing
            case WINDSURFING:
                return "133476501089645";
            case SAILING:
                return "134026256903533";
            case KITEBOARDING:
                return "19402157043053";
            case HIKING:
                return "133751198600509"; // Hiking
            case STAND_UP_PADDLE_BOARD:
                return "134026252709357";
            case GOLFING:
                return "134026231705453"; // Golfing
            case WORKOUT:
            case CARDIO_CLASS:
                return "134026256871277";
            // WHEELCHAIR and OTHER reuse the walking id that the null-speed path returns.
            case WHEELCHAIR:
            case OTHER:
                return "134026223316333"; // Walking
            // Unlisted values also get the walking id, with nothing logged. These include
            // MOUNTAINEERING, LONG_BOARDING, STAIR_CLIMBER, BIKING_INDOOR_CYCLING_CLASS, FE and
            // every FE_ code.
            default:
                return "134026223316333"; // Walking
        }
    }

    /**
     * Collapses every code into one of six labels: CYCLE, RUN, WALK, GOLF, SKATEBOARD and OTHER.
     * All ten codes in the biking block, BIKING_MOTOCYCLING and the indoor ones included, become
     * CYCLE. The several blocks that return OTHER produce the same string, so merging or splitting
     * them changes nothing for callers. All 55 constants have a case, so only an undeclared int
     * reaches Logger.assert_.
     */
    @NonNull
    public static String getNikeFuelRateActivity(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_MOUNTAIN:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
            case BIKING_INDOOR:
            case BIKING_INDOOR_CYCLING_CLASS:
            case BIKING_INDOOR_TRAINER:
                return "CYCLE";

            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
                return "RUN";

            case HIKING:
            case MOUNTAINEERING:
                return "WALK";

            case WALKING:
            case WALKING_NORDIC:
            case WALKING_SPEED:
            case WALKING_TREADMILL:
                return "WALK";

            case GOLFING:
                return "GOLF";

            case LONG_BOARDING:
                return "SKATEBOARD";

            // RUNNING_TREADMILL is listed here with the snow, skating and gym codes, so it gives
            // OTHER while the other three running codes give RUN.
            case RUNNING_TREADMILL:
            case SNOWBOARDING:
            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
            case SKATING:
            case SKATING_ICE:
            case SKATING_INLINE:
            case WINDSURFING:
            case WORKOUT:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
            case WHEELCHAIR:
            case OTHER:
                return "OTHER";

            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
            case CANOEING:
            case KAYAKING:
            case KITEBOARDING:
            case SAILING:
            case ROWING:
            case STAND_UP_PADDLE_BOARD:
                return "OTHER";

            case FE:
            case FE_GENERAL:
            case FE_TREADMILL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
                return "OTHER";

            default:
                Logger.assert_(workoutType);
                return "OTHER";
        }
    }

    /**
     * Returns a label string per code. More than half of the codes end at "Other", and only a few
     * get a specific label. Specific results to know: the two indoor codes share "Cycling" with
     * outdoor biking, MOUNTAINEERING gives "Orienteering", SKATING and SKATING_INLINE give
     * "Skating", CARDIO_CLASS gives "Gym", and BIKING_INDOOR_CYCLING_CLASS gives "Spinning".
     * HIKING gives "Other" here, unlike in the other mapping functions.
     */
    @NonNull
    public static String getTwoPeakActivityType(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
                return "Cycling";

            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
                return "Cycling";

            case BIKING_MOUNTAIN:
                return "Mountain Biking";

            case RUNNING:
            case RUNNING_TRACK:
                return "Running";

            case RUNNING_TRAIL:
                return "Trail Running";

            case RUNNING_TREADMILL:
                return "Running";

            case HIKING:
                return "Other";

            case MOUNTAINEERING:
                return "Orienteering";

            case WALKING:
            case WALKING_SPEED:
            case WALKING_TREADMILL:
                return "Other";

            case WALKING_NORDIC:
                return "Nordic Walking";

            case SNOWBOARDING:
                return "Other";

            // All three skiing codes, SKIING_DOWNHILL included, share the single skiing label
            // returned here.
            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
                return "XC Skiing";

            case SKATING:
            case SKATING_INLINE:
                return "Skating";

            case SKATING_ICE:
                return "Ice Skating";

            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "Swimming";

            case LONG_BOARDING:
            case SAILING:
            case WINDSURFING:
                return "Other";

            case CANOEING:
            case KAYAKING:
                return "Other";

            case KITEBOARDING:
            case ROWING:
                return "Other";

            case STAND_UP_PADDLE_BOARD:
                return "Sup";

            case WORKOUT:
                return "Other";

            case FE:
            case FE_GENERAL:
            case FE_TREADMILL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
                return "Other";

            case WHEELCHAIR:
                return "Other";

            case OTHER:
                return "Other";

            case GOLFING:
                return "Other";

            case CARDIO_CLASS:
                return "Gym";
            case STAIR_CLIMBER:
                return "Other";

            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
                return "Other";

            case BIKING_INDOOR_CYCLING_CLASS:
                return "Spinning";
            default:
                Logger.assert_(workoutType);
                return "Other";
        }
    }

    /**
     * The specific labels are Cycling, Mountain Biking, Running, Hiking, Walking, Snowboarding,
     * Downhill Skiing, Cross-Country Skiing, Skating, Swimming, Rowing and Wheelchair; everything
     * else is "Other". Plain SKIING gives "Other" even though both skiing sub-codes have labels.
     * BIKING_INDOOR_CYCLING_CLASS gives "Other", while BIKING_INDOOR and BIKING_INDOOR_TRAINER
     * give "Cycling". RUNNING_TRAIL has its own case but the same "Running" result.
     */
    @NonNull
    public static String getRunKeeperActivityType(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
            case BIKING_MOTOCYCLING:
                return "Cycling";

            case BIKING_INDOOR_CYCLING_CLASS:
                return "Other";

            case BIKING_MOUNTAIN:
                return "Mountain Biking";

            case RUNNING:
            case RUNNING_TREADMILL:
            case RUNNING_TRACK:
                return "Running";

            case RUNNING_TRAIL:
                return "Running";

            case HIKING:
            case MOUNTAINEERING:
                return "Hiking";

            case WALKING:
            case WALKING_SPEED:
            case WALKING_NORDIC:
            case WALKING_TREADMILL:
                return "Walking";

            case SNOWBOARDING:
                return "Snowboarding";

            case SKIING_DOWNHILL:
                return "Downhill Skiing";

            case SKIINGCROSS_COUNTRY:
                return "Cross-Country Skiing";

            case SKATING:
            case SKATING_ICE:
            case SKATING_INLINE:
                return "Skating";

            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "Swimming";

            case ROWING:
                return "Rowing";

            case SKIING:
            case LONG_BOARDING:
            case SAILING:
            case WINDSURFING:
            case KITEBOARDING:
            case STAND_UP_PADDLE_BOARD:
                return "Other";

            case OTHER:
                return "Other";

            case CANOEING:
            case KAYAKING:
                return "Other";

            case WHEELCHAIR:
                return "Wheelchair";

            case WORKOUT:
            case GOLFING:
                return "Other";

            case CARDIO_CLASS:
            case FE:
                return "Other";

            case FE_GENERAL:
            case FE_TREADMILL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_STEP_MILL:
            case FE_STEPPER:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
                return "Other";

            case STAIR_CLIMBER:
                return "Other";
            default:
                Logger.assert_(workoutType);
                return "Other";
        }
    }

    /**
     * hasVirtualLocations is read only for BIKING_INDOOR and BIKING_INDOOR_TRAINER; every other
     * code returns the same string whichever value is passed. Codes without a closer match become
     * "Workout", for example LONG_BOARDING, SAILING, WHEELCHAIR, GOLFING, OTHER, FE and the FE_
     * codes, and so does any unlisted value after Logger.assert_. HIKING and MOUNTAINEERING share
     * "Hike", and SKATING shares "Ice Skate" with SKATING_ICE.
     */
    @NonNull
    public static String getStravaActivityType(boolean hasVirtualLocations, @CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
                return "Ride";

            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
                if (hasVirtualLocations) {
                    return "virtualride";
                } else {
                    return "ride";
                }

            // Unlike the other two indoor codes, the class code does not look at
            // hasVirtualLocations and is not reported as a ride.
            case BIKING_INDOOR_CYCLING_CLASS:
                return "Workout";

            case BIKING_MOUNTAIN:
                return "Ride";

            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:
                return "Run";

            case HIKING:
            case MOUNTAINEERING:
                return "Hike";

            case WALKING:
            case WALKING_SPEED:
            case WALKING_NORDIC:
            case WALKING_TREADMILL:
                return "Walk";

            case SNOWBOARDING:
                return "Snowboard";

            case SKIING:
            case SKIING_DOWNHILL:
                return "Alpine Ski";

            case SKIINGCROSS_COUNTRY:
                return "Nordic Ski";

            case SKATING:
            case SKATING_ICE:
                return "Ice Skate";

            case SKATING_INLINE:
                return "Inline Skate";

            // Lap swimming has a case of its own but returns the same "Swim" as the other two
            // swimming codes.
            case SWIMMING_LAP:
                return "Swim";

            case SWIMMING:
            case SWIMMING_OPEN_WATER:
                return "Swim";

            case LONG_BOARDING:
            case SAILING:
                return "Workout";

            case ROWING:
                return "Rowing";

            case WINDSURFING:
                return "Windsurf";

            case CANOEING:
                return "Canoeing";

            case KAYAKING:
                return "Kayaking";

            case KITEBOARDING:
                return "Kitesurf";

            case STAND_UP_PADDLE_BOARD:
                return "Stand Up Paddling";

            case FE:
            case FE_GENERAL:
            case WORKOUT:
                return "Workout";

            case CARDIO_CLASS:
                return "Workout";

            case FE_TREADMILL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
                return "Workout";

            case STAIR_CLIMBER:
                return "Stair-Stepper";

            case WHEELCHAIR:
                return "Workout";

            case OTHER:
                return "Workout";

            case GOLFING:
                return "Workout";

            default:
                Logger.assert_(workoutType);
                return "Workout";
        }
    }

    /**
     * Run is tested before bike. Examples: HIKING and GOLFING give "Running", BIKING_INDOOR and
     * BIKING_INDOOR_CYCLING_CLASS give "Biking", and SWIMMING and BIKING_MOTOCYCLING give "Other".
     */
    @NonNull
    public static String getTcxActivityType(@CruxWorkoutTypeEnum int workoutType) {
        if (isRun(workoutType)) {
            return "Running";
        } else if (isBike(workoutType)) {
            return "Biking";
        } else {
            return "Other";
        }
    }

    /**
     * Uses a finer label set than getNikeFuelRateActivity. RUNNING_TREADMILL gives JOGGING here
     * but OTHER there, BIKING_MOTOCYCLING gives OTHER here but CYCLE there, and CANOEING and
     * KAYAKING both give KAYAKING. WORKOUT becomes WEIGHT_TRAINING, STAIR_CLIMBER keeps a label of
     * its own, and the three skating codes split into ROLLERSKATING, ICE_SKATING and
     * ROLLERBLADING.
     */
    @NonNull
    public static String getNikeFuelActivityType(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            case BIKING_CYCLECROSS:
                return "CYCLOCROSS";
            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
                return "STATIONARY_BIKING";
            case BIKING:
            case BIKING_MOUNTAIN:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
                return "CYCLE";
            case BIKING_TRACK:
                return "CYCLE";
            case BIKING_INDOOR_CYCLING_CLASS:
                return "OTHER";
            case BIKING_MOTOCYCLING:
                return "OTHER";
            case RUNNING:
                return "RUN";
            case RUNNING_TRACK:
                return "RUN";
            case RUNNING_TRAIL:
                return "RUN";
            case RUNNING_TREADMILL:
                return "JOGGING";
            case HIKING:
                return "WALK";
            case WALKING:
            case WALKING_TREADMILL:
                return "WALK";
            case WALKING_NORDIC:
                return "WALK";
            case WALKING_SPEED:
                return "WALK";
            case MOUNTAINEERING:
                return "WALK";
            case SNOWBOARDING:
                return "SNOWBOARDING";
            case SKIING:
            case SKIING_DOWNHILL:
                return "SKIING";
            case SKIINGCROSS_COUNTRY:
                return "SKIING";
            case SKATING:
                return "ROLLERSKATING";
            case SKATING_ICE:
                return "ICE_SKATING";
            case SKATING_INLINE:
                return "ROLLERBLADING";
            case LONG_BOARDING:
                return "SKATEBOARDING";
            case SAILING:
                return "SAILING";
            // WINDSURFING shares the swimming codes' OTHER result here, while SAILING and
            // KITEBOARDING get labels of their own.
            case WINDSURFING:
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "OTHER";
            case CANOEING:
            case KAYAKING:
                return "KAYAKING";
            case ROWING:
                return "ROWING";
            case KITEBOARDING:
                return "KITE_FLYING";
            case STAND_UP_PADDLE_BOARD:
                return "OTHER";
            case GOLFING:
                return "GOLF";
            case WHEELCHAIR:
            case OTHER:
                return "OTHER";
            case WORKOUT:
                return "WEIGHT_TRAINING";
            // FE_GENERAL is grouped with CARDIO_CLASS, and FE with the specific FE_ codes. Both
            // groups return OTHER, so the split has no effect on output.
            case FE_GENERAL:
            case CARDIO_CLASS:
                return "OTHER";
            case FE:
            case FE_TREADMILL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
                return "OTHER";
            case STAIR_CLIMBER:
                return "STAIR_CLIMBER";
            default:
                Logger.assert_(workoutType);
                return "OTHER";
        }
    }

    /**
     * Only five specific labels come out: "Bike", "Mountain Bike", "Swim", "Run" for all four
     * running codes and "Walk" for all four walking codes. HIKING, MOUNTAINEERING,
     * BIKING_INDOOR_CYCLING_CLASS, FE and every FE_ code give "Other", as does an unlisted value
     * after Logger.assert_. Every case that returns "Other" produces the same string, so the
     * separate blocks can be reordered or merged without changing the result.
     */
    @NonNull
    public static String getPwxActivityType(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
                return "Bike";
            case BIKING_MOUNTAIN:
                return "Mountain Bike";
            // Both indoor codes return the same "Bike" as outdoor biking and BIKING_MOTOCYCLING.
            // In the cycling group only BIKING_MOUNTAIN gets a separate label, and the class code
            // gets "Other".
            case BIKING_INDOOR_TRAINER:
                return "Bike";
            case BIKING_INDOOR:
                return "Bike";
            case BIKING_INDOOR_CYCLING_CLASS:
                return "Other";
            case SNOWBOARDING:
                return "Other";
            case SKIINGCROSS_COUNTRY:
                return "Other";
            case SKIING:
            case SKIING_DOWNHILL:
                return "Other";
            case SKATING:
                return "Other";
            case SKATING_ICE:
                return "Other";
            case SKATING_INLINE:
                return "Other";
            case LONG_BOARDING:
                return "Other";
            case SAILING:
                return "Other";
            case WINDSURFING:
                return "Other";
            case CANOEING:
                return "Other";
            case KAYAKING:
                return "Other";
            case ROWING:
                return "Other";
            case KITEBOARDING:
                return "Other";
            case STAND_UP_PADDLE_BOARD:
                return "Other";
            case HIKING:
                return "Other";
            case MOUNTAINEERING:
                return "Other";
            case GOLFING:
                return "Other";
            case WORKOUT:
            case CARDIO_CLASS:
            case WHEELCHAIR:
            case OTHER:
                return "Other";
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "Swim";
            case RUNNING_TRACK:
                return "Run";
            case RUNNING_TRAIL:
                return "Run";
            case RUNNING_TREADMILL:
                return "Run";
            case RUNNING:
                return "Run";
            case WALKING_SPEED:
            case WALKING_TREADMILL:
            case WALKING_NORDIC:
            case WALKING:
                return "Walk";
            case FE:
            case FE_GENERAL:
                return "Other";
            case FE_BIKE:
                return "Other";
            case FE_TREADMILL:
                return "Other";
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
                return "Other";
            case FE_ELLIPTICAL:
                return "Other";
            case FE_ROWER:
                return "Other";
            case FE_CLIMBER:
                return "Other";
            case STAIR_CLIMBER:
                return "Other";
            default:
                Logger.assert_(workoutType);
                return "Other";
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    @NonNull
    public static final int[] VALUES = {
        BIKING,
        RUNNING,
        FE,
        RUNNING_TRACK,
        RUNNING_TRAIL,
        RUNNING_TREADMILL,
        WALKING,
        WALKING_SPEED,
        WALKING_NORDIC,
        WALKING_TREADMILL,
        HIKING,
        MOUNTAINEERING,
        BIKING_CYCLECROSS,
        BIKING_INDOOR,
        BIKING_INDOOR_TRAINER,
        BIKING_MOUNTAIN,
        BIKING_RECUMBENT,
        BIKING_ROAD,
        BIKING_TRACK,
        BIKING_MOTOCYCLING,
        BIKING_INDOOR_CYCLING_CLASS,
        FE_GENERAL,
        FE_TREADMILL,
        FE_ELLIPTICAL,
        FE_BIKE,
        FE_ROWER,
        FE_CLIMBER,
        FE_STEPPER,
        FE_STEP_MILL,
        FE_TREAD_CLIMBER,
        FE_TOTAL_BODY,
        SWIMMING,
        SWIMMING_LAP,
        SWIMMING_OPEN_WATER,
        SNOWBOARDING,
        SKIING,
        SKIING_DOWNHILL,
        SKIINGCROSS_COUNTRY,
        SKATING,
        SKATING_ICE,
        SKATING_INLINE,
        LONG_BOARDING,
        SAILING,
        WINDSURFING,
        CANOEING,
        KAYAKING,
        ROWING,
        KITEBOARDING,
        STAND_UP_PADDLE_BOARD,
        WORKOUT,
        CARDIO_CLASS,
        STAIR_CLIMBER,
        WHEELCHAIR,
        GOLFING,
        OTHER,
    };

}
