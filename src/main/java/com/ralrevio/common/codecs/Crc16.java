/*
 * Computes a 16-bit CRC from 0xFFFF; chained addBytes calls can feed chunks before finish.
 */
package com.ralrevio.common.codecs;

public class Crc16 {

    private int crc = 0xFFFF;

    public Crc16 addBytes(byte[] bb) {
        for (byte b : bb) {
            // Swaps the two bytes of crc.
            crc = (crc>>>8 | crc<<8) & 0xffff;
            crc = crc ^ (b & 0xff);
            crc = crc ^ ((crc & 0xff) >> 4);
            crc = crc ^ ((crc << 12) & 0xffff);
            crc = crc ^ (((crc & 0xff) << 5) & 0xffff);
        }
        return this;
    }

    public int finish() {
        return crc & 0xffff;
    }

}
