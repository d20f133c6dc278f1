/*
 * A per-device Bluetooth LE GATT connection state machine that connects, discovers services, keeps
 * the link polled and reconnects after failures until the user disconnects. Events come from three
 * sources: the public API (USER_CONNECT from the constructor, USER_DISCONNECT, interrupt), a
 * one-second poll timer that drives every timeout, and BluetoothGattCallback methods, which run on
 * binder threads and repost their results to mHandler. dispatchEvent routes each event to the
 * handler method for the current state, which may call gotoState. gotoState records the new state
 * in the shared GattState, restarts the poll, releases the static connect lock and posts the
 * matching Observer callback. GattState is guarded by its own monitor so the getters work from any
 * thread, and the static ConnectLock lets one instance at a time, bar a 30-second takeover, run
 * connectGatt.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import junit.framework.Assert;

/**
 * State machine managing BTLE GATT connections
 * 
 * NOTE
 * All BluetoothGattCallback's will start on separate threads, so all handlers
 * should immediately send the result to the mHandler
 * 
 * NOTE
 * This class protects itself against being called from multiple threads.
 * However all public API methods should only be executed on the mHandler thread.
 */
class BTLEGattSM {
    private static final String TAG = "BTLEGattSM";
	
	/**
	 * Every state's timeout counts POLL events, one per POLL_PERIOD_MSEC, so the *_SEC values
	 * below are poll counts that equal seconds only because the period is 1000 ms.
	 */
	private static final int POLL_PERIOD_MSEC = 1000;
	private static final int DISCOVER_SERVICES_TIMEOUT_SEC = 20;
	private static final int CONNECT_GATT_TIMEOUT_SEC = 20;
	private static final int DISCONNECT_GATT_TIMEOUT_SEC = 10;
	/**
	 * Default number of polls spent in RECOVERING before reconnecting; interrupt lowers
	 * GattState.recoveryTimeSec to 2 for one recovery and handleRecovering restores this value.
	 */
	private static final int RECOVERY_TIME_SEC = 8;

	/**
	 * SM Events
	 */
	private static enum Event {
		/**
		 * USER_* events come from the constructor and disconnect2, GATT_* events from
		 * mGattCallback and POLL from mPollRunnable; only GATT_CONN_NOK (Integer status) and
		 * GATT_SERVICES_DISCOVERED (Boolean success) carry an object.
		 */
		USER_CONNECT,
		USER_DISCONNECT,
		GATT_CONN_OK,
		GATT_CONN_NOK,
		GATT_DISCONN_OK,
		GATT_DISCONN_NOK,
		GATT_SERVICES_DISCOVERED,
		POLL
	}
	
	/**
	 * Observer interface
	 */
	public static interface Observer {
		/** Called on SM thread */
		void onDeviceConnecting();
		
		/** Called on SM thread */
		void onConnectedPoll(long pollCount);
		
		/** Called on SM thread */
		void onDeviceConnected();
		
		/** Called on SM thread */
		void onDeviceDisconnected();
		
		/** Called on SM thread */
		void onDeviceDisconnecting();
		
		/**
		 * Posted to mHandler by recoverWithError, after the onDeviceConnecting that entering
		 * RECOVERING posts.
		 */
		void onDeviceError(SensorConnectionError error);
		
		/** Called on SM thread */
		void onServicesDiscovered(List<BTLEService> services, boolean success);
		
		/** Called on SM thread */
		void onCharacteristicChanged(BTLECharacteristic characteristic);
		
		/** Called on SM thread */
		void onCharacteristicRead(BTLECharacteristic characteristic, boolean success);
		
		/** Called on SM thread */
		void onCharacteristicWrite(BTLECharacteristic characteristic, boolean success);

		/** Called on SM thread */
		void onDescriptorRead(BTLEDescriptor btleDescriptor, boolean success);
		
		/** Called on SM thread */
		void onDescriptorWrite(BTLEDescriptor btleDescriptor, boolean success);

        /** Called on SM thread */
        void onReadRemoteRssi(int rssi);
	}
	
	/**
	 * Normal path is NULL, WAIT_CONNECT, CONNECTING, DISCOVERING, CONNECTED_DISCOVERED; failures
	 * go to RECOVERING and back to WAIT_CONNECT, while USER_DISCONNECT leads through
	 * USER_DISCONNECTING to USER_DISCONNECTED, which no event leaves.
	 */
	public static enum State {
		CONNECTED_DISCOVERED,
		CONNECTING,
		DISCOVERING,				// Discovering services
		NULL,
		RECOVERING,					// An error occurred so disconnect, wait, and start again
		USER_DISCONNECTED,
		USER_DISCONNECTING,
		WAIT_CONNECT				// Waiting for Bluetooth before connecting
	}
	
	/**
	 * Created during field initialisation, so it is bound to the Looper of the thread running the
	 * constructor; observer callbacks and GATT results all run on that thread.
	 */
	private final Handler mHandler = new Handler();
	
