/*
 * Turns an unsolicited event from the device into a typed packet. The static create method reads
 * one event code byte and maps it to TXCP_EventCode. It then hands the same decoder to the
 * matching subclass constructor, which reads the rest of the body. An unknown code is logged and
 * yields null, and the None event also yields null, so callers must treat null as "no packet".
 */
package com.ralrevio.connector.packets.txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class TXCPE_Packet extends TXCP_Packet {
    private static final Logger L = new Logger("TXCPE_Packet");

    public enum TXCP_EventCode {
        None(0x00),
        ActivityStarted(0x02),
        ActivityEnded(0x03),
        SummariesPart(0x64),
        ActivityPart(0x65),
        DumpPart(0x66);

        /**
         * Cached once, because values() builds a new array on each call and fromCode scans it for
         * every packet.
         */
        public final static TXCP_EventCode[] VALUES = values();

        private final int code;

        TXCP_EventCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @NonNull
        public static TXCP_EventCode fromCode(int reasonCode, @NonNull TXCP_EventCode def) {
            TXCP_EventCode cc = fromCode(reasonCode);
            return cc != null ? cc : def;
        }

        @Nullable
        public static TXCP_EventCode fromCode(int reasonCode) {
            // A linear scan is enough for six constants; the first constant whose code matches
            // wins.
            for (TXCP_EventCode v : VALUES) {
                if (v.code == reasonCode) return v;
            }
            return null;
        }
    }

    protected TXCPE_Packet(@NonNull Packet.Type type) {
        super(type);
    }

    @Nullable
    public static TXCPE_Packet create(@NonNull Decoder decoder) throws PacketDecodingError {
        int eventCodeByte = decoder.uint8();
        TXCP_EventCode eventCode = TXCP_EventCode.fromCode(eventCodeByte);
        if (eventCode == null) {
            L.e("create invalid event code", eventCodeByte);
            return null;
        }
        switch (eventCode) {

            case ActivityPart: return new TXCPE_ActivityPartPacket(decoder);
            case SummariesPart: return new TXCPE_SummariesPartPacket(decoder);
            case DumpPart: return new TXCPE_DumpPartPacket(decoder);

            case None:
                return null; // unsolicited None packets are ignored

            case ActivityStarted: return new TXCPE_ActivityStartedPacket(decoder);
            case ActivityEnded: return new TXCPE_ActivityEndedPacket(decoder);

            // Each constant has its own case above, so this branch is reached only if a constant
            // is added without a case.
            default:
                Logger.assert_(eventCode);
                return null;
        }
    }
}
