/*
 * Represents a shutdown message that has no body, and builds the one-byte shutdown request.
 */
package com.ralrevio.connector.packets.wccp;

/**
 * Shutdown request, sent by the app or received from the device. It carries no body.
 */
public class WCCP_ShutdownPacket extends WCCP_Packet {

    public WCCP_ShutdownPacket() {
        super(Type.WCCP_ShutdownPacket);
    }

    @Override
    public String toString() {
        return "WCCP_ShutdownPacket []";
    }

    /**
     * The request is the SHUTDOWN op code byte alone.
     */
    public static byte encodeRequest() {
        // SHUTDOWN is an int constant narrowed to byte; the caller gets a bare byte, not an array.
        return (byte) WCCP_OpCode.SHUTDOWN;
    }

}
