/*
 * Connects to an ANT+ heart rate monitor through the plugin and turns each heart rate reading into
 * an HRM_Packet for processPacket. init registers an HRM_Helper built on the helper observer.
 * requestAccess starts the search with the configured proximity threshold and the shared device
 * state receiver. heartRateAccessReceiver then reports the result and subscribes
 * heartRateDataReceiver, which builds the packets.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.stacks.ant.ANTSettings;
import com.ralrevio.connector.packets.hrm.HRM_Packet;

import java.math.BigDecimal;
import java.util.EnumSet;

class ANTHeartRateDevice extends ANTDevice {

	/**
	 * Per-instance logger tagged with the device number, and also returned by L, so every message
	 * for this device carries the same tag.
	 */
	@NonNull
	private final Logger logger;

	public ANTHeartRateDevice(@NonNull Context context,
			@NonNull ANTSensorConnectionParams connectionParams,
			@NonNull BaseDevice.Observer observer) {
		super(context, connectionParams, observer);
		logger = new Logger("ANTDeviceHeartrate:" + connectionParams.getDeviceNumber());
	}

    @Override
    @NonNull
    protected Logger L() {
        return logger;
    }

	@Override
	public void init() {
		super.init();
		registerHelper(new HRM_Helper(getHelperObserver()));
	}

    /* *********************************************************************************************
     * REQUEST ACCESS
     * ********************************************************************************************/

	@Override
	protected void requestAccess(@NonNull Context context) {
		logger.d(">> PCC requestAccess AntPlusHeartRatePcc");
		AntPlusHeartRatePcc.requestAccess(context, getDeviceNumber(),
				ANTSettings.getSearchProximityThreshold(context), heartRateAccessReceiver,
				mDeviceStateChangeReceiver);
	}

	/**
	 * A null result code stops handling before onRequestAccessResult. A null plugin with a valid
	 * code is reported but gets no data subscription, and nothing is logged for it.
	 */
	private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> heartRateAccessReceiver = new AntPluginPcc.IPluginAccessResultReceiver() {

		@Override
		public void onResultReceived(AntPluginPcc result, RequestAccessResult resultCode,
				DeviceState initialDeviceState) {
			handleAccessResult((AntPlusHeartRatePcc) result, resultCode, initialDeviceState);
		}

		public void handleAccessResult(AntPlusHeartRatePcc antPlusHeartRatePcc,
				RequestAccessResult requestAccessResult, DeviceState initialDeviceState) {

			logger.i("<< PCC onResultReceived", requestAccessResult, initialDeviceState);
			if (requestAccessResult == null) {
				logger.e("onResultReceived requestAccessResult null");
				return;
			}

			onRequestAccessResult(antPlusHeartRatePcc, requestAccessResult, initialDeviceState);

			if (antPlusHeartRatePcc != null) {
				//
				// Subscribe receiver for heart rate data from this sensor
				//
				logger.d(">> PCC subscribeHeartRateDataEvent");
				antPlusHeartRatePcc.subscribeHeartRateDataEvent(heartRateDataReceiver);
			}
		}
	};

	/**
	 * Only the computed heart rate is kept. The beat count, beat event time and plugin timestamp
	 * are ignored, and the packet is stamped with the wall clock time of arrival.
	 */
	private final AntPlusHeartRatePcc.IHeartRateDataReceiver heartRateDataReceiver = new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
		@Override
		public void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags,
				int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime,
				AntPlusHeartRatePcc.DataState dataState) {

			// Readings flagged ZERO_DETECTED are dropped, so no packet is produced for them.
			if (AntPlusHeartRatePcc.DataState.ZERO_DETECTED == dataState) {
				return;
			}

			final HRM_Packet packet = new HRM_Packet(computedHeartRate, System.currentTimeMillis());

			processPacket(packet);
		}
	};
}
