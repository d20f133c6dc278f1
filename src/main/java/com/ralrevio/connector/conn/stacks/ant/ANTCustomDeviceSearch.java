/*
 * Runs an ANT wildcard search on one raw ANT channel and reports each discovered device, plus its
 * RSSI in dBm, to the observer from DeviceSearch. start() checks ANT support and then acquires,
 * configures and opens the channel, in that order; configureChannel and openChannel do nothing
 * useful without a held channel. ANT callbacks are posted to one main-thread handler, so channel
 * events, observer callbacks and exclusion timers are serialised there. All mutable state lives in
 * searchState, which also serves as the lock. Without background scanning, each found device is
 * put on a short exclusion list and the channel is closed, and the CHANNEL_CLOSED event
 * reconfigures and reopens the search.
 */
package com.ralrevio.connector.conn.stacks.ant;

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
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.ChannelNotAvailableReason;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.ExtendedData;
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
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.util.ant.ANTChecker;
import com.ralrevio.common.threading.Handler;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Concrete subclasses supply only the log tag, network type, RF frequency and message period; the
 * whole search protocol is implemented here.
 */
public abstract class ANTCustomDeviceSearch extends DeviceSearch {

	/**
	 * The period of time that a device will be excluded from the device exclusion list.
	 */
	private final static int sDeviceExclusionTimeoutMs = 12000;

	/**
	 * Low priority search timeout, used when the channel could not be assigned as a background scanning channel.
	 */
	private final static LowPrioritySearchTimeout lowPrioritySearchTimeout = LowPrioritySearchTimeout.TWENTY_FIVE_SECONDS;

	/**
	 * Tagged per instance with the subclass log tag, so several searches can be told apart in the
	 * log.
	 */
	private final Logger log;

	/**
	 * Used both to acquire the raw channel and to map received device type codes to ANTSensorType
	 * values in reportDevice.
	 */
	private final ANTNetworkType networkType;

	/**
	 * Passed unchanged to setRfFrequency every time configureChannel runs.
	 */
	private final int radioFrequency;

	/**
	 * Passed unchanged to setPeriod every time configureChannel runs.
	 */
	private final int messagePeriod;

	protected ANTCustomDeviceSearch(Context context, DeviceSearchObserver observer, String logtag, ANTNetworkType networkType,
			int radioFrequency, int messagePeriod) {
		super(context, observer);
		this.log = new Logger("ANTCustomDeviceSearch-" + logtag);
		this.networkType = networkType;
		this.radioFrequency = radioFrequency;
		this.messagePeriod = messagePeriod;
		log.v("<init> Channel State = No Channel");
	}

	/**
	 * Same effect as stop(): the channel is released, the receiver is unregistered, and exclusion
	 * state and pending handler posts are dropped.
	 */
	@Override
	void destroy() {
		log.v("destroy");
		stop();
		log.v("destroy finished");
	}

	/**
	 * Only messages with extended data carry the channel ID and RSSI; configureChannel turns these
	 * on through LibConfig, and without them nothing is reported. reportDevice runs for every such
	 * message, so RSSI updates keep arriving for devices that were already reported.
	 */
	private void onDataMessage(DataMessage dataMessage) {
		if (dataMessage.hasExtendedData()) {
			ExtendedData extData = dataMessage.getExtendedData();
			ChannelId channelId = extData.getChannelId();
			Rssi rssi = extData.getRssi();

			synchronized (searchState) {
				if (!searchState.backgroundScanning) {
					/*
					 * We are not background scanning, so we need to exclude devices as we discover them (we must ensure we
					 * always leave a channel available for searching, such that we can continue finding new devices)
					 */
					excludeDevice(channelId);
					// After excluding a device the search needs to be restarted
					closeChannel();
				}
			}

			reportDevice(channelId, rssi);
		} else {
			log.v("onDataMessage Can't detect ANT device as no extended message data is included");
		}
	}

	/**
	 * Called at each SEARCHING and CLOSED transition, so device states can be surfaced here
	 * without touching the callers.
	 */
	private void onDeviceState(DeviceState state) {
		// we don't report device state
	}

