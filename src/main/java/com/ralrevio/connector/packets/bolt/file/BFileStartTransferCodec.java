/*
 * Encodes and decodes the request and response that start a file transfer or deletion. A request
 * carries an operation, a zip choice, a server path and a 32-bit byte offset; encodeReqParts
 * writes it and splits it into START_FILE_TRANSFER_REQ packets ending with the _LAST code, and
 * decodeReq reads the joined bytes back. A response is a standard blob response whose custom
 * bytes, built by encodeRspExtras, hold the flags, a result code and a size. Both directions share
 * one flag byte, produced by encodeFlags and read by decodeFlags_operation and decodeFlags_zip.
 */
package com.ralrevio.connector.packets.bolt.file;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

import java.util.List;

public class BFileStartTransferCodec {

    @NonNull
    private static final Logger L = new Logger("BFileStartTransferCodec");

    public enum BFileOperation {
        NONE, PUSH, PULL, DELETE
    }

    /**
     * Outcome codes for a start-transfer response. Only SUCCESS counts as success().
     */
    public enum BFileStartTransferResult {

        SUCCESS(0x00),
        FILE_NOT_FOUND(0x01),
        BUSY(0x02),
        INVALID_OFFSET(0x03),
        FILE_ACCESS_ERROR(0x04),
        OFFSET_AT_END(0x05),
        INVALID_FILE_REQ(0x06),
        COMPRESSION_FAILED(0x07),
        UNSPECIFIED_ERROR(0x08),

        ;

        @NonNull
        public static final BFileStartTransferResult[] VALUES = BFileStartTransferResult.values();

        @NonNull
        private static SparseArray<BFileStartTransferResult> CODE_LOOKUP = new SparseArray<>();

        private final int code;

        BFileStartTransferResult(int code) {
            this.code = code;
        }

        static {
            // Duplicate codes abort class initialisation with an AssertionError that names the
            // repeated code.
            for (BFileStartTransferResult val : VALUES) {
                if (CODE_LOOKUP.indexOfKey(val.code) >= 0) {
                    throw new AssertionError("Non unique code " + val.code);
                }

                CODE_LOOKUP.put(val.code, val);
            }
        }

        public int getCode() {
            return code;
        }

        public boolean success() {
            return this == BFileStartTransferResult.SUCCESS;
        }

        /**
         * Any code missing from the table maps to UNSPECIFIED_ERROR instead of null; for example
         * 0x09 decodes as UNSPECIFIED_ERROR.
         */
        @NonNull
        public static BFileStartTransferResult fromCode(int code) {
            BFileStartTransferResult result = CODE_LOOKUP.get(code);
            return (result != null) ? result : UNSPECIFIED_ERROR;
        }
    }

    /**
     * Decoded start-transfer request. offset is where the transfer begins within the file at
     * serverPath.
     */
    public static class Req extends BFilePacket {

        @NonNull
        private final String serverPath;

        @NonNull
        private final BFileOperation operation;

        private final boolean zip;

        private final long offset;

        public Req(@NonNull String serverPath,
                   @NonNull BFileOperation operation,
                   boolean zip,
                   long offset) {
            super(Packet.Type.BFileStartTransferReqPart);
            this.serverPath = serverPath;
            this.zip = zip;
            this.offset = offset;
            this.operation = operation;
        }

        public long getOffset() {
            return offset;
        }

        public @NonNull
        String getServerPath() {
            return serverPath;
        }

        public @NonNull
        BFileOperation getFileOperation() {
            return operation;
        }

        @Override
        public String toString() {
            return "BFileStartTransferCodec.Req [" + operation + " " + serverPath + " offset=" + offset + ']';
        }

        public boolean zip() {
            return zip;
        }
    }

    /**
     * Decoded start-transfer response. result is null, size is 0 and operation is NONE when the
     * blob response carried no custom bytes, so callers must check for a null result before using
     * it.
     */
    public static class Rsp extends BFilePacket {

        @NonNull
        private final StdBlobRsp stdBlobRsp;

        @Nullable
        private final BFileStartTransferResult result;

        private final long size;

        private final boolean zip;

        private final BFileOperation operation;

        public Rsp(@NonNull StdBlobRsp stdBlobRsp,
                   @Nullable BFileStartTransferResult result,
                   long size,
                   @NonNull BFileOperation operation,
                   boolean zip) {
            super(Packet.Type.BFileStartTransferRsp);
            this.stdBlobRsp = stdBlobRsp;
            this.result = result;
            this.size = size;
            this.operation = operation;
            this.zip = zip;
        }

        public @Nullable
        BFileStartTransferResult getResult() {
            return result;
        }

        public long getSize() {
            return size;
        }

