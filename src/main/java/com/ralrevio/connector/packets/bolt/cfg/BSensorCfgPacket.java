/*
 * Converts a per-sensor setting between its wire form, Java values and CruxPrefs storage. Each
 * BSensorCfg kind maps to one Java type: String for DISPLAY_NAME, Integer for SENSOR_LOCATION and
 * WHEEL_CIRC_MM, Boolean for WHEEL_CIRC_AUTO_CAL, byte[] for both gear configs and Float for
 * CRANK_LENGTH_M. The encode, decode and prefs methods all switch on the kind to pick the matching
 * reader or writer. A packet with a null value stands for a read, and one with a value stands for
 * a write or a reply.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BSensorCfg;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.utility.CruxPrefs;

/**
 * Encode a SENSOR_CFG_V1 packet to set or read cfg for a specific sensor.
 * Decode a SENSOR_CFG_V1 request or response.
 */
public class BSensorCfgPacket extends BCfgPacket {

    private static final @NonNull Logger L = new Logger("BSensorCfgPacket");

    private final @NonNull BSensorCfg type;

    private final int sensorId;

    /**
     * Null when no bytes followed the sensor id, which marks a read. Otherwise it holds an object
     * of the Java type that matches the cfg kind.
     */
    private final @Nullable Object value;

    private BSensorCfgPacket(@NonNull BSensorCfg type, int sensorId, @Nullable Object value) {
        super(Packet.Type.BSensorCfgPacket);
        this.type = type;
        this.sensorId = sensorId;
        this.value = value;
    }

    public @NonNull BSensorCfg getCfgType() {
        return type;
    }

    public int getSensorId() {
        return sensorId;
    }

