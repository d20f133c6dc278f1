/*
 * Names the four device variants, maps each to its Bluetooth LE base name and upgrade server
 * directory, and maps a connector ProductType back to a variant.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;

public enum CruxBoltType {
    ELEMNT,
    MINI,
    BOLT,
    RIVAL;

    @NonNull
    public String getBtleBaseName() {
        switch (this) {
            case ELEMNT:
                return "ELEMNT";
            case MINI:
                return "ELEMNT MINI";
            case BOLT:
                return "ELEMNT BOLT";
            case RIVAL:
                return "ELEMNT RIVAL";
        }
        // Reached only if a constant lacks a case above; it logs an assertion and falls back to
        // the plain name.
        Logger.assert_(this);
        return "ELEMNT";
    }

    /**
     * @return null implies Does not have device upgrades
     */
    @Nullable
    public String getUpgradeServerDirectory() {
        switch (this) {
            case ELEMNT:
                return "boltapp";
            case MINI:
                // MINI has no upgrade directory; ELEMNT and BOLT share one.
                return null;
            case BOLT:
                return "boltapp";
            case RIVAL:
                return "rnnr";
        }
        Logger.assert_(this);
        return null;
    }

    public boolean isBolt() {
        return this == BOLT;
    }

    public boolean isElemnt() {
        return this == ELEMNT;
    }

    public boolean isMini() {
        return this == MINI;
    }

    public boolean isRnnr() {
        // RIVAL is the only variant for which this returns true.
        return this == RIVAL;
    }

    @Nullable
    public static CruxBoltType fromProductType(@NonNull ProductType type) {
        switch (type) {

            case WAHOO_ELEMNT:
                return ELEMNT;

            case WAHOO_ELEMNT_MINI:
                return MINI;

            case WAHOO_ELEMNT_BOLT:
                return BOLT;

            case WAHOO_ELEMNT_RIVAL:
                return RIVAL;

            // Any other product type is not one of these variants and gives null, so callers must
            // handle it.
            default:
                return null;
        }
    }
}
