/*
 * Encodes and decodes the stop-transfer exchange for a workout. A request is the op code byte and
 * a 16-bit workout id. A response is the same bytes plus a one-byte result, and encodeRsp builds
 * it by appending that byte to the output of encodeReq. The decoders read fields in the order the
 * encoders write them after the op code, and return null on an unknown result code or any
 * exception. The class is abstract with a private constructor, so the nested Rsp is its only
 * concrete form.
 */
package com.ralrevio.connector.packets.bolt.workout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;
import com.ralrevio.connector.packets.Packet;

/**
 * BWorkoutStopTransferPacket
 */
public abstract class BWorkoutStopTransferPacket extends BWorkoutPacket {

    //
    // Static
    //

    @NonNull
    private static final Logger L = new Logger("BWorkoutStopTransferPacket");

    //
    // Req
    //

    @Nullable
    public static Integer decodeReq(@NonNull Decoder d) {
        try {
            // Returns the workout id boxed, or null if reading fails.
            return d.uint16();
        } catch (Exception e) {
            L.e("decodeReq Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] encodeReq(int workoutId) {
        Encoder e = new Encoder();
        e.uint8(OpCode.STOP_TRANSFER.getCode());
        e.uint16(workoutId);
        return e.toByteArray();
    }

    //
    // Rsp
    //

    public static class Rsp extends BWorkoutStopTransferPacket {

        final int workoutId;

        @NonNull
        final BoltWorkout.BStopTransferResult result;

        /**
         * Private, so Rsp objects are built only by decodeRsp after the result code is validated.
         */
        private Rsp(int workoutId, @NonNull BoltWorkout.BStopTransferResult result) {
            this.workoutId = workoutId;
            this.result = result;
        }

        @NonNull
        public BoltWorkout.BStopTransferResult getResult() {
            return result;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        @Override
        public String toString() {
            return "BWorkoutStopTransferPacket.Rsp [workoutId=" + workoutId + ", result=" + result + "]";
        }
    }

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder d) {
        try {
            int workoutId = d.uint16();
            int resultCode = d.uint8();
            BoltWorkout.BStopTransferResult result = BoltWorkout.BStopTransferResult.fromCode(resultCode);
            // A null from fromCode marks an unrecognized result, and the packet is rejected.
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

    public static byte[] encodeRsp(int workoutId, @NonNull BoltWorkout.BStopTransferResult result) {
        Encoder e = new Encoder();
        // Reusing encodeReq supplies the op code and workout id, so a response is exactly the
        // request bytes followed by the result code.
        e.bytes(encodeReq(workoutId));
        e.uint8(result.getCode());
        return e.toByteArray();
    }


    //
    // Instance
    //

    private BWorkoutStopTransferPacket() {
        super(Packet.Type.BWorkoutStopTransferPacket);
    }
}
