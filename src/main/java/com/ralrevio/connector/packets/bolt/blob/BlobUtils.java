/*
 * Splits blob payloads into opcode-tagged packets and rebuilds blobs from them. The two
 * single-packet decoders turn raw bytes into BlobPacket fragments, and decodeBlobFromPackets
 * concatenates a list of fragments when the ids match and the sequence numbers run consecutively
 * modulo 256. encodeBlobToPackets writes each chunk as an opcode byte, an optional id byte, a
 * sequence byte, then the data. Each decoder logs a bad list or a thrown exception and returns
 * null instead of propagating it.
 */
package com.ralrevio.connector.packets.bolt.blob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;

public abstract class BlobUtils {

    private static final Logger L = new Logger("BlobUtils");

    @Nullable
    public static IBlob decodeBlobFromPackets(@NonNull Array<? extends IBlobPacket> blobPackets) {
        try {
            Encoder e = new Encoder();

            IBlobPacket first = blobPackets.getFirst();
            if (first == null) {
                L.e("decodeBlobFromPackets blobPackets empty");
                return null;
            }

            Integer id0 = first.getBlobId();
            // The first packet's sequence sets the start, so a list need not begin at 0; e.g. 254,
            // 255, 0 is accepted.
            int expSeq = first.getSequence();

            for (IBlobPacket blobPacket : blobPackets) {
                Integer id = blobPacket.getBlobId();

                boolean idMatch;
                // Two null ids count as a match; a null against a number, in either order, does
                // not.
                if (id == null && id0 == null) {
                    idMatch = true;
                }
                else if (id == null) {
                    idMatch = false;
                }
                else if (id0 == null) {
                    idMatch = false;
                }
                else
                    idMatch = id.equals(id0);

                if (!idMatch) {
                    L.e("decodeBlob different ids", id, id0);
                    return null;
                }

                int actSeq = blobPacket.getSequence();
                if (actSeq != expSeq) {
                    L.e("decodeBlob out-of-sequence expSeq=", expSeq, "actSeq=", actSeq);
                    return null; // out-of-sequence
                }

                // Wraps from 255 to 0, matching the single sequence byte used on the wire.
                expSeq++;
                expSeq &= 0xFF;

                e.bytes(blobPacket.getData());
            }

            return new Blob(id0, e.toByteArray());
        }
        catch (Exception e) {
            L.e("decodeBlob Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static IBlobPacket decodeNullTerminatedPacket(@NonNull Decoder d, boolean hasId) {
        try {
            Integer id = null;
            if (hasId)
                id = d.uint8();

            int sequence = d.uint8();
            // A packet whose final byte is 0 is treated as the last one, and that 0 is dropped
            // from its data.
            boolean last = (d.last() == 0);
            int len = d.remaining();
            if (last)
                len--; // ignore last terminating 0
            byte[] data = d.bytes(len);

            return new BlobPacket(id, sequence, last, data);
        }
        catch (Exception e) {
            L.e("decodeBlobPacketStr Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static IBlobPacket decodePacketFromRaw(@NonNull Decoder d, boolean hasId, boolean isLast) {
        try {
            Integer id = null;
            if (hasId)
                id = d.uint8();

            int sequence = d.uint8();

            // Unlike the null-terminated form, all remaining bytes are data, and whether the
            // packet is last comes from the caller.
            byte[] bytes = d.copyRemaining();

            return new BlobPacket(id, sequence, isLast, bytes);
        }
        catch (Exception e) {
            L.e("decodeBlobPacket Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @param blob a Blob.
     * @return a collection of encoded request packets.
     */
    public static Array<byte[]> encodeBlobToPackets(@NonNull IBlob blob, final Integer id, final int sequence, final int packetOpCode, final int lastPacketOpCode) {
        // Defaults the packet size to 20 bytes, which leaves 17 data bytes with an id or 18
        // without.
        return encodeBlobToPackets(blob.getData(), id, sequence, packetOpCode, lastPacketOpCode, 20);
    }

    /**
     * @param blob a Blob.
     * @return a collection of encoded request packets.
     */
    public static Array<byte[]> encodeBlobToPackets(@NonNull IBlob blob, final Integer id, final int sequence, final int packetOpCode, final int lastPacketOpCode, final int maxPacketSize) {
        return encodeBlobToPackets(blob.getData(), id, sequence, packetOpCode, lastPacketOpCode, maxPacketSize);
    }

    /**
     * @return a collection of encoded request packets.
     */
    @NonNull
    public static Array<byte[]> encodeBlobToPackets(@NonNull byte[] blobData,
                                                    @Nullable Integer blobId, int sequence,
                                                    int packetOpCode, int lastPacketOpCode,
                                                    int maxPacketSize) {

        final Decoder d = new Decoder(blobData);

        // The header is the opcode byte plus the sequence byte, plus one id byte when an id is
        // given.
        final int headerLen = (blobId != null) ? 3 : 2;
        final int dataLen = maxPacketSize - headerLen;

        // A maxPacketSize of 3 with an id, or 2 without, leaves no room for data, so an empty list
        // is returned.
        if (dataLen <= 0) {
            L.e("encodeBlobToPackets invalid maxPacketSize=" + maxPacketSize, "headerLen=" + headerLen);
            return new Array<>();
        }

        final Array<byte[]> blobPackets = new Array<>();

        // Example: 40 bytes with no id and a size of 20 give chunks of 18, 18 and 4 bytes, and
        // only the third is tagged with lastPacketOpCode. Empty blobData produces no packets at
        // all.
        while (d.remaining() > 0) {
            int dataBytesToWrite = Math.min(dataLen, d.remaining());
            byte[] data = d.bytes(dataBytesToWrite);

            Encoder e = new Encoder();

            if (d.remaining() == 0) // last packet
                e.uint8(lastPacketOpCode);
            else
                e.uint8(packetOpCode);

            if (blobId != null)
                e.uint8(blobId);

            // Only the low 8 bits are written, so a start of 255 is followed by 0.
            e.uint8(sequence & 0xFF);
            sequence++;

            e.bytes(data);

            blobPackets.add(e.toByteArray());
        }

        return blobPackets;
    }

}
