/*
 * Maps integer gender codes to FEGender constants and back. The enum's static block fills a
 * SparseArray from every constant's code and rejects duplicate codes, so fromCode can look a code
 * up.
 */
package com.ralrevio.connector.util.gymconn;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GymConnUserData {

    //------------------------------
    // Gender.

    public enum FEGender {

        NONE(0), MALE(1), FEMALE(2);

        public static final FEGender[] VALUES = values();

        @Nullable
        public static FEGender fromCode(@NonNull int code) {
            // Returns null for any code without a constant; for example, fromCode(3) gives null
            // and fromCode(2) gives FEMALE.
            return CODE_LOOKUP.get(code);
        }

        /**
         * Must stay above the static block: static initializers run in textual order, so the block
         * would otherwise see null.
         */
        private static SparseArray<FEGender> CODE_LOOKUP = new SparseArray<>();

        static {
            for (FEGender val : VALUES) {
                if (CODE_LOOKUP.indexOfKey(val.code) >= 0) throw new AssertionError("Non unique code " + val.code);
                CODE_LOOKUP.put(val.code, val);
            }
        }

        private final int code;

        FEGender(int code) {
            this.code = code;
        }

        //-----------------
        // Public

        @NonNull public int getCode() { return code; }
        @NonNull public boolean isMale() { return this == MALE; }
        @NonNull public boolean isFemale() { return this == FEMALE; }
    }
}
