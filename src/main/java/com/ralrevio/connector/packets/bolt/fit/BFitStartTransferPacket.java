/*
 * Builds and parses the start-transfer exchange of a FIT file transfer. Req and Rsp are immutable
 * value packets that share the BFitStartTransferPacket type. The decode methods read the fields
 * that follow the opcode, while the encode methods write the opcode first and then the same
 * fields, so each encode and decode pair mirrors the other's layout apart from that leading byte.
 * A request carries a one-byte format, a two-byte workout id and a four-byte file offset; a
 * response adds a one-byte result code and a four-byte file size.
 */
package com.ralrevio.connector.packets.bolt.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltFit;
import com.ralrevio.connector.packets.Packet;

public abstract class BFitStartTransferPacket extends BFitPacket {

    public static class Req extends BFitStartTransferPacket {

        private final int workoutId;
        /**
         * Kept as a long because it is read as an unsigned 32-bit value, which can exceed the int
         * range.
         */
        private final long fileOffset;
        private final int format;

        private Req(int format, int workoutId, long fileOffset) {
            this.workoutId = workoutId;
            this.fileOffset = fileOffset;
            this.format = format;
        }

        public long getFileOffset() {
            return fileOffset;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        @Override
        public String toString() {
            return "BFitStartTransferPacket.Req [format=" + format + ", workoutId=" + workoutId + ", fileOffset=" + fileOffset + ']';
        }

    }

    public static class Rsp extends BFitStartTransferPacket {

        private final int workoutId;
        private final long fileOffset;
        private final int format;
        @NonNull
        private final BoltFit.BStartFitTransferResult result;
        private final long fileSize;

        private Rsp(int format, int workoutId, long fileOffset, @NonNull BoltFit.BStartFitTransferResult result, long fileSize) {
            this.workoutId = workoutId;
            this.fileOffset = fileOffset;
            this.format = format;
            this.result = result;
            this.fileSize = fileSize;
        }

        public long getFileOffset() {
            return fileOffset;
        }

        public long getFileSize() {
            return fileSize;
        }

        public @NonNull BoltFit.BStartFitTransferResult getResult() {
            return result;
        }

        public int getWorkoutId() {
            return workoutId;
        }
        

        @Override
        public String toString() {
            return "BFitStartTransferPacket.Rsp [format=" + format + ", workoutId=" + workoutId + ", fileOffset=" + fileOffset + ", " + "result=" + result + ']';
        }

    }

    @NonNull
    private static final Logger L = new Logger("BFitStartTransferPacket");

    /**
     * Private, so only classes nested in this file, Req and Rsp, can extend it.
     */
    private BFitStartTransferPacket() {
        super(Packet.Type.BFitStartTransferPacket);
    }

    @Nullable
    public static Req decodeReq(@NonNull Decoder d) {
        // Any exception raised while reading is logged and reported as null instead of
        // propagating.
        try {
            final int format = d.uint8();
            final int workoutId = d.uint16();
            final long fileOffset = d.uint32();

            return new Req(format, workoutId, fileOffset);
        } catch (Exception e) {
            L.e("decodeReq Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder d) {
        try {
            final int format = d.uint8();
            final int workoutId = d.uint16();
            final long fileOffset = d.uint32();
            final int resultCode = d.uint8();
            final long fileSize = d.uint32();

            // All five fields are read before the result code is checked; a code that
            // BStartFitTransferResult does not know makes the whole response null.
            BoltFit.BStartFitTransferResult result = BoltFit.BStartFitTransferResult.fromCode(resultCode);
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new Rsp(format, workoutId, fileOffset, result, fileSize);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Requests built here always carry format 0 because there is no format parameter; decodeReq
     * still reads whatever byte is present.
     */
    public static byte[] encodeReq(int workoutId, long fileOffset) {
        Encoder e = new Encoder();
        e.uint8(OpCode.START_TRANSFER.getCode());
        e.uint8(0); // format
        e.uint16(workoutId);
        e.uint32(fileOffset);
        return e.toByteArray();
    }

    /**
     * Field order must match decodeRsp after its opcode: format, workout id, offset, result code,
     * then size. The result is written as its code so that fromCode can recover it.
     */
    public static byte[] encodeRsp(int format, int workoutId, long fileOffset, @NonNull BoltFit.BStartFitTransferResult result, long fileSize) {
        Encoder e = new Encoder();
        e.uint8(OpCode.START_TRANSFER.getCode());
        e.uint8(format);
        e.uint16(workoutId);
        e.uint32(fileOffset);
        e.uint8(result.getCode());
        e.uint32(fileSize);
        return e.toByteArray();
    }
}
