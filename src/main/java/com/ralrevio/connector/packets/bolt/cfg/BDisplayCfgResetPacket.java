/*
 * Encodes and decodes the display-config reset exchange. The request is the RESET_DISPLAY_CFG
 * opcode alone; the response is that opcode plus a result byte. decodeRsp maps the result byte to
 * a StdBlobResultCode, or returns null if the code is unknown.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;

public class BDisplayCfgResetPacket extends BCfgPacket {

    private static final Logger L = new Logger("BDisplayCfgResetPacket");

    @NonNull
    private final StdBlobResultCode result;

    protected BDisplayCfgResetPacket(@NonNull StdBlobResultCode result) {
        super(Packet.Type.BDisplayCfgResetPacket);
        this.result = result;
    }

    @NonNull
    public StdBlobResultCode getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "BDisplayCfgResetPacket [" + result + "]";
    }

    @Nullable
    public static BDisplayCfgResetPacket decodeRsp(@NonNull Decoder d) {

        // Only the result byte is read, so the decoder must already be past the opcode; unlike the
        // other decoders here, nothing catches decoder exceptions, so they reach the caller.
        final int resultCode = d.uint8();
        final StdBlobResultCode result = StdBlobResultCode.fromCode(resultCode);

        if (result == null) {
            L.e("decodeRsp invalid resultCode", resultCode);
            return null;
        }

        return new BDisplayCfgResetPacket(result);
    }

    /**
     * The request has no payload, so it is returned as a single byte rather than an array.
     */
    public static byte encodeReq() {
        return (byte) OpCode.RESET_DISPLAY_CFG.getCode();
    }

    public static byte[] encodeRsp(@NonNull StdBlobResultCode result) {
        Encoder e = new Encoder();
        e.uint8(OpCode.RESET_DISPLAY_CFG.getCode());
        e.uint8(result.getCode());
        return e.toByteArray();
    }

}
