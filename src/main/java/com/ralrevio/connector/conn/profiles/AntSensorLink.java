/*
 * Wraps a single raw ANT channel for one sensor. The constructor calls startRunning, which
 * registers a channel-provider broadcast receiver and then acquires, configures and opens a
 * channel whose ID combines the saved connection params with the channel configuration. Channel
 * events arrive through channelEventHandler and are re-posted to the handler.
 * processReceivedMessage then turns them into data, RSSI and burst callbacks on ISensorLinkEvent
 * and drives the DeviceState transitions. All mutable state lives in one LinkState object, which
 * also serves as the lock for most methods. Acknowledged sends are serialised through
 * pendingAckCallback, which processSendAcknowledgedData fills and onTransferSendFinished clears,
 * while pause, stop and destroy release the channel and drop queued work.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.ChannelNotAvailableReason;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.AcknowledgedDataMessage;
import com.dsi.ant.message.fromant.AntVersionMessage;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.dsi.ant.message.fromant.CapabilitiesMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.ChannelIdMessage;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromant.SerialNumberMessage;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTStack;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.util.ant.ANTChecker;
import com.ralrevio.common.threading.Handler;

import java.util.Arrays;

/**
 * This class provides a simpler interface to the ANT API requiring the caller simply to provide callback interface
 * methods. The class manages the ANT channel state.
 * 
 */
public class AntSensorLink {

	/**
	 * Named after savedParams.getName(), so each log line shows which sensor link produced it.
	 */
	private final Logger logger;

    private final Context context;

    /**
     * Every call into this callback in this class is made from a runnable posted on handler, never
     * directly inside the ANT event handlers.
     */
    private final ISensorLinkEvent callback; // receives the output of the sensor link

    /**
     * Supplies the network, channel type, RF frequency, message period and device type used when
     * acquiring, configuring and identifying the channel.
     */
    private final AntChannelConfiguration channelConfig;

    /**
     * Supplies the device number and transmission type for the channel ID, and the name used by
     * the logger.
     */
    private final ANTSensorConnectionParams connectionParams;

    /**
     * Shared by all instances and reapplied on every configureChannel, including the reconfigure
     * that happens before each reopen.
     */
    private static final LowPrioritySearchTimeout searchTimeout = LowPrioritySearchTimeout.TEN_SECONDS;

    /**
     * Groups every mutable field so that the single state instance can guard them all. Methods
     * lock it and call each other while holding it, for example stop into pause into
     * releaseChannel, which works because Java monitors are reentrant.
     */
    private class LinkState {

        boolean running; // startRunning/pause

        AntChannel channel; // Set if we have an acquired ANT channel

        /**
         * While true, isChannelOpen reports false and releaseChannel defers the release until the
         * CHANNEL_CLOSED event arrives.
         */
        boolean channelClosing; // Channel is in process of closing

        /**
         * Set by releaseChannel when a close is still in progress; the CHANNEL_CLOSED handler
         * checks it to release the channel instead of reopening it.
         */
        boolean releaseWhenClosed; // Channel should be release when the channel has closed

        /**
         * Changed only through updateDeviceState, which ignores repeats of the current value.
         */
        DeviceState deviceState; // Client interface state

        /**
         * Cleared by onTransferSendFinished right after the stored callback has been told the
         * result.
         */
        IAckCallback pendingAckCallback; // non-null when a sendAcknowledgedData call is in process

        LinkState() {
            running = false;
            channelClosing = false;
            releaseWhenClosed = false;
            // Starting from CLOSED means the SEARCHING set by startRunning is a real change, so
            // the client receives a first notification.
            deviceState = DeviceState.CLOSED;
            pendingAckCallback = null;
        }
    }

    private final LinkState state = new LinkState();

    /**
     * Callbacks and incoming ANT events are queued here and run one after another in posting
     * order; stop empties this queue.
     */
    private final Handler handler = Handler.main("AntSensorLink");

