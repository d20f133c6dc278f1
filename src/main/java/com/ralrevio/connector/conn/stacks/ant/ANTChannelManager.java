/*
 * Holds at most one acquired ANT channel for a given configuration and manages taking and giving
 * it back. requestAccess checks ANT support, acquires a channel from ANTService with the two event
 * handlers below, opens it, and calls onRequestAccess only when the open succeeds. releaseAccess
 * releases and clears the channel, then calls onReleaseAccess even if nothing was held. The
 * channel reference is read and written only under the ML lock. Adapter events and channel death
 * are posted to mThread, while channel messages go straight to the subclass hooks on the thread
 * that delivers them.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.AcknowledgedDataMessage;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.ant.ANTChecker;

abstract class ANTChannelManager {

    /**
     * Holds the state that is touched only inside synchronized (ML).
     */
    private static class MustLock {
        @Nullable
        ANTChannel antChannel;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final Context mContext;

    /**
     * Handler onto which adapter events and channel death are reposted; subclasses post their own
     * work here too.
     */
    @NonNull
    protected final Handler mThread;

    @NonNull
    private final ANTChannelCfg mANTChannelCfg;


    //
    //  USER INTERFACE
    //

    ANTChannelManager(@NonNull Context context, @NonNull ANTChannelCfg antChannelCfg, @NonNull Handler thread) {
        this.mContext = context;
        this.mANTChannelCfg = antChannelCfg;
        this.mThread = thread;
    }

    /**
     * Close the channel and release the ANT access.
     */
    public final void releaseAccess() {
        // With an empty tag the log tag becomes " releaseAccess".
        releaseAccess("");
    }

    /**
     * Acquire and open a channel to take the ANT access.
     *
     * @return true -> success false -> fail
     */
    public final boolean requestAccess() {
        // Start time for the "took ... ms" log line below.
        final long funcMs = TimePeriod.upTimeMs();
        final String logTag = "requestAccess";

        // The whole check, acquire and open runs under ML, so two concurrent callers cannot both
        // acquire a channel.
        synchronized (ML) {
            // A second call while a channel is held is logged as an error but reported as success,
            // so repeated calls are idempotent.
            if (ML.antChannel != null) {
                L().e(logTag, "already requested");
                return true;
            }

            final Context context = getContext();

            ANTChecker.ANTStatus antStatus = ANTChecker.checkStatus(context);
            if (antStatus != ANTChecker.ANTStatus.SUPPORTED) {
                L().e(logTag, "not supported", antStatus);
                return false;
            }

            L().i(logTag);
            // Passing both handlers routes this channel's adapter and channel events back to this
            // instance.
            ML.antChannel = ANTService.acquireChannel(context, mANTChannelCfg, mAdapterEventReceiver, mChannelEventReceiver);

            if (ML.antChannel == null) {
                L().e(logTag, "acquireChannel FAILED");
                return false;
            }

            // If the open fails, openChannel has already released the channel, so ML.antChannel is
            // null again on return; that nested releaseAccess re-enters ML, which Java's reentrant
            // locks allow.
            boolean ok = openChannel(logTag);
            L().ie(ok, logTag, "took", TimePeriod.upTimeElapsedMs(funcMs), "ms");

            if (ok) {
                // Runs while ML is still held.
                onRequestAccess();
            }

            return ok;
        }

    }

    @NonNull
    protected abstract Logger L();

    /**
     * Returns a snapshot that may become null right after, once another thread releases access.
     */
    @Nullable
    protected ANTChannel getAntChannel() {
        synchronized (ML) {
            return ML.antChannel;
        }
    }

    @NonNull
    protected final Context getContext() {
        return mContext;
    }

    /**
     * Called directly from mChannelEventReceiver, not posted to mThread; the default does nothing.
     */
    protected void onAntReceiveDataMessage(@NonNull DataMessage dataMessage) {

    }

    /**
     * Called on mThread; the default does nothing.
     */
    protected void onAntAdapterBurstStateChange(@NonNull BurstState burstState) {
    }

    /**
     * Called directly from mChannelEventReceiver, not posted to mThread.
     */
    protected void onAntReceiveChannelEvent(@NonNull EventCode eventCode) {
    }

    /**
     * Called under ML, only after acquire and open both succeeded.
     */
    protected abstract void onRequestAccess();

    /**
     * Called after every releaseAccess, including when no channel was held.
     */
    protected abstract void onReleaseAccess();


    //
    //  IMPLEMENTATION
    //

    protected final void releaseAccess(@NonNull String logTag) {
        // Tags chain across callers, e.g. "requestAccess" becomes "requestAccess openChannel
        // releaseAccess" when an open fails.
        logTag += " releaseAccess";

        synchronized (ML) {
            if (ML.antChannel != null) {
                L().i(logTag);
                // The reference is cleared after release, so later calls take the "already
                // released" branch.
                ML.antChannel.release();
                ML.antChannel = null;
            } else {
                L().v(logTag, "already released");
            }
        }

        // Outside this method's own lock block, but still under ML when the caller holds it, as
        // requestAccess does.
        onReleaseAccess();
    }


    /**
     * Runs on mThread. Only an idle scan state, neither configured nor in progress, reopens the
     * channel; "Configured" or "InProgress" is ignored.
     */
    private void onAntBackgroundScanStateChange(@NonNull BackgroundScanState backgroundScanState) {
        if (!mANTChannelCfg.isBackground()) {
            return; // Only applies to background
        }

        String logTag = "onAntBackgroundScanStateChange (" + toHrString(backgroundScanState) + ")";

        if (!backgroundScanState.isConfigured() && !backgroundScanState.isInProgress()) {
            L().i(logTag);
            openChannel(logTag);
        } else {
            L().v(logTag, "background scan in progress, ignore");
        }
    }

    /**
     * Open the acquired channel; releases access if the open fails.
     *
     * @param logTag example "requestAccess"
     * @return true -> success  false -> fail
     */
    private boolean openChannel(@NonNull String logTag) {
        // For example "requestAccess" becomes "requestAccess openChannel".
        logTag += " openChannel";

        final ANTChannel antChannel = getAntChannel();
        if (antChannel == null) {
            L().e("openChannel no channel");
            return false;
        }

        // Opens with the channel id taken from the configuration.
        final ANTChannel.ANTChannelOpenResult openResult = antChannel.open(mANTChannelCfg.getChannelId());
        switch (openResult) {
            case SUCCESS:
                L().i(logTag, "open", openResult);
                return true;
            // For a background configuration this counts as success: the channel stays held and is
            // reopened later when onAntBackgroundScanStateChange sees an idle scan.
            case BACKGROUND_SCAN_IN_USE:
                if (mANTChannelCfg.isBackground()) {
                    L().w(logTag, "open", openResult);
                    return true;
                } else {
                    L().e(logTag, "open", openResult, "unexpected");
                    releaseAccess(logTag);
                    return false;
                }
            // Both failures release the channel, so the caller sees no channel afterwards.
            case REMOTE_EXCEPTION:
            case COMMAND_FAILED:
                L().e(logTag, "open", openResult);
                releaseAccess(logTag);
                return false;
            default:
                // Any other result asserts and returns false without releasing the channel.
                Logger.assert_(openResult);
                return false;
        }
    }

    /**
     * Null states are dropped before posting; the remaining work is moved to mThread.
     */
    @NonNull
    protected final IAntAdapterEventHandler mAdapterEventReceiver = new IAntAdapterEventHandler() {

        @Override
        public void onBackgroundScanStateChange(final BackgroundScanState backgroundScanState) {
            if (backgroundScanState == null)
                return;
            L().v("<< ANT onBackgroundScanStateChange pre", toHrString(backgroundScanState));
            mThread.post(new Runnable() {
                @Override
                public void run() {
                    L().v("<< ANT onBackgroundScanStateChange post", toHrString(backgroundScanState));
                    onAntBackgroundScanStateChange(backgroundScanState);
                }
            });
        }

        @Override
        public void onBurstStateChange(final BurstState burstState) {
            if (burstState == null) {
                return;
            }
            L().v("<< ANT onBurstStateChange pre", burstState);
            mThread.post(new Runnable() {
                @Override
                public void run() {
                    L().v("<< ANT onBurstStateChange post", burstState);
                    onAntAdapterBurstStateChange(burstState);
                }
            });
        }

        // Only logged, no further handling.
        @Override
        public void onEventBufferSettingsChange(final EventBufferSettings eventBufferSettings) {
            L().v("<< ANT onEventBufferSettingsChange pre", eventBufferSettings);
        }

        // Only logged, no further handling.
        @Override
        public void onLibConfigChange(final LibConfig libConfig) {
            L().v("<< ANT onLibConfigChange pre", libConfig);
        }
    };

    @NonNull
    protected final IAntChannelEventHandler mChannelEventReceiver = new IAntChannelEventHandler() {

        // Posting the release makes onReleaseAccess run on mThread.
        @Override
        public void onChannelDeath() {
            L().v("<< onChannelDeath pre");

            mThread.post(new Runnable() {
                @Override
                public void run() {
                    L().v("<< onChannelDeath post");

                    releaseAccess("onAntChannelDeath");
                }
            });
        }

        @Override
        public void onReceiveMessage(final MessageFromAntType messageFromAntType,
                                     final AntMessageParcel antParcel) {

            // Null inputs are ignored.
            if (messageFromAntType == null || antParcel == null)
                return;

            switch (messageFromAntType) {
                case CHANNEL_EVENT: {
                    ChannelEventMessage channelEvt = new ChannelEventMessage(antParcel);
                    EventCode eventCode = channelEvt.getEventCode();
                    // Java assert statements only run when assertions are enabled, so a null code
                    // may otherwise reach the hook.
                    assert (eventCode != null);
                    L().v("<< ANT onReceiveMessage", messageFromAntType, eventCode);

                    onAntReceiveChannelEvent(eventCode);
                    break;
                }
                // Broadcast data is forwarded without logging; the other two data types are logged
                // first.
                case BROADCAST_DATA:
                    onAntReceiveDataMessage(new BroadcastDataMessage(antParcel));
                    break;
                case ACKNOWLEDGED_DATA:
                    L().v("<< ANT onReceiveMessage", messageFromAntType);
                    onAntReceiveDataMessage(new AcknowledgedDataMessage(antParcel));
                    break;
                case BURST_TRANSFER_DATA:
                    L().v("<< ANT onReceiveMessage", messageFromAntType);
                    onAntReceiveDataMessage(new BurstTransferDataMessage(antParcel));
                    break;
                // Channel status is only logged, with no hook.
                case CHANNEL_STATUS: {
                    ChannelStatusMessage channelStatus = new ChannelStatusMessage(antParcel);
                    ChannelState channelState = channelStatus.getChannelState();
                    L().v("<< ANT ChannelStatusMessage", channelState);
                    break;
                }
            }
        }
    };

    /**
     * The response code is appended only for CHANNEL_RESPONSE failures, and shows as "null" when
     * the exception carries no response message.
     */
    @NonNull
    static String toHrString(@NonNull AntCommandFailedException e) {
        MessageFromHostType messageType = e.getAttemptedMessageType();
        AntCommandFailureReason failureReason = e.getFailureReason();

        if (failureReason == AntCommandFailureReason.CHANNEL_RESPONSE) {
            ChannelResponseMessage channelResponse = e.getResponseMessage();
            ResponseCode responseCode = channelResponse != null ? channelResponse.getResponseCode() : null;
            return messageType + " " + failureReason + " " + responseCode;
        } else {
            return messageType + " " + failureReason;
        }
    }

    /**
     * In-progress is checked before configured, so a scan that is both reads "InProgress".
     */
    @NonNull
    static String toHrString(@Nullable BackgroundScanState backgroundScanState) {
        if (backgroundScanState == null) {
            return "null";
        } else if (backgroundScanState.isInProgress()) {
            return "InProgress";
        } else if (backgroundScanState.isConfigured()) {
            return "Configured";
        } else {
            return "Nothing";
        }
    }

    /**
     * Returns null when the message has no extended data or getExtendedData returns null.
     */
    @Nullable
    protected static Rssi extractRssiFromDataMessage(@NonNull DataMessage dataMessage) {
        if (!dataMessage.hasExtendedData())
            return null;

        final ExtendedData extendedData = dataMessage.getExtendedData();
        if (extendedData == null)
            return null;

        return extendedData.getRssi();
    }

    @NonNull
    protected ANTNetworkType getANTNetworkType() {
        return mANTChannelCfg.getANTNetworkType();
    }
}
