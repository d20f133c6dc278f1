/*
 * Decodes the peripheral's device-info reply into fixed fields, reading the bytes in wire order
 * with a single cursor. Multi-byte values are kept as raw byte arrays with the most significant
 * byte first, not converted to numbers. In the shown code only toString() exposes them. A twelfth
 * platform byte is optional.
 */
package com.ralrevio.connector.packets.firmware;

import java.util.Arrays;

public class FCP_ReadDeviceInfoPacket extends FCP_Packet {

    protected static final byte
            WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM = 0x02;

    private final byte[] productId = new byte[2];               // uint16_t
    private final byte vendorId;                                // uint8_t
    private final byte[] modelNumber = new byte[2];             // uint16_t
    private final byte hardwareVersion;                         // uint8_t
    private final byte[] deviceCapabilities = new byte[2];      // uint16_t
    private final byte[] bootloaderVersion = new byte[4];       // uint8_t[4]
    private final byte wahooBluePlatform;   // optional, defaults when absent

    public FCP_ReadDeviceInfoPacket(byte[] data) {
        super(Type.FCP_ReadDeviceInfoPacket);

        // The eleven fixed bytes are read unconditionally, so a shorter array throws
        // ArrayIndexOutOfBoundsException.
        int i = 0;
        productId[0] = data[i++];  // msb
        productId[1] = data[i++];  // lsb

        vendorId = data[i++];

        // On the wire, the hardware version comes before the model number, which is not the order
        // the fields are declared in.
        hardwareVersion = data[i++];

        modelNumber[0] = data[i++];  // msb
        modelNumber[1] = data[i++];  // lsb

        deviceCapabilities[0] = data[i++];  // msb
        deviceCapabilities[1] = data[i++];  // lsb

        bootloaderVersion[0] = data[i++]; // byte0
        bootloaderVersion[1] = data[i++]; // byte1
        bootloaderVersion[2] = data[i++]; // byte2
        bootloaderVersion[3] = data[i++]; // byte3

        // When the payload is exactly eleven bytes, the cursor equals the length and the default
        // 0x02 is used.
        if (data.length > i) {
            wahooBluePlatform = data[i++];
        } else {
            wahooBluePlatform = WF_WFCP_DEFAULT_WAHOO_BLUE_PLATFORM;
        }
    }

    @Override public String toString() {
        return "FCP_ReadDeviceInfoPacket [productId=" + Arrays.toString(productId) + ", vendorId=" + vendorId + ", hardwareVersion=" + hardwareVersion +
                ", modelNumber=" + Arrays.toString(modelNumber) + ", deviceCapabilities=" + Arrays.toString(deviceCapabilities) + ", bootloaderVersion=" +
                Arrays.toString(bootloaderVersion) + ", wahooBluePlatform=" + wahooBluePlatform + "]";
    }
}
