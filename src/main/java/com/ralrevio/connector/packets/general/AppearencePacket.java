package com.ralrevio.connector.packets.general;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Decodes a 16-bit appearance value. Codes are category times 64 plus a sub-type. For example,
 * 0x0341 is category 13, sub-type 1. The generic entries have the low 6 bits zero.
 */
public class AppearencePacket extends Packet {
	
	public enum AppearenceType {
		UNKNOWN (0x0000), // Unknown appearance
		GEN_PHONE (0x0040), // Generic Phone
		GEN_COMPUTER (0x0080), // Generic Computer
		GEN_WATCH (0x00C0), // Generic Watch
		WAT_SPORTS (0x00C1), // Sports Watch
		GEN_CLOCK (0x0100), // Generic Clock
		GEN_DISP (0x0140), // Generic Display
		GEN_REMOTE (0x0180), // Generic Remote Control
		GEN_EYEGLASS (0x01C0), // Generic Eye-glasses
		GEN_TAG (0x0200), // Generic Tag
		GEN_KEYRING (0x0240), // Generic Keyring
		GEN_MEDIA (0x0280), // Generic Media Player
		GEN_BARCODE (0x02C0), // Generic Barcode Scanner
		GEN_THERMOMETER (0x0300), // Generic Thermometer
		THERMO_EAR (0x0301), // Ear Thermometer
		GEN_HRM (0x0340), // Generic Heart rate Sensor
		HRM_BELT (0x0341), // Belt Heart rate Sensor
		GEN_BLOOD_PRESSURE (0x0380), // Generic Blood Pressure
		BLOOD_PRESSUE_ARM (0x0381), // Arm Blood Pressure
		BLOOD_PRESSURE_WRITST (0x0382), // Wrist Blood Pressure
		HID (0x03C0), // Human Interface Device (HID)
		KEYBOARD (0x03C1), // Keyboard
		MOUSE (0x03C2), // Mouse
		JOYSTICK (0x03C3), // Joystick
		GAMEPAD (0x03C4), // Gamepad
		DIGITIZER_TABLET (0x03C5), // Digitizer Tablet
		CARD_READER (0x03C6), // Card Reader
		DIGITAL_PEN (0x03C7), // Digital Pen
		BARCODE_SCANNER (0x03C8), // Barcode Scanner
		GEN_GLUCOSE_METER (0x0400), // Generic Glucose Meter
		GEN_RUN_WALK (0x0440), // Generic: Running Walking Sensor
		RUN_WALK_INSHOE (0x0441), // Running Walking Sensor: In-Shoe
		RUN_WALK_ON_SHOE (0x0442), // Running Walking Sensor: On-Shoe
		RUN_WALK_ONHIP (0x0443), // Running Walking Sensor: On-Hip
		GEN_CYC (0x0480), // Generic: Cycling
		CYC_COMPUTER (0x0481), // Cycling: Cycling Computer
		CYC_SPEED (0x0482), // Cycling: Speed Sensor
		CYC_CADENCE (0x0483), // Cycling: Cadence Sensor
		CYC_POWER (0x0484), // Cycling: Power Sensor
		CYC_SPEED_CADENCE (0x0485), // Cycling: Speed and Cadence Sensor
		GEN_PULSE_OXIMETER (0xC40), // Generic pulse oximeter
		FINGERTIP (0xC41), // Fingertip
		WRIST_WORN (0xC42),	// Wrist worn
		GEN_WEIGHT_SCALE (0xC80), // Generic weight scale
		GEN_OUTDOOR_SPORTS (0x1440), // Generic Outdoor Sports Activity
		LOCATION_DISP_DEVICE (0x1441), // Location Display Device
		LOCATION_NAVIGATION_DISP_DEVICE (0x1442), // Location and Navigation Display Device
		LOCATION_POD (0x1443), // Location Pod
		LOCATION_NAVIGATION_POD (0x1444); // Location and Navigation Pod
		
		/**
		 * Static lookup table.
		 */
		private static final SparseArray<AppearenceType> codeToType = new SparseArray<AppearenceType>();
		
		static {
			// Runs once at class init, after every constant exists. The codes are distinct, so no
			// entry overwrites another.
			for (AppearenceType type : AppearenceType.values()) 
				codeToType.put(type.getCode(), type);
		}
		
		private final int code;
		
		private AppearenceType(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		
		/**
		 * SparseArray.get returns null for an absent key, so any unlisted code, including reserved
		 * ones, gives null rather than UNKNOWN.
		 */
		public static AppearenceType fromCode(int code) {
			return codeToType.get(code);
		}
	}
	
	private final AppearenceType appearanceType;
	
	public AppearencePacket(Decoder decoder) { // appearance is a uint16
		super(Type.AppearencePacket);
		
		// uint16 yields 0 to 65535, so the lookup key is never negative.
		int code = decoder.uint16();
		appearanceType = AppearenceType.fromCode(code);
	}
	
	/**
	 * May be null when the received code is not in AppearenceType; toString then prints null.
	 */
	public AppearenceType getAppearance() {
		return appearanceType;
	}

	@Override
	public String toString() {
		return "AppearencePacket [appearance=" + appearanceType + "]";
	}

}
