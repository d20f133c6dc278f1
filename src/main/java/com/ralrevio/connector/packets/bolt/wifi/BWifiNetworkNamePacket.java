/*
 * Encodes and decodes a network's SSID, keyed by a one-byte network id. encodeRsp writes the
 * WIFI_NETWORK_NAME op code, the id and a length-prefixed SSID, first shortening the SSID so that
 * it fits both maxPacketSize and the one-byte length. decodeRsp reads the id and the
 * length-prefixed string that follow the op code, and returns null on any read failure.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Carries the SSID of a wifi network, identified by its network id.
 */
public abstract class BWifiNetworkNamePacket extends BWifiPacket {
    
    /**
     * 255 is the largest value that fits the one-byte id field.
     */
    public static final int CURRENT_NAME_ID = 255;
    
    private final static @NonNull Logger log = new Logger("BWifiNetworkNamePacket");
    
    public static class Rsp extends BWifiNetworkNamePacket {
        private final int id;
        @NonNull
        private final String ssid;
        
        public Rsp(int id, @NonNull String ssid) {
            super();
            this.id = id;
            this.ssid = ssid;
        }
        
        @NonNull
        public byte[] encodeRsp(int maxPacketSize) {
        	// op code, id and length byte take 3 bytes
        	int maxSsidLength = maxPacketSize - 3;
        	// The length prefix is one byte, so the limit is capped at 255; for example a
        	// maxPacketSize of 20 allows 17 characters, and a size of 512 gives 509, capped to
        	// 255.
        	maxSsidLength = Math.min(maxSsidLength, 255);
        	
        	final String ssidToSend;
        	// Truncation counts characters, not encoded bytes. A maxPacketSize below 3 makes the
        	// limit negative, and substring then throws.
        	if (ssid.length() > maxSsidLength) {
        		ssidToSend = ssid.substring(0, maxSsidLength);
        	} else {
        		ssidToSend = ssid;
        	}
        	final Encoder e = new Encoder();
        	e.uint8(OpCode.WIFI_NETWORK_NAME.getCode());
    	    e.uint8(id);
    	    e.stringWithLen(ssidToSend);
    		return e.toByteArray();
        }
        /**
         * the index of the network
         */
        public int getId() {
            return id;
        }
        
        @NonNull
        public String getSsid() {
        	return ssid;
        }
        
      
        @Override
        public String toString() {
            return "BWifiNetworkNamePacket.Rsp [id=" + id + ", ssid=" + ssid + "]";
        }
    }
    
    @Nullable
    public static BWifiNetworkNamePacket decodeRsp(@NonNull Decoder d) {
        try {
            // The id comes first and the length-prefixed SSID second, as encodeRsp writes them
            // after its op code.
            final int id = d.uint8();
            final String ssid = d.stringWithLen();
            return new Rsp(id, ssid);
        } catch (Exception e) {
            log.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    
    private BWifiNetworkNamePacket() {
        super(Packet.Type.BWifiNetworkNamePacket);
    }
    
}
