/*
 * Reads the first byte of an incoming packet as a type code, 253 for events and 254 for responses.
 * It then hands the same decoder, now past that byte, to TXCPE_Packet.create or
 * TXCPR_Packet.create. An unknown type code gives null. The opcode constants name device commands,
 * with Get/Set pairs on adjacent codes.
 */
package com.ralrevio.connector.packets.txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class TXCP_Packet extends Packet {
	
	//
	// TypeCode
	// 
	
	public enum TXCP_TypeCode {
		EventPacket(253),
		ResponsePacket(254);

		@NonNull
		public static final TXCP_TypeCode[] VALUES = values();
		
		private final int code;
				
		private TXCP_TypeCode(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}

		@Nullable
		public static TXCP_TypeCode fromCode(int code) {
			for (TXCP_TypeCode typeCode : VALUES) {
				if (typeCode.code == code)
					return typeCode;
			}
			return null;
		}
	}

	//
	// OpCode
	// 

	public static class TXCP_OpCode {
		
		/**
		 * Source-only marker annotation: it is dropped at compile time and has no runtime effect.
		 */
		@Retention(RetentionPolicy.SOURCE) 
		public @interface TXCP_OpCodeEnum {}
	
		public static final int GetDeviceTime				= 0x01;
		public static final int SetDeviceTime				= 0x02;
		
		public static final int GetActivityType				= 0x0b;
		public static final int SetActivityType				= 0x0c;
		
		public static final int GetActivityCalibration		= 0x15;
		public static final int SetActivityCalibration		= 0x16;
		public static final int ResetActivityCalibration	= 0x17;
		
		public static final int GetCurrentSummary			= 0x1f;
		public static final int StopActivity	= 0x20;
		public static final int EraseActivities				= 0x21;
		
		public static final int GetSummaries				= 0x29;
		public static final int GetActivity					= 0x2a;
		
		public static final int GetAppConfig				= 0x33;
		public static final int SetAppConfig				= 0x34;
		public static final int ResetAppConfig				= 0x35;
		
		public static final int Vibrate						= 0x3d;
		
		public static final int GetDump						= 0x47;
		
		public static final int AbortOperation      		= 0xfc;
	}
	
	@NonNull
	private static final Logger L = new Logger("TXCP_Packet");
	
	protected TXCP_Packet(@NonNull Type type) {
		super(type);
	}

	@Nullable
	public static TXCP_Packet create(@NonNull Decoder decoder) throws PacketDecodingError {
		// Exactly one byte is consumed before dispatch, so the sub-decoders start at the byte
		// after the type code.
		int typeCodeByte = decoder.uint8();
		TXCP_TypeCode typeCode = TXCP_TypeCode.fromCode(typeCodeByte);
		
		if (typeCode == null) {
			L.e("create invalid type code", typeCodeByte);
			return null;
		}
		
		switch (typeCode) {
		case EventPacket:
			return TXCPE_Packet.create(decoder);
		case ResponsePacket:
			return TXCPR_Packet.create(decoder);
		// Every current constant has its own case, so this branch only matters if a constant is
		// added without one.
		default:
			Logger.assert_(typeCode);
			return null;
		}
	}
	
}
