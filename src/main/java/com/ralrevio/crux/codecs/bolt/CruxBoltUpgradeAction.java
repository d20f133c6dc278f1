/*
 * Defines the int codes for the four upgrade actions, a lint-only annotation that limits
 * parameters to them, and a way to turn a code into its name for logging.
 */
package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltUpgradeAction {

    public static final int CHECK = 0;
    public static final int DOWNLOAD = 1;
    public static final int INSTALL = 2;
    public static final int NONE = 3;

    @IntDef(
            value = {
                    CHECK,
                    DOWNLOAD,
                    INSTALL,
                    NONE,
            }
    )
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBoltUpgradeActionEnum {
    }

    @NonNull
    public static String toString(@CruxBoltUpgradeActionEnum int action) {
        switch (action) {
            case CHECK:
                return "CHECK";
            case DOWNLOAD:
                return "DOWNLOAD";
            case INSTALL:
                return "INSTALL";
            case NONE:
                return "NONE";
        }

        // Only ints outside 0–3 reach this point, because the annotation is checked at build time
        // and not at run time; the bad value is passed to Logger.assert_ and "ERR" is returned.
        Logger.assert_(action);
        return "ERR";
    }
}
