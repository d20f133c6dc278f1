/*
 * Moves a list of deleted workout ids through the blob transfer helpers. The request body is the
 * request id, a count and each id, all written as 2-byte values. encodeReqParts builds this body
 * and has BlobUtils split it into packets tagged with the SEND_DELETIONS and SEND_DELETIONS_LAST
 * codes, and decodeReq reads a reassembled body back. Each incoming part is wrapped as a
 * BWorkoutDeletionsReqPart by decodeReqPart. The reply is a standard blob result whose custom
 * bytes hold the 2-byte count of deleted workouts, written by encodeRsp and read by decodeRsp.
 */
package com.ralrevio.connector.packets.bolt.workout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutPacket.OpCode;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

import java.util.Arrays;

public class BWorkoutDeletionsCodec {

	/**
	 * Delegates every blob accessor to the wrapped part, adding only a packet type so the part can
	 * travel as a BWorkoutPacket.
	 */
	public static class BWorkoutDeletionsReqPart extends BWorkoutPacket implements IBlobPacket {

		private final @NonNull IBlobPacket blobPacket;

		public BWorkoutDeletionsReqPart(@NonNull IBlobPacket blobPacket) {
			super(Packet.Type.BWorkoutDeletionsReqPart);
			this.blobPacket = blobPacket;
		}

		@Override
		public @Nullable Integer getBlobId() {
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
			return "BWorkoutDeletionsReqPart [" + blobPacket + ']';
		}
	}

	public static class BWorkoutDeletionsRsp extends BWorkoutPacket {

		private final @NonNull StdBlobRsp stdBlobRsp;
		private final int deletedWorkoutCount;

		public BWorkoutDeletionsRsp(@NonNull StdBlobRsp stdBlobRsp, int deletedWorkoutCount) {
			super(Packet.Type.BWorkoutDeletionsRsp);
			this.stdBlobRsp = stdBlobRsp;
			this.deletedWorkoutCount = deletedWorkoutCount;
		}

		public int getDeletedWorkoutCount() {
			return deletedWorkoutCount;
		}

		public @NonNull StdBlobRsp getStdBlobRsp() {
			return stdBlobRsp;
		}
	}

	public static class BWorkoutDeletionsReq {
		
		public final int requestId;
		public final @NonNull int[] deletedWorkoutIds;

		public BWorkoutDeletionsReq(int requestId, @NonNull int[] deletedWorkoutIds) {
			this.requestId = requestId;
			this.deletedWorkoutIds = deletedWorkoutIds;
		}

		@Override
		public String toString() {
			return "BWorkoutDeletionsReq [requestId=" + requestId + ", deletedWorkoutIds="
					+ Arrays.toString(deletedWorkoutIds) + ']';
		}
	}

	private static final @NonNull Logger L = new Logger("BWorkoutDeletionsCodec");

	public static @NonNull StdBlobResult encodeRsp(int deletedWorkoutCount) {
		Encoder e = new Encoder();
		// The count is written as a 2-byte value, the same width decodeRsp reads from the custom
		// bytes.
		e.uint16(deletedWorkoutCount);
		return new StdBlobResult(StdBlobResultCode.SUCCESS, e.toByteArray());
	}

	public static @Nullable BWorkoutDeletionsReq decodeReq(@NonNull byte[] data) {
		try {
			Decoder d = new Decoder(data);
			// This is the same format(0) setting that encodeReqParts applies before writing, so
			// both sides handle the fields alike.
			d.format(0);
			int requestId = d.uint16();
			int deletedWorkoutIdsLength = d.uint16();

			// The count read from the data sizes the array directly, and the ids are read in the
			// order they were written.
			int[] deletedWorkoutIds = new int[deletedWorkoutIdsLength];
			for (int i = 0; i < deletedWorkoutIdsLength; i++) {
				int deletedWorkoutId = d.uint16();
				deletedWorkoutIds[i] = deletedWorkoutId;
			}
			return new BWorkoutDeletionsReq(requestId, deletedWorkoutIds);
		}
		catch (Exception e) {
			L.e("decodeDeletionsReq Exception", e);
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * @return the BWorkoutDeletionsReqPart or null if fail
	 */
	public static @Nullable BWorkoutDeletionsReqPart decodeReqPart(@NonNull Decoder d, boolean last) {
		// A null from BlobUtils is passed on as null after logging.
		IBlobPacket p = BlobUtils.decodePacketFromRaw(d, true, last);

		if (p == null) {
			L.e("decodeReqPart decodePacketFromRaw FAILED");
			return null;
		}

		return new BWorkoutDeletionsReqPart(p);
	}

	public static @Nullable BWorkoutDeletionsRsp decodeRsp(@NonNull Decoder d) {
		StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(d);
		if (stdBlobRsp != null) {
			// The custom bytes start with the count written by encodeRsp.
			byte[] customBytes = stdBlobRsp.getCustomBytes();
			Decoder d2 = new Decoder(customBytes);
			int deletedWorkoutCount = d2.uint16();
			return new BWorkoutDeletionsRsp(stdBlobRsp, deletedWorkoutCount);
		}

		L.e("decodeRsp decodeStdBlobRsp FAILED");
		return null;
	}

	public static @NonNull Array<byte[]> encodeReqParts(int requestId, @NonNull int[] deletedWorkoutIds, int maxPacketSize) {
		Encoder e = new Encoder();

		int fixedRequestId = requestId;
		int fixedLength = deletedWorkoutIds.length;

		// Request ids above 255 keep only their low byte; for example, 300 becomes 300 & 0xff =
		// 44. The field is still written as 2 bytes, and the clamped id is also what BlobUtils
		// receives.
		if (fixedRequestId > 255) {
			L.e("encodeReqParts invalid requestId", fixedRequestId);
			fixedRequestId = (fixedRequestId & 0xff);
		}

		// A list longer than 65535 is cut to its first 65535 ids so that the count fits in 2
		// bytes.
		if (fixedLength > 65535) {
			L.e("encodeReqParts invalid length", fixedLength);
			fixedLength = 65535;
		}

		e.format(0);
		e.uint16(fixedRequestId);
		e.uint16(fixedLength);

		for (int i = 0; i < fixedLength; i++) {
			int fixedDeletedWorkoutId = deletedWorkoutIds[i];
			// An id outside 0..65535 is sent as 65535 rather than being truncated to its low 16
			// bits.
			if (fixedDeletedWorkoutId < 0 || fixedDeletedWorkoutId > 65535) {
				L.e("encodeReqParts invalid deletedWorkoutId", fixedDeletedWorkoutId);
				fixedDeletedWorkoutId = 65535;
			}
			e.uint16(fixedDeletedWorkoutId);
		}

		int first = OpCode.SEND_DELETIONS.getCode();
		int last = OpCode.SEND_DELETIONS_LAST.getCode();

		return BlobUtils.encodeBlobToPackets(e.toByteArray(), fixedRequestId, 0, first, last, maxPacketSize);
	}

}
