/*
 * Device-side channel manager that tracks a DeviceState and at most one in-flight acknowledged
 * send, reporting both to a Parent. Taking access sets SEARCHING, any data message sets TRACKING,
 * RX_FAIL_GO_TO_SEARCH returns to SEARCHING, and any release, including one posted for
 * CHANNEL_CLOSED, sets CLOSED. Each actual state change notifies the parent and then checks
 * whether an acknowledged send may start. sendAcknowledgedData sets a flag on success; a
 * TRANSFER_TX_COMPLETED or TRANSFER_TX_FAILED event, or a release, clears it and reports the
 * result. Most ANT callbacks are posted to mThread before they touch state.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.dsi.ant.channel.BurstState;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.ralrevio.common.log.Logger;

import java.util.Arrays;

public final class ANTChannelManagerDevice extends ANTChannelManager {

    /**
     * Several callbacks arrive on mThread while this class holds its ML lock:
     * onDeviceStateChanged, onCanSendAcknowledgedData and onSendAcknowledgedDataResult.
     */
    public interface Parent {
        void onCanSendAcknowledgedData();

        void onSendAcknowledgedDataResult(boolean result);

        void onDeviceStateChanged(@NonNull DeviceState deviceState);

        void onRssiUpdate(int rssi);

        void onAntReceiveDataMessage(@NonNull DataMessage dataMessage);
    }

    /**
     * Values come from ANTChannel.startSendAcknowledgedData; FAIL_NOT_CONNECTED and FAIL_BUSY are
     * also returned by local checks before any send.
     */
    public enum ANTSendAcknowledgedDataResult {
        SUCCESS, FAIL_NOT_CONNECTED, FAIL_BUSY, CANCELLED;

        public boolean success() {
            return this == SUCCESS;
        }
    }

    @NonNull
    private final Parent mParent;

    /**
     * Guards deviceState and sendingAckData; it is a separate lock from the base class's ML.
     */
    private class MustLock {
        @NonNull
        DeviceState deviceState = DeviceState.CLOSED;

        /**
         * Set on a successful send start. A TRANSFER_TX_COMPLETED or TRANSFER_TX_FAILED event, or a
         * release of access, clears it, and one acknowledged send is in flight at a time.
         */
        boolean sendingAckData = false;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    //
    //  USER INTERFACE
    //

    public ANTChannelManagerDevice(@NonNull Context context, @NonNull ANTChannelCfg antChannelCfg, @NonNull Parent parent, @NonNull String id, @NonNull Handler thread) {
        super(context, antChannelCfg, thread);
        this.mParent = parent;
        // The base constructor does not call L(), so assigning the logger after super is enough.
        this.L = new Logger("ANTChannelManagerDevice-" + id);
    }

    @NonNull
    public DeviceState getDeviceState() {
        synchronized (ML) {
            return ML.deviceState;
        }
    }

    // ------------------------------------------------------------------------
    //
    // Burst Transfer
    //
    // ------------------------------------------------------------------------

    @NonNull
    public ANTSendAcknowledgedDataResult sendAcknowledgedData(@NonNull byte[] bytes) {
        final String logTag = "queueAckCmd";

        // Checks and start share one lock, so two callers cannot both start a send.
        synchronized (ML) {
            // The local in-flight flag is tested before any channel query.
            if (ML.sendingAckData) {
                return ANTSendAcknowledgedDataResult.FAIL_BUSY;
            }

            final ANTChannel antChannel = getAntChannel();
            if (antChannel == null) {
                L.e(logTag, "no channel");
                return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
            }
            // Sending needs a tracking channel, so it fails before the device has been found.
            if (!antChannel.isStateTracking()) {
                L.e(logTag, "channel not tracking");
                return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
            }
            final BurstState burstState = antChannel.getBurstState();
            if (burstState == null) {
                L.e(logTag, "getBurstState FAILED");
                return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
            }
            if (burstState.isTransmitInProgress()) {
                L.e(logTag, "channel transmitting");
                return ANTSendAcknowledgedDataResult.FAIL_BUSY;
            }

            ANTSendAcknowledgedDataResult result = antChannel.startSendAcknowledgedData(bytes);

            L.ve(result.success(), logTag, result);

            switch (result) {
                case SUCCESS:
                    ML.sendingAckData = true;
                    return ANTSendAcknowledgedDataResult.SUCCESS;
                case FAIL_NOT_CONNECTED:
                    // Releasing here runs onReleaseAccess under ML; since the flag is still false,
                    // no result callback fires, and the state goes to CLOSED.
                    releaseAccess(logTag);
                    return result;
                // Cancelled and busy results leave the channel and the flag unchanged.
                case CANCELLED:
                    return result;
                case FAIL_BUSY:
                    return result;
                default:
                    Logger.assert_(result);
                    return result;
            }
        }
    }


    /**
     * Runs without ML; a failed set releases access, which moves the state to CLOSED.
     */
    public void setBroadcastData(@NonNull byte[] bytes) {
        final String logTag = "setBroadcastData";

        final ANTChannel antChannel = getAntChannel();
        if (antChannel == null) {
            L.e(logTag, "no channel");
            return;
        }

        boolean ok = antChannel.setBroadcastData(bytes);
        L.ve(ok, logTag, Arrays.toString(bytes));
        if (!ok) {
            releaseAccess(logTag);
        }
    }

    //
    //  IMPLEMENTATION
    //

    private void notifyCanSendAcknowledgedData(@NonNull String logTag) {
        // Tells the parent only when the channel is tracking and no transmit is in progress; a
        // null burst state releases access. It runs under ML when called from setDeviceState.
        logTag = logTag + " notifyCanSendAcknowledgedData";

        ANTChannel antChannel = getAntChannel();
        if (antChannel == null) {
            L.e(logTag, "no channel");
            return;
        }

        if (!antChannel.isStateTracking()) {
            // Unable to process burst state due to not being in tracking state
            L.v(logTag, "not tracking");
            return;
        }

        BurstState burstState = antChannel.getBurstState();
        if (burstState == null) {
            L.e(logTag, "getBurstState FAILED");
            releaseAccess(logTag);
            return;
        }

        final boolean isTransmitInProgress = burstState.isTransmitInProgress();
        L.v(logTag, "isTransmitInProgress=" + isTransmitInProgress, "burstState=" + burstState);

        if (!isTransmitInProgress) {
            mParent.onCanSendAcknowledgedData();
        }
    }

    private void setDeviceState(@NonNull DeviceState deviceState, @NonNull String logTag) {
        logTag = logTag + " setDeviceState";

        synchronized (ML) {
            // Same-state calls return early, so repeated data messages report TRACKING to the
            // parent only once.
            if (ML.deviceState == deviceState)
                return;

            L.d(logTag, ML.deviceState, "to", deviceState);
            ML.deviceState = deviceState;

            // The parent is notified while ML is held, before the send-availability check.
            mParent.onDeviceStateChanged(deviceState);
            notifyCanSendAcknowledgedData(logTag);
        }
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @NonNull
    private final Logger L;

    @Override
    protected void onRequestAccess() {
        // Runs under the base lock right after a successful open.
        setDeviceState(DeviceState.SEARCHING, "onRequestAccess");
    }

    @Override
    protected void onReleaseAccess() {
        // Runs after every release, so a release with nothing held still forces CLOSED; that is a
        // no-op if the state is already CLOSED.
        synchronized (ML) {
            // A send still in flight can no longer complete, so it is reported as failed.
            if (ML.sendingAckData) {
                ML.sendingAckData = false;
                mParent.onSendAcknowledgedDataResult(false);
            }
        }
        setDeviceState(DeviceState.CLOSED, "onReleaseAccess");
    }

    @Override
    protected void onAntReceiveDataMessage(@NonNull final DataMessage dataMessage) {
        final String logTag = "onAntReceiveDataMessage " + dataMessage.getMessageType();
        mThread.post(new Runnable() {
            @Override
            public void run() {
                final byte[] payload = dataMessage.getPayload();
                assert (payload != null);

                // Any data message marks the device as found before the parent sees the message.
                setDeviceState(DeviceState.TRACKING, logTag);
                mParent.onAntReceiveDataMessage(dataMessage);

                Rssi rssi = ANTChannelManager.extractRssiFromDataMessage(dataMessage);

                // RSSI is forwarded only when present and measured in dBm.
                if (rssi != null && rssi.getMeasurementType() == Rssi.RssiMeasurementType.DBM) {
                    mParent.onRssiUpdate(rssi.getRssiValue());
                }
            }
        });

    }

    @Override
    protected void onAntAdapterBurstStateChange(@NonNull BurstState burstState) {
        notifyCanSendAcknowledgedData("onAntAdapterBurstStateChange");
    }

    @Override
    protected void onAntReceiveChannelEvent(@NonNull EventCode eventCode) {
        final String logTag = "onAntReceiveChannelEventMessage " + eventCode;

        switch (eventCode) {
            // Release is posted to mThread, which sets CLOSED and reports any pending send as
            // failed.
            case CHANNEL_CLOSED:
                L.i(">> Thread releaseAccess in", logTag);
                mThread.post(new Runnable() {
                    @Override
                    public void run() {
                        L.i("<< Thread releaseAccess in", logTag);
                        releaseAccess(logTag);
                    }
                });
                break;
            // A result is reported only when a send was outstanding; otherwise the event is just
            // logged.
            case TRANSFER_TX_COMPLETED:
                L.v(">> Thread notify callback in", logTag);
                mThread.post(new Runnable() {
                    @Override
                    public void run() {
                        L.v("<< Thread notify callback in", logTag);
                        synchronized (ML) {
                            if (ML.sendingAckData) {
                                ML.sendingAckData = false;
                                mParent.onSendAcknowledgedDataResult(true);
                            } else {
                                L.e(logTag, "Burst Transfer finished, but bursting not handled");
                            }
                        }
                    }
                });
                break;
            case TRANSFER_TX_FAILED:
                L.v(">> Thread notify callback in", logTag);
                mThread.post(new Runnable() {
                    @Override
                    public void run() {
                        L.v("<< Thread notify callback in", logTag);
                        synchronized (ML) {
                            if (ML.sendingAckData) {
                                ML.sendingAckData = false;
                                mParent.onSendAcknowledgedDataResult(false);
                            } else {
                                L.e(logTag, "Burst Transfer finished, but bursting not handled");
                            }
                        }
                    }
                });
                break;
            // Losing the device returns to SEARCHING, which also reruns the send-availability
            // check.
            case RX_FAIL_GO_TO_SEARCH:
                L.i(">> Thread setDeviceState SEARCHING in", logTag);
                mThread.post(new Runnable() {
                    @Override
                    public void run() {
                        L.i("<< Thread setDeviceState SEARCHING in", logTag);
                        setDeviceState(DeviceState.SEARCHING, logTag);
                    }
                });
                break;
            // All other channel events are only logged.
            default:
                L.v(logTag, "ignored");
                break;
        }

    }
}