	/**
	 * After logging, the channel is released; a new one is only acquired later, when the channel
	 * provider broadcast reports new channels while the search is still running.
	 */
	private void handleCommandFailure(AntCommandFailedException e) {
		logCommandFailure(e);
		onAntChannelError();
	}

	/**
	 * *************************************************************************
	 * All ANT library interface implementation below **************************
	 * *************************************************************************
	 */

	private final IAntAdapterEventHandler adapterEventHandler = new IAntAdapterEventHandler() {

		// Adapter-wide settings changes are only logged; the search does not depend on them.
		@Override
		public void onLibConfigChange(LibConfig libConfig) {
			log.v("onLibConfigChange", libConfig);
		}

		@Override
		public void onEventBufferSettingsChange(EventBufferSettings evtBfrStgs) {
			log.v("onEventBufferSettingsChange", evtBfrStgs);
		}

		@Override
		public void onBurstStateChange(BurstState burstSt) {
			log.v("onBurstStateChange", burstSt);
		}

		// Posted to the handler so it runs on the same thread as the channel events. It only acts
		// when an earlier openChannel hit BACKGROUND_SCAN_IN_USE, which set scanPending, and the
		// scan has now stopped.
		@Override
		public void onBackgroundScanStateChange(final BackgroundScanState scanSt) {
			log.v("onBackgroundScanStateChange", scanSt);
			handler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (searchState) {
						if (searchState.backgroundScanning && searchState.running && searchState.scanPending) {
							// An earlier open failed because the background scan was in use
							if (!scanSt.isInProgress()) {
								// so, let's perform it from this callback
								log.v("onBackgroundScanStateChange", "start new scan");
								searchState.scanPending = false;
								try {
									openChannel();
								} catch (AntCommandFailedException e) {
									handleCommandFailure(e);
								}
							}
						}
					}
				}
			});
		}
	};

	/**
	 * Runs on the handler thread and dispatches one ANT message. RX_SEARCH_TIMEOUT is only logged,
	 * because the CHANNEL_CLOSED event that follows it does the real work.
	 */
	private void processReceivedMessage(MessageFromAntType messageType, AntMessageParcel parcel) {
		switch (messageType) {
		case CHANNEL_EVENT:
			EventCode eventCode = new ChannelEventMessage(parcel).getEventCode();

			switch (eventCode) {

			case RX_SEARCH_TIMEOUT:
				log.v("processReceivedMessage", eventCode + ", waiting for channel closed...");
				break;

			// Ends the close started by closeChannel. A release deferred during the close is
			// completed first; otherwise a running search is reconfigured, which pushes the
			// current exclusion list, and reopened.
			case CHANNEL_CLOSED:
				log.v("processReceivedMessage", eventCode + ". Channel State = " + getChannelState());
				synchronized (searchState) {
					searchState.closing = false;
					if (searchState.releasePending) {
						searchState.releasePending = false;
						releaseChannel();
					} else {
						if (searchState.running) {
							// reopen in the channel closed event (will transit channel state to SEARCHING)
							try {
								configureChannel();
								openChannel();
							} catch (AntCommandFailedException e) {
								handleCommandFailure(e);
								// On failure the channel has already been released by
								// handleCommandFailure, so the rest of this event is skipped.
								break;
							}
						}
						else {
							onDeviceState(DeviceState.CLOSED);
						}
					}
				}
				break;
			case UNKNOWN:
				log.w("processReceivedMessage New (unknown) event code");
				break;
			default:
				break;
			}
			break;

		// All three data message kinds carry the same extended data, so they share one handler.
		case BROADCAST_DATA:
			onDataMessage(new BroadcastDataMessage(parcel));
			break;
		case ACKNOWLEDGED_DATA:
			onDataMessage(new AcknowledgedDataMessage(parcel));
			break;
		case BURST_TRANSFER_DATA:
			onDataMessage(new BurstTransferDataMessage(parcel));
			break;

		case OTHER:
			log.i("processReceivedMesage New (unknown) ANT message type received");
			break;

		// The remaining message types are decoded only so they can be logged.
		case ANT_VERSION:
			log.d("processReceivedMessage Not processing:", new AntVersionMessage(parcel));
			break;
		case CAPABILITIES:
			log.d("processReceivedMessage Not processing:", new CapabilitiesMessage(parcel));
			break;
		case CHANNEL_ID:
			log.d("processReceivedMessage Not processing:", new ChannelIdMessage(parcel));
			break;
		case CHANNEL_RESPONSE:
			log.d("processReceivedMessage Not processing:", new ChannelResponseMessage(parcel));
			break;
		case CHANNEL_STATUS:
			log.d("processReceivedMessage Not processing:", new ChannelStatusMessage(parcel));
			break;
		case SERIAL_NUMBER:
			log.d("processReceivedMessage Not processing:", new SerialNumberMessage(parcel));
			break;
		default:
			break;
		}
	}

	/**
	 * The dead channel is dropped without calling release(); with channel null, the provider
	 * receiver can acquire a new one while the search is running.
	 */
	private void processChannelDeath() {
		synchronized (searchState) {
			log.d("processChannelDeath ANT Channel Death");
			searchState.channel = null; // Just forget the dead channel, no need to try to use it
		}
	}

	private final IAntChannelEventHandler channelEventHandler = new IAntChannelEventHandler() {

		// Posted so the reference is cleared on the handler thread, in order with any channel
		// events already queued.
		@Override
		public void onChannelDeath() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					processChannelDeath();

				}

			});

		}

		// Each received message is handed to the handler, so processReceivedMessage never runs
		// concurrently with itself.
		@Override
		public void onReceiveMessage(final MessageFromAntType messageType, final AntMessageParcel antParcel) {

			handler.post(new Runnable() {
				@Override
				public void run() {
					processReceivedMessage(messageType, antParcel);
				}

			});
		}
	};

	/**
	 * Sends a fresh status request on every call. Any exception, including the
	 * NullPointerException when no channel is held, yields INVALID, so log lines written without a
	 * channel show INVALID.
	 */
	private ChannelState getChannelState() {
		synchronized (searchState) {
			try {
				return searchState.channel.requestChannelStatus().getChannelState();
			}
			catch (Exception e) {
				log.d("getChannelState request failed", e.getMessage());
				e.printStackTrace();
				return ChannelState.INVALID;
			}
		}
	}

	/*
	 * ===================================================================== ANT library usage methods
	 * =====================================================================
	 */

	private static ChannelId createWildcardChannelId() {
		// don't need to check device type or number for wildcard search
		return new ChannelId(0, 0, 0);
	}

	/**
	 * Synchronously open our ANT channel.
	 * 
	 * @return true if the channel is open afterwards
	 * @throws AntCommandFailedException
	 */
	private boolean openChannel() throws AntCommandFailedException {
		// Returns true at once if the channel is already searching or tracking. With no channel,
		// nothing is attempted and the result is false.
		log.v("openChannel");
		synchronized (searchState) {
			if (isOpen()) {
				log.v("openChannel Already open");
				return true;
			}
			
			onDeviceState(DeviceState.SEARCHING);
			
			if (searchState.channel != null) {
				try {
					searchState.channel.setChannelId(createWildcardChannelId());// reset the channel ID back to wildcard before open()
						
					log.v("openChannel Opening channel. Channel State = " + getChannelState());
					searchState.channel.open();
					log.v("openChannel Channel open. Channel State = " + getChannelState());
				} catch (RemoteException e) {
					log.e("openChannel ANT Service had an error, attempting to recover:"+ e.getMessage());
					e.printStackTrace();
					// The ANT service failed, so the channel is released and recovery waits for
					// the provider broadcast.
					onAntChannelError();
				} catch (AntCommandFailedException e) {
					switch (e.getFailureReason()) {
						case BACKGROUND_SCAN_IN_USE:
							log.i("openChannel Channel open failed, background scan in use. Channel State = " + getChannelState());
							// The open is retried from onBackgroundScanStateChange once the scan
							// in use has finished; all other command failures are passed on to the
							// caller.
							searchState.scanPending = true;
							break;
						default:
							throw e;
					}
				}
			} else {
				log.d("openChannel Ignoring request, no channel. Channel State = " + getChannelState());
			}
			
			// Reports the real channel state, so it is false when the open was deferred or failed
			// and recovered.
			return isOpen();
		}
	}

	/**
	 * A channel with a close in flight counts as not open, even though it may still report
	 * SEARCHING until CHANNEL_CLOSED arrives. Each comparison sends its own status request.
	 */
	private boolean isOpen() {
		synchronized (searchState) {
			if (searchState.closing) {
				return false;
			}
			return (getChannelState() == ChannelState.SEARCHING) || (getChannelState() == ChannelState.TRACKING);
		}
	}

	/**
	 * Close the specified channel.
	 */
	private void closeChannel() {
		// Does nothing unless isOpen() holds, so a second close during a pending one is ignored.
		log.v("closeChannel");
		synchronized (searchState) {
			if (!isOpen()) {
				log.d("closeChannel Ignoring request, not open. Channel State = " + getChannelState());
				return;
			}

			if (null != searchState.channel) {
				try {
					log.v("closeChannel Attempting close. Channel State = " + getChannelState());
					searchState.channel.close();
					// Set only after close() succeeds. It makes isOpen() false and makes
					// releaseChannel defer until the CHANNEL_CLOSED event clears it.
					searchState.closing = true;
					log.d("closeChannel Channel closing. Channel State = " + getChannelState());
					// channel state will not change to assigned until the close event has fired
				} catch (RemoteException e) {
					log.e("closeChannel ANT Service had an error, attempting to recover:", e.getMessage());
					e.printStackTrace();
					onAntChannelError();
				} catch (AntCommandFailedException e) {
					// A close that fails while the channel is already ASSIGNED is treated as done;
					// any other failure releases the channel.
					if (getChannelState() == ChannelState.ASSIGNED) {
						// The channel is already closed
						log.d("closeChannel Close failed, but channel is already closed. Channel State = " + getChannelState());
					} else {
						handleCommandFailure(e);
					}
				}
			}
		}
	}

	/**
	 * Only CHANNEL_RESPONSE failures carry a response message, so its code is logged in that case
	 * and the failure reason otherwise.
	 */
	private void logCommandFailure(AntCommandFailedException e) {
		AntCommandFailureReason failureReason = e.getFailureReason();
		if (AntCommandFailureReason.CHANNEL_RESPONSE == failureReason) {
			log.e(e.getAttemptedMessageType() + " failed: " + e.getResponseMessage().getResponseCode() + ", Channel State = " + getChannelState());
		} else {
			log.e(e.getAttemptedMessageType() + " failed: " + failureReason + ", Channel State = " + getChannelState());
		}
		e.printStackTrace();
	}

	/**
	 * Reuses the held channel if there is one. Otherwise it requests a channel able to background
	 * scan and assigns it as a bidirectional slave with background scanning enabled. If that
	 * feature is unsupported, it assigns a plain channel and clears backgroundScanning, which
	 * switches the search to exclusion plus close. Every failure path ends in
	 * ChannelNotAvailableException.
	 */
	private AntChannel acquireChannel() throws ChannelNotAvailableException {
		log.v("acquireChannel");
		synchronized (searchState) {
			AntChannel antChannel = null;
			if (null == searchState.channel) {

				final Capabilities capabilities = new Capabilities();
				capabilities.supportBackgroundScanning(true);
				log.d("acquireChannel Acquiring an ANT channel...");
				antChannel = ANTStack.acquireRawChannel(getContext(), networkType, capabilities);

				if (antChannel != null){
					// Acquired the channel
					try {
						log.v("acquireChannel Setting adapter event handler");
						antChannel.setAdapterEventHandler(adapterEventHandler);

						log.v("acquireChannel Setting channel event handler");
						antChannel.setChannelEventHandler(channelEventHandler);

						// Stored before assign so that the error paths below can release this
						// channel through releaseChannel.
						searchState.channel = antChannel;// remember the acquired channel so we can give it back at the end of things

						log.v("acquireChannel Assigning channel");
						// Assign
						ExtendedAssignment ea = new ExtendedAssignment();
						ea.enableBackgroundScanning();
						try {
							antChannel.assign(ChannelType.BIDIRECTIONAL_SLAVE, ea);
							searchState.backgroundScanning = true;
							log.v("acquireChannel Assigned channel as bidirectional background scanning channel");
						} catch (UnsupportedFeatureException ufe) {
							antChannel.assign(ChannelType.BIDIRECTIONAL_SLAVE);
							searchState.backgroundScanning = false;
							log.v("acquireChannel No background scan, assigned channel as bidirectional channel");
						}

						log.d("acquireChannel Channel acquired. Channel State = " + getChannelState());
						
					} catch (RemoteException e) {
						log.e("acquireChannel ANT Service had an error, releasing just acquired channel.", e.getMessage());
						e.printStackTrace();
						// The freshly acquired channel is given back before the failure is
						// reported to the caller.
						releaseChannel();
						throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "ANT Service error");
					} catch (AntCommandFailedException e) {
						handleCommandFailure(e);
						throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "Assign failed");
					}
				} else {
					throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "Acquire failed");
				}
			} else {
				log.v("acquireChannel Reusing previously acquired ANT channel");
				antChannel = searchState.channel;
			}
			return antChannel;
		}
	}

	/**
	 * Configures the channel to perform the search
	 * 
	 * @throws AntCommandFailedException
	 */
	protected void configureChannel() throws AntCommandFailedException {
		// Applies the full search setup to the held channel and does nothing without one. It is
		// run before every open, including each reopen after CHANNEL_CLOSED. RemoteException
		// releases the channel; command failures go to the caller.
		log.v("configureChannel");
		AntChannel aChannel = searchState.channel;

		if (null == aChannel) {
			log.v("configureChannel No channel");
			return;
		}

		try {
			log.v("configureChannel Disabling event buffer");
			aChannel.disableEventBuffer();

			log.v("configureChannel Setting RF frequency:", radioFrequency);
			aChannel.setRfFrequency(radioFrequency);

			log.v("configureChannel Setting message period:", messagePeriod);
			aChannel.setPeriod(messagePeriod);

			synchronized (searchState) {
				// The low-priority timeout is set only for a channel without background scanning;
				// it was chosen for channels that could not be assigned as background scanning
				// channels.
				if (!searchState.backgroundScanning) {
					log.v("configureChannel Setting search timeout:", lowPrioritySearchTimeout);
					aChannel.setSearchTimeout(lowPrioritySearchTimeout);
				}
			}

			log.v("configureChannel Setting proximity threshold:", searchState.proximityThreshold);
			// The threshold comes from start() and stays the same for the whole run.
			aChannel.setProximityThreshold(searchState.proximityThreshold);

			LibConfig libConfig = new LibConfig();
			// Channel ID and RSSI output fill the extended data that onDataMessage needs. This
			// setting is adapter-wide, not per channel.
			libConfig.setEnableChannelIdOutput(true);
			libConfig.setEnableRssiOutput(true);
			log.v("configureChannel Setting LibConfig: ", libConfig);
			aChannel.setAdapterWideLibConfig(libConfig);

			// Reapplies the current exclusion queue, so each reopened search skips the devices
			// excluded in the meantime.
			updateExclusionList();
		} catch (RemoteException e) {
			log.e("configureChannel ANT Service had an error, attempting to recover:", e.getMessage());
			e.printStackTrace();
			onAntChannelError();
		}
	}

	/**
	 * Called when an error with the ANT hardware/channel is encountered.
	 */
	private void onAntChannelError() {
		// The running flag is left as it is, so the provider receiver can acquire a replacement
		// channel later.
		log.v("onAntChannelError");
		onDeviceState(DeviceState.SEARCHING);
		releaseChannel();
	}

	/**
	 * While a close is in flight, the release is deferred through releasePending and completed by
	 * the CHANNEL_CLOSED handler. Both scan flags are reset in every case, including when the
	 * release is deferred.
	 */
	private void releaseChannel() {
		log.v("releaseChannel Releasing channel...");
		synchronized (searchState) {
			if (null != searchState.channel) {
				if (searchState.closing) {
					log.v("releaseChannel ...waiting for channel to close...");
					searchState.releasePending = true;
				} else {
					searchState.channel.release();
					searchState.channel = null;
					log.v("releaseChannel ...channel released");
					log.v("releaseChannel Channel State = No Channel");
					onDeviceState(DeviceState.CLOSED);
				}
			} else {
				log.v("releaseChannel ...already released");
			}
			searchState.backgroundScanning = false;
			searchState.scanPending = false;
		}

	}

	/*
	 * ===================================================================== DeviceSearch implementation
	 * =====================================================================
	 */

	private class SearchState {
		/**
		 * Null whenever no channel is held; set by acquireChannel, cleared on release or channel
		 * death.
		 */
		AntChannel channel;
		/**
		 * Set on start and cleared by pause(); it gates reopening after close, the provider
		 * receiver and the deferred background scan open.
		 */
		boolean running = false;
		boolean backgroundScanning = false;
		boolean scanPending = false;
		boolean closing = false;
		boolean releasePending = false;
		/**
		 * IDs already passed to onDeviceFound. Each device is reported once per run, until stop()
		 * clears this set.
		 */
		Set<ChannelId> excludedIds = new HashSet<ChannelId>();
		// Most recently excluded devices, bounded so that a channel remains available for searching
		LinkedBlockingQueue<ChannelId> exclusionQueue = new LinkedBlockingQueue<ChannelId>(4);
		/**
		 * One pending re-include task per queued exclusion, kept in the same oldest-first order as
		 * exclusionQueue, so the head task belongs to the head ID.
		 */
		List<IncludeDeviceRunnable> includeTasks = new LinkedList<IncludeDeviceRunnable>();
		/**
		 * Set on start and applied by configureChannel.
		 */
		int proximityThreshold = 0;
	}

	/**
	 * Holds the shared search state and is the lock for every method that reads or changes it.
	 */
	private final SearchState searchState = new SearchState();

	/**
	 * Main-thread handler for channel events, observer callbacks and exclusion timers; stop()
	 * clears all of its pending posts.
	 */
	private final Handler handler = Handler.main("ANTCustomDeviceSearch");

	/**
	 * Retries acquire, configure and open only while running without a channel and when the
	 * broadcast says new channels are available.
	 */
	private final BroadcastReceiver channelProviderReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED".equals(intent.getAction())) {
				boolean newChannelsAvailable = intent.getBooleanExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NEW_CHANNELS_AVAILABLE",
						false);
				synchronized (searchState) {
					if (searchState.running && searchState.channel == null && newChannelsAvailable) {
						log.d("ChannelProviderStateChangedReceiver Detected a new channel available while we do not have one");
						try {
							acquireChannel();
							configureChannel();
							openChannel();
						} catch (ChannelNotAvailableException e) {
							log.d("ChannelProviderStateChangedReceiver Acquiring ANT channel failed.", e.reasonCode);
						} catch (AntCommandFailedException e) {
							handleCommandFailure(e);
						}
					}
				}
			}
		}
	};

	/**
	 * Returns true without changes if the search is already running. Otherwise the result is the
	 * running flag, which startSearch sets before acquiring, so it is true even when no channel
	 * could be obtained yet and the search waits for the provider broadcast.
	 */
	@Override
	boolean start(int proximityThrshld) {
		log.v("start", proximityThrshld);

		synchronized (searchState) {
			if (searchState.running) {
				log.d("start Ignored as already running");
				return true;
			} else {
				searchState.proximityThreshold = proximityThrshld;
				ANTChecker.ANTStatus antStatus = ANTChecker.checkStatus(getContext());
				if (antStatus == ANTChecker.ANTStatus.SUPPORTED) {
					startSearch();
					return searchState.running;
				} else {
					log.w("start Could not start as ANT is not supported");
					return false;
				}
			}
		}
	}

	/**
	 * Marks the search running and registers the provider receiver before trying to acquire, so a
	 * later availability broadcast can start the search if acquiring fails now.
	 */
	private void startSearch() {
		log.v("run");

		synchronized (searchState) {

			log.i("run Running");
			searchState.running = true;
			onDeviceState(DeviceState.SEARCHING);

			getContext().registerReceiver(channelProviderReceiver,
					new IntentFilter("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED"));

			try {
				acquireChannel();
				configureChannel();
				openChannel();
			} catch (ChannelNotAvailableException channelUnavailable) {
				log.i("run Can't get an ANT channel now ("+channelUnavailable.reasonCode+"), will retry when one is available");
				channelUnavailable.printStackTrace();
				/*
				 * Leave registered and listen for a message saying that new channels are available
				 * 
				 * Either of the two following events will happen:
				 * 
				 * A - A channel becomes available (and a channel provider broadcast occurs). channelProviderReceiver will be notified
				 * by this and will then retry to acquire a channel and start the search again.
				 * 
				 * B - This DeviceSearch stack is paused before any channels become available. pause() will unregister the receiver.
				 */
			} catch (AntCommandFailedException e) {
				handleCommandFailure(e);
			}
		}
	}

	/**
	 * Does nothing when not running. The exclusion queue and the reported IDs are kept; only
	 * stop() clears them.
	 */
	@Override
	void pause() {
		log.v("pause");
		synchronized (searchState) {
			if (!searchState.running) {
				return;
			}

			searchState.running = false;
			log.v("pause Stopped running");

			try {
				// The receiver may not be registered, so IllegalArgumentException is caught and
				// only logged.
				getContext().unregisterReceiver(channelProviderReceiver);
			} catch (IllegalArgumentException e) {
				log.d("pause Attempting to unregister a never registered Channel Provider State Changed receiver.");
			}

			releaseChannel();
		}

	}

	/**
	 * After pause() the channel is normally already released, so clearing the exclusion list
	 * mostly empties the queue and cancels its timers. It also forgets reported IDs, so every
	 * device is reported again on the next start.
	 */
	@Override
	void stop() {
		log.v("stop");
		synchronized (searchState) {
			pause();
			clearExclusionList();
			searchState.excludedIds.clear();
			// Drops any queued channel events, observer callbacks and include timers, so none of
			// them run after stop.
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	boolean isRunning() {
		synchronized (searchState) {
			return searchState.running;
		}
	}

	/**
	 * For example, a sensor type with device number 1234 gives "<type>: 1234".
	 */
	private static String formatDeviceName(ANTSensorType type, int deviceNumber) {
		return type + ": " + deviceNumber;
	}

	/**
	 * Devices of an unknown type are ignored entirely, RSSI included. A device is announced only
	 * when excludedIds.add returns true, which is the first time its channel ID is seen in this
	 * run.
	 */
	private void reportDevice(ChannelId channelId, Rssi rssi) {
		log.v("foundDevice", channelId, rssi);

		int deviceType = channelId.getDeviceType();
		final ANTSensorType sensorType = ANTSensorType.fromDeviceTypeCode(networkType, deviceType);

		if (sensorType == null) {
			log.d("foundDevice Found device with unknown type, ignoring it:", deviceType);
			return;
		}

		final int deviceNumber = channelId.getDeviceNumber();
		final int transmissionType = channelId.getTransmissionType();

		if (searchState.excludedIds.add(channelId)) {
			log.d("foundDevice Found device: " + sensorType + ":" + deviceNumber);
			handler.post(new Runnable() {
				@Override
				public void run() {
					getObserver().onDeviceFound(sensorType, deviceNumber, transmissionType, false, formatDeviceName(sensorType, deviceNumber));
				}
			});
		}

		Rssi.RssiMeasurementType measurementType = rssi.getMeasurementType();
		// Only dBm readings are forwarded, and one is posted for every message, not just the first
		// one.
		if (Rssi.RssiMeasurementType.DBM == measurementType) {
			final int rssiValue = rssi.getRssiValue();

			log.d("foundDevice RSSI update: " + sensorType + ":" + deviceNumber + "=" + rssiValue + "dBm");

			handler.post(new Runnable() {
				@Override
				public void run() {
					getObserver().onRssiUpdate(rssiValue, sensorType, deviceNumber, transmissionType);
				}
			});
		} else {
			log.w("foundDevice RSSI ignored as it is in an unknown measurement type");
		}
	}

	/**
	 * Sets the channel's exclusion list to size zero when a channel is held, then empties the
	 * queue and cancels every pending include timer, keeping includeTasks empty along with the
	 * queue.
	 */
	private void clearExclusionList() {
		synchronized (searchState) {
			AntChannel aChannel = searchState.channel;
			if (null != aChannel) {
				try {
					aChannel.configureInclusionExclusionList(0, true);
				} catch (RemoteException e) {
					log.e("clearExclusionList ANT Service had an error, attempting to recover:"+ e.getMessage());
					e.printStackTrace();
					onAntChannelError();
				} catch (AntCommandFailedException e) {
					handleCommandFailure(e);
				}
			}
			searchState.exclusionQueue.clear();
			while (!searchState.includeTasks.isEmpty()) {
				Runnable includeTask = searchState.includeTasks.remove(0);
				handler.removeCallbacks(includeTask);
			}
			log.d("clearExclusionList Exclusion list updated to: " + searchState.exclusionQueue);
		}
	}

	/**
	 * Updates the ANT channel exclusion list to match the contents of the excluded devices queue.
	 * 
	 */
	private void updateExclusionList() {
		// Resizes the channel's exclusion list to the queue length and writes the IDs in queue
		// order, oldest first. For example, a queue [A, B] gives size 2, with A at index 0 and B
		// at index 1.
		synchronized (searchState) {
			AntChannel aChannel = searchState.channel;
			if (null != aChannel) {
				try {
					aChannel.configureInclusionExclusionList(searchState.exclusionQueue.size(),
					true);
					int listIndex = 0;
					for (ChannelId excludedId : searchState.exclusionQueue) {
						aChannel.addIdToInclusionExclusionList(excludedId, listIndex++);
					}
					log.d("updateExclusionList Exclusion list updated to: " + searchState.exclusionQueue);
				} catch (RemoteException e) {
					log.e("updateExclusionList ANT Service had an error, attempting to recover:"+ e.getMessage());
					e.printStackTrace();
					onAntChannelError();
				} catch (AntCommandFailedException e) {
					handleCommandFailure(e);
				}
			} else {
				log.d("updateExclusionList Update exclusion list: Ignored as no channel");
			}
		}
	}

	/**
	 * Includes the longest excluded device again once its exclusion timeout is reached.
	 */
	private class IncludeDeviceRunnable implements Runnable {

		/**
		 * Posted by excludeDevice with a delay of sDeviceExclusionTimeoutMs, so it fires 12000 ms
		 * after its device was excluded unless it is cancelled first.
		 */
		@Override
		public void run() {
			log.v("IncludeDeviceRunnable Exclude timeout reached");
			includeDevice();
		}

	}

	/**
	 * Removes the oldest entry in the excluded devices queue to free up the space for it to exclude the most recent device
	 * instead. This is done to ensure that we always have channels available for searching so we can continue to find new devices.
	 */
	private void includeDevice() {
		// Removes the oldest ID, pushes the shorter list to the channel, and drops the head
		// include task so includeTasks stays aligned with the queue. When a timer fires, the head
		// task is normally that same timer. An empty queue leaves includeTasks untouched.
		log.v("includeDevice Including device that has been excluded the longest...");
		synchronized (searchState) {
			try {
				searchState.exclusionQueue.remove();
				updateExclusionList();
				if (searchState.includeTasks.size() > 0) {
					log.v("includeDevice Device included already, removing include event");
					Runnable timeOutTask = searchState.includeTasks.remove(0);
					handler.removeCallbacks(timeOutTask);
				}
			} catch (NoSuchElementException e) {
				log.v("includeDevice Queue is already empty, can't remove");
			}
		}
	}

	/**
	 * Excludes the device specified by the Channel ID (no exclusion is made if the device is already excluded).
	 */
	private void excludeDevice(ChannelId channelId) {
		// Duplicates are ignored and keep their original timer. With all 4 slots full, the oldest
		// device is re-included first; for example, a fifth device pushes out the first one, and
		// the new one is re-included 12000 ms later. Each successful offer schedules its own timer
		// and pushes the updated list.
		synchronized (searchState) {
			if (searchState.exclusionQueue.contains(channelId)) {
				log.v("excludeDevice Device already excluded: " + channelId);
			} else {
				log.v("excludeDevice Excluding device: " + channelId + "...");
				if (searchState.exclusionQueue.remainingCapacity() == 0) {
					log.v("excludeDevice Exclude list is full, removing an entry");
					// make space available if we are at capacity
					includeDevice();
				}
				if (searchState.exclusionQueue.offer(channelId)) { // if unable to add then just ignore this for now as it is a non-crucial error

					IncludeDeviceRunnable includeTask = new IncludeDeviceRunnable();
					searchState.includeTasks.add(includeTask);
					handler.postDelayed(includeTask, sDeviceExclusionTimeoutMs);

					updateExclusionList();
				}
			}
		}
	}

}
