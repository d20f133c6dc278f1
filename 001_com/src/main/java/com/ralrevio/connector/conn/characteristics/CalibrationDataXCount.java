/*
 * Holds one immutable set of X-counting calibration parameters and converts it between three
 * forms: the two byte parts exchanged with a device, a compact JSON string, and a fixed table of
 * built-in exercises. fromBytes and getData(0) agree on a 15-byte main layout. getData(1) and the
 * extra-data branch of fromBytes handle a short second part that carries the exercise type.
 * serialize and fromJson round-trip the same eleven parameters under single-letter keys. Every
 * instance has formatRevision 1 whatever its source, and equals and hashCode compare all fields
 * except tag.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * X Counting calibration data.
 */
class CalibrationDataXCount implements ActivityControl.CalibrationData {

    /**
     * Label used only by toString. It is set to "fromData", "deserialize" or the built-in enum
     * constant's name depending on the factory, and it is ignored by equals, hashCode and
     * serialize.
     */
    private final String tag;

    /**
     * Sent as a single byte in getData(0); the built-in table uses only the values 1, 2, 4 and 7.
     */
    private final int axis;

    /**
     * The built-in table only ever uses 1 or 2, but fromBytes with extra data and fromJson accept
     * any value. getData(0) only tests whether it equals 1 when setting control bit 0.
     */
    private final int exerciseType;

    /**
     * One byte in the byte form; only the hold-style built-ins (Plank, SidePlank, WallSit,
     * BirdDog) set it to a non-zero value.
     */
    private final int sensorOrientation;

    private final int filterFrequency;

    /**
     * The only signed field: it is read with sint16 and written with sint16_LE, so negative values
     * such as the built-in -155 survive the byte round trip.
     */
    private final int cutoff;

    private final int crossingsPerCount;

    /**
     * Carried as bit 1 of the controls byte rather than as a byte of its own.
     */
    private final boolean asymmetric;

    /**
     * This and the three fields below are read and written as 16-bit unsigned values, so the byte
     * form holds them only in the range 0 to 65535.
     */
    private final int minRepetitionDuration;

    private final int maxRepetitionDuration;

    private final int minAccelerationRange;

    private final int maxAccelerationRange;

    /**
     * Not a constructor argument and always 1, so neither byte input nor JSON input can change it.
     * It appears only in toString, equals, hashCode and getData(1).
     */
    private final int formatRevision;

    /**
     * Takes every field except formatRevision and performs no range checks; values are narrowed
     * only later, when getData writes them as bytes.
     */
    CalibrationDataXCount(String tag, int axis, int exerciseType, int sensorOrientation,
            int filterFrequency, int cutoff, int crossingsPerCount, boolean asymmetric, int minRepetitionDuration,
            int maxRepetitionDuration, int minAccelerationRange, int maxAccelerationRange) {
        this.tag = tag;
        this.axis = axis;
        this.exerciseType = exerciseType;
        this.sensorOrientation = sensorOrientation;
        this.filterFrequency = filterFrequency;
        this.cutoff = cutoff;
        this.crossingsPerCount = crossingsPerCount;
        this.asymmetric = asymmetric;
        this.minRepetitionDuration = minRepetitionDuration;
        this.maxRepetitionDuration = maxRepetitionDuration;
        this.minAccelerationRange = minAccelerationRange;
        this.maxAccelerationRange = maxAccelerationRange;
        this.formatRevision = 1;
    }

    @Override
    public String toString() {
        // Lists all thirteen fields, including tag and formatRevision, which serialize leaves out.
        return "CalibrationDataXCount [" + //
                "tag=" + tag + //
                ", axis=" + axis + //
                ", exerciseType=" + exerciseType + //
                ", sensorOrientation=" + sensorOrientation + //
                ", filterFrequency=" + filterFrequency + //
                ", cutoff=" + cutoff + //
                ", crossingsPerCount=" + crossingsPerCount + //
                ", asymmetric=" + asymmetric + //
                ", minRepetitionDuration=" + minRepetitionDuration + //
                ", maxRepetitionDuration=" + maxRepetitionDuration + //
                ", minAccelerationRange=" + minAccelerationRange + //
                ", maxAccelerationRange=" + maxAccelerationRange + //
                ", formatRevision=" + formatRevision + //
                "]";
    }

