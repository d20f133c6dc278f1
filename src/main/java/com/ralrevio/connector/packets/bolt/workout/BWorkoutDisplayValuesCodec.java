/*
 * Sends display-value configuration bytes as blob packets and decodes the standard blob reply.
 * encodeSendValuesReqPackets passes the cfg bytes, the request id and the maximum packet size to
 * BlobUtils, together with the SET_DISPLAY_VALUES and SET_DISPLAY_VALUES_LAST codes. decodeRsp
 * wraps a decoded StdBlobRsp in an Rsp, and gives null after logging when decoding fails.
 */
package com.ralrevio.connector.packets.bolt.workout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutPacket.OpCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

public class BWorkoutDisplayValuesCodec {

	public static class Rsp extends BWorkoutPacket {

		private final @NonNull StdBlobRsp stdBlobRsp;

		public Rsp(@NonNull StdBlobRsp stdBlobRsp) {
			super(Packet.Type.BWorkoutDisplayValuesPacket);
			this.stdBlobRsp = stdBlobRsp;
		}

		public @NonNull StdBlobRsp getStdBlobRsp() {
			return stdBlobRsp;
		}

		@Override
		public String toString() {
			return "BWorkoutDisplayValuesCodec.Rsp [" + stdBlobRsp + "]";
		}
	}

	private static final @NonNull Logger L = new Logger("BWorkoutDisplayValuesCodec");

	public static @Nullable Rsp decodeRsp(@NonNull Decoder d) {
		StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(d);
		if (stdBlobRsp != null) {
			return new Rsp(stdBlobRsp);
		}

		L.e("decodeRsp decodeStdBlobRsp FAILED");
		return null;
	}

	/**
	 * @param cfg the bytes to send to the Bolt
	 * @return the byte arrays to write to the Bolt
	 */
	public static @NonNull Array<byte[]> encodeSendValuesReqPackets(int requestId, @NonNull byte[] cfg,
			int maxPacketSize) {
		int first = OpCode.SET_DISPLAY_VALUES.getCode();
		int last = OpCode.SET_DISPLAY_VALUES_LAST.getCode();
		// cfg goes to BlobUtils as given, and this method adds no fields of its own. The third
		// argument is 0, as in BWorkoutDeletionsCodec.encodeReqParts.
		return BlobUtils.encodeBlobToPackets(cfg, requestId, 0, first, last, maxPacketSize);
	}
}
