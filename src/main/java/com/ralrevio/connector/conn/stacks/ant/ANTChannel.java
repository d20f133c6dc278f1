/*
 * Wraps a single AntChannel from the ANT radio library so that callers never handle its checked
 * exceptions. Each call that can fail catches RemoteException and, where thrown,
 * AntCommandFailedException, logs it, and turns it into a plain return value: null, false,
 * ChannelState.INVALID or a result enum. Several calls time themselves with TimePeriod uptime and
 * log the elapsed milliseconds only when the call succeeds. getChannelState and isStateTracking
 * are built on the private channel status request, and getVersionString on requestAntVersion.
 * startSendAcknowledgedData returns the same result type that ANTAckCmdQueue.sendAckCmd must
 * return.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.fromant.AntVersionMessage;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelManagerDevice.ANTSendAcknowledgedDataResult;

/**
 * Wrapper for AntChannel
 */
public class ANTChannel {

    private static final Logger LOG = new Logger("ANTChannel");

    /**
     * Joins the adapter and channel event handler interfaces so that one object can receive both
     * kinds of event.
     */
    public interface Parent extends IAntAdapterEventHandler, IAntChannelEventHandler {}

    /**
     * BACKGROUND_SCAN_IN_USE is kept apart from COMMAND_FAILED so a caller can tell a busy
     * background scan from other command failures; open logs it as a warning rather than an error.
     */
    public enum ANTChannelOpenResult {
        REMOTE_EXCEPTION, COMMAND_FAILED, BACKGROUND_SCAN_IN_USE, SUCCESS;

        public boolean success() {
            return this == SUCCESS;
        }
    }

    @NonNull
    private final AntChannel mAntChannel;

    public ANTChannel(@NonNull AntChannel antChannel) {
        mAntChannel = antChannel;
    }