    @Override
    public ActivityType getActivityType() {
        // The same for every instance, whatever its exerciseType.
        return ActivityType.X_COUNTING;
    }

    /**
     * Parses the main part in the order getData(0) writes it, then picks exerciseType. It comes
     * from the second byte of extraDataBytes when control bit 7 is set and that byte exists;
     * otherwise it comes from control bit 0, where set gives 1 and clear gives 2. Example:
     * controls 0x81 with extra bytes {1, 5} yields exerciseType 5 and asymmetric false, while
     * controls 0x03 yields exerciseType 1 and asymmetric true. extraDataBytes is read only when
     * bit 7 is set.
     */
    static CalibrationDataXCount fromBytes(byte[] dataBytes, byte[] extraDataBytes) {
        Decoder decoder = new Decoder(dataBytes);

        // Only bits 0, 1 and 7 are interpreted; any other bits in this byte are ignored.
        int controls = decoder.uint8(); // bitmask
        boolean isSquat = (controls & 0x01) != 0;
        boolean asymmetric = (controls & 0x02) != 0;
        boolean extraData = (controls & 0x80) != 0;

        int axis = decoder.uint8();
        int sensorOrientation = decoder.uint8();
        int filterFrequency = decoder.uint8();
        // Read as signed, unlike the surrounding unsigned reads, to match the sint16_LE write in
        // getData(0).
        int cutoff = decoder.sint16();
        int crossingsPerCount = decoder.uint8();
        // The four 16-bit values end the 15-byte layout: 4 single bytes, 2 for cutoff, 1 for
        // crossingsPerCount, and 8 for these.
        int minRepeatInMS = decoder.uint16();
        int maxRepeatInMS = decoder.uint16();
        int minAccelerationRange = decoder.uint16();
        int maxAccelerationRange = decoder.uint16();

        int exerciseType;
        if (extraData) {
            Decoder extraDecoder = new Decoder(extraDataBytes);

            // Consumes the first extra byte, the position where getData(1) puts formatRevision.
            // Its value is discarded, so an incoming revision never reaches the new object.
            if (extraDecoder.remaining() > 0) {
                int flags = extraDecoder.uint8(); // unused
            }

            // If the extra part is empty or only one byte long, this falls back to control bit 0,
            // just as when bit 7 is clear.
            if (extraDecoder.remaining() > 0) {
                exerciseType = extraDecoder.uint8();
            } else {
                exerciseType = isSquat ? 1 : 2;
            }
        } else {
            exerciseType = isSquat ? 1 : 2;
        }

        // The tag is "fromData", and the constructor sets formatRevision to 1.
        CalibrationDataXCount calibrationData = new CalibrationDataXCount("fromData", axis,
                exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount,
                asymmetric, minRepeatInMS, maxRepeatInMS, minAccelerationRange,
                maxAccelerationRange);
        return calibrationData;
    }

