/*
 * Parses a motion packet from a Decoder in a fixed order: a flag byte, an activity type code, an
 * optional motion count with its last-motion time, an optional tap counter, and reserved fields
 * that are read and thrown away. Last comes an activity-specific block, handed to the
 * MAM_ActivityInfo subclass chosen by the activity type. Each optional field is read only when its
 * flag bit is set, which keeps the decoder lined up for the fields after it. Integer fields that
 * are absent are stored as -1, and activity info stays null for any type without a matching
 * subclass.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class MAM_Packet extends Packet {
    private final MAM_ActivityInfo activityInfo;
    private final int lastMotionEventTime_1024s;
    private final int motionCount;
    private final int tapDetectEventCounter;
    private final boolean hasMotionCountInfo;
    private final boolean hasTapDetectEventCounter;

    private final ActivityType activityType;
    private final int motionCountRollover;
    
    public MAM_Packet(Decoder decoder) {
        super(Type.MAM_Packet);

        // Flags
        int flags = decoder.uint8();
        // Bits 0x01 to 0x08 mark fields the packet keeps. Bits 0x10 to 0x80 mark reserved fields,
        // which are only consumed.
        boolean hasActivityTypeExtension = (flags & 0x01) > 0;
        hasMotionCountInfo = (flags & 0x02) > 0;
        boolean hasCompactMotionCount = (flags & 0x04) > 0;
        hasTapDetectEventCounter = (flags & 0x08) > 0;
        boolean hasReserved1 = (flags & 0x10) > 0;
        boolean hasReserved2 = (flags & 0x20) > 0;
        boolean hasReserved3 = (flags & 0x40) > 0;
        boolean hasReserved4 = (flags & 0x80) > 0;

        // Activity Type
        int activityTypeCode = decoder.uint8();
        activityType = ActivityType.fromCode(activityTypeCode);
        // The extension byte has to be read even though it is unused, or every later field would
        // start one byte too early.
        if (hasActivityTypeExtension) {
            // Activity type extension is skipped
            decoder.uint8();
        }

        // Motion Count
        if (hasMotionCountInfo) {
            // Bit 0x04 picks a one-byte count over a two-byte one. The rollover records the
            // largest value that width can hold: 0x00FF (255) or 0xFFFF (65535).
            if (hasCompactMotionCount) {
                motionCount = decoder.uint8();
                motionCountRollover = 0x00FF;
            } else {
                motionCount = decoder.uint16();
                motionCountRollover = 0xFFFF;
            }

            // The last-motion time is present only together with the motion count, because both
            // share flag 0x02.
            lastMotionEventTime_1024s = decoder.uint16();
        } else {
            // -1 marks all three motion fields as absent; hasMotionCountInfo gives the same
            // answer.
            motionCount = -1;
            lastMotionEventTime_1024s = -1;
            motionCountRollover = -1;
        }

        // Tap Detect Event Counter
        if (hasTapDetectEventCounter) {
            tapDetectEventCounter = decoder.uint8();
        } else {
            tapDetectEventCounter = -1;
        }

        // Reserved fields must be consumed before the activity block is read: one byte each for
        // 0x10 and 0x20, two bytes each for 0x40 and 0x80. For example, flags 0x50 skip three
        // bytes.
        if (hasReserved1) decoder.uint8();
        if (hasReserved2) decoder.uint8();

        if (hasReserved3) decoder.uint16();
        if (hasReserved4) decoder.uint16();

        MAM_ActivityInfo tmp = null;

        // Each subclass reads its own flag byte and fields from the current decoder position, so
        // all the common fields above must already have been consumed.
        switch (activityType) {
            case CYCLING:
            case INDOOR_CYCLING:
                tmp = new MAM_CyclingInfo(activityType, decoder);
                break;
            case RUNNING:
                tmp = new MAM_RunningInfo(activityType, decoder);
                break;
            case X_COUNTING:
                tmp = new MAM_XCountInfo(activityType, decoder);
                break;
            case ELLIPTICAL:
                tmp = new MAM_EllipticalInfo(activityType, decoder);
                break;
            case NONE:
            	L.e("Unexpected activityType", activityType);
            	tmp = null;
                break;
            case RUNNING_FILTERED: 
            case SWIMMING: 
            	L.e("Unsupported activityType", activityType);
            	tmp = null;
                break;
            default:
                break;
        }

        activityInfo = tmp;
    }

    private static final Logger L = new Logger("MAM_Packet");

    public MAM_ActivityInfo getActivityInfo() {
        return activityInfo;
    }

    public int getLastMotionEventTime_1024s() {
        return lastMotionEventTime_1024s;
    }

    public int getMotionCount() {
        return motionCount;
    }

    public int getTapDetectEventCounter() {
        return tapDetectEventCounter;
    }

    public boolean hasMotionCountInfo() {
        return hasMotionCountInfo;
    }

    public boolean hasTapDetectEventCounter() {
        return hasTapDetectEventCounter;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    /**
     * Returns -1 when the motion count is absent; otherwise it returns 255 or 65535, matching the
     * count width.
     */
    public int getMotionCountRollover() {
        return motionCountRollover;
    }

    @Override
    public String toString() {
        return "MAM_Packet [activityInfo=" + activityInfo + ", lastMotionEventTime=" + lastMotionEventTime_1024s + ", motionCount=" + motionCount + ", tapDetectEventCounter="
                + tapDetectEventCounter + "]";
    }

}
