/*
 * Wraps a firmware revision string and splits it into a version number and the firmware side it
 * names. The characteristic constructor cleans up the raw text. It then reads a trailing .a or .b,
 * in either case, as the A or B side and strips that suffix to form the number. The string
 * constructor stores its argument unchanged with an unknown side.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.packets.Packet;

import java.util.Locale;

public class FirmwareRevisionPacket extends Packet {

    private final FirmwareLocation firmwareLocation;
    private final String firmwareRevisionNumber;
    private final String firmwareRevisionRawString;

    public FirmwareRevisionPacket(String firmwareRevisionNumber) {
        super(Type.FirmwareRevisionPacket);
        
        this.firmwareRevisionRawString = firmwareRevisionNumber;
        this.firmwareLocation = FirmwareLocation.UNKNOWN;
        this.firmwareRevisionNumber = firmwareRevisionNumber;
    }
    
    public FirmwareRevisionPacket(BTLECharacteristic characteristic) {
        super(Type.FirmwareRevisionPacket);
        
        // Trims the text, then drops leading zeros, so "01.2.A" becomes "1.2.A" and "0.5.b"
        // becomes ".5.b".
        firmwareRevisionRawString = characteristic.getValueString().trim().replaceFirst("^0*", "");
        
        // Lowercasing with Locale.US makes the suffix check independent of the device's locale.
        if (firmwareRevisionRawString.toLowerCase(Locale.US).endsWith(".a")) {
            this.firmwareLocation = FirmwareLocation.A_SIDE;
        } else if (firmwareRevisionRawString.toLowerCase(Locale.US).endsWith(".b")) {
            this.firmwareLocation = FirmwareLocation.B_SIDE;
        } else {
            this.firmwareLocation = FirmwareLocation.UNKNOWN;
        }
        
        // Removing the suffix and restoring a leading 0 turns ".5.b" into "0.5" and "1.2.A" into
        // "1.2".
        firmwareRevisionNumber = firmwareRevisionRawString.replaceAll("(?i)\\.a$", "").replaceAll("(?i)\\.b$", "").replaceAll("^\\.", "0.");
    }

    public String getFirmwareRevisionRawString() { return firmwareRevisionRawString; }

    @Override
    public String toString() {
        return "FirmwareRevisionPacket [firmwareRevision=" + firmwareRevisionRawString + "]";
    }
    
    public String getFirmwareRevisionNumber() { return firmwareRevisionNumber; }

    public FirmwareLocation getCurrentFirmwareLocation() {
        return firmwareLocation;
    }

}
