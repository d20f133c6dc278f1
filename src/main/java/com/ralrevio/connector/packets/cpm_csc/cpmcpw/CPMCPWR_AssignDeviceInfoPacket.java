/*
 * Builds the assign-device-info request and holds the serial number and ANT id reported in its
 * response.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_AssignDeviceInfoPacket extends CPMCPWR_Packet implements BikeTrainer.DeviceInfo {

    //
    // Static
    //

    @NonNull
    public static byte[] encodeRequest(int passcode, int deviceID, long serial) {
         // Nine bytes, with each multi-byte field written least significant byte first: op code,
         // 16-bit passcode, 16-bit device id, 32-bit serial. For passcode 0x1234, bytes 1 and 2
         // are 0x34 and 0x12, and the byte casts drop any bits above each field's width.
         byte[] data = new byte[9];
         data[0] = CPMCPW_OpCode.ASSIGN_DEVICE_INFO.getCode();
         data[1] = (byte) passcode;
         data[2] = (byte) (passcode >> 8);
         data[3] = (byte) deviceID;
         data[4] = (byte) (deviceID >> 8);
         data[5] = (byte) serial;
         data[6] = (byte) (serial >> 8);
         data[7] = (byte) (serial >> 16);
         data[8] = (byte) (serial >> 24);
         return data;
    }

    //
    // Instance
    //

    private final long serialNumber;

    private final int antId;

    public CPMCPWR_AssignDeviceInfoPacket(CPMCPWR_RspCode responseCode, @NonNull Decoder d) {
        super(Packet.Type.CPMCPWR_AssignDeviceInfoPacket, responseCode);

        // Both fields are read whatever the response code, serial first and then the ANT id.
        serialNumber = d.uint32();
        antId = d.uint16();
    }


    @Override
    public int getAntId() {
        return antId;
    }

    @Override
    public long getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        return "CPMCPWR_AssignDeviceInfoPacket [" + getRspCode() + "]";
    }
}
