/*
 * Downloads stored workout summaries and activity files from a connected device over a
 * control-point characteristic, and forwards other control-point replies and events to registered
 * listeners. Public calls, packets arriving in processPacket and a one-second poller tick all
 * become Event values passed to handleEvent. handleEvent runs the handler for the current State
 * while holding the ML lock. Summary and activity bodies arrive as numbered chunks that are
 * checked against an expected sequence number and buffered. The buffer is decoded once the device
 * sends a part packet with no data. Each outcome is posted to listeners on mCallbackHandler, and
 * every terminal path goes through goto_READY, which stops the poller and drops the helpers.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.txcp.TXCPE_ActivityEndedPacket;
import com.ralrevio.connector.packets.txcp.TXCPE_ActivityPartPacket;
import com.ralrevio.connector.packets.txcp.TXCPE_ActivityStartedPacket;
import com.ralrevio.connector.packets.txcp.TXCPE_SummariesPartPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_AbortOperationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_EraseActivitiesPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetCurrentSummaryPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetDeviceTimePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetSummariesPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetDeviceTimePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_StopActivityPacket;
import com.ralrevio.connector.packets.txcp.TXCP_Activity;
import com.ralrevio.connector.packets.txcp.TXCP_Summary;
import com.ralrevio.connector.util.Features;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * ActivityDownload_Helper is used to download activities and summaries from the device.
 */
public class ActivityDownload_Helper extends ControlPointHelper implements ActivityDownload {
    private static final Logger L = new Logger("ActivityDownload_Helper");

    /**
     * Holds the listeners. Being a set, adding the same listener twice keeps one entry.
     * Copy-on-write iteration works on a snapshot, so a listener that adds or removes listeners
     * inside a callback does not disturb the loop that is delivering it.
     */
    private final CopyOnWriteArraySet<Listener> mActivityDownloadListeners = new CopyOnWriteArraySet<>();

    /**
     * Download states. READY means idle. A summary download goes HEADER then BODY. An activity
     * download goes HEADER then BODY once for each queued activity, and returns to HEADER between
     * activities.
     */
    private enum State {
        READY,
        WAIT_SUMMARY_HEADER,
        WAIT_SUMMARY_BODY,
        WAIT_ACTIVITY_HEADER,
        WAIT_ACTIVITY_BODY;

        boolean isReady() {
            return this == READY;
        }

        boolean isDownloadingSummary() {
            return this == WAIT_SUMMARY_HEADER || this == WAIT_SUMMARY_BODY;
        }

        boolean isDownloadingActivity() {
            return this == WAIT_ACTIVITY_HEADER || this == WAIT_ACTIVITY_BODY;
        }
    }

    /**
     * Buffers the chunks of one summaries transfer and decodes them into summaries once the
     * transfer ends. It exists only between a successful summaries header and the return to READY.
     */
    private static class SummaryHelper {
        @NonNull
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        /**
         * Sequence number the next body chunk must carry. It starts at 0 and wraps after 255,
         * because the handler masks it with 0xFF.
         */
        public int nextExpectedSequenceNumber;

        /**
         * Number of chunks written so far. This is a count of packets, not of summaries or bytes.
         */
        private int writeCount;

        /**
         * Summary count reported by the header. It is the denominator for progress.
         */
        private final int totalToGet;

        public SummaryHelper(int totalToGet) {
            this.totalToGet = totalToGet;
        }

        /**
         * Returns writeCount as a percentage of totalToGet using integer division, for example 3
         * chunks of 8 gives 300 / 8 = 37. A zero total returns 0 instead of dividing by zero.
         * Nothing caps the result at 100.
         */
        public int progress() {
            if (totalToGet == 0) {
                return 0;
            }
            return (writeCount * 100) / totalToGet;
        }

        /**
         * ByteArrayOutputStream.write(byte[]) is declared through OutputStream to throw
         * IOException, but an in-memory stream does not fail, so the exception is rethrown as an
         * AssertionError. writeCount is only increased after the bytes are stored.
         */
        public void write(@NonNull byte[] data) {
            try {
                buffer.write(data);
            } catch (IOException e) {
                throw new AssertionError(e.getMessage());
            }
            writeCount++;
        }

        /**
         * Splits the buffered bytes into fixed 14-byte records and decodes each one as a summary.
         * It returns the summaries sorted by start time, or null if the length is not a whole
         * number of records or if any record fails to decode. An empty buffer passes the length
         * check and yields an empty list.
         */
        @Nullable
        private List<ActivitySummary> build() {
            List<ActivitySummary> summaries = new ArrayList<>();

            byte[] data = buffer.toByteArray();
            assert data != null;

            Decoder decoder = new Decoder(data);

            // Rejects a partial record up front, for example 30 bytes gives 30 % 14 = 2, so the
            // method returns null.
            if ((decoder.remaining() % 14) != 0) {
                L.e("build invalid number of bytes", decoder.remaining());
                return null;
            }

            // Each decode call is expected to consume exactly one 14-byte record from the decoder.
            while (decoder.remaining() > 0) {
                TXCP_Summary summary = TXCP_Summary.decodeSessionSummaryInfo(0, decoder);
                if (summary == null) {
                    L.e("build decodeSessionSummaryInfo FAILED");
                    return null;
                } else {
                    L.i("build", summary);
                    summaries.add(summary);
                }

                // Rechecks alignment after each decode, so a decoder that consumed more or fewer
                // than 14 bytes is caught. For example, 28 bytes should leave 14 after the first
                // record.
                if ((decoder.remaining() % 14) != 0) {
                    // Unexpected number of bytes read
                    L.e("build invalid number of bytes", decoder.remaining());
                    return null;
                }
            }

            // Orders summaries by ascending start time in milliseconds. Equal start times compare
            // as 0, so their order relative to each other is left to the sort.
            Collections.sort(summaries, new Comparator<ActivitySummary>() {
                @Override
                public int compare(@NonNull ActivitySummary lhs, @NonNull ActivitySummary rhs) {
                    long l = lhs.getStartTime().asMs();
                    long r = rhs.getStartTime().asMs();

                    if (l > r) {
                        return 1;
                    } else if (l == r) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });

            return summaries;
        }
    }

    /**
     * Holds the download of one queued activity: the summary that was requested, the expected
     * chunk sequence, the total size announced by the header, and the received bytes.
     */
    private static class ActivityHelper {
        @NonNull
        final ActivitySummary summary;

        /**
         * Starts at 0 for each activity and wraps from 255 back to 0.
         */
        int nextExpectedSequenceNumber;

        /**
         * Byte size taken from the activity header. It stays 0 until the header is accepted, and
         * while it is 0 progress reports 0.
         */
        long totalBytes;

        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        ActivityHelper(@NonNull ActivitySummary summary) {
            this.summary = summary;
        }

