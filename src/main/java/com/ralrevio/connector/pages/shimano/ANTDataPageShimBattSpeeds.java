package com.ralrevio.connector.pages.shimano;

import androidx.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.GearSelection;

/**
 * ANT Data Page: 00 - Battery Level and Number of Speeds
 * 
 * <pre>
 * Most the information is not implemented and is reserved for future use.
 * </pre>
 * 
 * [1]
 * <pre>
 * • bit 0 – Up SW state
 * • bit 1 – Down SW state
 * • bit 2 – Ext A
 * • bit 3 – Ext B
 * • bit 4 – Ext C
 * • bit 5 – Ext D
 * • bit 6 – Ext E
 * • bit 7 – Ext F
 * </pre>
 * [2]
 * FRONT Speeds current value
 * <pre>
 * • 00 - reserved
 * • 01-13 1- 13 speeds
 * • 14-17 - reserved
 * • 255 Not valid - unknown state
 * </pre>
 * [3]
 * REAR Speeds current value
 * <pre>
 * • 00 - reserved
 * • 01- 13 1 – 13 speeds
 * • 14-17 - reserved
 * • 255 Not valid - unknown state
 * </pre>
 * [4]
 * Battery Level
 * <pre>
 * • 01-100 (maps up to 1 – 100%)
 * • 0 reserved
 * • 254 unknown
 * • 255 reserved
 * </pre>
 * [5]
 * System Status
 * <pre>
 * • 00 - Normal
 * • 01 - Adjustments in progress
 * • 02 - Reset in progress
 * • 03 – 07 reserved
 * • 08 - Status failure
 * • 09 - Switch status failure
 * • 10 - Bike speed status failure
 * • 11 - Calibration status failure
 * • 12-15 - reserved
 * • 255 Not valid - unknown state
 * </pre>
 */
public class ANTDataPageShimBattSpeeds extends ANTDataPageShim {

    /**
     * Only codes 0, 1, 2 and 0xff have constants. Any other raw value, including the failure codes
     * 8-11, becomes INVALID.
     */
    public enum SystemStatus {
    	NORMAL(0x00),
		ADJUSTING(0x01),
		RESETTING(0x02),
		INVALID(0xff);
    	
    	@NonNull
		private static final SystemStatus[] VALUES = values();
		
		private final int mRawValue;
		
		SystemStatus(int rawValue) {
			mRawValue = rawValue;
		}
		
        private boolean equals(int rawValue) {
        	return (rawValue == mRawValue);
        }

        public static SystemStatus fromRawValue(int rawValue) {
			SystemStatus state = INVALID;
			
			for (SystemStatus value : VALUES) {
				if (value.equals(rawValue)) {
					state = value;
					break;
				}
			}
			
			return state;
		}

		public int getRawValue() {
			return mRawValue;
		}
    }
    
    private final RemoteSwitchInput mRemoteSwitchInput;
    
    private final ShiftingFeatureStatus mFrontGearStatus;
    
    private final int mFrontGearCode;
    
    private final ShiftingFeatureStatus mRearGearStatus;
    
    private final int mRearGearCode;
    
    private final int mBatteryLevelPercent;
    
    private final SystemStatus mSystemStatus;
    
    public ANTDataPageShimBattSpeeds(@NonNull byte[] payload) {
    	
        // Post-increment reads bytes 1, 2 and 3 in turn. Battery and system status then use the
        // fixed offsets 4 and 5.
        byte offset = 1;
        mRemoteSwitchInput = new RemoteSwitchInput((int)MessageUtils.numberFromBytes(payload, offset ++, 1));
        
        mFrontGearCode = (int)MessageUtils.numberFromBytes(payload, offset ++, 1);
        // The raw code is kept beside its status so getGearIndex can convert it when the status is
        // VALID.
        mFrontGearStatus = ShiftingFeatureStatus.fromRawValue(mFrontGearCode);
        
        mRearGearCode = (int)MessageUtils.numberFromBytes(payload, offset ++, 1);
        mRearGearStatus = ShiftingFeatureStatus.fromRawValue(mRearGearCode);
        
        mBatteryLevelPercent = readBatteryLevel(payload);
        
        // System status comes from byte 5 and is only exposed through toString.
        mSystemStatus = SystemStatus.fromRawValue((int)MessageUtils.numberFromBytes(payload, 5, 1));
    }

    /**
     * 
     * @param gearType
     * @return the gear-index or -1 if not valid.
     */
    public int getGearIndex(@NonNull GearSelection.GearType gearType) {
    	// NOTE: convert from gear code to gear index. i.e 1 to 0
    	switch (gearType) {
		case FRONT:
	    	// Gear codes start at 1 and indices at 0, so code 3 gives index 2. Any status other
	    	// than VALID gives -1.
	    	if (mFrontGearStatus == ShiftingFeatureStatus.VALID) {
				return mFrontGearCode - 1;
	    	} else {
	    		return -1;
	    	}
		case REAR:
			if (mRearGearStatus == ShiftingFeatureStatus.VALID) {
				return mRearGearCode - 1;
			} else {
				return -1;
			}
		default:
			Logger.assert_(gearType);
			return -1;
		}
    }
    
    /**
     * @param payload
     * @return the battery level [0..100], or 0 if the raw value is outside that range
     */
    private static int readBatteryLevel(byte[] payload) {
    	// Values above 100, such as 254 for unknown, become 0. A result of 0 therefore means
    	// either empty or unknown.
    	int batteryLevel = (int)MessageUtils.numberFromBytes(payload, 4, 1);
    	if (batteryLevel < 0 || batteryLevel > 100) {
    		batteryLevel = 0;
    	}
		return batteryLevel;
    }
    
	public int getBatteryLevelPercent() {
		return mBatteryLevelPercent;
	}

    @Override
	public String toString() {
		return "ANTDataPageShimBattSpeeds [sys=" + mSystemStatus + " frontShift=" + mFrontGearStatus + 
				" rearShift=" + mRearGearStatus + "" + " frontSpd=" + mFrontGearCode + 
				" rearSpd=" + mRearGearCode + " switchIn=" + mRemoteSwitchInput
				+ " batt=" + mBatteryLevelPercent + "]";
	}

	@NonNull
	@Override
	public ANTDataPageShimType getANTDataPageShimType() {
		return ANTDataPageShimType.BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS;
	}
	
}
