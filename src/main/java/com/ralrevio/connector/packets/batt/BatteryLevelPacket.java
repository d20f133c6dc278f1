/*
 * Wraps a battery percentage that is either given directly or read as one unsigned byte. Any byte
 * outside 0 to 100 is stored as -1.
 */
package com.ralrevio.connector.packets.batt;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class BatteryLevelPacket extends Packet {

    private final int mBatteryLevelPercent;

    public BatteryLevelPacket(int batteryLevelPercent) {
        super(Type.BatteryLevelPacket);
        mBatteryLevelPercent = batteryLevelPercent;
    }

    public BatteryLevelPacket(@NonNull Decoder decoder) {
        this(readBatteryLevel(decoder));
    }

    private static int readBatteryLevel(@NonNull Decoder decoder) {
        int batteryLevel = -1;

        int level = decoder.uint8();

        // A byte from 101 to 255, e.g. 0xFF, leaves batteryLevel at -1, so callers can tell an
        // invalid reading from 0%.
        if (level >= 0 && level <= 100)
            batteryLevel = level;

        return batteryLevel;
    }

    // 0 - 100, or -1
    public int getBatteryLevel() {
        return mBatteryLevelPercent;
    }

    @Override
    public String toString() {
        return "BatteryLevelPacket [batteryLevelPercent=" + mBatteryLevelPercent + "]";
    }

}