        public @NonNull
        StdBlobRsp getStdBlobRsp() {
            return stdBlobRsp;
        }

        /**
         * True only for PULL; DELETE, PUSH and NONE all give false.
         */
        public boolean isPull() {
            return operation == BFileOperation.PULL;
        }

        @Override
        public String toString() {
            return "BFileStartTransferCodec.Rsp [" + stdBlobRsp + " result=" + result + " size=" + size + " zip=" + zip + ']';
        }

        public boolean zip() {
            return zip;
        }
    }

    //
    // Decode
    //

    @Nullable
    public static Req decodeReq(@NonNull byte[] data) {
        try {
            Decoder d = new Decoder(data);
            d.format(0);
            int flags = d.uint8();
            String path = d.stringWithNull();
            long offset = d.uint32();

            BFileOperation operation = decodeFlags_operation(flags);
            boolean zip = decodeFlags_zip(flags);

            return new Req(path, operation, zip, offset);
        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder d1) {
        try {
            // The standard blob response is decoded first, and the custom bytes inside it carry
            // the transfer-specific fields.
            StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(d1);
            if (stdBlobRsp == null) {
                L.e("decodeRsp decodeStdBlobRsp FAILED");
                return null;
            }

            byte[] customBytes = stdBlobRsp.getCustomBytes();

            // Empty custom bytes mean there are no transfer fields to read.
            if (customBytes.length == 0) {
                return new Rsp(stdBlobRsp, null, 0, BFileOperation.NONE, false);
            } else {
                Decoder d2 = new Decoder(customBytes);
                d2.format(0);
                // Custom-byte layout: format, flags, a one-byte result code, then a 32-bit size,
                // which matches encodeRspExtras.
                int flags = d2.uint8();
                int resultCode = d2.uint8();
                long size = d2.uint32();

                BFileOperation operation = decodeFlags_operation(flags);
                boolean zip = decodeFlags_zip(flags);
                BFileStartTransferResult result = BFileStartTransferResult.fromCode(resultCode);

                return new Rsp(stdBlobRsp, result, size, operation, zip);
            }
        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    //
    // Encode
    //

    public static List<byte[]> encodeReqParts(int requestId, @NonNull String path, long offset,
                                              @NonNull BFileOperation operation, boolean zip,
                                              int maxPacketSize) {

        Encoder e = new Encoder();
        e.format(0);
        e.uint8(encodeFlags(operation, zip));
        e.stringWithNull(path);
        e.uint32(offset);

        int opCode = BFilePacket.OpCode.START_FILE_TRANSFER_REQ.getCode();
        int opCodeLast = BFilePacket.OpCode.START_FILE_TRANSFER_REQ_LAST.getCode();

        return BlobUtils.encodeBlobToPackets(e.toByteArray(), requestId, 0, opCode, opCodeLast, maxPacketSize);
    }

    /**
     * Builds the custom bytes that decodeRsp reads out of a standard blob response.
     */
    public static byte[] encodeRspExtras(@NonNull BFileStartTransferResult result,
                                         @NonNull BFileOperation operation,
                                         long size,
                                         boolean zip) {

        Encoder e = new Encoder();
        e.format(0);
        e.uint8(encodeFlags(operation, zip));
        e.uint8(result.getCode());
        e.uint32(size);

        return e.toByteArray();
    }

    //
    // Flag helpers
    //

    @NonNull
    private static BFileOperation decodeFlags_operation(int flags) {
        // Bit 0 with bit 2 means DELETE, bit 0 alone means PULL, and anything else means PUSH.
        // NONE is therefore never decoded, and a flag byte with only bit 2 set reads as PUSH.
        if (Decode.bit(flags, 0) && Decode.bit(flags, 2))
            return BFileOperation.DELETE;
        else if (Decode.bit(flags, 0))
            return BFileOperation.PULL;
        else
            return BFileOperation.PUSH;
    }

    private static boolean decodeFlags_zip(int flags) {
        return Decode.bit(flags, 1);
    }

    /**
     * Bit 0 is set for PULL or DELETE, bit 1 for zip and bit 2 for DELETE only; for example DELETE
     * with zip gives 0x07 and PULL without zip gives 0x01. NONE and PUSH both encode to 0, which
     * decodes as PUSH.
     */
    private static int encodeFlags(@NonNull BFileOperation operation, boolean zip) {
        int flags = 0;

        flags = Encode.bit(flags, 0, (operation == BFileOperation.PULL || operation == BFileOperation.DELETE));
        flags = Encode.bit(flags, 1, zip);
        flags = Encode.bit(flags, 2, (operation == BFileOperation.DELETE));

        return flags;
    }
}