	private final Context mContext;
	
	private final BTLEConnectionParams mConnectionParams;
	
	private final Observer mObserver;
	
	private final Logger mLog;

	/**
	 * Held around connectGatt plus setGatt and inside onConnectionStateChange, so a connection
	 * callback cannot compare gatts before the new BluetoothGatt has been stored.
	 */
	private final Object mGattLock = new Object();
	
	/**
	 * Shared between the mHandler thread, GATT callback threads and any-thread getters; every read
	 * and write of its fields synchronises on this object.
	 */
	private final GattState mGattState = new GattState();
	
	
	/**
	 * Lock which prevents simultaneous calls to BluetoothDevice.connectGatt() by different state machines
	 */
	private static final ConnectLock sConnectLock = new ConnectLock();
	
	
	/**
	 * While this is a generic interface, the actual communication is performed on the single mHandler
	 * NOTE It's important to create the mHandler in the constructor thread
	 * (thus separating the creation and execution of events)
	 * 
	 * @param context - Context used to turn on/off GATT
	 * @param connectionParams - connection parameters
	 * @param observer
	 */
	public BTLEGattSM(Context context, BTLEConnectionParams connectionParams, Observer observer) {
		mContext = context;
		mConnectionParams = connectionParams;
		mObserver = observer;
		
		mLog = new Logger(TAG + "-" + connectionParams.getName());
		
		mLog.i("alloc-construct");
		
		// postEvent dispatches synchronously, so the machine is already in WAIT_CONNECT when the
		// constructor returns and the first POLL comes one period later. mPollHandler,
		// mPollRunnable and mGattCallback are field initialisers and so already exist here
		// although declared further down.
		postEvent(Event.USER_CONNECT);
	}
	
	/**
	 * NOTE This is a user event meaning NO auto-recovery will occur
	 */
	public void disconnect2() {
		mLog.i(">> disconnect");
		
		// From WAIT_CONNECT, CONNECTING, DISCOVERING, CONNECTED_DISCOVERED or RECOVERING this
		// disconnects without closing and enters USER_DISCONNECTING; in NULL it throws
		// AssertionError; in the two disconnect states it is only logged.
		postEvent(Event.USER_DISCONNECT);
	}

	public BluetoothDevice getBluetoothDevice() {
		return mConnectionParams.getBluetoothDevice();
	}
	
	/** May be called from any thread */
	public BluetoothGatt getGatt() {
		synchronized (mGattState) {
			return mGattState.gatt;
		}
	}
	
	public Context getContext() {
		return mContext;
	}
	
	/** May be called from any thread */
	public State getState() {
		synchronized (mGattState) {
			return mGattState.state;
		}
	}
	
	/** May be called from any thread */
	public void interrupt(boolean cleanDiscovery) {
		mLog.i("interupt cleanDiscovery=", cleanDiscovery);

		// Both settings are stored even when the state check below refuses the interrupt, so a
		// recovery already in progress ends at its second poll and cleanDiscovery stays pending
		// for the next connection.
		synchronized (mGattState) {
			mGattState.recoveryTimeSec = 2;
			mLog.i("recoveryTimeSec=", mGattState.recoveryTimeSec);
			
			// OR-ing keeps a pending request: interrupt(true) then interrupt(false) still
			// refreshes at the next successful connectGatt, where the flag is cleared.
			mGattState.cleanDiscovery |= cleanDiscovery;
			mLog.i("cleanDiscovery=", mGattState.cleanDiscovery);
		}
		
		// The gatt is closed here, unlike the handler paths that only disconnect, and
		// recoverWithError is called directly, so the current state's handler is bypassed.
		if (getState() != State.RECOVERING && getState() != State.USER_DISCONNECTING && getState() != State.USER_DISCONNECTED) {
			doGattDisconnectClose(true, true);
			recoverWithError(SensorConnectionError.BTLE_INTERUPTED);
		} else {
			mLog.es("interupt cannot interrupt in RECOVERING or user disconnect");
		}
	}

	public boolean isConnectedDiscovered() {
		return getState() == State.CONNECTED_DISCOVERED;
	}

	@Override
	protected void finalize() throws Throwable {
		mLog.i("alloc-finalize");
		super.finalize();
	}

	/** May be called from any thread */
	BTLEConnectionParams getConnectionParams() {
		return mConnectionParams;
	}
	
	/**
	 * Only issues the request; the value arrives later through mGattCallback.onReadRemoteRssi and
	 * reaches the observer only on success. Does nothing while no gatt is stored.
	 */
	void requestRssiMeasurement() {
		BluetoothGatt bluetoothGatt = getGatt();

		if (bluetoothGatt != null) {
            try {
                boolean success = bluetoothGatt.readRemoteRssi();

                mLog.de(success, "requestRssiMeasurement readRemoteRssi", success ? "OK" : "FAILED");
            } catch (Exception ex) {
                GoogleAnalytics.error(mContext, TAG, "requestRssiMeasurement", ex.getMessage());
            }
		}
	}
	
