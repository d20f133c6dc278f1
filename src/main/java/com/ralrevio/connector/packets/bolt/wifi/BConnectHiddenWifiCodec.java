/*
 * Encodes and decodes a request to join a hidden network by SSID and password, and the response to
 * it. encodeReqParts writes the SSID and then the password as null-terminated strings into one
 * blob. It hands that blob, the request id, both the CONNECT_HIDDEN and CONNECT_HIDDEN_LAST op
 * codes and maxPacketSize to BlobUtils, which cuts it into packets. decodeReq reads the two
 * strings back from a reassembled blob. On the answering side, encodeRsp puts a one-byte connect
 * code into the custom bytes of a SUCCESS StdBlobResult. decodeRsp parses the standard blob
 * response and reads that byte only when the result code reports success.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

/**
 * Abstract and holding only static members and nested classes, so it serves as a namespace rather
 * than a packet type.
 */
public abstract class BConnectHiddenWifiCodec {

    private final static Logger log = new Logger("BConnectHiddenWifiCodec");

    /**
     * A plain value holder for the decoded request; unlike Rsp it does not extend BWifiPacket.
     */
    public static class Req {

        @NonNull
        private final String ssid;
        @NonNull
        private final String password;

        public Req(@NonNull String ssid, @NonNull String password) {
            this.ssid = ssid;
            this.password = password;
        }

        @NonNull
        public String getPassword() {
            return password;
        }

        @NonNull
        public String getSsid() {
            return ssid;
        }

        @Override
        public String toString() {
            // Only the SSID is printed, so logging a Req never shows the password.
            return "BConnectHiddenWifiCodec.Req [" + ssid + "]";
        }
    }

    @Nullable
    public static Req decodeReq(@NonNull IBlob blob) {
        try {
            // Reads the strings in the same order encodeReqParts wrote them; any exception while
            // reading is logged and turns into a null result.
            final Decoder d = new Decoder(blob.getData());
            final String ssid = d.stringWithNull();
            final String password = d.stringWithNull();
            return new Req(ssid, password);
        } catch (Exception e) {
            log.e("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static class Rsp extends BWifiPacket {
        @NonNull
        private final StdBlobRsp stdBlobRsp;
        @Nullable
        private final BoltWifi.BConnectResult connectResult;

        public Rsp(@NonNull StdBlobRsp stdBlobRsp, @Nullable BoltWifi.BConnectResult connectResult) {
            super(Packet.Type.BConnectHiddenWifiRsp);
            this.stdBlobRsp = stdBlobRsp;
            this.connectResult = connectResult;
        }

        @Nullable
        public BoltWifi.BConnectResult getConnectResult() {
            return connectResult;
        }

        @NonNull
        public StdBlobRsp getStdBlobRsp() {
            return stdBlobRsp;
        }

        @Override
        public String toString() {
            return "BConnectHiddenWifiCodec.Rsp [stdBlobRsp=" + stdBlobRsp + " connectResult=" + connectResult + ']';
        }
    }

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder d) {
        // A null from the standard blob decoder means the packet could not be parsed, and
        // decodeRsp then returns null too.
        final StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(d);
        if (stdBlobRsp != null) {
            BoltWifi.BConnectResult connectResult = null;
            // Only a successful response carries the connect code; on any other result code
            // connectResult stays null and the Rsp is still returned.
            if (stdBlobRsp.getStdBlobResultCode().success()) {
                final Decoder customDecoder = new Decoder(stdBlobRsp.getCustomBytes());
                // The first custom byte is the code that encodeRsp wrote.
                int connectResultCode = customDecoder.uint8();
                connectResult = BoltWifi.BConnectResult.fromCode(connectResultCode);
                // An unknown connect code rejects the whole response, not just its result field.
                if (connectResult == null) {
                    log.e("decodeRsp invalid connectResultCode", connectResultCode);
                    return null;
                }
            }
            return new Rsp(stdBlobRsp, connectResult);
        }
        log.e("decodeRsp decodeStdBlobRsp FAILED");
        return null;
    }

    @NonNull
    public static Array<byte[]> encodeReqParts(int requestId, @NonNull String ssid, @NonNull String password, int maxPacketSize) {
        final Encoder e = new Encoder();
        // Order matters: decodeReq reads the SSID first and the password second.
        e.stringWithNull(ssid);
        e.stringWithNull(password);
        final byte[] blobData = e.toByteArray();
        final int opCode = BWifiPacket.OpCode.CONNECT_HIDDEN.getCode();
        final int opCodeLast = BWifiPacket.OpCode.CONNECT_HIDDEN_LAST.getCode();
        // requestId becomes the blob id of every part.
        return BlobUtils.encodeBlobToPackets(blobData, requestId, 0, opCode, opCodeLast, maxPacketSize);
    }

    @NonNull
    public static StdBlobResult encodeRsp(@NonNull BoltWifi.BConnectResult connectResult) {
        // The custom data is exactly one byte, which decodeRsp reads back with uint8.
        final Encoder e = new Encoder();
        e.uint8(connectResult.getCode());
        return new StdBlobResult(StdBlobResultCode.SUCCESS, e.toByteArray()); // connectResult is captured in custom data
    }
}
