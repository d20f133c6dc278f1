/*
 * Holds the workout-control value (start, stop, pause or resume) from a control-point response and
 * converts between it and FEControl.FEWorkoutControlType. The constructor stores the raw int as
 * given, and getFEWorkoutControlType translates it on each call. The static encode goes the other
 * way, from an FE type to the request opcode byte.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.fitequip.FEControl;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.ccp.GCCCP_Packet.GCCCP_OpCode;

/**
 * Start | stop | pause | resume
 */
public class GCCCPR_WorkoutControlPacket extends GCCCPR_Packet {

    /**
     * Compared against the GCWorkoutControlType constants in getFEWorkoutControlType; toString
     * prints it as the raw int.
     */
    private final int mGCWorkoutControlType;

    public GCCCPR_WorkoutControlPacket(int rspCode, int workoutControlType) {
        super(Type.GCCCPR_WorkoutControlPacket, rspCode);
        mGCWorkoutControlType = workoutControlType;
    }

    @NonNull
    public FEControl.FEWorkoutControlType getFEWorkoutControlType() {
        switch (mGCWorkoutControlType) {
            case GCControl.GCWorkoutControlType.START:   return FEControl.FEWorkoutControlType.START;
            case GCControl.GCWorkoutControlType.STOP:    return FEControl.FEWorkoutControlType.STOP;
            case GCControl.GCWorkoutControlType.PAUSE:   return FEControl.FEWorkoutControlType.PAUSE;
            case GCControl.GCWorkoutControlType.RESUME:  return FEControl.FEWorkoutControlType.RESUME;
        }
        // Any other value is reported through Logger.assert_ and then read as START.
        Logger.assert_(mGCWorkoutControlType);
        return FEControl.FEWorkoutControlType.START;
    }

    @Override
    public String toString() {
        return "GCCCPR_WorkoutControlPacket [" + mGCWorkoutControlType + ']';
    }

    // //////////////////////////////////////////////////////////////////////
    // STATIC
    // //////////////////////////////////////////////////////////////////////

    public static byte encode(@NonNull FEControl.FEWorkoutControlType workoutControlType) {
        switch (workoutControlType) {
            // The opcode constants are int compile-time constants that fit in a byte, so they
            // narrow to the byte return type without a cast.
            case START:     return GCCCP_OpCode.START_WORKOUT;
            case PAUSE:     return GCCCP_OpCode.PAUSE_WORKOUT;
            case RESUME:    return GCCCP_OpCode.RESUME_WORKOUT;
            case STOP:      return GCCCP_OpCode.STOP_WORKOUT;
        }
        Logger.assert_(workoutControlType);
        return GCCCP_OpCode.START_WORKOUT;
    }
    
}
