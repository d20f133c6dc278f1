/*
 * Parses a device's firmware revision string into a display name and the firmware side it reports,
 * where a trailing ".a" or ".b" in either case marks side A or side B. The string constructor
 * keeps its input as given and leaves the side unknown, while the decoder constructor normalizes
 * the text.
 */
package com.ralrevio.connector.packets.device;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.packets.Packet;

import java.util.Locale;

public class FirmwareRevisionPacket extends Packet {
    
    @NonNull private final String              mFirmwareRevisionName;      // e.g. "0.12.2.52728"
    @NonNull private final FirmwareLocation    mFirmwareLocation;

    public FirmwareRevisionPacket(@NonNull String firmwareRev) {
        super(Type.FirmwareRevisionPacket);
        mFirmwareLocation = FirmwareLocation.UNKNOWN;
        mFirmwareRevisionName = firmwareRev;
    }

    public FirmwareRevisionPacket(Decoder d) {
        super(Type.FirmwareRevisionPacket);

        // The string is read as UTF-8 and trimmed, so trailing whitespace cannot stop the side
        // suffix from matching below.
        String fwRevStr = d.utf8().trim();

        // For example "00.12.2.A" becomes ".12.2.A" here, is marked A_SIDE below, and is stored as
        // "0.12.2"; a string of only zeros is stored as empty.
        String fwRev = fwRevStr.replaceFirst("^0*", "");        // remove leading zeros

        if (fwRev.toLowerCase(Locale.US).endsWith(".a")) {
            mFirmwareLocation = FirmwareLocation.A_SIDE;
        } else if (fwRev.toLowerCase(Locale.US).endsWith(".b")) {
            mFirmwareLocation = FirmwareLocation.B_SIDE;
        } else {
            mFirmwareLocation = FirmwareLocation.UNKNOWN;
        }

        // strip the side suffix and restore a leading zero removed above
        mFirmwareRevisionName = fwRev
                .replaceAll("(?i)\\.a$", "")
                .replaceAll("(?i)\\.b$", "")
                .replaceAll("^\\.", "0.");
    }

    @Override
    public String toString() {
        return "FirmwareRevisionPacket [" +
                "name=" + mFirmwareRevisionName +
                " location=" + mFirmwareLocation +
                ']';
    }

    @NonNull
    public String getFirmwareRevisionName() {
        return mFirmwareRevisionName;
    }

    @NonNull
    public FirmwareLocation getCurrentFirmwareLocation() {
        return mFirmwareLocation;
    }

}
