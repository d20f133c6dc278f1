/*
 * Packet holding a device name decoded as UTF-8 text from the decoder.
 */
package com.ralrevio.connector.packets.general;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class DeviceNamePacket extends Packet {

    @NonNull
    private final String deviceName;

    public DeviceNamePacket(@NonNull Decoder d) {
        super(Type.DeviceNamePacket);
        // trim removes leading and trailing characters up to U+0020, including spaces and NUL
        // padding, so a name made only of padding becomes the empty string.
        deviceName = d.utf8().trim();
    }

    @NonNull
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String toString() {
        return "DeviceNamePacket [" + deviceName + "]";
    }

}
