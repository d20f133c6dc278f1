/*
 * Decodes a trainer spindown result from six bytes into time, temperature and offset. Each value
 * is read as an unsigned 16-bit pair. Time and temperature are scaled to floats once, in the
 * constructor. The final fields are then only read through the getters and toString.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decode;

/**
 * Spindown Results from the trainer
 */
public class CPMCPW_SpindownResultPacket extends CPMCPW_Packet {

    //******************************************************************************
    // Data
    //******************************************************************************

    /**
     * Raw value divided by 1000
     */
    private final float resultTime;

    /**
     * Raw value divided by 100, minus 300
     */
    private final float resultTemp;

    /**
     * Raw value
     */
    private final int resultOffset;

    public CPMCPW_SpindownResultPacket(byte[] bytes) {
        super(Type.CPMCPW_SpindownResultPacket);

        int idx = 0;

        // Arguments are evaluated left to right, so the pairs are bytes 0–1 for time, 2–3 for
        // temperature and 4–5 for offset. An array shorter than six bytes throws
        // ArrayIndexOutOfBoundsException.
        int time_raw = Decode.uint16(bytes[idx++], bytes[idx++]);
        int temp_raw = Decode.uint16(bytes[idx++], bytes[idx++]);
        int offset_raw = Decode.uint16(bytes[idx++], bytes[idx++]);

        this.resultTime = (float) (time_raw / 1000.0);
        // A raw temperature of 32000 gives 320.0 - 300 = 20.0, and a raw time of 12500 gives 12.5.
        this.resultTemp = (float) ((float) (temp_raw / 100.0) - 300.0);
        this.resultOffset = offset_raw;
    }

    /**
     * @return Results Offset
     */
    public int getResultOffset() {
        return resultOffset;
    }

    /**
     * @return Results temperature.
     */
    public float getResultTemp() {
        return resultTemp;
    }

    /**
     * @return Results time.
     */
    public float getResultTime() {
        return resultTime;
    }

    @Override
    public String toString() {
        return "CPMCPW_SpindownResultPacket [offset=" + resultOffset + ", temp=" + resultTemp + ", time=" + resultTime + "]";
    }
}
