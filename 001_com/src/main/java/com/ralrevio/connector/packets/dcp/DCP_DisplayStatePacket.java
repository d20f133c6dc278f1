/*
 * Decodes a display-state notification payload into a timestamp, a page index and a bit field of
 * button states. Callers then query the bit field one button at a time through each button's mask.
 */
package com.ralrevio.connector.packets.dcp;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.connector.packets.Packet;

public class DCP_DisplayStatePacket extends DCP_Packet {


	private final int pageIndex;

	private final int buttonState;

	private final int timestamp;


	/**
	 * Reads five bytes in a fixed order: two for the timestamp, one for the page index, then two
	 * for the button field. A shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public DCP_DisplayStatePacket(byte[] pData) {
		super(Packet.Type.DCP_DisplayStatePacket);

		int i = 0;
		timestamp = Decode.uint16(pData[i++], pData[i++]);
		pageIndex = Decode.uint8(pData[i++]);
		buttonState = Decode.uint16(pData[i++], pData[i++]);
	}


	public int getPageIndex() {
		return pageIndex;
	}

	public int getTimestamp() {
		return timestamp;
	}

	/**
	 * True when any bit of the button's mask is set in the stored field.
	 */
	public boolean getButtonState(DisplayButtonPosition pButtonPosition) {
		return (buttonState & pButtonPosition.getMask()) > 0;
	}


	@Override
	public String toString() {
		StringBuilder buttonStateSb = new StringBuilder();
		for (DisplayButtonPosition buttonPosition : DisplayButtonPosition.VALUES)
			buttonStateSb.append(buttonPosition).append(":").append(getButtonState(buttonPosition)).append(", ");

		return "DCP_DisplayStatePacket" +
				   " [pageIndex=" + pageIndex +
				   ", buttonState=" + buttonState +
				   ", timestamp=" + timestamp +
				   ", " + buttonStateSb.toString().trim() + "]";
	}

}
