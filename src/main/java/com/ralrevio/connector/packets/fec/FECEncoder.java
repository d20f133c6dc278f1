package com.ralrevio.connector.packets.fec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;

public class FECEncoder {
    @NonNull
    private static final Logger L = new Logger("FECEncoder");

    /**
     * Common data page 1 - ANT Data Page 0x01 / ANT Page 1
     */
    @NonNull
    public static byte[] encodeCalibrationRequest1(boolean includeZeroOffsetCalib, boolean includeSpinDownCalib) {
        final Encoder e = new Encoder();

        e.uint8(1); // ID of the calibration request (0x01 in this case)

        // Both flags set gives 0xC0. Neither gives 0x00, a request with no calibration bit.
        int s = 0x00;
        if (includeSpinDownCalib) s |= 0x80; // Turn bit 7 on to perform spindown calibration
        if (includeZeroOffsetCalib) s |= 0x40; // Turn bit 6 on to perform zero offset calibration
        e.uint8(s);

        // The remaining fields are 0x00, 0xFF and two 0xFFFF words, eight bytes in total.
        e.uint8(0x00);
        e.uint8(0xff);

        e.uint16(0xffff);
        e.uint16(0xffff);

        return e.toByteArray();
    }

    /**
     * Trainer Data Page 48 - Basic Resistance - ANT Data Page 0x30 / ANT Page 48
     */
    @NonNull
    public static byte[] encodeBasicResistance48(double percent) {
        final Encoder e = new Encoder();

        e.uint8(0x30);      // ANT Data Page 48
        e.uint8(0xff);
        e.uint8(0xff);
        e.uint8(0xff);
        e.uint8(0xff);
        e.uint8(0xff);
        e.uint8(0xff);
        // Half-percent units, rounded: 37.5 percent sends 75, and 37.3 percent (74.6) also sends
        // 75.
        e.uint8_latch((int) Math.round(percent * 2));  // resistanceLevel in 0.5% (percent * 2)

        return e.toByteArray();
    }

    /**
     * Trainer Data Page 49 - Target Power - ANT Data Page 0x31 ANT Page 49
     */
    @NonNull
    public static byte[] encodeTargetPower49(double targetPowerWatts) {
        final Encoder e = new Encoder();

        e.uint8(0x31);  // ANT Data Page 49

        e.uint8(0xff);
        e.uint8(0xff);
        e.uint8(0xff);
        e.uint8(0xff);
        e.uint8(0xff);

        // Quarter-watt units, rounded: 250.3 W sends 1001.
        final long target = Math.round(targetPowerWatts * 4.0); // targetPower in 1/4 Watt (watts * 4)
        e.uint16_latch((int) target);

        return e.toByteArray();
    }

    /**
     * Trainer Data Page 50 - Wind Resistance - ANT Data Page 0x32 / Page 50
     *
     * @param windResistanceCoeff   Coef in Kg/m
     * @param windSpeed             in meters per second
     * @param draftingFactor        sent in units of 0.01
     */
    public static byte[] encodeWindResistance50(@Nullable final Double windResistanceCoeff,
                                                @Nullable final Double windSpeed, @Nullable final Double draftingFactor) {
        final Encoder e = new Encoder();

        e.uint8(0x32);     // ANT Data Page 50

        e.uint8(0xff);
        e.uint8(0xff);
        e.uint8(0xff);
        e.uint8(0xff);

        if (windResistanceCoeff != null) {
            // The (int) cast truncates: 0.51 kg/m sends 51.
            final double coef = windResistanceCoeff * 100;  // coef in 0.01 Kg/m (coef * 100)
            e.uint8_latch((int) coef);
        } else {
            e.uint8(0xff);
        }

        if (windSpeed != null) {
            // intValue() drops the fraction toward zero before the 127 offset: 0 m/s sends 127,
            // and -3.7 sends 124.
            final int ms = windSpeed.intValue() + 127; // Offset by 127
            e.uint8_latch(ms);
        } else {
            e.uint8(0xff);
        }

        if (draftingFactor != null) {
            // Truncated after scaling: 1.0 sends 100, and 0.5 sends 50.
            final double drafting = draftingFactor * 100;  // coef in 0.01 (coef * 100)
            e.uint8_latch((int) drafting);
        } else {
            e.uint8(0xff);
        }

        return e.toByteArray();
    }

