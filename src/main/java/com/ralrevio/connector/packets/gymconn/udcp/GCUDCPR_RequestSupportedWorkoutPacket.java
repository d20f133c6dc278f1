package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Response for UDCP OpCode 0x0B
 */
public class GCUDCPR_RequestSupportedWorkoutPacket extends GCUDCPR_Packet {

    @NonNull
    private final FEUserDataControlPoint.FEVendor vendor;

    @NonNull
    private final byte[] formatBytes;

    protected GCUDCPR_RequestSupportedWorkoutPacket(@NonNull GCUDCP_RspCode rspCode,
            @NonNull Decoder dataDecoder) throws PacketDecodingError {
        super(Type.GCUDCPR_RequestSupportedWorkoutPacket, rspCode);

        {
            // The vendor ID comes first as two bytes. An unknown vendor code rejects the whole
            // packet, so vendor is never null. A failure answer carries no body: vendor NULL.
            int vendorCode = success() ? dataDecoder.uint16() : 0;
            FEUserDataControlPoint.FEVendor feVendor = FEUserDataControlPoint.FEVendor.fromCode(vendorCode);
            if (feVendor == null) {
                throw new PacketDecodingError(
                        "GCUDCPR_RequestSupportedWorkoutPacket invalid FEVendor " + vendorCode);
            }
            vendor = feVendor;
        }

        // The format bit mask follows the vendor ID, up to 15 bytes; missing bytes read as 0.
        formatBytes = success() ? dataDecoder.bytes(15) : new byte[15];
    }

    /**
     * @return the supported workout formats derived from the format bit mask (15 bytes of 8 bits).
     */
    @NonNull
    public List<Integer> getSupportedWorkouts() {
        List<Integer> supportedWorkouts = new ArrayList<>();

        for (Integer byteIndex = 0; byteIndex < 15; byteIndex++) {
            byte nextByte = formatBytes[byteIndex];

            for (Integer bitMask = 0; bitMask < 8; bitMask++) {
                boolean supported = ((nextByte >> bitMask) & 1) == 1;

                if (supported) {
                    supportedWorkouts.add((byteIndex * 8) + bitMask);
                }
            }
        }
        return supportedWorkouts;
    }

    /**
     * The request is only the single opcode byte 0x0B, with no payload.
     */
    public static byte encodeReq() {
        return (byte) GCUDCP_OpCode.REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS.getCode();
    }

    // Getters

    /**
     * The Vendor ID for which this is a response
     */
    @NonNull
    public FEUserDataControlPoint.FEVendor getVendor() {
        return vendor;
    }

    /**
     * The first byte of the format bit mask, one bit for each format
     */
    public byte getNextFormatByte() {
        return formatBytes[0];
    }
}
