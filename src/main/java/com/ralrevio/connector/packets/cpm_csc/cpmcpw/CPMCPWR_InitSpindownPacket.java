/*
 * A response that carries only the trainer's response code to a spindown start, together with the
 * one-byte request that starts it.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

/**
 * CPM CPW Response packet. (Response to start spindown request)
 */
public class CPMCPWR_InitSpindownPacket extends CPMCPWR_Packet {

    public CPMCPWR_InitSpindownPacket(CPMCPWR_RspCode responseCode) {
        // The response code is decoded elsewhere and passed in; this class reads no bytes.
        super(Type.CPMCPWR_InitSpindownPacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_InitSpindownPacket [" + getRspCode() + "]";
    }

    /**
     * The request is the opcode byte alone.
     */
    public static byte encodeRequest() {
        // Returned as a single byte rather than an array, because the request has nothing after
        // the opcode.
        return CPMCPW_OpCode.TRAINER_INIT_SPINDOWN.getCode();
    }
}