    /**
     * Builds part 0 (the 15 main bytes) or part 1 (formatRevision then exerciseType); any other
     * part index is an AssertionError. Part 0 always sets bit 7, so fromBytes given both arrays
     * takes exerciseType from part 1 rather than from bit 0. The round trip therefore gives an
     * equal object even for an exerciseType other than 1 or 2, as long as every field fits its
     * byte width.
     */
    @Override
    public byte[] getData(int part) {
        switch (part) {
            case 0: {

                try {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();

                    int controls = 0x00;
                    // Only exerciseType 1 sets bit 0. Type 2 or any other value leaves it clear,
                    // and fromBytes without extra data would read that back as 2.
                    controls |= exerciseType == 1 ? 0x01 : 0x00; // Squat or Reps bit
                    controls |= (asymmetric ? 0x02 : 0x00); // bit 1 Asymmetric
                    controls |= 0x80; // bit 7 Extra Data - always set

                    // os.write(int) keeps only the low 8 bits, so a single-byte field above 255
                    // wraps; for example, 300 is written as 44.
                    os.write(controls);
                    os.write(axis);
                    os.write(sensorOrientation);
                    os.write(filterFrequency);
                    os.write(Encode.sint16_LE(cutoff));
                    os.write(crossingsPerCount);
                    os.write(Encode.uint16_LE(minRepetitionDuration));
                    os.write(Encode.uint16_LE(maxRepetitionDuration));
                    os.write(Encode.uint16_LE(minAccelerationRange));
                    os.write(Encode.uint16_LE(maxAccelerationRange));

                    byte[] bs = os.toByteArray();
                    return bs;
                } catch (IOException e) {
                    // ByteArrayOutputStream writes to memory and does not throw IOException; the
                    // catch is there only because a write overload used here declares it.
                    throw new AssertionError(e.getMessage());
                }
            }
            case 1: {

                // @formatter:off
                /*
                 Description           | Length | Extends
                 Characteristic Length |       2|  
                 Format Revision       |       1|
                 Exercise Type         |       1|
                 */

                // 4 bytes total

                // @formatter:on

                try {
                    // Writes two single bytes, formatRevision (always 1) then exerciseType, which
                    // is the pair fromBytes reads from extraDataBytes. Each byte keeps only its
                    // value's low 8 bits.
                    ByteArrayOutputStream os = new ByteArrayOutputStream();

                    os.write(formatRevision);
                    os.write(exerciseType);

                    byte[] bs = os.toByteArray();
                    return bs;
                } catch (IOException e) {
                    throw new AssertionError(e.getMessage());
                }
            }
            // Only parts 0 and 1 exist, and any other index is treated as a programming error.
            default:
                throw new AssertionError("Invalid part " + part);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    private final static Logger LOG = new Logger("CalibrationDataXCount");

    /**
     * Writes eleven parameters under the keys "a" to "k", leaving out tag and formatRevision;
     * fromJson reads the same keys back. On JSONException the error is logged and null is
     * returned, so callers must handle a null result.
     */
    @Override
    public String serialize() {
        try {
            JSONObject json = new JSONObject();
            json.put("a", axis);
            json.put("b", exerciseType);
            json.put("c", sensorOrientation);
            json.put("d", filterFrequency);
            json.put("e", cutoff);
            json.put("f", crossingsPerCount);
            json.put("g", asymmetric);

            json.put("h", minRepetitionDuration);
            json.put("i", maxRepetitionDuration);
            json.put("j", minAccelerationRange);
            json.put("k", maxAccelerationRange);
            return json.toString();
        } catch (JSONException e) {
            LOG.e("serialize JSONException", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rebuilds an instance from the serialize format with the tag "deserialize". Every key is
     * required: malformed JSON, a missing key, or a value that cannot be converted makes org.json
     * throw JSONException, which is logged and turned into a null return. Because equals ignores
     * tag and formatRevision is always 1, fromJson(x.serialize()) equals x.
     */
    static ActivityControl.CalibrationData fromJson(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            int axis = json.getInt("a");
            int exerciseType = json.getInt("b");
            int sensorOrientation = json.getInt("c");
            int filterFrequency = json.getInt("d");
            int cutoff = json.getInt("e");
            int crossingsPerCount = json.getInt("f");
            boolean asymmetric = json.getBoolean("g");
            int minRepetitionDuration = json.getInt("h");
            int maxRepetitionDuration = json.getInt("i");
            int minAccelerationRange = json.getInt("j");
            int maxAccelerationRange = json.getInt("k");

            return new CalibrationDataXCount("deserialize", axis, exerciseType, sensorOrientation,
                    filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration,
                    maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        } catch (JSONException e) {
            LOG.e("serialize JSONException", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    // ///////////////////////////////////////////////////////////////////

    static CalibrationDataXCount forBuiltIn(CalibrationDataFactory.BuiltInXMotionType builtInMotionType) {
        // Returns a new instance on each call, tagged with the enum constant's name. Each case
        // returns directly, so there is no fall-through even though no case has a break. All
        // repetition entries use exerciseType 2, sensorOrientation 0, and non-zero duration and
        // acceleration bounds.
        switch (builtInMotionType) {
            // Among the repetition entries, only PushUpsWithRotation sets asymmetric to true and
            // has a positive cutoff (60). Every other cutoff is negative, or zero for the hold
            // entries.
            case AbdominalCrunches:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        2,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        1,      //filterFrequency
                        -20,    //cutoff
                        1,      //crossingsPerCount
                        false,  //asymmetric
                        90,     //minRepetitionDuration
                        260,    //maxRepetitionDuration
                        20,     //minAccelerationRange
                        160);   //maxAccelerationRange
                // @formatter:on
            case ChairStepUps:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        2,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        2,      //filterFrequency
                        -155,   //cutoff
                        2,      //crossingsPerCount
                        false,  //asymmetric
                        65,     //minRepetitionDuration
                        525,    //maxRepetitionDuration
                        80,     //minAccelerationRange
                        280);   //maxAccelerationRange
                // @formatter:on
            case RunningInPlace:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        2,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        2,      //filterFrequency
                        -200,   //cutoff
                        1,      //crossingsPerCount
                        false,  //asymmetric
                        20,     //minRepetitionDuration
                        45,     //maxRepetitionDuration
                        80,     //minAccelerationRange
                        250);   //maxAccelerationRange
                // @formatter:on
            case JumpingJacks:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        2,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        2,      //filterFrequency
                        -175,   //cutoff
                        2,      //crossingsPerCount
                        false,  //asymmetric
                        50,     //minRepetitionDuration
                        150,    //maxRepetitionDuration
                        160,    //minAccelerationRange
                        280);   //maxAccelerationRange
                // @formatter:on
            case ForLunges:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        2,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        1,      //filterFrequency
                        -140,   //cutoff
                        1,      //crossingsPerCount
                        false,  //asymmetric
                        125,    //minRepetitionDuration
                        320,    //maxRepetitionDuration
                        25,     //minAccelerationRange
                        85);    //maxAccelerationRange
                // @formatter:on
            case PushUps:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        4,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        1,      //filterFrequency
                        -125,   //cutoff
                        1,      //crossingsPerCount
                        false,  //asymmetric
                        75,     //minRepetitionDuration
                        300,    //maxRepetitionDuration
                        15,     //minAccelerationRange
                        90);    //maxAccelerationRange
                // @formatter:on
            case PushUpsWithRotation:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        1,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        1,      //filterFrequency
                        60,     //cutoff
                        1,      //crossingsPerCount
                        true,   //asymmetric
                        175,    //minRepetitionDuration
                        540,    //maxRepetitionDuration
                        70,     //minAccelerationRange
                        125);   //maxAccelerationRange
                // @formatter:on
            case Squats:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        4,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        1,      //filterFrequency
                        -40,    //cutoff
                        1,      //crossingsPerCount
                        false,  //asymmetric
                        120,    //minRepetitionDuration
                        450,    //maxRepetitionDuration
                        30,     //minAccelerationRange
                        140);   //maxAccelerationRange
            // @formatter:on
            case TricepsDips:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        2,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        1,      //filterFrequency
                        -130,   //cutoff
                        1,      //crossingsPerCount
                        false,  //asymmetric
                        100,    //minRepetitionDuration
                        390,    //maxRepetitionDuration
                        20,     //minAccelerationRange
                        100);   //maxAccelerationRange
            // @formatter:on
            case MountainClimbers:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        4,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        2,      //filterFrequency
                        -88,    //cutoff
                        1,      //crossingsPerCount
                        false,  //asymmetric
                        30,     //minRepetitionDuration
                        150,    //maxRepetitionDuration
                        55,     //minAccelerationRange
                        170);   //maxAccelerationRange
            // @formatter:on
            case BoxSquat:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        4,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        1,      //filterFrequency
                        -20,    //cutoff
                        1,      //crossingsPerCount
                        false,  //asymmetric
                        135,    //minRepetitionDuration
                        300,    //maxRepetitionDuration
                        20,     //minAccelerationRange
                        150);   //maxAccelerationRange
            // @formatter:on
            case WallPushUps:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        4,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        1,      //filterFrequency
                        -20,    //cutoff
                        1,      //crossingsPerCount
                        false,  //asymmetric
                        80,     //minRepetitionDuration
                        380,    //maxRepetitionDuration
                        20,     //minAccelerationRange
                        100);   //maxAccelerationRange
            // @formatter:on
            case BentLegRaises:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        2,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        1,      //filterFrequency
                        -140,   //cutoff
                        1,      //crossingsPerCount
                        false,  //asymmetric
                        150,    //minRepetitionDuration
                        400,    //maxRepetitionDuration
                        30,     //minAccelerationRange
                        85);    //maxAccelerationRange
            // @formatter:on
            case PlieSquats:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        4,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        1,      //filterFrequency
                        -20,    //cutoff
                        1,      //crossingsPerCount
                        false,  //asymmetric
                        160,    //minRepetitionDuration
                        400,    //maxRepetitionDuration
                        35,     //minAccelerationRange
                        130);   //maxAccelerationRange
            // @formatter:on
            case DiamondPushUps:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        4,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        1,      //filterFrequency
                        -125,   //cutoff
                        1,      //crossingsPerCount
                        false,  //asymmetric
                        75,     //minRepetitionDuration
                        300,    //maxRepetitionDuration
                        15,     //minAccelerationRange
                        110);   //maxAccelerationRange
            // @formatter:on
            case BearCrawls:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        1,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        1,      //filterFrequency
                        -5,    //cutoff
                        1,      //crossingsPerCount
                        false,  //asymmetric
                        30,    //minRepetitionDuration
                        200,    //maxRepetitionDuration
                        10,     //minAccelerationRange
                        50);   //maxAccelerationRange
            // @formatter:on
            case Skipping:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        2,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        1,      //filterFrequency
                        -150,   //cutoff
                        1,      //crossingsPerCount
                        false,  //asymmetric
                        35,     //minRepetitionDuration
                        60,     //maxRepetitionDuration
                        75,     //minAccelerationRange
                        300);    //maxAccelerationRange
            // @formatter:on
            case OneLegDeadLifts:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        2,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        1,      //filterFrequency
                        -75,   //cutoff
                        1,      //crossingsPerCount
                        false,  //asymmetric
                        180,    //minRepetitionDuration
                        550,    //maxRepetitionDuration
                        70,     //minAccelerationRange
                        220);   //maxAccelerationRange
            // @formatter:on
            case WidePushUps:
                // @formatter:off
                return new CalibrationDataXCount( 
                        builtInMotionType.name(), //TAG
                        4,      //axis index
                        2,      //exerciseType
                        0,      //sensorOrientation
                        1,      //filterFrequency
                        -125,   //cutoff
                        1,      //crossingsPerCount
                        false,  //asymmetric
                        75,     //minRepetitionDuration
                        400,    //maxRepetitionDuration
                        20,     //minAccelerationRange
                        220);   //maxAccelerationRange
            // @formatter:on
            case Plank: {
                // The four hold-style entries (Plank, SidePlank, WallSit, BirdDog) share axis 7,
                // exerciseType 1, and zero filter, cutoff, crossing, duration and acceleration
                // values; they differ only in sensorOrientation. Their exerciseType 1 makes
                // getData(0) set control bit 0.
                return new CalibrationDataXCount(
                        builtInMotionType.name(), //TAG
                        7,         //axis index
                        1,         //exerciseType
                        32,        //sensorOrientation
                        0,         //filterFrequency
                        0,         //cutoff
                        0,              //crossingsPerCount
                        false,          //asymmetric
                        0,                  //minRepetitionDuration
                        0,                  //maxRepititionDuration
                        0,                              //minAccelerationRange
                        0);                             //maxAccelerationRange
                // @formatter:on
            }
            case SidePlank: {
                // Same values as Plank except sensorOrientation 12.
                return new CalibrationDataXCount(
                        builtInMotionType.name(), //TAG
                        7,         //axis index
                        1,         //exerciseType
                        12,        //sensorOrientation
                        0,         //filterFrequency
                        0,         //cutoff
                        0,              //crossingsPerCount
                        false,          //asymmetric
                        0,                  //minRepetitionDuration
                        0,                  //maxRepititionDuration
                        0,                                      //minAccelerationRange
                        0);                     //maxAccelerationRange
                // @formatter:on
            }

            case WallSit: {
                // Same values as Plank except sensorOrientation 1.
                return new CalibrationDataXCount(
                        builtInMotionType.name(), //TAG
                        7,         //axis index
                        1,         //exerciseType                        
                        1,         //sensorOrientation
                        0,         //filterFrequency
                        0,         //cutoff
                        0,              //crossingsPerCount
                        false,          //asymmetric
                        0,                  //minRepetitionDuration
                        0,                  //maxRepititionDuration
                        0,                  //minAccelerationRange
                        0);                     //maxAccelerationRange
                // @formatter:on
            }

            case BirdDog: {
                // Every field value matches Plank, including sensorOrientation 32, so the two
                // instances are equal under equals and hashCode despite their different tags.
                return new CalibrationDataXCount(
                        builtInMotionType.name(), //TAG
                        7,         //axis index
                        1, //exerciseType
                        32, //sensorOrientation
                        0, //filterFrequency
                        0, //cutoff
                        0, //crossingsPerCount
                        false, //asymmetric
                        0, //minRepetitionDuration
                        0, //maxRepititionDuration
                        0, //minAccelerationRange
                        0); //maxAccelerationRange
                // @formatter:on
            }

            default:
                // Reached for any enum constant without a case above; the error message is the
                // constant's name.
                throw new AssertionError(builtInMotionType.name());
        }
    }

    /**
     * Combines the same twelve fields that equals compares, leaving out tag, so objects that
     * differ only in tag hash alike. 1231 and 1237 are the values Boolean.hashCode gives for true
     * and false; with asymmetric false the first step gives 31 * 1 + 1237 = 1268. Int overflow in
     * later steps simply wraps.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (asymmetric ? 1231 : 1237);
        result = prime * result + axis;
        result = prime * result + crossingsPerCount;
        result = prime * result + cutoff;
        result = prime * result + exerciseType;
        result = prime * result + filterFrequency;
        result = prime * result + formatRevision;
        result = prime * result + maxAccelerationRange;
        result = prime * result + maxRepetitionDuration;
        result = prime * result + minAccelerationRange;
        result = prime * result + minRepetitionDuration;
        result = prime * result + sensorOrientation;
        return result;
    }

    /**
     * Requires exactly the same runtime class, then compares every field except tag. The order of
     * the checks only affects how early a mismatch returns.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CalibrationDataXCount other = (CalibrationDataXCount) obj;
        if (asymmetric != other.asymmetric)
            return false;
        if (axis != other.axis)
            return false;
        if (crossingsPerCount != other.crossingsPerCount)
            return false;
        if (cutoff != other.cutoff)
            return false;
        if (exerciseType != other.exerciseType)
            return false;
        if (filterFrequency != other.filterFrequency)
            return false;
        if (formatRevision != other.formatRevision)
            return false;
        if (maxAccelerationRange != other.maxAccelerationRange)
            return false;
        if (maxRepetitionDuration != other.maxRepetitionDuration)
            return false;
        if (minAccelerationRange != other.minAccelerationRange)
            return false;
        if (minRepetitionDuration != other.minRepetitionDuration)
            return false;
        if (sensorOrientation != other.sensorOrientation)
            return false;
        return true;
    }

}
