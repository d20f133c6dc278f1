/*
 * Decodes the reply to the target heart rate settings request, op code 105, into a minimum, a
 * maximum and a step. It exposes them through FEControl.FEControlValueSettings, tagged as
 * TARGET_HR. The constructor reads three unsigned bytes in that order when the response is success
 * and leaves all three at 0 otherwise.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEControl;
import com.ralrevio.connector.packets.Packet;

public class GCCCPR_GetTargetHeartRateSettingsPacket extends GCCCPR_Packet implements FEControl.FEControlValueSettings {

    public static byte encode() {
        return 105;
    }

    private final double mMinimum;
    private final double mMaximum;
    private final double mMinimumIncrement;

    public GCCCPR_GetTargetHeartRateSettingsPacket(@GCCCP_RspCode.GCCCP_RspCodeEnum int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.GCCCPR_GetTargetHeartRateSettingsPacket, rspCode);

        mMinimum = success() ? decoder.uint8() : 0;
        mMaximum = success() ? decoder.uint8() : 0;
        mMinimumIncrement = success() ? decoder.uint8() : 0;
    }

    @Override
    public @NonNull FEControl.FEControlValueType getFEControlValueType() {
        return FEControl.FEControlValueType.TARGET_HR;
    }

    @Override
    public double getMaximum() {
        return mMaximum;
    }

    /**
     * Returns a boxed Double that this class never leaves null, even after a failed response.
     */
    @Override
    public Double getMinimumIncrement() {
        return mMinimumIncrement;
    }

    @Override
    public double getMinimum() {
        return mMinimum;
    }

    @Override
    public String toString() {
        return "GCCCPR_GetTargetHeartRateSettingsPacket [min=" + mMinimum + " max=" + mMaximum + " increm=" + mMinimumIncrement + ']';
    }
}
