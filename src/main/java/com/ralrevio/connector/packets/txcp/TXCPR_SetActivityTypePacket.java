/*
 * Builds the request that selects the device's activity type, and decodes the response to it. The
 * request is two bytes: the SetActivityType opcode followed by the activity code. The response
 * carries two codes, the type that was asked for and the type actually applied, which the device
 * may set differently. decodeRsp returns null when either code does not map to a known
 * ActivityType, and it is the only way to get an instance.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;

/**
 * TXCP req code setActivityType() response packet.
 * <p>
 * Holds the requested activity type and the activity type that was actually configured.
 */
public class TXCPR_SetActivityTypePacket extends TXCPR_Packet {

    private final ActivityType requestedActivityType;
    private final ActivityType actualActivityType;

    //
    // Constructor
    //

    private TXCPR_SetActivityTypePacket(TXCP_RspCode rspCode,
                                        ActivityType requestedActivityType,
                                        ActivityType actualActivityType) {
        super(Type.TXCPR_SetActivityTypePacket, rspCode);

        this.requestedActivityType = requestedActivityType;
        this.actualActivityType = actualActivityType;
    }

    //
    // TXCPR_SetActivityTypePacket
    //

    private static final Logger logger = new Logger("TXCPR_SetActivityTypePacket");

    /**
     * Order matters: the requested code is read first and the actual code second.
     */
    public static TXCPR_SetActivityTypePacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
        int requestedActivityTypeCode = decoder.uint8();
        ActivityType requestedActivityType = ActivityType.fromCode(requestedActivityTypeCode);

        if (requestedActivityType == null) {
            logger.e("decodeRsp invalid requestedActivityTypeCode", requestedActivityTypeCode);
            // Returns before reading the second byte, so an unknown requested code hides whatever
            // actual code followed.
            return null;
        }

        int actualActivityTypeCode = decoder.uint8();
        ActivityType actualActivityType = ActivityType.fromCode(actualActivityTypeCode);

        if (actualActivityType == null) {
            logger.e("decodeRsp invalid actualActivityTypeCode", actualActivityTypeCode);
            // Both codes must be known; a single bad byte discards the whole response.
            return null;
        }

        return new TXCPR_SetActivityTypePacket(rspCode, requestedActivityType, actualActivityType);
    }

    public ActivityType getRequestedActivityType() {
        return requestedActivityType;
    }

    public ActivityType getActualActivityType() {
        return actualActivityType;
    }

    @Override
    public String toString() {
        return "TXCPR_SetActivityTypePacket [req=" + requestedActivityType + " act=" + actualActivityType + " " + getRspCode() + "]";
    }

    /**
     * Callers should compare getActualActivityType with the type sent here, because the response
     * can report a different one.
     */
    public static byte[] encodeReq(ActivityType activityType) {
        final Encoder encoder = new Encoder();
        encoder.uint8(TXCP_OpCode.SetActivityType);
        encoder.uint8(activityType.getCode());
        return encoder.toByteArray();
    }
}
