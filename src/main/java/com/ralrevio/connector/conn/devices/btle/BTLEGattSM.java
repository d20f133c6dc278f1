/*
 * Drives one Bluetooth LE device through connecting, an optional MTU request, service discovery,
 * connected use, recovery and disconnection as a state machine. The current state lives in
 * mustLock and is replaced only by gotoState. Events come from the Android GATT callback, the
 * discovery listener, the one-second poller and the public methods. Each event passes through
 * handleEvent, which runs the current state's handler under mustLock and then tells the Parent if
 * the reported SensorConnectionState changed. Failures and timeouts lead to RECOVERING, which
 * closes the old gatt and, after a short wait, re-enters WAIT_CONNECT. Reads, writes, notification
 * setup and RSSI reads are queued on BTLECmdQueue, look up the gatt again at send time, and are
 * matched to callback responses by string ids.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.ralrevio.connector.conn.devices.btle.BTLEGattCfg.BTLEGattCfgGattRefreshMode;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.CmdQueue.Cmd;
import com.ralrevio.connector.util.CmdQueue.CmdSendResult;
import com.ralrevio.connector.util.PowerPartialWakeLock;
import com.ralrevio.connector.util.btle.BTLEChecker;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * BTLEGattSM
 * 
 * State machine managing the GATT connection to a single BTLE device.
 */
@SuppressLint("NewApi")
public class BTLEGattSM {
	
	// The maximum time a connect request takes to complete
	private static final long CONNECTING_TIMEOUT_SEC = 60;
	
	// The maximum time service discovery takes to complete
	private static final long DISCOVERY_TIMEOUT_SEC = 20;
	
	// If we are in recovery state due to interrupt event this sets how long the recovery process lasts.
	private static final int RECOVERY_TIME_INTERRUPT_SEC = 2;
	
	// If we are in recovery state due a disconect this sets how long the recovery process lasts.
	private static final int RECOVERY_TIMEOUT_SEC = 6;
	
	// The maximum time a disconnect request takes to complete.
	private static final long DISCONNECTING_TIMEOUT_SEC = 10;

	// The maximum time we wait for a discovery result before connecting.
	private static final long WAIT_FOR_DISCOVERY_RESULT_TIMEOUT_SEC = 10;
	
	// The maximum time we wait for discovery to stop before connecting.
	private static final long WAIT_FOR_DISCOVERY_STOP_SEC = 10;

	/**
	 * Things that can happen to the state machine.
	 */
	private enum Event {
		/**
		 * GATT_CONN and GATT_DISCONN come from onConnectionStateChanged, POLL comes from mPoller
		 * on each tick, and STATE_ENTRY is sent only by gotoState to the state just entered.
		 */
		GATT_CONN, 
		GATT_DISCONN, 
		POLL, 
		CONNECT, 
		DISCONNECT, 
		INTERRUPT,
		READ_RSSI, 
		STATE_ENTRY, 
		/**
		 * SERVICES is the only event that carries an argument: args[0] is a Boolean telling
		 * whether Android's service discovery succeeded.
		 */
		SERVICES,
		MTU_RSP,
		/**
		 * Sent by mDiscoveryListener each time a scan result matches mDevice's address; only
		 * WAIT_CONNECT does anything with it.
		 */
		DISCOVERY_RESULT
	}
	
	/**
	 * Each subclass is one state, and every transition creates a fresh instance, so per-state
	 * fields such as polls start at zero on entry. The defaults here report no characteristics and
	 * no gatt, which the queue methods treat as not ready to send.
	 */
	private abstract class State {
		
		/**
		 * Counts POLL events since this instance was entered and is read through iterateStateTime,
		 * so every timeout below is measured in polls.
		 */
		protected int polls = 0;
		
		/**
		 * @return a unique identifier for the state to aid debugging.
		 */
		@Override
		public abstract String toString();
		
		/**
		 * @return true if we should hold a wake lock in the state.
		 */
		abstract boolean hasWakeLock();
		
		/**
		 * @return BTLE characteristics that we believe the peer to support.
		 */
		@NonNull
		Map<Type, BTLECharacteristic> copyChars() {
			// A new map on each call, so callers such as getReadableCharTypes can remove entries
			// without touching state data.
			return new HashMap<Type, BTLECharacteristic>();
		}
		
		/**
		 * @return the BTLE char that represents the requested type, or null if we didn't/don't believe the peer supports it. 
		 */
		@Nullable
		BTLECharacteristic getChar(Type t) {
			return null;
		}
		
		/**
		 * @return the BTLE Gatt instance if we are connected, else null.
		 */
		@Nullable
		BluetoothGatt getConnectedGatt() {
			return null;
		}
		
		/**
		 * @return the state machines perspective of the peers connection state. 
		 */
		@NonNull
		abstract SensorConnectionState getSensorConnectionState();
		
		/**
		 * Handle a BTLE or internal notification event.
		 *  
		 * @param evt
		 * @param args - evt specific arguments.
		 */
		abstract void handleEvent(@NonNull Event evt, @NonNull Object... args);
		
		final boolean isConnected() {
			return getSensorConnectionState().isConnected();
		}
		
		final boolean isConnecting() {
			return getSensorConnectionState().isConnecting();
		}
		
		final boolean isDisconnected() {
			return getSensorConnectionState().isDisconnected();
		}

		/**
		 * Increments the state timer and returns the number of polls we have been in the current state.
		 * Each poll represents roughly 1 second.
		 * 
		 * @return the time in the current state in seconds.
		 */
		long iterateStateTime() {
			// The increment comes before the return, so the first poll after entry reports 1 and a
			// limit of 10 is reached on the tenth poll.
			polls++;
			return polls;
		}
	}
	
	/**
	 * Groups the mutable fields shared by the Android callback thread, the poller, the handler and
	 * public callers. Every read and write of these fields in this class happens inside
	 * synchronized (mustLock), and that lock is also held while a state handles an event.
	 */
	private class MustLock {
	
		// The state machines current state.
		@NonNull State state = new State_NULL(); 
		
		// Set when a characteristic change is imminent, consumed on the next disconnection.
		boolean charChangeImminent = false;
		
		// Recovery period used by the next recovering state.
		int recoveryTimeSec = RECOVERY_TIMEOUT_SEC;
	}
	
	//
	// Init
	//
	
	// We take care not to attempt to connect to too many devices concurrently.
	@NonNull
	private static final Array<BluetoothDevice> CONNECT_QUEUE = new Array<BluetoothDevice>();
	
	/**
	 * Used only to post discovery start and stop, so the Parent's discovery calls run later and
	 * outside mustLock rather than inside a state handler.
	 */
	@NonNull
	private final Handler mHandler = Handler.main("BTLEGattSM");
	
	/**
	 * Set by requestLargeMtu and read in CONNECTING when GATT_CONN arrives, so it only affects
	 * connections that reach GATT_CONN after it was set; nothing in this class clears it.
	 */
	@NonNull
	private final AtomicBoolean mRequestMtu = new AtomicBoolean(false);
	
	/**
	 * Supplies the pre-discovery, auto-connect, refresh mode, toggle and large-MTU settings that
	 * the states and public methods read on each use.
	 */
	@NonNull
	private final BTLEGattCfg mCfg; // The GATT configuration for the device.
	
	/**
	 * gotoState resets its prefix to the new state's name, so every later log line shows the state
	 * it came from.
	 */
	@NonNull
	private final Logger logger; // Logger 
	
	//
	// Final
	//
	
	@NonNull
	private final BluetoothDevice mDevice; // BluetoothDevice we are managing.
	
	/**
	 * Receives every upward call: state changes, errors, characteristic results and discovery
	 * requests.
	 */
	@NonNull
	private final Parent mParent; // The interface implemented by the parent.
	
	/**
	 * Used only by gattDisconnect, to switch Bluetooth off and on when a characteristic change was
	 * flagged and the config asks for it.
	 */
	@NonNull
	private final BTLEToggler mBtleToggler;
	
	//
	// always lock
	//
	
	@NonNull
	private final MustLock mustLock = new MustLock();
	
	//
	// Android BluetoothGattCallback/Listener
	//
	
