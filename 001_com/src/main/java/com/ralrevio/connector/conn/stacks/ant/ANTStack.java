/*
 * Implements the ANT network stack. It decides whether ANT is usable by combining ANTChecker's
 * support status with a channel count from the channel-provider broadcast, and it delegates
 * discovery to an AntDeviceDiscoverer. The enabled flag and the channel count live in one static
 * AntState that every instance shares and that reads and writes lock on. A service connection, a
 * channel broadcast or a failed bind each lead to updateEnabledState, which notifies the observer
 * only when the flag flips.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dsi.ant.AntService;
import com.dsi.ant.plugins.utility.log.LogAnt;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.DeviceDiscoverer;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.conn.stacks.ant.discovery.AntDeviceDiscoverer;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.connector.util.ant.ANTChecker;

import java.util.Set;

public class ANTStack extends Stack {

	private static final Logger LOG3 = new Logger("ANTStack");

	public static final int ANT_STATE_NOTIFIER_CONTROL_ID_MULTI_DEVICE_SEARCH = 0;

	/**
	 * Shared across instances. enabled starts false, so getHardwareState reports not enabled until
	 * updateEnabledState first sets it.
	 */
	private static class AntState {
		int availableChannels;

		boolean enabled;

		public AntState() {
			this.availableChannels = 0;
		}
	}

	private static final AntState antState = new AntState();

	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (antState) {
				LOG3.v("ANT Service connected");
				onAntServiceConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only logs; the enabled flag keeps its last value until a later broadcast or
			// re-check.
			LOG3.v("ANT Service disconnected (crashed)");
		}
	};

	private void onAntServiceConnected() {
		updateEnabledState();
	}

	private final BroadcastReceiver channelReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (antState) {
				if ("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED".equals(intent.getAction())) {
					// A missing extra reads as 0 channels, which by itself leaves ANT disabled
					// unless discovery or a connection is active.
					int numChannelsAvailable = intent.getIntExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", 0);
					boolean areNewChannelsAvailable = intent.getBooleanExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NEW_CHANNELS_AVAILABLE", false);

					// If legacy interface is in use
					boolean isLegacyInUse = intent.getBooleanExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_LEGACY_INTERFACE_IN_USE", false);

					onChannelProviderStateChanged(numChannelsAvailable, areNewChannelsAvailable, isLegacyInUse);
				}
			}
		}
	};

	private void onChannelProviderStateChanged(int numChannelsAvailable, boolean areNewChannelsAvailable, boolean isLegacyInUse) {
		synchronized (antState) {
			ANTStack.antState.availableChannels = numChannelsAvailable;
			updateEnabledState();
		}
	}

	/**
	 * The ANT state and this hardware state depend on the actual state of the ANT hardware/service.
	 */
	private void updateEnabledState() {
		synchronized (antState) {
			boolean newEnabled = false;
			boolean wasEnabled = antState.enabled;

			ANTChecker.ANTStatus status = ANTChecker.checkStatus(mContext);
			if (ANTChecker.ANTStatus.SUPPORTED == status) {
				
				// A channel count of 0 does not disable the stack while a search or a connection
				// is active. Example: availableChannels 0, not discovering, 2 connections gives
				// enabled true; with 0 connections it gives false.
				if (antState.availableChannels > 0 || isDiscovering() || getSensorConnections().size() > 0) {
					newEnabled = true;
				} else {
					LOG3.d("Not enabled as no free channels");
				}
				
			} else {
				LOG3.v("Not enabled as " + status);
			}

			antState.enabled = newEnabled;

			// The observer is told only on a change, so repeated broadcasts with the same outcome
			// cause no callback. The state passed is recomputed and so follows the flag just set.
			if (wasEnabled != antState.enabled) {
				mObserver.onHardwareStateChanged(ANTStack.this, getHardwareState());
			}
		}
	}

	private final DeviceDiscoverer deviceDiscoverer;

	public ANTStack(Context context, Observer observer) {
		super(context, observer);

		LogAnt.setDebugLevel(LogAnt.DebugLevel.NONE, context);

		// Assigned before the receiver and the service bind below, because their callbacks reach
		// updateEnabledState, which calls isDiscovering on this discoverer.
		deviceDiscoverer = new AntDeviceDiscoverer(context);

		mContext.registerReceiver(channelReceiver, new IntentFilter("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED"));

		try {
			if (AntService.bindService(context, serviceConnection)) {
				LOG3.v("ANT service bind request succeeded");
			} else {
				LOG3.e("ANT service bind failed gracefully");
			}
		} catch (Exception e) {
			LOG3.e("ANT service bind failed", e.getMessage());
			// When binding throws, one channel is assumed, so updateEnabledState can enable ANT
			// whenever ANTChecker reports SUPPORTED.
			antState.availableChannels = 1;
			updateEnabledState();
		}
	}

	@Override
	public DiscoveryResultCode startDiscovery(DiscoveryListener listener) {
		DiscoveryResultCode result = DiscoveryResultCode.FAILED;

		HardwareConnectorState state = getHardwareState();

		LOG3.de(state.ready(), "startDiscovery", state);

		// Only HARDWARE_READY reaches the discoverer; any other state keeps FAILED as the result.
		switch (state) {
		case HARDWARE_NOT_SUPPORTED:
			result = DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
			break;
		case HARDWARE_NOT_ENABLED:
			result = DiscoveryResultCode.HARDWARE_NOT_ENABLED;
			break;
		case HARDWARE_READY:
			result = deviceDiscoverer.startDiscovery(listener);
			break;
		default:
			break;
		}

		return result;
	}

	@Override
	public NetworkType getNetworkType() {
		return NetworkType.ANT;
	}

	@Override
	public HardwareConnectorState getHardwareState() {
		HardwareConnectorState result = HardwareConnectorState.HARDWARE_NOT_SUPPORTED;

		synchronized (antState) {
			// Support is re-checked on every call, so a NOT_SUPPORTED or MISSING_SERVICES status
			// overrides the cached flag. A status matching no case keeps HARDWARE_NOT_SUPPORTED.
			switch (ANTChecker.checkStatus(mContext)) {
			case NOT_SUPPORTED:
				result = HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
				break;
			case MISSING_SERVICES:
				result = HardwareConnectorState.HARDWARE_NOT_ENABLED;
				break;
			case SUPPORTED:
				if (antState.enabled) {
					result = HardwareConnectorState.HARDWARE_READY;
				} else {
					result = HardwareConnectorState.HARDWARE_NOT_ENABLED;
				}
				break;
			}
		}

		return result;
	}

	@Override
	public void stopDiscovery() {
		deviceDiscoverer.cancelDiscovery();
	}

	@Override
	public boolean isEnabled() {
		synchronized (antState) {
			return antState.enabled;
		}
	}

	@Override
	public boolean isDiscovering() {
		return deviceDiscoverer.isDiscovering();
	}
	
	@Override
	public Set<ConnectionParams> getDiscoveredConnectionParams() {
		return deviceDiscoverer.getDiscoveredConnectionParams();
	}

	@Override
	protected void destroy() {

		deviceDiscoverer.destroy();

		// IllegalArgumentException is caught so that a second destroy does not throw.
		try {
			mContext.unregisterReceiver(channelReceiver);
		}
		catch (IllegalArgumentException e) {
			// Ignore, already unregistered
		}

		// Unbinding under the same lock keeps it from overlapping the state update in
		// onServiceConnected.
		synchronized (antState) {
			try {
				mContext.unbindService(serviceConnection);
			}
			catch (IllegalArgumentException e) {
				// Ignore, already unbound
			}
		}
	}

}
