/*
 * Sends CruxBoltPrefs as a series of blob parts, and reads back both the parts and the per-part
 * acknowledgements. encodeCruxBoltPrefsParts serializes the prefs and hands the bytes to BlobUtils
 * with the SEND_CRUX_BOLT_PREFS_V2 and SEND_CRUX_BOLT_PREFS_V2_LAST opcodes.
 * decodeSendCruxBoltPrefsPacketReq wraps a decoded part in BlobPart, which forwards every
 * IBlobPacket call to the wrapped packet. BlobPart and BlobRsp both report the CruxBoltPrefsPacket
 * type, so callers tell them apart by class. Decode and encode failures are logged and returned as
 * null.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;

/**
 * Encode CruxBoltPrefs as SEND_CRUX_BOLT_PREFS_V2 blob parts.
 * Decode a prefs blob part and its response.
 */
public class CruxBoltPrefsCodec {

    private static final @NonNull Logger L = new Logger("CruxBoltPrefsCodec");

    /**
     * Its toString shows only the sequence and not the data, unlike ReqPart in the route-info
     * codec.
     */
    public static class BlobPart extends BCfgPacket implements IBlobPacket {

        private final @NonNull IBlobPacket blobPacket;

        public BlobPart(@NonNull IBlobPacket blobPacket) {
            super(Packet.Type.CruxBoltPrefsPacket);
            this.blobPacket = blobPacket;
        }

        @Override
        public Integer getBlobId() {
            return blobPacket.getBlobId();
        }

        @Override
        public @NonNull byte[] getData() {
            return blobPacket.getData();
        }

        @Override
        public int getSequence() {
            return blobPacket.getSequence();
        }

        @Override
        public boolean isLast() {
            return blobPacket.isLast();
        }

        @Override
        public String toString() {
            return "CruxBoltPrefsCodec.BlobPart [" + getSequence() + "]";
        }
    }

    /**
     * The acknowledgement for one part, giving the request id, the part's sequence and the
     * standard result code.
     */
    public static class BlobRsp extends BCfgPacket {

        private final int requestId;
        private final int sequence;
        private final @NonNull StdBlobResultCode result;

        BlobRsp(int requestId, int sequence, @NonNull StdBlobResultCode result) {
            super(Packet.Type.CruxBoltPrefsPacket);
            this.requestId = requestId;
            this.sequence = sequence;
            this.result = result;
        }

        public int getRequestId() {
            return requestId;
        }

        public @NonNull StdBlobResultCode getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "CruxBoltPrefsCodec.BlobRsp [reqId=" + requestId + " " + result + " seq=" + sequence + "]";
        }
    }

    /**
     * Reads three uint8 fields in this order: request id, sequence, result code. A code that
     * StdBlobResultCode.fromCode does not recognize, or any exception while reading, gives null.
     */
    public static @Nullable BlobRsp decodeSendCfgSetPacketRsp(@NonNull Decoder d) {
        try {
            int requestId = d.uint8();
            int sequence = d.uint8();
            int resultCode = d.uint8();

            StdBlobResultCode result = StdBlobResultCode.fromCode(resultCode);
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new BlobRsp(requestId, sequence, result);

        } catch (Exception ex) {
            L.e("decodeRsp Exception", ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    public static @Nullable BlobPart decodeSendCruxBoltPrefsPacketReq(@NonNull Decoder d, boolean isLast) {
        IBlobPacket p = BlobUtils.decodePacketFromRaw(d, true, isLast);
        if (p == null) {
            L.e("decodeSendCruxBoltPrefsPacketReq decodePacketFromRaw FAILED");
            return null;
        }

        return new BlobPart(p);
    }

    /**
     * Returns null when the prefs fail to encode. Otherwise it returns the parts that
     * BlobUtils.encodeBlobToPackets produces for maxPacketSize, each as a byte array.
     */
    public static @Nullable Array<byte[]> encodeCruxBoltPrefsParts(int requestId, @NonNull CruxBoltPrefs cruxBoltPrefs, int maxPacketSize) {
        byte[] data = cruxBoltPrefs.encode();
        if (data == null) {
            L.e("encodeCruxBoltPrefsParts encode FAILED");
            return null;
        }

        int packetOpCode = BCfgPacket.OpCode.SEND_CRUX_BOLT_PREFS_V2.getCode();
        int lastPacketOpCode = BCfgPacket.OpCode.SEND_CRUX_BOLT_PREFS_V2_LAST.getCode();

        return BlobUtils.encodeBlobToPackets(data, requestId, 0, packetOpCode, lastPacketOpCode, maxPacketSize);
    }
}
