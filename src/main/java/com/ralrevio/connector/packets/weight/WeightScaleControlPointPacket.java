/*
 * Splits a scale control point value into its op code and its raw parameter bytes, which are kept
 * for logging.
 */
package com.ralrevio.connector.packets.weight;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * A value of the scale control point: an op code byte followed by its parameters, which are kept
 * as they came.
 */
public class WeightScaleControlPointPacket extends Packet {

    private final int mOpCode;

    @NonNull
    private final byte[] mParams;

    public WeightScaleControlPointPacket(@NonNull Decoder decoder) {
        super(Type.WeightScaleControlPointPacket);
        // uint8 reads the op code as 0 to 255.
        mOpCode = decoder.uint8();
        // There is no check on the remaining length, so params come from copyRemaining even when
        // only the op code was sent.
        mParams = decoder.copyRemaining();
    }

    @Override
    public String toString() {
        return "WeightScaleControlPointPacket [opCode=" + mOpCode + ", params=" + Arrays.toString(mParams) + "]";
    }
}
