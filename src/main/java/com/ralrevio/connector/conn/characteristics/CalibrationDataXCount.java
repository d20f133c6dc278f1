/*
 * Holds one set of calibration settings for the X_COUNTING activity and converts it between three
 * forms. The first form is the two byte parts produced by getData and read back by fromData. The
 * second is a JSON string written by serialize and read by deserialize, and the third is the named
 * presets built by fromBuiltIn. Part 0 is a record of one-byte and 16-bit fields led by a flag
 * byte, and part 1 carries the format revision and the exact exercise type. fromData reads part 1
 * only when bit 0x80 of the flag byte is set, and getData always sets that bit. All fields are
 * final and every constructor call sets formatRevision to 1, so an instance never changes after it
 * is built, and equals and hashCode compare every setting except the tag.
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
 * Implements ActivityControl.CalibrationData for ActivityType.X_COUNTING; instances come from the
 * package-private constructor or the static factories fromData, deserialize and fromBuiltIn.
 */
class CalibrationDataXCount implements ActivityControl.CalibrationData {

    /**
     * Axis bit masks, combined with OR to select several axes; the position presets select all
     * three as 0x01 | 0x02 | 0x04 = 0x07.
     */
    static class WFXCountingAxis_t
    {
        static final int WF_X_COUNTING_AXIS_X = 0x01;
        static final int WF_X_COUNTING_AXIS_Y = 0x02;
        static final int WF_X_COUNTING_AXIS_Z = 0x04;
    }

    /**
     * Values for exerciseType. Part 0 keeps only whether the type equals POSITION (flag bit 0x01),
     * so the combined value 0x03 survives a byte round trip only through part 1.
     */
    static class WFXCountingExerciseType_t
    {
        // not set
        static final int WF_X_COUNTING_EXERCISE_TYPE_NONE = 0x00;
        // exercise with position
        static final int WF_X_COUNTING_EXERCISE_TYPE_POSITION = 0x01;
        // exercise with repetitive motion
        static final int WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION = 0x02;
        // exercise with position, followed by repetitive motion
        static final int WF_X_COUNTING_EXERCISE_TYPE_POSITION_AND_REPETITIVE_MOTION = 0x03;
    }

    /**
     * Orientation bit masks, combined with OR; SidePlank sets both right-electrode bits, and ANY
     * sets all eight bits of the byte, more than the six named bits.
     */
    static class WFXCountingSensorOrientation_t
    {
        /**
         * No bit set; every counting preset in fromBuiltIn uses this value.
         */
        static final int WF_X_COUNTING_SENSOR_ORIENTATION_NONE = 0x00;
        // sensor top upwards
        static final int WF_X_COUNTING_SENSOR_ORIENTATION_TOP_UP = 0x01;
        // sensor top downwards
        static final int WF_X_COUNTING_SENSOR_ORIENTATION_TOP_DOWN = 0x02;
        // sensor electrodes/right side upwards
        static final int WF_X_COUNTING_SENSOR_ORIENTATION_RIGHT_ELECTRODE_UP = 0x04;
        // sensor electrodes/right side downwards
        static final int WF_X_COUNTING_SENSOR_ORIENTATION_RIGHT_ELECTRODE_DOWN = 0x08;
        // sensor face upwards
        static final int WF_X_COUNTING_SENSOR_ORIENTATION_FACE_UP = 0x10;
        // sensor face downwards
        static final int WF_X_COUNTING_SENSOR_ORIENTATION_FACE_DOWN = 0x20;
        // any orientation
        static final int WF_X_COUNTING_SENSOR_ORIENTATION_ANY = 0xFF;
    }

