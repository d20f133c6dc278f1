/*
 * Encodes and decodes the request and response that ask for a share site's auth status. A request
 * is the GET_AUTH_STATUS opcode plus a site code, and decodeReq returns only the site type rather
 * than a packet. A response adds a status code, and decodeRsp wraps both values in Rsp, the only
 * subclass defined here. Both decoders start after the opcode and return null on an invalid code
 * or an exception.
 */
package com.ralrevio.connector.packets.bolt.share;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltShare;
import com.ralrevio.connector.packets.Packet;

/**
 * Abstract with a private constructor, so only classes nested inside it, such as Rsp, can extend
 * it.
 */
public abstract class BGetShareSiteAuthStatusPacket extends BSharePacket {

    public static class Rsp extends BGetShareSiteAuthStatusPacket {

        @NonNull
        private final BoltShare.BShareSiteType siteType;

        @NonNull
        private final BoltShare.BAuthStatus status;
        
        public Rsp(@NonNull BoltShare.BShareSiteType siteType, @NonNull BoltShare.BAuthStatus status) {
            super();
            this.siteType = siteType;
            this.status = status;
        }
        
        @NonNull
        public BoltShare.BShareSiteType getSiteType() {
            return siteType;
        }
        
        @NonNull
        public BoltShare.BAuthStatus getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return "BGetShareSiteAuthStatusPacket.Rsp [siteType=" + siteType + ", status=" + status + "]";
        }

    }

    /**
     * Since this is the only constructor, every subclass gets the same packet type without passing
     * anything.
     */
    private BGetShareSiteAuthStatusPacket() {
        super(Packet.Type.BGetShareSiteAuthStatusPacket);
    }

    /**
     * The byte order is opcode, site code, then status code; decodeRsp reads the last two in that
     * same order.
     */
    public static byte[] encodeRsp(@NonNull BoltShare.BShareSiteType type, @NonNull BoltShare.BAuthStatus status) {
        Encoder e = new Encoder();
        e.uint8(OpCode.GET_AUTH_STATUS.getCode());
        e.uint8(type.getCode());
        e.uint8(status.getCode());
        return e.toByteArray();
    }

    /**
     * Same layout as encodeRsp without the status byte, so decodeReq reads only one code.
     */
    public static byte[] encodeReq(@NonNull BoltShare.BShareSiteType type) {
        Encoder e = new Encoder();
        e.uint8(OpCode.GET_AUTH_STATUS.getCode());
        e.uint8(type.getCode());
        return e.toByteArray();
    }

    @NonNull
    private static final Logger L = new Logger("BGetShareSiteAuthStatusPacket");

    /**
     * Returns the site type alone. An unknown code, or an exception while reading, is logged and
     * gives null.
     */
    @Nullable
    public static BoltShare.BShareSiteType decodeReq(@NonNull Decoder d) {
        try {
            final BoltShare.BShareSiteType type;

            int typeCode = d.uint8();
            type = BoltShare.BShareSiteType.fromCode(typeCode);
            if (type == null) {
                L.e("decodeReq invalid typeCode", typeCode);
                return null;
            }

            return type;
        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The site code is read and checked before the status code, so an invalid site code returns
     * null before the status byte is consumed.
     */
    @Nullable
    public static BGetShareSiteAuthStatusPacket.Rsp decodeRsp(@NonNull Decoder d) {
        try {
            final BoltShare.BShareSiteType type;
            final BoltShare.BAuthStatus status;

            int typeCode = d.uint8();
            type = BoltShare.BShareSiteType.fromCode(typeCode);
            if (type == null) {
                L.e("decodeRsp invalid typeCode", typeCode);
                return null;
            }

            int statusCode = d.uint8();
            status = BoltShare.BAuthStatus.fromCode(statusCode);
            if (status == null) {
                L.e("decodeRsp invalid statusCode", statusCode);
                return null;
            }

            return new BGetShareSiteAuthStatusPacket.Rsp(type, status);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

}
