/*
 * Turns the callbacks of one BTLEGatt link into device events, and keeps the set of
 * CharacteristicHelper objects that act on that device's characteristics. Each connection-state
 * callback goes first to every registered helper and then to the device observer. When services
 * are discovered, every helper except Conn_Helper is disabled. Helpers for the characteristics
 * found are then re-enabled or created: grouped characteristics are handled first and removed from
 * the map so that the generic switch does not see them again. Helpers reach back into the device
 * through HelperObserverAdapter. Disconnecting can be delayed so that a firmware cancel or a
 * shutdown command can reach the device first.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Context;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.ActivityControl_Helper;
import com.ralrevio.connector.conn.characteristics.ActivityDownload_Helper;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPS_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPW_Helper;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.Conn_Helper;
import com.ralrevio.connector.conn.characteristics.DT_Helper;
import com.ralrevio.connector.conn.characteristics.DWE_Helper;
import com.ralrevio.connector.conn.characteristics.DeviceInfo_Helper;
import com.ralrevio.connector.conn.characteristics.FCP_HelperManager;
import com.ralrevio.connector.conn.characteristics.FD_Helper;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.characteristics.MAM_Helper;
import com.ralrevio.connector.conn.characteristics.RFLKT_Helper;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.characteristics.RunCalib_Helper;
import com.ralrevio.connector.conn.characteristics.WCCP_Helper;
import com.ralrevio.connector.conn.characteristics.XMotion_Helper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.Map;

public final class BTLEDevice extends GenericDevice {

	private final Logger log;

	/**
	 * The single link for this device, created in the constructor; connect state, RSSI, interrupts
	 * and disconnects all go through it.
	 */
	private final BTLEGatt gatt;

	/**
	 * Gives helpers a narrow view of the device: capability and firmware events go to the device
	 * observer tagged with this device, and the queries delegate straight to the outer instance.
	 */
	private class HelperObserverAdapter implements CharacteristicHelper.Observer, FCP_HelperManager.Observer {

		@Override
		public void onNewCapabilityDetected(Capability.CapabilityType capabilityType) {
			getObserver().onNewCapabilityDetected(BTLEDevice.this, capabilityType);
		}

		@Override
		public void onFirmwareUpgradeRequired(String currentVersion, String recommendedVersion) {
			getObserver().onFirmwareUpdateRequired(BTLEDevice.this, currentVersion, recommendedVersion);
		}

		@Override
		public boolean isConnected() {
			return BTLEDevice.this.isConnected();
		}

		@Override
		public void interupt(boolean cleanDiscovery) {
			BTLEDevice.this.interupt(cleanDiscovery);
		}

		@Override
		public BTLEGatt getBlteGatt() {
			return BTLEDevice.this.getBlteGatt();
		}

		@Override
		public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
			return BTLEDevice.this.getCurrentCapability(capabilityType);
		}

		@Override
		public ProductType getProductType() {
			return BTLEDevice.this.getProductType();
		}
	}

	/**
	 * Field initializers run after super() returns and before the constructor body, so this exists
	 * by the time Conn_Helper is given it.
	 */
	private final HelperObserverAdapter helperObserver = new HelperObserverAdapter();

	/**
	 * Conn_Helper is registered before any discovery, and it is the one helper type that
	 * onDeviceServicesDiscovered never disables.
	 */
	public BTLEDevice(Context context, BTLEConnectionParams connectionParams, Observer deviceObserver) {
		super(context, connectionParams, deviceObserver);

		log = new Logger("BTLEDevice-" + connectionParams.getName());

		// gattObserver is declared below, but its field initializer has already run at this point,
		// so a non-null observer is passed in.
		gatt = new BTLEGatt(context, connectionParams, gattObserver);

		registerHelper(new Conn_Helper(helperObserver));
	}

	/**
	 * Receives link events from the gatt; everything that reaches helpers from the radio passes
	 * through here.
	 */
	private final BTLEGatt.Observer gattObserver = new BTLEGatt.Observer() {

		@Override
		public void onDeviceConnecting() {
			log.d("<< onDeviceConnecting");

			// Helpers hear about the state change before the device observer, so their own state
			// is updated by the time the app is notified.
			for (CharacteristicHelper ch : mHelpers.values())
				ch.onDeviceConnecting();

			getObserver().onDeviceConnecting(BTLEDevice.this);
		}

		@Override
		public void onDeviceConnected() {
			log.d("<< onDeviceConnected");

			for (CharacteristicHelper ch : mHelpers.values())
				ch.onDeviceConnected();

			// Recorded on every connect, reconnects included, with the product type.
			GoogleAnalytics.btConnected(getContext(), getProductType());

			getObserver().onDeviceConnected(BTLEDevice.this);
		}

		@Override
		public void onDeviceDisconnecting() {
			log.d("<< onDeviceDisconnecting");

			for (CharacteristicHelper ch : mHelpers.values())
				ch.onDeviceDisconnecting();

			getObserver().onDeviceDisconnecting(BTLEDevice.this);
		}

		@Override
		public void onDeviceDisconnected() {
			log.d("<< onDeviceDisconnected");

			for (CharacteristicHelper ch : mHelpers.values())
				ch.onDeviceDisconnected();

			getObserver().onDeviceDisconnected(BTLEDevice.this);
		}

		@Override
		public void onDeviceServicesDiscovered(Map<BTLECharacteristic.Type, BTLECharacteristic> characteristicsMap) {
			log.d("<< onDeviceServicesDiscovered", characteristicsMap.size());

			for (BTLECharacteristic.Type type : characteristicsMap.keySet())
				log.d("<< onDeviceServicesDiscovered", type);

			// A snapshot taken before any registration, so registerHelper below never changes the
			// map being looked up. Helpers registered during this pass are not found through it.
			Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> helpers = copyHelpers();
			Context context = getContext();

			// Disable any existing helpers
			for (CharacteristicHelper helper : helpers.values()) {
				if (helper instanceof Conn_Helper)
					continue;

				helper.disable();
			}

			// Special RFLKT handling
			final BTLECharacteristic displayControlPoint = characteristicsMap
					.get(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT);
			final BTLECharacteristic dataTransferControlPoint = characteristicsMap
					.get(BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT);

			// RFLKT needs both control points. Only then are both removed from the map and passed
			// together to one helper.
			if ((displayControlPoint != null) && (dataTransferControlPoint != null)) {
				characteristicsMap.remove(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT);
				characteristicsMap.remove(BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT);

				CharacteristicHelper helper = helpers.get(RFLKT_Helper.class);
				if (helper != null) {
					log.i("onDeviceServicesDiscovered special RFLKT helper already exists");
					helper.enable();
				} else {
					log.i("onDeviceServicesDiscovered special RFLKT helper created");
					RFLKT_Helper rflktHelper = new RFLKT_Helper(helperObserver, displayControlPoint,
							dataTransferControlPoint, context);
					registerHelper(rflktHelper);
				}
			} else if ((displayControlPoint != null) || (dataTransferControlPoint != null)) {
				log.w("onDeviceServicesDiscovered insufficient characteristics for RFLKT");
			}

			// Special Battery handling
			final BTLECharacteristic batteryLevel = characteristicsMap.get(BTLECharacteristic.Type.BATTERY_LEVEL);
			final BTLECharacteristic batteryLevelState = characteristicsMap
					.get(BTLECharacteristic.Type.BATTERY_LEVEL_STATE);
			final BTLECharacteristic batteryPowerState = characteristicsMap
					.get(BTLECharacteristic.Type.BATTERY_POWER_STATE);

			// Any one of the three battery characteristics is enough. All three types are removed,
			// and the missing ones reach Batt_Helper as null. For example, a level characteristic
			// alone gives (level, null, null).
			if ((batteryLevel != null) || (batteryLevelState != null) || (batteryPowerState != null)) {
				characteristicsMap.remove(BTLECharacteristic.Type.BATTERY_LEVEL);
				characteristicsMap.remove(BTLECharacteristic.Type.BATTERY_LEVEL_STATE);
				characteristicsMap.remove(BTLECharacteristic.Type.BATTERY_POWER_STATE);

				CharacteristicHelper helper = helpers.get(Batt_Helper.class);
				if (helper != null) {
					log.i("onDeviceServicesDiscovered special battery helper already exists");
					helper.enable();
				} else {
					log.i("onDeviceServicesDiscovered special battery helper created");

					Batt_Helper batteryHelper = new Batt_Helper(helperObserver, batteryLevel, batteryLevelState,
							batteryPowerState, gatt);
					registerHelper(batteryHelper);
				}
			}

			// Special DeviceInfo handling
			CharacteristicHelper deviceInfoHelper = helpers.get(DeviceInfo_Helper.class);
			if (deviceInfoHelper != null) {
				log.i("onDeviceServicesDiscovered special device info helper already exists");
				deviceInfoHelper.enable();
			} else {
				log.i("onDeviceServicesDiscovered special device info helper created");
				String sensorSerialNum = getConnectionParams().getId();
				deviceInfoHelper = new DeviceInfo_Helper(gatt.getContext(), sensorSerialNum, helperObserver,
						characteristicsMap, gatt);
				registerHelper(deviceInfoHelper);
			}

			// Special Nordic DFU handling
			final BTLECharacteristic nordicDfuControlPoint = characteristicsMap
					.get(BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT);
			final BTLECharacteristic nordicDfuCharacteristic = characteristicsMap
					.get(BTLECharacteristic.Type.NORDIC_DFU_PACKET);

			// The DFU pair is consumed only when both are present, and it is attached to the
			// existing firmware helper rather than getting a helper of its own.
			if ((nordicDfuControlPoint != null) && (nordicDfuCharacteristic != null)) {
				characteristicsMap.remove(BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT);
				characteristicsMap.remove(BTLECharacteristic.Type.NORDIC_DFU_PACKET);

				// The lookup goes through the live registry, not the snapshot. It finds only an
				// FCP_HelperManager registered before this point, because the generic loop below,
				// which can create one, runs later.
				final FCP_HelperManager firmwareControlPointHelper = getFirmwareControlPointHelper();
				if (firmwareControlPointHelper != null) {
					firmwareControlPointHelper.setNordicDfuCharacteristic(nordicDfuControlPoint,
							nordicDfuCharacteristic);
				} else {
					log.e("onDeviceServicesDiscovered nordic dfu characteristics recieved, but no firmware helper found");
					getObserver().onDeviceError(BTLEDevice.this,
							HardwareConnectorEnums.SensorConnectionError.BTLE_UNEXPECTED_DFU_DEVICE);
				}
			} else if ((nordicDfuControlPoint != null) || (nordicDfuCharacteristic != null)) {
				log.e("onDeviceServicesDiscovered only one nordic dfu characteristic received",
						nordicDfuControlPoint, nordicDfuCharacteristic);
			}

			// Special Firmware Debug handling
			final BTLECharacteristic firmwareControlPoint = characteristicsMap
					.get(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
			final BTLECharacteristic firmwareDebug = characteristicsMap
					.get(BTLECharacteristic.Type.FIRMWARE_DEBUG);

			// These two are not removed. FIRMWARE_CONTROL_POINT therefore still reaches the
			// generic switch and gets an FCP_HelperManager as well.
			if ((firmwareControlPoint != null) && (firmwareDebug != null)) {

				CharacteristicHelper helper = helpers.get(FD_Helper.class);
				if (helper != null) {
					log.i("onDeviceServicesDiscovered special FD_Helper already exists");
					helper.enable();
				} else {
					log.i("onDeviceServicesDiscovered special FD_Helper created");
					FD_Helper g2h = new FD_Helper(helperObserver, firmwareControlPoint, firmwareDebug);
					registerHelper(g2h);
				}
			}

			// Generic Handling
			for (BTLECharacteristic characteristic : characteristicsMap.values()) {
				final BTLECharacteristic.Type type = characteristic.getType();
				switch (type) {

				// Measurement helpers like this one take no characteristic reference; only
				// control-point helpers below are given the characteristic object.
				case HEARTRATE_MEASUREMENT: {
					CharacteristicHelper h = helpers.get(HRM_Helper.class);
					if (h != null) {
						h.enable();
					} else {
						HRM_Helper subHelper = new HRM_Helper(helperObserver);
						registerHelper(subHelper);
					}
					break;
				}

				case CYC_SPEED_CADENCE_MEASUREMENT: {
					CharacteristicHelper h = helpers.get(CSCM_Helper.class);
					if (h != null) {
						h.enable();
					} else {
						CSCM_Helper subHelper = new CSCM_Helper(helperObserver);
						registerHelper(subHelper);
					}
					break;
				}

				case CYC_POWER_METER_MEASUREMENT: {
					CharacteristicHelper h = helpers.get(CPMM_Helper.class);
					if (h != null) {
						h.enable();
					} else {
						CPMM_Helper subHelper = new CPMM_Helper(helperObserver);
						registerHelper(subHelper);
					}

					break;
				}

				case CYC_POWER_METER_CONTROL_POINT: {
					CharacteristicHelper h = helpers.get(CPMCPS_Helper.class);
					if (h != null) {
						h.enable();
					} else {
						CPMCPS_Helper subHelper = new CPMCPS_Helper(helperObserver, characteristic);
						registerHelper(subHelper);
					}
					break;
				}

				case CYC_POWER_METER_WAHOO_CONTROL_POINT: {
					CharacteristicHelper h = helpers.get(CPMCPW_Helper.class);
					if (h != null) {
						h.enable();
					} else {
						CPMCPW_Helper subHelper = new CPMCPW_Helper(helperObserver, characteristic, context);
						registerHelper(subHelper);
					}
					break;
				}

				case RUN_SPEED_CADENCE_MEASUREMENT: {
					CharacteristicHelper h = helpers.get(RSCM_Helper.class);
					if (h != null) {
						h.enable();
					} else {
						RSCM_Helper subHelper = new RSCM_Helper(helperObserver);
						registerHelper(subHelper);
					}

					break;
				}

				// This cumulative type and MOTION_ANALYSIS_MEASUREMENT below bring up the same
				// three helpers: MAM, DT and XMotion.
				case TICKRX_MOTION_ANALYSIS_CUMULATIVE: {
					CharacteristicHelper subHelper;

					subHelper = helpers.get(MAM_Helper.class);
					if (subHelper != null) {
						subHelper.enable();
					} else {
						subHelper = new MAM_Helper(context, helperObserver);
						registerHelper(subHelper);
					}

					subHelper = helpers.get(DT_Helper.class);
					if (subHelper != null) {
						subHelper.enable();
					} else {
						subHelper = new DT_Helper(helperObserver);
						registerHelper(subHelper);
					}

					subHelper = helpers.get(XMotion_Helper.class);
					if (subHelper != null) {
						subHelper.enable();
					} else {
						subHelper = new XMotion_Helper(helperObserver);
						registerHelper(subHelper);
					}

					break;
				}

				case MOTION_ANALYSIS_MEASUREMENT: {
					CharacteristicHelper subHelper;

					subHelper = helpers.get(MAM_Helper.class);
					if (subHelper != null) {
						subHelper.enable();
					} else {
						subHelper = new MAM_Helper(context, helperObserver);
						registerHelper(subHelper);
					}

					subHelper = helpers.get(DT_Helper.class);
					if (subHelper != null) {
						subHelper.enable();
					} else {
						subHelper = new DT_Helper(helperObserver);
						registerHelper(subHelper);
					}

					subHelper = helpers.get(XMotion_Helper.class);
					if (subHelper != null) {
						subHelper.enable();
					} else {
						subHelper = new XMotion_Helper(helperObserver);
						registerHelper(subHelper);
					}

					break;
				}

				// One control-point characteristic is shared by three helpers: activity download,
				// run calibration and activity control.
				case TICKRX_CONTROL_POINT: {
					CharacteristicHelper subHelper;

					subHelper = helpers.get(ActivityDownload_Helper.class);
					if (subHelper != null) {
						subHelper.enable();
					} else {
						subHelper = new ActivityDownload_Helper(helperObserver, characteristic);
						registerHelper(subHelper);
					}

					subHelper = helpers.get(RunCalib_Helper.class);
					if (subHelper != null) {
						subHelper.enable();
					} else {
						subHelper = new RunCalib_Helper(context, helperObserver, characteristic);
						registerHelper(subHelper);
					}

					subHelper = helpers.get(ActivityControl_Helper.class);
					if (subHelper != null) {
						subHelper.enable();
					} else {
						subHelper = new ActivityControl_Helper(helperObserver, characteristic);
						registerHelper(subHelper);
					}
					break;
				}

				case WAHOO_CONNECTION_CONTROL_POINT: {
					CharacteristicHelper h = helpers.get(WCCP_Helper.class);
					if (h != null) {
						h.enable();
					} else {
						WCCP_Helper subHelper = new WCCP_Helper(helperObserver, characteristic);
						registerHelper(subHelper);
					}
					break;
				}

				case FIRMWARE_CONTROL_POINT: {
					CharacteristicHelper h = helpers.get(FCP_HelperManager.class);
					if (h != null) {
						h.enable();
					} else {
						FCP_HelperManager subHelper = new FCP_HelperManager(helperObserver, characteristic, context);
						registerHelper(subHelper);
					}
					break;
				}

				// The only case without braces; subHelper is scoped to the whole switch, which
				// compiles because no other case declares that name.
				case DISPLAY_WAHOO_ENVIRONMENTAL:
					CharacteristicHelper subHelper;
					subHelper = helpers.get(DWE_Helper.class);
					if (subHelper != null) {
						subHelper.enable();
					} else {
						subHelper = new DWE_Helper(context, helperObserver);
						registerHelper(subHelper);
					}
					break;
				}
			}
		}

		@Override
		public void onDeviceError(HardwareConnectorEnums.SensorConnectionError error) {
			log.w("<< onDeviceError", error);
			getObserver().onDeviceError(BTLEDevice.this, error);
		}

		@Override
		public void onPacketReceived(Packet packet) {
			// Packet decoding and dispatch are left to the GenericDevice base class.
			processPacket(packet);
		}

		@Override
		public void onReadRemoteRssi(int rssi) {
			log.d("<< onReadRemoteRssi", rssi);
			// Only the stored value is updated; no observer is notified here.
			getConnectionParams().setRssi(rssi);
		}

		@Override
		public void onCharacteristicWriteComplete(WriteCommand writeCmd, boolean success) {
			// Every helper hears every write result with its type and must ignore types it does
			// not own.
			for (CharacteristicHelper ch : mHelpers.values()) {
				ch.onCharacteristicWriteComplete(writeCmd.getType(), success);
			}

		}
	};

	@Override
	public void disconnect() {
		boolean delayDisconnect = false;
		final FCP_HelperManager firmwareControlPointHelper = getFirmwareControlPointHelper();

		if ((firmwareControlPointHelper != null) && firmwareControlPointHelper.isFirmwareUpgradeInProgress()) {

			log.w("disconnect firware upgrade in progress, cancel and delay disconnect");
			firmwareControlPointHelper.cancelFirmwareUpgrade();
			delayDisconnect = true;
		}

		// Drop any queued RFLKT updates
		final RFLKT_Helper rflktHelper = (RFLKT_Helper) getCharacteristicHelper(RFLKT_Helper.class);
		if (rflktHelper != null)
			rflktHelper.clearUpdateQueue();

		// The shutdown is sent only for TIMEX_M054 and only when a WCCP_Helper is registered.
		// Without the helper, the disconnect is not delayed on this account.
		if (getProductType() == ProductType.TIMEX_M054) {
			final WCCP_Helper wccpHelper = (WCCP_Helper) getCharacteristicHelper(WCCP_Helper.class);
			if (wccpHelper != null) {
				log.w("disconnect device is timex, send shutdown and delay disconnect");
				wccpHelper.sendShutdown();
				delayDisconnect = true;
			}
		}

		if (delayDisconnect) {
			log.i("disconnect delaying disconnect");
			// A no-argument Handler binds to the calling thread's Looper, so disconnect must be
			// called on a thread that has one, and the delayed disconnect runs on that thread.
			Handler handler = new Handler();
			Runnable r = new Runnable() {
				public void run() {
					log.i("disconnect delay complete");
					gatt.disconnect();
				}
			};

			// A fixed 10000 ms, or 10 s, delay gives the cancel or shutdown time to reach the
			// device before the link is dropped. It is not tied to any write-complete event.
			handler.postDelayed(r, 10000L);
		} else {
			log.i("disconnect");
			gatt.disconnect();
		}
	}

	/**
	 * Exposed so that helpers, through the adapter, can issue their own reads and writes on the
	 * same link.
	 */
	public BTLEGatt getBlteGatt() {
		return gatt;
	}

	@Override
	public String toString() {
		return "BTLEDevice [name=" + getName() + ", addr=" + getConnectionParams().getId() + "]";
	}

	/**
	 * Forwards the flag unchanged to the gatt; helpers call this through the adapter.
	 */
	public void interupt(boolean cleanDiscovery) {
		log.i("interupt cleanDiscovery=", cleanDiscovery);

		gatt.interupt(cleanDiscovery);
	}

	public FCP_HelperManager getFirmwareControlPointHelper() {
		// The cast matches the class key, so the result is null when no firmware control point has
		// been discovered.
		return (FCP_HelperManager) getCharacteristicHelper(FCP_HelperManager.class);
	}

	/**
	 * Returns null when no firmware helper is registered, so callers must check for null before
	 * use.
	 */
	public FirmwareChecker2 getFirmwareChecker() {
		FCP_HelperManager fcp = getFirmwareControlPointHelper();
		if (fcp != null) {
			return fcp.getFirmwareChecker();
		} else {
			return null;
		}
	}

	public boolean isConnected() {
		return gatt.isConnected();
	}

	@Override
	@Deprecated
	public String getDeviceManufacturer() {
		// Always returns null.
		return null;
	}

	@Override
	public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
		// Collapses the gatt state machine into four public states. Every transient state, NULL
		// included, reports CONNECTING, and only CONNECTED_DISCOVERED counts as connected. A link
		// that is up but still discovering services therefore reads as CONNECTING.
		final BTLEGattSM.State gattState = gatt.getState();
		switch (gattState) {
		case CONNECTED_DISCOVERED:
			return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
		case CONNECTING:
		case DISCOVERING:
		case NULL:
		case WAIT_CONNECT:
		case RECOVERING:
			return HardwareConnectorEnums.SensorConnectionState.CONNECTING;
		case USER_DISCONNECTED:
			return HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
		case USER_DISCONNECTING:
			return HardwareConnectorEnums.SensorConnectionState.DISCONNECTING;
		}
		// Reached only by a state with no case above; the switch has no default, so the method
		// still needs a terminal statement.
		throw new AssertionError("Unexpected enum constant " + gattState);
	}
}