    /**
     * Records where the instance came from, such as "fromData", "deserialize" or a preset name;
     * only toString reads it, and equals, hashCode and serialize leave it out.
     */
    private final String tag;
    /**
     * axis, exerciseType, sensorOrientation and filterFrequency are each sent as a single byte, so
     * only values 0 to 255 arrive unchanged.
     */
    private final int axis;
    private final int exerciseType; // revision 1
    private final int sensorOrientation;
    private final int filterFrequency;
    /**
     * The only signed setting, sent as a 16-bit signed value; every counting preset except
     * PushUpsWithRotation uses a negative cutoff.
     */
    private final int cutoff;
    /**
     * Sent as one byte in part 0; two presets use 2, the rest of the counting presets use 1 and
     * the position presets use 0.
     */
    private final int crossingsPerCount;
    /**
     * Travels as flag bit 0x02 of part 0 rather than as a byte of its own.
     */
    private final boolean asymmetric;
    /**
     * The four duration and acceleration bounds each travel as an unsigned 16-bit value, range 0
     * to 65535; the position presets set all four to 0.
     */
    private final int minRepetitionDuration;
    private final int maxRepetitionDuration;
    private final int minAccelerationRange;
    private final int maxAccelerationRange;

    /**
     * Written as the first byte of part 1 and compared by equals, but not stored by serialize and
     * not a constructor parameter.
     */
    private final int formatRevision; // revision 1 only

    /**
     * Stores the settings as given, with no range checks; values outside the byte or 16-bit ranges
     * are only cut down later, when getData encodes them.
     */
    CalibrationDataXCount(String tag,
                          int axis,
                          int exerciseType,
                          int sensorOrientation,
                          int filterFrequency,
                          int cutoff,
                          int crossingsPerCount,
                          boolean asymmetric,
                          int minRepetitionDuration,
                          int maxRepetitionDuration,
                          int minAccelerationRange,
                          int maxAccelerationRange) {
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
        // Fixed here rather than passed in, so each instance has revision 1 however it was built,
        // including one decoded by fromData from a different revision byte.
        this.formatRevision = 1;
    }

    @Override
    public String toString() {
        // Shows the tag and every field, including formatRevision, which serialize leaves out.
        return "CalibrationDataXCount [tag=" + tag + ", axis=" + axis
                + ", exerciseType=" + exerciseType
                + ", sensorOrientation=" + sensorOrientation
                + ", filterFrequency=" + filterFrequency
                + ", cutoff=" + cutoff
                + ", crossingsPerCount=" + crossingsPerCount
                + ", asymmetric=" + asymmetric
                + ", minRepetitionDuration=" + minRepetitionDuration
                + ", maxRepetitionDuration=" + maxRepetitionDuration
                + ", minAccelerationRange=" + minAccelerationRange
                + ", maxAccelerationRange=" + maxAccelerationRange
                + ", formatRevision=" + formatRevision + "]";
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // X_COUNTING
    // ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public ActivityType getActivityType() {
        // Constant for every instance of this class, whichever factory built it.
        return ActivityType.X_COUNTING;
    }

    /**
     * Rebuilds settings from the two parts that getData produces, reading part 0 in the same field
     * order that getData writes it. Example: flag byte 0x83 gives exerciseType 1 and asymmetric
     * true, and part 1 is read; flag byte 0x02 gives exerciseType 2 and asymmetric true, and part
     * 1 is ignored.
     */
    static CalibrationDataXCount fromData(byte[] part0Data, byte[] part1Data) {
        Decoder decoder = new Decoder(part0Data);
        // Bit 0x01 marks a position exercise, 0x02 an asymmetric one, and 0x80 the layout that
        // comes with a part 1; the other bits are not read.
        int flags = decoder.uint8();
        boolean isPosition = (flags & 0x01) != 0;
        boolean asymmetric = (flags & 0x02) != 0;
        boolean isRevision1 = (flags & 0x80) != 0;

        int exerciseType;
        int formatRevision;

        // Both layouts derive the same provisional type from bit 0x01, 1 for position and 2 for
        // repetitive motion; the branch only sets the revision that decides whether part 1 is
        // read.
        if (isRevision1)  {
            formatRevision = 1;
            exerciseType = (isPosition) ? 1 : 2;
        } else {
            formatRevision = 0;
            exerciseType = (isPosition) ? 1 : 2;
        }

        // The remaining fields in getData's write order; changing the order or the width of a
        // field on one side alone shifts every field after it.
        int axis = decoder.uint8();
        int sensorOrientation = decoder.uint8();
        int filterFrequency = decoder.uint8();
        // Read as signed, so a cutoff such as -20 comes back negative rather than as a large
        // unsigned number.
        int cutoff = decoder.sint16();
        int crossingsPerCount = decoder.uint8();
        // Unsigned 16-bit reads, so each of these four values lands in 0 to 65535.
        int minRepetitionDuration = decoder.uint16();
        int maxRepetitionDuration = decoder.uint16();
        int minAccelerationRange = decoder.uint16();
        int maxAccelerationRange = decoder.uint16();

        // Revision 1 carries the format revision and exercise type in part 1
        if (formatRevision == 1) {
            Decoder d1Decoder = new Decoder(part1Data);
            // Each byte of part 1 is optional. An empty part 1 keeps the flag-derived type, and a
            // one-byte part 1 changes only the local revision.
            if (d1Decoder.remaining() > 0) {
                formatRevision = d1Decoder.uint8();
            }
            if (d1Decoder.remaining() > 0) {
                // Replaces the provisional type with the exact one, which is the only way to
                // recover types 0 and 3, since bit 0x01 maps both to 2.
                exerciseType = d1Decoder.uint8();
            }
        }
        // The local formatRevision only decides whether part 1 is read; the new object's revision
        // comes from the constructor.
        return new CalibrationDataXCount("fromData",
                axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);

    }

