/*
 * Adapts an ANTChannelManagerDevice to the AntPlusCommonPcc API so that ANT+ profiles can drive
 * their own channel. requestAccess creates the channel manager and releaseAccess drops it; the
 * manager and the subscribed receivers live in one State object guarded by its own monitor.
 * Incoming data messages are routed by page type: device-specific payloads go to the subclass, and
 * common battery, manufacturer and product pages are decoded and handed to whichever receiver is
 * subscribed. Outgoing acknowledged commands go through a keyed ANTAckCmdQueue that the channel
 * callbacks advance, while sendAcknowledgedData sends a single page outside that queue.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTAckCmdQueue;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelManagerDevice;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.antplus.ANTDataPageCommonBattStatus;
import com.ralrevio.connector.pages.antplus.ANTDataPageCommonManufacturerInfo;
import com.ralrevio.connector.pages.antplus.ANTDataPageCommonProductInfo;
import com.ralrevio.connector.pages.antplus.ANTPlusCommonPageType;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * This provides a centralised wrapper class around {@link ANTChannelManagerDevice}.
 */
public abstract class ANTCustomPcc extends AntPlusCommonPcc {

    /**
     * Holds every mutable field of this class; each read and write in this class holds this
     * object's monitor. A null receiver means pages of that kind are dropped.
     */
    private class State {
        @Nullable
        IRssiReceiver rssiReceiver = null;
        @Nullable
        IBatteryStatusReceiver batteryStatusReceiver = null;
        @Nullable
        IManufacturerIdentificationReceiver manufacturerIdentificationReceiver = null;
        @Nullable
        IProductInformationReceiver productInformationReceiver = null;

        /**
         * Non-null only between requestAccess and releaseAccess; null is treated everywhere as not
         * connected.
         */
        @Nullable
        ANTChannelManagerDevice antChannelManager = null;
    }

    /** Outcome of a page sent with {@link #sendAcknowledgedData(ANTDataPage)}. */
    public enum CommandRequestResult {
        /**
         * SUCCESS and FAIL_NO_ACK come from the channel's acknowledgement callback, while
         * CANCELLED and FAIL_BLOCKED come from sendAcknowledgedData when a send cannot start.
         */
        SUCCESS, FAIL_NO_ACK, FAIL_BLOCKED, FAIL_EXISTING_ACK_PENDING, CANCELLED
    }

    /**
     * Supplies the context and handler thread that the channel manager is built with, and receives
     * decoded packets from subclasses through getParent.
     */
    public interface Parent {
        @NonNull
        Context getContext();

        @NonNull
        Handler getThread();

        void onPacket(@NonNull Packet packet);
    }

    @NonNull
    private final State state = new State();

    @NonNull
    private final Parent mParent;

    @NonNull
    private final ANTSensorConnectionParams mConnectionParams;

    @NonNull
    private final IDeviceStateChangeReceiver mDeviceStateChangeReceiver;

    @NonNull
    private final ANTChannelCfg mANTChannelCfg;

    /**
     * The queue calls sendAckCmd for each queued command. With no channel it reports
     * FAIL_NOT_CONNECTED back to the queue instead of sending.
     */
    @NonNull
    private final ANTAckCmdQueue mANTAckCmdQueue = new ANTAckCmdQueue() {
        @Override
        @NonNull
        protected ANTChannelManagerDevice.ANTSendAcknowledgedDataResult sendAckCmd(@NonNull byte[] cmd) {
            // The lock keeps releaseAccess from clearing the manager between the null check and
            // the send.
            synchronized (state) {
                if (state.antChannelManager == null) {
                    L().e("sendAckCmd no channel manager");
                    return ANTChannelManagerDevice.ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
                } else {
                    return state.antChannelManager.sendAcknowledgedData(cmd);
                }
            }
        }
    };

