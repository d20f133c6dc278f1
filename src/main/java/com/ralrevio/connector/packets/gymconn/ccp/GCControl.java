/*
 * Translates control-point opcodes into the setting categories and workout-control values that the
 * response packets in this package carry. GCSettingControlType.fromOpCode folds each setting's
 * get, set and get-supported opcodes into one category, which GCCCPR_SetValuePacket then maps to
 * an FEControl value type. GCWorkoutControlType turns workout opcodes into the 0 to 3 values that
 * GCCCPR_WorkoutControlPacket compares against.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.gymconn.ccp.GCCCP_Packet.GCCCP_OpCode;
import com.ralrevio.connector.packets.gymconn.ccp.GCCCP_Packet.GCCCP_OpCode.GCCCP_OpCodeEnum;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Fitness Machine Control Point.
 * <p>
 * Description: Write control point allowing machine control.
 * <p>
 * Notes:
 * Parameters determined using GetSupported commands.
 * All read values are defaults until first write.
 * All values unitless unless otherwise stated (i.e. unit stated in the name)
 * <p>
 * Request format:
 * | Byte 0, OpCode | Byte 1.., Op Code depended |
 * <p>
 * Indication Byte 0, OpCodeResponse | Byte 1, ssResponseCode | Response depended |
 */
public class GCControl {

    /**
     * Protected, so it is visible within this package and to subclasses only; its constants match
     * GCCCPR_SetValuePacket's mapping one for one.
     */
    protected enum GCSettingControlType {
        SPEED,
        INCLINATION,
        RESISTANCE,
        TARGET_POWER,
        TARGET_HR,
        INDOOR_BIKE_SIM_SETTINGS,
        INDOOR_BIKE_SIM_CONSTANTS,
        ;
        
        @NonNull
        public static GCSettingControlType fromOpCode(@GCCCP_OpCodeEnum int opCode) {
            switch(opCode) {
                case GCCCP_OpCode.GET_SPEED_SETTING:
                case GCCCP_OpCode.SET_SPEED_SETTING:
                case GCCCP_OpCode.GET_SUPPORTED_SPEED_SETTINGS:
                    return SPEED;
                case GCCCP_OpCode.GET_INCLINATION_SETTING:
                case GCCCP_OpCode.SET_INCLINATION_SETTING:
                case GCCCP_OpCode.GET_SUPPORTED_INCLINATION_SETTINGS:
                    return INCLINATION;
                case GCCCP_OpCode.GET_RESISTANCE_LEVEL:
                case GCCCP_OpCode.SET_RESISTANCE_LEVEL:
                case GCCCP_OpCode.GET_SUPPORTED_RESISTANCE_SETTINGS:
                    return RESISTANCE;
                case GCCCP_OpCode.GET_TARGET_POWER:
                case GCCCP_OpCode.SET_TARGET_POWER:
                case GCCCP_OpCode.GET_SUPPORTED_TARGET_POWER_SETTINGS:
                    return TARGET_POWER;
                case GCCCP_OpCode.GET_TARGET_HEART_RATE:
                case GCCCP_OpCode.SET_TARGET_HEART_RATE:
                case GCCCP_OpCode.GET_SUPPORTED_TARGET_HEART_RATE_SETTINGS:
                    return TARGET_HR;
                case GCCCP_OpCode.GET_INDOOR_BIKE_SIM_CONSTANTS:
                case GCCCP_OpCode.SET_INDOOR_BIKE_SIM_CONSTANTS:
                    return INDOOR_BIKE_SIM_CONSTANTS;
                case GCCCP_OpCode.GET_INDOOR_BIKE_SIM_SETTINGS:
                case GCCCP_OpCode.SET_INDOOR_BIKE_SIM_SETTINGS:
                case GCCCP_OpCode.GET_SUPPORTED_INDOOR_BIKE_SIM_SETTINGS:
                    return INDOOR_BIKE_SIM_SETTINGS;
            }
            // Any opcode outside these groups, such as the workout opcode 11, is reported through
            // Logger.assert_ and then treated as INDOOR_BIKE_SIM_CONSTANTS, so the result is never
            // null.
            Logger.assert_(opCode);
            return INDOOR_BIKE_SIM_CONSTANTS;
        }
    }
    
    /**
     * These workout-control values are separate from the opcodes: START is 0 here, while its
     * opcode is 11.
     */
    public static class GCWorkoutControlType {
        //         value     Definition       Parameters
        public static final int START = 0;   // No parameters.
        public static final int STOP = 1;    // No parameters.
        public static final int PAUSE = 2;   // No parameters.
        public static final int RESUME = 3;  // No parameters.

        @Retention(RetentionPolicy.SOURCE)
        @IntDef(value = {
                START,
                STOP,
                PAUSE,
                RESUME,
        })
        public @interface GCWorkoutControlTypeEnum {}
        
        /**
         * Maps opcodes 11 to 14 onto the 0 to 3 values by name. The two orders differ, so the
         * value cannot be got by subtracting 11: STOP_WORKOUT is 14 but STOP is 1.
         */
        public static int fromOpCode(@GCCCP_OpCodeEnum int opCode) {
            switch (opCode) {
                case GCCCP_OpCode.START_WORKOUT:    return START;
                case GCCCP_OpCode.STOP_WORKOUT:     return STOP;
                case GCCCP_OpCode.PAUSE_WORKOUT:    return PAUSE;
                case GCCCP_OpCode.RESUME_WORKOUT:   return RESUME;
            }
            // Unmatched opcodes are reported through Logger.assert_ and read as START.
            Logger.assert_(opCode);
            return START;
        }
    }

}
