package com.ralrevio.connector.conn.profiles;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dsi.ant.message.Rssi;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.pages.ANTDataPage;

import java.util.EnumSet;

/**
 * Base class for the creation of custom ANT+ profile implementations.
 * <p>
 * The extending class passes an {@link AntChannelConfiguration} to the constructor. This will be the search configuration used for the initial connection.
 * <p>
 * Received data pages are delivered through {@code processAntDataPage}. RSSI data is delivered to the receiver set with {@code subscribeRssiEvent}.
 * <p>
 * To send commands to the remote device, call the {@code sendAcknowledgedData} method.
 * <p>
 * Once the implementing wrapper class is used, <b>always</b> call the {@code releaseAccess()} method when you are finished with the device.
 */
public abstract class AntCustomProfile extends AntPlusCommonPcc {

    /**
     * The no-argument Handler binds to the Looper of the constructing thread. The profile must
     * therefore be built on a thread with a Looper, and sensor link start-up and RSSI delivery run
     * on that thread.
     */
    private final Handler handler = new Handler();
    private final IDeviceStateChangeReceiver deviceStateChangeReceiver;
    private final AntSensorLink sensorLink;

    /**
     * Release handle that releases the profile when the request is cancelled or closed.
     */
    protected final class CustomReleaseHandle extends PccReleaseHandle<AntCustomProfile> {

        /**
         * Both closing the handle and cancelling the request release the whole profile through
         * releaseAccess().
         */
        protected CustomReleaseHandle(AntPluginPcc.IPluginAccessResultReceiver<AntCustomProfile> resultReceiver, AntPluginPcc.IDeviceStateChangeReceiver stateReceiver) {
            super(resultReceiver, stateReceiver);
        }

        @Override
        protected void requestCancelled() {
            AntCustomProfile.this.releaseAccess();
        }

        @Override
        public void close() {
            requestCancelled();
        }
    }

    /**
     * Called on the result of each of the commands.
     */
    public enum CommandRequestResult {
        /**
         * Success
         */
        SUCCESS,
        /**
         * Failed - no acknowledgement received.
         */
        FAIL_NO_ACK,
        /**
         * Failed to be sent over air (either blocked or not connected)
         */
        FAIL_BLOCKED,
        /**
         * Could not be sent over air because another message is pending.
         */
        FAIL_EXISTING_ACK_PENDING,
        /**
         * The command was cancelled
         */
        CANCELLED
    }

    /**
     * Constructor for the custom ANT+ profile.
     * @param context Context passed to the sensor link
     * @param savedParams The parameters containing the device to connect to
     * @param deviceStateChangeReceiver Callback to receive device state change notifications
     * @param initialChannelParameters The initial channel configuration to use for connection purposes.
     */
    protected AntCustomProfile(Context context, ANTSensorConnectionParams savedParams, IDeviceStateChangeReceiver deviceStateChangeReceiver, AntChannelConfiguration initialChannelParameters) {
        // The sensorLinkEvents and ackCallback field initializers run after super() and before
        // this body, so sensorLinkEvents is already non-null when it is handed to the link.
        super();
        // Assigned before the link exists, because the link's device state events are forwarded
        // straight to this receiver.
        this.deviceStateChangeReceiver = deviceStateChangeReceiver;
        this.sensorLink = new AntSensorLink(context, initialChannelParameters, savedParams, this.sensorLinkEvents);
        // Start-up is posted rather than called directly. It runs only after the subclass
        // constructor has finished, so subclass fields exist before any link event reaches them.
        this.connectSensorLink();
    }

