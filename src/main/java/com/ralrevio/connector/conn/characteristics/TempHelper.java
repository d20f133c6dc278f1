/*
 * Publishes temperature readings as a capability, accepting a reading only if at least 5000 ms by
 * TimeInstant have passed since the last accepted one. processPacket takes the temperature out of
 * DWE packets and passes it to onTempChanged, which can also be called directly. Under the ML
 * lock, that method decides whether to keep the reading. Outside the lock, it then registers the
 * capability and calls the listeners synchronously on the caller's thread. getTemperatureData
 * returns the last kept reading, or null before the first one.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.Temperature;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.TemperatureCapability;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TempHelper extends CharacteristicHelper implements TemperatureCapability {

	@NonNull
	private static final String TAG = "TempHelper";

	/**
	 * Holds the last accepted reading; the ML instance is both this holder and the lock guarding
	 * it.
	 */
	private static class MustLock {

		public TemperatureCapability.Data data;

	}

	private static class TemperatureCapabilityData extends CapabilityData implements TemperatureCapability.Data {

		@NonNull
		private final Temperature temperature;

		/**
		 * processPacket supplies System.nanoTime() here, while the inherited timeMs comes from
		 * TimeInstant at the moment the reading is accepted.
		 */
		private final long timeNs;

		public TemperatureCapabilityData(long timeMs, @NonNull Temperature temperature, long timeNs) {
			super(timeMs);
			this.temperature = temperature;
			this.timeNs = timeNs;
		}

		@Override
		public @NonNull Temperature getTemperature() {
			return temperature;
		}

		@Override
		public long getTimeNs() {
			return timeNs;
		}

		@Override
		public String toString() {
			return "TemperatureCapabilityData [" + temperature + "]";
		}

	}

	/**
	 * Copy-on-write, so notifyTemperatureData can loop over it while other threads add or remove
	 * listeners.
	 */
	final Set<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

	private final MustLock ML = new MustLock();

	public TempHelper(@NonNull Observer observer) {
		super(observer);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// TemperatureCapability impl
	// //////////////////////////////////////////////////////////////////////////////

	@Override
	public void addListener(@NonNull Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public TemperatureCapability.Data getTemperatureData() {
		synchronized (ML) {
			return ML.data;
		}
	}

	public void onTempChanged(double degC, long timeNs) {
		TemperatureCapabilityData data = null;

		synchronized (ML) {
			boolean doSend = false;

			// Example: with a reading kept at 1000 ms, one at 4000 ms (age 3000) is dropped and
			// one at 6000 ms (age 5000) is kept; dropped readings are discarded, not queued or
			// averaged.
			if (ML.data == null) {
				doSend = true;
			} else {
				long age = TimeInstant.nowMs() - ML.data.getTimeMs();
				if (age >= 5000) {
					doSend = true;
				}
			}

			if (doSend) {
				data = new TemperatureCapabilityData(TimeInstant.now().asMs(),
						Temperature.fromDegreesCelcius(degC), timeNs);
				ML.data = data;

			}
		}

		// Registration and notification run outside the lock, and registerCapability is called for
		// every kept reading, not only the first.
		if (data != null) {
			registerCapability(Capability.CapabilityType.TemperatureCapability);
			notifyTemperatureData(data);
		}
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		switch (packet.getType()) {
		case DWE_Packet:
			DWE_Packet dwePacket = (DWE_Packet) packet;

			Double degC = dwePacket.getTemperature();
			// A DWE packet without a temperature is ignored and does not move the 5000 ms window.
			if (degC != null) {
				onTempChanged(degC, System.nanoTime());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void removeListener(@NonNull Listener listener) {
		mListeners.remove(listener);
	}

	@Override
	protected void clearListeners() {
		mListeners.clear();
	}

	private void notifyTemperatureData(@NonNull TemperatureCapability.Data data) {
		Log.v(TAG, "notifyTemperatureData", data);

		// Unlike RSCM_Helper, listeners are called directly with no handler post, on whatever
		// thread called onTempChanged.
		for (Listener listener : mListeners) {
			listener.onTemperatureData(data);
		}
	}

}
