/*
 * Top level of the packet decoder. create reads one type code byte and passes the decoder on to
 * the event decoder or the response decoder, which reads the rest. The type code constants tell
 * events apart from responses. The op code constants are shared by the response decoder and the
 * encode methods of the subclasses.
 */
package com.ralrevio.connector.packets.hcp;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class HCP_Packet extends Packet {
    
    public static class HCP_TypeCode {
        
        public static final int EVENT = 0xFD;
        
        public static final int RESPONSE = 0xFE;
        
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ HCP_TypeCode.EVENT, HCP_TypeCode.RESPONSE, })
        public @interface HCP_TypeCodeEnum {
        }
    }
    
    public static class HCP_OpCode {
        public static final int GET_FAN_SPEED = 0x0001;
        
        public static final int SET_FAN_SPEED = 0x0002;

        public static final int GET_MODE = 0x0003;

        public static final int SET_MODE = 0x0004;

        public static final int GET_CONFIG = 0x0005;

        public static final int SET_CONFIG = 0x0006;
        
        /**
         * RESET_CONFIG stands apart from the run 1 to 6. It still fits in one byte: the encode
         * methods cast it, and (byte) 0xF0 is -16 in Java, with the same bits on the wire.
         */
        public static final int RESET_CONFIG = 0x00F0;
        
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                HCP_OpCode.GET_FAN_SPEED,
                HCP_OpCode.SET_FAN_SPEED,
                HCP_OpCode.GET_MODE,
                HCP_OpCode.SET_MODE,
                HCP_OpCode.GET_CONFIG,
                HCP_OpCode.SET_CONFIG,
                HCP_OpCode.RESET_CONFIG,
        })
        public @interface HCP_OpCodeEnum {
        }
    }
    
    
    protected HCP_Packet(@NonNull Type type) {
        super(type);
    }

    @Nullable
    public static HCP_Packet create(@NonNull Decoder decoder) throws PacketDecodingError {
        int typeCode = decoder.uint8();
        
        // For example, a first byte of 0xFE routes to HCPR_Packet.create, which then reads the op
        // code and the response code.
        switch (typeCode) {
            case HCP_TypeCode.EVENT:
                return HCPE_Packet.create(decoder);
                
            case HCP_TypeCode.RESPONSE:
                return HCPR_Packet.create(decoder);
                
            // Any other first byte goes to Logger.assert_, and if that returns, create gives null
            // with only that one byte read.
            default:
                Logger.assert_("Unexpected type code " + typeCode);
                return null;
        }
    }
}
