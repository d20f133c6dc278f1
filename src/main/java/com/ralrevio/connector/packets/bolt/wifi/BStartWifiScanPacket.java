/*
 * Builds and parses the start-scan exchange. The request is the lone START_SCAN op code byte, and
 * the reply is that op code followed by one result byte. decodeRsp reads only the result byte, so
 * it expects a decoder already past the op code. Rsp is the only concrete subclass, so a
 * start-scan request never exists as an object.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.packets.Packet;

/**
 * Starts a wifi scan; the response carries a {@link BoltWifi.BStartScanResult}.
 */
public abstract class BStartWifiScanPacket extends BWifiPacket {


	private final static @NonNull Logger log = new Logger("BStartWifiScanPacket");


	public static class Rsp extends BStartWifiScanPacket {

		@NonNull
		private final BoltWifi.BStartScanResult result;

        /**
         * Private, so an Rsp can only be produced by decodeRsp.
         */
        private Rsp(@NonNull BoltWifi.BStartScanResult result) {
            super();
            this.result = result;
        }


		@NonNull
		public BoltWifi.BStartScanResult getResult() {
			return result;
		}

		@Override
		public String toString() {
			return "BStartWifiScanPacket.Rsp [result=" + result + "]";
		}

	}

	@Nullable
	public static Rsp decodeRsp(@NonNull Decoder decoder) {
		try {
            final int resultCode = decoder.uint8();
            // An unknown result code, or a failed read caught below, gives null.
            final BoltWifi.BStartScanResult result = BoltWifi.BStartScanResult.fromCode(resultCode);
			if (result == null) {
				log.e("decodeRsp invalid resultCode", resultCode);
				return null;
			}
			return new Rsp(result);
		} catch (Exception e) {
			log.e("decodeReq Exception", e);
			e.printStackTrace();
			return null;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	private BStartWifiScanPacket() {
		super(Packet.Type.BStartWifiScanPacket);
	}

	/**
	 * Returns a single byte rather than an array, because the request has no payload beyond its op
	 * code.
	 */
	public static byte encodeReq() {
		return (byte) OpCode.START_SCAN.getCode();
	}

	@NonNull
	public static byte[] encodeRsp(@NonNull BoltWifi.BStartScanResult result) {
		byte[] data = new byte[2];
		// The two-byte layout is the op code followed by the result code, and decodeRsp reads from
		// the second byte.
		data[0] = (byte) OpCode.START_SCAN.getCode();
		data[1] = result.getCode();
		return data;
	}

}
