/*
 * Decodes the reply that reports target-power limits. On success the constructor reads three
 * unsigned 16-bit values (minimum, maximum and step) and stores each as an unchanged double. On a
 * failure code each guard short-circuits to 0, so no bytes are read and all three are 0.0. The
 * getters expose them, tagged as TARGET_POWER, through FEControlValueSettings.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEControl;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to op code 104. The limits and step are unsigned 16-bit values used without scaling.
 */
public class GCCCPR_GetTargetPowerSettingsPacket extends GCCCPR_Packet implements FEControl.FEControlValueSettings {

    public static byte encode() {
        return 104;
    }

    private final double mMinimum;
    private final double mMaximum;
    private final double mMinimumIncrement;

    public GCCCPR_GetTargetPowerSettingsPacket(@GCCCP_RspCode.GCCCP_RspCodeEnum int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.GCCCPR_GetTargetPowerSettingsPacket, rspCode);

        // The range is 0..65535 as read; raw 250 becomes 250.0.
        mMinimum = success() ? decoder.uint16() : 0;
        // Unlike the speed and resistance replies, nothing is divided by 100 here, so raw 2000
        // stays 2000.0 rather than becoming 20.0.
        mMaximum = success() ? decoder.uint16() : 0;
        mMinimumIncrement = success() ? decoder.uint16() : 0;
    }

    @Override
    public @NonNull FEControl.FEControlValueType getFEControlValueType() {
        return FEControl.FEControlValueType.TARGET_POWER;
    }

    @Override
    public double getMaximum() {
        return mMaximum;
    }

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
        return "GCCCPR_GetTargetPowerSettingsPacket [min=" + mMinimum + " max=" + mMaximum + " increm=" + mMinimumIncrement + ']';
    }
}
