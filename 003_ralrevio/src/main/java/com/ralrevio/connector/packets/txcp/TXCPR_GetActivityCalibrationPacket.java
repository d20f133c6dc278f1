/*
 * Builds the request for one part of an activity type's calibration data and decodes the matching
 * reply. The reply body is the activity type byte, the part number byte, and, only when the
 * response code reports success, every remaining byte as the calibration data.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;

import java.util.Arrays;

public class TXCPR_GetActivityCalibrationPacket extends TXCPR_Packet {

    private static final Logger L = new Logger("TXCPR_GetActivityCalibrationPacket");
    
    private final ActivityType activityType;
    
    private final int part;
    
    private final byte data[];
    
    private TXCPR_GetActivityCalibrationPacket(TXCP_RspCode rspCode, ActivityType activityType, int part, byte data[]) {
        super(Type.TXCPR_GetActivityCalibrationPacket, rspCode);
        this.activityType = activityType;
        this.part = part;
        this.data = data;
    }

    /**
     * Returns null, after logging, when the activity type byte matches no ActivityType; in that
     * case only that one byte has been consumed. On a failed response the packet is still built,
     * but getData returns null.
     */
    public static TXCPR_GetActivityCalibrationPacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
        final int activityTypeCode = decoder.uint8();
        final ActivityType activityType = ActivityType.fromCode(activityTypeCode);
        if (activityType == null) {
            L.e("decode invalid activityTypeCode", activityTypeCode);
            return null;
        }
        
        final int part = decoder.uint8();

        final byte[] data;
        if (rspCode.success()) {
            data = decoder.copyRemaining();
        } else {
            data = null;
        }
        
        return new TXCPR_GetActivityCalibrationPacket(rspCode, activityType, part, data);
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    /**
     * Returns the stored array itself, so changes made through it are visible in this packet.
     */
    public byte[] getData() {
        return data;
    }
    
    public int getPart() {
        return part;
    }

    @Override
    public String toString() {
        return "TXCPR_GetActivityCalibrationPacket [" + activityType + " " + part + " " + Arrays.toString(data) + " " + getRspCode() + "]";
    }

    /**
     * Writes three bytes: the request opcode 21, the activity type code and the part number.
     */
    public static byte[] encodeReq(ActivityType activityType, int part) {
        final Encoder e = new Encoder();
        e.uint8(21);
        e.uint8(activityType.getCode());
        e.uint8(part);
        return e.toByteArray();
    }
}
