/*
 * Builds and parses the stop-scan exchange in the same shape as start-scan. The request is the
 * lone STOP_SCAN op code byte, and the reply is that op code plus one result byte. decodeRsp reads
 * only the result byte after the op code has been consumed, and it returns null for an unknown
 * code or a failed read. Only a reply object exists; the request is sent as a raw byte.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.packets.Packet;

/**
 * Stops a wifi scan; the response carries a {@link BoltWifi.BStopScanResult}.
 */
public abstract class BStopWifiScanPacket extends BWifiPacket {


	private final static @NonNull Logger log = new Logger("BStopWifiScanPacket");


	public static class Rsp extends BStopWifiScanPacket {

		@NonNull
		private final BoltWifi.BStopScanResult result;


		/**
		 * Private, so an Rsp can only be produced by decodeRsp.
		 */
		private Rsp(@NonNull BoltWifi.BStopScanResult result) {
			super();
			this.result = result;
		}

		@NonNull
		public BoltWifi.BStopScanResult getResult() {
			return result;
		}

		@Override
		public String toString() {
			return "BStopWifiScanPacket.Rsp [result=" + result + "]";
		}

	}

	@Nullable
	public static Rsp decodeRsp(@NonNull Decoder decoder) {
		try {
            final int resultCode = decoder.uint8();
            // fromCode returns null for a code it does not know, and the reply is then rejected.
            final BoltWifi.BStopScanResult result = BoltWifi.BStopScanResult.fromCode(resultCode);
			if (result == null) {
				log.e("decodeRsp invalid resultCode", resultCode);
				return null;
			}
			return new Rsp(result);
		} catch (Exception e) {
			log.e("decodeRsp Exception", e);
			e.printStackTrace();
			return null;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	private BStopWifiScanPacket() {
		super(Packet.Type.BStopWifiScanPacket);
	}

	/**
	 * A single byte, because the request carries nothing but its op code.
	 */
	public static byte encodeReq() {
		return (byte) OpCode.STOP_SCAN.getCode();
	}

	@NonNull
	public static byte[] encodeRsp(@NonNull BoltWifi.BStopScanResult result) {
		byte[] data = new byte[2];
		// Byte 0 is the op code and byte 1 the result, the byte that decodeRsp reads.
		data[0] =  (byte) OpCode.STOP_SCAN.getCode();
		data[1] = result.getCode();
		return data;
	}

}
