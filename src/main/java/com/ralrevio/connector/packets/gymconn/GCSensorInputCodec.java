/*
 * Builds the three possible write payloads for heart-rate and cadence input. Each payload starts
 * with a flag byte that names the fields present, and the fields follow in bit order.
 */
package com.ralrevio.connector.packets.gymconn;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Encoder;

/**
 * Encodes writes to the FE Sensor Measurement Input characteristic. Like GCMeasurementPacket, a
 * flag byte says which fields follow, in bit order: bit 0 heart rate (uint8, bpm), bit 1 cadence
 * (uint16, tenths of rpm).
 */
public class GCSensorInputCodec {

    private final static int FLAG_HEARTRATE = 0x01;
    private final static int FLAG_CADENCE = 0x02;

    @NonNull
    public static byte[] encodeSendHeartrateReq(int heartrateBpm) {
        Encoder e = new Encoder();
        e.uint8(FLAG_HEARTRATE);
        e.uint8_latch(heartrateBpm);
        return e.toByteArray();
    }

    @NonNull
    public static byte[] encodeSendCadenceReq(int cadenceRpm) {
        Encoder e = new Encoder();
        e.uint8(FLAG_CADENCE);
        // Cadence is scaled to tenths before it is encoded, so 90 rpm becomes 900.
        e.uint16_latch(cadenceRpm * 10);
        return e.toByteArray();
    }

    @NonNull
    public static byte[] encodeSendHeartrateCadenceReq(int heartrateBpm, int cadenceRpm) {
        Encoder e = new Encoder();
        // With both flags the first byte is 0x03. Heart rate 150 and cadence 90 then give four
        // bytes: 0x03, 150, and 900 as a uint16.
        e.uint8(FLAG_HEARTRATE | FLAG_CADENCE);
        e.uint8_latch(heartrateBpm);
        e.uint16_latch(cadenceRpm * 10);
        return e.toByteArray();
    }

}
