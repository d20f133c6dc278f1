package com.ralrevio.connector.packets.gymconn.ccp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to op code 125. Twelve bytes of 16-bit values are followed by four single bytes, 16 in
 * total. The fields use different scales and are read in a fixed order, so reordering any read
 * shifts every later value.
 */
public class GCCCPR_GetIndoorBikeValueSettingsPacket extends GCCCPR_Packet {

    public static byte encode() {
        return 125;
    }

    private final double mMinimumWindSpeedSetting;
    private final double mMaximumWindSpeedSetting;
    private final double mMinimumWindSpeedIncrement;

    private final double mMinimumGradeSetting;
    private final double mMaximumGradeSetting;
    private final double mMinimumGradeIncrement;

    private final double mMinimumCRRSetting;
    private final double mMaximumCRRSetting;

    private final double mMinimumCWSetting;
    private final double mMaximumCWSetting;

    public GCCCPR_GetIndoorBikeValueSettingsPacket(@GCCCP_RspCode.GCCCP_RspCodeEnum int rspCode, @NonNull Decoder decoder) {
        super(Packet.Type.GCCCPR_GetIndoorBikeValueSettingsPacket, rspCode);

        // Wind values are signed thousandths: raw 2500 gives 2.5, and raw -2500 gives -2.5.
        int minWindSetting = decoder.sint16();
        mMinimumWindSpeedSetting = minWindSetting / 1000d;

        int maxWindSetting = decoder.sint16();
        mMaximumWindSpeedSetting = maxWindSetting / 1000d;

        int minWindIncr = decoder.uint16();
        mMinimumWindSpeedIncrement = minWindIncr / 1000d;

        // Grade values are hundredths, signed for the limits: raw -1000 gives -10.0.
        int minGradeSetting = decoder.sint16();
        mMinimumGradeSetting = minGradeSetting / 100d;

        int maxGradeSetting = decoder.sint16();
        mMaximumGradeSetting = maxGradeSetting / 100d;

        int minGradeIncr = decoder.uint16();
        mMinimumGradeIncrement = minGradeIncr / 100d;

        // Each CRR limit is one unsigned byte in ten-thousandths, so 0..255 gives 0.0..0.0255; raw
        // 40 gives 0.004.
        int minCRR = decoder.uint8();
        mMinimumCRRSetting = minCRR / 10000d;

        int maxCRR = decoder.uint8();
        mMaximumCRRSetting = maxCRR / 10000d;

        // CW limits are one unsigned byte in hundredths: raw 51 gives 0.51, and the largest is
        // 2.55.
        int minCW = decoder.uint8();
        mMinimumCWSetting = minCW / 100d;

        int maxCW = decoder.uint8();
        mMaximumCWSetting = maxCW / 100d;
    }

    public double getMaximumCoeffRollResSetting() {
        return mMaximumCRRSetting;
    }

    public double getMaximumCoeffWindSetting() {
        return mMaximumCWSetting;
    }

    public double getMaximumGradeSetting() {
        return mMaximumGradeSetting;
    }

    public double getMaximumWindSpeedSetting() {
        return mMaximumWindSpeedSetting;
    }

    public double getMinimumCoeffRollResSetting() {
        return mMinimumCRRSetting;
    }

    public double getMinimumCoeffWindSetting() {
        return mMinimumCWSetting;
    }

    public double getMinimumGradeIncrement() {
        return mMinimumGradeIncrement;
    }

    public double getMinimumGradeSetting() {
        return mMinimumGradeSetting;
    }

    public double getMinimumWindSpeedIncrement() {
        return mMinimumWindSpeedIncrement;
    }

    public double getMinimumWindSpeedSetting() {
        return mMinimumWindSpeedSetting;
    }

    @Override
    public String toString() {
        return "GCCCPR_GetIndoorBikeValueSettingsPacket [" +
                "minWind=" + mMinimumWindSpeedSetting + " " +
                "maxWind=" + mMaximumWindSpeedSetting + " " +
                "incremWind=" + mMinimumWindSpeedIncrement + " " +
                "minGrd=" + mMinimumGradeSetting + " " +
                "maxGrd=" + mMaximumGradeSetting + " " +
                "incremGrd=" + mMinimumGradeIncrement + " " +
                "minCrr=" + mMinimumCRRSetting + " " +
                "maxCrr=" + mMaximumCRRSetting + " " +
                "minCw=" + mMinimumCWSetting + " " +
                "maxCw=" + mMaximumCWSetting +
                ']';
    }
}