	@NonNull
	private final BTLEGattCallback mBTLEGattCallback = new BTLEGattCallback() {

		// Notifications bypass the command queue and go straight to the Parent; a UUID that
		// Type.fromUuid cannot map is logged and dropped.
		@Override
		public void onCharChanged(@NonNull UUID charUuid, @NonNull byte[] data) {
			Type charType = Type.fromUuid(charUuid);
			if (charType == null) {
				logger.e("onCharChanged unrecognized characteristic", charUuid);
				return;
			}
			mParent.onCharacteristicChanged(charType, data);
		}

		// The id built here must equal the one queueRead gave its Cmd, because
		// BTLECmdQueue.onCmdRsp pairs a response with the pending command by device and id.
		@Override
		public void onCharRead(@NonNull UUID charUuid, int status, @NonNull byte[] data) {
			boolean isGattSuccess = (status == BluetoothGatt.GATT_SUCCESS);
			String cmdId = createReadId(charUuid);
			BTLECmdQueue.onCmdRsp(mDevice, cmdId, isGattSuccess, data);
		}

		// Builds the same single-UUID id as queueWrite, so the response completes the pending
		// write for that characteristic.
		@Override
		public void onCharWrite(@NonNull UUID charUuid, int status) {
			boolean isGattSuccess = (status == BluetoothGatt.GATT_SUCCESS);
			String cmdId = createWriteId(charUuid);
			BTLECmdQueue.onCmdRsp(mDevice, cmdId, isGattSuccess);
		}

		// Only newState chooses the event; status is logged but does not change it. Any newState
		// other than connected or disconnected sends no event at all.
		@Override
		public void onConnectionStateChanged(int status, int newState) {
			boolean ok = (status == BluetoothGatt.GATT_SUCCESS); 
			logger.ie(ok, "<< GATT onConnectionStateChanged", BTLEStrings.gattStatus(status), BTLEStrings.gattConnectionState(newState));
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				handleEvent(Event.GATT_CONN);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				handleEvent(Event.GATT_DISCONN);
			}
		}

		// Uses the two-UUID id form that queueSetNotif builds, so a CCCD write response is not
		// taken for a write to the characteristic itself.
		@Override
		public void onDescripWrite(@NonNull UUID charUuid, @NonNull UUID uuid, int status) {
			boolean isGattSuccess = (status == BluetoothGatt.GATT_SUCCESS);
			String cmdId = createWriteId(charUuid, uuid);
			BTLECmdQueue.onCmdRsp(mDevice, cmdId, isGattSuccess);
		}

		// "RSSI" is the fixed id of the command CONNECTED queues on READ_RSSI; the rssi int
		// becomes the response object that its onCmdRspOk casts to Integer.
		@Override
		public void onRssiRead(int rssi, int status) {
			boolean isGattSuccess = (status == BluetoothGatt.GATT_SUCCESS);
			BTLECmdQueue.onCmdRsp(mDevice, "RSSI", isGattSuccess, rssi);
		}
		
		// The success flag is passed on as args[0] of SERVICES, where State_DISCOVERING_SERVICES
		// reads it.
		@Override
		public void onServDiscovered(int status) {
			boolean ok = (status == BluetoothGatt.GATT_SUCCESS);
			logger.de(ok, "<< GATT onServDiscovered", BTLEStrings.gattStatus(status));
			handleEvent(Event.SERVICES, ok);
		}
		
		@Override
		protected int getBtleConnectionEventDelayMs() {
			return mCfg.getBtleConnectionEventDelayMs();
		}
		
