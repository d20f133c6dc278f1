/*
 * Decodes a one-byte battery power state into four two-bit fields, each mapped to its own enum,
 * and keeps the result immutable. Bits 0–1 give presence, bits 2–3 discharging, bits 4–5 charging
 * and bits 6–7 critical level.
 */
package com.ralrevio.connector.data;

public class BTLEBatteryPowerState {
	
	public enum Present {
		UNKNOWN(0x00),
		NOT_SUPPORTED(0x01),
		NOT_PRESENT(0x02),
		PRESENT(0x03);
		
		private final int code;
		
		private Present(int code0x) { this.code = code0x; }
		
		public int getCode() { return code; }
		
		/**
		 * Scans the four constants in order. A code with no match, such as 4 or -1, returns
		 * UNKNOWN instead of throwing; the same holds for the other three enums.
		 */
		public static Present fromCode(int code0x) {
			for (Present p : values()) {
				if (p.getCode() == code0x)
					return p;
			}
			
			return UNKNOWN;
		}
	};

	public enum Charging {
		UNKNOWN(0x00),
		NOT_CHARGEABLE(0x01),
		NOT_CHARGING(0x02),
		CHARGING(0x03);
		
		private final int code;
		
		private Charging(int code0x) { this.code = code0x; }
		
		public int getCode() { return code; }
		
		public static Charging fromCode(int code0x) {
			for (Charging c : values()) {
				if (c.getCode() == code0x)
					return c;
			}
			
			return UNKNOWN;
		}
	};

	public enum Discharging {
		UNKNOWN(0x00),
		NOT_SUPPORTED(0x01),
		NOT_DISCHARGING(0x02),
		DISCHARGING(0x03);
		
		private final int code;
		
		private Discharging(int code0x) { this.code = code0x; }
		
		public int getCode() { return code; }
		
		public static Discharging fromCode(int code0x) {
			for (Discharging d : values()) {
				if (d.getCode() == code0x)
					return d;
			}
			
			return UNKNOWN;
		}
	};

	public enum Critical {
		UNKNOWN(0x00),
		NOT_SUPPORTED(0x01),
		GOOD_LEVEL(0x02),
		CRITICALLY_LOW_LEVEL(0x03);
		
		private final int code;
		
		private Critical(int code0x) { this.code = code0x; }
		
		public int getCode() { return code; }
		
		public static Critical fromCode(int code0x) {
			for (Critical c : values()) {
				if (c.getCode() == code0x)
					return c;
			}
			
			return UNKNOWN;
		}
	};
	
	protected final Present mPresent;
	
	protected final Charging mCharging;
	
	protected final Discharging mDischarging;
	
	protected final Critical mCritical;

	/**
	 * Worked example: 0x4B is 01 00 10 11 in binary, which decodes to present 3 (PRESENT),
	 * discharging 2 (NOT_DISCHARGING), charging 0 (UNKNOWN) and critical 1 (NOT_SUPPORTED).
	 */
	public BTLEBatteryPowerState(byte state0x) {
		// The cast to int sign-extends the byte, so a set high bit gives a negative value. Masking
		// with 0x03 after each shift still keeps exactly the two wanted bits, so every field lands
		// in 0 to 3.
		final int present = 0x03  & ((int) state0x);
		final int discharging = 0x03 & (((int) state0x) >> 2);
		// Charging comes from bits 4–5, which sit above discharging at bits 2–3; this is the
		// reverse of the order the enums are declared in.
		final int charging = 0x03 & (((int) state0x) >> 4);
		final int critical = 0x03 & (((int) state0x) >> 6);
		
		mPresent = Present.fromCode(present);
		mDischarging = Discharging.fromCode(discharging);
		mCharging = Charging.fromCode(charging);
		mCritical = Critical.fromCode(critical);
	}
	
	protected BTLEBatteryPowerState(Present present, Discharging discharging, Charging charging, Critical critical) {
		mPresent = present;
		mDischarging = discharging;
		mCharging = charging;
		mCritical = critical;
	}
	
	/**
	 * Gives the same state as decoding a zero byte: every field is UNKNOWN.
	 */
	public BTLEBatteryPowerState() {
		this(Present.UNKNOWN, Discharging.UNKNOWN, Charging.UNKNOWN, Critical.UNKNOWN);
	}

	public Present getPresent() {
		return mPresent;
	}

	public Charging getCharging() {
		return mCharging;
	}

	public Discharging getDischarging() {
		return mDischarging;
	}

	public Critical getCritical() {
		return mCritical;
	}

	@Override
	public String toString() {
		return "BTLEBatteryPowerState [present=" + mPresent + 
				", charging=" + mCharging + 
				", discharging=" + mDischarging + 
				", critical=" + mCritical + "]";
	}
	
}