    /**
     * ANT Track Resistance Page - ANT Data Page 0x33 / Page 51
     *
     * @param gradeSlope grade in percent, sent offset by 200
     * @param coefRoll  Coef of Rolling Resistance
     */
    @NonNull
    public static byte[] encodeTrackResistance51(@Nullable final Double gradeSlope, @Nullable final Double coefRoll) {
        final Encoder e = new Encoder();

        e.uint8(0x33); // ANT Data Page 51

        e.uint8(0xff);  // Null
        e.uint8(0xff);  // Null

        e.uint8(0xff);  // Null
        e.uint8(0xff);  // Null

        if (gradeSlope != null) {
            // The 200 percent offset keeps negative grades positive: 5 percent sends 20500, and
            // -2.5 sends 19750.
            final double offsetGrade = (gradeSlope + 200d) * 100;   // grade in percentage with resolution of 0.01% (Offset by 200)
            e.uint16_latch((int) offsetGrade);
        } else {
            e.uint16(0xffff);
        }

        if (coefRoll != null) {
            // Units of 0.00005, truncated: 0.004 sends 80.
            final double rollResistance = coefRoll * 20000;   // Coef of Rolling Resistance in units of 0.00005
            e.uint8_latch((int) rollResistance);
        } else {
            e.uint8(0xff);
        }

        return e.toByteArray();
    }

    /**
     * Common Data Page 55 - User Configuration - ANT Data Page 0x37 / Page 55
     *
     * @param userWeight         in Kg
     * @param bikeWheelDiameter  in meters
     * @param bikeWheelDiameterOffset 10 max
     * @param bikeWeight         in Kg
     * @param gearRatio          sent in units of 0.03
     */
    @NonNull
    public static byte[] encodeUserConfiguration55(@Nullable final Double userWeight,
                                                   @Nullable final Double bikeWheelDiameterOffset, @Nullable final Double bikeWeight, @Nullable final Double bikeWheelDiameter,
                                                   @Nullable final Double gearRatio) {
        final Encoder e = new Encoder();

        e.uint8(0x37); // ANT Data Page 55

        if (userWeight != null) {
            final double roundedWeight = userWeight * 100.;        // weight in 0.01Kg (weight * 100Kg)
            e.uint16_latch((int) roundedWeight);
        } else {
            // An absent user weight is sent as 0x0000, not the 0xFF/0xFFFF used for other absent
            // fields.
            e.uint16(0x0000);
        }

        e.uint8(0xff);

        int bikeWheelOffset = 0xF;
        if (bikeWheelDiameterOffset != null) {
            // Offsets above 10 are clamped to 10; an absent offset leaves 0xF.
            if (bikeWheelDiameterOffset > 10.0) bikeWheelOffset = 0xA;
            else bikeWheelOffset = bikeWheelDiameterOffset.intValue();
        }

        int bikeWeightKg = 0xFFF; // Bicycle weight
        if (bikeWeight != null) {
            bikeWeightKg = (int) (bikeWeight * 20);   // weight in 0.05Kg (weight * 20Kg)
        }

        // Bicycle weight in the upper 12 bits, wheel diameter offset in the lower 4 bits
        final int bikeWheelOffset_Weight = (bikeWeightKg << 4) | bikeWheelOffset;
        // Example: 9.5 kg becomes 190, and with offset 3 the word is 190 << 4 | 3 = 0x0BE3.
        e.uint16_latch(bikeWheelOffset_Weight);

        if (bikeWheelDiameter != null) {    // Bicycle wheel diameter in 0.01 meters (*100)
            final double wheelDiameter = bikeWheelDiameter * 100;
            // Written with uint8 rather than uint8_latch. 0.7 m sends 70, and an absent diameter
            // sends 0x00.
            e.uint8((int) wheelDiameter);
        } else {
            e.uint8(0x00);
        }

        if (gearRatio != null) {    // Bicycle gear ratio in 0.03 units (/ 0.03)
            // The quotient is truncated by the cast; an absent ratio sends 0x00.
            final double ratio = gearRatio / 0.03;
            e.uint8_latch((int) ratio);
        } else {
            e.uint8(0x00);
        }

        return e.toByteArray();
    }


    /**
     * Common Data Page 70 - Request Data Page - ANT Data Page 0x46 / Page 70
     */
    @NonNull
    public static byte[] encodeRequestDataPage70(final int pageNumber) {
        final Encoder e = new Encoder();

        e.uint8(0x46);   // ANT Data Page 70
        e.uint16(0xffff);
        e.uint8(0xff);
        e.uint8(0xff);
        e.uint8(0x03);
        // pageNumber takes one byte, placed after the 0x03 byte and before the trailing 0x01.
        e.uint8_latch(pageNumber);  // Requested page number
        e.uint8(0x01);

        return e.toByteArray();
    }
}
