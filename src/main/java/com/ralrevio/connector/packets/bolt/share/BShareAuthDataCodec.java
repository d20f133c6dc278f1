/*
 * Encodes and decodes the share-site authentication exchange. A request is a list of strings
 * joined by single spaces and ended with a zero byte. BlobUtils splits it into blob packets that
 * carry the site code as blob id. Each received fragment decodes into a ReqPart, and a reassembled
 * IBlob becomes a Req through decodeReq. The response is a short fixed message of site code,
 * sequence and auth result, handled by encodeRsp and decodeRsp. The decoders return null on an
 * invalid code or an exception.
 */
package com.ralrevio.connector.packets.bolt.share;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltShare;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

public class BShareAuthDataCodec {

    private static final Logger L = new Logger("BShareAuthDataPacket");

    /**
     * A decoded request: the site type plus the strings split from the blob text, read by
     * position.
     */
    public static class Req {

        @NonNull
        private final BoltShare.BShareSiteType siteType;

        @NonNull
        private final String[] strings;

        private Req(@NonNull BoltShare.BShareSiteType siteType, @NonNull String[] strings) {
            this.siteType = siteType;
            this.strings = strings;
        }

        @NonNull
        public BoltShare.BShareSiteType getSiteType() {
            return siteType;
        }

        /**
         * Falls back to def for an out-of-range index. With strings {"a","b"}, getString(5, "x")
         * returns "x".
         */
        @NonNull
        public String getString(int index, @NonNull String def) {
            String value = getString(index);
            return (value != null) ? value : def;
        }

        @Nullable
        public String getString(int index) {
            if ((index >= 0) && (index < strings.length)) {
                return strings[index];
            } else {
                return null;
            }
        }

        public int getStringCount() {
            return strings.length;
        }

        @Override
        public String toString() {
            return "BShareAuthDataPacket.Req [siteType=" + siteType + "]";
        }
    }

    public static class Rsp extends BSharePacket {

        @NonNull
        private final BoltShare.BAuthResult result;

        @NonNull
        private final BoltShare.BShareSiteType siteType;

        /**
         * The value carried between the site code and the result on the wire; decodeRsp accepts
         * whatever value it reads.
         */
        private final int sequence;

        private Rsp(@NonNull BoltShare.BShareSiteType siteType, int sequence, @NonNull BoltShare.BAuthResult result) {
            super(Packet.Type.BShareAuthDataPacket);
            this.siteType = siteType;
            this.sequence = sequence;
            this.result = result;
        }

        @NonNull
        public BoltShare.BAuthResult getResult() {
            return result;
        }

        @NonNull
        public BoltShare.BShareSiteType getSiteType() {
            return siteType;
        }

        @Override
        public String toString() {
            return "BShareAuthDataPacket.Rsp [siteType=" + siteType + ", result=" + result + "]";
        }

        public int getSequence() {
            return sequence;
        }
    }

    /**
     * Wraps one decoded blob fragment and adds the site type taken from its blob id. Every
     * IBlobPacket method delegates to the wrapped packet.
     */
    public static class ReqPart implements IBlobPacket {

        @NonNull
        private final BoltShare.BShareSiteType bsst;

        @NonNull
        private final IBlobPacket blobPacket;

        public ReqPart(@NonNull BoltShare.BShareSiteType bsst, @NonNull IBlobPacket blobPacket) {
            this.bsst = bsst;
            this.blobPacket = blobPacket;
        }

        @NonNull
        public BoltShare.BShareSiteType getShareSiteType() {
            return bsst;
        }

        @Override
        @NonNull
        public byte[] getData() {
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
        public Integer getBlobId() {
            return blobPacket.getBlobId();
        }
    }

    /**
     * Joins strings on encode and splits them on decode, so no request string may contain it.
     */
    private static final String STRING_DELIM_CHAR = " ";

    @Nullable
    public static Req decodeReq(@NonNull IBlob blob) {
        // The blob id holds the site code. Without it the site cannot be known, so the request is
        // rejected.
        Integer bsstCode = blob.getBlobId();
        if (bsstCode == null) {
            L.e("decodeReq missing ID");
            return null;
        }

        BoltShare.BShareSiteType bsst = BoltShare.BShareSiteType.fromCode(bsstCode);
        if (bsst == null) {
            L.e("decodeReq invalid bsstCode", bsstCode);
            return null;
        }

        // Both directions use the platform default charset, matching getBytes in encodeReqParts.
        // split drops trailing empty strings, and empty data gives a single empty string.
        String stringData = new String(blob.getData());
        String[] strings = stringData.split(STRING_DELIM_CHAR);

        return new Req(bsst, strings);
    }

