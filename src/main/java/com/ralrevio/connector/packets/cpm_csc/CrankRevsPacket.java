/*
 * A read-only view of crank revolution data that different packet classes can implement, so that
 * one helper handles them all alike.
 */
package com.ralrevio.connector.packets.cpm_csc;

/**
 * A packet that may carry a cumulative crank revolution count and the device time of the last
 * crank event. CrankWheelRevsHelper reads any packet of this kind, whatever its characteristic.
 */
public interface CrankRevsPacket {

    /**
     * Tells whether this packet carries crank data; when it is false, the other getters hold no
     * measurement.
     */
    boolean hasCrankRevs();

    /** Cumulative crank revolutions, or -1 when absent. */
    int getCrankRevs();

    /** Device time of the last crank event in ticks, or -1 when absent. */
    int getCrankRevsTicks();

    int getCrankRevsTickRolloverMs();

    int getCrankRevsTicksPerSecond();
}
