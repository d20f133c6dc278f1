/*
 * A read-only view of wheel revolution data that different packet classes can implement, so that
 * one helper handles them all alike.
 */
package com.ralrevio.connector.packets.cpm_csc;

/**
 * A packet that may carry a cumulative wheel revolution count and the device time of the last
 * wheel event. CrankWheelRevsHelper reads any packet of this kind, whatever its characteristic.
 */
public interface WheelRevsPacket {

    /**
     * Tells whether this packet carries wheel data; when it is false, the other getters hold no
     * measurement.
     */
    boolean hasWheelRevs();

    /** Cumulative wheel revolutions, or -1 when absent. */
    long getWheelRevs();

    /** Device time of the last wheel event in ticks, or -1 when absent. */
    int getWheelRevsTicks();

    int getWheelRevsTickRolloverMs();

    int getWheelRevsTicksPerSecond();
}
