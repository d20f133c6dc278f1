/*
 * Decodes the reply to the indoor-bike value settings request, op code 125, into ten limits for
 * wind speed, grade, rolling resistance coefficient and wind coefficient. The constructor reads
 * the fields one after another in a fixed order and divides each raw integer by its own scale, so
 * the read order must match the reply layout exactly. When the response code is not success, no
 * bytes are read and every value is 0.0. The getters return the stored doubles unchanged.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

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

        // Wind values are signed 16-bit thousandths, so a raw -1500 gives -1.5; the increment read
        // next is unsigned.
        int minWindSetting = success() ? decoder.sint16() : 0;
        // The d suffix forces floating-point division; with an int divisor, a raw 999 would become
        // 0.
        mMinimumWindSpeedSetting = minWindSetting / 1000d;

        int maxWindSetting = success() ? decoder.sint16() : 0;
        mMaximumWindSpeedSetting = maxWindSetting / 1000d;

        int minWindIncr = success() ? decoder.uint16() : 0;
        mMinimumWindSpeedIncrement = minWindIncr / 1000d;

        // Grade values use hundredths: a raw 250 gives 2.5 and a raw -1000 gives -10.0.
        int minGradeSetting = success() ? decoder.sint16() : 0;
        mMinimumGradeSetting = minGradeSetting / 100d;

        int maxGradeSetting = success() ? decoder.sint16() : 0;
        mMaximumGradeSetting = maxGradeSetting / 100d;

        int minGradeIncr = success() ? decoder.uint16() : 0;
        mMinimumGradeIncrement = minGradeIncr / 100d;

        // Rolling resistance bytes use ten-thousandths, so a raw 40 gives 0.004 and the largest
        // byte, 255, gives 0.0255.
        int minCRR = success() ? decoder.uint8() : 0;
        mMinimumCRRSetting = minCRR / 10000d;

        int maxCRR = success() ? decoder.uint8() : 0;
        mMaximumCRRSetting = maxCRR / 10000d;

        // Wind coefficient bytes use hundredths: a raw 51 gives 0.51, and the largest possible
        // value is 2.55.
        int minCW = success() ? decoder.uint8() : 0;
        mMinimumCWSetting = minCW / 100d;

        int maxCW = success() ? decoder.uint8() : 0;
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
