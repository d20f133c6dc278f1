/*
 * Base class for replies to CPMCPW control-point commands, and a factory that turns a raw reply
 * frame into the matching subclass. Byte 0 of a frame echoes the request opcode, byte 1 is the
 * response code, and parameters start at byte 3. create reads the first two bytes, maps them to
 * CPMCPW_OpCode and CPMCPWR_RspCode, and then switches on the opcode to pick a subclass
 * constructor. Subclasses that carry data also get the whole array and parse it from the parameter
 * offset. Each packet keeps its response code, and success() reports whether that code is SUCCESS.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;

public abstract class CPMCPWR_Packet extends CPMCPW_Packet {
    
    private static final Logger logger = new Logger("CPMCPWR_Packet");

    /**
     * Fixed positions in a reply frame; subclasses start parsing at WCPMCP_RESPONSE_PARAMS_OFFSET,
     * so the header is three bytes long.
     */
    protected final static byte WCPMCP_RESPONSE_TO_OPCODE_OFFSET    = 0x00;
    protected final static byte WCPMCP_RESPONSE_CODE_OFFSET         = 0x01;
    protected final static byte WCPMCP_RESPONSE_ERROR_OFFSET        = 0x02;
    protected final static byte WCPMCP_RESPONSE_PARAMS_OFFSET       = 0x03;
    
    /**
     * Status codes a device returns in byte 1 of a reply; each is a single byte and is matched
     * exactly.
     */
    protected enum CPMCPWR_RspCode {
        RESERVED                    (0x00),
        SUCCESS                     (0x01),
        OPCODE_NOT_SUPPORTED        (0x02),
        UNSPECIFIED_ERROR           (0x03),
        AUTHENTICATE_FAILED         (0x04),
        CALIBRATION_ERROR           (0x05),
        TRAINER_ERROR               (0x40),
        ;
        
        private final byte code;
        
        private CPMCPWR_RspCode(int pCode) {
            this.code = (byte) pCode;
        }
        
        public byte getCode() { 
            return code;
        }
        
        public boolean success() {
            return this == SUCCESS;
        }
        
        /**
         * Searches every constant in turn. An unknown byte is logged and mapped to
         * UNSPECIFIED_ERROR instead of throwing, so a byte of 0x06 yields UNSPECIFIED_ERROR and
         * success() returns false.
         */
        public static CPMCPWR_RspCode fromCode(byte pCode) {
            for (CPMCPWR_RspCode cpmcpwOpCode : CPMCPWR_RspCode.values()) {
                if (cpmcpwOpCode.getCode() == pCode) {
                    return cpmcpwOpCode;
                }
            }
            logger.e("Unrecognized code " + pCode);
            return UNSPECIFIED_ERROR;
        }
    }
    
    private final CPMCPWR_RspCode rspCode;
    
    protected CPMCPWR_Packet(Type pType, CPMCPWR_RspCode responseCode) {
        super(pType);
        this.rspCode = responseCode;
    }

    public CPMCPWR_RspCode getRspCode() { 
        return rspCode; 
    }
    
    public boolean success() {
        return rspCode.success();
    }

    /**
     * pData needs at least two bytes for the header read. Opcodes without a case here are logged
     * and produce null, so callers must handle a null packet.
     */
    public static CPMCPWR_Packet create(byte[] pData) {
        
        int i = WCPMCP_RESPONSE_TO_OPCODE_OFFSET;
        byte inOpCode  = pData[i++];
        byte inRspCode = pData[i++];
        
        CPMCPW_OpCode opCode = CPMCPW_OpCode.fromCode(inOpCode);
        CPMCPWR_RspCode rspCode = CPMCPWR_RspCode.fromCode(inRspCode);
        
        // The subclasses for factory calibrate, read temperature, read accelerometer, read mode,
        // read calibration, read device info and read device capabilities receive pData and index
        // into it themselves; the others keep only the response code.
        switch (opCode) {
        case FACTORY_CALIBRATE:
            return new CPMCPWR_FactoryCalibratePacket(rspCode, pData);
        case ENABLE_ANT_RADIO:
            return new CPMCPWR_EnableAntRadioPacket(rspCode);
        case SET_SLOPE:
            return new CPMCPWR_SetSlopePacket(rspCode);
        case SET_TEMP_SLOPE:
            return new CPMCPWR_SetTempSlopePacket(rspCode);
        case ASSIGN_DEVICE_INFO:
            return new CPMCPWR_AssignDeviceInfoPacket(rspCode);
            
        case READ_TEMPERATURE:
            return new CPMCPWR_ReadTemperaturePacket(rspCode, pData);
        case READ_ACCELEROMETER:
            return new CPMCPWR_ReadAcceleromoterPacket(rspCode, pData);
            
        case TRAINER_SET_RESISTANCE_MODE:
            return new CPMCPWR_SetResistanceModePacket(rspCode);
        case TRAINER_SET_STANDARD_MODE:
            return new CPMCPWR_SetStandardModePacket(rspCode);
        case TRAINER_SET_ERG_MODE:
            return new CPMCPWR_SetErgModePacket(rspCode);
        case TRAINER_SET_SIM_MODE:
            return new CPMCPWR_SetSimModePacket(rspCode);
            
        case TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF:
            return new CPMCPWR_SetRollingResistancePacket(rspCode);
        case TRAINER_SET_C:
            return new CPMCPWR_SetWindResistancePacket(rspCode);
        case TRAINER_SET_GRADE:
            return new CPMCPWR_SetGradePacket(rspCode);
        case TRAINER_SET_WIND_SPEED:
            return new CPMCPWR_SetWindSpeedPacket(rspCode);
        case TRAINER_SET_WHEEL_CIRCUMFERENCE:
            return new CPMCPWR_SetWheelCircumferencePacket(rspCode);
            
        case TRAINER_READ_MODE:
            return new CPMCPWR_ReadModePacket(rspCode, pData);
        case TRAINER_INIT_SPINDOWN:
            return new CPMCPWR_InitSpindownPacket(rspCode);
        case TRAINER_TEST_OP:
            return new CPMCPWR_TestOpPacket(rspCode);
            
        case READ_CALIBRATION:
            return new CPMCPWR_ReadCalibrationPacket(rspCode, pData);
        case READ_DEVICE_INFO:
            return new CPMCPWR_ReadDeviceInfoPacket(rspCode, pData);
        case READ_DEVICE_CAPABILITIES:
            return new CPMCPWR_ReadDeviceCapabilitiesPacket(rspCode, pData);
            
        // Reached for any opcode value not listed above.
        default:
            logger.e("create unexpected inner op code", opCode);
            return null;
        }
    }
}