    @Nullable
    public static ReqPart decodeReqPart(@NonNull Decoder d) {
        try {
            final IBlobPacket blobPacket;
            final BoltShare.BShareSiteType bsst;

            // A null result means BlobUtils could not parse the fragment.
            blobPacket = BlobUtils.decodeNullTerminatedPacket(d, true);
            if (blobPacket == null) {
                L.e("decodeReqPart decodeNullTerminatedPacket FAILED");
                return null;
            }

            Integer bsstCode = blobPacket.getBlobId();
            if (bsstCode == null) {
                L.e("decodeReqPart missing ID");
                return null;
            }

            bsst = BoltShare.BShareSiteType.fromCode(bsstCode);
            if (bsst == null) {
                L.e("decodeReqPart invalid bsstCode", bsstCode);
                return null;
            }

            return new ReqPart(bsst, blobPacket);
        } catch (Exception e) {
            L.e("decodeReqPart Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder d) {
        try {
            final BoltShare.BShareSiteType siteType;
            final BoltShare.BAuthResult authResult;

            // Reads the site code, sequence and result in the order encodeRsp writes them after
            // the opcode, which the caller must already have consumed.
            int siteTypeCode = d.uint8();
            siteType = BoltShare.BShareSiteType.fromCode(siteTypeCode);
            if (siteType == null) {
                L.e("decodeRsp invalid siteTypeCode", siteTypeCode);
                return null;
            }

            int sequence = d.uint8();

            int authResultCode = d.uint8();
            authResult = BoltShare.BAuthResult.fromCode(authResultCode);
            if (authResult == null) {
                L.e("decodeRsp invalid authResultCode", authResultCode);
                return null;
            }

            return new Rsp(siteType, sequence, authResult);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("unused")
    @Nullable
    public static Array<byte[]> encodeReqParts(@NonNull BoltShare.BShareSiteType siteType, @NonNull String[] strings, int maxPacketSize) {

        // Each string gets a trailing space, and trim removes the last one. For example,
        // {"user","pass"} builds "user pass " and then "user pass". An empty array leaves an empty
        // string, so the data is only the zero terminator.
        String concatStrings = "";
        for (String string : strings) {
            // Refused because a space inside a string would split it into two strings on decode.
            if (string.contains(STRING_DELIM_CHAR)) {
                Logger.assert_("encodeReqParts delimiter found in input!");
                return null;
            }

            // Empty entries are refused, so every encoded string is non-empty and separated from
            // the next by exactly one space.
            if (string.isEmpty()) {
                Logger.assert_("encodeReqParts empty string found in input!");
                return null;
            }

            concatStrings += string;
            concatStrings += STRING_DELIM_CHAR;
        }
        concatStrings = concatStrings.trim();

        Encoder e = new Encoder();
        e.bytes(concatStrings.getBytes());
        e.uint8(0); // terminator

        int id = siteType.getCode();
        int packetOpCode = BSharePacket.OpCode.AUTH_DATA.getCode();

        byte[] data = e.toByteArray();

        // The site code becomes the blob id, which decodeReq and decodeReqPart later map back to
        // the site type. AUTH_DATA is passed for both opcode arguments, and maxPacketSize is
        // passed through unchanged.
        return BlobUtils.encodeBlobToPackets(data, id, 0, packetOpCode, packetOpCode, maxPacketSize);
    }

    /**
     * The byte order is AUTH_DATA opcode, site code, sequence, then result code, mirroring
     * decodeRsp.
     */
    @SuppressWarnings("unused")
    public static byte[] encodeRsp(@NonNull BoltShare.BShareSiteType siteType, int sequence, @NonNull BoltShare.BAuthResult result) {
        Encoder e = new Encoder();
        e.uint8(BSharePacket.OpCode.AUTH_DATA.getCode());
        e.uint8(siteType.getCode());
        e.uint8(sequence);
        e.uint8(result.getCode());
        return e.toByteArray();
    }

}
