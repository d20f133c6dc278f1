/*
 * Converts the get-workout-status and set-workout-status exchanges between byte arrays and
 * objects. Each encode method writes an op code byte from BWorkoutPacket.OpCode followed by
 * fixed-width fields. The decode methods read fields in the order the matching encoder writes them
 * after that op code. They log and return null for an unrecognized code or any exception, so
 * callers must check for null. A decoded get response wraps a BWorkoutStatusImplem in GetRsp, and
 * a decoded set response becomes a SetRsp holding SUCCESS or FAIL.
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
 * Decoding and encoding of BWorkoutStatus packets.
 *
 */
public abstract class BWorkoutStatusCodec {

    @NonNull
    private static final Logger L = new Logger("BGetWorkoutStatusPacket");

    @Nullable
    public static GetRsp decodeGetRsp(@NonNull Decoder d) {
        try {
            // Field order matches encodeGetRsp after its op code: a 16-bit workout number, then an
            // 8-bit state code.
            int latestWorkoutId = d.uint16();

            int stateCode = d.uint8();
            BoltWorkout.BWorkoutState state = BoltWorkout.BWorkoutState.fromCode(stateCode);
            // An unknown state code rejects the whole packet rather than building a status with a
            // null state, which keeps getWorkoutState non-null.
            if (state == null) {
                L.e("decodeRsp unrecognized stateCode", stateCode);
                return null;
            }

            Integer currentLapIndex = null;

            // The lap index is optional, so a payload that ends after the state byte, like the one
            // encodeGetRsp builds, decodes with a null lap index.
            if (d.remaining() > 0) {
                currentLapIndex = d.uint16();
                // 0xFFFF means no current lap, so a raw 65535 becomes null, while 0 to 65534 pass
                // through unchanged.
                currentLapIndex = currentLapIndex == 0xFFFF ? null : currentLapIndex;
            }

            BWorkoutStatusImplem workoutStatus = new BWorkoutStatusImplem(latestWorkoutId, state, currentLapIndex);
            return new GetRsp(workoutStatus);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Immutable holder for a decoded status; the lap index is null when the device sent none or
     * sent 0xFFFF.
     */
    public static class BWorkoutStatusImplem implements BoltWorkout.BWorkoutStatus {

        private final int latestWorkoutNum;

        @NonNull
        private final BoltWorkout.BWorkoutState workoutState;

        @Nullable
        private final Integer currentLapIndex;

        public BWorkoutStatusImplem(
                int latestWorkoutNum,
                @NonNull BoltWorkout.BWorkoutState workoutState,
                @Nullable Integer currentLapIndex) {
            this.latestWorkoutNum = latestWorkoutNum;
            this.workoutState = workoutState;
            this.currentLapIndex = currentLapIndex;
        }

        @Override
        public int getLatestWorkoutNum() {
            return latestWorkoutNum;
        }

        @Override
        @NonNull
        public BoltWorkout.BWorkoutState getWorkoutState() {
            return workoutState;
        }

        @Override
        @Nullable
        public Integer getCurrentLapIndex() {
            return currentLapIndex;
        }

        @Override
        public String toString() {
            return "BWorkoutStatusImplem [latestWorkoutNum=" + latestWorkoutNum + " " + workoutState + " lap=" + currentLapIndex + ']';
        }
    }

    /**
     * Packet form of a get response: it carries the BGetWorkoutStatusPacket type and forwards
     * every BWorkoutStatus getter to the wrapped status, so it can be passed straight to code that
     * expects a status.
     */
    public static class GetRsp extends BWorkoutPacket implements BoltWorkout.BWorkoutStatus {

        @NonNull
        private final BoltWorkout.BWorkoutStatus workoutStatus;

        public GetRsp(@NonNull BoltWorkout.BWorkoutStatus workoutStatus) {
            super(Packet.Type.BGetWorkoutStatusPacket);
            this.workoutStatus = workoutStatus;
        }

        //
        // BWorkoutStatus implementation - delegated
        //
        @Override
        public int getLatestWorkoutNum() {
            return workoutStatus.getLatestWorkoutNum();
        }

        @Override
        @NonNull
        public BoltWorkout.BWorkoutState getWorkoutState() {
            return workoutStatus.getWorkoutState();
        }

        @Override
        @Nullable
        public Integer getCurrentLapIndex() {
            return workoutStatus.getCurrentLapIndex();
        }

        @Override
        public String toString() {
            return "BWorkoutStatusCodec.GetRsp [" + workoutStatus + ']';
        }
    }

    @Nullable
    public static SetRsp decodeSetRsp(@NonNull Decoder d) {
        try {
            int resultCode = d.uint8();
            BoltWorkout.BSetWorkoutStatusResult result = null;
            // Only 0x00 and 0x01 are defined, matching what encodeSetRsp writes; any other value
            // leaves result null and the packet is rejected.
            switch (resultCode) {
                case 0x00:
                    result = BoltWorkout.BSetWorkoutStatusResult.SUCCESS;
                    break;
                case 0x01:
                    result = BoltWorkout.BSetWorkoutStatusResult.FAIL;
                    break;
            }
            if (result == null) {
                L.e("decodeSetRsp invalid resultCode", resultCode);
                return null;
            }
            return new SetRsp(result);
        } catch (Exception e) {
            L.e("decodeSetRsp Exception", e);
            return null;
        }
    }

    public static class SetRsp extends BWorkoutPacket {

        @NonNull
        private final BoltWorkout.BSetWorkoutStatusResult rspCode;

        /**
         * Private, so instances come only from decodeSetRsp after the result code is checked.
         */
        private SetRsp(@NonNull BoltWorkout.BSetWorkoutStatusResult rspCode) {
            super(Packet.Type.BSetWorkoutStatusPacket);
            this.rspCode = rspCode;
        }

        @NonNull
        public BoltWorkout.BSetWorkoutStatusResult getResult() {
            return rspCode;
        }

        @Override
        public String toString() {
            return "BWorkoutStatusCodec.SetRsp [" + rspCode + ']';
        }
    }

    public static byte[] encodeGetReq() {
        Encoder e = new Encoder();
        // A get request is just the op code byte, with no payload.
        e.uint8(BWorkoutPacket.OpCode.GET_WORKOUT_STATUS.getCode());
        return e.toByteArray();
    }

    @NonNull
    public static byte[] encodeGetRsp(@NonNull final BoltWorkout.BWorkoutStatus workoutStatus) {
        Encoder e = new Encoder();
        e.uint8(BWorkoutPacket.OpCode.GET_WORKOUT_STATUS.getCode());
        e.uint16(workoutStatus.getLatestWorkoutNum());
        e.uint8(workoutStatus.getWorkoutState().getCode());

        return e.toByteArray();
    }

    @NonNull
    public static byte[] encodeSetReq(@NonNull final BoltWorkout.BWorkoutStatus workoutState) {
        int latestWorkoutNum = workoutState.getLatestWorkoutNum();
        // The number must fit the 16-bit field, so out-of-range values are logged and clamped: -3
        // is sent as 0 and 70000 as 0xFFFF (65535).
        if (latestWorkoutNum < 0) {
            L.es("encodeSetReq invalid latestWorkoutNum", latestWorkoutNum, "in", workoutState);
            latestWorkoutNum = 0;
        } else if (latestWorkoutNum > 0xFFFF) {
            L.es("encodeSetReq invalid latestWorkoutNum", latestWorkoutNum, "in", workoutState);
            latestWorkoutNum = 0xFFFF;
        }
        Encoder e = new Encoder();
        e.uint8(BWorkoutPacket.OpCode.SET_WORKOUT_STATUS.getCode());
        e.uint16(latestWorkoutNum);
        e.uint8(workoutState.getWorkoutState().getCode());
        return e.toByteArray();
    }

    public static byte[] encodeSetRsp(boolean success) {
        Encoder e = new Encoder();
        e.uint8(BWorkoutPacket.OpCode.SET_WORKOUT_STATUS.getCode());
        // Inverted mapping: true is sent as 0x00 and false as 0x01, the codes decodeSetRsp turns
        // into SUCCESS and FAIL.
        e.uint8(success ? 0x00 : 0x01);
        return e.toByteArray();
    }
}
