/*
 * Turns a received BTLE characteristic into a concrete DCP packet by switching on its op code
 * byte. Display-state notifications and set-page replies are built here, and generic responses are
 * handed to DCPR_Packet.create to be parsed further. Unknown or unhandled codes are logged and
 * yield null, so callers must check the result. The op code enum also supplies the first byte of
 * each outgoing request built by the response classes.
 */
package com.ralrevio.connector.packets.dcp;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;

public abstract class DCP_Packet extends Packet {
	
	
	/**
	 * Each constant's byte is distinct, so the lookup table holds one entry per constant.
	 * Declaration order is not code order.
	 */
	public enum DCP_OpCode {
		NULL                        ((byte)  0),
		
		RESPONSE                    ((byte)  9),
		
		DISPLAY_STATE               ((byte)  1),
		GET_DISPLAY_STATE           ((byte)  4),
		SET_BACKLIGHT               ((byte)  2),
		GET_BACKLIGHT               ((byte)  5),
		SET_PAGE                    ((byte)  3),
		GET_PAGE                    ((byte)  6),
		SET_DATE                    ((byte)  7),
		GET_DATE                    ((byte)  8),
		SET_COLOR_INVERTED          ((byte) 10),
		GET_COLOR_INVERTED          ((byte) 11),
		GET_CONFIG_VERSIONS         ((byte) 12),
		SET_AUTO_PAGE_SCROLL        ((byte) 13),
		SET_DATE_DISPLAY_OPTIONS    ((byte) 14),
		GET_DATE_DISPLAY_OPTIONS    ((byte) 15),
		SET_SLEEP_ON_DISCONNECT     ((byte) 16),
		GET_SLEEP_ON_DISCONNECT     ((byte) 17),
		PLAY_SOUND                  ((byte) 18),
		;

    private final byte code;
    
    DCP_OpCode(int value) {
      this.code = (byte) value;
    }
    
    public byte getCode() {
      return code;
    }
    
    /**
     * Filled once in the static block after all constants exist. A byte with no constant,
     * including any negative byte once widened to an int key, looks up null.
     */
    private static final SparseArray<DCP_OpCode> codeLookup = new SparseArray<DCP_OpCode>();
    static {
      for (DCP_OpCode value : DCP_OpCode.values()) {
        codeLookup.put(value.getCode(), value);
      }
    }

    public static DCP_OpCode fromCode(byte code) {
      return codeLookup.get(code);
    }
	}
	
	
	protected DCP_Packet(Type pType) {
		super(pType);
	}

	
	private static final Logger log = new Logger("DCP_Packet");

	public static DCP_Packet create(BTLECharacteristic pResponse) {
		
		byte[] bytes = pResponse.getCommandResponseBytes();
		
		DCP_OpCode opCode = DCP_OpCode.fromCode(pResponse.getOpCode());		

		// fromCode returns null for codes with no constant. This check keeps the switch below from
		// throwing NullPointerException on a null enum.
		if (opCode == null) {
		  log.e("create unexpected DCP op code", opCode);
		  return null;
		}

		switch(opCode) {
    case DISPLAY_STATE:
      return new DCP_DisplayStatePacket(bytes);
          
		case SET_PAGE:
		  // A set-page acknowledgement is built with a fixed SUCCESS code rather than one read
		  // from the bytes.
		  return new DCPR_PageIndexPacket(bytes, 1, DCPR_Packet.DCPR_RspCode.SUCCESS);
		  
		case RESPONSE:
		  return DCPR_Packet.create(bytes);
		  
		// Codes that exist in the enum but have no packet here, such as NULL or GET_BACKLIGHT, end
		// here and return null.
		default:
		  log.e("create unexpected DCP op code", opCode);
		  return null;
		}
	}
}
