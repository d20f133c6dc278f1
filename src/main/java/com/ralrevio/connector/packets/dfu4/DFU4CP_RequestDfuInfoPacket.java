/*
 * Decodes a four-byte DFU info reply into bootloader version, vendor, device configuration and
 * revision values, and builds the one-byte request that asks for it.
 */
package com.ralrevio.connector.packets.dfu4;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/**
 * Represents a Request DFU Info packet response.
 */

public class DFU4CP_RequestDfuInfoPacket extends DFU4CP_Packet {

    private final int mBootLoaderVersionNumber;
    private final int mBootLoaderVendor;
    private final int mBootLoaderDeviceCfg;
    private final int mBootLoaderRevision;

    public DFU4CP_RequestDfuInfoPacket(@NonNull byte[] pData) {
        super(Packet.Type.DFU4CP_RequestDfuInfoPacket);

        int ucOffset = 0;
        // Each field is one payload byte stored as a signed Java byte with no masking, so 0xFF
        // becomes -1. Four bytes are required, which DFU4CP_Packet.create checks.
        mBootLoaderVersionNumber = pData[ucOffset++];
        mBootLoaderVendor = pData[ucOffset++];
        mBootLoaderDeviceCfg = pData[ucOffset++];
        mBootLoaderRevision = pData[ucOffset++];

    }

    /**
     * Returns just the opcode, {0x30}, with no parameters.
     */
    @NonNull
    public static byte[] encodeRequest()  {
        byte[] data = new byte[1];
        data[0] = DFU4CP_OpCode.REQUEST_DFU_INFO.getCode();
        return data;
    }

    // ////////////////////////////////////////////////////////////////////
    //
    // Implements Object
    //
    // ////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {

        return "DFU4CP_RequestDfuInfoPacket [mBootLoaderVersionNumber=" + mBootLoaderVersionNumber
                + " mBootLoaderVendor=" + mBootLoaderVendor + " mBootLoaderDeviceCfg=" + mBootLoaderDeviceCfg
                + " mBootLoaderRevision=" + mBootLoaderRevision
                + "]";
    }

}
