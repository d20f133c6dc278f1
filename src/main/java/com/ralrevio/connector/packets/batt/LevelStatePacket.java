/*
 * Decodes a battery percentage byte and an optional power-state byte. When the payload ends after
 * the percentage, a default BTLEBatteryPowerState is used instead.
 */
package com.ralrevio.connector.packets.batt;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.data.BTLEBatteryPowerState;
import com.ralrevio.connector.packets.Packet;

public class LevelStatePacket extends Packet {

    private final int batteryPercent;

    @NonNull
    private final BTLEBatteryPowerState batteryPowerState;

    public LevelStatePacket(@NonNull Decoder decoder) {
        super(Type.LevelStatePacket);
        // Taken as-is from an unsigned byte, so unlike BatteryLevelPacket no 0 to 100 range check
        // is applied.
        batteryPercent = decoder.uint8();

        if (decoder.remaining() > 0)
            batteryPowerState = new BTLEBatteryPowerState((byte) decoder.uint8());
        else
            batteryPowerState = new BTLEBatteryPowerState();
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    @NonNull
    public BTLEBatteryPowerState getBatteryPowerState() {
        return batteryPowerState;
    }

    @Override
    public String toString() {
        return "LevelStatePacket [" + batteryPowerState + " " + batteryPercent + "%]";
    }

}
