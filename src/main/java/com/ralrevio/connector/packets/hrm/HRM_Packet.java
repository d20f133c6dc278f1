package com.ralrevio.connector.packets.hrm;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

public class HRM_Packet extends Packet {

    /**
     * pData needs at least 2 bytes, or 3 when bit 0 of the first byte is set; otherwise the
     * indexing throws ArrayIndexOutOfBoundsException.
     */
    public HRM_Packet(byte[] pData) {
        super(Type.HRM_Packet);

        //  if the Heart Rate Value Format is set to UINT8, then the second byte is an unsigned
        // 8-bit heart rate value in a unit of beats per minute.
        // If the Heart Rate Value Format is set to UINT16, then the second and third
        // bytes together represent an unsigned 16-bit heart rate value in a unit of beats per minute.
        boolean uint16 = (pData[0] & 0x01) > 0;
        int dataIndx = 1;

        if (uint16) {
            // Arguments are evaluated left to right, so bytes 1 and 2 are passed in that order.
            heartrate = Decode.uint16(pData[dataIndx++], pData[dataIndx++]);
        } else {
            heartrate = Decode.uint8(pData[dataIndx++]);
        }
    }

    /**
     * Takes a heart rate that was already worked out, with no byte parsing.
     */
    public HRM_Packet(int computedHeartrate, long receptionTimeMsSinceRef) {
        super(Type.HRM_Packet, receptionTimeMsSinceRef);
        heartrate = computedHeartrate;
    }

    @Override
    public String toString() {
        return "HRM_Packet [heartrateBpm=" + heartrate + "]";
    }

    // GETTERS

    /**
     * @return heart rate in bpm
     */
    public int getHeartrate() {
        return heartrate;
    }

    private final int heartrate;
}
