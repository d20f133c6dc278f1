/*
 * Decodes the body of an activity-ended event from a decoder that sits just past the event code
 * byte. The body is read in wire order: a 32-bit unsigned count of seconds, then a one-byte close
 * reason code, then a one-byte save state code. Both codes must map to known enum values, or a
 * PacketDecodingError is thrown and no packet is built.
 */
package com.ralrevio.connector.packets.txcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.ActivityDownload;

public class TXCPE_ActivityEndedPacket extends TXCPE_Packet {

    @NonNull
    private final TimeInstant mStartTime;

    @NonNull
    private final ActivityDownload.ActivityCloseReason mActivityCloseReason;

    @NonNull
    private final ActivityDownload.ActivitySaveState mActivitySaveState;

    public TXCPE_ActivityEndedPacket(@NonNull Decoder decoder) throws PacketDecodingError {
        super(Type.TXCPE_ActivityEndedPacket);
        // All three reads happen before any check, so the decoder always moves past the whole body
        // even when decoding then fails.
        long timeSec = decoder.uint32();
        int activityCloseReasonCode = decoder.uint8();
        ActivityDownload.ActivityCloseReason activityCloseReason = ActivityDownload.ActivityCloseReason.fromCode(activityCloseReasonCode);
        int activitySaveStateCode = decoder.uint8();
        ActivityDownload.ActivitySaveState activitySaveState = ActivityDownload.ActivitySaveState.fromCode(activitySaveStateCode );
        // The message names both lookups, so a null shows which code was unknown.
        if (activityCloseReason == null || activitySaveState == null) {
            throw new PacketDecodingError(activityCloseReason + " " + activitySaveState);
        }
        // The fields are set only after the check has passed, so each non-null field holds a
        // decoded value.
        mStartTime = TimeInstant.fromSecondsSinceRef(timeSec);
        mActivityCloseReason = activityCloseReason;
        mActivitySaveState = activitySaveState;
    }

    @NonNull
    public TimeInstant getStartTime() {
        return mStartTime;
    }

    @NonNull
    public ActivityDownload.ActivityCloseReason getActivityCloseReason() {
        return mActivityCloseReason;
    }

    @NonNull
    public ActivityDownload.ActivitySaveState getActivitySaveState() {
        return mActivitySaveState;
    }

    @Override
    public String toString() {
        return "TXCPE_ActivityEndedPacket [time=" + mStartTime + " reason=" + mActivityCloseReason + " state=" + mActivitySaveState + "]";
    }
}
