package com.ralrevio.common.codecs;

public class Crc16 {
    
    /**
     * Starts at 0xFFFF, so an empty array yields 0xFFFF.
     */
    private int crc = 0xFFFF;
    
    /**
     * Add the given bytes to the Crc.
     * @param bytes the bytes to add
     * @return this calculator
     */
    public Crc16 addBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            // Swaps the high and low bytes. The mask here and below drops bits that int shifts
            // push above bit 15.
            crc = (crc >>> 8 | crc << 8) & 0xFFFF;
            crc ^= (int)bytes[i] & 0xFF;
            crc ^= (crc & 0xFF) >> 4;
            crc ^= crc << 12 & 0xFFFF;
            crc ^= (crc & 0xFF) << 5 & 0xFFFF;
        }
        
        return this;
    }
    
    /**
     * If all required bytes has been given to this calculator, then this method returns the final Crc.
     * @return the 16 bit Crc
     */
    public int finish() {
        return crc & 0xFFFF;
    }
    
}
