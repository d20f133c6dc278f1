/*
 * Encodes and decodes a request to connect to an already known network by its numeric id, and the
 * one-packet reply. The request blob carries the password bytes followed by a zero byte, and the
 * network id travels as the blob id rather than in the data. encodeReqParts splits that blob into
 * CONNECT packets, decodeReqPart checks each incoming part, and decodeReq builds a Req from the
 * reassembled blob. The reply is four bytes from encodeRsp: op code, network id, sequence and
 * result code. decodeRsp starts reading at the network id, so it expects a decoder already past
 * the op code.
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
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

public abstract class BConnectWifiCodec {

    
    private final static Logger log = new Logger("BConnectWifiPacket");

    public static class Req {
        
        /**
         * Holds the value the constructor receives as wifiNetworkId.
         */
        private final int wifiId;
        @NonNull
        private final String password;
        
        public Req(int wifiNetworkId, @NonNull String password) {
            this.wifiId = wifiNetworkId;
            this.password = password;
        }

        @NonNull
        public String getPassword() {
            return password;
        }
        
        public int getWifiNetworkId() {
            return wifiId;
        }
        
        @Override
        public String toString() {
            // The password is left out of the printed text.
            return "BConnectWifiPacket.Req [wifiId=" + wifiId + "]";
        }
    }
    
    @Nullable
    public static Req decodeReq(@NonNull IBlob blob) {
        // The network id comes from the blob id, so a blob without one cannot be turned into a
        // request.
        final Integer wifiId = blob.getBlobId();
        if (wifiId == null) {
            log.e("decodeReq missing ID");
            return null;
        }
        // Decodes with the platform default charset, the same charset password.getBytes() uses in
        // encodeReqParts.
        final String password = new String(blob.getData());
        return new Req(wifiId, password);
    }
    
    @Nullable
    public static IBlobPacket decodeReqPart(@NonNull Decoder d) {
        final IBlobPacket p = BlobUtils.decodeNullTerminatedPacket(d, true);
        if (p == null) {
            log.e("decodeReqPart decodeNullTerminatedPacket FAILED");
            return null;
        }
        // Every part must carry a blob id, because decodeReq later reads the network id from it.
        if (p.getBlobId() == null) {
            log.e("decodeReqPart missing ID");
            return null;
        }
        return p;
    }

    public static class Rsp extends BWifiPacket {
        private final int wifiId;
        private final int sequence;
        
        @NonNull
        private final BoltWifi.BConnectResult result;
        
        /**
         * Private, so an Rsp can only be produced by decodeRsp.
         */
        private Rsp(int wifiId, int sequence, @NonNull BoltWifi.BConnectResult result) {
            super(Packet.Type.BConnectWifiPacket);
            this.wifiId = wifiId;
            this.sequence = sequence;
            this.result = result;
        }

        @NonNull
        public BoltWifi.BConnectResult getResult() {
            return result;
        }

        public int getWifiNetworkId() {
            return wifiId;
        }
        
        @Override
        public String toString() {
            return "BConnectWifiPacket.Rsp [wifiId=" + wifiId + ", result=" + result + "]";
        }

		public int getSequence() {
			return sequence;
		}
    }

    @Nullable
    public static Rsp decodeRsp(@NonNull Decoder d) {
        try {
            // Three single bytes in the order encodeRsp writes them after its op code; any
            // exception, such as from input that is too short, is caught below and yields null.
            final int wifiId = d.uint8();
            final int sequence = d.uint8();
            final int connectResultCode = d.uint8();
            final BoltWifi.BConnectResult connectResult = BoltWifi.BConnectResult.fromCode(connectResultCode);
            // An unknown result code rejects the whole reply.
            if (connectResult == null) {
                log.e("decodeRsp invalid connectResultCode", connectResultCode);
                return null;
            }
            return new Rsp(wifiId, sequence, connectResult);
        } catch (Exception e) {
            log.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static Array<byte[]> encodeReqParts(int wifiId, @NonNull String password, int maxPacketSize) {
        final Encoder e = new Encoder();
        // Password bytes followed by a single zero byte as terminator.
        e.bytes(password.getBytes());
        e.uint8(0);
        final int opCode = BWifiPacket.OpCode.CONNECT.getCode();
        // CONNECT is passed as both op codes, and wifiId is passed as the blob id that decodeReq
        // reads back as the network id.
        return BlobUtils.encodeBlobToPackets(e.toByteArray(), wifiId, 0, opCode, opCode, maxPacketSize);
    }
    
    public static byte[] encodeRsp(int wifiId, int sequence, @NonNull BoltWifi.BConnectResult result) {
        final Encoder e = new Encoder();
        e.uint8(BWifiPacket.OpCode.CONNECT.getCode());
        // The cast keeps only the low eight bits, so an id of 300 is written as 44.
        e.uint8((byte) wifiId);
        e.uint8(sequence);
        e.uint8(result.getCode());
        return e.toByteArray();
    }

}
