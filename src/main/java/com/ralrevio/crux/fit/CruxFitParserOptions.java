/*
 * Lists parse options with the integer codes sent to the native parser, and maps a code back to
 * its constant, giving null or a caller-supplied default when the code is unknown.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum CruxFitParserOptions {

    /**
     * Standard parsing.
     */
    DEFAULT(0),

    /**
     * Skip the FIT header.
     */
    SKIP_HEADER(2);

    /**
     * Cached once, because values() returns a new array on every call.
     */
    @NonNull
    public static final CruxFitParserOptions[] VALUES = CruxFitParserOptions.values();

    private final int code;

    CruxFitParserOptions(int code) {
        this.code = code;
    }

    //
    // ACCESSORS
    //

    public int getCode() {
        return code;
    }

    //
    // PUBLIC
    //

    @NonNull
    public static CruxFitParserOptions fromCode(int code, @NonNull CruxFitParserOptions def) {
        CruxFitParserOptions value = fromCode(code);
        return (value != null) ? value : def;
    }

    @Nullable
    public static CruxFitParserOptions fromCode(int code) {
        // Linear scan; for example, code 2 returns SKIP_HEADER and code 1 returns null.
        for (CruxFitParserOptions value : VALUES) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }

}