        /**
         * Decodes the buffered bytes against the requested summary. A null return is reported to
         * listeners as DECODING_ERROR.
         */
        @Nullable
        Activity build() {
            byte[] data = buffer.toByteArray();
            assert data != null;
            return TXCP_Activity.decode(summary, data);
        }

        /**
         * Returns received bytes as a percentage of the announced size, for example 512 of 2048
         * gives 25. A zero size returns 0 instead of dividing by zero.
         */
        int progress() {
            if (totalBytes == 0) {
                return 0;
            } else {
                return (int) ((buffer.size() * 100) / totalBytes);
            }
        }

        /**
         * The IOException is declared but does not occur for an in-memory stream, so it is
         * rethrown as an AssertionError.
         */
        void write(@NonNull byte[] data) {
            try {
                buffer.write(data);
            } catch (IOException e) {
                throw new AssertionError(e.getMessage());
            }
        }
    }

    /**
     * Queue of activities for one downloadActivities call. The head of the list is the activity
     * currently being fetched, and popHelper removes it once its transfer ends. It is a non-static
     * inner class so it can call the outer notifyGetActivityFailed for each remaining entry.
     */
    private class ActivityListHelper {
        @NonNull
        final List<ActivityHelper> helpers = new ArrayList<>();

        /**
         * Size of the queue at creation. It is kept so that overall progress still accounts for
         * activities already popped.
         */
        final int initialCount;

        ActivityListHelper(@NonNull Collection<ActivitySummary> summaries) {
            for (ActivitySummary summary : summaries) {
                helpers.add(new ActivityHelper(summary));
            }
            initialCount = helpers.size();
        }

        /**
         * @return Progress for the first Pair is the percentage of the current activity downloaded.<br>
         * Progress for the second Pair is the total progress of the download (including removed activities).
         */
        @NonNull
        public PairNonNull<Integer, Integer> progress() {
            // With the queue empty, both figures report 100. This also keeps the division below
            // from running with an empty list.
            if (helpers.isEmpty()) {
                return new PairNonNull<>(100, 100);
            }

            // Example with 3 queued activities: percentPerActivity is 100 / 3 = 33. With one
            // popped and the head at 50 percent, the total is 1 * 33 + (50 * 33) / 100 = 33 + 16 =
            // 49.
            int completed = initialCount - helpers.size();
            int percentPerActivity = 100 / initialCount;

            ActivityHelper helper = helpers.get(0);
            assert helper != null;
            int deviceDownloadProgress = helper.progress();
            // Popped activities count as completed whether they decoded or failed. Because of
            // integer division the total can stay below 100 until the queue is empty.
            int totalDownloadProgress = (completed * percentPerActivity) + ((deviceDownloadProgress * percentPerActivity) / 100);

            return new PairNonNull<>(deviceDownloadProgress, totalDownloadProgress);
        }

        /**
         * Returns the head of the queue. Callers must first check isDone, because on an empty list
         * get(0) throws IndexOutOfBoundsException.
         */
        @NonNull
        ActivityHelper currentHelper() {
            return helpers.get(0);
        }

        @NonNull
        ActivitySummary currentSummary() {
            return currentHelper().summary;
        }

        boolean isDone() {
            return helpers.size() == 0;
        }

        /**
         * Reports the failure for every activity still queued, including the head. Once the head
         * has been popped, only the untouched remainder is reported.
         */
        void notifyGetActivityFailed(@NonNull ActivityDownloadResult result) {
            for (ActivityHelper helper : helpers) {
                ActivityDownload_Helper.this.notifyGetActivityFailed(helper.summary, result);
            }
        }

        /**
         * Removes and returns the head. The next activity, if any, becomes current.
         */
        @NonNull
        ActivityHelper popHelper() {
            ActivityHelper helper = helpers.get(0);
            helpers.remove(0);
            return helper;

        }
    }

    /**
     * All mutable download state, kept together and guarded by synchronizing on this object. state
     * decides which handler runs, and the two helpers are non-null only in the states that use
     * them.
     */
    private static class MustLock {
        @NonNull
        State state = State.READY;

        @Nullable
        SummaryHelper summaryHelper;

        @Nullable
        ActivityListHelper activityHelper;

        /**
         * Last summary reported by a successful current-summary or stop-activity reply. It is not
         * cleared by goto_READY.
         */
        @Nullable
        ActivitySummary currentSummary;
    }

    /**
     * Inputs to the state machine. user_ events come from public calls, req_rsp_ events come from
     * packets in processPacket, timer_tick comes from the poller, and device_disconnected comes
     * from onDeviceNotConnected.
     */
    private enum Event {
        timer_tick,
        user_abort,
        user_get_activity,
        user_get_summaries,
        device_disconnected,
        req_rsp_activity_body,
        req_rsp_activity_complete,
        req_rsp_activity_header,
        req_rsp_summaries_body,
        req_rsp_summaries_complete,
        req_rsp_summaries_header;
    }

    /**
     * Both the lock object and the state holder. Every handler and accessor synchronizes on it,
     * and Java monitors are reentrant, so nested calls such as getState inside handleEvent do not
     * block.
     */
    private final MustLock ML = new MustLock();

    /**
     * Each waiting state times out after 20000 ms without progress. The tick handlers compare
     * these limits with mPoller.getPollCountMs().
     */
    private static final int TIMEOUT_WAIT_SUMMARY_HEADER_MS = 20000;

    private static final int TIMEOUT_WAIT_SUMMARY_BODY_MS = 20000;

    private static final long TIMEOUT_WAIT_ACTIVITY_BODY_MS = 20000;

    private static final long TIMEOUT_WAIT_HEADER_BODY_MS = 20000;

    /**
     * Fires every 1000 ms while a download is active and feeds timer_tick into the state machine.
     * setState restarts it when entering a waiting state and stops it on READY.
     */
    private final RunPoller mPoller = RunPoller.main(1000, "ActivityDownload_Helper", new Runnable() {
        @Override
        public void run() {
            handleEvent(Event.timer_tick);
        }
    });

    public ActivityDownload_Helper(@NonNull Observer observer, @NonNull BTLECharacteristic.Type characteristicType) {
        super(observer, characteristicType);
    }

    // ControlPointHelper

    @Override
    protected void clearListeners() {
        // Drops every download listener. Callbacks already posted to the handler still run, but
        // they iterate the set when they execute, so they will find it empty.
        mActivityDownloadListeners.clear();
    }

