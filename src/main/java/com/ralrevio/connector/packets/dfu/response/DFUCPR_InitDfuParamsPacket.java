/*
 * Response to the init DFU params request; it keeps only the result code decoded by the base
 * class.
 */
package com.ralrevio.connector.packets.dfu.response;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/**
 * Res Pkt: 10 [Response] 02 [Init DFU params] 01 [Success]
 */
public class DFUCPR_InitDfuParamsPacket extends DFUCPR_Packet {

    public DFUCPR_InitDfuParamsPacket(@NonNull byte[] pData) {
        super(Type.DFUCPR_InitDfuParamsPacket, pData);
    }

    @Override
    public String toString() {
        return "DFUCPR_InitDfuParamsPacket [getRspCode()="
                + getRspCode() + "]";
    }

    /**
     * Returns the init op code 0x02 as a byte, the value create matches in the echoed first byte.
     */
    public static byte encodeRequest() {
        return DFUCP_OpCode.INIT_DFU_PARAMS;
    }

}
