/*
 * Defines fixed integer codes for product types and converts the app's ProductType enum into them.
 * The codes are plain int constants, and an IntDef annotation groups them so Android lint can flag
 * an int outside the set wherever that annotation is applied. Lookup goes one way only, from
 * ProductType to code, through a single static switch, and the class holds no instance state.
 */
package com.ralrevio.connector.firmware;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.conn.connections.params.ProductType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class WahooProductType {
    /**
     * The codes are not contiguous: 4, 5, 12, 20, 21, 24 and 25 are unassigned, so a code cannot
     * be used as a direct index into a dense array.
     */
    public static final int APPLICATION = 0;
    public static final int KICKR = 1;
    public static final int STAGES_POWER = 2;
    public static final int RFLKT = 3;
    public static final int RPM_CADENCE = 6;
    public static final int TICKR = 7;
    public static final int TICKR_X = 8;
    public static final int RFLKT_PLUS = 9;
    public static final int TICKR_RUN = 10;
    public static final int BLUE_SC = 11;
    public static final int CAPSTONE = 13;
    public static final int MAGELLAN_ECHO = 14;
    public static final int MAGELLAN_BOISE = 15;
    public static final int KICKR_SNAP = 16;
    public static final int COREHF_GYM_CONNECT = 17;
    public static final int GYM_ID = 18;
    public static final int SPINR_SC = 19;
    public static final int GEMSAFE_GEMSETST = 22;
    public static final int GEMSAFE = 23;
    public static final int RPM_SPEED = 26;
    public static final int GEM_CSAFE_DIAGNOSTIC = 27;
    public static final int ELEMNT = 28;
    public static final int GEM_ASSAULT_AIR_BIKE = 29;
    public static final int ELEMNT_MINI = 30;
    public static final int ELEMNT_BOLT = 31;
    public static final int KICKR_BIKE = 32;
    public static final int ELEMNT_RIVAL = 33;
    public static final int KICKR_CLIMB = 34;
    public static final int TICKR_FIT = 35;
    public static final int GEMNFC_GEMSAFE = 36;
    public static final int ELEMNT_ROAM = 37;
    public static final int MINI_GPS = 38;
    public static final int WAHOO_HEADWIND = 39;
    public static final int KICKR_CORE = 40;

    /**
     * Package-private, so callers outside this package cannot create instances; they use the
     * static members instead.
     */
    WahooProductType(){}

    /**
     * Lists every constant above; a new constant must be added here too, or lint will reject it
     * where the annotation is used.
     */
    @IntDef({
            APPLICATION,
            KICKR,
            STAGES_POWER,
            RFLKT,
            RPM_CADENCE,
            TICKR,
            TICKR_X,
            RFLKT_PLUS,
            TICKR_RUN,
            BLUE_SC,
            CAPSTONE,
            MAGELLAN_ECHO,
            MAGELLAN_BOISE,
            KICKR_SNAP,
            COREHF_GYM_CONNECT,
            GYM_ID,
            SPINR_SC,
            GEMSAFE_GEMSETST,
            GEMSAFE,
            RPM_SPEED,
            GEM_CSAFE_DIAGNOSTIC,
            ELEMNT,
            GEM_ASSAULT_AIR_BIKE,
            ELEMNT_MINI,
            ELEMNT_BOLT,
            KICKR_BIKE,
            ELEMNT_RIVAL,
            KICKR_CLIMB,
            TICKR_FIT,
            GEMNFC_GEMSAFE,
            ELEMNT_ROAM,
            MINI_GPS,
            WAHOO_HEADWIND,
            KICKR_CORE,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface WahooProductTypeEnum {}

    /**
     * Returns a boxed Integer so that null can mean the ProductType has no code; a null
     * productType fails in the switch with a NullPointerException.
     */
    @Nullable
    public static Integer fromProductType(@NonNull ProductType productType) {
        switch (productType) {
            case WAHOO_KICKR:
                return KICKR;
            case STAGES_POWER:
                return STAGES_POWER;
            case WAHOO_RFLKT:
                return RFLKT;
            // WAHOO_RPM maps to RPM_CADENCE (6), while WAHOO_RPM_SPEED below maps to RPM_SPEED
            // (26), so the enum names and code names do not line up one to one.
            case WAHOO_RPM:
                return RPM_CADENCE;
            case WAHOO_RPM_SPEED:
                return RPM_SPEED;
            case WAHOO_TICKR:
                return TICKR;
            case WAHOO_TICKR_X:
                return TICKR_X;
            case WAHOO_RFLKT_PLUS:
                return RFLKT_PLUS;
            case WAHOO_TICKR_RUN:
                return TICKR_RUN;
            case WAHOO_BLUESC:
                return BLUE_SC;
            case MAGELLAN_ECHO:
                return MAGELLAN_ECHO;
            case MAGELLAN_BOISE:
                return MAGELLAN_BOISE;
            case WAHOO_KICKR_SNAP:
                return KICKR_SNAP;
            case WAHOO_ELEMNT:
                return ELEMNT;
            case WAHOO_ELEMNT_BOLT:
                return ELEMNT_BOLT;
            case WAHOO_ELEMNT_MINI:
                return ELEMNT_MINI;
            case WAHOO_ELEMNT_RIVAL:
                return ELEMNT_RIVAL;
            case WAHOO_KICKR_CLIMB:
                return KICKR_CLIMB;
            case WAHOO_TICKR_FIT:
                return TICKR_FIT;
            case WAHOO_HEADWIND:
                return WAHOO_HEADWIND;
            case WAHOO_KICKR_CORE:
                return KICKR_CORE;
            // Any ProductType not listed gives null. No case returns APPLICATION, CAPSTONE,
            // KICKR_BIKE, ELEMNT_ROAM, MINI_GPS or the GEM and gym codes, so this method never
            // produces them.
            default:
                return null;
        }
    }


}
