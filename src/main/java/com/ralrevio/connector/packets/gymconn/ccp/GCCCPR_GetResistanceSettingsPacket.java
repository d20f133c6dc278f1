/*
 * Decodes the reply that reports resistance limits. Only when success() holds does the constructor
 * read three unsigned 16-bit values (minimum, maximum and step), each divided by 100. A failure
 * code reads nothing and leaves all three at 0.0. The getters return the stored values, tagged as
 * RESISTANCE, to FEControlValueSettings callers.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEControl;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to op code 103 carrying minimum, maximum and step, each in hundredths.
 */
public class GCCCPR_GetResistanceSettingsPacket extends GCCCPR_Packet implements FEControl.FEControlValueSettings {

    public static byte encode() {
        return 103;
    }

    private final double mMinimum;
    private final double mMaximum;
    private final double mMinimumIncrement;

    public GCCCPR_GetResistanceSettingsPacket(@GCCCP_RspCode.GCCCP_RspCodeEnum int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.GCCCPR_GetResistanceSettingsPacket, rspCode);

        // All three values are unsigned, so unlike incline no limit can be negative: 0..65535
        // gives 0.0..655.35.
        int minSetting = success() ? decoder.uint16() : 0;
        mMinimum = minSetting / 100d;

        int maxSetting = success() ? decoder.uint16() : 0;
        mMaximum = maxSetting / 100d;

        // A step of 0.0 can come from a raw 0 or from any failure response, so code that divides
        // by it or steps with it has to allow for zero.
        int minIncrement = success() ? decoder.uint16() : 0;
        mMinimumIncrement = minIncrement / 100d;
    }

    @Override
    public @NonNull FEControl.FEControlValueType getFEControlValueType() {
        return FEControl.FEControlValueType.RESISTANCE;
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
        return "GCCCPR_GetResistanceSettingsPacket [min=" + mMinimum + " max=" + mMaximum + " increm=" + mMinimumIncrement + ']';
    }
}
