/*
 * Declares a capability for sending a user's weight, age and gender, with a listener told whether
 * the send succeeded and when the data is in effect. The nested gender enum pairs each constant
 * with a numeric code and maps codes back through a table filled once at enum initialisation.
 */
package com.ralrevio.connector.capabilities.fitequip;

import android.util.SparseArray;

import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.connector.capabilities.Capability;

public interface FEUserDataInput extends Capability {
    
    public static enum FEGender {
        NONE    (0x00),
        MALE    (0x01),
        FEMALE  (0x02);
        
        public static final FEGender[] VALUES = FEGender.values();
        
        private static SparseArray<FEGender> codeMap = new SparseArray<FEGender>();
        
        static {
            for (FEGender value : VALUES) {
                // A repeated code throws during class initialisation, so a duplicate fails on
                // first use of the enum instead of overwriting the earlier table entry.
                if (codeMap.indexOfKey(value.code) >= 0)
                    throw new AssertionError("Non unique code " + value.code);
                codeMap.put(value.code, value);
            }
        }
        
        private final int code;
        
        private FEGender(int code) {
            this.code = code;
        }
        
        public int getCode() {
            return code;
        }
        
        public static FEGender fromCode(int code) {
            // Unknown codes give null, as SparseArray.get does for a missing key, so fromCode(3)
            // returns null.
            return codeMap.get(code);
        }

        public boolean isMale() {
            return this == MALE;
        }
        
        public boolean isFemale() {
            return this == FEMALE;
        }
    }
    
    public static interface Listener {
        
        void onSetUserData(boolean success);

        void onUserDataInEffect();
        
    }
    
    void addListener(Listener listener);
    
    void removeListener(Listener listener);

    boolean sendSetUserData(Weight weight, 
                            Integer ageInYears, 
                            FEGender gender,
                            String txlog);
    
}