		// MTU_RSP is sent whatever the status, so REQUEST_MTU moves on to service discovery after
		// a failed exchange just as after a successful one.
		@Override
		protected void onMaxPacketSizeChanged(int maxPacketSize, int status) {
			boolean ok = (status == BluetoothGatt.GATT_SUCCESS);
			logger.ie(ok, "<< GATT onMaxPacketSizeChanged", BTLEStrings.gattStatus(status), maxPacketSize);
			handleEvent(Event.MTU_RSP);
		}
	};
	
	/**
	 * Turns scan results for this device into DISCOVERY_RESULT events while pre-discovery is in
	 * use.
	 */
	@NonNull
	private final DiscoveryListener mDiscoveryListener = new DiscoveryListener() {
		
		@Override
		public void onDeviceDiscovered(@NonNull ConnectionParams connectionParams) {
			handleDiscoveryResult(connectionParams);
		}

		// Losing the device from discovery affects no state.
		@Override
		public void onDiscoveredDeviceLost(@NonNull ConnectionParams connectionParams) {
		}
		
		@Override
		public void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams connectionParams, int rssi) {
			handleDiscoveryResult(connectionParams);
		}

		@Override
		public String toString() {
			return "DiscoveryListener [" + logger.getTag() + "]";
		}
		
		// Matches by address string. Each matching result, including an RSSI update, posts a
		// discovery stop and sends one DISCOVERY_RESULT.
		private void handleDiscoveryResult(@NonNull ConnectionParams connectionParams) {
			if (connectionParams instanceof BTLEConnectionParams) {
				BTLEConnectionParams discoveredCp = (BTLEConnectionParams) connectionParams;
				String address = discoveredCp.getBluetoothDevice().getAddress();
				if ( (address != null) && address.equals(mDevice.getAddress())) {
					postStopDiscovery();		
					handleEvent(Event.DISCOVERY_RESULT);
				}
			}
		}
	};
	
	/**
	 * The state before connect() is called. CONNECT is the only event it acts on, so the machine
	 * can be started from here only once.
	 */
	private class State_NULL extends State {
		
		@Override
		public String toString() {
			return "NULL";
		}
		
		@Override
		@NonNull
		SensorConnectionState getSensorConnectionState() {
			return SensorConnectionState.DISCONNECTED;
		}
		
		@Override
		boolean hasWakeLock() {
			return false;
		}
		
		@Override
		void handleEvent(@NonNull Event evt, @NonNull Object... args) {
			
			switch (evt) {
			case STATE_ENTRY:
				break;
				
			case CONNECT:
				gotoState(new State_WAIT_CONNECT());
				break;
				
			case GATT_CONN:
			case SERVICES:
			case MTU_RSP:
			case GATT_DISCONN:
			case DISCONNECT:
			case INTERRUPT:
			case READ_RSSI:
				// These events need a gatt or a started machine, neither of which exists yet.
				Logger.assert_("Unexpected event " + evt + " in " + this); // Should never happen.
				break;

			case POLL:
				iterateStateTime();
				break;
				
			case DISCOVERY_RESULT: // We could be getting discovery results that we haven't decided to stop just yet.
				break;	
			
			default:
				Logger.assert_(evt);
				break;
			}
		}
	}
	
	private class State_WAIT_CONNECT extends State {
		
		/**
		 * Number of matching scan results seen since entry; the code only tests whether it is
		 * still zero.
		 */
		int discoveryResults = 0;
		
		@Override
		public String toString() {
			return "WAIT_CONNECT";
		}
		
		@Override
		@NonNull
		SensorConnectionState getSensorConnectionState() {
			return SensorConnectionState.CONNECTING;
		}

		@Override
		boolean hasWakeLock() {
			return true;
		}
		
		@Override
		void handleEvent(@NonNull Event evt, @NonNull Object... args) {
			switch (evt) {
			case STATE_ENTRY:
				
				// Only let the first one in the queue AKA connect 
				synchronized (CONNECT_QUEUE) {
					// Removing first keeps at most one entry per device, and adding puts it at the
					// tail. A device re-entering after recovery therefore waits behind any device
					// already queued.
					CONNECT_QUEUE.removeAll(mDevice);
					CONNECT_QUEUE.add(mDevice);
				}
				boolean btlePreDiscoveryRequired = mCfg.isBtlePreDiscoveryRequired();
				logger.i("handleEvent STATE_ENTRY btlePreDiscoveryRequired", btlePreDiscoveryRequired);
				if (btlePreDiscoveryRequired) {
					// Discovery is started on the handler; the results that arrive are counted
					// under DISCOVERY_RESULT below.
					postStartDiscovery();
				}
				break;
			
			case CONNECT:
			case GATT_CONN:
			case SERVICES:
			case MTU_RSP:
			case GATT_DISCONN:
			case INTERRUPT:
			case READ_RSSI:
				logger.e("Unexpected event", evt, "in", this); // Should never happen.
				break;
			
			case DISCONNECT:
				// No gatt exists yet in WAIT_CONNECT, so there is nothing to close; only the
				// pre-discovery started on entry is stopped.
				if (mCfg.isBtlePreDiscoveryRequired()) {
					postStopDiscovery();
				}
				gotoState(new State_DISCONNECTED(null));
				break;
				
			case POLL:
				
				// Time counts even while Bluetooth is off, so both pre-discovery waits below may
				// already have expired when it comes back on.
				long stateTimeSec = iterateStateTime();
				
				if (!BTLEChecker.isEnabled()) {
					logger.e("handleEvent POLL Bluetooth not enabled");
					break;
				}
				
				// Both waits use the same time since entry. Example: a match at poll 3 with
				// discovery still running until poll 6 lets the device move on at poll 6. With no
				// match at all, both limits of 10 are reached on poll 10 and it moves on anyway.
				if (mCfg.isBtlePreDiscoveryRequired()) {
					if ( (discoveryResults == 0) && (stateTimeSec < WAIT_FOR_DISCOVERY_RESULT_TIMEOUT_SEC) ) {
						logger.d("handleEvent waiting discovery result");
						break;
					}
					
					if (mParent.isDiscovering() && (stateTimeSec < WAIT_FOR_DISCOVERY_STOP_SEC)) {
						logger.d("handleEvent waiting discovery to stop");
						break;
					}
				}
				
				// Example: with queue [A, B], B waits on every poll until A leaves the queue. A
				// leaves when it is connected, recovering, disconnecting or disconnected, or after
				// 10 polls in CONNECTING.
				synchronized (CONNECT_QUEUE) {
					BluetoothDevice firstInLine = CONNECT_QUEUE.getFirst();
					if (firstInLine == null) { // Should never happen.
						logger.e("handleEvent POLL unexpected empty connect queue");
					} else if (!firstInLine.equals(mDevice)) {						
						logger.w("handleEvent POLL cannot connect yet, waiting for", firstInLine.getName(), "to connect");
						break;
					}
				}
				// Reached when this device heads the queue, and also when the queue is empty.
				gotoState(new State_CONNECTING());
				break;
				
			case DISCOVERY_RESULT:
				++discoveryResults;
				break;
			
			default:
				Logger.assert_(evt);
				break;
			}
		}
	};
	
	/**
	 * Creates the gatt on entry, then waits for the link to come up and chooses between the MTU
	 * request and service discovery.
	 */
	private class State_CONNECTING extends State {

		/**
		 * Set on STATE_ENTRY and read by later events; the lock keeps the connectGatt call and the
		 * storing of its result together.
		 */
		final AtomicReference<BluetoothGatt> gattRef = new AtomicReference<BluetoothGatt>();
		
		@Override
		public String toString() {
			return "CONNECTING";
		}
		
		@Override
		@NonNull
		SensorConnectionState getSensorConnectionState() {
			return SensorConnectionState.CONNECTING;
		}

		@Override
		boolean hasWakeLock() {
			return true;
		}
		
		@Override
		void handleEvent(@NonNull Event evt, @NonNull Object... args) {
			switch (evt) {
			case STATE_ENTRY:
				BluetoothGatt gatt;
				synchronized (gattRef) {
					// Null here means Android returned no gatt or the call threw an exception.
					gatt = connectGatt(mParent.getContext(), mDevice, mBTLEGattCallback);
					gattRef.set(gatt);
				}
				if (gatt == null) {
					// Should never happen.
					gotoState(new State_RECOVERING(null, HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECT_GATT_FAILURE));
				}
				break;
				
			case CONNECT:
			case SERVICES:
			case MTU_RSP:
			case READ_RSSI:
				logger.e("Unexpected event", evt, "in", this); // Should never happen.
				break;
				
			case GATT_CONN:
				BluetoothGatt connectedGatt;
				synchronized (gattRef) {
					connectedGatt = gattRef.get();
				}
				if (connectedGatt == null) {
					logger.e("handleEvent", evt, "unexpected gatt null");
					gotoState(new State_RECOVERING(null, HardwareConnectorEnums.SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE));
				} else {
					// mRequestMtu is read at this moment: true sends the MTU exchange before
					// discovery, false goes straight to discovery.
					if (mRequestMtu.get()) {
						logger.i("handleEvent", evt, "requesting mtu");
						gotoState(new State_REQUEST_MTU(connectedGatt));
					} else {
						gotoState(new State_DISCOVERING_SERVICES(connectedGatt));
					}
				}
				break;
			
			case GATT_DISCONN:
				BluetoothGatt disconnectedGatt;
				synchronized (gattRef) {
					disconnectedGatt = gattRef.get();
				}
				// The gatt, which may be null, is handed to RECOVERING to be disconnected and
				// closed.
				gotoState(new State_RECOVERING(disconnectedGatt, HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECT_GATT_FAILURE));
				break;
				
			case POLL:
				if (!BTLEChecker.isEnabled()) {
					logger.e("Bluetooth is off");
					gotoState(new State_RECOVERING(null, HardwareConnectorEnums.SensorConnectionError.BTLE_DISABLED));
					break;
				}
				// Example timeline: at poll 10 the device gives up its place in CONNECT_QUEUE so
				// another device can start connecting, while it keeps waiting itself; at poll 60
				// the attempt ends in RECOVERING with a timeout error.
				long stateTimeSec = iterateStateTime();
				if (stateTimeSec == WAIT_FOR_DISCOVERY_RESULT_TIMEOUT_SEC) {
					synchronized (CONNECT_QUEUE) {
						logger.w("Releasing connect lock");
						CONNECT_QUEUE.removeAll(mDevice);
					}
				} else if (stateTimeSec >= CONNECTING_TIMEOUT_SEC) {
					logger.e(this, "TIMEOUT");
					gotoState(new State_RECOVERING(gattRef.get(), HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECT_GATT_TIMEOUT));
				} else if (stateTimeSec % 5 == 0) {
					logger.d("Still connecting...");
				}
				break;
				
			case DISCONNECT:
				gotoState(new State_DISCONNECTING(gattRef.get()));
				break;
				
			case INTERRUPT:
				gotoState(new State_RECOVERING(gattRef.get(), HardwareConnectorEnums.SensorConnectionError.BTLE_INTERUPTED));
				break;
				
			case DISCOVERY_RESULT:	
				break;
			
			default:
				Logger.assert_(evt);
				break;
			}
		}
	}

	/**
	 * A best-effort MTU exchange. Failure to send, an older Android version, a response, or 30
	 * polls without one all continue to service discovery with the same gatt. Only disconnect,
	 * interrupt or loss of the link take another path.
	 */
	private class State_REQUEST_MTU extends State {
		
		@NonNull
		final BluetoothGatt gatt;
		
		State_REQUEST_MTU(@NonNull BluetoothGatt gatt) {
			this.gatt = gatt;
		}
		
		@Override
		public String toString() {
			return "REQUEST_MTU";
		}
		
		@Override
		@NonNull
		SensorConnectionState getSensorConnectionState() {
			return SensorConnectionState.CONNECTING;
		}

		@Override
		boolean hasWakeLock() {
			return true;
		}
		
		@Override
		void handleEvent(@NonNull Event evt, @NonNull Object... args) {
			switch (evt) {
			case STATE_ENTRY:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// 512 is the size asked of Android. getMaxPacketSize later reads the
					// negotiated size and limits it by the config.
					boolean ok = gatt.requestMtu(512);
					if (ok) {
						logger.i(">> GATT requestMtu(512) OK");
					} else {
						logger.e(">> GATT requestMtu(512) FAIL");
						gotoState(new State_DISCOVERING_SERVICES(gatt));
					}
				} else {
					gotoState(new State_DISCOVERING_SERVICES(gatt));
				}
				break;
				
			case CONNECT:
			case GATT_CONN:
			case SERVICES:
			case READ_RSSI:
				logger.e("Unexpected event", evt, "in", this); // Should never happen.
				break;
				
			case MTU_RSP:
				gotoState(new State_DISCOVERING_SERVICES(gatt));
				break;
			
			case GATT_DISCONN:
				gotoState(new State_RECOVERING(gatt, HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECTION_LOST));
				break;
				
			case POLL:
				long stateTimeSec = iterateStateTime();
				if (stateTimeSec >= 30) {
					logger.e(this, "TIMEOUT");
					gotoState(new State_DISCOVERING_SERVICES(gatt));
				} else if (stateTimeSec % 5 == 0) {
					logger.d("Still requesting mtu...");
				}
				break;
				
			case DISCONNECT:
				gotoState(new State_DISCONNECTING(gatt));
				break;
				
			case INTERRUPT:
				gotoState(new State_RECOVERING(gatt, HardwareConnectorEnums.SensorConnectionError.BTLE_INTERUPTED));
				break;
				
			case DISCOVERY_RESULT:	
				break;
			
			default:
				Logger.assert_(evt);
				break;
			}
		}
	}
	
	private class State_DISCOVERING_SERVICES extends State {
		
		/**
		 * Filled by populateChars under its own lock. It is also the map that CONNECTED wraps, so
		 * the entries found here are the ones used while connected.
		 */
		@NonNull
		final Map<Type, BTLECharacteristic> chars = new EnumMap<Type, BTLECharacteristic>(Type.class);
		
		@NonNull
		final BluetoothGatt gatt;
		
		State_DISCOVERING_SERVICES(@NonNull BluetoothGatt gatt) {
			this.gatt = gatt;
		}
		
		@Override
		public String toString() {
			return "DISCOVERING";
		}
		
		@Override
		@NonNull
		Map<Type, BTLECharacteristic> copyChars() {
			// Returns an empty map before discovery has filled chars, and a copy afterwards.
			synchronized (chars) {
				if (chars.isEmpty()) {
					return new EnumMap<Type, BTLECharacteristic>(Type.class);
				} else {
					return new EnumMap<Type, BTLECharacteristic>(chars);		
				}
			}
		}
		
		@Override
		BTLECharacteristic getChar(Type t) {
			synchronized (chars) {
				return chars.get(t);
			}
		}	
		
		@Override
		@Nullable
		BluetoothGatt getConnectedGatt() {
			// The gatt is exposed only once chars holds at least one entry, so queue calls get
			// QUEUE_DISABLED until then.
			synchronized (chars) {
				if (chars.isEmpty()) {
					return null;
				} else {
					return gatt;		
				}
			}
		}
		
		@Override
		@NonNull
		SensorConnectionState getSensorConnectionState() {
			return SensorConnectionState.CONNECTING;
		}

		@Override
		boolean hasWakeLock() {
			return true;
		}
		
		@Override
		void handleEvent(@NonNull Event evt, @NonNull Object... args) {
			switch (evt) {
			case STATE_ENTRY:
				
				synchronized (chars) {
					// If the gatt already lists services with supported characteristics at this
					// point, the discoverServices round trip is skipped and the state goes
					// straight to CONNECTED.
					populateChars(gatt, chars, logger);
				}
				
				if (chars.size() > 0) {
					logger.d(">> Parent onCharacteristicsDiscovered (pre discovery characteristics found)");
					EnumSet<Type> chars = EnumSet.copyOf(this.chars.keySet());
					assert(chars != null);
					mParent.onCharacteristicsDiscovered(chars);
					gotoState(new State_CONNECTED(gatt, this.chars));
				} else if (gatt.discoverServices()) {
					logger.i(">> GATT discoverServices() OK");
				} else {
					logger.e(">> GATT discoverServices() FAIL");
					gotoState(new State_RECOVERING(gatt, HardwareConnectorEnums.SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE));
				}
				break;
				
			case CONNECT:
			case GATT_CONN:
			case MTU_RSP:
			case READ_RSSI:
				logger.e("Unexpected event", evt, "in", this); // Should never happen.
				break;
				
			case SERVICES:
				// args[0] is the flag that onServDiscovered derived from the GATT status.
				Boolean ok = (Boolean) args[0];
				assert(ok != null);
				if (ok) {
					synchronized (chars) {
						populateChars(gatt, chars, logger);
					}
					// If discovery succeeds but finds no supported characteristic, the Parent is
					// not told, yet the state still becomes CONNECTED with an empty map.
					if (chars.size() > 0) {
						EnumSet<Type> copy = EnumSet.copyOf(chars.keySet());
						assert(copy != null);
						logger.d(">> Parent onCharacteristicsDiscovered");
						mParent.onCharacteristicsDiscovered(copy);
					}
					gotoState(new State_CONNECTED(gatt, this.chars));
				} else {
					gotoState(new State_RECOVERING(gatt, HardwareConnectorEnums.SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE));
				}
				break;
			
			case GATT_DISCONN:
				gotoState(new State_RECOVERING(gatt, HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECTION_LOST));
				break;
				
			case POLL:
				long stateTimeSec = iterateStateTime();
				// After 20 polls without a SERVICES event, the attempt ends in RECOVERING with a
				// discovery timeout error.
				if (stateTimeSec >= DISCOVERY_TIMEOUT_SEC) {
					logger.e(this, "TIMEOUT");
					gotoState(new State_RECOVERING(gatt, HardwareConnectorEnums.SensorConnectionError.BTLE_DISCOVER_SERVICES_TIMEOUT));
				} else if (stateTimeSec % 5 == 0) {
					logger.d("Still discovering...");
				}
				break;
				
			case DISCONNECT:
				gotoState(new State_DISCONNECTING(gatt));
				break;
				
			case INTERRUPT:
				gotoState(new State_RECOVERING(gatt, HardwareConnectorEnums.SensorConnectionError.BTLE_INTERUPTED));
				break;
			
			case DISCOVERY_RESULT:	
				break;
				
			default:
				Logger.assert_(evt);
				break;
			}
		}
	}
	
	private class State_CONNECTED extends State {
		
		@NonNull
		final BluetoothGatt gatt;
		
		@NonNull
		final Map<Type, BTLECharacteristic> chars;
		
		/**
		 * Kept apart from polls only to log a line every 60 polls, which is about once a minute.
		 */
		long pollCount = 0;
		
		State_CONNECTED(@NonNull BluetoothGatt gatt, @NonNull Map<Type, BTLECharacteristic> chars) {
			this.gatt = gatt;
			// A read-only view over the discovering state's map; copyChars hands out copies, so
			// callers never hold this map.
			this.chars = Collections.unmodifiableMap(chars);
		}
		
		@Override
		public String toString() {
			return "CONNECTED";
		}
		
		@Override
		@NonNull
		Map<Type, BTLECharacteristic> copyChars() {
			if (chars.isEmpty()) {
				return new EnumMap<Type, BTLECharacteristic>(Type.class);
			} else {
				return new EnumMap<Type, BTLECharacteristic>(chars);		
			}
		}
		
		@Override
		@Nullable
		BTLECharacteristic getChar(Type t) {
			return chars.get(t);
		}
		
		/**
		 * Unlike the discovering state, returns the gatt even when no characteristics were found.
		 */
		@Override
		BluetoothGatt getConnectedGatt() {
			return gatt;
		}
		
		@Override
		@NonNull
		SensorConnectionState getSensorConnectionState() {
			return SensorConnectionState.CONNECTED;
		}
		
		@Override
		boolean hasWakeLock() {
			return true;
		}
		
		@Override
		void handleEvent(@NonNull Event evt, @NonNull Object... args) {
			switch (evt) {
			case STATE_ENTRY:
				// Once connected, this device no longer blocks others waiting in CONNECT_QUEUE.
				synchronized (CONNECT_QUEUE) {
					CONNECT_QUEUE.removeAll(mDevice);
				}
				if (mCfg.isBtlePreDiscoveryRequired()) {
					logger.i("handleEvent STATE_ENTRY stopDiscovery");
					postStopDiscovery();
				}
				break;
				
			case CONNECT:
			case GATT_CONN:
			case SERVICES:
			case MTU_RSP:
				logger.e("Unexpected event", evt, "in", this); // Should never happen.
				break;
			
			case GATT_DISCONN:
				gotoState(new State_RECOVERING(gatt, HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECTION_LOST));
				break;
			
			case POLL:
				long stateTimeSec = iterateStateTime();
				// The Parent gets the number of polls since entry, starting at 1.
				mParent.onConnectedPoll(stateTimeSec);
				++pollCount;
				if (pollCount % 60 == 0) {
					logger.d("handleEvent connected for", pollCount, "sec");
				}
				break;
				
			case DISCONNECT:
				gotoState(new State_DISCONNECTING(gatt));
				break;
				
			case INTERRUPT:
				gotoState(new State_RECOVERING(gatt, HardwareConnectorEnums.SensorConnectionError.BTLE_INTERUPTED));
				break;
				
			case DISCOVERY_RESULT:
				break;
	
			case READ_RSSI:
				// Queued on P1 with the fixed id "RSSI", which onRssiRead reports back. Each
				// READ_RSSI event adds one command.
				BTLECmdQueue.addP1(new Cmd(mDevice, "RSSI", null, null, 20000, 1) {
					
					@NonNull
					@Override
					public CmdSendResult sendReq() {
						// Uses the gatt captured by this state, not a fresh lookup of the current
						// state at send time.
						boolean ok = gatt.readRemoteRssi();
						logger.ve(ok, ">> GATT readRemoteRssi", ToString.ok(ok));
						return ok ? CmdSendResult.SENT_OK : CmdSendResult.SEND_FAIL;
					}

					@Override
					protected void onCmdFail() {
						logger.e("<< GATT readRemoteRssi FAILED");
					}

					@Override
					protected void onCmdRspOk(Object responseObject) {
						Integer rssi = (Integer) responseObject;
						assert(rssi != null);
						logger.v("<< GATT readRemoteRssi OK", rssi);
						mParent.onReadRemoteRssi(rssi);
					}
				});
				break;
			
			default:
				Logger.assert_(evt);
				break;
			}
		}
	}
	
	private class State_DISCONNECTING extends State {
		
		@Nullable
		final BluetoothGatt gatt;
		
		/**
		 * Null when disconnecting from a state that held no gatt.
		 */
		State_DISCONNECTING(@Nullable BluetoothGatt gatt) {
			this.gatt = gatt;
		}
		
		@Override
		public String toString() {
			return "DISCONNECTING";
		}
		
		@Override
		@NonNull
		SensorConnectionState getSensorConnectionState() {
			return SensorConnectionState.DISCONNECTING;
		}

		@Override
		boolean hasWakeLock() {
			return false;
		}
		
		@Override
		void handleEvent(@NonNull Event evt, @NonNull Object... args) {
			switch (evt) {
			case STATE_ENTRY:
				synchronized (CONNECT_QUEUE) {
					CONNECT_QUEUE.removeAll(mDevice);
				}
				if (gatt != null) {
					// Besides disconnecting, gattDisconnect may refresh the gatt cache and toggle
					// Bluetooth, depending on the config and on charChangeImminent.
					gattDisconnect(gatt);
				}
				if (mCfg.isBtlePreDiscoveryRequired()) {
					logger.i("handleEvent STATE_ENTRY stopDiscovery");
					postStopDiscovery();
				}
				break;
				
			case CONNECT:
			case GATT_CONN:
			case SERVICES:
			case MTU_RSP:
			case INTERRUPT:
			case READ_RSSI:
				logger.e("Unexpected event", evt, "in", this); // Should never happen.
				break;
				
			// After the link drops, or after 10 polls without it dropping, the gatt is handed to
			// DISCONNECTED to be closed.
			case GATT_DISCONN:
				gotoState(new State_DISCONNECTED(gatt));
				break;
				
			case POLL:
				long stateTimeSec = iterateStateTime();
				if (stateTimeSec >= DISCONNECTING_TIMEOUT_SEC) {
					logger.e(this, "TIMEOUT");
					gotoState(new State_DISCONNECTED(gatt));
				} else if (stateTimeSec % 5 == 0) {
					logger.d("Still disconnecting...");
				}
				break;
				
			// A repeated disconnect is ignored while one is already in progress.
			case DISCONNECT:
			case DISCOVERY_RESULT:
				break;
			
			default:
				Logger.assert_(evt);
				break;
			}
		}
	}
	
	/**
	 * Final state: closes any remaining gatt and stops the gatt callback.
	 */
	private class State_DISCONNECTED extends State {
		
		/**
		 * The gatt still to be closed on entry; null when there is none.
		 */
		@Nullable
		BluetoothGatt deadGatt;
		
		State_DISCONNECTED(@Nullable BluetoothGatt deadGatt) {
			this.deadGatt = deadGatt;
		}
		
		@Override
		public String toString() {
			return "DISCONNECTED";
		}
		
		@Override
		@NonNull
		SensorConnectionState getSensorConnectionState() {
			return SensorConnectionState.DISCONNECTED;
		}

		@Override
		boolean hasWakeLock() {
			return false;
		}
		
		@Override
		void handleEvent(@NonNull Event evt, @NonNull Object... args) {
			switch (evt) {
			case STATE_ENTRY:
				synchronized (CONNECT_QUEUE) {
					CONNECT_QUEUE.removeAll(mDevice);
				}
				if (deadGatt != null) {
					// Cleared after closing so this state holds no reference to a closed gatt.
					gattClose(deadGatt);
					deadGatt = null;
				}
				System.gc();
				// By now gotoState has stopped the poller for this state. With the callback also
				// stopped, the machine reacts to nothing further: DISCONNECT and DISCOVERY_RESULT
				// are ignored and everything else is logged as unexpected.
				mBTLEGattCallback.stop();
				break;
				
			case CONNECT:
			case GATT_CONN:
			case SERVICES:
			case MTU_RSP:
			case GATT_DISCONN:
			case POLL:
			case INTERRUPT:
			case READ_RSSI:
				logger.e("Unexpected event", evt, "in", this); // Should never happen.
				break;
				
			case DISCONNECT:
			case DISCOVERY_RESULT:
				break;
			
			default:
				Logger.assert_(evt);
				break;
			}
		}
	}
	
	/**
	 * Recovering sits between disconnected and connect states and gives the BTLE stack time to
	 * unwind from what happened.
	 */
	private class State_RECOVERING extends State {
		
		/**
		 * Taken from mustLock when this state is built, then reset to the 6-second default. Only
		 * the recovery that directly follows interrupt() gets the shorter 2 seconds.
		 */
		final int recoveryTimeSec;
		
		@Nullable
		final BluetoothGatt deadGatt;
		
		/**
		 * When built from a state handler, this runs with mustLock held, so onDeviceError is
		 * called under the lock and before gotoState installs this state.
		 */
		State_RECOVERING(@Nullable BluetoothGatt deadGatt, @NonNull SensorConnectionError error) {
			this.deadGatt = deadGatt;
			synchronized (mustLock) {
				recoveryTimeSec = mustLock.recoveryTimeSec;
				mustLock.recoveryTimeSec = RECOVERY_TIMEOUT_SEC; 
			}
			mParent.onDeviceError(error);
		}
		
		@Override
		public String toString() {
			return "RECOVERING";
		}
		
		@Override
		@NonNull
		SensorConnectionState getSensorConnectionState() {
			return SensorConnectionState.CONNECTING;
		}

		@Override
		boolean hasWakeLock() {
			return true;
		}
		
		@Override
		void handleEvent(@NonNull Event evt, @NonNull Object... args) {
			switch (evt) {
			case STATE_ENTRY:
				synchronized (CONNECT_QUEUE) {
					CONNECT_QUEUE.removeAll(mDevice);
				}
				if (deadGatt != null) {
					// Disconnecting before closing lets gattDisconnect's refresh and toggle logic
					// run on failure paths too.
					gattDisconnect(deadGatt);
					gattClose(deadGatt);
				}
				if (mCfg.isBtlePreDiscoveryRequired()) {
					logger.i("handleEvent STATE_ENTRY stopDiscovery");
					postStopDiscovery();
				}
				break;
				
			case CONNECT:
			case GATT_CONN:
			case SERVICES:
			case MTU_RSP:
			case READ_RSSI:
				logger.e("Unexpected event", evt, "in", this); // Should never happen.
				break;
				
			case GATT_DISCONN:
				// Ignore, state will still reconnect after recovery period anyway.
				break;
				
			case POLL:
				long stateTimeSec = iterateStateTime();
				// Example: after interrupt() the limit is 2, so WAIT_CONNECT is entered on the
				// second poll; after a lost connection it takes 6 polls.
				if (stateTimeSec >= recoveryTimeSec) {
					logger.i("RECOVERY COMPLETE");
					gotoState(new State_WAIT_CONNECT());
				}
				break;
				
			case DISCONNECT:
				// The dead gatt was already closed on entry, so nothing is passed on to close.
				gotoState(new State_DISCONNECTED(null));
				break;
				
			case INTERRUPT:
				// Ignore, if we are already interrupted.
				break;
				
			case DISCOVERY_RESULT:
				break;
			
			default:
				Logger.assert_(evt);
				break;
			}
		}
	}
	
	//
	// Public
	//
	
	public interface Parent {

		@NonNull
		Context getContext();
		
		/**
		 * startDiscovery and stopDiscovery are called only from runnables posted on mHandler,
		 * never with mustLock held.
		 */
		@NonNull
		DiscoveryResult startDiscovery(@NonNull DiscoveryListener listener);
		
		void stopDiscovery(@NonNull DiscoveryListener listener);
		
		/**
		 * Polled in WAIT_CONNECT to hold off connecting while a scan is still running.
		 */
		boolean isDiscovering();
		
		/**
		 * Called once per poll while CONNECTED, with the number of polls since CONNECTED was
		 * entered.
		 */
		void onConnectedPoll(long timeInStateSec);
		
		void onCharacteristicsDiscovered(@NonNull Set<BTLECharacteristic.Type> chars);
		
		/**
		 * Called outside mustLock, at most once per handled event, with the net state after any
		 * chained transitions.
		 */
		void onDeviceConnectionStateChanged(@NonNull SensorConnectionState state);
		
		/**
		 * Called from State_RECOVERING's constructor, each time a failure, timeout, interrupt or
		 * link loss leads to recovery.
		 */
		void onDeviceError(@NonNull SensorConnectionError error);
		
		void onReadRemoteRssi(int rssi);
		
		void onCharacteristicChanged(@NonNull Type charType, @NonNull byte[] data);
		
		/**
		 * data is null when ok is false.
		 */
		void onCharacteristicRead(@NonNull Type charType, boolean ok, @Nullable byte[] data);
		
		void onCharacteristicWrite(@NonNull Type charType, boolean ok);
		
		void onSetNotifResult(@NonNull Type charType, boolean ok);
	}
	
	/**
	 * Builds its collaborators but neither polls nor connects; nothing happens until connect()
	 * moves the machine out of its NULL state.
	 */
	@SuppressLint("NewApi")
	public BTLEGattSM(@NonNull Parent parent, @NonNull BTLEGattCfg cfg, @NonNull BluetoothDevice device, @NonNull String logTag) {
		mDevice = device;
		mParent = parent;
		mCfg = cfg;
		// mWakeLock is declared near the end of the class but is assigned here.
		mWakeLock = new PowerPartialWakeLock(logTag);
		logger = new Logger("BTLEGattSM-" + logTag);
		mBtleToggler = new BTLEToggler(mParent.getContext(), 2000, logTag);
		logger.i("alloc-construct");
	}
	
	public int clearCmdsWithPacketType(@NonNull Packet.Type ptype) {
		logger.i("clearCmdsWithPacketType", ptype);
		// Commands from queueWrite carry their packet type, so this drops this device's pending
		// writes of that type and returns how many were dropped.
		return BTLECmdQueue.clearTag(mDevice, ptype);
	}
	
	/**
	 * CONNECT is acted on only in the NULL state; in every other state it is logged as unexpected.
	 */
	public void connect() {
		logger.i("connect");
		handleEvent(Event.CONNECT);
	}
	
	public void disconnect() {
		logger.i("disconnect");
		handleEvent(Event.DISCONNECT);
	}
	
	/**
	 * Gets all BTLE characteristic that we believe the peer to support. 
	 * @return the supported characteristic types.
	 */
	@NonNull
	public Set<Type> getAll() {
		// Returns the key set of a fresh copy, so the result does not follow later state changes.
		synchronized (mustLock) {
			return mustLock.state.copyChars().keySet();
		}
	}

	@NonNull
	public BluetoothDevice getDevice() {
		return mDevice;
	}
	
	/**
	 * Example: a config value of 0 gives 20 whatever Android negotiated; a config value of 244
	 * with Android reporting 185 gives 185.
	 */
	public int getMaxPacketSize() {
		int maxPacketSizeFromCfg = mCfg.getBtleLargeMtuPacketSize();
		if (maxPacketSizeFromCfg == 0) {
			return 20;
		} else {
			int maxPacketSizeFromAndroid = mBTLEGattCallback.getMaxPacketSize();
			return Math.min(maxPacketSizeFromAndroid, maxPacketSizeFromCfg);
		}
	}
	
	/**
	 * @return a {@link Set Set<Type>} of the readable characteristic types of this device.
	 */
	@NonNull
	public Set<Type> getReadableCharTypes() {
		synchronized (mustLock) {
			Map<Type, BTLECharacteristic> chars = mustLock.state.copyChars();
			// Works on a copy from copyChars, so removing entries leaves the state's own map
			// untouched.
			for (Iterator<Entry<Type, BTLECharacteristic>> iterator = chars.entrySet().iterator(); iterator.hasNext();) {
				Entry<Type, BTLECharacteristic> next = iterator.next();
				assert(next != null);
				BTLECharacteristic ch = next.getValue();
				assert(ch != null);
				if (!ch.supportsRead()) {
					iterator.remove();
				}
			}
			// These types are dropped from the result even when they support reads.
			chars.remove(Type.BOLT_CFG);
			chars.remove(Type.BOLT_FILE);
			chars.remove(Type.BOLT_FIT);
			chars.remove(Type.BOLT_NOTIF);
			chars.remove(Type.BOLT_SENSOR);
			chars.remove(Type.BOLT_SHARE);
			chars.remove(Type.BOLT_WIFI);
			chars.remove(Type.BOLT_WORKOUT);
			chars.remove(Type.HEARTRATE_BODY_SENSOR_LOCATION);
			chars.remove(Type.CYC_SPEED_CADENCE_FEATURE);
			chars.remove(Type.RUN_SPEED_CADENCE_FEATURE);
			chars.remove(Type.GENERAL_PERIPHERAL_PREF_CONN_PARAMS);
			chars.remove(Type.GENERAL_APPEARANCE);
			return chars.keySet();
		}
	}
	
	@NonNull
	public SensorConnectionState getSensorConnectionState() {
		synchronized (mustLock) {
			return mustLock.state.getSensorConnectionState();
		}
	}
	
	public void interrupt(@NonNull String reason) {
		logger.i("interrupt ", reason);
		// The shorter period is set and INTERRUPT is sent under one hold of mustLock, so no other
		// transition can take the short period first. States that ignore INTERRUPT leave the short
		// value set until the next RECOVERING is built.
		synchronized (mustLock) {
			mustLock.recoveryTimeSec = RECOVERY_TIME_INTERRUPT_SEC;
			handleEvent(Event.INTERRUPT);
		}
	}
	
	public boolean isConnected() {
		synchronized (mustLock) {
			return mustLock.state.isConnected();
		}
	}
	
	public boolean isPacketTypeQueued(@NonNull Packet.Type ptype) {
		return BTLECmdQueue.containsTag(mDevice, ptype);
	}

	@SuppressWarnings("null")
	@NonNull
	public BTLEQueueResult queueRead(@NonNull final Type charType) {
		
		// The characteristic name serves as the label in every log line and as the command's
		// toString.
		final String log = charType.name();
		assert(log != null);
		
		final BTLECharacteristic ch;
		// The checks under mustLock only decide whether to queue. sendReq repeats the gatt lookup
		// when the command is actually sent, because the state may have changed by then.
		synchronized (mustLock) {
			BluetoothGatt gatt = mustLock.state.getConnectedGatt();
			if (gatt == null) {
				logger.i("queueRead no gatt", mustLock.state, log);
				return BTLEQueueResult.QUEUE_DISABLED;
			}
			ch = mustLock.state.getChar(charType);
			if (ch == null) {
				logger.e("queueRead no char", log);
				return BTLEQueueResult.CHAR_NOT_FOUND;
			}
		}
		
		String cmdId = createReadId(ch.getUuid());
		// The read id serves as both the command id and the third Cmd argument, and the command
		// goes on the P2 queue.
		BTLECmdQueue.addP2(new Cmd(mDevice, cmdId, cmdId, null, 20000, 1) {

			@SuppressWarnings("null")
			@Override
			@NonNull
			public CmdSendResult sendReq() {
				final BluetoothGatt gatt;
				synchronized (mustLock) {
					gatt = mustLock.state.getConnectedGatt();
				}
				if (gatt == null) {
					// No connected gatt at send time gives SEND_FAIL_DONE; Android refusing the
					// request gives SEND_FAIL.
					return CmdSendResult.SEND_FAIL_DONE;
				} else {
					if (!gatt.readCharacteristic(ch.getRawCharacteristic())) {
						logger.e(">> GATT readCharacteristic FAILED", log);
						return CmdSendResult.SEND_FAIL;
					} else {
						logger.v(">> GATT readCharacteristic OK", log);
						return CmdSendResult.SENT_OK;
					}
				}
			}

			@Override
			public String toString() {
				return log;
			}
			
			@Override
			protected void onCmdFail() {
				logger.e("<< GATT readCharacteristic FAILED", log);
				// On failure the Parent gets ok false and no data.
				mParent.onCharacteristicRead(charType, false, null);
			}

			@SuppressWarnings("null")
			@Override
			protected void onCmdRspOk(Object responseObject) {
				byte[] data = (byte[]) responseObject;
				logger.v("<< GATT readCharacteristic OK", log);
				mParent.onCharacteristicRead(charType, true, data);
			}
		});
		return BTLEQueueResult.QUEUE_COMMAND_OK;
	}
	
	@SuppressWarnings("null")
	@NonNull
	public BTLEQueueResult queueSetNotif(@NonNull final Type charType, @NonNull final BTLECommandSetNotifType notifType) {
		final String log = notifType + "-" + charType;
		final BTLECharacteristic ch;
		final BTLEDescriptor desc;
		synchronized (mustLock) {
			BluetoothGatt gatt = mustLock.state.getConnectedGatt();
			if (gatt == null) {
				logger.e("queueSetNotif no gatt", mustLock.state, log);
				return BTLEQueueResult.QUEUE_DISABLED;
			}
			ch = mustLock.state.getChar(charType);
			if (ch == null) {
				logger.e("queueSetNotif no char", log);
				return BTLEQueueResult.CHAR_NOT_FOUND;
			}
			// Notification setup also needs the CCCD descriptor; a characteristic without one is
			// reported as CHAR_NOT_FOUND.
			desc = ch.getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION); 
			if (desc == null) {
				logger.w("queueSetNotif CCCD not found", log);
				return BTLEQueueResult.CHAR_NOT_FOUND;
			}
		}
		
		String cmdId = createWriteId(ch.getUuid(), desc.getUuid());
		// The two-UUID id matches onDescripWrite, and the command goes on the P1 queue.
		BTLECmdQueue.addP1(new Cmd(mDevice, cmdId, null, null, 20000, 1) {
			
			@SuppressWarnings("null")
			@Override
			@NonNull
			public CmdSendResult sendReq() {
				final BluetoothGatt gatt;
				synchronized (mustLock) {
					gatt = mustLock.state.getConnectedGatt();
				}
				if (gatt == null) {
					return CmdSendResult.SEND_FAIL_DONE;
				} else {
					BluetoothGattDescriptor descriptor = desc.getRawDescriptor();
					byte[] value = null;
					switch (notifType) {
					case NOTIF:
						value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; 
						break;
					case INDIC:
						value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
						break;
					case DISABLE:
						value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
						break;
					}
					// The local notification setting is changed first, then the chosen value is
					// written to the peer's CCCD. Any failing step returns before the next one
					// runs.
					if (!gatt.setCharacteristicNotification(ch.getRawCharacteristic(), notifType.isEnabled())) {
						logger.e(">> GATT setCharacteristicNotification FAILED", log);
						return CmdSendResult.SEND_FAIL;
					}
					if (!descriptor.setValue(value)) {
						logger.e(">> GATT descriptor.setValue() FAILED");
						return CmdSendResult.SEND_FAIL;
					}
					BluetoothGattCharacteristic ch = descriptor.getCharacteristic();
					assert(ch != null); // descriptor has to belong to a characteristic
					// The owning characteristic's write type is set to default only for the
					// writeDescriptor call and restored right after, so a no-response type set by
					// queueWrite is kept.
					int originalWriteType = ch.getWriteType();
					ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					boolean ok = gatt.writeDescriptor(descriptor);
					ch.setWriteType(originalWriteType);
					if (!ok) {
						logger.e(">> GATT writeDescriptor FAILED", log);
						return CmdSendResult.SEND_FAIL;
					} else {
						logger.v(">> GATT writeDescriptor OK", log);
						return CmdSendResult.SENT_OK;
					}
				}
			}

			@Override
			public String toString() {
				return log;
			}
			
			@Override
			protected void onCmdFail() {
				logger.e("<< GATT writeDescriptor FAILED");
				mParent.onSetNotifResult(charType, false);
			}

			@Override
			protected void onCmdRspOk(Object responseObject) {
				logger.v("<< GATT writeDescriptor OK");
				mParent.onSetNotifResult(charType, true);
			}
		});
		return BTLEQueueResult.QUEUE_COMMAND_OK;
	}

	@SuppressWarnings("null")
	@NonNull
	public BTLEQueueResult queueWrite(@NonNull final Type charType, @NonNull final byte[] data, @NonNull final Packet.Type packetType, final int id) {
		final String log = charType + "-" + packetType + "-" + id;
		final BTLECharacteristic ch;
		
		synchronized (mustLock) {
			BluetoothGatt gatt = mustLock.state.getConnectedGatt();
			if (gatt == null) {
				logger.e("queueWrite no gatt", mustLock.state, log);
				return BTLEQueueResult.QUEUE_DISABLED;
			}
			ch = mustLock.state.getChar(charType);
			if (ch == null) {
				logger.e("queueWrite no char", log);
				return BTLEQueueResult.CHAR_NOT_FOUND;
			}
		}
		
		String cmdId = createWriteId(ch.getUuid());
		
		// Example: ordinal 3 and id 42 give 30042. Any id below 10000 keeps values of different
		// packet types apart.
		int uniqueId = packetType.ordinal() * 10000 + id;
		
		boolean useP1;
		// File data and stop-transfer packets go on the same P2 queue as reads; every other packet
		// type goes on P1.
		switch (packetType) {
			case BFileDataPacket:
			case BFileStopTransfer:
				useP1 = false;
				break;
			default:
				useP1 = true;
				break;
		}
		
		// cmdId depends only on the characteristic, so responses are matched per characteristic.
		// packetType travels with the command, and clearCmdsWithPacketType and isPacketTypeQueued
		// search for it.
		BTLECmdQueue.add(useP1, new Cmd(mDevice, cmdId, uniqueId, packetType, 20000, 1) {
			
			@SuppressWarnings("null")
			@Override
			@NonNull
			public CmdSendResult sendReq() {
				final BluetoothGatt gatt;
				synchronized (mustLock) {
					gatt = mustLock.state.getConnectedGatt();
				}
				if (gatt == null) {
					return CmdSendResult.SEND_FAIL_DONE;
				} else {
					// Write the characteristic
					BluetoothGattCharacteristic characteristic = ch.getRawCharacteristic();
					int properties = characteristic.getProperties();
					String ackType;
					// An acknowledged write is used when both properties are set. When neither is
					// set, the existing write type is kept and the write is still attempted.
					if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
						ackType = "ack";
						characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					} else if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
						ackType = "noack";
						characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					} else {
						ackType = "err";
						logger.e("sendWrite unknown write type", properties, BTLEStrings.gattCharacteristicProperties(properties), log); // Should never happen!
					}
					
					// The value is placed on the shared Android characteristic object right before
					// the write, at send time rather than at queue time.
					if (!characteristic.setValue(data)) { 
						logger.e("sendWrite characteristic.setValue() FAILED", ackType, log);
						return CmdSendResult.SEND_FAIL;
					} else if (!writeCharacteristic(gatt, characteristic)) {
						logger.e(">> GATT writeCharacteristic FAILED", ackType, log);
						return CmdSendResult.SEND_FAIL;
					} else {
						logger.v(">> GATT writeCharacteristic OK", ackType, log, Arrays.toString(data));
						return CmdSendResult.SENT_OK;
					}
				}
			}
			
			@Override
			public String toString() {
				return log;
			}
			
			@Override
			protected void onCmdFail() {
				logger.e("<< GATT writeCharacteristic FAIL", log);
				mParent.onCharacteristicWrite(charType, false);
			}

			@Override
			protected void onCmdRspOk(Object responseObject) {
				logger.v("<< GATT writeCharacteristic OK", log);
				mParent.onCharacteristicWrite(charType, true);
			}
		});
		return BTLEQueueResult.QUEUE_COMMAND_OK;
	}
	
	public void requestLargeMtu() {
		int btleLargeMtuPacketSize = mCfg.getBtleLargeMtuPacketSize();
		// A config size of 0 means large MTU is off, and the flag is then left unset.
		if (btleLargeMtuPacketSize == 0) {
			logger.w("requestLargeMtu not supported");
		} else {
			logger.i("requestLargeMtu", btleLargeMtuPacketSize);
			mRequestMtu.set(true);
		}
	}
	
	public void setCharChangeImminent(@NonNull String reason) {
		logger.i("setCharChangeImminent", reason);
		synchronized (mustLock) {
			// The flag is consumed by the next gattDisconnect, where it may trigger a gatt refresh
			// and a Bluetooth toggle.
			mustLock.charChangeImminent = true;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		logger.i("alloc-finalize");
		super.finalize();
	}
	
	boolean queueReadRssi() {
		// true only means a request was handed to the state; the RSSI arrives later through
		// Parent.onReadRemoteRssi. The check and the event take mustLock separately.
		if (isConnected()) {
			handleEvent(Event.READ_RSSI);
			return true;
		} else {
			return false;
		}
	}
	
	@Nullable
	private BluetoothGatt connectGatt(@NonNull Context context, @NonNull BluetoothDevice device, @NonNull BluetoothGattCallback callback) {
		
		BluetoothGatt gatt;
		boolean ok;

		try {
			// Always opens with autoConnect false. When the config asks for auto connect,
			// gatt.connect() is then called on the same gatt, and its result is only logged; the
			// gatt is returned either way.
			gatt = device.connectGatt(context, false, callback);
			ok = (gatt != null);
			logger.ie(ok, "connectGatt device.connectGatt(autoConnect=false)", ToString.ok(ok));
			boolean autoConnect = mCfg.isBtleAutoConnect();
			logger.i("connectGatt autoConnect=" + autoConnect);
			if (ok && autoConnect) {
				ok = gatt.connect();
				logger.ie(ok, "connectGatt gatt.connect()", ToString.ok(ok));
			}
			return gatt;
		} catch (Exception ex) {
			// Any exception gives null, which CONNECTING turns into RECOVERING with a connect
			// failure.
			logger.e("connectGatt Exception", ex);
			ex.printStackTrace();
			return null;
		}
	}
	
	private void gattClose(@NonNull BluetoothGatt gatt) {
		try {
			logger.i(">> GATT close");
			gatt.close();
		} catch (Exception ex) {
			// Exceptions from close are logged and swallowed, so a failing close never interrupts
			// a state entry.
			logger.i("gattClose Exception", ex);
			ex.printStackTrace();
		}
	}
	
	@SuppressLint("NewApi")
	private void gattDisconnect(@NonNull BluetoothGatt gatt) {
		try {
			logger.i(">> GATT disconnect");
			// A throwing disconnect is logged and the refresh and toggle steps below still run.
			gatt.disconnect();
		} catch (Exception ex) {
			logger.e("gattDisconnect Exception", ex);
			ex.printStackTrace();
		}
		
		boolean charChangeImminent;
		synchronized (mustLock) {
			// Read and cleared together, so one setCharChangeImminent call affects only the next
			// disconnect, whatever the refresh mode.
			charChangeImminent = mustLock.charChangeImminent;
			mustLock.charChangeImminent = false;
		}
		
		BTLEGattCfgGattRefreshMode btleGattRefreshMode = mCfg.getBtleGattRefreshMode();
		logger.i("gattDisconnect btleGattRefreshMode", btleGattRefreshMode);
		// Example: REFRESH_ON_DFU_IMMINENT_DISCONNECT refreshes only when the flag was set,
		// REFRESH_EVERY_DISCONNECT refreshes on every call, and any other mode never refreshes.
		switch (btleGattRefreshMode) {
		case REFRESH_ON_DFU_IMMINENT_DISCONNECT:
			if (charChangeImminent) {
				gattRefresh(gatt);
			}
			break;
		case REFRESH_EVERY_DISCONNECT:
			gattRefresh(gatt);
			break;
		default:
			break;
		}
		
		if (charChangeImminent) {
			if (mCfg.isBtleToggleOnCharChangeImminent()) {
				logger.i("gattDisconnect toggleOffOn");
				mBtleToggler.toggleOffOn(500);
			}
		}
	}
	
	private boolean gattRefresh(@NonNull BluetoothGatt gatt) {
		boolean ok = false;
		// refresh is not public API, so it is invoked by reflection.
		try {
			// Any failure, from a missing method to the invocation throwing, leaves ok false.
			Method refreshMethod = gatt.getClass().getMethod("refresh");
			if (refreshMethod != null) {
				ok = (Boolean) refreshMethod.invoke(gatt);
				logger.ie(ok, ">> GATT refresh", ok ? "OK" : "FAILED");
			}
		} catch (Exception ex) {
			logger.e("gattRefresh Exception", ex);
			ex.printStackTrace();
		}
		return ok;
	}
	
	private void gotoState(@NonNull State newState) {
		
		// Only the state swap takes mustLock here; callers inside handleEvent already hold it for
		// the whole transition.
		synchronized (mustLock) {
			State oldState = mustLock.state;
			mustLock.state = newState;
			logger.i("gotoState", oldState, ">>", newState);
		}
		
		logger.setPrefix(newState + "");
		
		// Any state other than CONNECTED drops this device's pending commands from BTLECmdQueue.
		if (!newState.isConnected()) {
			int removed = BTLECmdQueue.clearClient(mDevice);
			logger.i("gotoState", newState, removed, "cmds removed from queue");
		}
		
		// The poller runs in every state except those reporting DISCONNECTED, which are NULL and
		// DISCONNECTED.
		if (newState.isDisconnected()) {
			mPoller.stop();
		} else {
			mPoller.restart(false);
		}
		
		boolean hasWakeLock = newState.hasWakeLock();
		// Passes the new state's hasWakeLock on every transition. It is true for waiting,
		// connecting, MTU, discovering, connected and recovering, and false for null,
		// disconnecting and disconnected.
		mWakeLock.acquire(mParent.getContext(), hasWakeLock);
		
		// Entry runs last, after the command queue, poller and wake lock are set. It may itself
		// call gotoState, so a chain such as DISCOVERING to CONNECTED finishes inside this call.
		newState.handleEvent(Event.STATE_ENTRY);
	}
	
	/**
	 * Passes an event to the current state and notifies the parent if the connection state changed.
	 * 
	 * @param evt
	 * @param args - evt specific arguments.
	 */
	private void handleEvent(@NonNull Event evt, @NonNull Object... args) {
		
		SensorConnectionState changedState = null;
		
		synchronized (mustLock) {
			
			// Compares states before and after, including any chained transitions. Example:
			// CONNECTING to RECOVERING reports CONNECTING on both sides, so the Parent hears
			// nothing. A GATT_CONN that goes through discovery straight to CONNECTED sends a
			// single CONNECTED.
			SensorConnectionState oldState = mustLock.state.getSensorConnectionState();
			
			mustLock.state.handleEvent(evt, args);
			
			SensorConnectionState newState = mustLock.state.getSensorConnectionState();
			
			if (oldState != newState) {
				changedState = newState;
			}
				
		}
		
		// The Parent is notified after mustLock is released, so it can call back into public
		// methods.
		if (changedState != null) {
			logger.d(">> Parent onDeviceConnectionStateChanged", changedState);
			mParent.onDeviceConnectionStateChanged(changedState);
		}
	}
	
	private void postStartDiscovery() {
		
		logger.v(">> Handler post in postStartDiscovery");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				logger.v("<< Handler run in postStartDiscovery");
				// Runs on mHandler, after the state handler that posted it has finished.
				DiscoveryResult discoveryResult = mParent.startDiscovery(mDiscoveryListener);
				logger.v("postStartDiscovery", discoveryResult);
			}
		});
	}
	
	private void postStopDiscovery() {
		
		logger.v(">> Handler post in postStopDiscovery");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				logger.v("<< Handler run in postStopDiscovery");
				// Posted both from states and from the discovery listener, so the same stop can be
				// requested several times.
				mParent.stopDiscovery(mDiscoveryListener);
			}
		});
	}
	
	private boolean writeCharacteristic(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
		try {
			// An exception counts the same as a refused write, so sendReq returns SEND_FAIL.
			return gatt.writeCharacteristic(characteristic);
		} catch (Exception e) {
			logger.e("writeCharacteristic Exception", e);
			return false;
		}
	}
	
	@NonNull
	private static String createReadId(@NonNull UUID charUuid) {
		return "READ-" + charUuid;
	}
	
	@NonNull
	private static String createWriteId(@NonNull UUID charUuid) {
		return "WRITE-" + charUuid;
	}
	
	@NonNull
	private static String createWriteId(@NonNull UUID charUuid, @NonNull UUID descUuid) {
		return "WRITE-" + charUuid + "-" + descUuid;
	}
	
	private static void populateChars(@NonNull BluetoothGatt gatt, @NonNull Map<Type, BTLECharacteristic> chars, @NonNull Logger logger) {
		
		// Clears first, so a second call replaces the earlier result. A null service list leaves
		// the map empty, and when two characteristics map to the same Type the later one wins.
		chars.clear();
		
		List<BluetoothGattService> services = gatt.getServices();
		if (services == null) {
			return;
		}
		
		for (BluetoothGattService gattService:services) {
			
			List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
			if (characteristics == null) {
				continue;
			}
			
			for (BluetoothGattCharacteristic gattChar:characteristics) {
				
				BTLECharacteristic btleChar = BTLECharacteristic.create(gattChar);
				// Only characteristics that BTLECharacteristic.create recognizes are kept; others
				// are logged and skipped.
				if (btleChar != null) {
					int properties = btleChar.getRawCharacteristic().getProperties();
					logger.v("CHAR", btleChar, BTLEStrings.gattCharacteristicProperties(properties));
					chars.put(btleChar.getType(), btleChar);
				} else {
					logger.v("CHAR unsupported characteristic", gattChar.getUuid());
				}
			}
		}
	}
	
	//
	// BroadCast Observation
	//
	
	public interface Observer extends Parent {
		
	}
	
	@NonNull
	private final PowerPartialWakeLock mWakeLock;
	
	/**
	 * Started and stopped only by gotoState; each tick sends one POLL, which the states treat as
	 * one second.
	 */
	@NonNull
	private final RunPoller mPoller = RunPoller.main(1000, "BTLEGattSM-poll", new Runnable() {

		@Override
		public void run() {
			
			handleEvent(Event.POLL);

			synchronized (mustLock) {
				// After the POLL is handled, a state reporting disconnected stops the poller, so
				// polling never continues past DISCONNECTED.
				if (mustLock.state.isDisconnected()) {
					logger.e("run unexpected poll");
					mPoller.stop(); // Safestop, should never happen.
				}
			}
		}
	});
}
