/*
 * Wraps a battery percentage from the code that built it in a Packet tagged BatteryPercentPacket,
 * so it travels like any decoded packet.
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.connector.packets.Packet;

/**
 * Battery charge in percent, built by devices that learn it from somewhere other than the BTLE
 * battery level characteristic (ANT pages, Shimano Di2, simulated sensors).
 */
public class BatteryPercentPacket extends Packet {

    private final int mBatteryPercent;

    public BatteryPercentPacket(int batteryPercent) {
        super(Type.BatteryPercentPacket);
        // Stored as given, with no range check; a value outside 0..100 comes back unchanged from
        // getBatteryPercent.
        mBatteryPercent = batteryPercent;
    }

    public int getBatteryPercent() {
        return mBatteryPercent;
    }

    @Override
    public String toString() {
        return "BatteryPercentPacket [" + mBatteryPercent + "%]";
    }

}
