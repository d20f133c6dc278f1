/*
 * Encodes and decodes the request and the reply for forgetting a known network. Req and Rsp both
 * extend the abstract base, which stores the shared network id and tags both with the
 * BForgetWifiPacket packet type. encodeReq writes two bytes: the FORGET op code and the id.
 * encodeRsp writes three: op code, id and result code. Both decoders begin at the id byte, so the
 * op code must already have been consumed, and any read failure or unknown result code makes them
 * return null.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.packets.Packet;

/**
 * Request and response for forgetting a known wifi network, identified by its network id.
 */
public abstract class BForgetWifiPacket extends BWifiPacket {

	private final static @NonNull Logger log = new Logger("BForgetWifiPacket");
	
	public static class Req extends BForgetWifiPacket {
		
		public Req(int wifiNetworkId) {
            super(wifiNetworkId);
        }

        @Override
		public String toString() {
			return "BForgetWifiPacket.Req [wifiNetworkId=" + getWifiNetworkId() + "]";
		}
	}
	
	@Nullable
    public static Req decodeReq(@NonNull Decoder d) {
	    try {
            // Read as one unsigned byte, so the id is always in 0..255.
            final int wifiNetworkId = d.uint8();
            return new Req(wifiNetworkId);
        } catch (Exception e) {
            log.e("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }
	
	public static class Rsp extends BForgetWifiPacket {
		@NonNull
        private final BoltWifi.BForgetResult result;
		
		/**
		 * Private, so an Rsp can only be produced by decodeRsp.
		 */
		private Rsp(int wifiNetworkId, @NonNull BoltWifi.BForgetResult result) {
            super(wifiNetworkId);
            this.result = result;
        }

        @NonNull
        public BoltWifi.BForgetResult getResult() {
            return result;
        }

		@Override
		public String toString() {
			return "BForgetWifiPacket.Rsp [wifiNetworkId=" + getWifiNetworkId() + ", result=" + result + "]";
		}
	}
	
	@Nullable
    public static Rsp decodeRsp(@NonNull Decoder d) {
        try {
            final int wifiNetworkId = d.uint8();
            final int resultCode = d.uint8();
            // fromCode returns null for an unrecognised code, which rejects the reply.
            final BoltWifi.BForgetResult result = BoltWifi.BForgetResult.fromCode(resultCode);
            if (result == null) {
                log.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }
            return new Rsp(wifiNetworkId, result);
        } catch (Exception e) {
            log.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	private final int wifiNetworkId;
	
	/**
	 * Req and Rsp report the same packet type, so only their class tells a request from a reply.
	 */
	protected BForgetWifiPacket(int wifiNetworkId) {
		super(Packet.Type.BForgetWifiPacket);
		this.wifiNetworkId = wifiNetworkId;
	}
	
	public int getWifiNetworkId() {
		return wifiNetworkId;
	}

    public static byte[] encodeReq(int wifiNetworkId) {
        final Encoder e = new Encoder();
        e.uint8(OpCode.FORGET.getCode());
        e.uint8(wifiNetworkId);
        return e.toByteArray();
    }
    
    public static byte[] encodeRsp(int wifiNetworkId, @NonNull BoltWifi.BForgetResult result) {
        final Encoder e = new Encoder();
        e.uint8(OpCode.FORGET.getCode());
        e.uint8(wifiNetworkId);
        // The result goes third, the byte decodeRsp reads after the id.
        e.uint8(result.getCode());
        return e.toByteArray();
    }

}
