/*
 * Decodes a read-mode reply by mapping its single parameter byte to a BikeTrainer.BikeTrainerMode;
 * the request is only the opcode byte.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.util.Convert;

public class CPMCPWR_ReadModePacket extends CPMCPWR_Packet {

    private final BikeTrainer.BikeTrainerMode bikeTrainerMode; // uint8

    public CPMCPWR_ReadModePacket(CPMCPWR_RspCode responseCode, byte[] pData) {
        super(Type.CPMCPWR_ReadModePacket, responseCode);

        int i = WCPMCP_RESPONSE_PARAMS_OFFSET;

        // Read whatever the response code, so pData must hold at least four bytes.
        int inMode = Convert.decode1Byte(pData[i++]);

        // Values 0 to 5 map in order to NONE, STANDARD, ERG, SIM, RESISTANCE and FTP, so a byte of
        // 2 yields ERG. Any other value leaves the mode null, and callers of getBikeTrainerMode
        // must handle that.
        switch (inMode) {
        case 0:
            bikeTrainerMode = BikeTrainer.BikeTrainerMode.NONE;
            break;
        case 1:
            bikeTrainerMode = BikeTrainer.BikeTrainerMode.STANDARD;
            break;
        case 2:
            bikeTrainerMode = BikeTrainer.BikeTrainerMode.ERG;
            break;
        case 3:
            bikeTrainerMode = BikeTrainer.BikeTrainerMode.SIM;
            break;
        case 4:
            bikeTrainerMode = BikeTrainer.BikeTrainerMode.RESISTANCE;
            break;
        case 5:
            bikeTrainerMode = BikeTrainer.BikeTrainerMode.FTP;
            break;
        default:
            bikeTrainerMode = null;
            break;
        }
    }

    public BikeTrainer.BikeTrainerMode getBikeTrainerMode() {
        return bikeTrainerMode;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadModePacket [bikeTrainerMode=" + bikeTrainerMode + ", getResponseCode()=" + getRspCode() + "]";
    }

    /**
     * Returns a single byte because the request carries no parameters.
     */
    public static byte encodeRequest() {
        return CPMCPW_OpCode.TRAINER_READ_MODE.getCode();
    }

}
