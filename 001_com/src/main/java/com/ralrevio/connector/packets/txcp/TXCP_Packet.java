/*
 * Defines the byte codes for TXCP packet types and operations, and picks the packet subclass that
 * decodes an incoming buffer. Each code enum casts its int value to a signed byte and indexes its
 * constants by that byte in a SparseArray, so lookups work from raw bytes. create reads the
 * leading type byte and hands the same decoder, now past that byte, to the event or response
 * packet's own create.
 */
package com.ralrevio.connector.packets.txcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Basic class for all TXCP_Packet's
 * 
 */
public abstract class TXCP_Packet extends Packet {
	
	public enum TXCP_TypeCode {
        EventPacket(0xFD),
        ResponsePacket(0xFE),;

		/**
		 * Held as a signed byte, so 0xFD is stored as -3 and the SparseArray key is that negative
		 * value.
		 */
		private final byte code;
		
        TXCP_TypeCode(int code) {
        	this.code = (byte) code;
        }

		public byte getCode() {
			return code;
		}
		
		private static final SparseArray<TXCP_TypeCode> byCode = new SparseArray<TXCP_TypeCode>();
		static {
			for (TXCP_TypeCode tc : TXCP_TypeCode.values()) {
				byCode.put(tc.getCode(), tc);
			}
		}
		
		/**
		 * Returns null for a byte with no matching constant, which create uses to reject unknown
		 * types.
		 */
		public static TXCP_TypeCode fromCode(byte code) {
			return byCode.get(code);
		}
	}
	
	/**
	 * Operation codes use the same signed-byte keying, e.g. AbortOperation 0xFC is stored and
	 * looked up as -4.
	 */
	public enum TXCP_OpCode {
        GetDeviceTime          (0x01),
        SetDeviceTime          (0x02),
        GetActivityType        (0x0B),
        SetActivityType        (0x0C),
        GetActivityCalibration (0x15),
        SetActivityCalibration (0x16),
        ResetActivityCalibration(0x17),
        GetCurrentSummary      (0x1F),
        StopActivity           (0x20),
        EraseActivities        (0x21),

        GetSummaries           (0x29),
        GetActivity            (0x2A),

        GetAppConfig           (0x33),
        SetAppConfig           (0x34),
        ResetAppConfig         (0x35),

        Vibrate                (0x3D),
        GetDump                (0x47),
        AbortOperation         (0xFC),
        ;
		
		private final byte code;
		
		TXCP_OpCode(int code) {
        	this.code = (byte) code;
        }

		public byte getCode() {
			return code;
		}
		
		private static final SparseArray<TXCP_OpCode> byCode = new SparseArray<TXCP_OpCode>();
		static {
			for (TXCP_OpCode tc : TXCP_OpCode.values()) {
				byCode.put(tc.getCode(), tc);
			}
		}
		
		public static TXCP_OpCode fromCode(byte code) {
			return byCode.get(code);
		}
	}

    // =======================================================================================
    // Construction
    // =======================================================================================
    
	protected TXCP_Packet(Type type) {
		super(type);
	}

	// =======================================================================================
	// Decoding
	// =======================================================================================
	
    private final static Logger log = new Logger("TXCP_Packet");
    
	public static TXCP_Packet create(Decoder decoder) {
		// Casting the unsigned read to byte gives the same signed value the enum keys use, e.g.
		// 0xFE becomes -2 and matches ResponsePacket.
		final byte typecodeByte = (byte) decoder.uint8();
        final TXCP_TypeCode typecode = TXCP_TypeCode.fromCode(typecodeByte);
        
        // An unknown type consumes one byte and yields null; nothing further is read.
        if (typecode == null) {
            log.e("create invalid type code", typecodeByte);
            return null;
        } 
        
        switch (typecode) {
		case EventPacket:
			return TXCPE_Packet.create(decoder);
		case ResponsePacket:
			return TXCPR_Packet.create(decoder);
		default:
            // Unreachable while the enum has only these two constants; adding a constant needs its
            // own case here.
            throw new AssertionError("Unexpected type code " + typecode);
		}
	}

}
