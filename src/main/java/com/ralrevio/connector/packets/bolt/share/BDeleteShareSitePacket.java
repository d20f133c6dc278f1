/*
 * Builds and parses the delete-share-site message, whose payload after the DELETE_SHARE_SITE
 * opcode is a single site-type code. encodeReqRsp produces the bytes for either direction, and
 * decodeReqRsp turns the payload back into a packet that holds the site type.
 */
package com.ralrevio.connector.packets.bolt.share;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltShare;
import com.ralrevio.connector.packets.Packet;

public class BDeleteShareSitePacket extends BSharePacket {

    @NonNull
    private static final Logger L = new Logger("BDeleteShareSitePacket");

    @NonNull
    private final BoltShare.BShareSiteType site;

    private BDeleteShareSitePacket(@NonNull BoltShare.BShareSiteType site) {
        super(Packet.Type.BDeleteShareSitePacket);
        this.site = site;
    }

    @NonNull
    public BoltShare.BShareSiteType getSiteType() {
        return site;
    }

    /**
     * Reads no opcode. encodeReqRsp writes the opcode first, so the caller must already have
     * consumed it and left d at the site code. An unknown code, or any exception while reading, is
     * logged and yields null.
     */
    @Nullable
    public static BDeleteShareSitePacket decodeReqRsp(@NonNull Decoder d) {
        try {
            final BoltShare.BShareSiteType site;

            int siteCode = d.uint8();
            site = BoltShare.BShareSiteType.fromCode(siteCode);
            if (site == null) {
                L.e("decodeReqRsp failed to decode BShareSiteType", siteCode);
                return null;
            }

            return new BDeleteShareSitePacket(site);
        } catch (Exception e) {
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] encodeReqRsp(@NonNull BoltShare.BShareSiteType site) {
        Encoder e = new Encoder();
        e.uint8(OpCode.DELETE_SHARE_SITE.getCode());
        e.uint8(site.getCode());
        return e.toByteArray();
    }

}
