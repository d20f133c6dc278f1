/*
 * Reads the leading type byte of a control-point packet and hands the decoder to the event or
 * response decoder. Also defines the opcode numbers, and their log names, used by the request
 * encoders and response decoders in this package. create reads exactly one byte, so the subclass
 * create methods start reading after it. GCCCP_TypeCode holds the two accepted type bytes.
 * GCCCP_OpCode holds the opcode constants, a source-only IntDef for lint checks and a toString for
 * logging.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Fitness Machine Control Point.
 *
 * Description: Write control point allowing machine control.
 * <p>
 * Notes:
 * Parameters determined using GetSupported commands.
 * All read values are defaults until first write.
 * All values unitless unless otherwise stated (i.e. unit stated in the name)
 *
 * Request format:
 * | Byte 0, OpCode | Byte 1.., Op Code depended |
 *
 * Indication Byte 0, OpCodeResponse | Byte 1, ssResponseCode | Response depended |
 */
public class GCCCP_Packet extends Packet {

    //////////////////////////////////////////////////////////////////////
    // OpCodes and Result codes
    //////////////////////////////////////////////////////////////////////

    @NonNull
    private static final Logger L = new Logger("GCCCP_Packet");
    
    /**
     * Values of the first byte read by create; any other byte is rejected there. The constants are
     * package-private, so only classes in this package can compare against them.
     */
    public static class GCCCP_TypeCode {
        
        /**Byte 1: Checksum*/
        static final int EVENT_PACKET = 0xFD; // 253
        
        /**Byte 1: ResponseID | Byte 2: ResponseCode*/
        static final int RESPONSE_PACKET = 0xFE; // 254
    }

    /**
     * Opcode values written as the first request byte by the encoders and matched by GCControl
     * when mapping opcodes to setting and workout types.
     */
    public static class GCCCP_OpCode {

        /**
         * With SOURCE retention the annotation exists only for lint checks on int parameters such
         * as toString's, and it does not restrict values at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef(value = {
                GET_SUPPORTED_FEATURES,
                RESET,
                START_WORKOUT,
                PAUSE_WORKOUT,
                RESUME_WORKOUT,
                STOP_WORKOUT,
                SET_SPEED_SETTING,
                GET_SPEED_SETTING,
                SET_INCLINATION_SETTING,
                GET_INCLINATION_SETTING,
                SET_RESISTANCE_LEVEL,
                GET_RESISTANCE_LEVEL,
                SET_TARGET_POWER,
                GET_TARGET_POWER,
                SET_TARGET_HEART_RATE,
                GET_TARGET_HEART_RATE,
                SET_INDOOR_BIKE_SIM_CONSTANTS,
                GET_INDOOR_BIKE_SIM_CONSTANTS,
                SET_INDOOR_BIKE_SIM_SETTINGS,
                GET_INDOOR_BIKE_SIM_SETTINGS,
                GET_SUPPORTED_SPEED_SETTINGS,
                GET_SUPPORTED_INCLINATION_SETTINGS,
                GET_SUPPORTED_RESISTANCE_SETTINGS,
                GET_SUPPORTED_TARGET_POWER_SETTINGS,
                GET_SUPPORTED_TARGET_HEART_RATE_SETTINGS,
                GET_SUPPORTED_INDOOR_BIKE_SIM_SETTINGS
        })
        public @interface GCCCP_OpCodeEnum {
        }
        
        /**
         * The numbers fall into groups. 1 and 10 to 14 cover features, reset and workout control.
         * 21 to 30 and 71 to 74 are set and get pairs, where the odd code sets a value and the
         * next even code reads it back (21 sets speed, 22 gets it). 101 to 105 and 125 ask for
         * supported ranges.
         */
        public static final int GET_SUPPORTED_FEATURES = 1;
        public static final int RESET = 10;
        public static final int START_WORKOUT = 11;
        public static final int PAUSE_WORKOUT = 12;
        public static final int RESUME_WORKOUT = 13;
        public static final int STOP_WORKOUT = 14;
        public static final int SET_SPEED_SETTING = 21;
        public static final int GET_SPEED_SETTING = 22;
        public static final int SET_INCLINATION_SETTING = 23;
        public static final int GET_INCLINATION_SETTING = 24;
        public static final int SET_RESISTANCE_LEVEL = 25;
        public static final int GET_RESISTANCE_LEVEL = 26;
        public static final int SET_TARGET_POWER = 27;
        public static final int GET_TARGET_POWER = 28;
        public static final int SET_TARGET_HEART_RATE = 29;
        public static final int GET_TARGET_HEART_RATE = 30;
        public static final int SET_INDOOR_BIKE_SIM_CONSTANTS = 71;
        public static final int GET_INDOOR_BIKE_SIM_CONSTANTS = 72;
        public static final int SET_INDOOR_BIKE_SIM_SETTINGS = 73;
        public static final int GET_INDOOR_BIKE_SIM_SETTINGS = 74;
        public static final int GET_SUPPORTED_SPEED_SETTINGS = 101;
        public static final int GET_SUPPORTED_INCLINATION_SETTINGS = 102;
        public static final int GET_SUPPORTED_RESISTANCE_SETTINGS = 103;
        public static final int GET_SUPPORTED_TARGET_POWER_SETTINGS = 104;
        public static final int GET_SUPPORTED_TARGET_HEART_RATE_SETTINGS = 105;
        public static final int GET_SUPPORTED_INDOOR_BIKE_SIM_SETTINGS = 125;

