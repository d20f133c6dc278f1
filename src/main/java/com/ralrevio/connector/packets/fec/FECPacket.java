/*
 * Turns a decoder positioned at the start of a data page into a typed packet. create reads the
 * page number byte and passes the same decoder to the matching subclass, which reads the rest of
 * the page in order. Each subclass passes its own Packet.Type to the protected constructor. Pages
 * with no decoder here, unknown pages and any exception thrown during decoding all yield null, so
 * callers must check the result.
 */
package com.ralrevio.connector.packets.fec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class FECPacket extends Packet {

    private static final @NonNull Logger L = new Logger("FECPacket");

    protected FECPacket(@NonNull Packet.Type type) {
        super(type);
    }

    public static @Nullable Packet create(@NonNull final Decoder d) {

        try {
            final int code = d.uint8();

            switch (code) {

                case 16:            // 0x10
                    return new FECGeneralDataPacket(d);

                // Pages 17 through 24 are recognised but not decoded; they return null without the
                // warning that is logged for unknown pages.
                case 17:
                    return null;

                case 18:
                    return null;

                case 19:
                    return null;

                case 20:
                    return null;

                case 21:
                    return null;

                case 22:
                    return null;

                case 23:
                    return null;

                case 24:
                    return null;

                case 25:               // 0x19
                    return new FECSpecificTrainerDataPacket(d);

                case 26:                // 0x1A
                    return FECTrainerTorqueDataPacket2.create(d);

                case 54:                   // 0x36
                    return new FECCapabilitiesPacket(d);

                case 55:             // 0x37
                    return new FECUserConfigurationPacket(d);

                case 1:    //  Sent in response to a calibration request message
                    return new FECCalibrationRequestResponsePacket(d);

                case 2:    //  Sent while sensor calibration in progress
                    return new FECCalibrationInProgressPacket(d);

                default:
                    L.w("onANTDataPageDeviceTypeSpecific unknown page", code);
                    return null;
            }
        } catch (Exception e) {
            L.e("create Exception", e);
            e.printStackTrace();
            return null;
        }
    }


}
