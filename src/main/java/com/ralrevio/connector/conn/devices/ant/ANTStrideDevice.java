/*
 * Connects to an ANT+ stride-based speed and distance sensor and turns its four event streams
 * (stride count, cadence, speed and distance) into separate RSCM_Packet objects for processPacket,
 * each carrying a single field. After a successful access result, all four receivers are
 * subscribed. Cadence and speed stay silent until their first positive value, tracked in
 * seenFlags. Distance is forwarded only when positive, and stride counts are always forwarded.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.stacks.ant.ANTSettings;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;

import java.math.BigDecimal;
import java.util.EnumSet;

class ANTStrideDevice extends ANTDevice {

	@NonNull
	private final Logger logger;

	/**
	 * Latches set on the first positive cadence or speed value and never reset by this class. They
	 * are guarded by locking the seenFlags instance.
	 */
	private static class SeenFlags {
		boolean cadenceSeen = false;
		boolean speedSeen = false;
	}

	@NonNull
	private final SeenFlags seenFlags = new SeenFlags();

	public ANTStrideDevice(@NonNull Context context,
			@NonNull ANTSensorConnectionParams connectionParams,
			@NonNull BaseDevice.Observer observer) {
		super(context, connectionParams, observer);
		logger = new Logger("ANTDeviceStride:" + connectionParams.getDeviceNumber());
	}

	@Override
	@NonNull
	protected Logger L() {
		return logger;
	}

	@Override
	public void init() {
		super.init();
		registerHelper(new RSCM_Helper(getHelperObserver()));
	}

	/* *********************************************************************************************
	 * REQUEST ACCESS
	 * ********************************************************************************************/

	@Override
	protected void requestAccess(@NonNull Context context) {
		logger.d(">> PCC requestAccess AntPlusStrideSdmPcc");
		AntPlusStrideSdmPcc.requestAccess(context, getDeviceNumber(),
				ANTSettings.getSearchProximityThreshold(context), strideAccessReceiver,
				mDeviceStateChangeReceiver);
	}

	private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc> strideAccessReceiver = new AntPluginPcc.IPluginAccessResultReceiver() {

		@Override
		public void onResultReceived(AntPluginPcc result, RequestAccessResult resultCode,
				DeviceState initialDeviceState) {
			handleAccessResult((AntPlusStrideSdmPcc) result, resultCode, initialDeviceState);
		}

		// Same access flow as the other ANT devices, but a plugin result leads to four
		// subscriptions; with a null plugin none are made.
		public void handleAccessResult(AntPlusStrideSdmPcc antPlusStridePcc,
				RequestAccessResult requestAccessResult, DeviceState initialDeviceState) {

			logger.i("<< PCC onResultReceived", requestAccessResult, initialDeviceState);
			if (requestAccessResult == null) {
				logger.e("onResultReceived requestAccessResult null");
				return;
			}

			onRequestAccessResult(antPlusStridePcc, requestAccessResult, initialDeviceState);

			if (antPlusStridePcc != null) {

				//
				// Subscribe receiver for raw data from this sensor
				//
				logger.d(">> PCC subscribeStrideCountEvent");
				antPlusStridePcc.subscribeStrideCountEvent(strideCountReceiver);

				logger.d(">> PCC subscribeInstantaneousCadenceEvent");
				antPlusStridePcc.subscribeInstantaneousCadenceEvent(cadenceReceiver);

				logger.d(">> PCC subscribeInstantaneousSpeedEvent");
				antPlusStridePcc.subscribeInstantaneousSpeedEvent(speedReceiver);

				logger.d(">> PCC subscribeDistanceEvent");
				antPlusStridePcc.subscribeDistanceEvent(distanceReceiver);
			}
		}
	};

	/**
	 * Forwards every stride count event, including zero, as an accumulated step count.
	 */
	private final AntPlusStrideSdmPcc.IStrideCountReceiver strideCountReceiver = new AntPlusStrideSdmPcc.IStrideCountReceiver() {
		@Override
		public void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags,
				long cumulativeStrideCount) {

			// Steps are reported as twice the ANT+ stride count
			final long stepCount = cumulativeStrideCount * 2;

			final RSCM_Packet packet = new RSCM_Packet(System.currentTimeMillis());
			packet.setAccumulatedSteps(stepCount);

			processPacket(packet);
		}
	};

	/**
	 * Runs under the seenFlags lock, so the latch check and the packet for a value happen
	 * together.
	 */
	private final AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver cadenceReceiver = new AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver() {
		@Override
		public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags,
				BigDecimal instantaneousCadence) {

			synchronized (seenFlags) {

				// We *must* see a positive, non-zero value first
				if (BigDecimal.ZERO.compareTo(instantaneousCadence) == -1) {
					seenFlags.cadenceSeen = true;
				}

				// Once latched, later zero values are forwarded too, so a stop after motion is
				// reported.
				if (seenFlags.cadenceSeen) {
					// Cadence is reported as twice the ANT+ stride cadence
					final RSCM_Packet packet = new RSCM_Packet(System.currentTimeMillis());
					// Doubling, then intValue, truncates: a cadence of 85.7 gives 171.4 and then
					// 171.
					packet.setCadenceRpm(instantaneousCadence.multiply(new BigDecimal(2))
							.intValue());

					processPacket(packet);
				}
			}
		}
	};

	private final AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver speedReceiver = new AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver() {
		@Override
		public void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags,
				BigDecimal instantaneousSpeed) {

			synchronized (seenFlags) {

				// We *must* see a positive, non-zero value first
				if (BigDecimal.ZERO.compareTo(instantaneousSpeed) == -1) {
					seenFlags.speedSeen = true;
				}

				if (seenFlags.speedSeen) {

					final RSCM_Packet packet = new RSCM_Packet(System.currentTimeMillis());
					// Passed through unscaled as a double.
					packet.setSpeedMps(instantaneousSpeed.doubleValue());

					processPacket(packet);
				}
			}
		}
	};

	private final AntPlusStrideSdmPcc.IDistanceReceiver distanceReceiver = new AntPlusStrideSdmPcc.IDistanceReceiver() {
		@Override
		public void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags,
				BigDecimal cumulativeDistance) {

			// Only positive, non-zero distances are reported
			if (BigDecimal.ZERO.compareTo(cumulativeDistance) == -1) {

				final RSCM_Packet packet = new RSCM_Packet(System.currentTimeMillis());
				// Scaled to tenths of a metre and truncated: 12.34 gives 123.4 and then 123.
				packet.setTotalDistance_1_10m(cumulativeDistance.multiply(new BigDecimal(10))
						.longValue());

				processPacket(packet);
			}
		}
	};

}
