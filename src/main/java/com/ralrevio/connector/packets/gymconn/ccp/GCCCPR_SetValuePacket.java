/*
 * Pairs a decoded control-point response for a value-setting command with the matching FEControl
 * value type, and builds the request byte arrays for each such command. The constructor receives a
 * GCSettingControlType, such as one produced by GCControl.GCSettingControlType.fromOpCode, and
 * maps it through getFEValueType. It throws PacketDecodingError when no mapping exists, so a
 * constructed instance always holds a non-null type. Each static encoder writes its one-byte
 * opcode first and then the value as scaled integers, each truncated toward zero by an int cast.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.connector.capabilities.fitequip.FEControl;
import com.ralrevio.connector.packets.Packet;

/**
 * Set speed | incline | resistance | target_power | target_hr | indoor_bike_sim_settings | indoor_bike_sim_constants
 * NB inclination in %
 */
public class GCCCPR_SetValuePacket extends GCCCPR_Packet {
    
    /**
     * Set once in the constructor and non-null once it returns; read by getFEValueType and
     * toString.
     */
    @NonNull
    private final FEControl.FEControlValueType mFEValueType;

    public GCCCPR_SetValuePacket(int rspCode, @NonNull GCControl.GCSettingControlType settingControlType) throws Packet.PacketDecodingError {
        super(Type.GCCCPR_SetValuePacket, rspCode);

        FEControl.FEControlValueType feValueType = getFEValueType(settingControlType);
        if (feValueType == null) {
            throw new Packet.PacketDecodingError("Invalid settingControlType " + settingControlType);
        }

        mFEValueType = feValueType;
    }

    @NonNull
    public FEControl.FEControlValueType getFEValueType() {
        return mFEValueType;
    }

    @Override
    public String toString() {
        return "GCCCPR_SetValuePacket [" + mFEValueType + ']';
    }

    // //////////////////////////////////////////////////////////////////////
    // STATIC
    // //////////////////////////////////////////////////////////////////////

    public static byte[] encodeSetIncline(double gradePercent) {
        // Grade is sent signed in hundredths of a percent, and the int cast truncates toward zero.
        // For example, 2.5 % becomes 250 and -2.5 % becomes -250.
        Encoder e = new Encoder();

        e.uint8(GCCCP_Packet.GCCCP_OpCode.SET_INCLINATION_SETTING);
        e.sint16_latch((int)(gradePercent * 100));

        return e.toByteArray();
    }

    public static byte[] encodeSetIndoorBikeSimulationConstants(double wheelDiameterMeters, double totalSystemWeightPounds) {
        Encoder e = new Encoder();

        e.uint8(GCCCP_Packet.GCCCP_OpCode.SET_INDOOR_BIKE_SIM_CONSTANTS);
        // Diameter goes in tenths of a metre and weight in hundredths of a pound, so 0.7 m and
        // 180.5 lb give 7 and 18050.
        e.uint16_latch((int)(wheelDiameterMeters * 10));
        e.uint16_latch((int)(totalSystemWeightPounds * 100));

        return e.toByteArray();
    }
    
    public static byte[] encodeSetIndoorBikeSimulationSettings(double wind_kgm, double grade_pct, double crr, double cw) {
        Encoder e = new Encoder();

        e.uint8(GCCCP_Packet.GCCCP_OpCode.SET_INDOOR_BIKE_SIM_SETTINGS);

        // Fields go in this order: wind in thousandths, grade in hundredths, rolling coefficient
        // in ten-thousandths and cw in hundredths. For example 0.51, 1.5, 0.004 and 0.51 give 510,
        // 150, 40 and 51, and the last two go out through uint8_latch.
        e.sint16_latch((int)(wind_kgm * 1000));
        e.sint16_latch((int)(grade_pct * 100));
        e.uint8_latch((int)(crr * 10000));
        e.uint8_latch((int)(cw * 100));

        return e.toByteArray();
    }

    public static byte[] encodeSetResistance(int percent) {
        Encoder e = new Encoder();

        e.uint8(GCCCP_Packet.GCCCP_OpCode.SET_RESISTANCE_LEVEL);
        // The percent is scaled by 100 in integer arithmetic, so 50 becomes 5000.
        e.uint16_latch(percent * 100);

        return e.toByteArray();
    }

    public static byte[] encodeSetSpeed(double speedMPS) {
        Encoder e = new Encoder();

        e.uint8(GCCCP_Packet.GCCCP_OpCode.SET_SPEED_SETTING);

        // The metres-per-second argument passes through Speed.mps_to_kph before scaling, so the
        // field holds that result in hundredths, truncated; a result of 12.345 is sent as 1234.
        double speedKPH = Speed.mps_to_kph(speedMPS);

        e.uint16_latch((int)(speedKPH * 100));

        return e.toByteArray();
    }

    public static byte[] encodeSetTargetHR(int targetHR) {
        Encoder e = new Encoder();

        e.uint8(GCCCP_Packet.GCCCP_OpCode.SET_TARGET_HEART_RATE);
        // Heart rate is sent unscaled as a single uint8_latch field.
        e.uint8_latch(targetHR);

        return e.toByteArray();
    }

    public static byte[] encodeSetTargetPower(int targetPower) {
        Encoder e = new Encoder();

        e.uint8(GCCCP_Packet.GCCCP_OpCode.SET_TARGET_POWER);
        // Power is sent unscaled through sint16_latch, so negative values keep their sign.
        e.sint16_latch(targetPower);

        return e.toByteArray();
    }

    @Nullable
    private static FEControl.FEControlValueType getFEValueType(@NonNull GCControl.GCSettingControlType settingControlType) {
        // Maps each enum constant to the FEControl constant of the same name; a null return here
        // is what makes the constructor throw.
        switch (settingControlType) {
            case SPEED:
                return FEControl.FEControlValueType.SPEED;
            case INCLINATION:
                return FEControl.FEControlValueType.INCLINATION;
            case RESISTANCE:
                return FEControl.FEControlValueType.RESISTANCE;
            case TARGET_POWER:
                return FEControl.FEControlValueType.TARGET_POWER;
            case TARGET_HR:
                return FEControl.FEControlValueType.TARGET_HR;
            case INDOOR_BIKE_SIM_SETTINGS:
                return FEControl.FEControlValueType.INDOOR_BIKE_SIM_SETTINGS;
            case INDOOR_BIKE_SIM_CONSTANTS:
                return FEControl.FEControlValueType.INDOOR_BIKE_SIM_CONSTANTS;
        }
        return null;
    }

}
