/*
 * Holds a device self-test report as an opaque byte array and prints it as a list of decimal byte
 * values for logging.
 */
package com.ralrevio.connector.packets.firmware;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * SELF_TEST_INFO packet, sent by the device during a self-test session started with
 * SELF_TEST_COMMAND. The bytes after the op code are the device's test report, kept as they came.
 */
public class FCP_SelfTestInfoPacket extends FCP_Packet {

    @NonNull
    private final byte[] info;

    public FCP_SelfTestInfoPacket(@NonNull byte[] pData) {
        super(Type.FCP_SelfTestInfoPacket);
        // The array is stored by reference, not copied, so any later change the caller makes to
        // pData shows up in toString.
        info = pData;
    }

    @Override
    public String toString() {
        return "FCP_SelfTestInfoPacket [info=" + Arrays.toString(info) + "]";
    }
}
