/*
 * Sends remote notification events to the device and parses the device's acknowledgements. An
 * outgoing event is encoded as a type code plus a length-prefixed message and split by BlobUtils
 * into NOTIFEVENT packets. decodeReq parses that same payload back from a reassembled blob and
 * takes the event id from the blob, not from the payload. The acknowledgement, Rsp, is three
 * one-byte fields (event id, sequence and result). encodeRsp writes them after the NOTIFEVENT
 * opcode, and decodeRsp reads them starting just past it.
 */
package com.ralrevio.connector.packets.bolt.notif;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltNotif;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;

public class BNotifEventCodec {

    /**
     * A plain holder, not a packet subclass, unlike Rsp; its id is the blob id of the parts it was
     * rebuilt from.
     */
    public static class Req {

        private final int id;
        @NonNull
        private final BoltNotif.BRemoteNotifEvent type;
        @NonNull
        private final String msg;

        public Req(int id, @NonNull BoltNotif.BRemoteNotifEvent type, @NonNull String msg) {
            this.id = id;
            this.type = type;
            this.msg = msg;
        }

        public int getId() {
            return id;
        }

        @NonNull
        public String getMsg() {
            return msg;
        }

        @NonNull
        public BoltNotif.BRemoteNotifEvent getType() {
            return type;
        }

        @Override
        public String toString() {
            return "BNotifEventPacket.Req [id=" + id + ", type=" + type + ", msg=" + msg + "]";
        }

    }

    public static class Rsp extends BNotifPacket {

        private final int eventId;
        private final int sequence;
        @NonNull
        private final BoltNotif.BNotifEventResult result;

        Rsp(int eventId, int sequence, @NonNull BoltNotif.BNotifEventResult result) {
            super(Packet.Type.BNotifEventPacket);
            this.eventId = eventId;
            this.sequence = sequence;
            this.result = result;
        }

        public int getEventId() {
            return eventId;
        }

        @NonNull
        public BoltNotif.BNotifEventResult getResult() {
            return result;
        }

        public int getSequence() {
            return sequence;
        }

        @Override
        public String toString() {
            return "BNotifEventPacket.Rsp [id=" + eventId + ", sequence=" + sequence + ", result=" + result + "]";
        }

    }

    private static final Logger L = new Logger("BNotifEventCodec");

    @Nullable
    public static Req decodeReq(@NonNull IBlob blob) {
        try {
            // Only the blob's data is parsed: one byte of event type, then the message via
            // stringWithLen.
            Decoder d = new Decoder(blob.getData());

            final int typeCode = d.uint8();
            final BoltNotif.BRemoteNotifEvent type = BoltNotif.BRemoteNotifEvent.fromCode(typeCode);
            if (type == null) {
                L.e("decodeReq invalid typeCode", typeCode);
                return null;
            }

            final String msg = d.stringWithLen();

            // The id is checked only after parsing, so a bad type code or message fails first; a
            // blob without an id yields null.
            final Integer blobId = blob.getBlobId();
            if (blobId == null) {
                L.e("decodeReq no blobId");
                return null;
            }

            return new Req(blobId, type, msg);
        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder d) {
        try {
            // Each field is one unsigned byte, so ids and sequences range from 0 to 255; the
            // opcode must already have been consumed.
            final int id = d.uint8();
            final int sequence = d.uint8();
            final int resultCode = d.uint8();

            BoltNotif.BNotifEventResult result = BoltNotif.BNotifEventResult.fromCode(resultCode);
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new Rsp(id, sequence, result);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }

    }

    /**
     * The payload built here is exactly the layout decodeReq parses once the parts are
     * reassembled. eventId goes to BlobUtils with the payload, and decodeReq takes its id from the
     * blob.
     */
    public static Array<byte[]> encodeReqParts(@NonNull BoltNotif.BRemoteNotifEvent eventType, int eventId, @NonNull String msg, int maxPacketSize) {
        Encoder e = new Encoder();
        e.uint8(eventType.getCode());
        e.stringWithLen(msg);

        byte opCode = BNotifPacket.OpCode.NOTIFEVENT.getCode();
        byte lastOpCode = BNotifPacket.OpCode.NOTIFEVENTLAST.getCode();
        // BlobUtils receives both the part opcode and the last-part opcode plus maxPacketSize, and
        // its list of encoded packets is returned unchanged.
        return BlobUtils.encodeBlobToPackets(e.toByteArray(), eventId, 0, opCode, lastOpCode, maxPacketSize);
    }

    /**
     * Writes four bytes: the opcode, then the id, sequence and result code, one byte each.
     * decodeRsp reads the last three in the same order.
     */
    public static byte[] encodeRsp(int id, int sequence, @NonNull BoltNotif.BNotifEventResult result) {
        Encoder e = new Encoder();
        e.uint8(BNotifPacket.OpCode.NOTIFEVENT.getCode());
        e.uint8(id);
        e.uint8(sequence);
        e.uint8(result.getCode());
        return e.toByteArray();
    }

}
