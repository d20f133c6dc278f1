/*
 * Decodes the reply that reports speed limits. Each of the three reads is guarded by success(), so
 * a failure code consumes no bytes and yields 0.0 for minimum, maximum and step. On success, three
 * unsigned 16-bit values are read in that order and divided by 100. The getters return them,
 * tagged as SPEED, through FEControlValueSettings.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEControl;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to op code 101 carrying minimum, maximum and step, each in hundredths.
 */
public class GCCCPR_GetSpeedSettingsPacket extends GCCCPR_Packet implements FEControl.FEControlValueSettings {

    public static byte encode() {
        return 101;
    }

    private final double mMinimum;
    private final double mMaximum;
    private final double mMinimumIncrement;

    public GCCCPR_GetSpeedSettingsPacket(@GCCCP_RspCode.GCCCP_RspCodeEnum int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.GCCCPR_GetSpeedSettingsPacket, rspCode);

        // Unsigned 16-bit values: raw 2000 gives 20.0, and the largest possible value is 655.35.
        int minSpeed = success() ? decoder.uint16() : 0;
        mMinimum = minSpeed / 100d;

        // The decoder is called without an offset, so the call order alone decides that the second
        // value is the maximum.
        int maxSpeed = success() ? decoder.uint16() : 0;
        mMaximum = maxSpeed / 100d;

        int minIncrement = success() ? decoder.uint16() : 0;
        mMinimumIncrement = minIncrement / 100d;
    }

    @Override
    public @NonNull FEControl.FEControlValueType getFEControlValueType() {
        return FEControl.FEControlValueType.SPEED;
    }

    @Override
    public double getMaximum() {
        return mMaximum;
    }

    @Override
    public Double getMinimumIncrement() {
        // Autoboxed from the primitive field, so this never returns null.
        return mMinimumIncrement;
    }

    @Override
    public double getMinimum() {
        return mMinimum;
    }

    @Override
    public String toString() {
        return "GCCCPR_GetSpeedSettingsPacket [min=" + mMinimum + " max=" + mMaximum + " increm=" + mMinimumIncrement + ']';
    }
}
