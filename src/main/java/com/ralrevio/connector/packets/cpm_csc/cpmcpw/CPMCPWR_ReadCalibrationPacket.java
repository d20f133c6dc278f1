/*
 * Reads calibration data: the request is the opcode plus a 16-bit value sent low byte first, and
 * the reply holds a raw unsigned slope, a signed temperature slope and an unsigned dpot byte,
 * decoded in that order and offered through the bike trainer calibration interface.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTrainer;

public class CPMCPWR_ReadCalibrationPacket extends CPMCPWR_Packet implements BikeTrainer.CalibrationInfo {
    private final int slope;
    private final double strainGaugeSlope;
    private final double temperatureSlope;
    private final int dpot;

    public CPMCPWR_ReadCalibrationPacket(CPMCPWR_RspCode responseCode, Decoder decoder) {
        super(Type.CPMCPWR_ReadCalibrationPacket, responseCode);
        // On failure nothing is decoded and all four fields, including the derived slopes, are set
        // to -1.
        if (success()) {
            slope = decoder.uint16();
            // The raw slope is divided by 500000, so a raw value of 1000 gives 0.002.
            strainGaugeSlope = slope * (1d / 500000);
            // The signed value is in thousandths, so -250 becomes -0.25.
            temperatureSlope = decoder.sint16() / 1000d;
            dpot = decoder.uint8();
        } else {
            slope = -1;
            strainGaugeSlope = -1;
            temperatureSlope = -1;
            dpot = -1;
        }
    }

    @Override
    public int getSlope() {
        return slope;
    }

    @Override
    public double getStrainGaugeSlope() {
        return strainGaugeSlope;
    }

    @Override
    public double getTemperatureSlope() {
        return temperatureSlope;
    }

    @Override
    public int getDpot() {
        return dpot;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadCalibrationPacket [slope=" + slope + ", strainGaugeSlope=" + strainGaugeSlope + ", temperatureSlope=" + temperatureSlope
                + ", dpot=" + dpot + "]";
    }

    //=========================================================================

    public static byte[] encodeRequest(int iosSN) {
        byte[] data = new byte[3];
        data[0] = CPMCPW_OpCode.READ_CALIBRATION.getCode();
        // The value is split low byte first, then high byte, and higher bits are dropped.
        data[1] = (byte) iosSN;
        data[2] = (byte) (iosSN >> 8);
        return data;
    }

}
