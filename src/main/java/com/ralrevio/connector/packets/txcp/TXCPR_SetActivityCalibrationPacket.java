/*
 * Builds the request that writes one part of an activity's calibration data, and decodes the
 * device's response to it. The request is the SetActivityCalibration opcode, the activity code,
 * the part number and then the raw calibration bytes. The response only echoes the activity code
 * and part, so success or failure is carried solely by the response code. Instances are created
 * only through decodeRsp.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;

/**
 * TXCP req Code setActivityCalibration() response packet.
 */
public class TXCPR_SetActivityCalibrationPacket extends TXCPR_Packet {

    private static final Logger logger = new Logger("TXCPR_SetActivityCalibrationPacket");

    private final ActivityType activityType;
    private final int part;

    //
    // Constructor
    //

    private TXCPR_SetActivityCalibrationPacket(TXCP_RspCode pRspCode,
                                               ActivityType activityType,
                                               int part) {
        super(Type.TXCPR_SetActivityCalibrationPacket, pRspCode);

        this.activityType = activityType;
        this.part = part;
    }

    //
    // TXCPR_SetActivityCalibrationPacket
    //

    public ActivityType getActivityType() {
        return activityType;
    }


    public int getPart() {
        return part;
    }

    @Override
    public String toString() {
        return "TXCPR_SetActivityCalibrationPacket [" + activityType + " " + part + " " + getRspCode() + "]";
    }

    public static TXCPR_SetActivityCalibrationPacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
        // The activity code and part are decoded whatever the response code is, so failed
        // responses still carry them.
        int activityTypeCode = decoder.uint8();
        ActivityType activityType = ActivityType.fromCode(activityTypeCode);

        if (activityType == null) {
            logger.e("decodeRsp invalid activityTypeCode", activityTypeCode);
            // Returns null without reading the part byte, and callers must handle that.
            return null;
        }

        int part = decoder.uint8();

        TXCPR_SetActivityCalibrationPacket pkt = new TXCPR_SetActivityCalibrationPacket(rspCode, activityType, part);

        return pkt;
    }

    public static byte[] encodeReq(ActivityType activityType, int part, byte[] calibrationData) {

        // A null array throws NullPointerException at the length check. Valid input gives a
        // request of 4 to 18 bytes, since 3 header bytes come first.
        if (calibrationData.length < 1 || calibrationData.length > 15) {
            throw new IllegalArgumentException("TXCPR_SetActivityCalibrationPacket.encodeRequest() data must be between 1-15 bytes long (inclusive)");
        }

        final Encoder encoder = new Encoder();
        encoder.uint8(TXCP_OpCode.SetActivityCalibration);
        encoder.uint8(activityType.getCode());
        encoder.uint8(part);
        encoder.bytes(calibrationData);
        return encoder.toByteArray();
    }
}
