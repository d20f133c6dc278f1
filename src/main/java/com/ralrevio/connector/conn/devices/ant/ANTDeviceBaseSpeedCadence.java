/*
 * Connects ANT+ bike speed, cadence, or combined speed/cadence sensors through the ANT+ plugin
 * PCCs and turns their raw data into CSCM packets. init registers a CSCM_Helper. requestAccess
 * asks for the speed PCC, the cadence PCC, or both. For a combo sensor, the cadence request waits
 * until the speed access result arrives, and the device number it needs is carried in
 * pendingAccessDeviceNumber under a lock. The raw data receivers convert periods given in seconds
 * into 1/1024 s ticks and pass wheel-only or crank-only packets to processPacket.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;

import java.math.BigDecimal;
import java.util.EnumSet;

abstract class ANTDeviceBaseSpeedCadence extends ANTDevice {
	
	/**
	 * Holds the device number of a deferred cadence request; -1 means nothing is pending. All
	 * reads and writes happen inside synchronized (mustLock).
	 */
	private class MustLock {
		int pendingAccessDeviceNumber = -1;
	}
	
	@NonNull
	private final MustLock mustLock = new MustLock();

	/**
	 * No-op receiver passed with the combo's deferred cadence request, so state changes are
	 * reported only through the receiver given with the speed request.
	 */
	@NonNull
	private static final AntPluginPcc.IDeviceStateChangeReceiver DEVICE_STATE_CHANGE_RCVER_STUB = new AntPluginPcc.IDeviceStateChangeReceiver() {
		public void onDeviceStateChange(final DeviceState newDeviceState) {
		}
	};
	
	private final boolean mHasSpeed;
	private final boolean mHasCadence;
	
	protected ANTDeviceBaseSpeedCadence(@NonNull Context context, @NonNull ANTSensorConnectionParams antScanResult, @NonNull BaseDevice.Observer deviceObserver, boolean hasSpeed, boolean hasCadence) {
		super(context, antScanResult, deviceObserver);
		
		mHasSpeed = hasSpeed;
		mHasCadence = hasCadence;
	}

	@Override
	public void init() {
		// Runs the parent's init before registering the CSCM_Helper.
		super.init();
    	CSCM_Helper cscmHelper = new CSCM_Helper(getHelperObserver());
        registerHelper(cscmHelper);
	}
	
	@Override
	protected void requestAccess(@NonNull Context context) {
		// Speed and cadence both true: speed is requested with isCombo true and cadence is
		// deferred. Cadence only: cadence is requested at once with false. Speed only: only the
		// speed PCC is requested.
		boolean isCombo = mHasSpeed && mHasCadence;
		final int deviceNumber = getDeviceNumber();
		
		synchronized (mustLock) {
			// Clears any pending number left from an earlier call so that a later speed result
			// cannot start an unintended cadence request.
			mustLock.pendingAccessDeviceNumber = -1;
			
        	if (mHasSpeed) {
            	L().i(">> PCC requestAccess AntPlusBikeSpeedDistancePcc");
            	AntPlusBikeSpeedDistancePcc.requestAccess(context, deviceNumber, 0, isCombo, mSpeedPluginAccessResultReceiver, mDeviceStateChangeReceiver);
        	}
    	
        	// For a combo sensor the cadence plugin is requested once the speed plugin is granted
        	if (isCombo) {
        		// Set while the lock is held. If the speed result arrives on another thread, that
        		// callback waits for the lock and so sees this value.
        		mustLock.pendingAccessDeviceNumber = deviceNumber;
        	} else if (mHasCadence) {
            	L().i(">> PCC requestAccess AntPlusBikeCadencePcc");
            	AntPlusBikeCadencePcc.requestAccess(context, deviceNumber, 0, false, mCadencePluginAccessResultReceiver, mDeviceStateChangeReceiver);
        	}
        }
	}

	final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> mSpeedPluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>() {
		public void onResultReceived(final AntPlusBikeSpeedDistancePcc antPlusBikeSpeedPcc, final RequestAccessResult requestAccessResult, final DeviceState deviceState) {
			L().i("<< PCC onResultReceived", requestAccessResult, deviceState);
			
			if (requestAccessResult == null) {
				L().e("onResultReceived requestAccessResult null");
			} else {
				// Base handling of the access result runs before subscribing or chaining the
				// cadence request.
				onRequestAccessResult(antPlusBikeSpeedPcc, requestAccessResult, deviceState);
				synchronized (mustLock) {
					if (antPlusBikeSpeedPcc != null) {
						L().d(">> PCC subscribeRawSpeedAndDistanceDataEvent");
		                antPlusBikeSpeedPcc.subscribeRawSpeedAndDistanceDataEvent(mRawSpeedAndDistanceDataReceiver);
		                
		                // Only the combo path sets a pending number; cadence is then requested for
		                // the same device with isCombo true.
		                if (mustLock.pendingAccessDeviceNumber != -1) {
		                	L().i("onResultReceived pendingAccessDeviceNumber found", mustLock.pendingAccessDeviceNumber);
		                	
		                	Context context = getContext();
		                	L().i(">> PCC requestAccess AntPlusBikeCadencePcc");
		                	AntPlusBikeCadencePcc.requestAccess(context, mustLock.pendingAccessDeviceNumber, 0, true, mCadencePluginAccessResultReceiver, DEVICE_STATE_CHANGE_RCVER_STUB);
		                }
					} else {
						L().e("onResultReceived antPlusBikeSpeedPcc null");
					}
					// Cleared whether or not the PCC was granted, so the deferred request is used
					// at most once, and a failed speed access means cadence is never requested for
					// a combo.
					mustLock.pendingAccessDeviceNumber = -1;
				}
			}
		}
	};
	
	@NonNull
	private final AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver mRawSpeedAndDistanceDataReceiver = new AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver() {
		public void onNewRawSpeedAndDistanceData(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final BigDecimal wheelPeriodSecBig, final long cumulativeRevolutions) {
			if (wheelPeriodSecBig == null) {
				return;
			}

			double wheelPeriodSec = wheelPeriodSecBig.doubleValue();

			// Converts seconds to 1/1024 s ticks and truncates toward zero: 0.5 s gives 512 ticks,
			// and 0.0015 s gives 1.536, stored as 1.
			int wheelRevsTicks_1_1024Sec = (int) (wheelPeriodSec * 1024);

			// Wheel-only packet: the crank arguments are null. It is stamped with
			// TimeInstant.nowMs() rather than the plugin's estTimestamp.
			CSCM_Packet packet = new CSCM_Packet(TimeInstant.nowMs(), null, null, cumulativeRevolutions, wheelRevsTicks_1_1024Sec);

			processPacket(packet);
		}
	};

	@NonNull
	private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> mCadencePluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>() {
		public void onResultReceived(final AntPlusBikeCadencePcc antPlusBikeCadencePcc, final RequestAccessResult requestAccessResult, final DeviceState deviceState) {
			L().i("<< PCC onResultReceived", requestAccessResult, deviceState);
			
			if (requestAccessResult == null) {
				L().e("onResultReceived requestAccessResult null");
			} else {
				onRequestAccessResult(antPlusBikeCadencePcc, requestAccessResult, deviceState);
				// Unlike the speed result, this handler never touches the pending device number.
				if (antPlusBikeCadencePcc != null) {
					L().d(">> PCC subscribeRawCadenceDataEvent");
	                antPlusBikeCadencePcc.subscribeRawCadenceDataEvent(mRawCadenceDataReceiver);
				} else {
					L().e("onResultReceived antPlusBikeCadencePcc null");
				}
			}
		}
	};

	private final AntPlusBikeCadencePcc.IRawCadenceDataReceiver mRawCadenceDataReceiver = new AntPlusBikeCadencePcc.IRawCadenceDataReceiver() {
		public void onNewRawCadenceData(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final BigDecimal crankPeriodSec, final long crankRevs) {
			if (crankPeriodSec == null) {
				return;
			}

			// Same conversion as for the wheel: 0.75 s gives 768 ticks.
			int crankRevsTicks_1_1024Sec = (int) (crankPeriodSec.doubleValue() * 1024);
			
			// Crank-only packet: the wheel arguments are null. The long revolution count is
			// narrowed to int here.
			CSCM_Packet packet = new CSCM_Packet(TimeInstant.nowMs(), (int) crankRevs, crankRevsTicks_1_1024Sec, null, null);

			processPacket(packet);
		}
	};
}