    /**
     * Turns channel events into queue steps, receiver callbacks and subclass hooks.
     */
    @NonNull
    private final ANTChannelManagerDevice.Parent mANTChannelManagerDeviceParent = new ANTChannelManagerDevice.Parent() {

        @Override
        public void onAntReceiveDataMessage(@NonNull DataMessage dataMessage) {
            byte[] payload = dataMessage.getPayload();
            assert payload != null;
            int pageType = ANTDataPage.ANTDataPageType.fromPayload(payload);
            switch (pageType) {
                case 0:
                    // Device type specific page
                    onANTDataPageDeviceTypeSpecific(payload);
                    break;
                case 1:
                    // Common data page
                    ANTPlusCommonPageType commonDataPageType = ANTPlusCommonPageType.fromPageNumber(payload[0]);
                    assert commonDataPageType != null;
                    onAntReceiveCommonDataMessage(commonDataPageType, payload);
                    break;
                case 2:
                case 3:
                case 4:
                    // Page types 2 to 4 are logged and dropped, and any other value is dropped
                    // silently.
                    L().v("<< ANTChannelManagerDevice onAntReceiveDataMessage (ignore)", pageType);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCanSendAcknowledgedData() {
            L().v("<< ANTChannelManagerDevice onCanSendAcknowledgedData");
            // The queue is offered the free slot before the subclass hook runs.
            mANTAckCmdQueue.checkSendNextAckCmd();
            ANTCustomPcc.this.onCanSendAcknowledgedData();
        }

        @Override
        public void onDeviceStateChanged(@NonNull DeviceState newDeviceState) {
            L().v("<< ANTChannelManagerDevice onDeviceStateChanged", newDeviceState);

            mDeviceStateChangeReceiver.onDeviceStateChange(newDeviceState);
        }

        @Override
        public void onRssiUpdate(int rssi) {
            synchronized (state) {
                if (state.rssiReceiver != null) {
                    // RSSI is forwarded with timestamp 0 and no event flags, while the state lock
                    // is still held.
                    state.rssiReceiver.onRssiData(0, EnumSet.noneOf(EventFlag.class), rssi);
                }
            }
        }

        @Override
        public void onSendAcknowledgedDataResult(boolean success) {
            L().ve(success, "<< ANTChannelManagerDevice onANTSendAcknowledgedDataResult", success);
            // A confirm moves the queue past its current command, and a failure asks it to retry.
            // The hook also sees results for queued commands, because both send paths use the same
            // channel manager.
            if (success) {
                mANTAckCmdQueue.confirm();
            } else {
                mANTAckCmdQueue.retry();
            }
            onAcknowledgedDataRequestResult(success ? CommandRequestResult.SUCCESS : CommandRequestResult.FAIL_NO_ACK);
        }
    };

    /**
     * No channel is opened here; requestAccess must be called before anything is sent.
     */
    public ANTCustomPcc(@NonNull Parent parent, @NonNull ANTSensorConnectionParams cp,
                        @NonNull IDeviceStateChangeReceiver deviceStateChangeReceiver,
                        @NonNull ANTChannelCfg antChannelCfg) {
        super();

        mParent = parent;
        mConnectionParams = cp;
        mDeviceStateChangeReceiver = deviceStateChangeReceiver;
        mANTChannelCfg = antChannelCfg;
    }

    @Override
    @NonNull
    public DeviceState getCurrentDeviceState() {
        synchronized (state) {
            // Before requestAccess or after releaseAccess, this reports SEARCHING.
            return state.antChannelManager != null ? state.antChannelManager
                    .getDeviceState() : DeviceState.SEARCHING;
        }
    }

    public boolean isAckCmdQueued(@NonNull Object key) {
        return mANTAckCmdQueue.isQueued(key);
    }

    /**
     * Returns false when there is no channel. The lock is released before the command is queued,
     * so a releaseAccess in between makes the later send report FAIL_NOT_CONNECTED.
     */
    public boolean queueAckCmd(@NonNull Object key, @NonNull byte[] cmd) {
        synchronized (state) {
            if (state.antChannelManager == null) {
                L().e("queueAckCmd no channel manager");
                return false;
            }
        }

        mANTAckCmdQueue.queue(key, cmd);
        return true;
    }

    @Override
    public void releaseAccess() {
        synchronized (state) {
            if (state.antChannelManager != null) {
                L().v("releaseAccess");
                // Clearing the field lets a later requestAccess build a fresh manager. A second
                // release only logs an error.
                state.antChannelManager.releaseAccess();
                state.antChannelManager = null;
            } else {
                L().e("releaseAccess already released");
            }
        }
    }

    /**
     * Each successful call builds a new manager that uses the connection name as its log tag and
     * the parent's context and handler. Calling again without releaseAccess logs an error and
     * keeps the existing manager.
     */
    public void requestAccess() {
        L().i("requestAccess");

        synchronized (state) {
            if (state.antChannelManager != null) {
                L().e("requestAccess already requested - forgot to call releaseAccess");
            } else {
                String logTag = mConnectionParams.getName();
                state.antChannelManager = new ANTChannelManagerDevice(getContext(),
                        mANTChannelCfg, mANTChannelManagerDeviceParent, logTag, getThread());

                state.antChannelManager.requestAccess();
            }
        }
    }

    /**
     * Each subscribe replaces the previous receiver, and passing null stops delivery of that page
     * kind.
     */
    @Override
    public final void subscribeBatteryStatusEvent(IBatteryStatusReceiver batteryStatusReceiver) {
        synchronized (state) {
            state.batteryStatusReceiver = batteryStatusReceiver;
        }
    }

    @Override
    public final void subscribeManufacturerIdentificationEvent(
            IManufacturerIdentificationReceiver manufacturerIdentificationReceiver) {
        synchronized (state) {
            state.manufacturerIdentificationReceiver = manufacturerIdentificationReceiver;
        }
    }

    @Override
    public final void subscribeProductInformationEvent(
            IProductInformationReceiver productInformationReceiver) {
        synchronized (state) {
            state.productInformationReceiver = productInformationReceiver;
        }
    }

    @Override
    public final boolean subscribeRssiEvent(IRssiReceiver rssiReceiver) {
        synchronized (state) {
            state.rssiReceiver = rssiReceiver;
        }
        // Always reports success; the receiver is only stored here.
        return true;
    }

    @NonNull
    protected abstract Logger L();

    @NonNull
    protected Context getContext() {
        return mParent.getContext();
    }

    /**
     * Receives the raw payload of each device-type-specific page, one payload per call.
     */
    protected abstract void onANTDataPageDeviceTypeSpecific(@NonNull byte[] payload);

    @NonNull
    protected Parent getParent() {
        return mParent;
    }

    /**
     * Channel traffic goes through ANTChannelManagerDevice, so these return version 0 and no bind
     * intent.
     */
    @Override
    protected int getRequiredServiceVersionForBind() {
        return 0;
    }

    @Override
    @Nullable
    protected Intent getServiceBindIntent() {
        return null;
    }

    @NonNull
    protected Handler getThread() {
        return mParent.getThread();
    }

    @Override
    protected void handlePluginEvent(Message eventMsg) {
        // ignore
    }

    /**
     * Hands the payload to the channel for broadcast. With no channel it logs and drops the
     * payload.
     */
    protected void setBroadcastData(@NonNull byte[] payload) {
        synchronized (state) {
            if (state.antChannelManager == null) {
                L().e("setBroadcast no channel manager");
            } else {
                L().v("setBroadcast", ToString.obj(payload));
                state.antChannelManager.setBroadcastData(payload);
            }
        }
    }

    /**
     * Sends one page as acknowledged data, outside the command queue. The outcome arrives through
     * onAcknowledgedDataRequestResult, at once when the send cannot start.
     */
    public void sendAcknowledgedData(@NonNull ANTDataPage page) {
        // The result is taken under the lock, but the hook runs after the lock is released.
        final ANTChannelManagerDevice.ANTSendAcknowledgedDataResult result;
        synchronized (state) {
            result = state.antChannelManager == null
                    ? ANTChannelManagerDevice.ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED
                    : state.antChannelManager.sendAcknowledgedData(page.getDataMessagePayload());
        }
        // SUCCESS only means the send started; its outcome arrives later through
        // onSendAcknowledgedDataResult. Any other failure, such as FAIL_NOT_CONNECTED with no
        // channel, is reported at once as FAIL_BLOCKED.
        switch (result) {
            case SUCCESS:
                break;
            case CANCELLED:
                onAcknowledgedDataRequestResult(CommandRequestResult.CANCELLED);
                break;
            default:
                onAcknowledgedDataRequestResult(CommandRequestResult.FAIL_BLOCKED);
                break;
        }
    }

    /** Hook for pages sent with sendAcknowledgedData; does nothing by default. */
    protected void onAcknowledgedDataRequestResult(@NonNull CommandRequestResult commandResult) {
    }

    /** Hook called when the channel can take another acknowledged message. */
    protected void onCanSendAcknowledgedData() {
    }

    /**
     * Builds a page decoder only when a receiver is subscribed. Every callback gets timestamp 0
     * and no event flags and runs while the state lock is held.
     */
    private void onAntReceiveCommonDataMessage(@NonNull ANTPlusCommonPageType commonDataPageType,
                                          @NonNull byte[] payload) {
        L().v("onAntReceiveCommonDataMessage", commonDataPageType);
        switch (commonDataPageType) {
            case BATTERY_STATUS:
                synchronized (state) {
                    if (state.batteryStatusReceiver != null) {
                        ANTDataPageCommonBattStatus page = new ANTDataPageCommonBattStatus(payload);
                        EnumSet<EventFlag> enumSet = EnumSet.noneOf(EventFlag.class);
                        int cumulativeOperatingTimeSeconds = page
                                .getCumulativeOperatingTimeSeconds();
                        BigDecimal batteryVoltage =
                                BigDecimal.valueOf(page.getBatteryVoltage());
                        BatteryStatus batteryStatus = page.getBatteryStatus();
                        int cumulativeOperatingTimeResolutionSeconds =
                                page.getCumulativeOperatingTimeResolutionSeconds();
                        int identifier = page.getIdentifier();
                        state.batteryStatusReceiver
                                .onNewBatteryStatus(0, enumSet, cumulativeOperatingTimeSeconds,
                                        batteryVoltage, batteryStatus,
                                        cumulativeOperatingTimeResolutionSeconds,
                                        page.getNumberOfBatteries(), identifier);
                    }
                }
                break;
            case MANUFACTURERS_INFORMATION:
                synchronized (state) {
                    if (state.manufacturerIdentificationReceiver != null) {
                        ANTDataPageCommonManufacturerInfo page
                                = new ANTDataPageCommonManufacturerInfo(payload);
                        state.manufacturerIdentificationReceiver
                                .onNewManufacturerIdentification(0, EnumSet.noneOf(EventFlag.class),
                                        page.getHardwareRevision(), page.getManufacturerId(),
                                        page.getModelNumber());
                    }
                }
                break;
            case PRODUCT_INFORMATION:
                synchronized (state) {
                    if (state.productInformationReceiver != null) {
                        ANTDataPageCommonProductInfo page =
                                new ANTDataPageCommonProductInfo(payload);
                        state.productInformationReceiver
                                .onNewProductInformation(0, EnumSet.noneOf(EventFlag.class),
                                        page.getSoftwareRevisionMain(),
                                        page.getSoftwareRevisionSupplemental(),
                                        page.getSerialNumber());
                    }
                }
                break;
            default:
                break;
        }
    }
}
