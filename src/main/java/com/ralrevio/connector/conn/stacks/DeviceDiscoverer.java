package com.ralrevio.connector.conn.stacks;

import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.common.threading.Poller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Device discovery.
 * <p>
 * Subclass should:
 * <ul>
 * <li>Override {@link #start}
 * <li>Call {@link #notifyDeviceDiscovered}
 * </ul>
 */
public abstract class DeviceDiscoverer {

	private final static Logger log = new Logger("DeviceDiscoverer");

	/**
	 * Keeps track of discovered and lost devices and of the listener to notify.
	 */
	private class DiscoveryState {

		Set<ConnectionParams> discovered = new HashSet<>();

		Set<ConnectionParams> lost = new HashSet<>();

		private DiscoveryListener listener;
	}

	/**
	 * Guards both sets and the listener. Posted callbacks take it too, so they check the listener
	 * current when they run.
	 */
	private final DiscoveryState discoveryState = new DiscoveryState();

	private final Handler handler = new Handler();

	/**
	 * Used to check whether each discovered device was seen recently.
	 */
	private final Poller lostDevicePoller;

	/**
	 * Maximum acceptable time since last RSSI result - anything older will be reported as device lost.
	 */
	private final long maxRssiAgeMs;

	/**
	 * For restarting discovery in order to get a fresh RSSI reading.
	 */
	private final Poller restartPoller;

	protected DeviceDiscoverer(int lostDevicePollPeriodMs, long maxDiscoveredDeviceRssiAgeMs,
			int discoveryRestartPeriodMs) {
		lostDevicePoller = new Poller(lostDevicePollPeriodMs) {
			@Override
			protected void onPoll() {
				pruneStaleDevices();
			}
		};

		restartPoller = new Poller(discoveryRestartPeriodMs) {
			@Override
			protected void onPoll() {
				restartDiscovery();
			}
		};

		maxRssiAgeMs = maxDiscoveredDeviceRssiAgeMs;
	}

	/**
	 * Removes discovered devices whose last RSSI measurement is too old.
	 */
	private void pruneStaleDevices() {
		// Guards against a late tick after cancel; nothing is pruned then.
		if (!isDiscovering()) {
			log.e("onLostDevicePoll unexpected poll while NOT discovering");
			return;
		}

		List<ConnectionParams> removedDevices = null;

		for (ConnectionParams discoveredParams : getDiscoveredConnectionParams()) {

			// An age equal to maxRssiAgeMs already counts as stale.
			if (discoveredParams.getRssiMeasurement().getAgeMs() >= maxRssiAgeMs) {
				log.d("Found stale device to remove: " + discoveredParams);

				if (removedDevices == null) {
					removedDevices = new ArrayList<>();
				}

				removedDevices.add(discoveredParams);
			}
		}

		if (removedDevices != null && removedDevices.size() > 0) {
			removeDiscoveredParams(removedDevices);
		}
	}

	/**
	 * Restart the discovery process.
	 */
	private void restartDiscovery() {
		// Calls the subclass hooks directly, not startDiscovery, so the listener and both sets
		// survive and the result code is ignored.
		cancel();
		start();
	}

	/**
	 * Free any underlying resources.
	 */
	public abstract void destroy();

	/**
	 * Removes the given devices from the discovered set and reports each of them as lost.
	 * 
	 * @param paramsToRemove
	 */
	protected void removeDiscoveredParams(List<ConnectionParams> paramsToRemove) {
		log.v("removeDiscoveredParams");

		synchronized (discoveryState) {
			for (ConnectionParams params : paramsToRemove) {

				// Loss is reported even if the device was not in discovered;
				// notifyDiscoveredDeviceLost drops repeats through the lost set.
				if (discoveryState.discovered.remove(params)) {
					log.i("removeDiscoveredParams discovered device lost", params);
				} else {
					log.d("Could not find requested device to remove " + params);
				}

				notifyDiscoveredDeviceLost(params);
			}
		}
	}

	public abstract boolean isDiscovering();

	/**
	 * Takes the instance lock and then discoveryState, the same order as cancelDiscovery.
	 */
	public synchronized DiscoveryResult.DiscoveryResultCode startDiscovery(DiscoveryListener listener) {
		log.v("startDiscovery");

		synchronized (discoveryState) {
			if (isDiscovering()) {
				return DiscoveryResult.DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
			}

			discoveryState.listener = listener;
			// Both sets are cleared so a new session reports every device again.
			discoveryState.discovered.clear();
			discoveryState.lost.clear();

			DiscoveryResult.DiscoveryResultCode res = start();

			// The pollers run only after a successful start.
			if (DiscoveryResult.DiscoveryResultCode.SUCCESS == res) {
				log.v("Starting Lost Device Poller");
				lostDevicePoller.start();

				log.v("Starting Discovery Restart Poller");
				restartPoller.start();
			} else {
				log.d("Not starting Lost Device Poller as discovery result code = " + res);
			}

			return res;
		}

	}

	protected abstract DiscoveryResult.DiscoveryResultCode start();

	public synchronized void cancelDiscovery() {
		// Pollers stop first, so a restart tick cannot reopen discovery after cancel.
		restartPoller.stop();
		lostDevicePoller.stop();

		cancel();

		synchronized (discoveryState) {
			discoveryState.listener = null;
			// Clearing the listener and pending callbacks drops queued notifications. The sets are
			// kept until the next startDiscovery.
			handler.removeCallbacksAndMessages(null);
		}

	}

	protected abstract void cancel();

	public Set<ConnectionParams> getDiscoveredConnectionParams() {
		synchronized (discoveryState) {
			return new HashSet<>(discoveryState.discovered);
		}
	}

	protected Set<ConnectionParams> getLostConnectionParams() {
		synchronized (discoveryState) {
			return new HashSet<>(discoveryState.lost);
		}
	}

	/**
	 * Call for each discovered device. <br>
	 * Calls the listener's onDeviceDiscovered callback once per device.
	 * <p>
	 * If a discovered device was previously lost then it is un-marked as lost. Allows lost devices to be rediscovered.
	 * 
	 * @param connectionParams
	 */
	protected void notifyDeviceDiscovered(final ConnectionParams connectionParams) {
		if (connectionParams == null) {
			throw new IllegalArgumentException();
		}

		synchronized (discoveryState) {
			// Leaving lost lets a later loss be reported again.
			if (discoveryState.lost.contains(connectionParams)) {
				log.i("Lost device found again " + connectionParams);
				discoveryState.lost.remove(connectionParams);
			}

			// The callback fires only on first add. A device removed by removeDiscoveredParams is
			// reported anew. One marked lost only through notifyDiscoveredDeviceLost stays in
			// discovered and is not.
			if (!discoveryState.discovered.add(connectionParams)) {
				// For an existing device, update the RSSI of the existing record.
				int rssi = connectionParams.getRssiMeasurement().getRssi();

				// The set keeps the first instance, and the copy holds the same references, so
				// setRssi changes the stored record.
				for (ConnectionParams discovered : getDiscoveredConnectionParams()) {
					if (discovered.equals(connectionParams)) {
						// Update unless the new record has no RSSI (0) while the existing one has.
						if (0 == discovered.getRssiMeasurement().getRssi() || 0 != rssi) {
							discovered.setRssi(rssi);
						}

						break;
					}
				}

			} else {
				log.i("Discovered device: " + connectionParams);

				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (discoveryState) {
							if (null != discoveryState.listener) {
								discoveryState.listener.onDeviceDiscovered(connectionParams);
							}
						}
					}
				});
			}
		}
	}

	protected void notifyDiscoveredDeviceRssiChanged(final ConnectionParams connectionParams) {
		// Read now, so the callback carries this value even if the record changes before it runs.
		final int rssi = connectionParams.getRssiMeasurement().getRssi();

		if (0 == rssi) {
			// An RSSI of 0 means no value, so it is not reported
			log.d("Not reporting RSSI update with no value");
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (discoveryState) {
					if (null != discoveryState.listener) {
						discoveryState.listener.onDiscoveredDeviceRssiChanged(connectionParams, rssi);
					}
				}
			}
		});
	}

	/**
	 * Call if the underlying stack reports a device has been lost. <br/>
	 * Calls the listener's onDiscoveredDeviceLost callback once per device.
	 * 
	 * @param connectionParams
	 */
	protected void notifyDiscoveredDeviceLost(final ConnectionParams connectionParams) {
		synchronized (discoveryState) {
			/* set.add() returns true if the element was not already present */
			if (discoveryState.lost.add(connectionParams)) {
				log.i("Lost device " + connectionParams);

				// The device stays in discovered here; only removeDiscoveredParams takes it out.
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (discoveryState) {
							if (null != discoveryState.listener) {
								discoveryState.listener.onDiscoveredDeviceLost(connectionParams);
							}
						}
					}
				});
			}
		}
	}
}
