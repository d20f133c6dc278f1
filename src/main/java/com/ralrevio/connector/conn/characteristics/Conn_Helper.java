/*
 * Tracks a device connection's state, the uptime at which that state was last set, and the latest
 * RSSI, and reports changes to registered Connection listeners. Each device lifecycle callback
 * passes to the superclass first and then to setState. setState records the new state under the ML
 * lock and, only when it differs from the old one, posts onStateChanged to mCallbackHandler. RSSI
 * readings arrive through onRssi, and sendGetRssi asks the observer to request one.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Connection;
import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class Conn_Helper extends CharacteristicHelper implements Connection {

	private static class MustLock {

		/**
		 * Starts as CONNECTING, so before any callback the helper reports CONNECTING and
		 * isConnected is false; timeMs is the construction uptime and rssi stays 0 until onRssi
		 * runs.
		 */
		State state = State.CONNECTING;

		long timeMs = TimePeriod.upTimeMs();

		int rssi = 0;

	}

	public interface Observer extends CharacteristicHelper.Observer {

		public boolean sendGetRssi();

	}

	private final static Logger L = new Logger("Conn_Helper");

	/**
	 * A copy-on-write set ignores duplicate listeners and lets the notify loops iterate while
	 * other threads add or remove.
	 */
	private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Connection.Listener>();

	private final MustLock ML = new MustLock();

	public Conn_Helper(Observer observer) {
		super(observer);
	}

	@Override
	public void addListener(@NonNull Listener listener) {
		mListeners.add(listener);
	}

	@Override
	@NonNull
	public State getConnectionState() {
		synchronized (ML) {
			return ML.state;
		}
	}

	@Override
	public boolean isConnected() {
		synchronized (ML) {
			return ML.state == State.CONNECTED;
		}
	}

	public void onRssi(int rssi) {
		L.i("onRssi", rssi);
		// Unlike state changes, onRssi reaches listeners on the calling thread while ML is held,
		// so a listener that blocks holds up getRssi and state updates.
		synchronized (ML) {
			ML.rssi = rssi;
			for (Listener listener : mListeners) {
				listener.onRssi(rssi);
			}
		}
	}

	@Override
	protected void onDeviceConnected() {
		super.onDeviceConnected();

		setState(State.CONNECTED);
	}

	@Override
	public void onDeviceConnecting() {
		super.onDeviceConnecting();
		setState(State.CONNECTING);
	}

	@Override
	public void onDeviceDisconnected() {
		super.onDeviceDisconnected();
		setState(State.DISCONNECTED);
	}

	@Override
	public void onDeviceDisconnecting() {
		super.onDeviceDisconnecting();
		setState(State.DISCONNECTING);
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		// Nothing to do when packet read
	}

	@Override
	public void removeListener(@NonNull Listener listener) {
		mListeners.remove(listener);
	}

	private void notifyStateChanged(final State newState, final State oldState) {
		L.i("notifyStateChanged", newState, oldState);
		if (mListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onStateChanged(newState, oldState);
				}
			}
		});
	}

	private void setState(State newState) {
		synchronized (ML) {
			State oldState = ML.state;
			ML.state = newState;
			// The timestamp resets on every call, even when the state is unchanged, so
			// getConnectionStateTime then measures from the latest repeat.
			ML.timeMs = TimePeriod.upTimeMs();
			if (newState != oldState) {
				notifyStateChanged(newState, oldState);
			}
		}
	}

	@Override
	protected void clearListeners() {
		mListeners.clear();
	}

	@Override
	@NonNull
	public TimePeriod getConnectionStateTime() {
		synchronized (ML) {
			return TimePeriod.upTimeElapsed(ML.timeMs);
		}
	}

	@Override
	public boolean sendGetRssi() {
		// The constructor takes a Conn_Helper.Observer, which this cast relies on.
		Observer observer = (Observer) getObserver();
		return observer.sendGetRssi();
	}

	@Override
	public int getRssi() {
		synchronized (ML) {
			return ML.rssi;
		}
	}

	//
	// If you are going to use this capability then register it here.
	//
	public void registerCapability() {
		registerCapability(Capability.CapabilityType.Connection);
	}

}
