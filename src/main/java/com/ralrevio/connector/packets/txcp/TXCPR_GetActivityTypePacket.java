/*
 * Decodes the response to the get-activity-type request, whose body is one activity type byte.
 * decodeRsp returns null when that byte does not map to a known ActivityType. encodeReq returns
 * the opcode byte 0x0B, the same value create dispatches here.
 */
package com.ralrevio.connector.packets.txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;

public class TXCPR_GetActivityTypePacket extends TXCPR_Packet {
    private static final Logger L = new Logger("TXCPR_GetActivityTypePacket");

    @NonNull
    private final ActivityType activityType;

    /**
     * Private, so instances come only from decodeRsp, which has already checked the activity type.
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
    
    @Nullable
    public static TXCPR_GetActivityTypePacket decodeRsp(@NonNull TXCP_RspCode rspCode, @NonNull Decoder d) {
        // The type byte is read even when the response code shows failure, so a failed response
        // must still carry this byte.
        int activityTypeCode = d.uint8();
        ActivityType activityType = ActivityType.fromCode(activityTypeCode);
        // The null is returned as-is to TXCPR_Packet.create, which passes it on to its own caller.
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
