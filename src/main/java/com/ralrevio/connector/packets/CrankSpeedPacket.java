package com.ralrevio.connector.packets;

/**
 * Packet containing latest Crank speed
 */
public class CrankSpeedPacket extends Packet {
    
    /** Crank speed in rpm */
    private final double crankSpeedRpm;

    /**
     * Built from a computed crank speed rather than raw bytes. msSinceReference is passed
     * unchanged to Packet.
     */
    public CrankSpeedPacket(long msSinceReference, double crankSpeedRpm) {
        super(Type.CrankSpeedPacket, msSinceReference);
        this.crankSpeedRpm = crankSpeedRpm;
    }

    /**
     * @return Crank speed in rpm
     */
    public double getCrankSpeedRpm() {
        return crankSpeedRpm;
    }
    
    @Override
    public String toString() {
        return "CrankSpeedPacket [" + crankSpeedRpm + "rpm]";
    }

}
