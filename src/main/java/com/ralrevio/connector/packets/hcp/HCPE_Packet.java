/*
 * Decodes event packets. create reads one event code byte and hands the decoder to the subclass
 * for that code, which then reads its own body. Each subclass passes its type and the event code
 * up through this constructor.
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

public abstract class HCPE_Packet extends HCP_Packet {
    
    private static final @NonNull String TAG = "HCPE_Packet";
    
    public static class HCPE_EventCode {
        public static final int SPEED_SETTING_CHANGED = 0x0001;
        
        public static final int MODE_SETTING_CHANGED = 0x0002;
        
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ HCPE_EventCode.SPEED_SETTING_CHANGED, HCPE_EventCode.MODE_SETTING_CHANGED })
        public @interface HCPE_EventCodeEnum {
        }
    }
    
    private final int mEventCode;
    
    protected HCPE_Packet(@NonNull Type type, int eventCode) {
        super(type);
        mEventCode = eventCode;
    }

    @Nullable
    public static HCPE_Packet create(@NonNull Decoder decoder) throws Packet.PacketDecodingError {
        // The code is read as a single unsigned byte, from 0 to 255, even though the constants are
        // written with four hex digits.
        int eventCode = decoder.uint8();
        
        switch (eventCode) {
            case HCPE_EventCode.SPEED_SETTING_CHANGED:
                return new HCPE_FanSpeedPacket(eventCode, decoder);
                
            case HCPE_EventCode.MODE_SETTING_CHANGED:
                return new HCPE_ModePacket(eventCode, decoder);
                
            // Any other code goes to Logger.assert_, and if that returns, create gives null with
            // no body read, so callers must handle a null result.
            default:
                Logger.assert_("create invalid event code", eventCode);
                return null;
        }
    }
}
