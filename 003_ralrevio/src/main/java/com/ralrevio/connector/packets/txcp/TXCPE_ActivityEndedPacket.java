/*
 * Decodes the activity-ended event body from a Decoder positioned after the event-code byte: a
 * 32-bit time in seconds, then one byte each for the close reason and the save state. The result
 * is immutable. Construction fails with PacketDecodingError rather than producing a packet with an
 * unknown reason or state.
 */
package com.ralrevio.connector.packets.txcp;

import android.support.annotation.NonNull;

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

        final long timeSec = decoder.uint32();

        // Both code bytes are read before either is validated, so the decoder moves past all six
        // body bytes even when decoding then fails.
        final int activityCloseReasonCode = decoder.uint8();
        final ActivityDownload.ActivityCloseReason activityCloseReason = ActivityDownload.ActivityCloseReason.fromCode(activityCloseReasonCode);

        final int activitySaveStateCode = decoder.uint8();
        final ActivityDownload.ActivitySaveState activitySaveState = ActivityDownload.ActivitySaveState.fromCode(activitySaveStateCode);

        // The message shows which of the two lookups returned null.
        if (activityCloseReason == null || activitySaveState == null) throw new PacketDecodingError(activityCloseReason + " " + activitySaveState);

        // The seconds read first become the start time.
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
