package com.ralrevio.connector.packets.fec;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.codecs.Encoder;

public class FECCalibrationPacket {
	
	/**
	 * Reads the five calibration fields, seven bytes in all, and keeps none of them.
	 */
	public FECCalibrationPacket(@NonNull final Decoder d) {

		// The fields are read and discarded
		d.uint8();
		d.uint8();
		d.uint8();
		d.uint16();
		d.uint16();
		
	}
	
	/**
	 * Page 1 request whose status byte comes from Encode.bit with bit 7; the remaining six bytes
	 * are zero.
	 */
	public byte[] encodeSpindownReq() {
		
		final int s = 0;
		
		final int b1 = Encode.bit(s, 7, true); 
		
		
		Encoder e = new Encoder();

		e.uint8(1);		/* 0x01 */									
		e.uint8(b1);		// Bit 7 indicates spin down calibration is enable

		e.uint8(0);
		e.uint8(0);
		
		e.uint16(0);
		e.uint16(0);
		
		return e.toByteArray();
	}
}