    /**
     * Begins running at once, so state.running is already true and a later start() returns true at
     * its first check.
     */
    public AntSensorLink(Context context, AntChannelConfiguration channelSearchConfig, ANTSensorConnectionParams savedParams, ISensorLinkEvent callback) {
        this.logger = new Logger("AntSensorLink-"+savedParams.getName());

        this.context = context;
        this.callback = callback;
        this.channelConfig = channelSearchConfig;
        this.connectionParams = savedParams;

        startRunning();

        logger.v("<init> Channel State = No Channel");
    }

    /**
     * Release resources associated with the service
     */
    void destroy() {
        logger.v("destroy");
        // Destruction is simply a stop: the channel is released, the receiver is unregistered and
        // queued runnables are dropped.
        stop();
        logger.v("destroy finished");
    }

    /**
     * The payload goes to updateData first, which also marks the device TRACKING. RSSI is only
     * present when the message carries extended data, which relies on the adapter-wide RSSI output
     * enabled in configureChannel.
     */
    private void onDataMessage(DataMessage message) {
        updateData(message.getPayload());
        if(message.hasExtendedData()) {
            updateRssi(message.getExtendedData().getRssi());
        } else {
            logger.w("onDataMessage Can't read RSSI as no extended message data is included");
        }
    }

    /**
     * The compare and store happen under the lock, so two callers cannot both notify for the same
     * new state. The notification is posted, so the client sees changes in the order they were
     * stored. For example, SEARCHING followed by SEARCHING produces one callback.
     */
    private void updateDeviceState(final DeviceState newState) {
        synchronized (state) {
            if (state.deviceState != newState) {
                state.deviceState = newState;
                logger.d("updateState State changed to " + newState);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDeviceStateChanged(newState);
                        // The blocked state depends on whether the channel is TRACKING, so every
                        // state change also re-reports it.
                        notifyAckBlockedState();
                    }
                });
            }
        }
    }

    /**
     * This is the IAntAdapterEventHandler that will receive asynchronous event callbacks from the adapter.
     */
    private final IAntAdapterEventHandler adapterEventHandler = new IAntAdapterEventHandler() {

        @Override
        public void onLibConfigChange(LibConfig newLibConfig) {
            logger.v("onLibConfigChange", newLibConfig);
        }

        @Override
        public void onEventBufferSettingsChange(EventBufferSettings newEventBufferSettings) {
            logger.v("onEventBufferSettingsChange", newEventBufferSettings);
        }

        @Override
        public void onBurstStateChange(BurstState newBurstState) {
            logger.v("onBurstStateChange", newBurstState);
            notifyAckBlockedState();
        }

        @Override
        public void onBackgroundScanStateChange(BackgroundScanState newBackgroundScanState) {
            logger.v("onBackgroundScanStateChange", newBackgroundScanState);
            notifyAckBlockedState();
        }
    };

    /**
     * Get current ANT channel state. Channel interaction can fail even though we believe the channel is available, this ensures we have the latest copy of
     * the state of the ANT Channel.
     * 
     * @return ChannelState
     */
    private ChannelState getChannelState2() {
        synchronized (state) {
            try {
                return state.channel.requestChannelStatus().getChannelState();
            } catch (Exception e) {
                logger.d("getChannelState request failed", e.getMessage());
                e.printStackTrace();
            }

            return ChannelState.INVALID;
        }
    }

    /**
     * Runs on the handler, because channelEventHandler posts every message here. Broadcast and
     * acknowledged data share onDataMessage. Burst payloads are passed on as raw bytes without
     * building an ANTDataPage.
     */
    private void processReceivedMessage(MessageFromAntType messageType, AntMessageParcel antParcel) {
        logger.v("processReceivedMessage", messageType, antParcel);
        switch (messageType) {
			case BROADCAST_DATA:
				onDataMessage(new BroadcastDataMessage(antParcel));
				break;

			case ACKNOWLEDGED_DATA:
				onDataMessage(new AcknowledgedDataMessage(antParcel));
				break;

			case BURST_TRANSFER_DATA:
				BurstTransferDataMessage burstMessage = new BurstTransferDataMessage(antParcel);
				dispatchBurstData(burstMessage.getPayload());
				break;

			case CHANNEL_EVENT:
                ChannelEventMessage channelEventMsg = new ChannelEventMessage(antParcel);
                EventCode eventCode = channelEventMsg.getEventCode();
                logger.d("processReceivedMessage eventCode",eventCode);

                switch (eventCode) {
					case UNKNOWN:
					    logger.w("processReceivedMessage New (unknown) event code");  // We don't handle this code, it may be safe to ignore
					    break;

					// Three outcomes are checked in this order. A release deferred by
					// releaseChannel wins. Otherwise a running link is reconfigured and reopened.
					// Otherwise CLOSED is reported. For example, with running true and
					// releaseWhenClosed false, configureChannel and openChannel run and the state
					// becomes SEARCHING again.
					case CHANNEL_CLOSED:
					    logger.v("processReceivedMessage", eventCode+". Channel State = " + getChannelState2());
						synchronized (state) {
						    state.channelClosing = false;
						    // A send still in flight can no longer complete, so it is reported as failed.
						    if (state.pendingAckCallback != null) {
						        onTransferSendFinished(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
						    }
	
						    if (state.releaseWhenClosed) {
						        state.releaseWhenClosed = false;
      						    releaseChannel();   // allow to return to Off state.
					        } else if (state.running) {
						        try {
    	                            configureChannel(); // Channel will need to be configured for every open
	                                openChannel();      // Open again
		 						} catch (AntCommandFailedException e) {
								    handleCommandFailure(e);
								}
							} else {
								updateDeviceState(DeviceState.CLOSED);
							}
						}

						break;

					case RX_FAIL_GO_TO_SEARCH: // lost connection with device, searching again
						updateDeviceState(DeviceState.SEARCHING);
						break;

					case RX_SEARCH_TIMEOUT:  // We have a closing channel and we have to wait
					    logger.v("processReceivedMessage", eventCode+", waiting for channel closed...");
						break;

					// These two events end the send started by processSendAcknowledgedData,
					// delivering SUCCESS or FAIL_NO_ACK to the stored callback.
					case TRANSFER_TX_COMPLETED:
					    onTransferSendFinished(SendAcknowledgedDataResult.SUCCESS);
						break;

					case TRANSFER_TX_FAILED:
					    onTransferSendFinished(SendAcknowledgedDataResult.FAIL_NO_ACK);
						break;

					default:
						break;
                }
                break;
            // The remaining known message types are parsed only so that they can be logged.
            case ANT_VERSION:
            	logger.d("processReceivedMessage Not processing:", new AntVersionMessage(antParcel));
                break;
            case CAPABILITIES:
            	logger.d("processReceivedMessage Not processing:", new CapabilitiesMessage(antParcel));
                break;
            case CHANNEL_ID:
            	logger.d("processReceivedMessage Not processing:", new ChannelIdMessage(antParcel));
                break;
            case CHANNEL_RESPONSE:
            	logger.d("processReceivedMessage Not processing:", new ChannelResponseMessage(antParcel));
                break;
            case CHANNEL_STATUS:
            	logger.d("processReceivedMessage Not processing:", new ChannelStatusMessage(antParcel));
                break;
            case SERIAL_NUMBER:
            	logger.d("processReceivedMessage Not processing:", new SerialNumberMessage(antParcel));
                break;
            case OTHER:
                logger.i("processReceivedMesage New (unknown) ANT message type received"); // We don't handle this message, it may be safe to ignore
                break;
            default:
                break;
        }
    }

    /**
     * The dead channel reference is dropped without calling release. The link reports SEARCHING
     * because, while running with no channel, channelProviderReceiver acquires a new one when the
     * provider announces available channels.
     */
    private void processChannelDeath() {
        synchronized (state) {
            logger.d("processChannelDeath ANT Channel Death");
            state.channel = null;
            updateDeviceState(DeviceState.SEARCHING);
        }
    }

    /**
     * This is the IAntChannelEventHandler that will receive asynchronous event callbacks from the channel.
     * 
     * The callbacks are posted to the main thread handler for processing.
     */

    private final IAntChannelEventHandler channelEventHandler = new IAntChannelEventHandler() {
        @Override
        public void onReceiveMessage(final MessageFromAntType messageType, final AntMessageParcel antParcel) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    processReceivedMessage(messageType, antParcel);
                }
            });
        }

        @Override
        public void onChannelDeath() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    processChannelDeath();
                }
            });
        }
    };

    /**
     * Create channel ID based on the connection parameters and the channel configuration.
     */
    private ChannelId createChannelId() {
        return new ChannelId(connectionParams.getDeviceNumber(), channelConfig.getDeviceType(), connectionParams.getTransmissionType());
    }

    /**
     * Perform the necessary requests to start an open
     * 
     * @return Returns true if the channel is open (searching or tracking) afterwards.
     * @throws AntCommandFailedException
     */
    private boolean openChannel() throws AntCommandFailedException {
    	logger.v("openChannel");
        synchronized (state) {
            if(isChannelOpen()) {
                logger.v("openChannel Already open");
                return true; // No need to start the open process yet
            }
    	
	    	updateDeviceState(DeviceState.SEARCHING);
	        
            if (state.channel != null) {
                try {
                    state.channel.setChannelId(createChannelId());
					logger.v("openChannel Opening channel. Channel State = " + getChannelState2());
					state.channel.open();
					logger.v("openChannel Channel open. Channel State = " + getChannelState2());
                } catch (RemoteException e) {
                    logger.e("openChannel ANT Service had an error, attempting to recover:" + e.getMessage());
                    e.printStackTrace();
                    onAntChannelError();
                }
            } else {
                logger.d("openChannel Ignoring request, no channel. Channel State = " + getChannelState2());
            }

            return isChannelOpen();
        }
    }

    private boolean isChannelOpen() {
        synchronized(state) {
            // Each comparison sends its own status request. A channel marked as closing counts as
            // not open whatever the adapter reports.
            return !state.channelClosing && ((getChannelState2() == ChannelState.SEARCHING) || (getChannelState2() == ChannelState.TRACKING));
        }
    }

    /**
     * For CHANNEL_RESPONSE failures the adapter's response code is more specific than the failure
     * reason, so the code is logged instead.
     */
    private void logCommandFailure(AntCommandFailedException e) {
        AntCommandFailureReason failureReason = e.getFailureReason();
        if (AntCommandFailureReason.CHANNEL_RESPONSE == failureReason) {
            logger.e(e.getAttemptedMessageType() + " failed: " + e.getResponseMessage().getResponseCode() + ", Channel State = " + getChannelState2());
        } else {
            logger.e(e.getAttemptedMessageType() + " failed: " + failureReason + ", Channel State = " + getChannelState2());
        }
        e.printStackTrace();
    }

    /**
     * Attempt to acquire an ANT channel and bind the handlers to the object.
     * 
     * @return AntChannel returns the acquired channel; throws ChannelNotAvailableException if there's an error.
     */
    private AntChannel acquireChannel() throws ChannelNotAvailableException {
        logger.v("acquireChannel");

        AntChannel channel;

        synchronized (state) {
            if (null == state.channel) {
                logger.d("acquireChannel Acquiring an ANT channel...");

                channel = ANTStack.acquireRawChannel(context, channelConfig.getNetwork(), null);

                if (channel == null) {
                    throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "Acquire failed");
                }

                try {
                    logger.v("acquireChannel Setting adapter event handler");
                    channel.setAdapterEventHandler(adapterEventHandler);

                    logger.v("acquireChannel Setting channel event handler");
                    channel.setChannelEventHandler(channelEventHandler);

                    // Stored before assign so that the releaseChannel calls on the failure paths
                    // can find and release this channel.
                    state.channel = channel;

                    logger.v("acquireChannel Assigning channel");
                    channel.assign(channelConfig.getChannelType());

                    logger.d("acquireChannel Channel acquired. Channel State = " + getChannelState2());
                } catch (RemoteException e) {
                    logger.e("acquireChannel ANT Service had an error, releasing just acquired channel.", e.getMessage());
                    e.printStackTrace();
                    releaseChannel();
                    throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "ANT Service error");

                } catch (AntCommandFailedException e) {
                    handleCommandFailure(e);
                    throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "Assign failed");
                }
            } else {
                logger.v("acquireChannel Reusing previously acquired ANT channel");
                channel = state.channel;
            }
        }

        return channel;
    }

    /**
     * Do necessary ANT configuration
     */
    protected void configureChannel() throws AntCommandFailedException {
        logger.v("configureChannel");

        AntChannel channel = state.channel;

        if (null == channel) {
            logger.v("configureChannel No channel");
            return;
        }

        try {
            logger.v("configureChannel Disabling event buffer");
            channel.disableEventBuffer();

            int frequency = channelConfig.getFrequency();
            logger.v("configureChannelSetting RF frequency:",frequency);
            channel.setRfFrequency(frequency);

            int messagePeriod = channelConfig.getMessagePeriod();
            logger.v("configureChannelSetting message period:",messagePeriod);
            channel.setPeriod(messagePeriod);

            logger.v("configureChannel Setting search timeout:",searchTimeout);
            channel.setSearchTimeout(searchTimeout);

            LibConfig config = new LibConfig();
            config.setEnableRssiOutput(true); // Enable the RSSI  // NOTE: This is a global setting, it is not channel specific
            logger.v("configureChannel Setting LibConfig:",config);
            channel.setAdapterWideLibConfig(config);
        } catch (RemoteException e) {
            logger.e("configureChannel ANT Service had an error, attempting to recover:",e.getMessage());
            e.printStackTrace();
            onAntChannelError();
        }
    }

    /**
     * Reports SEARCHING first; releaseChannel then moves to CLOSED, or to PROCESSING_REQUEST if a
     * close is still in progress.
     */
    private void onAntChannelError() {
        logger.v("onAntChannelError");
        updateDeviceState(DeviceState.SEARCHING);
        releaseChannel();
    }

    /**
     * Has three cases. With a close in progress, the release is deferred through releaseWhenClosed
     * and PROCESSING_REQUEST is reported until CHANNEL_CLOSED completes it. With an idle channel,
     * it releases the channel, fails any in-flight acknowledged send and reports CLOSED. With no
     * channel, it only reports CLOSED.
     */
    private void releaseChannel() {
        logger.v("releaseChannel Releasing channel...");
        synchronized (state) {
            if (state.channel != null) {
                if (state.channelClosing) {
                	logger.v("releaseChannel ...waiting for channel to close...");
                    state.releaseWhenClosed = true;
                    updateDeviceState(DeviceState.PROCESSING_REQUEST);
                } else {
                    state.channel.release();
                    state.channel = null;
                    // A send still in flight can no longer complete, so it is reported as failed.
                    if (state.pendingAckCallback != null) {
                        onTransferSendFinished(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
                    }
                    logger.v("releaseChannel ...channel released");
                    logger.v("releaseChannel Channel State = No Channel");
                    updateDeviceState(DeviceState.CLOSED);
                }
            } else {
                logger.v("releaseChannel ...already released");
                updateDeviceState(DeviceState.CLOSED);
            }
        }
    }

    /**
     * Starts the device if it has not started
     */
    boolean start() {
        logger.v("start");
        synchronized (state) {
            if(state.running) {
                logger.d("start Ignored as already running");
                return true;
            }

            if (ANTChecker.checkStatus(context) != ANTChecker.ANTStatus.SUPPORTED) {
                logger.w("start Could not start as ANT is not supported");
                return false;
            }

            startRunning();

            return state.running;
        }
    }

    /**
     * Marks the link as running, listens for channel provider changes and tries to acquire, configure and open a
     * channel.
     */
    private void startRunning() {
        logger.v("run");

        synchronized (state) {
        	logger.i("run Running");
            state.running = true;	
            updateDeviceState(DeviceState.SEARCHING);

            // pause unregisters this receiver and tolerates an IllegalArgumentException if it was
            // never registered.
            context.registerReceiver(channelProviderReceiver, new IntentFilter("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED")); // We need to listen for the channel provider changing state

            try {
                acquireChannel(); // Throws on error
                configureChannel();
                openChannel();
            } catch (ChannelNotAvailableException e) {
                logger.i("run Can't get an ANT channel now (" + e.reasonCode + "), will retry when one is available");
                e.printStackTrace();
            } catch (AntCommandFailedException e) {
                handleCommandFailure(e);
            }
       }
    }

    void pause() {
        logger.v("pause");
        synchronized (state) {
            if (!state.running) {
                return; // Already stopped.
            } 

            // Cleared before releaseChannel, so a deferred CHANNEL_CLOSED releases or reports
            // CLOSED instead of reopening.
            state.running = false;
            logger.v("pause Stopped running");

            try {
                context.unregisterReceiver(channelProviderReceiver);
            } catch (IllegalArgumentException e) {
                logger.d("pause Attempting to unregister a never registered Channel Provider State Changed receiver.");
            }

            releaseChannel();
        }
    }

    /**
     * Stop the device and release all resources.
     */
    void stop() {
        logger.v("stop");
        synchronized (state) {
            pause();
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Acts only when the link is running, holds no channel and the intent says new channels are
     * available. It then runs the same acquire, configure and open sequence as startRunning.
     */
    private final BroadcastReceiver channelProviderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED".equals(action)) {
            	boolean booleanExtra = intent.getBooleanExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NEW_CHANNELS_AVAILABLE", false);
                synchronized (state) {
                    if (state.running && state.channel == null && booleanExtra) {
                        logger.d("ChannelProviderStateChangedReceiver Detected a new channel available while we do not have one");

                        try {
                            acquireChannel();
                            configureChannel();
                            openChannel();
                        } catch (ChannelNotAvailableException e) {
                            logger.d("ChannelProviderStateChangedReceiver Acquiring ANT channel failed.", e.reasonCode);
                        } catch (AntCommandFailedException e) {
                            handleCommandFailure(e);
                        }
                    }
                }
            }
        }
    };

    /**
     * Logs the failure and then gives up the channel through onAntChannelError.
     */
    private void handleCommandFailure(AntCommandFailedException e) {
        logCommandFailure(e);
        onAntChannelError();
    }

    /**
     * @return the connectionParams
     */
    public ANTSensorConnectionParams getConnectionParams() {
        return connectionParams;
    }

    /**
     * @return the deviceState
     */
    public DeviceState getDeviceState() {
        synchronized(state) {
            return state.deviceState;
        }
    }

    /** 
     * Do processing related to RSSI reception.
     */
    
	private void updateRssi(Rssi rssi) {
		logger.d("updateRssi",rssi);
		 	
		synchronized(state) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onRssiUpdate(rssi); // send RSSI to all clients
				}
			});
		}
	}

    /**
     * Every data message sets TRACKING; repeats are ignored by updateDeviceState. The ANTDataPage
     * is built before posting, so parsing happens on the thread handling the message.
     */
    private void updateData(byte[] data) {
        updateDeviceState(DeviceState.TRACKING);
        final ANTDataPage dataPage = new ANTDataPage(data);
        logger.d("updateData Received",dataPage);
  
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDataReceived(dataPage); // send data message to all clients
            }
        });
    }

    /**
     * Every method here is called from a runnable on handler.
     */
    public interface ISensorLinkEvent {

        public void onRssiUpdate(Rssi rssi);

        public void onDeviceStateChanged(DeviceState deviceState);

        public void onDataReceived(ANTDataPage data);

        public void onBurstDataReceived(byte[] data);

        public void acknowledgedMessageIsBlocked(boolean blocked);
    }

    /**
     * Burst data reaches the client as raw bytes, without ANTDataPage parsing.
     */
    private void dispatchBurstData(final byte[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onBurstDataReceived(data); // send data message to all clients
            }
        });
    }


    /**
     * Set the provided broadcast data into the ANT transmission
     * 
     * @param dataMessagePayload the data message payload
     */
    public boolean setBroadcast(byte[] dataMessagePayload) {
        logger.v("setBroadcast", Arrays.toString(dataMessagePayload));

        synchronized (state) {
            if (state.channel != null) {
                try {
                    state.channel.setBroadcastData(dataMessagePayload);
                    return true;
                } catch (RemoteException e) {
                    logger.e("setBroadcast ANT Service had an error, attempting to recover:"+e.getMessage());
                    e.printStackTrace();
                    onAntChannelError();
                }
            }
        }

        return false;
    }
    
	
    public enum SendAcknowledgedDataResult {
        SUCCESS, // Ack successfully sent
        FAIL_NO_ACK, // Never ACK'd
        FAIL_NOT_CONNECTED, // Not tracking a device
        FAIL_EXISTING_ACK_PENDING, // Requested to send an Ack but one was already pending.
        FAIL_BLOCKED, // Can't send an ACK at this time, message pipe is being used.
        CANCELLED, // The send was cancelled
    }

    /**
     * Null arguments are rejected on the calling thread with IllegalArgumentException. The send
     * itself is posted, so the outcome arrives later through callback rather than as a return
     * value.
     */
    public void sendAcknowledgedData(final ANTDataPage dataPage, final IAckCallback callback) {

        logger.v("sendAcknowledgedData", dataPage);

        if ((null == dataPage) || (null == callback)) {
            throw new IllegalArgumentException("null parameter");
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                processSendAcknowledgedData(dataPage, callback);
            }
        });
    }

    public interface IAckCallback {
        /**
         * Notification that the ACK data was sent or failed, executes on the main thread.
         */

        public void onAcknowledgedDataResultReceived(SendAcknowledgedDataResult result);
    }

    /**
     * Post the current acknowledged message blocked state to the callback.
     */
    private void notifyAckBlockedState() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (state) {
                    callback.acknowledgedMessageIsBlocked(isAcknowledgeMessageBlocked());
                }
            }
        });
    }

    /**
     * Answer whether a sendAcknowledged will fail because we're blocked at this time
     * 
     * @return boolean, true will evaluate to blocked, false not blocked.
     */
    private boolean isAcknowledgeMessageBlocked() {
        logger.v("isAcknowledgeMessageBlocked");
        boolean blocked = true;

        if (getChannelState2() == ChannelState.TRACKING) {
            try {
                if (state.channel == null)
                    throw new AssertionError("In TRACKING state, but no ANT channel");
                blocked = state.channel.getBurstState().isTransmitInProgress();
            } catch (RemoteException e) {
                logger.e("sendAcknowledgedDataANT Service had an error, attempting to recover:"+e.getMessage());
                e.printStackTrace();
                onAntChannelError();
            }
        }

        logger.v("isAcknowledgeMessageBlocked",blocked);

        return blocked;
    }

    /**
     * Allows only one send at a time. A request that arrives while another is pending gets
     * FAIL_EXISTING_ACK_PENDING at once and leaves the pending one untouched. The callback is
     * stored before the channel state is checked, so every immediate result can go through
     * onTransferSendFinished, which delivers and clears it. When startSendAcknowledgedData
     * succeeds, result stays null and the callback waits for a TX event, a close or a release.
     */
    private void processSendAcknowledgedData(ANTDataPage dataPage, IAckCallback ackCallback) {

        logger.v("processSendAcknowledgedData", dataPage);
        SendAcknowledgedDataResult result = null; // Set to non-null value if we are exiting.

        synchronized (state) {
            // We don't allow multiple sendAcknowledged calls to be in flight at the same time.
            if (state.pendingAckCallback != null) {
                ackCallback.onAcknowledgedDataResultReceived(SendAcknowledgedDataResult.FAIL_EXISTING_ACK_PENDING);
                return;
            }
            else {
                state.pendingAckCallback = ackCallback;

                // Any state other than TRACKING, including INVALID when there is no channel, maps
                // to FAIL_NOT_CONNECTED.
                ChannelState channelState = getChannelState2();
                switch (channelState) {
                    case TRACKING:
                        try {
                            if (state.channel == null)
                                throw new AssertionError("In TRACKING state, but no ANT channel");

                            if (state.channel.getBurstState().isTransmitInProgress())
                                result = SendAcknowledgedDataResult.FAIL_BLOCKED;
                            else
                                state.channel.startSendAcknowledgedData(dataPage.getDataMessagePayload());
                                // NOTE:  onTransferSendFinished will be called when data send completes.
                        } catch (RemoteException e) {
                            logger.e("sendAcknowledgedDataANT Service had an error, attempting to recover:"+e.getMessage());
                            e.printStackTrace();
                            onAntChannelError();
                            result = SendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
                        } catch (AntCommandFailedException e) {
                            AntCommandFailureReason failureReason = e.getFailureReason();
                            switch (failureReason) {
                                case CHANNEL_RESPONSE:
                                    switch (e.getResponseMessage().getResponseCode()) {
                                        case CHANNEL_NOT_OPENED:
                                        case CHANNEL_IN_WRONG_STATE:
                                            logCommandFailure(e);
                                            break;
                                        case CHANNEL_ID_NOT_SET:
                                        case INVALID_LIST_ID:
                                        case INVALID_MESSAGE:
                                        case INVALID_PARAMETER_PROVIDED:
                                        case MESSAGE_SIZE_EXCEEDS_LIMIT:
                                            handleCommandFailure(e);
                                            throw new AssertionError("Bad message "+e.getFailureReason());
                                        case RESPONSE_NO_ERROR:
                                            throw new AssertionError("AntCommandFailedException but RESPONSE_NO_ERROR");
                                        case UNKNOWN:
                                            handleCommandFailure(e);
                                            break;
                                    }
                                    result = SendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
                                    break;

                                case BACKGROUND_SCAN_IN_USE:
                                case CHANNEL_RELEASING:
                                    result = SendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
                                    break;

                                case INVALID_REQUEST:
                                    handleCommandFailure(e);
                                    throw new AssertionError(e.getFailureReason());

                                case IO_ERROR:
                                    handleCommandFailure(e);
                                    result = SendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
                                    break;

                                case UNKNOWN:
                                    handleCommandFailure(e);
                                    result = SendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
                                    break;

                                case TRANSFER_IN_PROGRESS:
                                    result = SendAcknowledgedDataResult.FAIL_BLOCKED;
                                    break;

                                case TRANSFER_FAILED:
                                    result = SendAcknowledgedDataResult.FAIL_NO_ACK;
                                    break;

                                case CANCELLED:
                                    result = SendAcknowledgedDataResult.CANCELLED;
                                    break;

                                default:
                                    throw new AssertionError("Unhandled failure reason "+failureReason);
                            }

                        }
                        break;

                    case UNASSIGNED:
                    case ASSIGNED:
                    case SEARCHING:
                    case INVALID:
                        result = SendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
                        break;

                    default:
                        throw new AssertionError("Unhandled state "+channelState);
                }

            }
        }

        // A non-null result means the outcome was decided here, so the stored callback is told now
        // instead of waiting for a channel event.
        if (result != null) {
            onTransferSendFinished(result);
        }
    }

    /**
     * Complete the sending of a acknowledged message
     * 
     * @param result SendAcknowledgedDataResult
     */

    private void onTransferSendFinished(SendAcknowledgedDataResult result) {
		logger.v("onTransferSendFinished", result);
		
        synchronized (state) {
            if (state.pendingAckCallback == null) {
            	logger.d("onTransferSendFinished BURST", result);
				throw new AssertionError("Burst Transfer finished, but bursting not handled");
            } else {
            	logger.d("onTransferSendFinished ACK", result);
                state.pendingAckCallback.onAcknowledgedDataResultReceived(result);
                state.pendingAckCallback = null;
            }
        }
    }
}
