package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Base for packets on this control point. decode() reads the leading op code and chooses the
 * packet type from it.
 */
public abstract class CPMCPW_Packet extends Packet {

    /**
     * Each code is one byte on the wire. Entries named RESERVED or NULL have no packet type of
     * their own in decode().
     */
    public enum CPMCPW_OpCode {

        /** Send a response */              RESPONSE                                (1),
        /** Reserved */                     RESERVED_02                             (0x02),
        /** Starts factory calibration*/    FACTORY_CALIBRATE                       (0x03),
        /** Sets the slope */               SET_SLOPE                               (0x04),
        /** Sets a temp table slope */      SET_TEMP_SLOPE                          (0x05),
        /** Enables ANT radio*/              ENABLE_ANT_RADIO                        (0x06),
        /** Assigns a device ID to a channel */   ASSIGN_DEVICE_INFO                      (0x07),
        /** Reads the current temperature*/ READ_TEMPERATURE                         (0x08),
        /** Reads calibration data */       READ_CALIBRATION                        (0x09),
        /** Reads the current device information */     READ_DEVICE_INFO                        (0x0a),
        /** Sets the current device capabilities */     SET_DEVICE_CAPABILITIES                 (0x0b),
        /** Reads the current device capabilities */    READ_DEVICE_CAPABILITIES                (0x0c),

        /** Reserved */                     RESERVED_20                             (0x20),
        /** Reads the current accelerometer */         READ_ACCELEROMETER                      (0x21),

        /** Sets the trainer to resistance mode*/      TRAINER_SET_RESISTANCE_MODE             (0x40),
        /** Sets the trainer to standard mode*/        TRAINER_SET_STANDARD_MODE               (0x41), 
        /** Sets the trainer to ERG mode*/             TRAINER_SET_ERG_MODE                    (0x42),
        /** Sets the trainer to simulation mode*/      TRAINER_SET_SIM_MODE                    (0x43), 
        /** Sets the rolling resistance coefficient*/   TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF   (0x44),
        /** Sets or adjusts the wind coeff*/           TRAINER_SET_C                           (0x45),
        /** Sets the road grade/simulated grade*/      TRAINER_SET_GRADE                       (0x46),
        /** Sets the simulated wind speed*/            TRAINER_SET_WIND_SPEED                  (0x47),
        /** Sets the simulated wheel circumference*/   TRAINER_SET_WHEEL_CIRCUMFERENCE        (0x48),
        /** Initiates a spindown calibration*/         TRAINER_INIT_SPINDOWN                   (0x49),
        /** Reads the mode*/                           TRAINER_READ_MODE                       (0x4A),
        /** Sets the trainer to FTP mode */       TRAINER_SET_FTP_MODE                    (0x4B),
        /** Connects an ANT sensor */         TRAINER_CONNECT_ANT_SENSOR              (0x4F),
        /** Performs the test operation */      TRAINER_TEST_OP                         (0x50),
        /** Sets the control passcode */               TRAINER_SET_CONTROL_PASSCODE            (0x51),
        /** Resets the control passcode */             TRAINER_RESET_CONTROL_PASSCODE          (0x52),
        /** Allows control of the trainer */              TRAINER_ENABLE_CONTROL                  (0x53),
        /** Sets a feature to enabled or not */        TRAINER_SET_FEATURE_ENABLED_STATE       (0x54),
        /** Gets the enable state of a feature */    TRAINER_READ_FEATURE_ENABLED_STATE      (0x55),
        /** Sends the results of a spindown */          TRAINER_SPINDOWN_RESULT                 (0x5A),
        /** Sets the brake strength factor */       TRAINER_SET_BRAKE_STRENGTH_FACTOR       (0x5B),
        /** Starts a spindown for the brake calibration */       TRAINER_INIT_BRAKE_ON_SPINDOWN          (0x5C),
        /** Reads the brake strength factor */       TRAINER_READ_BRAKE_STRENGTH_FACTOR      (0x5D),
        /** Reads the calibration capabilities */ TRAINER_READ_CALIBRATION_CAPABILITIES   (0x5E),
        /** Gets the brake model*/ TRAINER_READ_MODEL_BRAKE_STRENGTH       (0x5F),
        
