/*
 * Builds the two-byte request that resets calibration for one activity type, and decodes the reply
 * into a packet holding that type and the response code the caller passes in. decodeRsp reads from
 * the decoder's current position, so the caller must already have consumed whatever precedes the
 * activity type byte.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;

/**
 * TXCP req Code ResetActivityCalibration() response packet.
 */
public class TXCPR_ResetActivityCalibrationPacket extends TXCPR_Packet {

    private static final Logger logger = new Logger("TXCPR_ResetActivityCalibrationPacket");

    private final ActivityType activityType;

    //
    // Constructor
    //

    private TXCPR_ResetActivityCalibrationPacket(TXCP_RspCode rspCode, ActivityType activityType) {
        super(Type.TXCPR_ResetActivityCalibrationPacket, rspCode);

        this.activityType = activityType;
    }

    //
    // TXCPR_ResetActivityCalibrationPacket
    //

    public ActivityType getActivityType() {
        return activityType;
    }

    @Override
    public String toString() {
        return "TXCPR_ResetActivityCalibrationPacket [" + activityType + " " + getRspCode() + "]";
    }

    /**
     * The response echoes only the activity type. An unknown code is logged and yields null.
     */
    public static TXCPR_ResetActivityCalibrationPacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
        // Only one byte is read here; any bytes after it stay unread in the decoder.
        int activityTypeCode = decoder.uint8();
        ActivityType activityType = ActivityType.fromCode(activityTypeCode);

        // The type is checked whatever the response code is, so even a failure reply with an
        // unknown type gives null instead of a packet.
        if (activityType == null) {
            logger.e("decodeRsp invalid activityTypeCode", activityTypeCode);
            return null;
        }

        TXCPR_ResetActivityCalibrationPacket pkt = new TXCPR_ResetActivityCalibrationPacket(rspCode, activityType);


        return pkt;
    }

    /**
     * The request is two bytes: op code and activity type code.
     */
    public static byte[] encodeReq(ActivityType activityType) {
        final Encoder encoder = new Encoder();
        encoder.uint8(TXCP_OpCode.ResetActivityCalibration);
        // A null activityType throws NullPointerException here, after the op code byte is written.
        encoder.uint8(activityType.getCode());
        return encoder.toByteArray();
    }

}
