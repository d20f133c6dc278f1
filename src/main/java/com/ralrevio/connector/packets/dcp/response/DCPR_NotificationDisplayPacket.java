package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Response to a get or set notification display request. It also builds both requests.
 */
public class DCPR_NotificationDisplayPacket extends DCPR_Packet {
	
	public enum DCPR_NotificationFlags {
		DCPR_Notification_Popup	((byte) 0x01),
		DCPR_Notification_Count	((byte) 0x02);
		private final byte mCode;
		public byte getCode() { return mCode; }
		
		DCPR_NotificationFlags(int code) { mCode = (byte) code; }
		private static final SparseArray<DCPR_NotificationFlags> mFlagsByCode = new SparseArray<DCPR_NotificationFlags>();
		static {
			for (DCPR_NotificationFlags flags : DCPR_NotificationFlags.values()) {
				mFlagsByCode.put(flags.getCode(), flags);
			}
		}
		/**
		 * SparseArray.get returns null for a code with no matching flag.
		 */
		public static DCPR_NotificationFlags fromCode(int code) {
			return mFlagsByCode.get(code);
		}
	}
	
	private final byte enabled;

	public DCPR_NotificationDisplayPacket(byte[] pData, DCPR_RspCode rspCode) {
		super(Type.DCPR_NotificationDisplayPacket, rspCode);
		
		// On success the one parameter byte comes after the op code and the response code, so
		// pData needs at least three bytes. A failed response leaves enabled at 0.
		if (successfull()) {
			int index = RESPONSE_PARAMS_OFFSET;
			enabled = pData[index++];
		} else {
			enabled = 0;
		}
	}
	
	public boolean isEnabled() { return (enabled != 0); }
	
	@Override
	public String toString() {
		return "DCPR_NotificationDisplayPacket [enabled=" + enabled + ", getRspCode()=" + getRspCode() + "]";
	}
	
	// Layout: op code, number of mappings, flags, then page, count element and icon element per mapping
	public static byte[] encodeSetRequest(boolean enabled, DisplayConfiguration config) {
		List<Byte> bytes = new ArrayList<Byte>();
		byte flags = 0;
		bytes.add(DCP_OpCode.SET_NOTIFICATION_DISPLAY.getCode());

		if (enabled) { // won't include screen mappings unless enabled is true
			flags = DCPR_NotificationFlags.DCPR_Notification_Popup.getCode();  		
		}
		
		List<DisplayPage> pages = config.getPages();
		byte numberMappings = 0x00;
		
		if (enabled) {
			for (DisplayPage p : pages) {
				// Only the first element found for each key is sent. Pages without a count element
				// add no mapping.
				List<DisplayElement> elements = p.findElementsWithUpdateKey("ANCS_NOTIF_COUNT.value");
				List<DisplayElement> icons = p.findElementsWithUpdateKey("ANCS_NOTIF_COUNT.icon");
				if (elements != null && !elements.isEmpty()) {
					// add the screen and element mapping to the byte array
					numberMappings++;
					bytes.add( (byte) p.getBinaryKey());
					bytes.add( (byte) elements.get(0).getBinaryKey());
					
					if (icons != null && !icons.isEmpty()) {
						// add the icon element if the icon exists
						bytes.add( (byte) icons.get(0).getBinaryKey());
					} else {  
						// without an icon, the count element is sent again in its place
						bytes.add( (byte) elements.get(0).getBinaryKey());
					}
				}
			}
		}
		
		// add flags and number of mappings back to beginning of the list
		if (numberMappings > 0) {
			// Mappings are collected only when enabled, so flags ends up as 0x00 or as popup plus
			// count, 0x01 + 0x02 = 0x03.
			flags += DCPR_NotificationFlags.DCPR_Notification_Count.getCode();
		}
		
		// Both inserts go to index 1. Flags lands there first and is pushed to index 2 by the
		// count, giving op code, count, flags. Swapping these two lines swaps the header bytes.
		bytes.add(1, flags);
		bytes.add(1, numberMappings);
		
		byte[] b = new byte[bytes.size()];
		int index = 0;
		
		for (byte v : bytes) { b[index++] = v; }
		
		return b;
	}

	public static byte[] encodeGetRequest() {
		byte[] b = new byte[1];
		b[0] = DCP_OpCode.GET_NOTIFICATION_DISPLAY.getCode();
		return b;
	}
}
