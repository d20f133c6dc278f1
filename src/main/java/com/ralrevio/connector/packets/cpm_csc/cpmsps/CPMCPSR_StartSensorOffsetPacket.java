/*
 * Decodes the reply to the sensor-offset (zero calibration) command into torque offset, strain
 * ticks and temperature, and exposes them through the ManualZeroCalibration result interface. It
 * also encodes the one-byte command. Which fields are read depends on the success code, the number
 * of bytes left and a manufacturer id. Any field that is not read is -1.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.packets.Packet;

/**
 * CPM CPS Response to Start Torque Calibration.
 */
public class CPMCPSR_StartSensorOffsetPacket extends CPMCPSR_Packet implements ManualZeroCalibration.ManualZeroCalibrationResult {

    /**
     * Manufacturer ids whose extended payload holds strain ticks and temperature after the model
     * byte.
     */
    private static final int WF_BT_COMPANY_ID_STAGES = 0x01BA;

    private static final int WF_BT_COMPANY_ID_WAHOO     = 0x01FC;

    private final int torqueOffset;
    private final int strainTicks;
    private final int temperatureDegC;

    public CPMCPSR_StartSensorOffsetPacket(int rspCode, @NonNull Decoder d) {
        super(Packet.Type.CPMCPSR_StartSensorOffsetPacket, rspCode);

        // Failed responses get no parameter reads.
        if (!success()) {
            torqueOffset    = -1;
            strainTicks     = -1;
            temperatureDegC = -1;
        } else if (d.remaining() == 4) {
            d.uint8();
            strainTicks     = d.uint16();
            temperatureDegC = d.uint8();

            torqueOffset    = -1;
        } else {
            // Otherwise the layout is a 16-bit torque offset, then optionally a manufacturer id
            // and a model byte. For the two ids above, strain ticks and temperature follow.
            torqueOffset = d.uint16();

            if (d.remaining() > 0) {
                int manufacturerId = d.uint16();
                // Read only to move the decoder past the model byte.
                @SuppressWarnings("unused") int modelId = d.uint8();

                switch (manufacturerId) {
                    case WF_BT_COMPANY_ID_WAHOO:
                    case WF_BT_COMPANY_ID_STAGES:
                        strainTicks = d.uint16();
                        temperatureDegC = d.uint8();
                        break;
                    // Trailing bytes from other manufacturers are left unread.
                    default:
                        strainTicks = -1;
                        temperatureDegC = -1;
                        break;
                }
            } else {
                strainTicks = -1;
                temperatureDegC = -1;
            }
        }
    }

    @Override
    public int getStrainTicks() {
        return strainTicks;
    }

    @Override
    public int getTemperatureDegC() {
        return temperatureDegC;
    }

    @Override
    public int getTorqueOffset() {
        return torqueOffset;
    }

    @Override
    public String toString() {
        return "CPMCPSR_StartSensorOffsetPacket" +
               " [strainTicks=" + strainTicks +
               ", temperatureDegC=" + temperatureDegC +
               ", getRspCode()=" + getRspCode() +
               "]";
    }

    public static byte[] encodeRequest() {
        return new byte[]{
                CPMCPS_Packet.CPMCPS_OpCode.START_SENSOR_OFFSET_COMPENSATION.getCode()
        };
    }

}
