/*
 * Builds and parses the stop-transfer exchange for a FIT workout. A request holds only the
 * two-byte workout id; a response adds a one-byte result code mapped to BStopFitTransferResult.
 * The encoders put the STOP_TRANSFER opcode first, while the decoders start after it, because
 * BFitPacket.create has already consumed it.
 */
package com.ralrevio.connector.packets.bolt.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltFit;
import com.ralrevio.connector.packets.Packet;

public abstract class BFitStopTransferPacket extends BFitPacket {

    public static class Req extends BFitStopTransferPacket {

        /**
         * Package-private rather than private, so other classes in this package can read it
         * directly as well as through the getter.
         */
        final int workoutId;

        private Req(int workoutId) {
            this.workoutId = workoutId;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        @Override
        public String toString() {
            return "BFitStopTransferPacket.Req [workoutId=" + workoutId + "]";
        }

    }

    public static class Rsp extends BFitStopTransferPacket {

        final int workoutId;
        @NonNull
        final BoltFit.BStopFitTransferResult result;

        private Rsp(int workoutId, @NonNull BoltFit.BStopFitTransferResult result) {
            this.workoutId = workoutId;
            this.result = result;
        }

        public @NonNull BoltFit.BStopFitTransferResult getResult() {
            return result;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        @Override
        public String toString() {
            return "BFitStopTransferPacket.Rsp [workoutId=" + workoutId + ", result=" + result + "]";
        }

    }

    @NonNull
    private static final Logger L = new Logger("BFitStopTransferPacket");

    /**
     * Private, so only the nested Req and Rsp can extend it; both share the BFitStopTransferPacket
     * type.
     */
    private BFitStopTransferPacket() {
        super(Packet.Type.BFitStopTransferPacket);
    }

    @Nullable
    public static Req decodeReq(@NonNull Decoder d) {
        // Failures while reading are logged and yield null rather than an exception.
        try {
            final int workoutId = d.uint16();

            return new Req(workoutId);

        } catch (Exception e) {
            L.e("decodeReq Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder d) {
        try {
            final int workoutId = d.uint16();
            final int resultCode = d.uint8();

            // An unknown result code rejects the whole response with null instead of keeping a
            // partial packet.
            BoltFit.BStopFitTransferResult result = BoltFit.BStopFitTransferResult.fromCode(resultCode);
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new Rsp(workoutId, result);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Produces three bytes, the opcode and then the two-byte workout id, which decodeReq reads
     * back once the opcode has been stripped.
     */
    public static byte[] encodeReq(int workoutId) {
        Encoder e = new Encoder();
        e.uint8(OpCode.STOP_TRANSFER.getCode());
        e.uint16(workoutId);
        return e.toByteArray();
    }

    /**
     * Same layout as the request plus the result's code, in the order decodeRsp reads it.
     */
    public static byte[] encodeRsp(int workoutId, @NonNull BoltFit.BStopFitTransferResult result) {
        Encoder e = new Encoder();
        e.uint8(OpCode.STOP_TRANSFER.getCode());
        e.uint16(workoutId);
        e.uint8(result.getCode());
        return e.toByteArray();
    }
}
