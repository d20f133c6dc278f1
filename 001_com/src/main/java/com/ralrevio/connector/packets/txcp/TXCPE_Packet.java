/*
 * Parses event packets in the TXCP protocol. create reads one event-code byte and builds the
 * matching subclass, which reads the rest from the same decoder. Unknown codes and None yield
 * null. The nested enum maps between event names and their one-byte wire codes.
 */
package com.ralrevio.connector.packets.txcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

public class TXCPE_Packet extends TXCP_Packet {
	
    /**
     * Each constant holds its code as a byte; all of these values fit in a signed byte without
     * changing sign.
     */
    public enum TXCP_EventCode {
        
    	None(0x00),
    	ActivityStarted(0x02),
		ActivityEnded(0x03),
		SummariesPart(0x64),
		ActivityPart(0x65),
		DumpPart(0x66);

    	private final byte code;
        TXCP_EventCode(int code) { this.code = (byte) code; }
		public byte getCode() { return code; }
		
		/**
		 * Lookup from wire code to constant. It is declared before the static block that fills it,
		 * so it already exists when that block runs at class initialization.
		 */
		private final static SparseArray<TXCP_EventCode> byCode = new SparseArray<TXCP_EventCode>();
		/**
		 * Returns null for any byte that has no constant, which create turns into a logged null
		 * result.
		 */
		public static TXCP_EventCode fromCode(byte code) { return byCode.get(code); }
        static { for (TXCP_EventCode v : values()) byCode.put(v.getCode(), v); }
    };
    
	protected TXCPE_Packet(Type type) {
		super(type);
	}
	
	private static final Logger logger = new Logger("TXCPE_Packet");
	
	public static TXCPE_Packet create(Decoder decoder) {
		// The caller must have consumed exactly one byte already, so the event code is expected at
		// offset 1.
		decoder.assertPosition(1); // Assert called BEFORE reading
		byte val = (byte) decoder.uint8();
        TXCP_EventCode eventCode = TXCP_EventCode.fromCode(val);
        if (eventCode == null) {
        	logger.e("create invalid event code", val);
			return null;
        }
        switch (eventCode) {
		case ActivityPart:
			return new TXCPE_ActivityPartPacket(decoder);
		case SummariesPart:
			return new TXCPE_SummariesPartPacket(decoder);
		case DumpPart:
			return new TXCPE_DumpPartPacket(decoder);
		// None is a known code with no payload, so it returns null without logging, unlike an
		// unknown code.
		case None:
			return null;
		case ActivityStarted:
			return new TXCPE_ActivityStartedPacket(decoder);
		case ActivityEnded:
			return new TXCPE_ActivityEndedPacket(decoder);
		default:
            // Reached only if a new constant is added to the enum without a case here.
            throw new AssertionError("Unexpected event code " + eventCode);
        }
	}
	
}