        /** Sets the drive circumference */    KURT_SET_DRIVE_CIRCUMFERENCE            (0x80),
        /** Edits or creates params for a spindown*/ KURT_SET_SPINDOWN_PARAMS                (0x81),      
        /** Sets or adjusts the drag parameters*/ KURT_SET_DRAG_PARAMS                    (0x82),
        /** Sets the system moment of inertia */     KURT_SET_MOMENT_OF_INERTIA              (0x83),
        
        /** Results of a kurt spindown */              KURT_SPINDOWN_RESULT                    (0x8A),

        /** Fallback for unknown codes */                         NULL                                    (255);
        
        /**
         * Filled once by the static block below. fromCode() reads only this map.
         */
        @NonNull
        private static SparseArray<CPMCPW_OpCode> CODE_LOOKUP = new SparseArray<>();
        
        /**
         * values() returns a fresh array on each call. This one is built once and shared.
         */
        @NonNull
        public final static CPMCPW_OpCode[] VALUES = values();

        static {
            // Keyed by getCode(), the signed byte, so codes from 0x80 up sit under negative keys.
            // For example, 0x80 is stored under -128 and NULL under -1.
            for (CPMCPW_OpCode type : VALUES)
                CODE_LOOKUP.put(type.getCode(), type);
        }

        private final byte code;

        private CPMCPW_OpCode(int code) {
            // Narrowed to a byte, so 255 is stored as -1.
            this.code = (byte) code;
        }

        public byte getCode() {
            return this.code;
        }

        @NonNull
        public static CPMCPW_OpCode fromCode(int code) {
            CPMCPW_OpCode opCode = CODE_LOOKUP.get(code);
            if (opCode != null) return opCode;
            return NULL;
        }
    }

    @NonNull
    private final static Logger L = new Logger("CPMCPW_Packet");
    
    protected CPMCPW_Packet(@NonNull Type type) {
        super(type);
    }
    
    /**
     * Returns null for every op code not handled in the switch, NULL included.
     */
    @Nullable
    public static CPMCPW_Packet decode(@NonNull Decoder d) throws PacketDecodingError {
        int opCodeCode = d.uint8();
        CPMCPW_OpCode opCode = CPMCPW_OpCode.fromCode(opCodeCode);
        if (opCode == null) {
            L.e("decode invalid opCodeCode", opCodeCode);
            return null;
        }
        
        // The copy starts after the op code byte, so packets built from pData see only their own
        // payload.
        byte[] pData = d.copyRemaining();
        
        switch (opCode) {
            // Response
            case RESPONSE:
                // Responses start with this op code. The rest of the decoder is handed to the
                // response parser.
                return CPMCPWR_Packet.decode(d);
            
            // Start of sub packets
            case TRAINER_SPINDOWN_RESULT:       return new CPMCPW_SpindownResultPacket(pData);
            // These constructors read from the copy in pData, not from d.
            case TRAINER_SET_GRADE:             return new CPMCPW_SetGradePacket(pData);
            case TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF: return new CPMCPW_SetRollingResistancePacket(pData);
            // Mode packets reached here arrive without a response code. SUCCESS is supplied so the
            // response classes can be reused.
            case TRAINER_SET_STANDARD_MODE:     return new CPMCPWR_SetModeStdPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, d);
            case TRAINER_SET_SIM_MODE:          return new CPMCPWR_SetModeSimPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS);
            case TRAINER_SET_ERG_MODE:          return new CPMCPWR_SetModeErgPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, d);
            case TRAINER_SET_RESISTANCE_MODE:   return new CPMCPWR_SetModeResPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, d);
            case TRAINER_SET_FTP_MODE:          return new CPMCPWR_SetModeFtpPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, d);
                
            default:
                L.e("create unrecognized op code", opCode);
                return null;
        }
    }
}
