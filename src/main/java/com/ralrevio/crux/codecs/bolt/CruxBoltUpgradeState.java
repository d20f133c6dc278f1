/*
 * Defines the int codes for the upgrade states and maps each one to the action offered from it,
 * whether work is running, and a name for logging. getUpgradeAction and isInProgress both switch
 * over the same ten codes but group them differently, so a change to the states must update both
 * switches. Both methods also need the toString switch in CruxBoltUpgradeAction to stay in step
 * with it.
 */
package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltUpgradeState {

    /**
     * The codes run from 0 to 9 with no gaps; a new state needs a new value here, an entry in the
     * IntDef list, and a case in each of the three switches below.
     */
    public static final int UNKNOWN = 0;
    public static final int CHECKING = 1;
    public static final int UP_TO_DATE = 2;
    public static final int DOWNLOADING = 3;
    public static final int AVAILABLE = 4;
    public static final int READY_TO_INSTALL = 5;
    public static final int PACKAGE_BAD = 6;
    public static final int TRANSFERRING = 7;
    public static final int VERIFYING = 8;
    public static final int INSTALLING = 9;

    /**
     * Source retention means lint flags a wrong int passed to an annotated parameter, but nothing
     * checks it at run time, which is why each switch has a fallback.
     */
    @IntDef(
            value = {
                    UNKNOWN,
                    CHECKING,
                    UP_TO_DATE,
                    DOWNLOADING,
                    AVAILABLE,
                    READY_TO_INSTALL,
                    PACKAGE_BAD,
                    TRANSFERRING,
                    VERIFYING,
                    INSTALLING
            }
    )
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBoltUpgradeStateEnum {
    }

    /**
     * Settled states (UNKNOWN, UP_TO_DATE, PACKAGE_BAD) offer CHECK, AVAILABLE offers DOWNLOAD,
     * and READY_TO_INSTALL offers INSTALL; states where work is running offer NONE. For example,
     * state 4 gives action 1 and state 7 gives action 3.
     */
    @CruxBoltUpgradeAction.CruxBoltUpgradeActionEnum
    public static int getUpgradeAction(@CruxBoltUpgradeStateEnum int upgradeState) {
        switch (upgradeState) {

            case UNKNOWN:
            case UP_TO_DATE:
            case PACKAGE_BAD:
                return CruxBoltUpgradeAction.CHECK;

            case AVAILABLE:
                return CruxBoltUpgradeAction.DOWNLOAD;

            case READY_TO_INSTALL:
                return CruxBoltUpgradeAction.INSTALL;

            case INSTALLING:
            case CHECKING:
            case DOWNLOADING:
            case TRANSFERRING:
            case VERIFYING:
                return CruxBoltUpgradeAction.NONE;
        }

        // An int outside 0–9 is passed to Logger.assert_ and returns NONE, so an unknown state
        // never offers an action.
        Logger.assert_(upgradeState);
        return CruxBoltUpgradeAction.NONE;
    }

    /**
     * CHECKING returns false here even though getUpgradeAction gives NONE for it, so "no action
     * offered" and "in progress" are not the same test. Only DOWNLOADING, TRANSFERRING, VERIFYING
     * and INSTALLING return true.
     */
    public static boolean isInProgress(@CruxBoltUpgradeStateEnum int upgradeState) {
        switch (upgradeState) {
            case UNKNOWN:
            case CHECKING:
            case UP_TO_DATE:
            case AVAILABLE:
            case READY_TO_INSTALL:
            case PACKAGE_BAD:
                return false;

            case DOWNLOADING:
            case TRANSFERRING:
            case VERIFYING:
            case INSTALLING:
                return true;
        }
        Logger.assert_(upgradeState);
        return false;
    }

    /**
     * The returned name matches the constant's identifier, and "ERR" marks an int outside the
     * defined range.
     */
    @NonNull
    public static String toString(@CruxBoltUpgradeStateEnum int upgradeState) {
        switch (upgradeState) {
            case UNKNOWN:
                return "UNKNOWN";
            case CHECKING:
                return "CHECKING";
            case UP_TO_DATE:
                return "UP_TO_DATE";
            case DOWNLOADING:
                return "DOWNLOADING";
            case AVAILABLE:
                return "AVAILABLE";
            case READY_TO_INSTALL:
                return "READY_TO_INSTALL";
            case PACKAGE_BAD:
                return "PACKAGE_BAD";
            case TRANSFERRING:
                return "TRANSFERRING";
            case VERIFYING:
                return "VERIFYING";
            case INSTALLING:
                return "INSTALLING";
        }
        Logger.assert_(upgradeState);
        return "ERR";
    }
}
