/*
 * Simulates a stack with no real hardware, so it always reports ready and enabled. While discovery
 * runs, a Poller repeatedly announces seven fixed simulated connection params to one listener.
 * DiscoveryHolder both stores that listener and serves as the lock shared by startDiscovery,
 * stopDiscovery and each poll; a non-null listener marks discovery as started. Connections still
 * go through the inherited ConnectionManager.
 */
package com.ralrevio.connector.conn.stacks;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.common.threading.Poller;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SIMStack extends Stack {

	private static final Logger LOG2 = new Logger("TestStack");

	/**
	 * Each poll re-announces all seven params, so the listener gets the same devices again on
	 * every poll and must tolerate duplicates.
	 */
	private final Poller poller = new Poller(1000) {

		@Override
		protected void onPoll() {
			notifyDiscoveredDevices();
		}
	};

	private final ConnectionParams heartRateParams = new SIMConnectionParams(
			SensorType.HEARTRATE, ProductType.GENERIC_HEARTRATE, "HRM-1");

	private final ConnectionParams displayParams = new SIMConnectionParams(
			SensorType.DISPLAY, ProductType.WAHOO_RFLKT_PLUS,
			"RFLKT-PLUS-1");

	private final ConnectionParams bikePowerParams = new SIMConnectionParams(
			SensorType.BIKE_POWER, ProductType.GENERIC_BIKE_POWER, "PWR-1");

	private final ConnectionParams footpodParams = new SIMConnectionParams(
			SensorType.FOOTPOD, ProductType.GENERIC_FOOTPOD, "FOOTPOD-1");

	/**
	 * Two speed-cadence params with different product types, and two BIKE_POWER params told apart
	 * only by name, give the listener several devices of one sensor type.
	 */
	private final ConnectionParams rpmParams = new SIMConnectionParams(
			SensorType.BIKE_SPEED_CADENCE, ProductType.WAHOO_RPM, "RPM-1");

	private final ConnectionParams blueSpeedCadenceParams = new SIMConnectionParams(
			SensorType.BIKE_SPEED_CADENCE, ProductType.WAHOO_BLUESC, "BLUE-SC-1");
	
	private final ConnectionParams bikePowerSpeedCadenceParams = new SIMConnectionParams(
			SensorType.BIKE_POWER, ProductType.GENERIC_BIKE_POWER, "PWR-SPD-CAD-1");

	private static class DiscoveryHolder {
		DiscoveryListener listener;
	}

	private final DiscoveryHolder discoveryHolder;

	public SIMStack(Context context, Observer observer) {
		super(context, observer);
		discoveryHolder = new DiscoveryHolder();
	}

	private void notifyDiscoveredDevices() {
		synchronized (discoveryHolder) {
			discoveryHolder.listener.onDeviceDiscovered(heartRateParams);
			discoveryHolder.listener.onDeviceDiscovered(displayParams);
			discoveryHolder.listener.onDeviceDiscovered(footpodParams);
			discoveryHolder.listener.onDeviceDiscovered(rpmParams);
			discoveryHolder.listener.onDeviceDiscovered(blueSpeedCadenceParams);
			discoveryHolder.listener.onDeviceDiscovered(bikePowerParams);
			discoveryHolder.listener.onDeviceDiscovered(bikePowerSpeedCadenceParams);
		}
	}

	@Override
	public DiscoveryResultCode startDiscovery(DiscoveryListener listener) {
		synchronized (discoveryHolder) {
			// Only the first caller is accepted. Any later call gets
			// DISCOVERY_ALREADY_IN_PROGRESS, even with the same listener, until stopDiscovery
			// clears the field.
			if (discoveryHolder.listener == null) {
				discoveryHolder.listener = listener;
				poller.start();
				return DiscoveryResultCode.SUCCESS;
			} else {
				return DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
			}
		}
	}

	@Override
	public void stopDiscovery() {
		synchronized (discoveryHolder) {
			// The listener is cleared and the poller stopped under one lock, so a later
			// startDiscovery can succeed.
			discoveryHolder.listener = null;
			poller.stop();
		}
	}

	@Override
	public void destroy() {
		// Teardown only stops discovery; shutdown in the base class has already dropped the
		// connections.
		stopDiscovery();
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public NetworkType getNetworkType() {
		return NetworkType.SIM;
	}

	@Override
	public HardwareConnectorState getHardwareState() {
		return HardwareConnectorState.HARDWARE_READY;
	}

	@Override
	public boolean isDiscovering() {
		return poller.isPolling();
	}

	@Override
	public Set<ConnectionParams> getDiscoveredConnectionParams() {
		// Follows the poller rather than the listener field. It returns a new set on each call,
		// holding all seven params while polling and empty otherwise.
		if (isDiscovering()) {
			final ConnectionParams[] cps = new ConnectionParams[] { 
					heartRateParams, footpodParams, rpmParams, blueSpeedCadenceParams, bikePowerSpeedCadenceParams,
					bikePowerParams, displayParams };
			
			return new HashSet<ConnectionParams>( Arrays.asList(cps) );
		} else {
			return new HashSet<ConnectionParams>();
		}
	}
}
