/*
 * Holds the device's response code to a RESET request and prints it for logging.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

/**
 * Response to RESET. Nothing follows the response code.
 */
public class GCCCPR_ResetPacket extends GCCCPR_Packet {

    public GCCCPR_ResetPacket(int rspCode) {
        // The code is kept as a plain int, whatever value the device sent.
        super(Type.GCCCPR_ResetPacket, rspCode);
    }

    @Override
    public String toString() {
        return "GCCCPR_ResetPacket [" + getRspCode() + ']';
    }
}
