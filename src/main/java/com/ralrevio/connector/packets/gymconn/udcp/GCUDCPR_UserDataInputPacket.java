package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.util.gymconn.GymConnUserData;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Response for UDCP OpCode 0x01
 */
public class GCUDCPR_UserDataInputPacket extends GCUDCPR_Packet {

    @NonNull
    private static final Logger log = new Logger("GCUDCPR_UserDataInputPacket");



    public enum UDCP_FinishCode {
        NONE(0x0),
        SUCCESS(0x1),
        BAD_CHECKSUM(0x2),
        REJECTED(0x3);

        private final int code;
        @NonNull
        private static final SparseArray<UDCP_FinishCode> codeMap = new SparseArray<>();

        static {
            for (final UDCP_FinishCode code : values()) {
                codeMap.put(code.getCode(), code);
            }
        }

        UDCP_FinishCode(int nCode) {
            code = nCode;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static UDCP_FinishCode fromCode(int nCode) {
            return codeMap.get(nCode);
        }

        /**
         * @return True if the Finish Code is SUCCESS
         */
        public boolean success() {
            return this == SUCCESS;
        }

    }

    @NonNull
    private final UDCP_FinishCode finishCode;

    public GCUDCPR_UserDataInputPacket(@NonNull GCUDCP_RspCode rspCode,
            @NonNull Decoder dataDecoder)
            throws PacketDecodingError {
        super(Type.GCUDCPR_UserDataInputPacket, rspCode);

        {
            // The finish code is one byte. Any value outside 0 to 3 rejects the packet, so
            // finishCode is never null. A failure answer carries none and reads as NONE.
            int finishCodeInt = success() ? dataDecoder.uint8() : 0;
            UDCP_FinishCode uFinishCode = UDCP_FinishCode.fromCode(finishCodeInt);
            if (uFinishCode == null) {
                throw new PacketDecodingError(
                        "GCUDCPR_UserDataInputPacket invalid UDCP_FinishCode " + finishCodeInt);
            }
            finishCode = uFinishCode;
        }
    }

    /**
     * Encodes the user data into one or more UPDATE_USER_INFO chunks to send to a GymConnector.
     * Each chunk holds at most 19 data bytes. A chunk leaving at least two bytes free gets the
     * flags 0x02 and 0x04 and carries the CRC16 of all data bytes.
     * @param weightInKilograms converted into 10x kilos
     * @param ageYears sent as one byte
     * @param gender sent as one byte
     * @param name UTF-8 encoded
     * @return Array of the encoded chunks
     */
    @NonNull
    public static Array<byte[]> encodeRequest(@Nullable Weight weightInKilograms,
            @Nullable Integer ageYears, @Nullable GymConnUserData.FEGender gender, @Nullable String name) {
        Array<byte[]> bytesArray = new Array<>();

        Encoder dataEnc = new Encoder();

        // Bit 0x01 is always set. Each present field adds its own bit: weight 0x10, age 0x20,
        // gender 0x40, name 0x80. The data bytes follow in that same order, so adding a field
        // means keeping the bit and the write order together.
        int flags = 0x01;

        if (weightInKilograms != null) {
            // Weight is sent in tenths of a kilogram and truncated, so 72.35 kg is sent as 723.
            int scalarWeightKg = (int) (weightInKilograms.asKilograms() * 10.0);
            dataEnc.uint16(scalarWeightKg);

            flags |= 0x10;
        }

        if (ageYears != null) {
            dataEnc.uint8((byte) ageYears.intValue());

            flags |= 0x20;
        }

        if (gender != null) {
            dataEnc.uint8((byte) gender.getCode());

            flags |= 0x40;
        }

        if (name != null) {
            byte[] nBytes = null;
            try {
                nBytes = name.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, the name is left out and 0x80 stays clear, so the flags still
                // match the data.
                log.e("encodeRequest UnsupportedEncodingException", e.getMessage());
                e.printStackTrace();
            }

            if (nBytes != null) {
                dataEnc.bytes(nBytes);

                flags |= 0x80;
            }
        }

        byte[] allDataBytes = dataEnc.toByteArray();

        // The CRC covers all the data bytes, not each chunk, and the same value goes into
        // whichever chunk carries it.
        int checksum16 = BTLEDataStream.computeCRC16(allDataBytes);

        // maximum number of data bytes per chunk
        int dataByteSize = 19;

        int chunkLoc = 0;
        // With every argument null there are no data bytes, so no chunk is built and the returned
        // array is empty.
        while (chunkLoc < allDataBytes.length) {
            Encoder chunkBytesEnc = new Encoder();

            int chunkSize = dataByteSize;
            if ((allDataBytes.length - chunkLoc) < chunkSize) {
                chunkSize = allDataBytes.length - chunkLoc;
            }

            // Only a chunk with 17 or fewer data bytes gets flags 0x02 and 0x04 and the two-byte
            // CRC. For example, 25 data bytes give a first chunk of 19 bytes without a CRC, then a
            // chunk of 6 bytes with flags 0x86 and the CRC. A last chunk of 18 or 19 bytes carries
            // no CRC.
            if (dataByteSize - chunkSize >= 0x02) {
                flags |= 2;
                flags |= 4;
            }

            chunkBytesEnc.uint8(GCUDCP_OpCode.UPDATE_USER_INFO.getCode());
            chunkBytesEnc.uint8(flags & 0xFF);

            if ((flags & 0x04) > 0) {
                chunkBytesEnc.uint16(checksum16);
            }

            byte[] chunkBytes = Arrays.copyOfRange(allDataBytes, chunkLoc, chunkLoc + chunkSize);
            chunkBytesEnc.bytes(chunkBytes);

            chunkLoc += chunkSize;

            bytesArray.add(chunkBytesEnc.toByteArray());

            // Every chunk after the first starts again from 0x80, so the field bits appear only in
            // the first chunk.
            if (chunkLoc < allDataBytes.length) {
                flags = 0x80;
            }
        }

        return bytesArray;
    }

    @Override
    public String toString() {
        return "GCUDCPR_UserDataInputPacket [getRspCode()=" + getRspCode() + "]";
    }


    // Getters

    /**
     * The UDCP_FinishCode reporting the result
     */
    @NonNull
    public UDCP_FinishCode getFinishCode() {
        return finishCode;
    }
}