    /**
     * Returns null if the remote call throws; the elapsed time is logged only when the call
     * returns normally.
     */
    @Nullable
    public BurstState getBurstState() {
        try {
            final long funcMs = TimePeriod.upTimeMs();
            final BurstState burstState = mAntChannel.getBurstState();
            LOG.v("getBurstState took", TimePeriod.upTimeElapsedMs(funcMs), "ms");
            return burstState;
        } catch (RemoteException e) {
            LOG.e("getBurstState RemoteException", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Never returns null: a failed status request and a status message with no state both become
     * ChannelState.INVALID, so callers can compare against the enum without null checks.
     */
    @NonNull
    public ChannelState getChannelState() {
        final ChannelStatusMessage channelStatusMessage = getChannelStatusMessage();
        if (channelStatusMessage == null) {
            LOG.e("getChannelState getChannelStatusMessage FAILED");
            return ChannelState.INVALID;
        }
        final ChannelState channelState = channelStatusMessage.getChannelState();
        if (channelState == null) {
            LOG.e("getChannelState getChannelState FAILED");
            return ChannelState.INVALID;
        }
        return channelState;
    }

    @Nullable
    public String getVersionString() {
        final AntVersionMessage antVersionMessage = requestAntVersion();
        if (antVersionMessage != null) {
            return antVersionMessage.getVersionString();
        }
        return null;
    }

    /**
     * Sends a new status request on every call; any failure gives INVALID, so the answer is false
     * rather than an exception.
     */
    public boolean isStateTracking() {
        return getChannelState() == ChannelState.TRACKING;
    }

    /**
     * The channel ID is set before open; if setChannelId throws, open is never attempted and the
     * matching failure value is returned.
     */
    @NonNull
    public ANTChannelOpenResult open(@NonNull ChannelId channelId) {
        try {
            final long funcMs = TimePeriod.upTimeMs();
            mAntChannel.setChannelId(channelId);
            mAntChannel.open();
            LOG.v("open took", TimePeriod.upTimeElapsedMs(funcMs), "ms");
            return ANTChannelOpenResult.SUCCESS;
        } catch (RemoteException e) {
            LOG.e("open RemoteException", e);
            e.printStackTrace();
            return ANTChannelOpenResult.REMOTE_EXCEPTION;
        } catch (AntCommandFailedException e) {
            final AntCommandFailureReason failureReason = e.getFailureReason();
            // A failure with no reason is treated as a general command failure rather than being
            // passed into the switch.
            if (failureReason == null) {
                LOG.e("open failureReason null");
                return ANTChannelOpenResult.COMMAND_FAILED;
            }
            switch (failureReason) {
                case BACKGROUND_SCAN_IN_USE:
                    LOG.w("open", ANTChannelManager.toHrString(e));
                    return ANTChannelOpenResult.BACKGROUND_SCAN_IN_USE;
                default:
                    LOG.e("open", ANTChannelManager.toHrString(e));
                    e.printStackTrace();
                    return ANTChannelOpenResult.COMMAND_FAILED;
            }
        }
    }

    @NonNull
    public AntChannel raw() {
        return mAntChannel;
    }

    /**
     * Unlike the other calls, release catches nothing, so any exception from the underlying
     * release reaches the caller.
     */
    public void release() {
        LOG.i("release");
        mAntChannel.release();
    }

    /**
     * Both exception types give null, so callers cannot tell a remote failure from a command
     * failure.
     */
    @Nullable
    public AntVersionMessage requestAntVersion() {
        AntVersionMessage antVersionMessage = null;
        try {
            antVersionMessage = mAntChannel.requestAntVersion();
        } catch (RemoteException e) {
            LOG.e("requestAntVersion RemoteException", e);
            e.printStackTrace();
        } catch (AntCommandFailedException e) {
            LOG.e("requestAntVersion AntCommandFailedException", e);
            e.printStackTrace();
        }
        return antVersionMessage;
    }

    /**
     * Only RemoteException is caught; true means the call returned without throwing.
     */
    public boolean setBroadcastData(@NonNull byte[] payload) {
        try {
            final long funcMs = TimePeriod.upTimeMs();
            mAntChannel.setBroadcastData(payload);
            LOG.v("setBroadcastData took", TimePeriod.upTimeElapsedMs(funcMs), "ms");
            return true;
        } catch (RemoteException e) {
            LOG.e("setBroadcastData RemoteException", e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps failures onto only three outcomes: TRANSFER_IN_PROGRESS gives FAIL_BUSY, CANCELLED
     * gives CANCELLED, and every other reason, a null reason or a RemoteException gives
     * FAIL_NOT_CONNECTED. ANTAckCmdQueue clears its in-flight command whenever the result's
     * success() is false.
     */
    @NonNull
    public ANTSendAcknowledgedDataResult startSendAcknowledgedData(@NonNull byte[] payload) {
        try {
            final long funcMs = TimePeriod.upTimeMs();
            mAntChannel.startSendAcknowledgedData(payload);
            LOG.v("startSendAcknowledgedData took", TimePeriod.upTimeElapsedMs(funcMs), "ms");
            return ANTSendAcknowledgedDataResult.SUCCESS;
        } catch (RemoteException e) {
            LOG.e("startSendAcknowledgedData RemoteException", e);
            return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED; // Unknown
        } catch (AntCommandFailedException e) {
            LOG.e("startSendAcknowledgedData AntCommandFailedException", e);
            final AntCommandFailureReason failureReason = e.getFailureReason();
            if (failureReason == null) {
                return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
            }
            switch (failureReason) {
                case BACKGROUND_SCAN_IN_USE:
                    return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
                case CANCELLED:
                    return ANTSendAcknowledgedDataResult.CANCELLED;
                case CHANNEL_RESPONSE:
                    return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
                case TRANSFER_IN_PROGRESS:
                    return ANTSendAcknowledgedDataResult.FAIL_BUSY;
                case CHANNEL_RELEASING:
                    return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
                case INVALID_REQUEST:
                    return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
                case IO_ERROR:
                    return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
                case UNKNOWN:
                    return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED; // Unknown
                case TRANSFER_FAILED:
                    return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
                // Handles reason values not listed above: Logger.assert_ flags them, then they
                // fall back to FAIL_NOT_CONNECTED.
                default:
                    Logger.assert_(failureReason);
                    return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
            }
        }
    }

    /**
     * Private source for getChannelState; either exception is logged and turned into null.
     */
    @Nullable
    private ChannelStatusMessage getChannelStatusMessage() {
        try {
            final long funcMs = TimePeriod.upTimeMs();
            final ChannelStatusMessage channelStatusMessage = mAntChannel.requestChannelStatus();
            LOG.v("getChannelStatusMessage requestChannelStatus took", TimePeriod.upTimeElapsedMs(funcMs), "ms");
            return channelStatusMessage;
        } catch (RemoteException e) {
            LOG.e("getChannelStatusMessage RemoteException", e);
            e.printStackTrace();
        } catch (AntCommandFailedException e) {
            LOG.e("getChannelStatusMessage AntCommandFailedException", e);
            e.printStackTrace();
        }
        return null;
    }
}
