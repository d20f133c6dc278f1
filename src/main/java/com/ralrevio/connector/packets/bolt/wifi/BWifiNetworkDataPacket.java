/*
 * Encodes and decodes one network's status record. encodeRsp writes ten bytes: op code, a flag
 * byte, the network id, a six-byte BSSID and the level. The flag byte packs the connected, saved,
 * available and auth-error booleans together with two bits for the security type. decodeRsp reads
 * the nine bytes after the op code, unpacks the flags and rebuilds the security type from the
 * secure and WEP bits. The Rsp constructor enforces the six-byte BSSID and the one-byte id range
 * for both paths.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * Status of one wifi network: flags, network id, BSSID and signal level.
 */
public abstract class BWifiNetworkDataPacket extends BWifiPacket {
    
	/**
	 * Each flag is a separate bit in one byte, so several can be set at once; for example
	 * connected, saved and secure WPA give 0x01|0x02|0x10 = 0x13.
	 */
	private static final byte FLAG_CONNECTED 		= 0x01;
	private static final byte FLAG_SAVED 			= 0x02;
	private static final byte FLAG_AVAILABLE 		= 0x04;
	private static final byte FLAG_AUTH_ERROR 		= 0x08; // set if there was an authentication error
	private static final byte FLAG_SECURE 			= 0x10; // set if the wifi network is secure
	/**
	 * Only meaningful when FLAG_SECURE is also set; decodeRsp ignores it otherwise.
	 */
	private static final byte FLAG_SECURE_TYPE_WEP 	= 0x20; // set if the secure wifi network is WEP, clear if WPA

	
    private final static @NonNull Logger log = new Logger("BWifiNetworkDataPacket");
    
    public static class Rsp extends BWifiNetworkDataPacket {
        private final boolean isConnected;
        private final boolean isSaved;
        private final boolean isAvailable; 
        private final boolean hasAuthError; 
        private final int id;
        @NonNull 
        private final byte[] bssid;
        private final int level;
        @NonNull
        private final BoltWifi.BSecurityType securityType;
        
        public Rsp(int id, boolean isConnected, boolean isSaved, boolean isAvailable, 
        		boolean authError, @NonNull BoltWifi.BSecurityType securityType, @NonNull byte[] bssid, int level) {
            super();
            // AssertionError is an Error, not an Exception, so the catch block in decodeRsp would
            // not swallow it; decodeRsp checks the length first instead.
            if (bssid.length != 6) {
                throw new AssertionError("bssid must be length 6");
            }
            // An out-of-range id is logged and replaced rather than rejected, so for example an id
            // of 300 is stored as 0xFF.
            if (id < 0 || id > 255) {
            	log.e("BWifiNetworkDataPacket.Rsp id must be between 0 & 0xFF", id);
            	id = 0xFF;
            }
            this.id = id;
            this.isConnected = isConnected;
            this.isSaved = isSaved;
            this.isAvailable = isAvailable;
            this.securityType = securityType;
            this.bssid = bssid;
            this.level  = level;
            this.hasAuthError = authError;
        }

        @NonNull
        public byte[] encodeRsp() {
    		int flags = 0x00;
    		if (isConnected) 
    			flags |= FLAG_CONNECTED;
    		if (isSaved) 
    			flags |= FLAG_SAVED;
    		if (isAvailable) 
    			flags |= FLAG_AVAILABLE;
    		// Any non-open type sets the secure bit, and WEP additionally sets the WEP bit; a WPA
    		// network therefore ends with only 0x10 among the security bits.
    		if (!securityType.isOpen()) 
    			flags |= FLAG_SECURE;
    		if (securityType.isWep()) 
    			flags |= FLAG_SECURE_TYPE_WEP;
    		if (hasAuthError)
    			flags |= FLAG_AUTH_ERROR;
    		
    		final Encoder e = new Encoder();
    		e.uint8(OpCode.WIFI_NETWORK_DATA.getCode());
    	    e.uint8(flags);
    	    e.uint8(id);
    	    e.bytes(bssid);
    	    e.uint8(level);
    		return e.toByteArray();
        }
        
        @NonNull
        public byte[] getBssid() {
            return bssid;
        }
        
        public int getId() {
        	return id;
        }
        
        public int getLevel() {
            return level;
        }
        @NonNull
        public BoltWifi.BSecurityType getSecurityType() {
            return securityType;
        }
        
        public boolean isAvailable() {
            return isAvailable;
        }
        
        public boolean isConnected() {
            return isConnected;
        }
        
        public boolean isSaved() {
            return isSaved;
        }
        
        @Override
        public String toString() {
            return "BWifiNetworkDataPacket.Rsp [id=" + id + ", bssid=" + Arrays.toString(bssid) + 
            		", isConnected="+ isConnected + ", isSaved=" + isSaved + 
            		", isAvailable=" + isAvailable + ", hasAuthError=" + hasAuthError +
            		", securityType=" + securityType + ", level=" + level + "]";
        }

		public boolean hasAuthError() {
			return hasAuthError;
		}
    }
    
    @Nullable
    public static BWifiNetworkDataPacket decodeRsp(@NonNull Decoder d) {
        try {
            // Field order matches encodeRsp after its op code byte.
            final int flags = d.uint8();
            final int id = d.uint8();
            final byte[] bssid = d.bytes(6);
            final int level = d.uint8();
            
            // The masks are positive and flags is read as an unsigned byte, so > 0 is the same as
            // testing that the bit is set.
            final boolean isConnected 	= (flags & FLAG_CONNECTED) > 0; 
            final boolean isSaved 		= (flags & FLAG_SAVED) > 0; 
            final boolean isAvailable 	= (flags & FLAG_AVAILABLE) > 0;
            final boolean authError     = (flags & FLAG_AUTH_ERROR) > 0;
            final boolean isSecure 		= (flags & FLAG_SECURE) > 0;
            final boolean isWep 		= (flags & FLAG_SECURE_TYPE_WEP) > 0;
            final BoltWifi.BSecurityType securityType;
            // The WEP bit counts only with the secure bit; for example flags 0x20 alone decodes as
            // OPEN, and 0x30 decodes as WEP.
            if (isSecure) {
            	if (isWep) {
            		securityType = BoltWifi.BSecurityType.WEP;
            	} else {
            		securityType = BoltWifi.BSecurityType.WPA;
            	}
            } else {
            	securityType = BoltWifi.BSecurityType.OPEN;
            }
            
            // Rejects a BSSID that is not six bytes before the constructor can throw on it.
            if (bssid.length != 6) {
                log.e("decodeRsp bssid must be length 6");
                return null;
            }
            
            return new Rsp(id, isConnected, isSaved, isAvailable, authError, securityType, bssid, level);
        } catch (Exception e) {
            log.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    
    private BWifiNetworkDataPacket() {
        super(Packet.Type.BWifiNetworkDataPacket);
    }
    
}