    public @Nullable Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BSensorCfgPacket [" + type + " " + value + "]";
    }

    //**********************************************************************************************
    // Decodes/encodes as part of CruxPrefs
    //**********************************************************************************************

    public static @Nullable Object decodeFromCruxPrefs(@NonNull CruxPrefs boltCfgPrefs, @NonNull BSensorCfg sensorCfg) {
        // Reads the stored value under the cfg's numeric code, using the getter that matches the
        // kind. The caller must cast the returned Object to that type. A kind with no case here
        // triggers Logger.assert_ and yields null.
        int sensorCfgCode = sensorCfg.getCode();

        switch (sensorCfg) {
            case DISPLAY_NAME:
                return boltCfgPrefs.getStr(sensorCfgCode);
            case SENSOR_LOCATION:
                return boltCfgPrefs.getUint8(sensorCfgCode);
            case WHEEL_CIRC_MM:
                return boltCfgPrefs.getUint16(sensorCfgCode);
            case WHEEL_CIRC_AUTO_CAL:
                return boltCfgPrefs.getBool(sensorCfgCode);
            case FRONT_GEAR_CFG:
            case REAR_GEAR_CFG:
                return boltCfgPrefs.getBytes(sensorCfgCode);
            case CRANK_LENGTH_M:
                return boltCfgPrefs.getFloat(sensorCfgCode);
            default:
                Logger.assert_(sensorCfg);
                return null;
        }
    }

    //**********************************************************************************************
    // Single cfg packet
    //**********************************************************************************************

    public static @Nullable BSensorCfgPacket decodeReqRspV1(@NonNull Decoder d) {
        // Expects the decoder to sit at the cfg code, after the opcode byte that encodeReqRspV1
        // writes first. The layout is cfg code (uint8), then sensor id (uint16), then an optional
        // value. An unknown cfg code, or any exception, gives null.
        try {
            int sensorCfgCode = d.uint8();
            BSensorCfg sensorCfg = BSensorCfg.fromCode(sensorCfgCode);
            if (sensorCfg == null) {
                L.e("decodeReqRspV1 failed to decode sensorCfgCode", sensorCfgCode);
                return null;
            }

            int sensorId = d.uint16();

            // Any byte left after the sensor id means a value is present. For a kind with no case
            // below, val stays null, so the result looks like a read.
            if (d.remaining() > 0) {

                Object val = null;

                switch (sensorCfg) {
                    case DISPLAY_NAME:
                        val = d.stringWithLen();
                        break;
                    case SENSOR_LOCATION:
                        val = d.uint8();
                        break;
                    case WHEEL_CIRC_MM:
                        val = d.uint16();
                        break;
                    case WHEEL_CIRC_AUTO_CAL:
                        val = d.bool();
                        break;
                    case FRONT_GEAR_CFG:
                    case REAR_GEAR_CFG:
                        // Gear configs take every remaining byte, so they carry no length field
                        // and must come last in the packet.
                        val = d.bytes(d.remaining());
                        break;
                    case CRANK_LENGTH_M:
                        val = d.float4();
                        break;
                    default:
                        break;
                }

                return new BSensorCfgPacket(sensorCfg, sensorId, val);
            } else {
                return new BSensorCfgPacket(sensorCfg, sensorId, null); // get
            }
        } catch (Exception ex) {
            L.e("decodeReqRspV1 Exception", ex);
            ex.printStackTrace();
            return null;
        }
    }


    /**
     * @return byte[4+]
     */
    public static @NonNull byte[] encodeReqRspV1(@NonNull BSensorCfg sensorCfg, int sensorId, @Nullable Object value) {
        // Writes the opcode (1 byte), the cfg code (1 byte) and the sensor id (2 bytes), which
        // gives at least 4 bytes. A null value stops there and yields the 4-byte read request. A
        // value of the wrong Java type for its kind throws ClassCastException.
        Encoder e = new Encoder();

        e.uint8(OpCode.SENSOR_CFG_V1.getCode());
        e.uint8(sensorCfg.getCode());
        e.uint16(sensorId);
        if (value == null) {
            return e.toByteArray();
        }

        switch (sensorCfg) {
            case DISPLAY_NAME:
                String name = (String) value;
                // Names longer than 13 characters are cut: a 20-character name is sent as its
                // first 13 characters.
                if (name.length() > 13) {
                    name = name.substring(0, 13);
                }
                e.stringWithLen(name);
                break;
            case SENSOR_LOCATION:
                e.uint8((Integer) value);
                break;
            case WHEEL_CIRC_MM:
                e.uint16((Integer) value);
                break;
            case WHEEL_CIRC_AUTO_CAL:
                e.bool((Boolean) value);
                break;
            case FRONT_GEAR_CFG:
            case REAR_GEAR_CFG:
                e.bytes((byte[]) value);
                break;
            case CRANK_LENGTH_M:
                e.float4((Float) value);
                break;
            default:
                break;
        }

        return e.toByteArray();
    }

    /**
     * Stores a value under the cfg's numeric code with the typed setter for its kind. The value
     * must already have that kind's Java type, or the cast throws ClassCastException.
     */
    public static void encodeToCruxPrefs(@NonNull CruxPrefs boltCfgPrefs, @NonNull BSensorCfg sensorCfg, @NonNull Object value) {
        int sensorCfgCode = sensorCfg.getCode();

        switch (sensorCfg) {
            case DISPLAY_NAME:
                boltCfgPrefs.putStr(sensorCfgCode, (String) value);
                break;
            case SENSOR_LOCATION:
                boltCfgPrefs.putInt8(sensorCfgCode, (Integer) value);
                break;
            case WHEEL_CIRC_MM:
                boltCfgPrefs.putInt16(sensorCfgCode, (Integer) value);
                break;
            case WHEEL_CIRC_AUTO_CAL:
                boltCfgPrefs.putBool(sensorCfgCode, (Boolean) value);
                break;
            case FRONT_GEAR_CFG:
            case REAR_GEAR_CFG:
                boltCfgPrefs.putBytes(sensorCfgCode, (byte[]) value);
                break;
            case CRANK_LENGTH_M:
                boltCfgPrefs.putFloat(sensorCfgCode, (Float) value);
                break;
            default:
                Logger.assert_(sensorCfg);
                break;
        }
    }
}
