/*
 * Parses TXCP event packets. create reads one event-code byte, maps it to a TXCP_EventCode, and
 * hands the same Decoder to the matching subclass constructor, which reads the rest of the body.
 * Unknown codes and the None code produce null instead of a packet, while a PacketDecodingError
 * from a subclass propagates to the caller.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

public class TXCPE_Packet extends TXCP_Packet {

    public static enum TXCP_EventCode {
        None(0x00),
        ActivityStarted(0x02),
        ActivityEnded(0x03),
        
        SummariesPart(0x64),
        ActivityPart(0x65),
        DumpPart(0x66),
        
        ;

        /**
         * Cached because values() returns a new array on every call, and fromCode scans this array
         * on each lookup.
         */
        @NonNull
        public static final TXCP_EventCode[] VALUES = TXCP_EventCode.values();

        private final int code;

        private TXCP_EventCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Falls back to def when the code matches no constant, so it returns null only if def is
         * null.
         */
        @NonNull
        public static TXCP_EventCode fromCode(int code, @NonNull TXCP_EventCode def) {
            final TXCP_EventCode value = fromCode(code);
            return (value != null) ? value : def;
        }

        /**
         * Linear scan; a code matching no constant, such as 0x01, gives null.
         */
        @Nullable
        public static TXCP_EventCode fromCode(int code) {
            for (TXCP_EventCode value : VALUES) {
                if (value.code == code) return value;
            }
            return null;
        }
    }
    
    @NonNull
    private static final Logger L = new Logger("TXCPE_Packet");
    
    protected TXCPE_Packet(@NonNull Type type) {
        super(type);
    }
    
    @Nullable
    public static TXCPE_Packet create(@NonNull Decoder decoder) throws PacketDecodingError {
        final int eventCodeByte = decoder.uint8();
        final TXCP_EventCode eventCode = TXCP_EventCode.fromCode(eventCodeByte);
        
        if (eventCode == null) {
            L.e("create invalid event code", eventCodeByte);
            return null;
        }
        
        switch (eventCode) {
            case None:
                return null;

            case ActivityPart:
                return new TXCPE_ActivityPartPacket(decoder);

            case SummariesPart:
                return new TXCPE_SummariesPartPacket(decoder);

            case DumpPart:
                return new TXCPE_DumpPartPacket(decoder);

            case ActivityStarted:
                return new TXCPE_ActivityStartedPacket(decoder);

            case ActivityEnded:
                return new TXCPE_ActivityEndedPacket(decoder);
        }

        // Reached only if a constant has no case in the switch above; each of the six current
        // constants has one.
        Logger.assert_(eventCode);
        
        return null;
    }
}
