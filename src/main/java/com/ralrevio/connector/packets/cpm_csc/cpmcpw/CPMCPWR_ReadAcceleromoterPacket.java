/*
 * Reads the trainer's accelerometer: the request is the bare opcode byte, and the reply
 * constructor decodes three signed 16-bit axis values, in x, y, z order, exposed through the bike
 * trainer accelerometer interface.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTrainer;

public class CPMCPWR_ReadAcceleromoterPacket extends CPMCPWR_Packet implements BikeTrainer.AccelerometerInfo {
    private final int xAxis;
    private final int yAxis;
    private final int zAxis;

    public CPMCPWR_ReadAcceleromoterPacket(CPMCPWR_RspCode responseCode, Decoder decoder) {
        super(Type.CPMCPWR_ReadAccelerometerPacket, responseCode);
        // The axes are decoded only on success; otherwise each holds -1, and since -1 is also a
        // valid signed reading, the response code is what tells a failed read apart.
        if (responseCode.success()) {
            xAxis = decoder.sint16();
            yAxis = decoder.sint16();
            zAxis = decoder.sint16();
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
        return "CPMCPWR_ReadAcceleromoterPacket [x_axis=" + xAxis + ", y_axis=" + yAxis + ", z_axis=" + zAxis
                + ", getResponseCode()=" + getRspCode() + "]";
    }

    //=========================================================================

    public static byte encodeRequest() {
        // The request has no parameters, so it is returned as the single opcode byte rather than
        // as an array.
        return CPMCPW_OpCode.READ_ACCELEROMETER.getCode();
    }
}
