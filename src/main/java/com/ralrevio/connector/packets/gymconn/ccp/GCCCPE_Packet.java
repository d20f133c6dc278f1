/*
 * Parses event packets from a byte decoder: create reads a one-byte event code and checks it
 * against the seven codes listed in GCCCP_EventCode. Every path in create ends by returning null,
 * so callers must handle a null result. Recognized codes are only logged, and any other value is
 * passed to Logger.assert_. The nested IntDef has source retention, so lint can check int code
 * values but nothing is checked at run time.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class GCCCPE_Packet extends GCCCP_Packet {

    @NonNull
    private static final String TAG = "GCCCPE_Packet";

    @NonNull
    private final GCCCP_EventCode mEventCode;

    /**
     * Protected, so only subclasses and code in this package build event packets; the event code
     * is stored unchanged for getEventCode.
     */
    protected GCCCPE_Packet(@NonNull Packet.Type type, @NonNull GCCCP_EventCode eventCode) {
        super(type);
        mEventCode = eventCode;
    }

    @NonNull
    public GCCCP_EventCode getEventCode() {
        return mEventCode;
    }

    @Nullable
    public static GCCCPE_Packet create(@NonNull Decoder decoder) {
        // Consumes exactly one byte from the decoder; the annotation is only a lint hint and does
        // not reject values outside the listed set.
        @GCCCP_EventCode.GCCCP_EventCodeEnum int eventCode = decoder.uint8();

        switch (eventCode) {
            case GCCCP_EventCode.SPEED_SETTING_ADJUSTED:
            case GCCCP_EventCode.INCLINATION_SETTING_ADJUSTED:
            case GCCCP_EventCode.RESISTANCE_SETTING_ADJUSTED:
            case GCCCP_EventCode.TARGET_POWER_SETTING_ADJUSTED:
            case GCCCP_EventCode.TARGET_HEART_RATE_SETTING_ADJUSTED:
            case GCCCP_EventCode.INDOOR_BIKE_SIM_CONSTANTS_ADJUSTED:
            case GCCCP_EventCode.INDOOR_BIKE_SIM_SETTINGS_ADJUSTED:
                Log.i(TAG, "create eventCode", eventCode, "not yet supported");
                break;
            // Any byte other than the seven listed codes, for example 0x00 or 0x06, lands here.
            default:
                Logger.assert_(eventCode);
        }

        return null;
    }

    public static class GCCCP_EventCode {

        public static final int SPEED_SETTING_ADJUSTED = 0x01;
        public static final int INCLINATION_SETTING_ADJUSTED = 0x02;
        public static final int RESISTANCE_SETTING_ADJUSTED = 0x03;
        public static final int TARGET_POWER_SETTING_ADJUSTED = 0x04;
        public static final int TARGET_HEART_RATE_SETTING_ADJUSTED = 0x05;
        public static final int INDOOR_BIKE_SIM_CONSTANTS_ADJUSTED = 0x1A;
        public static final int INDOOR_BIKE_SIM_SETTINGS_ADJUSTED = 0x1B;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                SPEED_SETTING_ADJUSTED,
                INCLINATION_SETTING_ADJUSTED,
                RESISTANCE_SETTING_ADJUSTED,
                TARGET_POWER_SETTING_ADJUSTED,
                TARGET_HEART_RATE_SETTING_ADJUSTED,
                INDOOR_BIKE_SIM_CONSTANTS_ADJUSTED,
                INDOOR_BIKE_SIM_SETTINGS_ADJUSTED,
        })
        public @interface GCCCP_EventCodeEnum {
        }
    }
}