	/**
	 * Throws, so it is used only in NULL, where any event but POLL or USER_CONNECT breaks the
	 * protocol; logUnexpectedEvent below is the tolerant variant the other states use.
	 */
	private void unexpectedEvent(Event event) {
		throw new AssertionError("Unexpected event " + event + " in state " + getState());
	}

	private void logUnexpectedEvent(Event event) {
		mLog.e("Unexpected event", event, "in state", getState());
	}
	
	/**
	 * Disconnect keeps the gatt stored so the later disconnect callback still passes the gatt
	 * match; close releases it and setGatt(null) lets the next connectGatt store a new one.
	 * Exceptions from either call are logged and reported, never rethrown, so the state change
	 * that follows still happens.
	 */
	private void doGattDisconnectClose(boolean disconnect, boolean close) {
		BluetoothGatt gatt = getGatt();
		
		if (gatt != null) {
			if (disconnect) {
				mLog.i(">> GATT disconnect()");
				
				try {
					gatt.disconnect();
				} catch (Exception ex) {
					mLog.e("doGattDisconnectClose disconnect", ex.getMessage());
					ex.printStackTrace();
					
					GoogleAnalytics.error(mContext, TAG, "doGattDisconnectClose", "disconnect", ex.getMessage());
				}
			}
			
			if (close) {
				mLog.i(">> GATT close()");
				
				try {
					gatt.close();
				} catch (Exception ex) {
					mLog.e("doGattDisconnectClose close", ex.getMessage());
					ex.printStackTrace();
					
					GoogleAnalytics.error(mContext, TAG, "doGattDisconnectClose", "close", ex.getMessage());
				}
				
				setGatt(null);
			}
		} else {
			mLog.w("doGattDisconnectClose: BluetoothGatt is null");
		}
	}
	
	/**
	 * Last step of a user disconnect: closes the gatt, then enters USER_DISCONNECTED, which stops
	 * polling.
	 */
	private void disconnectFully() {
		doGattDisconnectClose(true, true);
		gotoState(State.USER_DISCONNECTED);
	}
	
	/**
	 * Only disconnects, so the GATT_DISCONN_* callback can still be matched and finish the job;
	 * otherwise the USER_DISCONNECTING poll forces disconnectFully after
	 * DISCONNECT_GATT_TIMEOUT_SEC polls.
	 */
	private void disconnecting() {
		doGattDisconnectClose(true, false);
		gotoState(State.USER_DISCONNECTING);
	}
	
