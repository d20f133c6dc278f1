/*
 * Decodes an activity packet field by field from a decoder. A flags byte comes first and says
 * which optional fields follow; then comes an activity type byte, then the optional fields in a
 * fixed order. Last, a MAM_ActivityInfo subclass chosen by activity type reads the rest from the
 * same decoder. Each optional field that is absent is stored as -1. Reserved fields are read and
 * discarded so that the decoder reaches the activity info at the right offset.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

/**
 * MAM activity packet.
 */
public class MAM_Packet extends Packet {

    private static final Logger log = new Logger("MAM_Packet");

    private final MAM_ActivityInfo activityInfo;

    /**
     * Holds -1 when flag 0x02 is clear.
     */
    private final int lastMotionEventTime_1024s;

    private final int motionCount;

    /**
     * Largest value motionCount can hold before it wraps: 0xff for a one-byte count, 0xffff for a
     * two-byte count, and -1 when there is no count.
     */
    private final int motionCountRollover;

    private final int tapDetectEventCounter;

    private final boolean motionCountInfo;

    private final boolean tapDetectEventCounterInfo;

    private final ActivityType activityType;

    public MAM_Packet(Decoder decoder) {
        super(Type.MAM_Packet);

        // Flag values
        // 0x01 Extra type byte present
        // 0x02 Motion count and last motion event time present
        // 0x04 1 Byte Motion Count ( 0x02 must be set )
        // 0x08 Tap Detect Event Counter present
        // 0x10 Reserved (1 byte)
        // 0x20 Reserved (1 byte)
        // 0x40 Reserved (2 bytes)
        // 0x80 Reserved (2 bytes)

        // Read the Flags Byte
        int flags = decoder.uint8();

        boolean extraTypeByte = (flags & 0x01) > 0;
        boolean hasLastMotionEventTime = (flags & 0x02) > 0;
        boolean has1ByteMotionCount = (flags & 0x04) > 0;
        // Despite the name, this flag adds only the one-byte tap counter read below.
        boolean hasTapCounterAndEnergy = (flags & 0x08) > 0;
        boolean hasReserved5 = (flags & 0x10) > 0;
        boolean hasReserved6 = (flags & 0x20) > 0;
        boolean hasReserved7 = (flags & 0x40) > 0;
        boolean hasReserved8 = (flags & 0x80) > 0;

        motionCountInfo = hasLastMotionEventTime;
        tapDetectEventCounterInfo = hasTapCounterAndEnergy;

        activityType = ActivityType.fromCode(decoder.uint8());

        // The extra type byte is consumed and dropped only to keep the read position correct.
        if (extraTypeByte) {
            decoder.uint8();
        }

        if (hasLastMotionEventTime) {
            // Flag 0x04 is checked only inside the 0x02 branch, so 0x04 on its own changes
            // nothing; flags 0x06 read a uint8 count, set the rollover to 0xff, then read the
            // uint16 time.
            if (has1ByteMotionCount) {
                motionCount = decoder.uint8();
                motionCountRollover = 0xff;
            } else {
                motionCount = decoder.uint16();
                motionCountRollover = 0xffff;
            }

            lastMotionEventTime_1024s = decoder.uint16();
        } else {
            motionCount = -1;
            lastMotionEventTime_1024s = -1;
            motionCountRollover = -1;
        }

        if (hasTapCounterAndEnergy) {
            tapDetectEventCounter = decoder.uint8();
        } else {
            tapDetectEventCounter = -1;
        }

        // Reserved fields must be consumed in this order, one byte each for 0x10 and 0x20 and two
        // each for 0x40 and 0x80, or the activity info below would read the wrong bytes.
        if (hasReserved5) {
            decoder.uint8();
        }
        if (hasReserved6) {
            decoder.uint8();
        }
        if (hasReserved7) {
            decoder.uint16();
        }
        if (hasReserved8) {
            decoder.uint16();
        }

        // Only cycling, indoor cycling, running, elliptical and counting types read further bytes;
        // the other types leave activityInfo null.
        MAM_ActivityInfo aInfo = null;
        switch (activityType) {
        case CYCLING:
        case INDOOR_CYCLING:
            aInfo = new MAM_CyclingInfo(activityType, decoder);
            break;
        case RUNNING:
            aInfo = new MAM_RunningInfo(activityType, decoder);
            break;
        case ELLIPTICAL:
            aInfo = new MAM_EllipticalInfo(activityType, decoder);
            break;
        case X_COUNTING:
            aInfo = new MAM_XCountInfo(activityType, decoder);
            break;

        case NONE:
            log.e("Unexpected activityType", activityType);
            break;

        case SWIMMING:
        case RUNNING_FILTERED:
            log.e("Unsupported activityType", activityType);
            break;
        }

        activityInfo = aInfo;
    }

    @Override
    public String toString() {
        return "MAM_Packet [activityInfo=" + activityInfo + ", lastMotionEventTime=" +
                lastMotionEventTime_1024s + ", motionCount=" + motionCount +
                ", tapDetectEventCounter=" + tapDetectEventCounter + "]";
    }

    // GETTERS //

    public boolean hasMotionCountInfo() {
        return motionCountInfo;
    }

    public boolean hasTapDetectEventCounter() {
        return tapDetectEventCounterInfo;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public int getLastMotionEventTime_1024s() {
        return lastMotionEventTime_1024s;
    }

    public int getMotionCount() {
        return motionCount;
    }

    public int getMotionCountRollover() {
        return motionCountRollover;
    }

    public int getTapDetectEventCounter() {
        return tapDetectEventCounter;
    }

    public MAM_ActivityInfo getActivityInfo() {
        return activityInfo;
    }


}
