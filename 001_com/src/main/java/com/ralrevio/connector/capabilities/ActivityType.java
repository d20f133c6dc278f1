/*
 * Maps one-byte activity type codes to enum constants and back, using a SparseArray filled once in
 * the static block from each constant's code.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

public enum ActivityType {
	
    NONE(0),
    
	RUNNING(1),
	
	INDOOR_CYCLING(2),
	
	CYCLING(3),
	
	SWIMMING(4),
	
	X_COUNTING(5),
	
	INVALID(255),
    
    ;
    
    private final byte code;
    
    private ActivityType(int code) {
        this.code = (byte) code;
    }
    
    public byte getCode() {
        return code;
    }

    /**
     * The int is cast to byte before lookup, to match the keys taken from getCode: fromCode(255)
     * becomes -1 and finds INVALID, and fromCode(257) wraps to 1 and gives RUNNING.
     */
    public static ActivityType fromCode(int code) {
        return byCode.get((byte)code);
    }
    
    /**
     * Throws AssertionError where fromCode would return null.
     */
    public static ActivityType fromCodeOrThrow(int code) {
    	ActivityType type = fromCode(code);
    	
    	if (type == null)
    		throw new AssertionError("Invalid ActivityType code " + code);
    	
    	return type;
    }
    
    private final static SparseArray<ActivityType> byCode = new SparseArray<ActivityType>();
    static {
        for (ActivityType activityType : ActivityType.values()) {
            byCode.put(activityType.getCode(), activityType);
        }
    }
    
}
