/*
 * Decodes the reply that reports incline limits. The constructor asks success() before each read,
 * so a failure code consumes no bytes and leaves minimum, maximum and step at 0.0. On success it
 * reads a signed minimum, a signed maximum and an unsigned step in that order, dividing each by
 * 100. The getters hand the stored values to FEControlValueSettings callers, tagged as
 * INCLINATION.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEControl;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to op code 102 carrying minimum, maximum and step, each in hundredths.
 */
public class GCCCPR_GetInclineSettingsPacket extends GCCCPR_Packet implements FEControl.FEControlValueSettings {

    public static byte encode() {
        return 102;
    }

    private final double mMinimum;
    private final double mMaximum;
    private final double mMinimumIncrement;

    public GCCCPR_GetInclineSettingsPacket(@GCCCP_RspCode.GCCCP_RspCodeEnum int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.GCCCPR_GetInclineSettingsPacket, rspCode);

        // Signed, so the minimum may be negative: raw -500 gives -5.0, and raw 1500 gives 15.0.
        int minSetting = success() ? decoder.sint16() : 0;
        mMinimum = minSetting / 100d;

        // No offset is passed to the decoder, so being the second read is what makes this the
        // maximum; raw -200 gives -2.0.
        int maxSetting = success() ? decoder.sint16() : 0;
        mMaximum = maxSetting / 100d;

        // Unlike the two limits, the step is unsigned: 0..65535 gives 0.0..655.35.
        int minIncrement = success() ? decoder.uint16() : 0;
        mMinimumIncrement = minIncrement / 100d;
    }

    @Override
    public @NonNull FEControl.FEControlValueType getFEControlValueType() {
        return FEControl.FEControlValueType.INCLINATION;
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
        return "GCCCPR_GetInclineSettingsPacket [min=" + mMinimum + " max=" + mMaximum + " increm=" + mMinimumIncrement + ']';
    }
}
