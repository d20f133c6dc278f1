/*
 * Requests and returns one summary value for a workout, or for one lap or one interval of it. A
 * request is the opcode, the workout id (2 bytes), the data type and averaging codes (1 byte
 * each), and the lap and interval indexes (2 bytes each, with 0xFFFF meaning absent). A response
 * repeats those bytes and may append the value. decodeReq and decodeRsp start after the opcode
 * while encodeReq and encodeRsp write it, so the caller must consume the opcode before decoding.
 * An Rsp keeps the Req it decoded and answers its getters from it.
 */
package com.ralrevio.connector.packets.bolt.workout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class BWorkoutDataPacket extends BWorkoutPacket {

	/**
	 * At most one of lapIndex and intervalIndex is set, and neither set means the whole workout.
	 * Exactly one of isWorkout, isLap and isInterval is therefore true.
	 */
	public static class Req extends BWorkoutDataPacket {

		private final int stdAvgCode;
		private final int stdDataTypeCode;
		private final int workoutId;
		private final @Nullable Integer lapIndex;
		private final @Nullable Integer intervalIndex;

		private Req(int workoutId, int stdDataTypeCode, int stdAvgCode, @Nullable Integer lapIndex,
				@Nullable Integer intervalIndex) {
			if (lapIndex != null && intervalIndex != null)
				throw new AssertionError("lap & interval index cannot both be defined");
			this.workoutId = workoutId;
			this.stdDataTypeCode = stdDataTypeCode;
			this.stdAvgCode = stdAvgCode;
			this.lapIndex = lapIndex;
			this.intervalIndex = intervalIndex;
		}

		public int getStdAvgCode() {
			return stdAvgCode;
		}

		public int getStdDataTypeCode() {
			return stdDataTypeCode;
		}

		public int getWorkoutId() {
			return workoutId;
		}

		public @Nullable Integer getLapIndex() {
			return lapIndex;
		}

		public @Nullable Integer getIntervalIndex() {
			return intervalIndex;
		}

		public boolean isWorkout() {
			return lapIndex == null && intervalIndex == null;
		}

		public boolean isLap() {
			return lapIndex != null && intervalIndex == null;
		}

		public boolean isInterval() {
			return lapIndex == null && intervalIndex != null;
		}

		@Override
		public String toString() {
			return "BWorkoutDataPacket.Req [stdAvgCode=" + stdAvgCode + ", stdDataTypeCode=" + stdDataTypeCode
					+ ", workoutId=" + workoutId + ", lapIndex=" + lapIndex + ", intervalIndex=" + intervalIndex + "]";
		}
	}

	public static class Rsp extends BWorkoutDataPacket {

		private final @NonNull Req req;
		private final @Nullable Double value;

		private Rsp(@NonNull Req req, @Nullable Double value) {
			this.req = req;
			this.value = value;
		}

		public int getStdAvgCode() {
			return req.getStdAvgCode();
		}

		public int getStdDataTypeCode() {
			return req.getStdDataTypeCode();
		}

		public int getWorkoutId() {
			return req.getWorkoutId();
		}

		public @Nullable Integer getLapIndex() {
			return req.getLapIndex();
		}

		public @Nullable Integer getIntervalIndex() {
			return req.getIntervalIndex();
		}

		public @Nullable Double getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "BWorkoutDataPacket.Rsp [req=" + req + ", value=" + value + "]";
		}
	}

	private static final @NonNull Logger L = new Logger("BWorkoutDataPacket");

	public BWorkoutDataPacket() {
		super(Packet.Type.BWorkoutDataPacket);
	}

	public static @Nullable Req decodeReq(@NonNull Decoder d) {
		try {
			int workoutId = d.uint16();
			int stdDataTypeCode = d.uint8();
			int stdAvgCode = d.uint8();

			Integer lapIndex = d.uint16();
			// Because 0xFFFF is the absent marker, an actual index of 65535 cannot be expressed.
			// For example, lap 3 with no interval is sent as lap 3 and interval 0xFFFF, and
			// decodes to isLap.
			if (lapIndex == 0xFFFF)
				lapIndex = null;

			Integer intervalIndex = d.uint16();
			if (intervalIndex == 0xFFFF)
				intervalIndex = null;

			// Both indexes present is treated as malformed; the exception is caught below and the
			// result is null.
			if (lapIndex != null && intervalIndex != null)
				throw new Exception("lap & interval index cannot both be defined");

			return new Req(workoutId, stdDataTypeCode, stdAvgCode, lapIndex, intervalIndex);
		}
		catch (Exception e) {
			L.e("decodeReq Exception", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	public static @Nullable Rsp decodeRsp(@NonNull Decoder d) {
		try {
			Req req = decodeReq(d);

			if (req == null) {
				L.e("decodeReq failed");
				return null;
			}

			// The value is optional: if fewer than 4 bytes remain after the request fields, the
			// Rsp carries a null value.
			Double value = null;
			if (d.remaining() >= 4) {
				value = (double) d.float4();
				// For data type 42, a 6-byte integer follows the float and replaces it, because a
				// float holds only 24 significant bits: 123456789 as float4 becomes 123456792,
				// while uint48 carries it exactly. The check needs exactly 6 bytes left, so any
				// extra trailing bytes keep the float.
				if ((req.getStdDataTypeCode() == 42) && d.remaining() == 6) {
					value = (double) d.uint48();
				}
			}

			return new Rsp(req, value);
		}
		catch (Exception e) {
			L.e("decodeRsp Exception", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] encodeReq(int workoutId, int stdDataTypeCode, int stdAvgCode,
			@Nullable Integer lapIndex, @Nullable Integer intervalIndex) {
		if (lapIndex != null && intervalIndex != null)
			throw new AssertionError("lap & interval index cannot both be defined");

		Encoder e = new Encoder();
		e.uint8(OpCode.WORKOUT_SUMMARY_DATA.getCode());
		e.uint16(workoutId);
		e.uint8(stdDataTypeCode);
		e.uint8(stdAvgCode);
		// 0xffff marks an absent index, matching the check in decodeReq.
		e.uint16(lapIndex != null ? lapIndex : 0xffff);
		e.uint16(intervalIndex != null ? intervalIndex : 0xffff);
		return e.toByteArray();
	}

	public static byte[] encodeRsp(int workoutId, int stdDataTypeCode, int stdAvgCode,
			@Nullable Integer lapIndex, @Nullable Integer intervalIndex, @Nullable Double value) {

		Encoder e = new Encoder();

		// The response begins with the full request bytes, opcode included, so the request and the
		// value share one buffer.
		byte[] req = encodeReq(workoutId, stdDataTypeCode, stdAvgCode, lapIndex, intervalIndex);

		e.bytes(req);

		if (value != null) {
			e.float4(value.floatValue());
			// This mirrors decodeRsp: type 42 also gets the integer as 6 bytes after the float.
			// longValue drops any fraction.
			if (stdDataTypeCode == 42) {
				e.uint48(value.longValue());
			}
		}

		return e.toByteArray();
	}

}
