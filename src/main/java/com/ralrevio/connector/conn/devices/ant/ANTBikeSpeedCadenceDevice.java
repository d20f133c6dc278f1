/*
 * Connects to an ANT+ bike speed sensor, a cadence sensor, or both halves of a combined
 * speed-and-cadence sensor, and turns their raw readings into CSCM_Packet objects passed to
 * processPacket. requestAccess starts the plugin searches that the two flags select. When both
 * flags are on, the cadence search waits until the speed access result has arrived, and
 * pendingAccess carries the device number between the two steps under one lock. Each access
 * receiver reports its result through onRequestAccessResult and then subscribes a data receiver,
 * whose callbacks convert event times to 1/1024 s units.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.stacks.ant.ANTSettings;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;

import java.math.BigDecimal;
import java.util.EnumSet;

abstract class ANTBikeSpeedCadenceDevice extends ANTDevice {

	@NonNull
	private static final AntPluginPcc.IDeviceStateChangeReceiver noopDeviceStateReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {
		@Override
		public void onDeviceStateChange(DeviceState newDeviceState) {
		}
	};

	/**
	 * Holds the device number whose cadence request must follow a successful speed access; -1
	 * means nothing is pending. Reads and writes lock on the pendingAccess instance.
	 */
	private class PendingAccess {
		int deviceNumber = -1;
	}

	@NonNull
	private final PendingAccess pendingAccess = new PendingAccess();

	private final boolean speedEnabled;

	private final boolean cadenceEnabled;

	protected ANTBikeSpeedCadenceDevice(@NonNull Context context,
			@NonNull ANTSensorConnectionParams connectionParams,
			@NonNull BaseDevice.Observer observer, boolean speedEnabled, boolean cadenceEnabled) {
		super(context, connectionParams, observer);
		this.speedEnabled = speedEnabled;
		this.cadenceEnabled = cadenceEnabled;
	}

	@Override
	public void init() {
		super.init();
		registerHelper(new CSCM_Helper(getHelperObserver()));
	}


    /* *********************************************************************************************
     * REQUEST ACCESS
     * ********************************************************************************************/

	@Override
	protected void requestAccess(@NonNull Context context) {
		// True only when both flags are set. The speed request then asks the plugin for a combined
		// sensor, and the cadence request is deferred.
		final boolean subscribeToCadenceData = speedEnabled && cadenceEnabled;
		final int deviceNumber = getDeviceNumber();
		synchronized (pendingAccess) {
			// Clears any earlier pending number, so a speed-only or cadence-only request never
			// triggers a later cadence request.
			pendingAccess.deviceNumber = -1;
			if (speedEnabled) {
				final int searchProximityThreshold = ANTSettings
						.getSearchProximityThreshold(context);
				L().i(">> PCC requestAccess AntPlusBikeSpeedDistancePcc");
				AntPlusBikeSpeedDistancePcc.requestAccess(context, deviceNumber,
						searchProximityThreshold,
						subscribeToCadenceData, speedAccessReceiver, mDeviceStateChangeReceiver);
			}
			if (subscribeToCadenceData) {
				// Stored while still holding the lock. speedAccessReceiver takes the same lock, so
				// a result delivered on another thread cannot read the field before it is set.
				pendingAccess.deviceNumber = deviceNumber;
			} else {
				// Cadence-only path: requested at once, with the combined flag false and the
				// shared state receiver.
				if (cadenceEnabled) {
					final int searchProximityThreshold = ANTSettings
							.getSearchProximityThreshold(context);
					L().i(">> PCC requestAccess AntPlusBikeCadencePcc");
					AntPlusBikeCadencePcc.requestAccess(context, deviceNumber,
							searchProximityThreshold, false, cadenceAccessReceiver,
							mDeviceStateChangeReceiver);
				}
			}
		}
	}

	/**
	 * Handles the speed access result. It forwards the result to onRequestAccessResult and
	 * subscribes raw speed data. If a combined request left a device number pending, it starts the
	 * cadence request for that same number.
	 */
	final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> speedAccessReceiver = new AntPluginPcc.IPluginAccessResultReceiver() {


		@Override
		public void onResultReceived(AntPluginPcc result, RequestAccessResult resultCode,
				DeviceState initialDeviceState) {
			handleAccessResult((AntPlusBikeSpeedDistancePcc) result, resultCode, initialDeviceState);
		}

		public void handleAccessResult(AntPlusBikeSpeedDistancePcc antPlusBikeSpeedPcc,
				RequestAccessResult requestAccessResult, DeviceState initialDeviceState) {

			L().i("<< PCC onResultReceived", requestAccessResult, initialDeviceState);
			// A null result code ends handling before onRequestAccessResult and leaves
			// pendingAccess as it is.
			if (requestAccessResult == null) {
				L().e("onResultReceived requestAccessResult null");
				return;
			}

			onRequestAccessResult(antPlusBikeSpeedPcc, requestAccessResult, initialDeviceState);

			synchronized (pendingAccess) {
				if (antPlusBikeSpeedPcc != null) {

					//
					// Subscribe receiver for raw data from this sensor
					//
					L().d(">> PCC subscribeRawSpeedAndDistanceDataEvent");
					antPlusBikeSpeedPcc.subscribeRawSpeedAndDistanceDataEvent(speedDataReceiver);

					final int pendingDeviceNumber = pendingAccess.deviceNumber;
					if (pendingDeviceNumber != -1) {
						L().i("onResultReceived pendingAccessDeviceNumber found",
								pendingDeviceNumber);
						//
						// Request the cadence component of the BikeSpeedCadence sensor.
						//
						Context context = getContext();
						final int searchProximityThreshold = ANTSettings
								.getSearchProximityThreshold(context);
						L().i(">> PCC requestAccess AntPlusBikeCadencePcc");
						// The true flag asks for the cadence half of the combined sensor already
						// opened for speed.
						AntPlusBikeCadencePcc.requestAccess(context, pendingDeviceNumber,
								searchProximityThreshold, true,
								cadenceAccessReceiver, noopDeviceStateReceiver);
					}

				} else {
					// With no speed plugin, the pending cadence request is dropped, since the
					// number is cleared just below.
					L().e("onResultReceived antPlusBikeSpeedPcc null");
				}
				// This sensor is no longer pending access. Clear accordingly
				pendingAccess.deviceNumber = -1;
			}
		}
	};

	/**
	 * Builds a wheel-only packet: the cadence arguments are null, and the cumulative wheel
	 * revolutions and last event time fill the last two. Example: a last event at 2.5 s becomes
	 * 2560.
	 */
	private final AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver speedDataReceiver = new AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver() {
		@Override
		public void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags,
				BigDecimal timestampOfLastEvent, long cumulativeRevolutions) {

			// Readings without an event time are dropped.
			if (timestampOfLastEvent == null) {
				return;
			}
			final int eventTime1024 = ANTComponentMapper.toEventTime1024(timestampOfLastEvent);
			final long now = System.currentTimeMillis();
			final CSCM_Packet packet = new CSCM_Packet(now, null, null,
					cumulativeRevolutions, eventTime1024);

			processPacket(packet);
		}
	};

	/**
	 * Handles the cadence access result the same way as the speed one, minus the pending-request
	 * step, and subscribes raw cadence data when a plugin is returned.
	 */
	private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> cadenceAccessReceiver = new AntPluginPcc.IPluginAccessResultReceiver() {


		@Override
		public void onResultReceived(AntPluginPcc result, RequestAccessResult resultCode,
				DeviceState initialDeviceState) {
			handleAccessResult((AntPlusBikeCadencePcc) result, resultCode, initialDeviceState);
		}

		public void handleAccessResult(AntPlusBikeCadencePcc antPlusBikeCadencePcc,
				RequestAccessResult requestAccessResult, DeviceState initialDeviceState) {
			L().i("<< PCC onResultReceived", requestAccessResult, initialDeviceState);
			if (requestAccessResult == null) {
				L().e("onResultReceived requestAccessResult null");
				return;
			}

			onRequestAccessResult(antPlusBikeCadencePcc, requestAccessResult, initialDeviceState);

			if (antPlusBikeCadencePcc != null) {
				//
				// Subscribe receiver for raw data from this cadence sensor
				//
				L().d(">> PCC subscribeRawCadenceDataEvent");
				antPlusBikeCadencePcc.subscribeRawCadenceDataEvent(cadenceDataReceiver);

			} else {
				L().e("onResultReceived antPlusBikeCadencePcc null");
			}
		}
	};

	/**
	 * Builds a crank-only packet: the revolution count, cast to int, and the event time in 1/1024
	 * s fill the second and third arguments, and the wheel arguments are null.
	 */
	private final AntPlusBikeCadencePcc.IRawCadenceDataReceiver cadenceDataReceiver = new AntPlusBikeCadencePcc.IRawCadenceDataReceiver() {
		@Override
		public void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags,
				BigDecimal timestampOfLastCadenceEvent, long cumulativeRevolutions) {

			if (timestampOfLastCadenceEvent == null) {
				return;
			}
			final int totalRevolutions = (int) cumulativeRevolutions;
			final int cadenceEventTime1024 = ANTComponentMapper.toEventTime1024(timestampOfLastCadenceEvent);

			final CSCM_Packet packet = new CSCM_Packet(System.currentTimeMillis(), totalRevolutions, cadenceEventTime1024, null, null);

			processPacket(packet);
		}
	};

}
