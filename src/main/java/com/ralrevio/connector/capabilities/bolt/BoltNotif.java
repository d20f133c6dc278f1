/*
 * Capability contract for forwarding phone call and message notifications to the device. Each
 * notification carries a notifId, and listeners receive that notifId together with the result
 * reported back. Event and result codes map to enums by linear search in fromCode, which returns
 * null for unknown codes.
 */
package com.ralrevio.connector.capabilities.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.capabilities.Capability;

public interface BoltNotif extends Capability {

    interface Listener {
        void onNotifRsp(int notifId, BNotifEventResult result);
    }

    enum BRemoteNotifEvent {
        CALL_ANSWERED(1), CALL_ENDED(2), CALL_INCOMING(0), SMS(3), CALL_MISSED(4);

        @NonNull
        public static final BRemoteNotifEvent[] VALUES = values();

        private final byte code;

        BRemoteNotifEvent(int code) {
            // Stored as a byte. fromCode widens it before comparing, so an int argument outside
            // the declared codes never matches.
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        @Nullable
        public static BRemoteNotifEvent fromCode(int code) {
            for (BRemoteNotifEvent val : VALUES) {
                if (val.code == code) return val;
            }
            return null;
        }
    }


    enum BNotifEventResult {
        DECODE_FAILED(2), OK(0), OUT_OF_SEQUENCE(1), PACKET_RCVD(3);

        @NonNull
        public static final BNotifEventResult[] VALUES = values();

        private final byte code;

        BNotifEventResult(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Only OK counts as success here; PACKET_RCVD returns false.
         */
        public boolean ok() {
            return (this == OK);
        }

        @Nullable
        public static BNotifEventResult fromCode(int code) {
            for (BNotifEventResult val : VALUES) {
                if (val.code == code) return val;
            }
            return null;
        }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    boolean sendCallAnswered(int notifId);

    boolean sendCallEnded(int notifId);

    boolean sendCallIncoming(int notifId, String callerName);

    boolean sendCallMissed(int notifId);

    boolean sendMsgReceived(int notifId, String sender, String message);

}
