/*
 * Decodes a display state report whose op code byte has already been taken off, and answers button
 * queries from its bit mask.
 */
package com.ralrevio.connector.packets.dcp;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.display.DisplayButtonPosition;

public class DCP_DisplayStatePacket extends DCP_Packet {
	
	private final int pageIndex;
	
	private final int buttonState;
	
	private final int timestamp;
	
	public DCP_DisplayStatePacket(byte[] data) {
		super(Type.DCP_DisplayStatePacket);

		int offset = 0;
		
		// Java evaluates arguments left to right, so this reads bytes 0 and 1. The page index is
		// byte 2 and the button state is bytes 3-4.
		timestamp = Decode.uint16(data[offset++],data[offset++]);
		
		pageIndex = Decode.uint8(data[offset++]);
		
		buttonState = Decode.uint16(data[offset++],data[offset++]);
	}
	
	public int getPageIndex() {
		return pageIndex;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public boolean getButtonState(int position) {
		// Treats position as a bit mask: with buttonState 0x0005, position 0x04 gives true and
		// 0x02 gives false.
		return ((buttonState & position)>0);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int pos : DisplayButtonPosition.VALUES) {
			sb.append(pos).append(":").append(getButtonState(pos)).append(", ");
		}
		
		return "DCP_DisplayStatePacket [pageIndex=" + pageIndex + ", buttonState=" + buttonState
				+ ", timestamp=" + timestamp + ", " + sb.toString().trim() + "]";
	}
}
