/*
 * Carries a rider's id, name and count as a share packet. encodeReqRsp writes the RIDER_NAME
 * opcode, then the id, the count and the name via stringWithLen. decodeReqRsp starts after the
 * opcode, reads id, count and name in that same order, and returns null if reading throws.
 */
package com.ralrevio.connector.packets.bolt.share;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class BSetRiderNamePacket extends BSharePacket {

    private final int id;

    @NonNull
    private final String name;

    private final int count;

    private BSetRiderNamePacket(int id, @NonNull String name, int count) {
        super(Packet.Type.BSetRiderNamePacket);
        this.id = id;
        this.name = name;
        this.count = count;
    }


    /**
     * The cut counts Java chars, so a 17-character name such as "ABCDEFGHIJKLMNOPQ" is sent as
     * "ABCDEFGHIJKLMN". The caller's string itself is not changed.
     */
    public static byte[] encodeReqRsp(int id, @NonNull String name, int count) {
        Encoder e = new Encoder();
        // names are sent truncated to 14 characters
        if (name.length() > 14) name = name.substring(0, 14);
        e.uint8(OpCode.RIDER_NAME.getCode());
        e.uint16(id);
        // The count goes on the wire before the name, although the constructor takes the name
        // first; decodeReqRsp depends on this order.
        e.uint8(count);
        e.stringWithLen(name);
        return e.toByteArray();
    }


    @Nullable
    public static BSetRiderNamePacket decodeReqRsp(@NonNull Decoder d) {
        try {
            final int id;
            final int count;
            final String name;

            id = d.uint16();
            count = d.uint8();
            name = d.stringWithLen();
            return new BSetRiderNamePacket(id, name, count);
        } catch (Exception e) {
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    private static final Logger L = new Logger("BSetRiderLocationPacket");

    public int getId() {
        return id;
    }

    @NonNull
    public String getName() {
        return name;
    }


    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "BSetRiderNamePacket [id=" + id + ", name=" + name + ", count=" + count + "]";
    }



}
