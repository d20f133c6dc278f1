/*
 * Decodes a variable-length fitness equipment measurement. A first flags byte says which of up to
 * four further flags bytes follow and whether this is the first or last packet of a sequence. The
 * combined flag bits then select which of 21 fields are read, in fixed order; each is scaled into
 * a typed value and stored by data type in a read-only map. A second constructor merges two
 * packets, with the latest packet's values and start/end bits winning, and getValue and hasValue
 * answer lookups from the map.
 */
package com.ralrevio.connector.packets.gymconn;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.EnergyConverter;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class GCMeasurementPacket extends Packet implements FEMeasurement.Data {


    /**
     * Bits of the first flags byte. The low four say whether flags bytes 1 to 4 follow, and the
     * next two mark the first and last packet. For example, a first byte of 0x13 means bytes 1 and
     * 2 follow and this is a first packet.
     */
    private final static int GC_FLAGS_1_BIT = 0x01;
    private final static int GC_FLAGS_2_BIT = 0x02;
    private final static int GC_FLAGS_3_BIT = 0x04;
    private final static int GC_FLAGS_4_BIT = 0x08;
    private final static int GC_FLAGS_FIRST_PKT_BIT = 0x10;
    private final static int GC_FLAGS_LAST_PKT_BIT = 0x20;

    /**
     * An EnumMap wrapped read-only. A type is present only if its field was decoded, or was
     * carried over by the merging constructor.
     */
    @NonNull
    private final Map<FEMeasurement.FEMeasurementDataType, Object> mValues;

    private final boolean packetStart;
    private final boolean packetEnd;

    /**
     * Merge 2 GCMeasurementPacket's
     *
     * @param previous the previous packet or null.
     * @param latest   the latest packet.
     */
    public GCMeasurementPacket(@Nullable GCMeasurementPacket previous,
                               @NonNull GCMeasurementPacket latest) {
        super(Type.GCMeasurementPacket);

        Map<FEMeasurement.FEMeasurementDataType, Object> values =
                new EnumMap<>(FEMeasurement.FEMeasurementDataType.class);

        // Previous entries go in first, so latest overwrites any type both carry. For example,
        // previous SPEED 20 km/h and POWER 100 W merged with latest POWER 150 W yield SPEED 20
        // km/h and POWER 150 W.
        if (previous != null) {
            values.putAll(previous.mValues);
        }
        values.putAll(latest.mValues);

        mValues = Collections.unmodifiableMap(values);

        packetStart = latest.isPacketStart();
        packetEnd = latest.isPacketEnd();
    }

    public GCMeasurementPacket(@NonNull Decoder d) {
        super(Type.GCMeasurementPacket);

        Map<FEMeasurement.FEMeasurementDataType, Object> values =
                new EnumMap<>(FEMeasurement.FEMeasurementDataType.class);

        // Slots for the first flags byte and up to four extension bytes. Slots whose bytes are
        // absent stay 0, so their field flags read as false.
        byte[] flags = new byte[5];

        // Parse flags
        flags[0] = (byte) d.uint8();
        // Extension bytes are read in the fixed order 1 to 4, and only when their bit is set, so
        // they must sit in the stream in that order right after the first byte.
        if ((flags[0] & GC_FLAGS_1_BIT) > 0) {
            flags[1] = (byte) d.uint8();
        }
        if ((flags[0] & GC_FLAGS_2_BIT) > 0) {
            flags[2] = (byte) d.uint8();
        }
        if ((flags[0] & GC_FLAGS_3_BIT) > 0) {
            flags[3] = (byte) d.uint8();
        }
        if ((flags[0] & GC_FLAGS_4_BIT) > 0) {
            flags[4] = (byte) d.uint8();
        }

        packetStart = (flags[0] & GC_FLAGS_FIRST_PKT_BIT) == GC_FLAGS_FIRST_PKT_BIT;
        packetEnd = (flags[0] & GC_FLAGS_LAST_PKT_BIT) == GC_FLAGS_LAST_PKT_BIT;

        boolean[] allFlags = Decoder.flags(flags);

        // decode data - data is in the bit order defined by the spec

        final int FLAG_BIT_FIELDSTART = 5;

        // Indices 0 to 5 are skipped as the six control bits named above. The first field flag,
        // elapsed workout time, is read at index 6 and the last, floors, at index 26.
        int nextFieldIndex = FLAG_BIT_FIELDSTART + 1;

        // flag fields
        boolean hasElapsedWorkoutTime = allFlags[nextFieldIndex++];
        boolean hasRemainingWorkoutTime = allFlags[nextFieldIndex++];
        boolean hasHeartrateBpm = allFlags[nextFieldIndex++];
        boolean hasLevelIntensity = allFlags[nextFieldIndex++];
        boolean hasResistence = allFlags[nextFieldIndex++];
        boolean hasSpeed = allFlags[nextFieldIndex++];
        boolean hasCadence = allFlags[nextFieldIndex++];
        boolean hasMovements = allFlags[nextFieldIndex++];
        boolean hasHorizontalDistance = allFlags[nextFieldIndex++];
        boolean hasVerticalDistance = allFlags[nextFieldIndex++];
        boolean hasVerticalDistanceNegative = allFlags[nextFieldIndex++];
        boolean hasEnergy = allFlags[nextFieldIndex++];
        boolean hasEnergyRate = allFlags[nextFieldIndex++];
        boolean hasMETs = allFlags[nextFieldIndex++];
        boolean hasPower = allFlags[nextFieldIndex++];
        boolean hasTorque = allFlags[nextFieldIndex++];
        boolean hasGear = allFlags[nextFieldIndex++];
        boolean hasGrade = allFlags[nextFieldIndex++];
        boolean hasAngle = allFlags[nextFieldIndex++];
        boolean hasFloorRate = allFlags[nextFieldIndex++];
        boolean hasFloors = allFlags[nextFieldIndex++];

        // decode data fields in order

        if (hasElapsedWorkoutTime) {
            TimePeriod elapsedWorkoutTime = TimePeriod.fromSeconds(d.uint16());
            values.put(FEMeasurement.FEMeasurementDataType.ELAPSED_WORKOUT_TIME, elapsedWorkoutTime);
        }

        if (hasRemainingWorkoutTime) {
            TimePeriod remainingWorkoutTime = TimePeriod.fromSeconds(d.uint16());
            values.put(FEMeasurement.FEMeasurementDataType.REMAINING_WORKOUT_TIME, remainingWorkoutTime);
        }

        if (hasHeartrateBpm) {
            int heartrateBpm = d.uint8();
            values.put(FEMeasurement.FEMeasurementDataType.HEARTRATE_BPM, heartrateBpm);
        }

        if (hasLevelIntensity) {
            int levelIntensity = d.uint8();
            values.put(FEMeasurement.FEMeasurementDataType.LEVEL_INTENSITY, levelIntensity);
        }

        // Raw values are scaled by fixed divisors; for example, resistance 125 becomes 12.5 and
        // speed 2550 becomes 25.5 km/h.
        if (hasResistence) {
            double resistance = d.uint16() / 10d;
            values.put(FEMeasurement.FEMeasurementDataType.RESISTANCE, resistance);
        }

        if (hasSpeed) {
            Speed speed = Speed.fromKilometersPerHour(d.uint16() / 100d);
            values.put(FEMeasurement.FEMeasurementDataType.SPEED, speed);
        }

        if (hasCadence) {
            Rate cadence = Rate.fromEventsPerMinute((d.uint16() / 10d));
            values.put(FEMeasurement.FEMeasurementDataType.CADENCE, cadence);
        }

        if (hasMovements) {
            int accumMovements = d.uint16();
            values.put(FEMeasurement.FEMeasurementDataType.MOVEMENTS, accumMovements);
        }

        // The only 24-bit field, in whole meters with no scaling, so 1500 gives 1500 m; the
        // vertical distances below use tenths.
        if (hasHorizontalDistance) {
            Distance accumHorizontalDistance = Distance.fromMeters(d.uint24());
            values.put(FEMeasurement.FEMeasurementDataType.HORIZONTAL_DISTANCE, accumHorizontalDistance);
        }

        if (hasVerticalDistance) {
            Distance accumVerticalDistance = Distance.fromMeters(d.uint16() / 10d);
            values.put(FEMeasurement.FEMeasurementDataType.VERTICAL_DISTANCE, accumVerticalDistance);
        }

        if (hasVerticalDistanceNegative) {
            Distance accumVerticalDistanceNegative = Distance.fromMeters(d.uint16() / 10d);
            values.put(FEMeasurement.FEMeasurementDataType.VERTICAL_DISTANCE_NEGATIVE, accumVerticalDistanceNegative);
        }

        // The two-byte calorie count is converted by EnergyConverter before storage, so ENERGY is
        // built from that converted amount rather than the raw count.
        if (hasEnergy) { // cals -> metabolicJoules
            Energy accumEnergy = Energy.fromJoules(EnergyConverter.Cal_to_metabolicJoules(d.uint16()));
            values.put(FEMeasurement.FEMeasurementDataType.ENERGY, accumEnergy);
        }

        if (hasEnergyRate) {
            Rate energyRate = Rate.fromEventsPerHour(d.uint16());
            values.put(FEMeasurement.FEMeasurementDataType.ENERGY_RATE, energyRate);
        }

        // One byte in tenths, so 0..255 maps to 0.0..25.5 METs; raw 35 gives 3.5.
        if (hasMETs) {
            double mets = d.uint8() / 10d;
            values.put(FEMeasurement.FEMeasurementDataType.METS, mets);
        }

        if (hasPower) {
            Power power = Power.fromWatts(d.uint16());
            values.put(FEMeasurement.FEMeasurementDataType.POWER, power);
        }

        if (hasTorque) {
            Torque torque = Torque.fromNewtonMeters(d.uint16() / 10d);
            values.put(FEMeasurement.FEMeasurementDataType.TORQUE, torque);
        }

        if (hasGear) {
            int gear = d.uint8();
            values.put(FEMeasurement.FEMeasurementDataType.GEAR, gear);
        }

        // Tenths of a percent turned into an Angle: raw 45 gives 4.5 percent. ANGLE below uses
        // hundredths of a degree instead.
        if (hasGrade) {
            double gradePercent = d.uint16() / 10d;
            Angle grade = Angle.fromPercent(gradePercent);
            values.put(FEMeasurement.FEMeasurementDataType.GRADE, grade);
        }

        if (hasAngle) {
            Angle angle = Angle.fromDegrees(d.uint16() / 100d);
            values.put(FEMeasurement.FEMeasurementDataType.ANGLE, angle);
        }

        if (hasFloorRate) {
            Rate floorRate = Rate.fromEventsPerMinute(d.uint16() / 100d);
            values.put(FEMeasurement.FEMeasurementDataType.FLOOR_RATE, floorRate);
        }

        // Floor rate and floor count both use hundredths, so raw 250 gives 2.5.
        if (hasFloors) {
            double floors = d.uint16() / 100d;
            values.put(FEMeasurement.FEMeasurementDataType.FLOORS, floors);
        }

        mValues = Collections.unmodifiableMap(values);
    }

    @Nullable
    @Override
    public Object getValue(@NonNull FEMeasurement.FEMeasurementDataType dataType) {
        return mValues.get(dataType);
    }

    @Override
    public boolean hasValue(@NonNull FEMeasurement.FEMeasurementDataType dataType) {
        // Treats a null lookup as absence, so this is true only for types held in mValues.
        return getValue(dataType) != null;
    }

    public boolean isPacketStart() {
        return packetStart;
    }

    public boolean isPacketEnd() {
        return packetEnd;
    }

    @Override
    public String toString() {
        // Prints no field values, so logs show only the packet kind.
        return "GCMeasurementPacket []";
    }

}
