/*
 * Base class for event packets, plus the factory that turns an event payload into the matching
 * subclass. create reads one unsigned byte as the event code and maps it through ATCP_EventCode.
 * It then passes the same decoder to the subclass constructor, which reads the rest of the payload
 * in order. The event code is also passed on, so each packet can return it from getEventCode. An
 * unknown event code is logged and gives null rather than an exception, but a subclass may still
 * throw PacketDecodingError when its payload content is invalid.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class ATCPE_Packet extends ATCP_Packet {

    public enum ATCP_EventCode {
        HUB_HEIGHT_CHANGED(0x01),
        WHEEL_BASE_CHANGED(0x02),
        TARGET_TILT_CHANGED(0x32),
        TILT_MODE_CHANGED(0x33),
        CURRENT_TILT_CHANGED(0x34),
        TILT_LIMITS_CHANGED(0x35),
        TILT_LIMITS_AVAILABLE(0x36),
        ;

        @NonNull
        public static final ATCP_EventCode[] VALUES = values();

        private final int code;

        ATCP_EventCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns def instead of null when no constant matches: fromCode(0x10, HUB_HEIGHT_CHANGED)
         * gives HUB_HEIGHT_CHANGED, while fromCode(0x02, HUB_HEIGHT_CHANGED) gives
         * WHEEL_BASE_CHANGED.
         */
        @NonNull
        public static ATCP_EventCode fromCode(int code, @NonNull ATCP_EventCode def) {
            ATCP_EventCode value = fromCode(code);
            return value != null ? value : def;
        }

        /**
         * Searches the cached VALUES array one entry at a time and returns null when no constant
         * has this code, so 0x03 matches nothing while 0x02 and 0x32 do.
         */
        @Nullable
        public static ATCP_EventCode fromCode(int code) {
            for (ATCP_EventCode value : VALUES) {
                if (value.code == code)
                    return value;
            }
            return null;
        }
    }

    @NonNull
    private static final Logger L = new Logger("ATCPE_Packet");

    @NonNull
    private final ATCP_EventCode mEventCode;

    protected ATCPE_Packet(@NonNull Packet.Type type,
                           @NonNull ATCP_EventCode eventCode) {
        super(type);
        mEventCode = eventCode;
    }

    @NonNull
    public ATCP_EventCode getEventCode() {
        return mEventCode;
    }

    @Nullable
    public static ATCPE_Packet create(@NonNull Decoder decoder) throws Packet.PacketDecodingError {
        int eventCodeByte = decoder.uint8();

        ATCP_EventCode eventCode = ATCP_EventCode.fromCode(eventCodeByte);

        if (eventCode == null) {
            L.e("create invalid event code", eventCodeByte);
            return null;
        }

        switch (eventCode) {
            case HUB_HEIGHT_CHANGED:
                return new ATCPE_HubHeightChangedPacket(decoder, eventCode);
            case WHEEL_BASE_CHANGED:
                return new ATCPE_WheelBaseChangedPacket(decoder, eventCode);
            case TARGET_TILT_CHANGED:
                return new ATCPE_TargetTiltChangedPacket(decoder, eventCode);
            case TILT_MODE_CHANGED:
                return new ATCPE_TiltModeChangedPacket(decoder, eventCode);
            case CURRENT_TILT_CHANGED:
                return new ATCPE_TiltChangedPacket(decoder, eventCode);
            case TILT_LIMITS_CHANGED:
                return new ATCPE_TiltLimitsChangedPacket(decoder, eventCode);
            case TILT_LIMITS_AVAILABLE:
                return new ATCPE_TiltLimitsAvailablePacket(decoder, eventCode);
            // Only reached if a constant is added to ATCP_EventCode without a matching case here.
            default:
                Logger.assert_("Unexpected event code " + eventCode);
                return null;
        }
    }


}