    /**
     * On each connection, registers the download capability only when feature flag 2 is enabled
     * and the observer reports one specific product type, then pushes the phone's current time to
     * the device.
     */
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        if (Features.isEnabled(2)) {
            ProductType productType = getObserver().getProductType();
            if (productType == ProductType.WAHOO_TICKR_X) {
                registerCapability(Capability.CapabilityType.ActivityDownload);
            }
        }

        // The reply arrives later as TXCPR_SetDeviceTimePacket, and processPacket only logs it.
        sendSetDeviceTime(TimeInstant.now());
    }

    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();
        // Turns a disconnect into device_disconnected. Every waiting state answers it by failing
        // the download with CONNECTION_ERROR and returning to READY, while READY ignores it.
        handleEvent(Event.device_disconnected);
    }

    // ActivityDownload

    @Override
    public void addListener(Listener listener) {
        // Listeners receive every notification this class posts, not just download results.
        mActivityDownloadListeners.add(listener);
    }

    /**
     * Returns whether the abort event handled successfully. In READY an abort packet is still sent
     * and SUCCESS is returned even though nothing was downloading.
     */
    @Override
    public boolean cancelDownload() {
        L.i("cancelDownload");
        ActivityDownloadResult result = handleEvent(Event.user_abort);
        return result.success();
    }

    @Override
    @NonNull
    public ActivityDownloadResult downloadActivities(@NonNull Collection<ActivitySummary> summaries) {
        L.i("downloadActivities", summaries);

        // Rejects an empty collection here, because the READY handler treats an empty list as an
        // assertion failure.
        if (summaries.isEmpty()) {
            L.e("downloadActivities empty");
            return ActivityDownloadResult.ERROR;
        }

        // Copies the caller's collection into a new list, so later changes to that collection do
        // not alter the download queue. The copy's iteration order becomes the download order.
        List<ActivitySummary> summariesCopy = new ArrayList<>();
        summariesCopy.addAll(summaries);
        return handleEvent(Event.user_get_activity, summariesCopy);
    }

    /**
     * Wraps the single summary in a one-element list so it goes down the same queued path as
     * downloadActivities.
     */
    @Override
    public ActivityDownloadResult downloadActivity(ActivitySummary summary) {
        L.i("downloadActivity", summary);
        List<ActivitySummary> summaries = new ArrayList<>();
        summaries.add(summary);
        return handleEvent(Event.user_get_activity, summaries);
    }

    @Override
    @NonNull
    public ActivityDownloadResult downloadSummaries() {
        L.i("downloadSummaries");
        return handleEvent(Event.user_get_summaries);
    }

    @Override
    public ActivitySummary getCurrentSummary() {
        // Reads under the lock. The field is written by processPacket when current-summary or
        // stop-activity replies arrive.
        synchronized (ML) {
            return ML.currentSummary;
        }
    }

    /**
     * Returns the pair from ActivityListHelper.progress, meaning current-activity percent and
     * overall percent.
     */
    @Override
    public PairNonNull<Integer, Integer> getDownloadActivitiesProgress() {
        synchronized (ML) {
            if (ML.activityHelper != null) {
                return ML.activityHelper.progress();
            } else {
                // Returns null whenever no activity queue exists, which includes READY, because
                // setState clears the queue there, and the whole summary flow.
                return null;
            }
        }
    }

    /**
     * Returns -1 when no summary transfer is under way. That covers READY and also
     * WAIT_SUMMARY_HEADER, because the helper is only created once the header is accepted.
     */
    @Override
    public int getDownloadSummariesProgress() {
        synchronized (ML) {
            if (ML.summaryHelper != null) {
                return ML.summaryHelper.progress();
            } else {
                return -1;
            }
        }
    }

    /**
     * True in any state other than READY, whether summaries or activities are being fetched.
     */
    @Override
    public boolean isDownloading() {
        synchronized (ML) {
            return !ML.state.isReady();
        }
    }

    @Override
    public boolean isDownloadingActivities() {
        synchronized (ML) {
            return ML.state.isDownloadingActivity();
        }
    }

    @Override
    public boolean isDownloadingSummaries() {
        synchronized (ML) {
            return ML.state.isDownloadingSummary();
        }
    }

    /**
     * Routes control-point packets. Download responses become state-machine events. Other replies
     * and device events bypass the state machine and go straight to listeners.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        Packet.Type type = packet.getType();

        switch (type) {
            case TXCPR_GetSummariesPacket: {
                handleEvent(Event.req_rsp_summaries_header, packet);
                break;
            }
            case TXCPE_SummariesPartPacket: {
                TXCPE_SummariesPartPacket summariesPartPacket = (TXCPE_SummariesPartPacket) packet;
                int sequenceNumber = summariesPartPacket.getSequenceNumber();
                byte[] data = summariesPartPacket.getData();
                // A part packet with no data marks the end of the transfer. One with data is a
                // numbered chunk.
                if (data != null) {
                    handleEvent(Event.req_rsp_summaries_body, sequenceNumber, data);
                } else {
                    handleEvent(Event.req_rsp_summaries_complete);
                }
                break;
            }
            case TXCPR_GetActivityPacket: {
                handleEvent(Event.req_rsp_activity_header, packet);
                break;
            }
            case TXCPE_ActivityPartPacket: {
                TXCPE_ActivityPartPacket activityPartPacket = (TXCPE_ActivityPartPacket) packet;
                int sequenceNumber = activityPartPacket.getSequenceNumber();
                byte[] data = activityPartPacket.getData();
                if (data != null) {
                    // This is a partial part
                    handleEvent(Event.req_rsp_activity_body, sequenceNumber, data);
                } else {
                    // This is the last part
                    handleEvent(Event.req_rsp_activity_complete);
                }
                break;
            }
            case TXCPR_SetDeviceTimePacket: {
                TXCPR_SetDeviceTimePacket setDeviceTimePacket = (TXCPR_SetDeviceTimePacket) packet;
                L.ie(setDeviceTimePacket.success(), setDeviceTimePacket);
                break;
            }
            case TXCPR_GetCurrentSummaryPacket: {
                TXCPR_GetCurrentSummaryPacket getCurrentSummaryPacket = (TXCPR_GetCurrentSummaryPacket) packet;
                if (getCurrentSummaryPacket.success()) {
                    // Stores the summary before notifying, so getCurrentSummary already returns it
                    // when the listener callback runs.
                    ML.currentSummary = getCurrentSummaryPacket.getSummary();
                    notifyGetCurrentSummary(true, ML.currentSummary);
                } else {
                    notifyGetCurrentSummary(false, null);
                }
                break;
            }
            case TXCPR_AbortOperationPacket: {
                TXCPR_AbortOperationPacket abortOperationPacket = (TXCPR_AbortOperationPacket) packet;
                notifyAbort(abortOperationPacket.success());
                break;
            }
            case TXCPR_EraseActivitiesPacket: {
                TXCPR_EraseActivitiesPacket eraseActivitiesPacket = (TXCPR_EraseActivitiesPacket) packet;
                notifyEraseActivities(eraseActivitiesPacket.success());
                break;
            }
            case TXCPR_StopActivityPacket: {
                TXCPR_StopActivityPacket stopActivityPacket = (TXCPR_StopActivityPacket) packet;
                boolean ok = stopActivityPacket.success();
                // A successful stop clears the stored current summary. The stopped summary is
                // still passed to listeners.
                if (ok) {
                    ML.currentSummary = null;
                    notifyStopCurrentActivity(true, stopActivityPacket.getSummary());
                } else {
                    notifyStopCurrentActivity(false, null);
                }
                break;
            }
            case TXCPE_ActivityStartedPacket: {
                TXCPE_ActivityStartedPacket activityStartedPacket = (TXCPE_ActivityStartedPacket) packet;
                notifyActivityStarted(activityStartedPacket.getSummary());
                break;
            }
            case TXCPE_ActivityEndedPacket: {
                TXCPE_ActivityEndedPacket activityEndedPacket = (TXCPE_ActivityEndedPacket) packet;
                TimeInstant startTime = activityEndedPacket.getStartTime();
                ActivityCloseReason activityCloseReason = activityEndedPacket.getActivityCloseReason();
                ActivitySaveState activitySaveState = activityEndedPacket.getActivitySaveState();
                notifyActivityEnded(startTime, activityCloseReason, activitySaveState);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void removeListener(Listener listener) {
        mActivityDownloadListeners.remove(listener);
    }

    /**
     * The returned flag reflects the write of the request. The device's reply is reported later
     * through onEraseActivities.
     */
    @Override
    public boolean sendEraseActivities() {
        L.i("sendEraseActivities");
        byte data = TXCPR_EraseActivitiesPacket.encodeRequest();
        return executeWriteCommand(data, Packet.Type.TXCPR_EraseActivitiesPacket).success();
    }

    @Override
    public boolean sendGetCurrentSummary() {
        L.i("sendGetCurrentSummary");
        byte data = TXCPR_GetCurrentSummaryPacket.encodeRequest();
        return executeWriteCommand(data, Packet.Type.TXCPR_GetCurrentSummaryPacket).success();
    }

    @Override
    public boolean sendStopCurrentActivity() {
        L.i("sendStopCurrentActivity");
        byte data = TXCPR_StopActivityPacket.encodeRequest();
        return executeWriteCommand(data, Packet.Type.TXCPR_StopActivityPacket).success();
    }

    // PRIVATE - notifiers

    private void notifyAbort(final boolean success) {
        // Like the other notifiers, it skips posting when there are no listeners and captures its
        // arguments in final variables for the posted runnable. The listener set is read when the
        // runnable runs, not when it is posted.
        L.ie(success, "notifyAbort", success);
        if (mActivityDownloadListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mActivityDownloadListeners) {
                    listener.onCancelDownload(success);
                }
            }
        });
    }

    /**
     * Forwards the ended-activity event from the device unchanged. It does not touch the download
     * state.
     */
    private void notifyActivityEnded(@NonNull final TimeInstant startTime, @NonNull final ActivityCloseReason activityCloseReason, @NonNull final ActivitySaveState activitySaveState) {
        L.i("notifyActivityEnded", startTime, activityCloseReason, activitySaveState);
        if (mActivityDownloadListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mActivityDownloadListeners) {
                    listener.onActivityEnded(startTime, activityCloseReason, activitySaveState);
                }
            }
        });
    }

    /**
     * Forwards the started-activity summary from the device. The download state machine is not
     * involved.
     */
    private void notifyActivityStarted(@NonNull final ActivitySummary activitySummary) {
        L.i("notifyActivityStarted", activitySummary);
        if (mActivityDownloadListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mActivityDownloadListeners) {
                    listener.onActivityStarted(activitySummary);
                }
            }
        });
    }

    /**
     * Notifies all {@link Listener}s that the {@link Activity} with the given {@link ActivitySummary} was downloaded.
     */
    private void notifyDownloadActivity(@NonNull final ActivitySummary summary, @NonNull final Activity activity) {
        // Called only after a queued activity has fully decoded. It is preceded by a progress
        // update for the same summary.
        L.i("notifyDownloadActivity", activity);
        if (mActivityDownloadListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mActivityDownloadListeners) {
                    listener.onDownloadActivity(summary, activity);
                }
            }
        });
    }

    /**
     * Notifies all Listeners that the {@link Activity} with the given {@link ActivitySummary} download progress has changed.
     *
     * @param summary The {@link ActivitySummary} associated with this activity.
     */
    private void notifyDownloadActivityProgress(@NonNull final ActivitySummary summary, @NonNull final PairNonNull<Integer, Integer> percent) {
        // The progress pair is computed by the caller under the lock, so the listener receives the
        // values as they stood at that moment, not at delivery.
        if (mActivityDownloadListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mActivityDownloadListeners) {
                    listener.onDownloadActivityProgress(summary, percent.first, percent.second);
                }
            }
        });
    }

    /**
     * Reports the device's reply to the erase request. It is not called from the state machine.
     */
    private void notifyEraseActivities(final boolean success) {
        L.ie(success, "notifyEraseActivities", success);
        if (mActivityDownloadListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mActivityDownloadListeners) {
                    listener.onEraseActivities(success);
                }
            }
        });
    }

    /**
     * Notifies all {@link Listener}s that the {@link Activity} with the given {@link ActivitySummary} download failed.
     */
    private void notifyGetActivityFailed(@NonNull final ActivitySummary summary, @NonNull final ActivityDownloadResult result) {
        // Reports a failure for a single summary. ActivityListHelper calls it once for each queued
        // summary when a whole download fails.
        L.e("notifyGetActivityFailed", summary, result);
        if (mActivityDownloadListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mActivityDownloadListeners) {
                    listener.onDownloadActivityFailed(summary, result);
                }
            }
        });
    }

    /**
     * On failure the summary passed on is null.
     */
    private void notifyGetCurrentSummary(final boolean success, @Nullable final ActivitySummary summary) {
        L.ie(success, "notifyGetCurrentSummary", success, summary);
        if (mActivityDownloadListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mActivityDownloadListeners) {
                    listener.onGetCurrentSummary(success, summary);
                }
            }
        });
    }

    /**
     * The posted runnable passes the decoded, start-time-sorted list itself to every listener.
     */
    private void notifyGetSummaries(@NonNull final List<ActivitySummary> summaries) {
        L.i("notifyGetSummaries", summaries.size());
        if (mActivityDownloadListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mActivityDownloadListeners) {
                    listener.onDownloadSummaries(summaries);
                }
            }
        });
    }

    /**
     * Notifies all {@link Listener}s that downloading the summaries failed.
     */
    private void notifyGetSummariesFailed(@NonNull final ActivityDownloadResult result) {
        // Used for every summary failure path, whether timeout, disconnect, cancel, bad sequence,
        // bad format, device error or decoding error.
        L.e("notifyGetSummariesFailed", result);
        if (mActivityDownloadListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mActivityDownloadListeners) {
                    listener.onDownloadSummariesFailed(result);
                }
            }
        });
    }

    /**
     * The current download progress for downloading summaries <br>
     * {0-100}
     */
    private void notifyGetSummariesProgress(final int percent) {
        // The caller sends 0 on request, 1 once the header is accepted, the chunk-based percentage
        // after each chunk, and 100 on successful decode.
        L.v("notifyGetSummariesProgress", percent);
        if (mActivityDownloadListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mActivityDownloadListeners) {
                    listener.onDownloadSummariesProgress(percent);
                }
            }
        });
    }

    private void notifyStopCurrentActivity(final boolean success, @Nullable final ActivitySummary summary) {
        L.ie(success, "notifyStopCurrentActivity", success, summary);
        if (mActivityDownloadListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mActivityDownloadListeners) {
                    listener.onStopCurrentActivity(success, summary);
                }
            }
        });
    }

    // PRIVATE - Exclusive Mode

    private boolean releaseExclusiveMode(boolean assertOnFail) {
        return true;
    }

    private boolean requestExclusiveMode(boolean assertOnFail) {
        return true;
    }

    /**
     * Used for events that should not arrive in the current state, such as body data while idle.
     * It logs the event and state and returns ERROR without changing state.
     */
    @NonNull
    private ActivityDownloadResult error(@NonNull Event event) {
        L.e("Unexpected event", event, "in state", getState());
        return ActivityDownloadResult.ERROR;
    }

    /**
     * Reentrant when called from handlers that already hold ML.
     */
    @NonNull
    private State getState() {
        synchronized (ML) {
            return ML.state;
        }
    }

    /**
     * Every terminal path ends here. Setting READY stops the poller and nulls both helpers, so any
     * failure notifications must be sent before this call, while the helpers still exist. The
     * result passed in is returned unchanged to handleEvent's caller.
     */
    @NonNull
    private ActivityDownloadResult goto_READY(@NonNull ActivityDownloadResult result) {
        L.de(result.success(), "goto_READY", result);
        setState(State.READY);
        releaseExclusiveMode(true);
        return result;
    }

    /**
     * State is read and the matching per-state handler runs while the lock is held. Callers are
     * the public API, processPacket and the one-second poller tick.
     */
    @NonNull
    private ActivityDownloadResult handleEvent(@NonNull Event event, @NonNull Object... args) {
        // Holding ML across both the state read and the handler makes each event see and change
        // state atomically with respect to the other event sources.
        synchronized (ML) {
            State state = getState();

            if (event != Event.timer_tick) {
                L.v("handleEvent", event, "in", state);
            }

            switch (state) {
                case READY:
                    return handleEvent_READY(event, args);
                case WAIT_SUMMARY_HEADER:
                    return handleEvent_WAIT_SUMMARY_HEADER(event, args);
                case WAIT_SUMMARY_BODY:
                    return handleEvent_WAIT_SUMMARY_BODY(event, args);
                case WAIT_ACTIVITY_HEADER:
                    return handleEvent_WAIT_ACTIVITY_HEADER(event, args);
                case WAIT_ACTIVITY_BODY:
                    return handleEvent_WAIT_ACTIVITY_BODY(event, args);
            }
            // Reached only if a State constant has no case above.
            Logger.assert_(state);
            return ActivityDownloadResult.ERROR;
        }
    }

    /**
     * Idle state. It starts summary or activity downloads and rejects stray download responses,
     * except a late summaries-complete, which is ignored.
     */
    @NonNull
    private ActivityDownloadResult handleEvent_READY(@NonNull Event event, @NonNull Object[] args) {
        synchronized (ML) {
            switch (event) {
                // Idle ticks do nothing. The poller is normally stopped in READY anyway.
                case timer_tick: {
                    return ActivityDownloadResult.SUCCESS;
                }
                case device_disconnected: {
                    return ignore(event);
                }
                case user_abort: {
                    sendAbortPacket();
                    return ActivityDownloadResult.SUCCESS;
                }
                case user_get_summaries: {
                    boolean exclusiveOk = requestExclusiveMode(false);
                    if (exclusiveOk) {
                        sendGetSummariesPacket();
                        // Progress 0 is posted before the state change. Listeners see the request
                        // began even if no header ever arrives, in which case the header timeout
                        // ends it.
                        notifyGetSummariesProgress(0);
                        setState(State.WAIT_SUMMARY_HEADER);
                        return ActivityDownloadResult.SUCCESS;
                    } else {
                        return ActivityDownloadResult.BUSY;
                    }
                }
                case req_rsp_summaries_header: {
                    return error(event);
                }
                case req_rsp_summaries_body: {
                    return error(event);
                }
                // A completion packet while idle is ignored and returns SUCCESS, unlike the other
                // stray responses, which return ERROR.
                case req_rsp_summaries_complete: {
                    return ignore(event);
                }
                case user_get_activity: {
                    // args[0] is the list built by downloadActivities or downloadActivity.
                    @SuppressWarnings("unchecked")
                    List<ActivitySummary> summaries = (List<ActivitySummary>) args[0];
                    assert summaries != null;

                    if (summaries.isEmpty()) {
                        throw new AssertionError("Empty summaries");
                    }

                    ActivitySummary summary = summaries.get(0);
                    assert summary != null;

                    // The request is sent for the first summary before the queue exists. If the
                    // header reply is handled on another thread, it blocks on ML until the queue
                    // and WAIT_ACTIVITY_HEADER are in place.
                    boolean ok = sendGetActivityPacket(summary);
                    if (ok) {
                        // The queue holds every summary including the first, which becomes the
                        // current helper.
                        ML.activityHelper = new ActivityListHelper(summaries);
                        setState(State.WAIT_ACTIVITY_HEADER);
                        return ActivityDownloadResult.SUCCESS;
                    } else {
                        L.e("sendGetActivityPacket FAILED");
                        return ActivityDownloadResult.CONNECTION_ERROR;
                    }
                }
                case req_rsp_activity_header: {
                    return error(event);
                }
                case req_rsp_activity_body: {
                    return error(event);
                }
                case req_rsp_activity_complete: {
                    return error(event);
                }
                default: {
                    Logger.assert_(event);
                    return ActivityDownloadResult.ERROR;
                }
            }
        }
    }

    /**
     * Receives numbered chunks for the activity at the head of the queue. On completion it decodes
     * that activity and either requests the next one or returns to READY.
     */
    @NonNull
    private ActivityDownloadResult handleEvent_WAIT_ACTIVITY_BODY(@NonNull Event event, @NonNull Object[] args) {
        synchronized (ML) {
            assert ML.activityHelper != null;

            switch (event) {
                case timer_tick: {
                    // Logs a "Still" line whenever the elapsed count is an exact multiple of 5000
                    // ms, for example at 5000, 10000 and 15000.
                    long stateTimeMs = mPoller.getPollCountMs();
                    if ((stateTimeMs % 5000) == 0) {
                        L.i("Still", getState());
                    }
                    // At 20000 ms without a restart of the poller, it aborts on the device, fails
                    // every queued activity with TIMEOUT, and goes idle.
                    if (stateTimeMs >= TIMEOUT_WAIT_ACTIVITY_BODY_MS) {
                        sendAbortPacket();
                        ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.TIMEOUT);
                        return goto_READY(ActivityDownloadResult.TIMEOUT);
                    }
                    return ActivityDownloadResult.SUCCESS;
                }
                // No abort packet is sent here, because the device is no longer connected.
                case device_disconnected: {
                    ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.CONNECTION_ERROR);
                    return goto_READY(ActivityDownloadResult.CONNECTION_ERROR);
                }
                case user_abort: {
                    sendAbortPacket();
                    ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.USER_CANCELLED);
                    return goto_READY(ActivityDownloadResult.USER_CANCELLED);
                }
                // New download requests are refused while an activity download runs. State is
                // unchanged.
                case user_get_summaries: {
                    return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
                }
                case req_rsp_summaries_header: {
                    return error(event);
                }
                case req_rsp_summaries_body: {
                    return error(event);
                }
                case req_rsp_summaries_complete: {
                    return error(event);
                }
                case user_get_activity: {
                    return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
                }
                case req_rsp_activity_header: {
                    return error(event);
                }
                case req_rsp_activity_body: {
                    // args holds the Integer sequence number and the chunk bytes, in that order,
                    // as passed by processPacket.
                    Integer sequenceNumber = (Integer) args[0];
                    assert sequenceNumber != null;

                    byte[] data = (byte[]) args[1];
                    assert data != null;

                    ActivityHelper helper = ML.activityHelper.currentHelper();

                    // The comparison unboxes the Integer. Duplicate and skipped chunks both
                    // mismatch and end the whole download.
                    boolean sequenceOk = helper.nextExpectedSequenceNumber == sequenceNumber;
                    if (sequenceOk) {
                        L.v("sequenceNumber", sequenceNumber);
                        // Wraps 255 to 0, because (255 + 1) & 0xFF = 0, so an 8-bit counter on the
                        // wire keeps matching.
                        helper.nextExpectedSequenceNumber++;
                        helper.nextExpectedSequenceNumber &= 0xFF;
                        helper.write(data);
                        // This is the same restart call setState makes on entering a waiting
                        // state. The tick handler's 20000 ms check reads the poller's count, so
                        // each accepted chunk restarts the wait.
                        mPoller.restart();
                        // Example: with totalBytes 2048 and 1024 received, the first value is 50.
                        // The second value is computed over the whole queue.
                        notifyDownloadActivityProgress(helper.summary,  ML.activityHelper.progress());
                        return ActivityDownloadResult.SUCCESS;
                    } else {
                        // unexpected sequenceNumber
                        L.e("unexpected sequenceNumber exp=", helper.nextExpectedSequenceNumber, "rcvd=", sequenceNumber);
                        // Fails this activity and every one still queued. A partial queue is not
                        // resumed.
                        sendAbortPacket();
                        ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR);
                        return goto_READY(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR);
                    }
                }
                case req_rsp_activity_complete: {
                    // Pops before decoding. progress and notifyGetActivityFailed then no longer
                    // include this activity, and the next summary becomes current.
                    ActivityHelper helper = ML.activityHelper.popHelper();

                    ActivitySummary summary = helper.summary;
                    Activity activity = helper.build();
                    // Progress is sent after the pop, so the second value already counts this
                    // activity as completed.
                    if (activity != null) {
                        notifyDownloadActivityProgress(summary, ML.activityHelper.progress());
                        notifyDownloadActivity(summary, activity);
                    } else {
                        // A decoding failure only fails this activity. The loop still moves on to
                        // the next queued summary.
                        notifyGetActivityFailed(summary, ActivityDownloadResult.DECODING_ERROR);
                    }

                    // When the queue is empty, goto_READY nulls it, so
                    // getDownloadActivitiesProgress returns null afterwards.
                    if (ML.activityHelper.isDone()) {
                        return goto_READY(ActivityDownloadResult.SUCCESS);
                    } else {
                        // The next request goes out while still in WAIT_ACTIVITY_BODY. setState to
                        // WAIT_ACTIVITY_HEADER then restarts the poller for the header wait.
                        ActivitySummary nextSummary = ML.activityHelper.currentSummary();
                        boolean ok = sendGetActivityPacket(nextSummary);
                        if (ok) {
                            setState(State.WAIT_ACTIVITY_HEADER);
                            return ActivityDownloadResult.SUCCESS;
                        } else {
                            L.e("sendGetActivityPacket FAILED");
                            ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.CONNECTION_ERROR);
                            return goto_READY(ActivityDownloadResult.CONNECTION_ERROR);
                        }
                    }
                }
            }
        }
        // Reached only if an Event constant has no case in the switch. Adding one without a case
        // makes handleEvent throw here.
        throw new AssertionError("Unexpected enum constant " + event);
    }

    /**
     * Waits for the device's reply to a get-activity request. It checks status, format and start
     * time before accepting the announced size and moving to body reception.
     */
    @NonNull
    private ActivityDownloadResult handleEvent_WAIT_ACTIVITY_HEADER(@NonNull Event event, @NonNull Object[] args) {
        synchronized (ML) {
            assert ML.activityHelper != null;

            switch (event) {
                case timer_tick: {
                    long stateTimeMs = mPoller.getPollCountMs();
                    if ((stateTimeMs % 5000) == 0) {
                        L.i("Still", getState());
                    }
                    if (stateTimeMs >= TIMEOUT_WAIT_HEADER_BODY_MS) {
                        sendAbortPacket();
                        ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.TIMEOUT);
                        return goto_READY(ActivityDownloadResult.TIMEOUT);
                    }
                    return ActivityDownloadResult.SUCCESS;
                }
                case device_disconnected: {
                    ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.CONNECTION_ERROR);
                    return goto_READY(ActivityDownloadResult.CONNECTION_ERROR);
                }
                case user_abort: {
                    sendAbortPacket();
                    ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.USER_CANCELLED);
                    return goto_READY(ActivityDownloadResult.USER_CANCELLED);
                }
                case user_get_summaries: {
                    return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
                }
                case req_rsp_summaries_header: {
                    return error(event);
                }
                case req_rsp_summaries_body: {
                    return error(event);
                }
                case req_rsp_summaries_complete: {
                    return error(event);
                }
                case user_get_activity: {
                    return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
                }
                case req_rsp_activity_header: {
                    // args[0] is the response packet that processPacket passed unchanged.
                    TXCPR_GetActivityPacket getActivityPacket = (TXCPR_GetActivityPacket) args[0];
                    assert getActivityPacket != null;
                    if (getActivityPacket.success()) {
                        int format = getActivityPacket.getFormat();
                        // Only formats 0 and 1 are accepted. Any other value aborts the transfer
                        // and fails the whole queue with UNRECOGNIZED_FORMAT.
                        if ((format == 0) || (format == 1)) {
                            ActivityHelper helper = ML.activityHelper.currentHelper();
                            TimeInstant expected = helper.summary.getStartTime();
                            TimeInstant actual = getActivityPacket.getStartTime();
                            // The header must describe the activity that was requested. A
                            // different start time means the device answered with another
                            // activity, so the transfer is aborted.
                            if (actual.equals(expected)) {
                                // The size is needed before any body chunk arrives, because
                                // ActivityHelper.progress divides by it.
                                helper.totalBytes = getActivityPacket.getSize();
                                setState(State.WAIT_ACTIVITY_BODY);
                                return ActivityDownloadResult.SUCCESS;
                            } else {
                                sendAbortPacket();
                                ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.UNEXPECTED_ACTIVITY);
                                L.e("handleEvent_WAIT_ACTIVITY_HEADER expected=" + expected + " actual=" + actual);
                                return goto_READY(ActivityDownloadResult.UNEXPECTED_ACTIVITY);
                            }
                        } else {
                            sendAbortPacket();
                            ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.UNRECOGNIZED_FORMAT);
                            L.e("handleEvent_WAIT_ACTIVITY_HEADER format=" + format);
                            return goto_READY(ActivityDownloadResult.UNRECOGNIZED_FORMAT);
                        }
                    } else {
                        // A failed reply status sends no abort packet. It fails every queued
                        // activity with DEVICE_ERROR.
                        ML.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.DEVICE_ERROR);
                        return goto_READY(ActivityDownloadResult.DEVICE_ERROR);
                    }
                }
                case req_rsp_activity_body: {
                    return error(event);
                }
                case req_rsp_activity_complete: {
                    return error(event);
                }
            }
        }
        // Reached only for an Event constant with no case above.
        throw new AssertionError("Unexpected enum constant " + event);
    }

    /**
     * Receives numbered summary chunks until a data-less part packet arrives, then decodes them
     * all at once.
     */
    @NonNull
    private ActivityDownloadResult handleEvent_WAIT_SUMMARY_BODY(@NonNull Event event, @NonNull Object[] args) {
        synchronized (ML) {
            assert ML.summaryHelper != null;

            switch (event) {
                case timer_tick: {
                    long stateTimeMs = mPoller.getPollCountMs();
                    if ((stateTimeMs % 5000) == 0) {
                        L.i("Still", getState());
                    }
                    if (stateTimeMs >= TIMEOUT_WAIT_SUMMARY_BODY_MS) {
                        sendAbortPacket();
                        notifyGetSummariesFailed(ActivityDownloadResult.TIMEOUT);
                        return goto_READY(ActivityDownloadResult.TIMEOUT);
                    }
                    return ActivityDownloadResult.SUCCESS;
                }
                case device_disconnected: {
                    notifyGetSummariesFailed(ActivityDownloadResult.CONNECTION_ERROR);
                    return goto_READY(ActivityDownloadResult.CONNECTION_ERROR);
                }
                case user_abort: {
                    sendAbortPacket();
                    notifyGetSummariesFailed(ActivityDownloadResult.USER_CANCELLED);
                    return goto_READY(ActivityDownloadResult.USER_CANCELLED);
                }
                case user_get_summaries: {
                    return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
                }
                case req_rsp_summaries_header: {
                    return error(event);
                }
                case req_rsp_summaries_body: {
                    // The argument layout matches the activity body case: an Integer sequence
                    // number, then the bytes.
                    Integer sequenceNumber = (Integer) args[0];
                    assert sequenceNumber != null;

                    byte[] data = (byte[]) args[1];
                    assert data != null;

                    // Unlike the activity case, the check is logged at verbose or error level on
                    // both outcomes before branching.
                    boolean sequenceOk = ML.summaryHelper.nextExpectedSequenceNumber == sequenceNumber;

                    L.ve(sequenceOk, "sequence", sequenceNumber, ML.summaryHelper.nextExpectedSequenceNumber);

                    if (!sequenceOk) {
                        sendAbortPacket();
                        notifyGetSummariesFailed(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR);
                        return goto_READY(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR);
                    } else {
                        // Wraps 255 to 0, the same 8-bit sequence rule as for activity chunks.
                        ML.summaryHelper.nextExpectedSequenceNumber++;
                        ML.summaryHelper.nextExpectedSequenceNumber &= 0xFF;
                    }

                    // Written only after the sequence check passes, so an out-of-order chunk is
                    // never buffered.
                    ML.summaryHelper.write(data);
                    mPoller.restart();
                    // Example: 2 chunks with a header count of 5 reports 40.
                    notifyGetSummariesProgress(ML.summaryHelper.progress());
                    return ActivityDownloadResult.SUCCESS;
                }
                case req_rsp_summaries_complete: {
                    // A null result means the bytes were not whole 14-byte records or a record
                    // failed to decode. That is reported as DECODING_ERROR with no abort packet.
                    List<ActivitySummary> summaries = ML.summaryHelper.build();
                    if (summaries != null) {
                        notifyGetSummariesProgress(100);
                        notifyGetSummaries(summaries);
                        return goto_READY(ActivityDownloadResult.SUCCESS);
                    } else {
                        notifyGetSummariesFailed(ActivityDownloadResult.DECODING_ERROR);
                        return goto_READY(ActivityDownloadResult.DECODING_ERROR);
                    }
                }
                case user_get_activity: {
                    return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
                }
                case req_rsp_activity_header: {
                    return error(event);
                }
                case req_rsp_activity_body: {
                    return error(event);
                }
                case req_rsp_activity_complete: {
                    return error(event);
                }
            }
        }
        // Reached only for an Event constant with no case above.
        throw new AssertionError("Unexpected enum constant " + event);
    }

    /**
     * Waits for the reply to a get-summaries request. A successful reply with a known format
     * creates the SummaryHelper sized by the reported count.
     */
    @NonNull
    private ActivityDownloadResult handleEvent_WAIT_SUMMARY_HEADER(@NonNull Event event, @NonNull Object[] args) {
        synchronized (ML) {
            switch (event) {
                case timer_tick: {
                    long stateTimeMs = mPoller.getPollCountMs();
                    if ((stateTimeMs % 5000) == 0) {
                        L.i("Still", getState());
                    }
                    if (stateTimeMs >= TIMEOUT_WAIT_SUMMARY_HEADER_MS) {
                        sendAbortPacket();
                        notifyGetSummariesFailed(ActivityDownloadResult.TIMEOUT);
                        return goto_READY(ActivityDownloadResult.TIMEOUT);
                    }
                    return ActivityDownloadResult.SUCCESS;
                }
                case device_disconnected: {
                    notifyGetSummariesFailed(ActivityDownloadResult.CONNECTION_ERROR);
                    return goto_READY(ActivityDownloadResult.CONNECTION_ERROR);
                }
                case user_abort: {
                    sendAbortPacket();
                    notifyGetSummariesFailed(ActivityDownloadResult.USER_CANCELLED);
                    return goto_READY(ActivityDownloadResult.USER_CANCELLED);
                }
                case user_get_summaries: {
                    return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
                }
                case req_rsp_summaries_header: {

                    TXCPR_GetSummariesPacket getSummariesPacket = (TXCPR_GetSummariesPacket) args[0];
                    assert getSummariesPacket != null;

                    if (getSummariesPacket.success()) {
                        int format = getSummariesPacket.getFormat();
                        if ((format == 0) || (format == 1)) {
                            // The helper is created only here, which is why the body handler can
                            // assert that it is non-null.
                            ML.summaryHelper = new SummaryHelper(getSummariesPacket.getSummaryCount());
                            // Reports 1 instead of 0, which tells listeners the header was
                            // accepted before any chunk arrives.
                            notifyGetSummariesProgress(1);
                            setState(State.WAIT_SUMMARY_BODY);
                            return ActivityDownloadResult.SUCCESS;
                        } else {
                            sendAbortPacket();
                            notifyGetSummariesFailed(ActivityDownloadResult.UNRECOGNIZED_FORMAT);
                            L.e("handleEvent_WAIT_SUMMARY_HEADER format=" + format);
                            return goto_READY(ActivityDownloadResult.UNRECOGNIZED_FORMAT);
                        }
                    } else {
                        // A failed reply status returns to READY without an abort packet.
                        notifyGetSummariesFailed(ActivityDownloadResult.DEVICE_ERROR);
                        return goto_READY(ActivityDownloadResult.DEVICE_ERROR);
                    }
                }
                case req_rsp_summaries_body: {
                    return error(event);
                }
                case req_rsp_summaries_complete: {
                    // Completion without a header is treated as a device error
                    notifyGetSummariesFailed(ActivityDownloadResult.DEVICE_ERROR);
                    return goto_READY(ActivityDownloadResult.DEVICE_ERROR);
                }
                case user_get_activity: {
                    return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
                }
                case req_rsp_activity_header: {
                    return error(event);
                }
                case req_rsp_activity_body: {
                    return error(event);
                }
                case req_rsp_activity_complete: {
                    return error(event);
                }
            }
        }
        // Reached only for an Event constant with no case above.
        throw new AssertionError("Unexpected enum constant " + event);
    }

    /** handleEvent in states which should ignore this event - no error returned */
    @NonNull
    private ActivityDownloadResult ignore(Event event) {
        L.d("Ignoring event", event, "in state", getState());
        return ActivityDownloadResult.SUCCESS;
    }

    /**
     * Returns whether the abort request was written. The device's reply arrives separately and is
     * posted through notifyAbort.
     */
    private boolean sendAbortPacket() {
        L.i("sendAbortPacket");
        byte data = TXCPR_AbortOperationPacket.encodeRequest();
        return executeWriteCommand(data, Packet.Type.TXCPR_AbortOperationPacket).success();
    }

    /**
     * The request is encoded from the summary, and the header reply's start time is later compared
     * with that summary's start time.
     */
    private boolean sendGetActivityPacket(@NonNull final ActivitySummary summary) {
        L.i("sendGetActivityPacket", summary);
        byte[] data = TXCPR_GetActivityPacket.encodeRequest(summary);
        return executeWriteCommand(data, Packet.Type.TXCPR_GetActivityPacket).success();
    }

    private boolean sendGetDeviceTime() {
        L.i("sendGetDeviceTime");
        byte data = TXCPR_GetDeviceTimePacket.encodeRequest();
        return executeWriteCommand(data, Packet.Type.TXCPR_GetDeviceTimePacket).success();
    }

    /**
     * The write result is not returned. A request that never reaches the device is ended only by
     * the header timeout.
     */
    private void sendGetSummariesPacket() {
        L.i("sendGetSummariesPacket");
        byte data = TXCPR_GetSummariesPacket.encodeRequest();
        executeWriteCommand(data, Packet.Type.TXCPR_GetSummariesPacket);
    }

    /**
     * Called on each connection with the current time. The reply is only logged.
     */
    private boolean sendSetDeviceTime(@NonNull final TimeInstant time) {
        L.i("sendSetDeviceTime", time);
        byte[] data = TXCPR_SetDeviceTimePacket.encodeRequest(time);
        return executeWriteCommand(data, Packet.Type.TXCPR_SetDeviceTimePacket).success();
    }

    /**
     * Changes state and returns the previous one. Setting the state it is already in does nothing:
     * no log, no poller change and no clearing.
     */
    private State setState(@NonNull State state) {
        final State oldState;
        synchronized (ML) {
            oldState = ML.state;
            if (ML.state != state) {
                ML.state = state;
                L.i("setState", oldState, ">>", state);
                L.setPrefix(state.toString());

                // Entering READY stops the tick and releases both helpers, so progress getters
                // return their null or -1 values afterwards.
                if (state == State.READY) {
                    mPoller.stop();
                    ML.activityHelper = null;
                    ML.summaryHelper = null;
                } else {
                    // Each entry into a waiting state restarts the poller. Moving from body back
                    // to header for the next activity restarts the timeout wait as well.
                    mPoller.restart();
                }
            }
        }
        // The previous state is returned whether or not it changed. The callers shown here ignore
        // it.
        return oldState;
    }
}