    /**
     * Builds part 0 or part 1 on each call with a fresh stream. Part 0 always announces a part 1
     * and keeps only one bit of the exercise type, so a reader needs both parts to restore the
     * exact type. Any other part number throws AssertionError.
     */
    @Override
    public byte[] getData(int part) {
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            switch (part)
            {
                case 0:
                    // Worked values: exerciseType 1 with asymmetric true gives 0x01 | 0x02 | 0x80
                    // = 0x83. The counting presets give 0x80, except PushUpsWithRotation, which
                    // gives 0x82, and the position presets give 0x81.
                    int flags = 0;
                    // Only type 1 sets bit 0x01; types 0, 2 and 3 all leave it clear and depend on
                    // part 1 for the exact value.
                    if (exerciseType == 1) flags |= 0x01;
                    if (asymmetric) flags |= 0x02;
                    // Always set, so fromData on this output always goes on to read part 1.
                    flags |= 0x80;
                    // write(int) keeps only the low eight bits, so a single-byte field above 255
                    // is cut to its low byte; for example, 0x107 is sent as 0x07.
                    bos.write(flags);

                    bos.write(axis);

                    bos.write(sensorOrientation);
                    bos.write(filterFrequency);
                    // 16-bit values go out little-endian; a cutoff of -20 is 0xFFEC in 16 bits and
                    // is sent as the bytes 0xEC, 0xFF.
                    bos.write(Encode.sint16_LE(cutoff));
                    bos.write(crossingsPerCount);
                    // Each bound takes two bytes in the same order that fromData reads them:
                    // minimum then maximum duration, then minimum then maximum acceleration.
                    bos.write(Encode.uint16_LE(minRepetitionDuration));
                    bos.write(Encode.uint16_LE(maxRepetitionDuration));
                    bos.write(Encode.uint16_LE(minAccelerationRange));
                    bos.write(Encode.uint16_LE(maxAccelerationRange));
                    break;

                case 1:
                    // Two bytes, revision then exercise type, matching the order in which fromData
                    // reads them and its check of remaining bytes.
                    bos.write(formatRevision);
                    bos.write(exerciseType);
                    break;

                default:
                    // Only parts 0 and 1 exist; a wrong part number is treated as a programming
                    // error, not as input to recover from.
                    throw new AssertionError("Invalid part " + part);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e.getMessage());
        }
    }

    /**
     * Shared by serialize and deserialize to report JSON failures.
     */
    private final static Logger L = new Logger("CalibrationDataXCount");

    /**
     * The eleven settings are stored under the single-letter keys "a" to "k", which deserialize
     * reads back, and "class" names this type for CalibrationDataFactory.deserialize. Renaming a
     * key makes strings that were stored earlier unreadable. The tag and formatRevision are not
     * stored. Returns null if building the JSON fails.
     */
    @Override
    public String serialize()
    {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("class", "CalibrationDataXCount");
            jsonObject.put("a", axis);
            jsonObject.put("b", exerciseType);
            jsonObject.put("c", sensorOrientation);
            jsonObject.put("d", filterFrequency);
            jsonObject.put("e", cutoff);
            jsonObject.put("f", crossingsPerCount);
            jsonObject.put("g", asymmetric);
            jsonObject.put("h", minRepetitionDuration);
            jsonObject.put("i", maxRepetitionDuration);
            jsonObject.put("j", minAccelerationRange);
            jsonObject.put("k", maxAccelerationRange);
            return jsonObject.toString();
        } catch (JSONException e) {
            // After logging and printing the stack trace, null is returned, so a caller that
            // stores the string must handle null.
            L.e("serialize JSONException", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverses serialize by reading keys "a" to "k" and passing them to the constructor in the
     * same argument order. The "class" key is not checked here. Because the constructor sets the
     * revision to 1, deserialize(serialize()) gives an object equal to the original, with the tag
     * "deserialize".
     */
    static ActivityControl.CalibrationData deserialize(String serialized)
    {
        try {
            // Throws JSONException on malformed text, and getInt and getBoolean throw it when a
            // key is missing or cannot be converted, so one absent key makes the whole call return
            // null.
            JSONObject jsonObject = new JSONObject(serialized);
            int axis = jsonObject.getInt("a");
            int exerciseType = jsonObject.getInt("b");
            int sensorOrientation = jsonObject.getInt("c");
            int filterFrequency = jsonObject.getInt("d");
            int cutoff = jsonObject.getInt("e");
            int crossingsPerCount = jsonObject.getInt("f");
            // asymmetric is stored as a JSON boolean, not as the flag bit used in part 0.
            boolean asymmetric = jsonObject.getBoolean("g");
            int minRepetitionDuration = jsonObject.getInt("h");
            int maxRepetitionDuration = jsonObject.getInt("i");
            int minAccelerationRange = jsonObject.getInt("j");
            int maxAccelerationRange = jsonObject.getInt("k");

            return new CalibrationDataXCount("deserialize",
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff,crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);

        } catch (JSONException e) {
            // Any failure is logged and null is returned instead of a partly built object.
            L.e("serialize JSONException", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the preset for a built-in motion, tagged with the enum constant's name. Nineteen
     * counting presets use REPETITIVE_MOTION with orientation NONE and a single axis. Four
     * position presets select all three axes, name an expected orientation and set every counting
     * parameter to zero. A null type throws NullPointerException at the switch.
     */
    static CalibrationDataXCount fromBuiltIn(CalibrationDataFactory.BuiltInXMotionType type) {
        switch (type) {
        // Counting presets differ only in axis, filterFrequency, cutoff, crossingsPerCount,
        // asymmetric and the two bounds pairs; each pair's minimum is below its maximum, here 90
        // and 260 for duration and 20 and 160 for acceleration.
        case AbdominalCrunches: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 1;
            int cutoff = -20;
            int crossingsPerCount = 1;
            boolean asymmetric = false;
            int minRepetitionDuration = 90;
            int maxRepetitionDuration = 260;
            int minAccelerationRange = 20;
            int maxAccelerationRange = 160;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        // ChairStepUps and JumpingJacks are the only presets with crossingsPerCount 2.
        case ChairStepUps: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 2;
            int cutoff = -155;
            int crossingsPerCount = 2;
            boolean asymmetric = false;
            int minRepetitionDuration = 65;
            int maxRepetitionDuration = 525;
            int minAccelerationRange = 80;
            int maxAccelerationRange = 280;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        // Lowest repetition duration bounds of the counting presets, 20 and 45, with
        // filterFrequency 2.
        case RunningInPlace: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 2;
            int cutoff = -200;
            int crossingsPerCount = 1;
            boolean asymmetric = false;
            int minRepetitionDuration = 20;
            int maxRepetitionDuration = 45;
            int minAccelerationRange = 80;
            int maxAccelerationRange = 250;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        case JumpingJacks: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 2;
            int cutoff = -175;
            int crossingsPerCount = 2;
            boolean asymmetric = false;
            int minRepetitionDuration = 50;
            int maxRepetitionDuration = 150;
            int minAccelerationRange = 160;
            int maxAccelerationRange = 280;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        case ForLunges: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 1;
            int cutoff = -140;
            int crossingsPerCount = 1;
            boolean asymmetric = false;
            int minRepetitionDuration = 125;
            int maxRepetitionDuration = 320;
            int minAccelerationRange = 25;
            int maxAccelerationRange = 85;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        // PushUps and DiamondPushUps share every setting except the maximum acceleration bound, 90
        // against 110.
        case PushUps: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 1;
            int cutoff = -125;
            int crossingsPerCount = 1;
            boolean asymmetric = false;
            int minRepetitionDuration = 75;
            int maxRepetitionDuration = 300;
            int minAccelerationRange = 15;
            int maxAccelerationRange = 90;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        // The only preset with asymmetric true and a positive cutoff; it is on axis X, and its
        // part 0 flag byte is 0x82.
        case PushUpsWithRotation: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_X;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 1;
            int cutoff = 60;
            int crossingsPerCount = 1;
            boolean asymmetric = true;
            int minRepetitionDuration = 175;
            int maxRepetitionDuration = 540;
            int minAccelerationRange = 70;
            int maxAccelerationRange = 125;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        case Squats: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 1;
            int cutoff = -40;
            int crossingsPerCount = 1;
            boolean asymmetric = false;
            int minRepetitionDuration = 120;
            int maxRepetitionDuration = 450;
            int minAccelerationRange = 30;
            int maxAccelerationRange = 140;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        case TricepsDips: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 1;
            int cutoff = -130;
            int crossingsPerCount = 1;
            boolean asymmetric = false;
            int minRepetitionDuration = 100;
            int maxRepetitionDuration = 390;
            int minAccelerationRange = 20;
            int maxAccelerationRange = 100;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        case MountainClimbers: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 2;
            int cutoff = -88;
            int crossingsPerCount = 1;
            boolean asymmetric = false;
            int minRepetitionDuration = 30;
            int maxRepetitionDuration = 150;
            int minAccelerationRange = 55;
            int maxAccelerationRange = 170;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        // BoxSquat, WallPushUps and PlieSquats all use axis Z with cutoff -20 and differ only in
        // their bounds.
        case BoxSquat: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 1;
            int cutoff = -20;
            int crossingsPerCount = 1;
            boolean asymmetric = false;
            int minRepetitionDuration = 135;
            int maxRepetitionDuration = 300;
            int minAccelerationRange = 20;
            int maxAccelerationRange = 150;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        case WallPushUps: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 1;
            int cutoff = -20;
            int crossingsPerCount = 1;
            boolean asymmetric = false;
            int minRepetitionDuration = 80;
            int maxRepetitionDuration = 380;
            int minAccelerationRange = 20;
            int maxAccelerationRange = 100;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        case BentLegRaises: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 1;
            int cutoff = -140;
            int crossingsPerCount = 1;
            boolean asymmetric = false;
            int minRepetitionDuration = 150;
            int maxRepetitionDuration = 400;
            int minAccelerationRange = 30;
            int maxAccelerationRange = 85;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        case PlieSquats: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 1;
            int cutoff = -20;
            int crossingsPerCount = 1;
            boolean asymmetric = false;
            int minRepetitionDuration = 160;
            int maxRepetitionDuration = 400;
            int minAccelerationRange = 35;
            int maxAccelerationRange = 130;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        case DiamondPushUps: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 1;
            int cutoff = -125;
            int crossingsPerCount = 1;
            boolean asymmetric = false;
            int minRepetitionDuration = 75;
            int maxRepetitionDuration = 300;
            int minAccelerationRange = 15;
            int maxAccelerationRange = 110;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        // BearCrawls and PushUpsWithRotation are the only counting presets on axis X; this one has
        // the cutoff nearest zero, -5.
        case BearCrawls: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_X;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 1;
            int cutoff = -5;
            int crossingsPerCount = 1;
            boolean asymmetric = false;
            int minRepetitionDuration = 30;
            int maxRepetitionDuration = 200;
            int minAccelerationRange = 10;
            int maxAccelerationRange = 50;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        case Skipping: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 1;
            int cutoff = -150;
            int crossingsPerCount = 1;
            boolean asymmetric = false;
            int minRepetitionDuration = 35;
            int maxRepetitionDuration = 60;
            int minAccelerationRange = 75;
            int maxAccelerationRange = 300;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        case OneLegDeadLifts: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 1;
            int cutoff = -75;
            int crossingsPerCount = 1;
            boolean asymmetric = false;
            int minRepetitionDuration = 180;
            int maxRepetitionDuration = 550;
            int minAccelerationRange = 70;
            int maxAccelerationRange = 220;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        case WidePushUps: { // counting
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_REPETITIVE_MOTION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_NONE;
            int filterFrequency = 1;
            int cutoff = -125;
            int crossingsPerCount = 1;
            boolean asymmetric = false;
            int minRepetitionDuration = 75;
            int maxRepetitionDuration = 400;
            int minAccelerationRange = 20;
            int maxAccelerationRange = 220;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        // Axis 0x07 selects X, Y and Z. Plank and BirdDog have identical settings, so equals
        // treats them as equal and only their tags differ.
        case Plank: { // position
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_X | WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y | WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_POSITION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_FACE_DOWN;
            int filterFrequency = 0;
            int cutoff = 0;
            int crossingsPerCount = 0;
            boolean asymmetric = false;
            int minRepetitionDuration = 0;
            int maxRepetitionDuration = 0;
            int minAccelerationRange = 0;
            int maxAccelerationRange = 0;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        // Orientation 0x04 | 0x08 = 0x0C sets both right-electrode bits.
        case SidePlank: { // position
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_X | WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y | WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_POSITION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_RIGHT_ELECTRODE_UP | WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_RIGHT_ELECTRODE_DOWN;
            int filterFrequency = 0;
            int cutoff = 0;
            int crossingsPerCount = 0;
            boolean asymmetric = false;
            int minRepetitionDuration = 0;
            int maxRepetitionDuration = 0;
            int minAccelerationRange = 0;
            int maxAccelerationRange = 0;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        // The only position preset with orientation TOP_UP, 0x01.
        case WallSit: { // position
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_X | WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y | WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_POSITION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_TOP_UP;
            int filterFrequency = 0;
            int cutoff = 0;
            int crossingsPerCount = 0;
            boolean asymmetric = false;
            int minRepetitionDuration = 0;
            int maxRepetitionDuration = 0;
            int minAccelerationRange = 0;
            int maxAccelerationRange = 0;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        case BirdDog: { // position
            int axis = WFXCountingAxis_t.WF_X_COUNTING_AXIS_X | WFXCountingAxis_t.WF_X_COUNTING_AXIS_Y | WFXCountingAxis_t.WF_X_COUNTING_AXIS_Z;
            int exerciseType = WFXCountingExerciseType_t.WF_X_COUNTING_EXERCISE_TYPE_POSITION;
            int sensorOrientation = WFXCountingSensorOrientation_t.WF_X_COUNTING_SENSOR_ORIENTATION_FACE_DOWN;
            int filterFrequency = 0;
            int cutoff = 0;
            int crossingsPerCount = 0;
            boolean asymmetric = false;
            int minRepetitionDuration = 0;
            int maxRepetitionDuration = 0;
            int minAccelerationRange = 0;
            int maxAccelerationRange = 0;
            return new CalibrationDataXCount(type.name(),
                    axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
        }
        // Any enum constant without a case falls through to the AssertionError below, which
        // carries the constant's name.
        default:
            break;
        }
        throw new AssertionError(type.name());
    }

    /**
     * Uses the same fields that equals compares and leaves out the tag, so equal objects get equal
     * hashes. 1231 and 1237 are the values Boolean.hashCode gives for true and false.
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
     * Compares all settings plus formatRevision but not the tag, so a preset equals the object
     * that fromData decodes from its two parts when every value fits its byte range. The getClass
     * check keeps instances of any subclass unequal to this class.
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
        // Both sides hold 1, since the constructor fixes it, but the comparison is kept in step
        // with hashCode.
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
