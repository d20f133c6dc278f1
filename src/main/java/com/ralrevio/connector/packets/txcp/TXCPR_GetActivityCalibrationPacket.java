/*
 * Builds the request that asks for one part of the calibration data for an activity type, and
 * decodes the response to it. The request is three bytes: the GetActivityCalibration opcode, the
 * activity code and the part number. The response echoes the activity code and part, followed by
 * the calibration bytes when the response code reports success. Instances are created only through
 * decodeRsp.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;

import java.util.Arrays;

/**
 * TXCP req Code getActivityCalibration() response packet.
 */
public class TXCPR_GetActivityCalibrationPacket extends TXCPR_Packet {

    private static final Logger logger = new Logger("TXCPR_GetActivityCalibrationPacket");

    private final ActivityType activityType;
    private final int part;
    /**
     * Null when the response code is not a success, so callers should check the response code
     * before using getData.
     */
    private final byte[] data;

    //
    // Constructor
    //

    private TXCPR_GetActivityCalibrationPacket(TXCP_RspCode rspCode,
                                               ActivityType activityType,
                                               int part,
                                               byte[] data) {
        super(Type.TXCPR_GetActivityCalibrationPacket, rspCode);

        this.activityType = activityType;
        this.part = part;
        this.data = data;
    }

    //
    // TXCPR_GetActivityCalibrationPacket
    //

    public static TXCPR_GetActivityCalibrationPacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
        // The response must start with the activity code and then the part, the same order
        // encodeReq writes them.
        final int activityTypeCode = decoder.uint8();
        final ActivityType activityType = ActivityType.fromCode(activityTypeCode);

        if (activityType == null) {
            logger.e("decode invalid activityTypeCode", activityTypeCode);
            // Returning null rather than throwing means callers must null-check the result. The
            // part byte is not read in this case.
            return null;
        }

        final int part = decoder.uint8();

        final byte[] data;

        if (rspCode.success()) {
            // Takes every byte after the part field, whatever its length, including zero bytes.
            data = decoder.copyRemaining();
        } else {
            data = null;
        }

        final TXCPR_GetActivityCalibrationPacket pkt = new TXCPR_GetActivityCalibrationPacket(rspCode, activityType, part, data);

        return pkt;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public byte[] getData() {
        return data;
    }

    public int getPart() {
        return part;
    }


    @Override
    public String toString() {
        // Arrays.toString prints "null" when data is absent.
        return "TXCPR_GetActivityCalibrationPacket [" + activityType + " " + part + " " + Arrays.toString(data) + " " + getRspCode() + "]";
    }

    public static byte[] encodeReq(ActivityType activityType, int part) {
        final Encoder encoder = new Encoder();
        encoder.uint8(TXCP_OpCode.GetActivityCalibration);
        encoder.uint8(activityType.getCode());
        encoder.uint8(part);
        return encoder.toByteArray();
    }
}
