/*
 * Base type for device command responses, and the factory that turns a raw response frame into the
 * matching subclass. create reads the echoed opcode at byte 0 and the response code at byte 1. It
 * then hands the whole array and the decoded code to a per-opcode subclass, which reads its params
 * from byte 2 onward. Opcodes that DCP_OpCode cannot map, or that have no response class, are
 * logged and yield null.
 */
package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

public class DCPR_Packet extends DCP_Packet {

    private static final Logger logger = new Logger("DCPR_Packet");
    
    // Response packets
    
    // Format:    
    // 0       1         2            N
    // +-------+---------+------------+
    // | opcode|response | params...  |
    // +-------+---------+------------+
    // uint8 opcode - matches the request to which they were sent
    // uint8 response code - result of operation 1 == success
    // Variable params - dependent on op code
    
    protected static final byte RESPONSE_TO_OPCODE_OFFSET = 0;
    protected static final byte RESPONSE_ERROR_OFFSET = 1;
    protected static final byte RESPONSE_PARAMS_OFFSET = 2;

    // Response codes
    
    public enum DCPR_RspCode {
        
        NOT_SUPPORTED(3),
        RESERVED(0),
        SUCCESS(1),
        UNKNOWN_OPCODE(2),
        UNSPECIFIED_ERROR(4);
        
        /**
         * Filled once in the static block from every constant and keyed by code value, so fromCode
         * needs no scan.
         */
        private static final SparseArray<DCPR_RspCode> codesByValue = new SparseArray<DCPR_Packet.DCPR_RspCode>();
        
        static  {
            for (DCPR_RspCode code : DCPR_RspCode.values()) {
                codesByValue.put(code.getCode(), code);
            }
        }
        
        private final byte code;
        
        private DCPR_RspCode(int code) {
            this.code = (byte)code;
        }
        
        public byte getCode() {
            return code;
        }
        
        /**
         * Any byte with no matching constant maps to UNSPECIFIED_ERROR rather than null, so create
         * and the subclasses always receive a non-null code.
         */
        public static DCPR_RspCode fromCode(byte code) {
            DCPR_RspCode codeEnum = codesByValue.get(code);
            
            if (null != codeEnum) {
                return codeEnum;
            } else {
                return UNSPECIFIED_ERROR;
            }
        }
    }
    
    private final DCPR_RspCode rspCode;
    
    protected DCPR_Packet(Type type, DCPR_RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }
    
    /**
     * Only SUCCESS counts. For any other code, including RESERVED, the date, page, sound and sleep
     * subclasses skip param parsing and keep their default values.
     */
    public boolean successfull() {
        return rspCode == DCPR_RspCode.SUCCESS;
    }
    
    public DCPR_RspCode getRspCode() {
        return rspCode;
    }
    
    /**
     * Create a response packet.
     */
    public static DCPR_Packet create(byte[] data) {
        // The array must hold at least two bytes, because both header bytes are read before the
        // opcode is checked.
        DCP_OpCode opCode = DCP_OpCode.fromCode(data[RESPONSE_TO_OPCODE_OFFSET]);
        DCPR_RspCode rspCode = DCPR_RspCode.fromCode(data[RESPONSE_ERROR_OFFSET]);
        if (opCode == null) {
            logger.e("create unexpected DCPR op code", data[RESPONSE_TO_OPCODE_OFFSET]);
            return null;
        }
        
        // Each set/get pair is parsed by the same class, so a set response is expected to carry
        // the same fields as the matching get response.
        switch (opCode) {
            case SET_BACKLIGHT:
            case GET_BACKLIGHT:
                return new DCPR_BacklightPacket(data, rspCode);
            case SET_COLOR_INVERTED:
            case GET_COLOR_INVERTED:
                return new DCPR_ColorInvertedPacket(data, rspCode);
            case SET_PAGE:
            case GET_PAGE:
                // The date, sound and sleep classes read RESPONSE_PARAMS_OFFSET themselves,
                // whereas the page class is handed it as an argument.
                return new DCPR_PageIndexPacket(data, RESPONSE_PARAMS_OFFSET, rspCode);
            case SET_DATE:
            case GET_DATE:
                return new DCPR_DatePacket(data, rspCode);
            case SET_DATE_DISPLAY_OPTIONS:
            case GET_DATE_DISPLAY_OPTIONS:
                return new DCPR_DateDisplayOptionsPacket(data, rspCode);
            case GET_CONFIG_VERSIONS:
                return new DCPR_ConfigVersionsPacket(data, rspCode);
            case SET_AUTO_PAGE_SCROLL:
                return new DCPR_AutoPageScrollPacket(data, rspCode);
            case SET_SLEEP_ON_DISCONNECT:
                return new DCPR_SleepOnDisconnectPacket(data, rspCode);
            case PLAY_SOUND:
                return new DCPR_PlaySoundPacket(data, rspCode);
            default:
                logger.e("create unexpected DCPR op code", opCode);
                return null;
        }
    }
}
