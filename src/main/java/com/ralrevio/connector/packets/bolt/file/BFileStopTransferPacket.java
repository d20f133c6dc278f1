/*
 * Encodes and decodes the packets that stop a file transfer, identified by a one-byte request id;
 * the response also carries a one-byte result code. The encoders write the STOP_FILE_TRANSFER op
 * code first, then the format byte and the fields. The decoders start at the format byte and
 * expect the op code to be already consumed, as BFilePacket.create does before it calls decodeRsp.
 */
package com.ralrevio.connector.packets.bolt.file;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltFile;
import com.ralrevio.connector.packets.Packet;

public class BFileStopTransferPacket extends BFilePacket {

    @NonNull
    private static final Logger L = new Logger("BFileStopTransferPacket");

    /**
     * Stop request, which carries only the request id of the transfer to stop.
     */
    public static class Req extends BFileStopTransferPacket {

        public Req(int requestId) {
            super(requestId);
        }

        @Override
        public String toString() {
            return "BFileStopTransferPacket.Req [" + getRequestId() + ']';
        }
    }

    /**
     * Stop response, which pairs the request id with the decoded result.
     */
    public static class Rsp extends BFileStopTransferPacket {

        @NonNull
        private final BoltFile.BoltFileStopFileTransferResult result;

        public Rsp(int requestId, @NonNull BoltFile.BoltFileStopFileTransferResult result) {
            super(requestId);
            this.result = result;
        }

        public @NonNull
        BoltFile.BoltFileStopFileTransferResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BFileStopTransferPacket.Rsp [" + getRequestId() + ' ' + result + ']';
        }
    }

    /**
     * Read from a single byte on decode, so decoded ids are always in 0 to 255.
     */
    private final int requestId;

    /**
     * The private constructor means only the nested Req and Rsp classes can create instances.
     */
    private BFileStopTransferPacket(int requestId) {
        super(Packet.Type.BFileStopTransfer);
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }

    //
    // Decode
    //

    @Nullable
    public static Req decodeReq(@NonNull Decoder d) {
        try {
            d.format(0);
            int requestId = d.uint8();
            return new Req(requestId);
        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder d) {
        try {
            d.format(0);
            int requestId = d.uint8();
            int resultCode = d.uint8();

            // A result code with no matching result gives null after logging, rather than a
            // response with an unknown result.
            BoltFile.BoltFileStopFileTransferResult result = BoltFile.BoltFileStopFileTransferResult.fromCode(resultCode);
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new Rsp(requestId, result);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    //
    // Encode
    //

    public static byte[] encodeReq(int requestId) {
        Encoder e = new Encoder();

        e.uint8(OpCode.STOP_FILE_TRANSFER.getCode());

        e.format(0);
        e.uint8(requestId);

        return e.toByteArray();
    }

    /**
     * Writes the same layout that decodeRsp reads, with the op code byte in front.
     */
    public static byte[] encodeRsp(int requestId, @NonNull BoltFile.BoltFileStopFileTransferResult result) {
        Encoder e = new Encoder();

        e.uint8(OpCode.STOP_FILE_TRANSFER.getCode());

        e.format(0);
        e.uint8(requestId);
        e.uint8(result.getCode());

        return e.toByteArray();
    }

}
