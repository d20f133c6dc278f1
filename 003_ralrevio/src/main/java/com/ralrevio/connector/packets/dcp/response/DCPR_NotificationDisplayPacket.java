/*
 * Decodes the watch's reply carrying the notification display flag byte and builds the get and set
 * requests for that setting. The set request walks the configuration's pages looking for
 * notification count widgets, so its count and flags depend on the page layout.
 */
package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayPage;

import java.util.ArrayList;
import java.util.List;

public class DCPR_NotificationDisplayPacket extends DCPR_Packet {
	
	public static enum DCPR_NotificationFlags {
		DCPR_Notification_Popup(0x01),
		DCPR_Notification_Count(0x02);

		private final byte code;

		private static final SparseArray<DCPR_NotificationFlags> CODE_LOOKUP = new SparseArray<DCPR_NotificationFlags>();
		
		static {
			for (DCPR_NotificationFlags type : DCPR_NotificationFlags.values()) {
				CODE_LOOKUP.put(type.getCode(), type);
			}
		}

		private DCPR_NotificationFlags(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public static DCPR_NotificationFlags fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
	}
	
	/**
	 * Raw flag byte from the reply, where 0x01 is the popup bit and 0x02 the count bit. It is 0
	 * when the response code was not a success.
	 */
	private final byte flags;
	
	public boolean isEnabled() {
		// True when any bit is set, so a reply with only the count bit still reads as enabled.
		return flags != 0;
	}

	public DCPR_NotificationDisplayPacket(byte[] data, DCPR_RspCode rspCode) {
		super(Type.DCPR_NotificationDisplayPacket, rspCode);

		if (successfull()) {
			int ucOffset = 2; // opCode, rspCode

			flags = data[ucOffset++];
		} else {
			flags = 0;
		}
	}

	@Override
	public String toString() {
		return "DCPR_NotificationDisplayPacket [enabled=" + flags + ", getRspCode()=" + getRspCode() + "]";
	}
	
	public static byte[] encodeSetRequest(boolean enable, DisplayConfiguration config) {
		List<Byte> data = new ArrayList<Byte>();
		byte flags = 0x00;
		// Op code first; count and flags are inserted after it at the end
		data.add(DCP_OpCode.SET_NOTIFICATION_DISPLAY.getCode());

		// Encode the flags and counts
		if (enable) {
			flags = DCPR_NotificationFlags.DCPR_Notification_Popup.getCode();
		}
		
		// Counts the pages that added a widget triple. It stays 0 when enable is false because the
		// page loop is skipped.
		byte countValue = 0x00;
		List<DisplayPage> currentPages = config.getPages();
		if (enable) {
			for (DisplayPage p : currentPages) {
				List<DisplayElement> valueElements = p.findElementsWithUpdateKey("ANCS_NOTIF_COUNT.value");
				List<DisplayElement> iconElements = p.findElementsWithUpdateKey("ANCS_NOTIF_COUNT.icon");
				
				// Add one and only one notification widget per page
				if ((valueElements != null) && !valueElements.isEmpty()) {
					countValue++;
					// Each matching page adds three bytes: its own key, the first value element's
					// key and an icon key. The casts keep only the low 8 bits of each key.
					data.add((byte) p.getBinaryKey());
					data.add((byte) valueElements.get(0).getBinaryKey());
					
					// Use the icon element if present, otherwise repeat the value element
					if ((iconElements != null) && !iconElements.isEmpty()) {
						data.add((byte) iconElements.get(0).getBinaryKey());
					}
					else {
						data.add((byte) valueElements.get(0).getBinaryKey());
					}
				}
			}
		}
		
		// Now encode all that we have parsed
		if (countValue > 0) {
			flags |= DCPR_NotificationFlags.DCPR_Notification_Count.getCode();
		}
		// Both inserts go at index 1, so the count, inserted second, lands before the flags. Two
		// pages with value elements give [0x13, 2, 0x03, page1, value1, icon1, page2, value2,
		// icon2], and enable false gives [0x13, 0, 0].
		data.add(1, flags);
		data.add(1, countValue);
		
		byte[] dataCopy = new byte[data.size()];
		int i = 0;
		for (byte value : data) {
			dataCopy[i++] = value;
		}
		
		return dataCopy;
	}

	public static byte[] encodeGetRequest() {
		return new byte[] { DCP_OpCode.GET_NOTIFICATION_DISPLAY.getCode() };
	}
	
}
