/*
 * Packet carrying a one-byte sensor location code. It is built either directly from an int or
 * through decode, which reads the byte and turns any read failure into a null result.
 */
package com.ralrevio.connector.packets.general;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;

public class SensorLocationPacket extends Packet {

    @NonNull
    private static final String TAG = "SensorLocationPacket";

    private final int sensorLocation;

    public SensorLocationPacket(int sensorLocation) {
        super(Type.SensorLocationPacket);
        this.sensorLocation = sensorLocation;
    }

    public int getSensorLocation() {
        return sensorLocation;
    }

    @Override
    public String toString() {
        return "SensorLocationPacket [" + sensorLocation + "]";
    }

    /**
     * Reads one byte, so the location is 0..255. Any exception is logged under TAG, its stack
     * trace is printed and null is returned, so callers check for null instead of catching.
     */
    @Nullable
    public static SensorLocationPacket decode(@NonNull Decoder d) {
        try {
            int sensorLocation = d.uint8();
            return new SensorLocationPacket(sensorLocation);
        } catch (Exception e) {
            Log.e(TAG, "decode Exception", e);
            e.printStackTrace();
            return null;
        }
    }

}
