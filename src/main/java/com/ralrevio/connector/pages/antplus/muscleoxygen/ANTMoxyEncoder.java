/*
 * Builds a muscle-oxygen command page payload. The instant is converted to ANT+ time and a
 * timezone offset through ANTTime, and these are written after the page number, the command code
 * and a 0xFF reserved byte.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.util.ant.ANTTime;

public class ANTMoxyEncoder {
	
	public static byte[] encodeCommandReq(@NonNull ANTMoxyCommandId commandId, @NonNull TimeInstant ti) {
			
			final long antplusTime = ANTTime.toAntPlusTime(ti.asMs());
			final int antplusTimezoneOffset = ANTTime.toAntPlusTimezoneOffset(ti);
			
			final Encoder payloadEncoder = new Encoder();
			payloadEncoder.uint8(ANTMoxyPageType.COMMANDS.getPageNumber());			
			payloadEncoder.uint8(commandId.getCode());  
			payloadEncoder.uint8(0xFF); // reserved
			// Written signed, unlike the other single-byte fields.
			payloadEncoder.int8(antplusTimezoneOffset); 
			payloadEncoder.uint32(antplusTime); 
			
			return payloadEncoder.toByteArray();			
		}
}
