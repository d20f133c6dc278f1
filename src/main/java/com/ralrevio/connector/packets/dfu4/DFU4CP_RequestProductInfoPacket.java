/*
 * Decodes a product info reply and builds the one-byte request for it. The first three payload
 * bytes are required. A five-byte tail with firmware version and capability flags is optional, and
 * defaults fill in when it is absent.
 */
package com.ralrevio.connector.packets.dfu4;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/**
 * Represents a Request Product Info packet response.
 */

public class DFU4CP_RequestProductInfoPacket extends DFU4CP_Packet {

    private final int mProductId;
    private final int mHardwareVersion;
    private final int mFirmwareMajor;
    private final int mFirmwareMinor;
    private final int mFirmwareBuild;
    private final int mDeviceCapabilities;

    public DFU4CP_RequestProductInfoPacket(@NonNull byte[] pData) {
        super(Type.DFU4CP_RequestProductInfoPacket);

        int ucOffset = 0;
        // Product id is 16-bit little-endian, so bytes 0x34, 0x12 give 0x1234; masking keeps each
        // byte unsigned before the shift and OR.
        int productId = pData[ucOffset++] & 0xff;
        productId |= ((pData[ucOffset++] & 0xff) << 8);

        // Stored unmasked, so a byte above 0x7F becomes negative.
        int hardwareVer = pData[ucOffset++];

        mProductId  = productId;
        mHardwareVersion = hardwareVer;

        // The tail is read only if the array holds at least eight bytes, three fixed plus five
        // optional.
        if (pData.length >= ucOffset + 5){
            mFirmwareMajor = pData[ucOffset++];
            mFirmwareMinor = pData[ucOffset++];
            mFirmwareBuild = pData[ucOffset++];
            // Capabilities are 16-bit little-endian, decoded the same way as the product id.
            int deviceCapabilities = pData[ucOffset++] & 0xff;
            deviceCapabilities |= ((pData[ucOffset++] & 0xff) << 8);

            mDeviceCapabilities = deviceCapabilities;
        } else {
            // A short payload reports firmware 0.0.0 with all sixteen capability bits set.
            mFirmwareMajor = 0;
            mFirmwareMinor = 0;
            mFirmwareBuild = 0;
            mDeviceCapabilities = 0xFFFF;
        }
    }

    /**
     * Returns only the opcode, {0x31}.
     */
    @NonNull
    public static byte[] encodeRequest()  {
        byte[] data = new byte[1];
        data[0] = DFU4CP_OpCode.REQUEST_PRODUCT_INFO.getCode();
        return data;
    }

    public int getHardwareVersion() {
        return mHardwareVersion;
    }

    public int getProductId() {
        return mProductId;
    }

    // ////////////////////////////////////////////////////////////////////
    //
    // Implements Object
    //
    // ////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {

        return "DFU4CP_RequestProductInfoPacket [mProductId=" + mProductId
                + " mHardwareVersion=" + mHardwareVersion
                + " mFirmwareMajor=" + mFirmwareMajor + " mFirmwareMinor=" + mFirmwareMinor
                + " mFirmwareBuild=" + mFirmwareBuild
                + " mDeviceCapabilities=" + mDeviceCapabilities
                + "]";
    }

}
