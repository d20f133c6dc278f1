/*
 * Decodes an accelerometer reply into three signed 16-bit axis values, exposed through
 * BikeTrainer.AccelerometerInfo, and supplies the request, which is only the opcode.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTrainer;

public class CPMCPWR_ReadAcceleromoterPacket extends CPMCPWR_Packet implements BikeTrainer.AccelerometerInfo {

    private final int xAxis; // sint16
    private final int yAxis; // sint16
    private final int zAxis; // sint16
    
    public CPMCPWR_ReadAcceleromoterPacket(CPMCPWR_RspCode responseCode, byte[] pData) {
        super(Type.CPMCPWR_ReadAccelerometerPacket, responseCode);
        int i = WCPMCP_RESPONSE_PARAMS_OFFSET;

        // The axes are parsed only on SUCCESS, and then pData must hold nine bytes. Any other
        // response code sets every axis to -1, so callers should check success(), because -1 is
        // also a valid signed reading.
        if (responseCode.success()) {
            xAxis = Decode.sint16(pData[i++], pData[i++]);
            yAxis = Decode.sint16(pData[i++], pData[i++]);
            zAxis = Decode.sint16(pData[i++], pData[i++]);
        } else {
            xAxis = -1;
            yAxis = -1;
            zAxis = -1;
        }
    }
    
    @Override
    public int getXAxis() { 
        return xAxis;
    }
    
    @Override
    public int getYAxis() { 
        return yAxis;
    }
    
    @Override
    public int getZAxis() { 
        return zAxis;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadAcceleromoterPacket [x_axis=" + xAxis + ", y_axis=" + yAxis + ", z_axis=" + zAxis + ", getResponseCode()=" + getRspCode() + "]";
    }

    /**
     * Returns a single byte rather than an array because this request has no parameters.
     */
    public static byte encodeRequest() {
        return CPMCPW_OpCode.READ_ACCELEROMETER.getCode();
    }

}