    /**
     * Starts the sensor link on the handler's thread.
     */
    private void connectSensorLink() {
        // Posting to the constructing thread's Looper defers sensorLink.start() until the current
        // message has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sensorLink.start();
            }
        });
    }

    /**
     * Default implementation - returns {@code 0}
     * @return {@code 0}
     */
    @Override
    protected int getRequiredServiceVersionForBind() {
        return 0;
    }

    /**
     * Default implementation - returns {@code null}
     * @return {@code null}
     */
    @Override
    protected Intent getServiceBindIntent() {
        return null;
    }

    /**
     * Default implementation - plugin events are ignored.
     */
    @Override
    protected void handlePluginEvent(Message message) {
    }

    ////////////////////////////////////////
    // Logging methods 
    ////////////////////////////////////////

    protected abstract Logger L();

    ////////////////////////////////////////
    // Connecting to sensor
    ////////////////////////////////////////

    /**
     * Resource and state cleaning operations are performed here.
     * <p>
     * The implementing class should release all resources created.
     */
    protected abstract void destroy();

    /**
     * Access to the plugin must be requested with this method.
     * @param context
     * @param savedParams
     * @param deviceReceiver Callback to receive connection result and handle to cancel request.
     * @param deviceStateChangeReceiver
     * @return Returns a reference to the object used to unsubscribe all subscriptions and clean resources.
     */
    public static PccReleaseHandle<AntCustomProfile> requestAccess(Context context, ANTSensorConnectionParams savedParams, IPluginAccessResultReceiver<AntCustomProfile> deviceReceiver, IDeviceStateChangeReceiver deviceStateChangeReceiver) {
        return AntCustomProfileRegistry.requestAccess(context, savedParams, deviceReceiver, deviceStateChangeReceiver);
    }

    /**
     * Releases the sensor link and the resources of this profile.
     */
    @Override
    public void releaseAccess() {
        // The order matters: deregister from the registry first, then stop the link, then let the
        // subclass free its resources, then drop handler work still queued.
        L().v("releaseAccess");
        AntCustomProfileRegistry.release(sensorLink.getConnectionParams());
        this.sensorLink.destroy();
        this.destroy();
        // A null token removes every queued runnable, including a start-up that has not run yet
        // and RSSI deliveries still waiting.
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public final boolean subscribeRssiEvent(IRssiReceiver rssiReceiver) {
        // Locked on the same object the posted RSSI runnable reads. Passing null unsubscribes.
        // Always returns true.
        synchronized (rssiSubscription) {
            rssiSubscription.rssiReceiver = rssiReceiver;
            if (rssiSubscription.rssiReceiver == null) L().d("Unsubscribed from RSSI event");
            else L().d("Subscribed to RSSI event");
            return true;
        }
    }

    /**
     * Returns the current device state.
     * @return The current device state.
     */
    @Override
    public DeviceState getCurrentDeviceState() {
        return this.sensorLink.getDeviceState();
    }
    
    ////////////////////////////////////////
    // Retrieving data from sensor
    ////////////////////////////////////////

    protected abstract void processAntDataPage(ANTDataPage dataPage);

    ////////////////////////////////////////
    // ANT Rssi subscription methods 
    ////////////////////////////////////////

    private class RssiSubscription {
        /**
         * Null means no subscriber, and RSSI updates are then dropped inside the posted runnable.
         */
        IRssiReceiver rssiReceiver = null;
    }

    private final RssiSubscription rssiSubscription = new RssiSubscription();
    
    ////////////////////////////////////////
    // Sending data to sensor 
    ////////////////////////////////////////

    /**
     * Sets the broadcast message data.
     * @param broadcastData The payload to send out.
     */
    protected void setBroadcast(byte[] broadcastData) {
        this.sensorLink.setBroadcast(broadcastData);
    }
    
    /**
     * Override this method to perform actions after receiving the acknowledgement result following a {@code sendAcknowledgedData(ANTDataPage)} call.
     * @param commandRequestResult
     */
    protected void onAcknowledgedDataRequestResult(CommandRequestResult commandRequestResult) {
    }

    /**
     * After a {@code sendAcknowledgedData(ANTDataPage)} fails, this method is the hook to perform a retry, when it appears message blocking has been lifted.
     */
    protected void onCanSendAcknowledgedData() {
    }

    /**
     * Maps link results onto the public enum. FAIL_NOT_CONNECTED is reported as FAIL_BLOCKED, so
     * subclasses wait for acknowledgedMessageIsBlocked(false) in both cases.
     */
    private AntSensorLink.IAckCallback ackCallback = new AntSensorLink.IAckCallback() {

        @Override
        public void onAcknowledgedDataResultReceived(AntSensorLink.SendAcknowledgedDataResult result) {
            L().v("onAcknowledgedDataResultReceived", result);
            CommandRequestResult result1 = null;
            switch (result) {
                case CANCELLED:
                    result1 = CommandRequestResult.CANCELLED;
                    break;
                case FAIL_BLOCKED:
                    result1 = CommandRequestResult.FAIL_BLOCKED; 
                    break;
                case FAIL_EXISTING_ACK_PENDING:
                    result1 = CommandRequestResult.FAIL_EXISTING_ACK_PENDING;
                    break;
                case FAIL_NO_ACK:
                    result1 = CommandRequestResult.FAIL_NO_ACK;
                    break;
                case FAIL_NOT_CONNECTED:
                    result1 = CommandRequestResult.FAIL_BLOCKED;
                    break;
                case SUCCESS:
                    result1 = CommandRequestResult.SUCCESS;
                    break;
                default:
                    break;
            }
            // Called directly, not through the handler, so subclass code runs on whatever thread
            // the link reports results on.
            onAcknowledgedDataRequestResult(result1);
        }
    };

    /**
     * The outcome arrives later through ackCallback and then onAcknowledgedDataRequestResult; this
     * call itself returns no status.
     */
    protected void sendAcknowledgedData(ANTDataPage dataPage) {
        L().v("sendAcknowledgedData", dataPage);
        this.sensorLink.sendAcknowledgedData(dataPage, ackCallback);
    }

    private final AntSensorLink.ISensorLinkEvent sensorLinkEvents = new AntSensorLink.ISensorLinkEvent() {

        @Override
        public void onRssiUpdate(Rssi rssi) {

            // Only dBm measurements are forwarded; any other measurement type is silently dropped.
            if (rssi.getMeasurementType() != Rssi.RssiMeasurementType.DBM) {
                return;
            }
            
            // Read now, because the Rssi object is not used once the runnable runs later on the
            // handler thread.
            final int rssiValue = rssi.getRssiValue();

            // Deliver callbacks on the handler's thread
            handler.post(new Runnable() {
                public void run() {
                    synchronized (rssiSubscription) {
                        if (rssiSubscription.rssiReceiver != null) {
                            // The link supplies no timestamp or event flags, so 0 and an empty set
                            // are passed.
                            rssiSubscription.rssiReceiver.onRssiData(0, EnumSet.noneOf(EventFlag.class), rssiValue);
                        }
                    }
                }
            });
            
        }
        
        @Override
        public void onDeviceStateChanged(DeviceState newState) {
            // Not posted, so the state change receiver runs on the link's thread.
            deviceStateChangeReceiver.onDeviceStateChange(newState);
        }
        
        @Override
        public void onDataReceived(ANTDataPage dataPage) {
            // Called on the link's thread. Subclasses that need another thread must re-post the
            // page themselves.
            processAntDataPage(dataPage);
        }
        
        @Override
        public void onBurstDataReceived(byte[] burstData) {
            // Burst data is not used
        }

        /**
         * When message blocking is lifted, {@code onCanSendAcknowledgedData()} is called.
         * @param blocked
         */
        @Override
        public void acknowledgedMessageIsBlocked(boolean blocked) {
            L().v("acknowledgedMessageIsBlocked", blocked);
            // Only the transition to unblocked triggers the retry hook; blocked == true is logged
            // and nothing else.
            if (blocked == false) {
                onCanSendAcknowledgedData();
            }
        }
    };

}
