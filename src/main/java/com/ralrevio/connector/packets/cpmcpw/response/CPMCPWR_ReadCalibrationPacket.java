/*
 * Decodes a read-calibration reply into a raw 16-bit slope, a signed 16-bit temperature slope and
 * an 8-bit dpot value, and derives scaled versions of both slopes. It also builds the three-byte
 * request: the opcode, then the passcode low byte first.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTrainer;

public class CPMCPWR_ReadCalibrationPacket extends CPMCPWR_Packet implements BikeTrainer.CalibrationInfo {
    
    private final int slope; // uint16
    private final double strainGaugeSlope;
    private final double temperatureSlope;
    private final int dpot; // uint8

    public CPMCPWR_ReadCalibrationPacket(CPMCPWR_RspCode responseCode, byte[] pData) {
        super(Type.CPMCPWR_ReadCalibrationPacket, responseCode);
        int i = WCPMCP_RESPONSE_PARAMS_OFFSET;
        
        // Fields are read in order from offset 3 whatever the response code, so pData must hold at
        // least eight bytes.
        slope              = Decode.uint16(pData[i++], pData[i++]);
        // Scales the raw slope by 2e-6; for example, a raw 50000 gives 0.1.
        strainGaugeSlope = slope * 0.000002;
        // Dividing by 1000.0 rather than 1000 keeps the fraction; for example, a raw -1500 gives
        // -1.5.
        temperatureSlope = Decode.sint16(pData[i++], pData[i++]) / 1000.0;
        dpot              = Decode.uint8(pData[i++]);
    }

    public int getSlope() { 
        return slope; 
    }

    public double getStrainGaugeSlope() { 
        return strainGaugeSlope; 
    }

    public double getTemperatureSlope() { 
        return temperatureSlope; 
    }

    public int getDpot() { 
        return dpot; 
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadCalibrationPacket [slope=" + slope + ", strainGaugeSlope=" + strainGaugeSlope + ", temperatureSlope=" + temperatureSlope + ", dpot=" + dpot + "]";
    }

    public static byte[] encodeRequest(int pPasscode) {
        byte[] rv = new byte[3];
        int i = 0;
        rv[i++] = CPMCPW_OpCode.READ_CALIBRATION.getCode();
        rv[i++] = (byte) pPasscode;
        rv[i++] = (byte) (pPasscode >> 8);

        return rv;
    }

}
