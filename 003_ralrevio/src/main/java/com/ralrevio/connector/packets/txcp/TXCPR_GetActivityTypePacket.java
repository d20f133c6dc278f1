/*
 * Builds the single-byte get-activity-type request and decodes its reply, whose body is one
 * activity type byte, read whether or not the response code reports success.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;

public class TXCPR_GetActivityTypePacket extends TXCPR_Packet {

    @NonNull
    private static final Logger L = new Logger("TXCPR_GetActivityTypePacket");

    @NonNull
    private final ActivityType activityType;

    /**
     * Private, so instances come only from decodeRsp, which supplies a non-null activity type.
     */
    private TXCPR_GetActivityTypePacket(@NonNull TXCP_RspCode rspCode, @NonNull ActivityType activityType) {
        super(Type.TXCPR_GetActivityTypePacket, rspCode);
        this.activityType = activityType;
    }

    @NonNull
    public ActivityType getActivityType() {
        return activityType;
    }

    @Override
    public String toString() {
        return "TXCPR_GetActivityTypePacket [" + activityType + " " + getRspCode() + "]";
    }

    /**
     * Returns null, after logging, when the byte matches no ActivityType, instead of building a
     * packet with an unknown type.
     */
    @Nullable
    public static TXCPR_GetActivityTypePacket decodeRsp(@NonNull TXCP_RspCode rspCode, @NonNull Decoder d) {
        final int activityTypeCode = d.uint8();
        final ActivityType activityType = ActivityType.fromCode(activityTypeCode);

        if (activityType == null) {
            L.e("decodeRsp invalid activityTypeCode", activityTypeCode);
            return null;
        }

        return new TXCPR_GetActivityTypePacket(rspCode, activityType);
    }


    public static byte encodeReq() {
        return 0x0B;
    }

}
