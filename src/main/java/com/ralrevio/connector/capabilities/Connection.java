/*
 * Declares the connection capability: a four-value State, Listener callbacks for state changes and
 * RSSI readings, and getters for the state, a TimePeriod tied to it, and the RSSI.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimePeriod;

public interface Connection extends Capability {
	
	public interface Listener {
		
		/**
		 * The new state is passed first and the old one second.
		 */
		void onStateChanged(State newState, State oldState);

		void onRssi(int rssi);
	}
	
	public enum State {
		CONNECTING,
		CONNECTED,
		DISCONNECTING,
		DISCONNECTED
	}
	
	void addListener(Listener listener);
	
	void removeListener(Listener listener);
	
	public boolean isConnected();
	
	public State getConnectionState();
	
	public TimePeriod getConnectionStateTime();

	/**
	 * Asks the device for its RSSI; the value comes later through Listener.onRssi.
	 */
	public boolean sendGetRssi();

	public int getRssi();

}