        /**
         * Returns the constant's name for logs. An unlisted value is reported through
         * Logger.assert_ and yields an empty string, so callers get a non-null result either way.
         */
        public static String toString(@GCCCP_OpCodeEnum int opCode) {
            switch (opCode) {
                case GET_SUPPORTED_FEATURES: return "GET_SUPPORTED_FEATURES";
                case RESET: return "RESET";
                case START_WORKOUT: return "START_WORKOUT";
                case PAUSE_WORKOUT: return "PAUSE_WORKOUT";
                case RESUME_WORKOUT: return "RESUME_WORKOUT";
                case STOP_WORKOUT: return "STOP_WORKOUT";
                case SET_SPEED_SETTING: return "SET_SPEED_SETTING";
                case GET_SPEED_SETTING: return "GET_SPEED_SETTING";
                case SET_INCLINATION_SETTING: return "SET_INCLINATION_SETTING";
                case GET_INCLINATION_SETTING: return "GET_INCLINATION_SETTING";
                case SET_RESISTANCE_LEVEL: return "SET_RESISTANCE_LEVEL";
                case GET_RESISTANCE_LEVEL: return "GET_RESISTANCE_LEVEL";
                case SET_TARGET_POWER: return "SET_TARGET_POWER";
                case GET_TARGET_POWER: return "GET_TARGET_POWER";
                case SET_TARGET_HEART_RATE: return "SET_TARGET_HEART_RATE";
                case GET_TARGET_HEART_RATE: return "GET_TARGET_HEART_RATE";
                case SET_INDOOR_BIKE_SIM_CONSTANTS: return "SET_INDOOR_BIKE_SIM_CONSTANTS";
                case GET_INDOOR_BIKE_SIM_CONSTANTS: return "GET_INDOOR_BIKE_SIM_CONSTANTS";
                case SET_INDOOR_BIKE_SIM_SETTINGS: return "SET_INDOOR_BIKE_SIM_SETTINGS";
                case GET_INDOOR_BIKE_SIM_SETTINGS: return "GET_INDOOR_BIKE_SIM_SETTINGS";
                case GET_SUPPORTED_SPEED_SETTINGS: return "GET_SUPPORTED_SPEED_SETTINGS";
                case GET_SUPPORTED_INCLINATION_SETTINGS: return "GET_SUPPORTED_INCLINATION_SETTINGS";
                case GET_SUPPORTED_RESISTANCE_SETTINGS: return "GET_SUPPORTED_RESISTANCE_SETTINGS";
                case GET_SUPPORTED_TARGET_POWER_SETTINGS: return "GET_SUPPORTED_TARGET_POWER_SETTINGS";
                case GET_SUPPORTED_TARGET_HEART_RATE_SETTINGS: return "GET_SUPPORTED_TARGET_HEART_RATE_SETTINGS";
                case GET_SUPPORTED_INDOOR_BIKE_SIM_SETTINGS: return "GET_SUPPORTED_INDOOR_BIKE_SIM_SETTINGS";
            }
            Logger.assert_(opCode);
            return "";
        }

    }

    //////////////////////////////////////////////////////////////////////
    // CREATION
    //////////////////////////////////////////////////////////////////////

    @Nullable
    public static GCCCP_Packet create(@NonNull Decoder decoder) throws Packet.PacketDecodingError {
        // The subclass create methods receive this same decoder after this byte has been read.
        int typeCode = decoder.uint8();

        switch (typeCode) {
            case GCCCP_TypeCode.EVENT_PACKET:
                // 0xFD goes to the event decoder and 0xFE to the response decoder; a byte such as
                // 0x10 falls to default.
                return GCCCPE_Packet.create(decoder);
            case GCCCP_TypeCode.RESPONSE_PACKET:
                return GCCCPR_Packet.create(decoder);
            default:
                // Unknown type codes are reported through Logger.assert_ and give a null result
                // rather than an exception, so callers must handle null as well as
                // PacketDecodingError.
                Logger.assert_("Unexpected type code " + typeCode);
                return null;
        }
    }

    //////////////////////////////////////////////////////////////////////
    // ENCODE
    //////////////////////////////////////////////////////////////////////

    protected GCCCP_Packet(@NonNull Type type) {
        // Protected, so only subclasses or classes in this package can construct it; the Type is
        // passed on to Packet unchanged.
        super(type);
    }

}
