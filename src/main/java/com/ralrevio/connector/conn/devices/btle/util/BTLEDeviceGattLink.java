/*
 * Manages one Bluetooth LE device connection. A state machine owns the GATT link and reports
 * connection, discovery, read, write and descriptor events, and a command queue runs the GATT
 * operations issued in response. The state callbacks switch the queue off while connecting or
 * disconnecting and back on once connected or services are discovered, then pass each event to the
 * caller's observer. After discovery, recognised characteristics get notifications or indications
 * through queued descriptor writes and reads. A connected-time poll later queues battery, device
 * and general-info reads and periodic RSSI requests, and characteristic values reach the observer
 * as packets unless a test broadcast has blocked that packet type.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.packets.Packet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class BTLEDeviceGattLink {
	
	private final Logger logger;
	private final Observer observer;
	private final BTLEDeviceGattLinkStateMachine stateMachine;
	/**
	 * Runs GATT commands in order; it gets the live BluetoothGatt through commandQueueObserver
	 * instead of holding one.
	 */
	private final BTLECommandQueue commandQueue;
	
	/**
	 * Callbacks to the owner of the link; each connection-state callback arrives after the command
	 * queue has already been enabled or disabled for that state.
	 */
	public interface Observer {

		void onDeviceConnecting();
		
		void onDeviceConnected();
		
		void onDeviceServicesDiscovered(List<BTLEService> services);
		
		void onDeviceDisconnecting();
		
		void onDeviceDisconnected();
		
		void onDeviceError(HardwareConnectorEnums.SensorConnectionError error);
		
		void onReadRemoteRssi(int rssi);
		
		void onPacketReceived(Packet packet);
	}
	
	// Holds the discovered services
	private final List<BTLEService> services = new ArrayList<BTLEService>();

	public BTLEDeviceGattLink(Context context, BluetoothDevice bluetoothDevice, Observer observer) {
		logger = new Logger(BTLEDeviceGattLink.class.getSimpleName() + " " + bluetoothDevice.getName());
		
		this.observer = observer;
		
		// Java runs field initialisers before the constructor body, so stateMachineObserver and
		// commandQueueObserver are already assigned here even though they are declared further
		// down.
		stateMachine = new BTLEDeviceGattLinkStateMachine(context, bluetoothDevice, stateMachineObserver);
		commandQueue = new BTLECommandQueue(commandQueueObserver);
	}
	
	/**
	 * Receives every event from the state machine; connection-state events gate the queue and the
	 * test receiver, and read/write/descriptor results advance the queue.
	 */
	private final BTLEDeviceGattLinkStateMachine.Observer stateMachineObserver = new BTLEDeviceGattLinkStateMachine.Observer () {

		@Override
		public void onDeviceConnecting() {
			logger.d("<< onDeviceConnecting");
			// The queue is disabled before the observer hears of the change, so no queued GATT
			// command is issued while the link is being set up.
			commandQueue.disable();
			observer.onDeviceConnecting();
			setTestBroadcastListening(false);
		}

		@Override
		public void onDeviceConnected() {
			logger.d("<< onDeviceConnected");
			commandQueue.enable();
			observer.onDeviceConnected();
			// The test receiver is registered only while connected; every other state callback
			// unregisters it.
			setTestBroadcastListening(true);
		}

		@Override
		public void onDeviceDisconnecting() {
			logger.d("<< onDeviceDisconnecting");
			commandQueue.disable();
			observer.onDeviceDisconnecting();
			setTestBroadcastListening(false);
		}

		@Override
		public void onDeviceDisconnected() {
			logger.d("<< onDeviceDisconnected");
			commandQueue.disable();
			observer.onDeviceDisconnected();
			setTestBroadcastListening(false);
		}

		@Override
		public void onCharacteristicChanged(BTLECharacteristic btleCharacteristic) {
			// Packet.create yields null for values it cannot turn into a packet; those are logged
			// and dropped.
			Packet packet = Packet.create(btleCharacteristic);
			
			if (packet != null) {
				if (!packetIsTestBlocked(packet)) {
					logger.v("Packet.create", packet, btleCharacteristic.getValueHumanReadable());
					observer.onPacketReceived(packet);
				} else {
					logger.w("Packet.create BLOCKED", packet, btleCharacteristic.getValueHumanReadable());
				}
			} else {
				logger.e("Packet.create FAILED", btleCharacteristic);
			}
		}
		
		@Override
		public void onCharacteristicRead(BTLECharacteristic btleCharacteristic, boolean success) {
			// Completion is reported to the queue before the outcome is checked, so a failed read
			// still lets the queue move on; only successful reads are parsed.
			commandQueue.onCommandComplete(btleCharacteristic, BTLECommandQueueElement.CommandType.CHARACTERISTIC_CMD_READ);
			if (success) {
				Packet packet = Packet.create(btleCharacteristic);
				if (packet != null) {
					if (!packetIsTestBlocked(packet)) {
						logger.v("Packet.create", packet, btleCharacteristic.getValueHumanReadable());
						observer.onPacketReceived(packet);
					} else {
						logger.w("Packet.create BLOCKED", packet, btleCharacteristic.getValueHumanReadable());
					}
				} else {
					logger.e("Packet.create FAILED", btleCharacteristic);
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BTLECharacteristic btleCharacteristic, boolean success) {
			commandQueue.onCommandComplete(btleCharacteristic, BTLECommandQueueElement.CommandType.CHARACTERISTIC_CMD_WRITE);
		}
		
		@Override
		public void onDescriptorRead(BTLEDescriptor btleDescriptor, boolean success) {
			logger.de(success, "<< onDescriptorRead", success ? "SUCCESS" : "FAILED", btleDescriptor);
			// Descriptor completions use the overload without a command type, for both reads and
			// writes.
			commandQueue.onCommandComplete(btleDescriptor);
		}
		
		@Override
		public void onDescriptorWrite(BTLEDescriptor btleDescriptor, boolean success) {
			commandQueue.onCommandComplete(btleDescriptor);
		}
		
		@Override
		public void onReadRemoteRssi(int rssi) {
			logger.d("<< onReadRemoteRssi", rssi);
			observer.onReadRemoteRssi(rssi);
		}

		@Override
		public void onServicesDiscovered(List<BTLEService> discoveredServices, boolean success) {
			logger.de(success, "<< onServicesDiscovered", success ? "SUCCESS" : "FAILED", discoveredServices.size());
			// Re-enables the queue before anything is queued below, and the services list is
			// replaced wholesale rather than merged with an earlier discovery.
			commandQueue.enable();
			services.clear();
			services.addAll(discoveredServices);
			// Device-specific services go first, so their descriptor writes and reads sit ahead of
			// the common-data ones; the true/false results are ignored here.
			enableServiceCharacteristics(services, ServiceScope.DEVICE_SPECIFIC);
			enableServiceCharacteristics(services, ServiceScope.COMMON_DATA);
			observer.onDeviceServicesDiscovered(services);
		}

		@Override
		public void onConnectedPoll(long t) {
			// Common-data reads are queued only on the poll where t equals 5.
			if (t == 5L) {
				// Once connected for a few seconds queue a small number of common data elements
				queueCommonData();
			}
			
			// With a period of 20, RSSI is requested when t is 1, 21, 41 and so on; t = 20 gives 0
			// and does not trigger.
			if (t % READ_RSSI_PERIOD_SEC == 1L) {
				stateMachine.requestRssiMeasurement();
			}
		}

		@Override
		public void onDeviceError(HardwareConnectorEnums.SensorConnectionError error) {
			logger.e("<< onDeviceError", error);
			observer.onDeviceError(error);
		}
		
	};
	
	/**
	 * Gives the queue the current BluetoothGatt by asking the state machine on each call, and
	 * forwards queue errors to the observer.
	 */
	private final BTLECommandQueue.CommandQueueObserver commandQueueObserver = new BTLECommandQueue.CommandQueueObserver() {
		
		@Override
		public void onDeviceError(HardwareConnectorEnums.SensorConnectionError e) {
			logger.d("onDeviceError", e);
			observer.onDeviceError(e);
		}
		
		@Override
		public BluetoothGatt getBluetoothGatt() {
			return BTLEDeviceGattLink.this.getBluetoothGatt();
		}
	};
	
    public void disconnect() {
    	logger.d("disconnect");
		// The queue is disabled before the state machine starts tearing the link down, so nothing
		// further is sent.
		commandQueue.disable();
		stateMachine.disconnect();
		setTestBroadcastListening(false);
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	TEST 
	//
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private String blockedPacketNames;
    
    /**
     * The test is a substring match on the class's simple name: a blocked string such as
     * "AlphaPacket,BetaPacket" blocks any packet whose class name appears anywhere in it; null
     * blocks nothing.
     */
    protected boolean packetIsTestBlocked(Packet packet) {
    	if (blockedPacketNames != null) {
        	String packetName = packet.getClass().getSimpleName();
        	return blockedPacketNames.contains(packetName);
    	} else {
    		return false;
    	}
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Setting Characteristic Watching
	//
    ////////////////////////////////////////////////////////////////////////////////////////////////

	private enum ServiceScope {
		/**
		 * Services whose short UUID is not in KNOWN_SERVICE_IDS.
		 */
		DEVICE_SPECIFIC,
		/**
		 * Services whose short UUID is in KNOWN_SERVICE_IDS.
		 */
		COMMON_DATA,
		/**
		 * No filtering; every service is processed.
		 */
		ALL,
	}
	
	/**
	 * Short UUIDs of the standard services whose characteristics count as common data
	 */
    private static final String[] KNOWN_SERVICE_IDS = new String[] {
    	"1800",
    	"1801",
    	"1802",
    	"1803",
    	"1804",
    	"180F",
    	"180A",
    };

	/**
	 * Enables the characteristics of the services in the given scope; DEVICE_SPECIFIC covers the
	 * services not in KNOWN_SERVICE_IDS, COMMON_DATA the ones in it
	 */
	private boolean enableServiceCharacteristics(List<BTLEService> serviceList, ServiceScope scope) {
		boolean allEnabled = true;
		for (BTLEService service : serviceList) {
			boolean knownService = isKnownService(service);
			// Skips known services for DEVICE_SPECIFIC and unknown ones for COMMON_DATA; ALL never
			// skips.
			if (scope != ServiceScope.ALL && (knownService && scope == ServiceScope.DEVICE_SPECIFIC || !knownService && scope == ServiceScope.COMMON_DATA)) {
				continue;
			}
			for (BTLECharacteristic characteristic : service.getCharacteristics()) {
				if (!enableCharacteristic(characteristic)) {
					allEnabled = false;
				}
			}
		}
		
		// Starts the queue once after all commands for the chosen services are queued.
		executeCurrentCommandAndCheckNext();
		
		// False if any characteristic is neither an indication nor a notification type, or if
		// enabling an indication failed, so a service holding any other characteristic makes this
		// false.
		return allEnabled;
	}

	private static boolean isKnownService(BTLEService service) {
		if (service == null) {
			return false;
		}
		
		// For a UUID string such as "0000180f-0000-1000-8000-00805f9b34fb", characters 4 to 7 give
		// "180f".
		String serviceID = service.getUuid().toString().substring(4, 8);

		for (String knownServiceID : KNOWN_SERVICE_IDS) {
			// UUID.toString() writes lowercase hex, so the case-insensitive compare is what lets
			// "180f" match "180F".
			if (knownServiceID.equalsIgnoreCase(serviceID)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * @param characteristic BTLECharacteristic
	 * @return false if the type is neither indicated nor notified, or indication failed
	 */
	private boolean enableCharacteristic(BTLECharacteristic characteristic) {
		// Indication is checked first, so a type placed in both lists would be indicated.
		if (INDICATION_TYPES.contains(characteristic.getType())) {
			return setIndication(characteristic, true);
		} else if (NOTIFICATION_TYPES.contains(characteristic.getType())) {
			return setNotification(characteristic, true);
		} else {
			return false;
		}
	}
	
	private boolean setNotification(BTLECharacteristic characteristic, boolean enabled) {
		logger.v("setNotificationForCharacteristic", characteristic, enabled);

		// When the characteristic has no client configuration descriptor, nothing is queued for it
		// and the method still returns true.
		BTLEDescriptor clientConfigDescriptor = characteristic.getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);
		if (clientConfigDescriptor != null) {
			byte[] data;
			String dataHexString;
			if (enabled) {
				data = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
				dataHexString = "ENABLE_NOTIFICATION";
			} else {
				data = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
				dataHexString = "DISABLE_NOTIFICATION";
			}
			commandQueue.queue(new BTLECommandQueueElement(characteristic, clientConfigDescriptor, BTLECommandQueueElement.CommandType.DESCRIPTOR_SET_NOTIFICATION, data, dataHexString));
		} else {
			logger.e("setNotificationForCharacteristic client config descriptor nor found for", characteristic);
		}

		// Read the current value if the characteristic is readable
		if ((characteristic.getRawCharacteristic().getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
			// Queued after the descriptor write, so the current value comes back through
			// onCharacteristicRead and reaches the observer as a packet.
			commandQueue.queueRead(characteristic);
		}
		
		// Each call starts the queue, and enableServiceCharacteristics starts it once more at the
		// end.
		executeCurrentCommandAndCheckNext();
		
		return true;
	}
	
	private boolean setIndication(BTLECharacteristic characteristic, boolean enabled) {
		logger.v("setIndicateForCharacteristic", characteristic, enabled);

		// Unlike setNotification, this needs a live BluetoothGatt, and returns false with nothing
		// queued when there is none.
		BluetoothGatt gatt = getBluetoothGatt();
		if (gatt == null) {
			logger.e("setIndicateForCharacteristic BluetoothGatt is null");
			return false;
		}

		// Android only delivers changes for a characteristic once it is enabled locally with
		// setCharacteristicNotification; this call always passes true.
		if (!gatt.setCharacteristicNotification(characteristic.getRawCharacteristic(), true)) {
			logger.e("setIndicateForCharacteristic setCharacteristicNotification FAILED");
			return false;
		}

		BTLEDescriptor clientConfigDescriptor = characteristic.getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);
		if (clientConfigDescriptor != null) {
			byte[] data;
			String dataHexString;
			if (enabled) {
				data = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
				dataHexString="ENABLE_INDICATION";
			} else {
				data = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
				dataHexString="ENABLE_INDICATION_NOTIFICATION";
			}
			commandQueue.queue(new BTLECommandQueueElement(characteristic, clientConfigDescriptor, BTLECommandQueueElement.CommandType.DESCRIPTOR_SET_INDICATION, data, dataHexString));
		} else {
			logger.e("setIndicateForCharacteristic client config descriptor nor found for", characteristic);
		}

		// Read the current value if the characteristic is readable
		if ((characteristic.getRawCharacteristic().getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
			commandQueue.queueRead(characteristic);
		}
		
		executeCurrentCommandAndCheckNext();
		
		return true;
	}
	
	
	/**
	 * Types enabled by indication; NOTIFICATION_TYPES holds the types enabled by notification, and
	 * any type in neither list is left off.
	 */
	private final static List<BTLECharacteristic.Type> INDICATION_TYPES = Arrays.asList(
		BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT,
		BTLECharacteristic.Type.CYC_POWER_METER_CONTROL_POINT);
	
	private final static List<BTLECharacteristic.Type> NOTIFICATION_TYPES = Arrays.asList(
		BTLECharacteristic.Type.BATTERY_POWER_STATE,
		BTLECharacteristic.Type.BATTERY_LEVEL,
		BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT,
		BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT,
		BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT,
		BTLECharacteristic.Type.NORDIC_DFU_PACKET,
		BTLECharacteristic.Type.HEARTRATE_MEASUREMENT,
		BTLECharacteristic.Type.DISPLAY_CONTROL_POINT,
		BTLECharacteristic.Type.CYC_POWER_METER_MEASUREMENT,
		BTLECharacteristic.Type.CYC_POWER_METER_MEASUREMENT_DEPRECATED,
		BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT,
		BTLECharacteristic.Type.FIRMWARE_DEBUG,
		BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT);
	
	
	
	
    ////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Common Data
	//
    ////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Queue up a small number of selected important characteristics for READ
	 */
	private void queueCommonData() {
		// Only battery, device-information and general services yield reads, each limited to the
		// listed characteristic types; every other service type queues nothing.
		logger.v("queueCommonData");
		
		// Uses the list from the most recent discovery; if discovery has not run, the list is
		// empty and only the queue start below happens.
		for (BTLEService service : services) {
			switch (service.getType()) {
			case BATTERY:
				for (BTLECharacteristic characteristic : service.getCharacteristics()) {
					switch (characteristic.getType()) {
					case BATTERY_LEVEL:
					case BATTERY_POWER_STATE:
					case BATTERY_LEVEL_STATE:
						commandQueue.queueRead(characteristic);
						break;
					default:
						break;
					}
				}
				break;
				
			case DEVICE:
				for (BTLECharacteristic characteristic : service.getCharacteristics()) {
					switch (characteristic.getType()) {
					case DEVICE_SERIAL_NUMBER:    
					case DEVICE_FIRMWARE_REV:     
					case DEVICE_MANUFACTURER_NAME:
					case DEVICE_MODEL_NUMBER:     
					case DEVICE_HARDWARE_REV:     
					case DEVICE_SOFTWARE_REV:
						commandQueue.queueRead(characteristic);
						break;
					default:
						break;
					}
				}
				break;
				
			case GENERAL:
				for (BTLECharacteristic characteristic : service.getCharacteristics()) {
					switch (characteristic.getType()) {
					case GENERAL_DEVICE_NAME:
					case GENERAL_APPEARANCE:
						commandQueue.queueRead(characteristic);
						break;
					default:
						break;
					}
				}
				break;
			case BLOOD_PRESSURE:
				break;
			case BLOOD_GLUCOSE:
				break;
			case CYC_POWER_METER:
				break;
			case CYC_SPEED_CADENCE:
				break;
			case DATA_TRANSFER:
				break;
			case DISPLAY:
				break;
			case FIRMWARE:
				break;
			case GENERIC:
				break;
			case HEARTRATE:
				break;
			case IMMEDIATE_ALERT:
				break;
			case NORDIC_DFU:
				break;
			case RUN_SPEED_CADENCE:
				break;
			case SCALE:
				break;
			case THERMOMETER:
				break;
			case TX_POWER:
				break;
			case LINK_LOSS:
				break;
			default:
				break;
			}
		}
		
		// Starts the queue once after all reads are queued.
		executeCurrentCommandAndCheckNext();
	}
	
	private BluetoothGatt getBluetoothGatt() {
		// May be null when the state machine holds no GATT connection, and callers here check for
		// that.
		return stateMachine.getBluetoothGatt();
	}
	
	
    ////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	API
	//
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
	public void interupt() {
		logger.i("interupt");
		// Both overloads disable the queue before handing the interruption to the state machine.
		commandQueue.disable();
		stateMachine.interupt();
	}
	
	public void interupt(int sleepTimeSec) {
		logger.i("interupt");
		commandQueue.disable();
		stateMachine.interupt(sleepTimeSec);
	}
    
	public void executeCurrentCommandAndCheckNext() {
		// queueReadCommand and queueWriteCommand only add to the queue; this is the method here
		// that asks the queue to run its next command.
		commandQueue.executeNext();
	}
	
	public void queueReadCommand(BTLECharacteristic btleCharacteristic) {
		commandQueue.queueRead(btleCharacteristic);
	}
	
	public void queueWriteCommand(BTLECharacteristic btleCharacteristic, byte[] data, String dataHexString) {
		commandQueue.queueWrite(btleCharacteristic, data, dataHexString);
	}

	public Collection<BTLEService> copyServices() {
		// Returns a new list so callers cannot change the services held here; the service objects
		// themselves are shared.
		return new ArrayList<>(services);
	}
	
	public boolean isConnected() {
		return stateMachine.isConnected();
	}
	
	public BluetoothDevice getBluetoothDevice() {
		return stateMachine.getBluetoothDevice();
	}
	
	public BTLEDeviceGattLinkStateMachine.State getState() {
		return stateMachine.getState();
	}

    ////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	TEST
	//
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    private Context getContext() {
    	return stateMachine.getContext();
    }
    
    /**
     * Receives test broadcasts that inject packets or block packet types for this device
     */
	private final BroadcastReceiver testPacketReceiver = new BroadcastReceiver() {
	
		// Handles test broadcasts only for this device: an intent TestPacketMaker turns into a
		// packet is delivered straight to the observer, and a block action sets the blocked packet
		// names.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String btAddress = intent.getStringExtra("btAddress");
			
			logger.i("onReceive", action, btAddress);
	
        	// Broadcasts carry a btAddress extra; intents for any other device are ignored.
        	if (!getBluetoothGatt().getDevice().getAddress().equals(btAddress)) return;
        	
        	Packet packet = TestPacketMaker.createPacketFromIntent(intent);
        	
        	if (packet != null) {
        		// Injected packets skip packetIsTestBlocked, so blocking affects only packets read
        		// from the device.
        		observer.onPacketReceived(packet);
        	} else if (action.equals("BTLE_TEST_BLOCK_DEVICE_PACKETS")) {
        		blockedPacketNames = intent.getStringExtra("blockedPackets");
        		// A blank or whitespace-only list is stored as null, which turns blocking off.
        		if (blockedPacketNames != null && blockedPacketNames.trim().isEmpty()) blockedPacketNames = null;
        		logger.i("onReceive blocked packets", blockedPacketNames);
        	}
		}
	};

    private void setTestBroadcastListening(boolean enabled) {
		logger.d("connectTestBroadcastListener", enabled);
		
		if (enabled) {
			final IntentFilter filter = new IntentFilter();
			TestPacketMaker.populateFilter(filter);
			filter.addAction("BTLE_TEST_BLOCK_DEVICE_PACKETS");
			
			// From API 33 the overload with an export flag is used, and RECEIVER_NOT_EXPORTED
			// limits delivery to broadcasts from this app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				getContext().registerReceiver(testPacketReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				getContext().registerReceiver(testPacketReceiver, filter);
			}
		} else {
			try {
		    	// Android throws when unregistering a receiver that is not registered, and this
		    	// runs from several disconnect paths, so the exception is swallowed.
		    	getContext().unregisterReceiver(testPacketReceiver);
			} catch (Exception e) {}
		}
    }

	/**
	 * RSSI request period in poll units; onConnectedPoll triggers when t modulo this value is 1.
	 */
	protected static final long READ_RSSI_PERIOD_SEC = 20L;
	
    ////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Logging
	//
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
	public String[] getQueueSummary() {
		return commandQueue.getSummary();
	}

}