	/**
	 * The state changes first, so the onDeviceConnecting posted by gotoState runs before the
	 * onDeviceError posted here.
	 */
	private void recoverWithError(final SensorConnectionError error) {
		gotoState(State.RECOVERING);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mObserver.onDeviceError(error);
			}
		});
	}
	
	/**
	 * Changes the state of the SM, automatically calls onDeviceConnecting, onDeviceConnected, and
	 * onDeviceDisconnected as appropriate
	 */
	private void gotoState(final State newState) {
		long now = System.currentTimeMillis();
		long durationMsec = 0;
		
		final State oldState;
		synchronized (mGattState) {
			oldState = mGattState.state;
			
			// Re-entering the same state changes nothing here, but the poll is still rescheduled
			// and the lock and cleanup steps below still run.
			if (oldState != newState) {
				mLog.i("gotoState", oldState, ">>", newState);
				
				mGattState.state = newState;
				// pollCount restarts at 0 so each timeout counts only polls spent in the new
				// state; durationMsec is how long the old state lasted.
				mGattState.pollCount = 0;
				durationMsec = now - mGattState.stateTime;
				mGattState.stateTime = now;
				mLog.setPrefix(getState().toString() + " 0");
			}
		}
		
		// Restarting the poll puts the next POLL a full period after the transition instead of at
		// the old timer's phase.
		reschedulePoll();
		
		// Release connect lock once no further connect action is in progress
		if (newState.equals(State.CONNECTED_DISCOVERED) || newState.equals(State.RECOVERING) || newState.equals(State.USER_DISCONNECTING)) {
			mLog.d("sConnectLock: release");
			
			// Has no effect when another instance owns the lock.
			sConnectLock.release(this);
		}
		
		if (newState.equals(State.USER_DISCONNECTED)) {
			// No later transition reschedules polling, because every event in USER_DISCONNECTED is
			// only logged.
			mPollHandler.removeCallbacksAndMessages(null);
			System.gc();
		}
		
		if (oldState != newState) {
			// Notifications are posted, so they run after the current handler returns; RECOVERING
			// reports onDeviceConnecting like WAIT_CONNECT, and CONNECTING, DISCOVERING and NULL
			// report nothing.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					switch(newState) {
					case CONNECTING:
					case DISCOVERING:
					case NULL:
						break;
					case WAIT_CONNECT:
						mObserver.onDeviceConnecting();
						break;
					case CONNECTED_DISCOVERED:
						mObserver.onDeviceConnected();
						break;
					case USER_DISCONNECTING:
						mObserver.onDeviceDisconnecting();
						break;
					case USER_DISCONNECTED:
						mObserver.onDeviceDisconnected();
						break;
					case RECOVERING:
						mObserver.onDeviceConnecting();
						break;
					default:
						throw new AssertionError("Unexpected enum constant " + newState);
					}
				}
			});
			
			// Sent with the old state's name and time in it, e.g. 3500 ms if CONNECTING was
			// entered at t=1000 and left at t=4500.
			GoogleAnalytics.btConnectionStateTimes(mContext, oldState.toString(), durationMsec);
		}
	}
	
	private void postEvent(Event event) {
        dispatchEvent(event, null);
	}

    /**
     * Runs synchronously on the caller's thread; the state is read once, so the handler chosen
     * matches the state at entry even if that handler changes it. obj is null except for the two
     * payload events.
     */
    private void dispatchEvent(final Event event, final Object obj) {
        final State state = getState();

        if (event != Event.POLL) mLog.d("handleEvent", event, "in", state);

        switch (state) {
            case NULL:
                handleNull(event, obj);
                break;
            case WAIT_CONNECT:
                handleWaitConnect(event, obj);
                break;
            case CONNECTING:
                handleConnecting(event, obj);
                break;
            case DISCOVERING:
                handleDiscovering(event, obj);
                break;
            case CONNECTED_DISCOVERED:
                handleConnected(event, obj);
                break;
            case USER_DISCONNECTING:
                handleUserDisconnecting(event, obj);
                break;
            case USER_DISCONNECTED:
                handleUserDisconnected(event, obj);
                break;
            case RECOVERING:
                handleRecovering(event, obj);
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + state);
        }
    }
	
	/**
	 * While connected each POLL only forwards the running count to the observer; any
	 * connection-state callback means the link dropped and starts recovery.
	 */
	private void handleConnected(Event event, Object obj) {
		switch (event) {
		case POLL:
			final long pollCount = incrementPollCount();
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mObserver.onConnectedPoll(pollCount);
				}
			});
			break;
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case USER_DISCONNECT:
			disconnecting();
			break;
		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			recoverWithError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;
		case GATT_DISCONN_OK:
			recoverWithError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;
		case GATT_DISCONN_NOK:
			recoverWithError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;
		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/**
	 * Waits for onConnectionStateChange after connectGatt. With CONNECT_GATT_TIMEOUT_SEC at 20,
	 * the 20th poll after entering, about 20 s, starts recovery; polls 5, 10 and 15 only log
	 * progress.
	 */
	private void handleConnecting(Event event, Object obj) {
		switch (event) {
		case POLL:
			final long pollCount = incrementPollCount();
			
			if (pollCount >= CONNECT_GATT_TIMEOUT_SEC) {
				mLog.e(getState(), "TIMEOUT");
				
				recoverWithError(SensorConnectionError.BTLE_CONNECT_GATT_TIMEOUT);
			} else if (pollCount % 5 == 0) {
				mLog.d("Still connecting...");
			}
			break;
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case USER_DISCONNECT:
			disconnecting();
			break;
		case GATT_CONN_OK:
			BluetoothGatt bluetoothGatt = getGatt();
			
			if (bluetoothGatt != null) {
				// The result arrives as GATT_SERVICES_DISCOVERED from onServicesDiscovered while
				// in DISCOVERING; a false return means no request was issued, so recovery starts
				// at once.
				if (bluetoothGatt.discoverServices()) {
					mLog.i(">> GATT discoverServices() OK");
					gotoState(State.DISCOVERING);
				} else {
					mLog.e(">> GATT discoverServices() FAIL");
					recoverWithError(SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE);
				}
			} else {
				mLog.e("Cant discover. Unexpected missing BluetoothGatt");
				recoverWithError(SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE);
			}
			break;
		case GATT_CONN_NOK:
			// Of the connection events, only GATT_CONN_NOK carries an object, the Integer GATT
			// status, which picks the error reported.
			recoverWithError(GattStatusMapper.errorForGattStatus((Integer) obj));
			break;
		case GATT_DISCONN_OK:
			recoverWithError(SensorConnectionError.BTLE_UNEXPECTED_DISCONNECT);
			break;
		case GATT_DISCONN_NOK:
			recoverWithError(SensorConnectionError.BTLE_UNEXPECTED_DISCONNECT);
			break;
		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/**
	 * Same timeout pattern as connecting, with DISCOVER_SERVICES_TIMEOUT_SEC; a connection change
	 * during discovery reports BTLE_CONNECTION_LOST.
	 */
	private void handleDiscovering(Event event, Object obj) {
		switch (event) {
		case POLL:
			final long pollCount = incrementPollCount();
			
			if (pollCount >= DISCOVER_SERVICES_TIMEOUT_SEC) {
				mLog.e(getState(), "TIMEOUT");
				
				recoverWithError(SensorConnectionError.BTLE_DISCOVER_SERVICES_TIMEOUT);
			} else if (pollCount % 5 == 0) {
				mLog.d("Still discovering...");
			}
			break;
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case USER_DISCONNECT:
			disconnecting();
			break;
		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			recoverWithError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;
		case GATT_DISCONN_OK:
			recoverWithError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;
		case GATT_DISCONN_NOK:
			recoverWithError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;
		case GATT_SERVICES_DISCOVERED:
			// obj is the Boolean built from the GATT status in onServicesDiscovered; the services
			// themselves reach the observer separately.
			if ((Boolean) obj) {
				gotoState(State.CONNECTED_DISCOVERED);
			} else {
				recoverWithError(SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE);
			}
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}

	}

	/**
	 * NULL is left only by the USER_CONNECT the constructor dispatches; a disconnect or GATT event
	 * here throws through unexpectedEvent.
	 */
	private void handleNull(Event event, Object obj) {
		switch (event) {
		case POLL:
			incrementPollCount();
			break;
		case USER_CONNECT:
			gotoState(State.WAIT_CONNECT); // OK good let's get connecting
			break;
		case USER_DISCONNECT:
			unexpectedEvent(event); // it never attempted to connect
			break;
		case GATT_CONN_OK:
			unexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			unexpectedEvent(event);
			break;
		case GATT_DISCONN_OK:
			unexpectedEvent(event);
			break;
		case GATT_DISCONN_NOK:
			unexpectedEvent(event);
			break;
		case GATT_SERVICES_DISCOVERED:
			unexpectedEvent(event);
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/**
	 * Recovery disconnects again each poll and, after recoveryTimeSec polls, closes the gatt and
	 * returns to WAIT_CONNECT. With the default 8, polls 1 to 7 only disconnect and poll 8 closes
	 * and reconnects; after interrupt the limit is 2.
	 */
	private void handleRecovering(Event event, Object obj) {
		switch (event) {
		case POLL:
			final long pollCount = incrementPollCount();
			
			boolean timedOut = false;
			synchronized (mGattState) {
				// Read and reset under the lock because interrupt may change recoveryTimeSec from
				// another thread.
				timedOut = pollCount >= mGattState.recoveryTimeSec;
				if (timedOut) {
					// Reset time for new connection request
					mGattState.recoveryTimeSec = RECOVERY_TIME_SEC;
					mLog.i("recoveryTimeSec=", mGattState.recoveryTimeSec);
				}
			}
			
			if (timedOut) {
				mLog.e(getState(), "TIMEOUT");

				doGattDisconnectClose(true, true); // Just to ensure we're 100% disconnected

				gotoState(State.WAIT_CONNECT);

			} else {

				// Another disconnect, just in case the previous disconnect didn't work
				doGattDisconnectClose(true, false);
			}
			
			break;
		case GATT_DISCONN_OK: // May be delayed from previous failure
			break;
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case USER_DISCONNECT:
			disconnecting();
			break;
		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_NOK:	// May be delayed from previous failure
			logUnexpectedEvent(event);
			break;
		case GATT_DISCONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/**
	 * Every event here, a stray POLL included, is only logged and never changes the state.
	 */
	private void handleUserDisconnected(Event event, Object obj) {
		switch (event) {
		case POLL:
			logUnexpectedEvent(event);
			break;
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case USER_DISCONNECT:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_DISCONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_DISCONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/**
	 * Either disconnect callback, or the tenth poll, closes the gatt and ends in
	 * USER_DISCONNECTED.
	 */
	private void handleUserDisconnecting(Event event, Object obj) {
		switch (event) {
		case POLL:
			final long pollCount = incrementPollCount();
			
			if (pollCount >= DISCONNECT_GATT_TIMEOUT_SEC) {
				mLog.e(getState(), "TIMEOUT");
				disconnectFully();
			} else if (pollCount % 5 == 0) {
				mLog.d("Still disconnecting...");
			}
			break;
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case USER_DISCONNECT:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_DISCONN_OK:
			disconnectFully();
			break;
		case GATT_DISCONN_NOK:
			disconnectFully();
			break;
		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/**
	 * Each poll retries until Bluetooth is on and this instance holds the connect lock; there is
	 * no timeout, so the machine can wait here indefinitely.
	 */
	private void handleWaitConnect(Event event, Object obj) {
		switch (event) {
		case POLL:
			incrementPollCount();
			
			if (isBluetoothEnabled()) {
				if (sConnectLock.acquire(this)) {	// The SM had the Lock and is trying to connect
					mLog.d("sConnectLock: Allowed to connect");
					
					try {
						// onConnectionStateChange takes the same lock, so it sees the new gatt
						// when it compares; without it an early callback would be dropped as
						// coming from an unexpected GATT.
						synchronized (mGattLock) {
							mLog.i("calling connectGatt()");
							
							BluetoothDevice btDevice = getBluetoothDevice();
							// autoConnect false requests a direct connection; results arrive in
							// mGattCallback on binder threads.
							BluetoothGatt bluetoothGatt = btDevice.connectGatt(mContext, false, mGattCallback);

							if (bluetoothGatt != null) {
								mLog.i(">> GATT connectGatt() OK");
								
								// Taken and cleared under the lock, so one or more interrupt(true)
								// calls lead to a single refresh.
								boolean cleanDiscovery = false;
								synchronized (mGattState) {
									cleanDiscovery = mGattState.cleanDiscovery;
									mGattState.cleanDiscovery = false;
									mLog.i("cleanDiscovery=", mGattState.cleanDiscovery);
								}
								
								if (cleanDiscovery) {
									// Runs before setGatt and before the discoverServices call
									// made in CONNECTING; failure is only logged.
									boolean success = refreshGatt(bluetoothGatt);
									mLog.ie(success, ">> GATT bluetoothGattRefresh()", success);
								}
								
								// setGatt asserts no gatt is stored, which holds because
								// WAIT_CONNECT is entered only from NULL or after a recovery
								// timeout has closed the previous gatt.
								setGatt(bluetoothGatt);

								gotoState(State.CONNECTING);
							} else {
								mLog.e(">> GATT connectGatt() FAILED");
								
								setGatt(null);
								
								recoverWithError(SensorConnectionError.BTLE_CONNECT_GATT_FAILURE);
							}
						}
					} catch (Exception ex) {
						// Any exception in the connect sequence clears the gatt and starts
						// recovery; gotoState(RECOVERING) releases the lock.
						mLog.e(">> GATT connectGatt() THREW EXCEPTION");
						ex.printStackTrace();
						
						setGatt(null);

						recoverWithError(SensorConnectionError.BTLE_CONNECT_GATT_EXCEPTION);
					}
				} else {
					mLog.v("sConnectLock: Cannot connect at this time");
				}
			} else {
				mLog.e("Bluetooth not enabled");
			}
			break;

		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case USER_DISCONNECT:
			disconnecting();
			break;
		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_DISCONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_DISCONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/**
	 * A missing adapter counts as disabled, which keeps WAIT_CONNECT polling.
	 */
	private boolean isBluetoothEnabled() {
		BluetoothManager btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter btAdapter = btManager.getAdapter();
		return btAdapter != null && btAdapter.isEnabled();
	}

	/** May be called from any thread */
	private long incrementPollCount() {
		// Also rewrites the log prefix to state and count, e.g. "CONNECTING 3", so log lines show
		// how far into a state they occur.
		synchronized (mGattState) {
			mGattState.pollCount += 1;
			mLog.setPrefix(getState().toString() + " " + Long.toString(mGattState.pollCount));
			
			return mGattState.pollCount;
		}
	}

	/**
	 * Removing first keeps at most one pending POLL; nothing is scheduled once the state is
	 * USER_DISCONNECTED.
	 */
	private void reschedulePoll() {
		mPollHandler.removeCallbacksAndMessages(null);
		
		if ( ! getState().equals(State.USER_DISCONNECTED)) {
			mPollHandler.postDelayed(mPollRunnable, POLL_PERIOD_MSEC);
		}
	}
	
	/** May be called from any thread */
	private void setGatt(BluetoothGatt gatt) {
		// At most one BluetoothGatt is stored: storing a non-null value while one is set fails the
		// junit assertion, so callers close and clear the old gatt first.
		synchronized (mGattState) {
			if (gatt != null) {
				// We should NEVER have two GATT connections together
				Assert.assertNull(mGattState.gatt);
			}
			
			mGattState.gatt = gatt;
		}
	}
	
	/**
	 * Also created on the constructor thread, so POLL events run on the same Looper as mHandler.
	 */
	private final Handler mPollHandler = new Handler();
	
	/**
	 * POLL is dispatched before rescheduling, so if it moved the machine to USER_DISCONNECTED the
	 * reschedule posts nothing and polling ends.
	 */
	private final Runnable mPollRunnable = new Runnable() {
		public void run() {
			postEvent(Event.POLL);
			reschedulePoll();
		}
	};
	
	/**
	 * Receives the GATT callbacks and forwards them to mHandler
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Callbacks from a gatt other than the stored one, such as a connection already
			// closed, are dropped; every callback below starts with this check.
			if ( ! gatt.equals(BTLEGattSM.this.getGatt())) {
				mLog.e("<< GATT onCharacteristicChanged unexpected GATT");
				return;
			}
			
			// A null result means BTLECharacteristic does not support this characteristic; such
			// notifications are logged and not forwarded.
			final BTLECharacteristic btleCharacteristic = BTLECharacteristic.create(characteristic);
			
			if (btleCharacteristic != null) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mLog.v("<< GATT onCharacteristicChanged", btleCharacteristic);
						
						mObserver.onCharacteristicChanged(btleCharacteristic);
					}
				});
			} else {
				mLog.e("<< GATT onCharacteristicChanged characteristic not supported", characteristic.getUuid());
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
			if ( ! gatt.equals(BTLEGattSM.this.getGatt())) {
				mLog.e("<< GATT onCharacteristicRead unexpected GATT");
				return;
			}
			
			final BTLECharacteristic btleCharacteristic = BTLECharacteristic.create(characteristic);
			
			if (btleCharacteristic != null) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						final boolean success = status == BluetoothGatt.GATT_SUCCESS;
						
						if (success) {
							mLog.v("<< GATT onCharacteristicRead", btleCharacteristic);
						} else {
							mLog.e("<< GATT onCharacteristicRead", GattStatusNames.statusName(status), btleCharacteristic);
						}
						
						mObserver.onCharacteristicRead(btleCharacteristic, success);
					}
				});
			} else {
				mLog.e("<< GATT onCharacteristicRead characteristic not supported", characteristic.getUuid());
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
			if ( ! gatt.equals(BTLEGattSM.this.getGatt())) {
				mLog.e("<< GATT onCharacteristicWrite unexpected GATT");
				return;
			}
			
			final BTLECharacteristic btleCharacteristic = BTLECharacteristic.create(characteristic);
			
			if (btleCharacteristic != null) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						final boolean success = status == BluetoothGatt.GATT_SUCCESS;
						
						if (success) {
							mLog.v("<< GATT onCharacteristicWrite", btleCharacteristic);
						} else {
							mLog.e("<< GATT onCharacteristicWrite", GattStatusNames.statusName(status), btleCharacteristic);
						}
						
						
						mObserver.onCharacteristicWrite(btleCharacteristic, success);
					}
				});
			} else {
				mLog.e("<< GATT onCharacteristicWrite characteristic not supported", characteristic.getUuid());
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
			// Pairs with the lock held in handleWaitConnect around connectGatt and setGatt.
			synchronized (mGattLock) {
				if ( ! gatt.equals(BTLEGattSM.this.getGatt())) {
					mLog.e("<< GATT onConnectionStateChange unexpected GATT", GattStatusNames.statusName(status), GattStatusNames.stateName(newState));
					return;
				}
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mLog.i("<< GATT onConnectionStateChange", GattStatusNames.statusName(status), GattStatusNames.stateName(newState));
						 
						// Only CONNECTED and DISCONNECTED map to events; other states are logged
						// and ignored. A failed connect passes its status so handleConnecting can
						// choose the error.
						if (newState == BluetoothProfile.STATE_CONNECTED) {
							if (status == BluetoothGatt.GATT_SUCCESS) {
								// Successfully connected to the GATT Server
								postEvent(Event.GATT_CONN_OK);
							} else {
								// An error occurred while trying to connect but we may still be 'partially' connected or even disconnected
								dispatchEvent(Event.GATT_CONN_NOK, status);
							}
						} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
							if (status == BluetoothGatt.GATT_SUCCESS) {
								// Successfully disconnected from the GATT Server
								postEvent(Event.GATT_DISCONN_OK);
							} else {
								postEvent(Event.GATT_DISCONN_NOK);
							}
						}
					}
				});
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
			if ( ! gatt.equals(BTLEGattSM.this.getGatt())) {
				mLog.e("<< GATT onDescriptorRead unexpected GATT");
				return;
			}
			
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// Unlike the characteristic callbacks, the descriptor is converted on mHandler
					// rather than on the callback thread.
					BTLEDescriptor btleDescriptor = BTLEDescriptor.create(descriptor);
					
					if (btleDescriptor != null) {
						boolean success = status == BluetoothGatt.GATT_SUCCESS;
						mLog.ve(success, "<< GATT onDescriptorRead", btleDescriptor);
						
						mObserver.onDescriptorRead(btleDescriptor, success);
					} else {
						mLog.e("<< GATT onDescriptorRead descriptor not supported", descriptor.getUuid());
					}
				}
			});
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if ( ! gatt.equals(BTLEGattSM.this.getGatt())) {
				mLog.e("<< GATT onDescriptorWrite unexpected GATT");
				return;
			}
			
			final BTLEDescriptor btleDescriptor = BTLEDescriptor.create(descriptor);
			
			if (btleDescriptor != null) {
				// Status is evaluated and logged on the callback thread; only the result is
				// posted.
				final boolean success = status == BluetoothGatt.GATT_SUCCESS;
				
				if (success) {
					mLog.v("<< GATT onDescriptorWrite OK");
				} else {
					mLog.e("<< GATT onDescriptorWrite FAILED", GattStatusNames.statusName(status));
				}
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mObserver.onDescriptorWrite(btleDescriptor, success);
					}
				});
			} else {
				mLog.e("<< GATT onDescriptorWrite descriptor not supported", descriptor.getUuid());
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
			if ( ! gatt.equals(BTLEGattSM.this.getGatt())) {
				mLog.e("<< GATT onReadRemoteRssi unexpected GATT");
				return;
			}
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
	                boolean success = status == BluetoothGatt.GATT_SUCCESS;
					
					mLog.ve(success, "<< GATT onReadRemoteRssi", GattStatusNames.statusName(status), rssi);
					
					// Failed reads are only logged; the observer hears only successful readings.
					if (success) {
						mObserver.onReadRemoteRssi(rssi);
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			if ( ! gatt.equals(BTLEGattSM.this.getGatt())) {
				mLog.e("<< GATT onServicesDiscovered unexpected GATT");
				return;
			}
			
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					final boolean success = status == BluetoothGatt.GATT_SUCCESS;
					mLog.ie(success, "<< GATT onServicesDiscovered", GattStatusNames.statusName(status), gatt.getServices().size(), "services");
					
					// The state moves to CONNECTED_DISCOVERED on success and to RECOVERING
					// otherwise. gotoState posts onDeviceConnected to mHandler, so the observer
					// gets onServicesDiscovered below first and onDeviceConnected afterwards.
					dispatchEvent(Event.GATT_SERVICES_DISCOVERED, success);
					
					List<BTLEService> services = new ArrayList<BTLEService>();
					
					// Services BTLEService does not recognise (create returns null) are logged and
					// left out of the list passed to the observer.
					for (BluetoothGattService bluetoothGattService : gatt.getServices()) {

						BTLEService btleService = BTLEService.create(bluetoothGattService);
						mLog.i("Service found ",btleService);
						
						if (btleService != null) {
							services.add(btleService);
						} else {
							UUID uuid = bluetoothGattService.getUuid();
							mLog.w("onServicesDiscovered unknown service", uuid);
						}
					}
					
					mObserver.onServicesDiscovered(services, success);
				}
			});
		}
	};
	
	/**
	 * Info stored about a GATT connection
	 */
	private static class GattState {
		/**
		 * Null before connectGatt and after close; set only through setGatt.
		 */
		BluetoothGatt gatt;
		boolean cleanDiscovery = false;
		
		/**
		 * Polls to spend in RECOVERING; lowered by interrupt, reset to RECOVERY_TIME_SEC when a
		 * recovery times out.
		 */
		int recoveryTimeSec = RECOVERY_TIME_SEC;
		
		State state = State.NULL;
		/**
		 * Time the current state was entered; starts at construction, so the first transition
		 * reports the time spent in NULL.
		 */
		long stateTime = System.currentTimeMillis();
		long pollCount = 0;
	}
	
	/**
	 * Single shared instance so that acquire only returns true to ONE BTLEGattSM at-a-time
	 */
	private static class ConnectLock {

		/**
		 * Owner plus acquisition time; a lock held 30000 ms or more is handed to the next caller,
		 * so an owner that never reaches a releasing state cannot block others beyond that.
		 */
		private BTLEGattSM owner;
		private long acquiredTime;
		
		synchronized void release(BTLEGattSM object) {
			// Only the owner can release; a call from any other instance leaves the lock
			// unchanged.
			if (object.equals(owner)) {
				this.owner = null;
				this.acquiredTime = 0;
			}
		}
		
		/**
		 * Attempts to acquire the ConnectLock; a lock held for 30 seconds or more is taken over
		 */
		synchronized boolean acquire(BTLEGattSM object) {
			if (owner == null) {
				this.owner = object;
				this.acquiredTime = System.currentTimeMillis();
				return true;
			} else if (owner.equals(object)) {
				return true;
			} else {
				// Example: A acquires at t=0; B polling at t=29999 gets false, at t=30000 B takes
				// over and A's later release has no effect.
				long mSinceAcquired = System.currentTimeMillis() - acquiredTime; 
				if (mSinceAcquired >= 30000) {
					this.owner = object;
					this.acquiredTime = System.currentTimeMillis();
					return true;
				}
			}
			
			return false;
		}
	}

	/**
	 * refresh() is hidden in BluetoothGatt so call via reflection API
	 */
	final private static boolean refreshGatt(BluetoothGatt gatt) {
		boolean refreshed = false;
		try {
			// getMethod throws NoSuchMethodException if refresh is absent, which the catch turns
			// into false; otherwise the method's own boolean is returned.
			Method localMethod = gatt.getClass().getMethod("refresh");
			if (localMethod != null) {
				refreshed = (Boolean) localMethod.invoke(gatt);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return refreshed;
	}
}
