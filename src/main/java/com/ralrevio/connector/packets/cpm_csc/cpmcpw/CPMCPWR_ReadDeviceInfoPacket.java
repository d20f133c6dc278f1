/*
 * Builds the read-device-info request and holds the serial number and ANT id returned in its
 * response.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadDeviceInfoPacket extends CPMCPWR_Packet implements BikeTrainer.DeviceInfo {

    private final long serialNumber;

    private final int antId;

    public CPMCPWR_ReadDeviceInfoPacket(@NonNull CPMCPWR_RspCode responseCode, @NonNull Decoder d) {
        super(Packet.Type.CPMCPWR_ReadDeviceInfoPacket, responseCode);

        // The payload is read only on success, serial first and then the ANT id; on failure both
        // are -1 and no bytes are consumed.
        if (success()) {
            serialNumber = d.uint32();
            antId = d.uint16();
        } else {
            serialNumber = -1;
            antId = -1;
        }
    }

    @NonNull
    public static byte[] encodeRequest(int passcode) {
        // Three bytes: the op code, then the passcode low byte first, so 0x1234 is sent as 0x34,
        // 0x12.
        byte[] data = new byte[3];
        data[0] = CPMCPW_OpCode.READ_DEVICE_INFO.getCode();
        data[1] = (byte)passcode;
        data[2] = (byte)(passcode >> 8);
        return data;
    }

    @Override
    public long getSerialNumber() {
        return serialNumber;
    }

    @Override
    public int getAntId() {
        return antId;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadDeviceInfoPacket [serialNumber=" + serialNumber +", antId=" + antId + "]";
    }
}
