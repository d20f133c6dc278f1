/*
 * Decodes the one-byte battery power state value into a BTLEBatteryPowerState that the packet
 * holds and prints.
 */
package com.ralrevio.connector.packets.batt;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.data.BTLEBatteryPowerState;
import com.ralrevio.connector.packets.Packet;

/**
 * Battery Power State characteristic: one byte of four 2-bit fields, decoded by
 * BTLEBatteryPowerState.
 */
public class PowerStatePacket extends Packet {

    @NonNull
    private final BTLEBatteryPowerState mBatteryPowerState;

    public PowerStatePacket(@NonNull Decoder decoder) {
        super(Type.PowerStatePacket);
        // uint8 consumes one byte as 0..255, and the byte cast keeps all eight bits. For example,
        // 200 becomes -56 with the same bit pattern, and the bit pattern is all the 2-bit fields
        // need.
        mBatteryPowerState = new BTLEBatteryPowerState((byte) decoder.uint8());
    }

    @Override
    public String toString() {
        return "PowerStatePacket [" + mBatteryPowerState + "]";
    }

}
