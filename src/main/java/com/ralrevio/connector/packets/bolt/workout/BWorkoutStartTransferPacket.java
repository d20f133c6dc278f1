/*
 * Builds and parses the start-transfer exchange for a stored workout. The request names a workout
 * id and a start time and asks for a data format. The response adds a sampling period, a result
 * code and the format that will be used. The decoders expect the opcode byte to be already
 * consumed, while both encoders write it first. isCompressed on either side treats format 3 and
 * above as compressed.
 */
package com.ralrevio.connector.packets.bolt.workout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout.BStartTransferResult;
import com.ralrevio.connector.packets.Packet;

/**
 * Workout start transfer request/response packet.
 */
public abstract class BWorkoutStartTransferPacket extends BWorkoutPacket {

    /**
     * Parsed request. In this code it is produced only by decodeReq.
     */
    public static class Req extends BWorkoutStartTransferPacket {

        private final int workoutId;

        private final long relTimeMs;

        private final int format;

        private Req(int workoutId, long relTimeMs, int format) {
            this.workoutId = workoutId;
            this.relTimeMs = relTimeMs;
            this.format = format;
        }

        public long getRelTimeMs() {
            return relTimeMs;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        @Override
        public String toString() {
            return "BWorkoutStartTransferPacket.Req [" + "workoutId=" + workoutId+ ", relTimeMs=" + relTimeMs + " format="
					+ format + "]";
        }

		/**
		 * Format 3 or higher counts as compressed, so a request that carries 2 reads as
		 * uncompressed.
		 */
		public boolean isCompressed() {
            return format >= 3;
		}
    }

    public static class Rsp extends BWorkoutStartTransferPacket {

        private final int workoutId;

        private final long relTimeMs;

        /**
         * Seconds between consecutive samples. It is read from one byte, so it ranges from 0 to
         * 255.
         */
        private final int samplingPeriodSec;
        
		private final int format;

        @NonNull
        final BStartTransferResult result;

        private Rsp(int workoutId, long relTimeMs, int samplingPeriodSec, int format, @NonNull BStartTransferResult result) {
            this.workoutId = workoutId;
            this.relTimeMs = relTimeMs;
            this.samplingPeriodSec = samplingPeriodSec;
            this.format = format;
            this.result = result;
        }

        public long getRelTimeMs() {
            return relTimeMs;
        }

        @NonNull
        public BStartTransferResult getResult() {
            return result;
        }

        public int getSamplingPeriodSec() {
            return samplingPeriodSec;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        public boolean isCompressed() {
            return format >= 3;
        }

        @Override
        public String toString() {
            return "BWorkoutStartTransferPacket.Rsp ["
                    + "workoutId=" + workoutId
                    + ", relTimeMs=" + relTimeMs
                    + " format=" + format
                    + ", result=" + result
                    + "]";
        }
    }

    private static final Logger L = new Logger("BWorkoutStartTransferPacket");

    /**
     * Private, so the nested Req and Rsp are the only possible instances.
     */
    private BWorkoutStartTransferPacket() {
        super(Packet.Type.BWorkoutStartTransferPacket);
    }

    @Nullable
    public static Req decodeReq(@NonNull Decoder decoder) {
        try {
            final int workoutId = decoder.uint16();
            final long relTimeMs = decoder.uint32();

            // Skips the byte that encodeReq fills with 1; the request keeps no value for it.
            decoder.uint8(); // ignore

            final int format = decoder.uint8();

            return new Req(workoutId, relTimeMs, format);
        } catch (Exception e) {
            L.e("decodeReq Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * After the opcode, reads a uint16 workout id, a uint32 start time, a one-byte sampling
     * period, a one-byte result code and an optional format byte. An unknown result code or any
     * read exception gives null.
     */
    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder decoder) {
        try {
            final int workoutId = decoder.uint16();
            final long relTimeMs = decoder.uint32();
            final int samplingPeriodSec = decoder.uint8();
            final int resultCode = decoder.uint8();
            final BStartTransferResult result = BStartTransferResult.fromCode(resultCode);
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

			final int format;
			// A response that ends after the result code is taken as format 2, so isCompressed is
			// false for such a 9-byte message.
			if (decoder.remaining() > 0) {
				format = decoder.uint8();
			} else {
				format = 2;
			}

            return new Rsp(workoutId, relTimeMs, samplingPeriodSec, format, result);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Yields 9 bytes: opcode, id, time, the fixed byte and format 3. Every request built here
     * therefore asks for compressed samples.
     */
    @NonNull
    public static byte[] encodeReq(int workoutId, long relTimeMs) {
        final Encoder encoder = new Encoder();
        encoder.uint8(OpCode.START_TRANSFER.getCode());
        encoder.uint16(workoutId);
        encoder.uint32(relTimeMs);
        // This byte sits where decodeRsp reads the sampling period and where decodeReq skips a
        // byte.
        encoder.uint8(1);
        encoder.uint8(3); // format - 2 = not compressed, 3 = compressed
        return encoder.toByteArray();
    }

    /**
     * Yields 10 bytes, one more than encodeReq, because the result code sits between the fixed
     * byte and the format. decodeRsp reads this layout and takes the fixed 1 as a one-second
     * sampling period.
     */
    @NonNull
    public static byte[] encodeRsp(int workoutId, long relTimeMs, boolean compressed, @NonNull BStartTransferResult result) {
        final Encoder encoder = new Encoder();
        encoder.uint8(OpCode.START_TRANSFER.getCode());
        encoder.uint16(workoutId);
        encoder.uint32(relTimeMs);
        encoder.uint8(1);
        encoder.uint8(result.getCode());
        encoder.uint8(compressed ? 3 : 2); // format - 2 = not compressed, 3 = compressed
        return encoder.toByteArray();
    }
}
