/*
 * Carries a rider's position as a share packet: an id, a timestamp, a latitude and a longitude.
 * encodeReqRsp writes the RIDER_LOC opcode followed by these fields. decodeReqRsp reads them back
 * in the same order, starting after the opcode, for both request and response.
 */
package com.ralrevio.connector.packets.bolt.share;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

@SuppressWarnings("WeakerAccess")
public class BSetRiderLocationPacket extends BSharePacket {

    @NonNull
    private static final Logger L = new Logger("BSetRiderLocationPacket");

    /**
     * The rider id, which is written and read with uint16 on the wire.
     */
    private final int id;

    @NonNull
    private final TimeInstant time;

    private final float lat;

    private final float lon;

    private BSetRiderLocationPacket(int id, @NonNull TimeInstant time, float lat, float lon) {
        super(Packet.Type.BSetRiderLocationPacket);
        this.id = id;
        this.time = time;
        this.lat = lat;
        this.lon = lon;
    }

    public int getId() {
        return id;
    }

    public float getLat() {
        return lat;
    }

    @NonNull
    public TimeInstant getLocationTime() {
        return time;
    }

    public float getLon() {
        return lon;
    }

    @Override
    public String toString() {
        return "BSetRiderLocationPacket [" + id + " " + time + " " + lat + " " + lon + ']';
    }

    /**
     * The field order must match encodeReqRsp exactly: id, then time via timeInstantSec32, then
     * latitude and longitude, each via float4. Reading lat and lon in the other order would
     * silently swap the coordinates. Any exception is logged and gives null.
     */
    @Nullable
    public static BSetRiderLocationPacket decodeReqRsp(@NonNull Decoder d) {
        try {
            final int id;
            final TimeInstant time;
            final float lat;
            final float lon;

            id = d.uint16();
            time = d.timeInstantSec32();
            lat = d.float4();
            lon = d.float4();
            return new BSetRiderLocationPacket(id, time, lat, lon);
        } catch (Exception e) {
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * time is written with timeInstantSec32, the same encoding that decodeReqRsp reads back.
     */
    public static byte[] encodeReqRsp(int id, @NonNull TimeInstant time, float lat, float lon) {
        Encoder e = new Encoder();
        e.uint8(OpCode.RIDER_LOC.getCode());
        e.uint16(id);
        e.timeInstantSec32(time);
        e.float4(lat);
        e.float4(lon);
        return e.toByteArray();
    }

}
