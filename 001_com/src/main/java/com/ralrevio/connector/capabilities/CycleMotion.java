/*
 * Declares cycle motion types: RiderPosition turns a code into a rider posture through a
 * SparseArray built in its static block, and CycleMotionType separates indoor from outdoor.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

public interface CycleMotion extends Capability {
	
	public enum RiderPosition {
		
		NOT_AVAILABLE(0),
		
		UNKNOWN(1),
		
		SITTING(2),
		
		STANDING(3),
		
		INVALID(255)
		
		;

		private final byte code;

		private RiderPosition(int code) {
			this.code = (byte) code;
		}

		private int getCode() {
			return code;
		}

		/**
		 * Looks the code up as given, with no cast to byte; codes 0 to 3 return their constants
		 * and codes with no entry return null.
		 */
		public static RiderPosition fromCode(int code) {
			RiderPosition riderPosition = byCode.get(code);

			if (riderPosition != null) {
				return riderPosition;
			}
			
			return null;
		}

		private static final SparseArray<RiderPosition> byCode = new SparseArray<RiderPosition>();

		static {
			for (RiderPosition riderPosition : RiderPosition.values()) {
				byCode.put(riderPosition.getCode(), riderPosition);
			}
		}
		
	}
	
	public enum CycleMotionType {
		
		INDOOR,
		
		OUTDOOR
		
	}

}
