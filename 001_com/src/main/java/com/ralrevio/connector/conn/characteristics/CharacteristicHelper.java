package com.ralrevio.connector.conn.characteristics;

import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.Packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for helpers that process the packets of a characteristic and register the
 * capabilities detected in them.
 */
public abstract class CharacteristicHelper implements Capability {

	/**
	 * Guarded by synchronizing on this instance. The helper starts enabled with no capabilities.
	 */
	private final class CapabilityState {
		final Set<Capability.CapabilityType> capabilities = new HashSet<Capability.CapabilityType>();
		boolean enabled = true;
	}

	/**
	 * The callbacks used by the Helper.
	 */
	public static interface Observer {
		
		ProductType getProductType();
		
		/**
		 * Called by the Helper when a new capability has been detected.
		 */
		void onNewCapabilityDetected(Capability.CapabilityType capabilityType);
	
		Capability getCurrentCapability(Capability.CapabilityType capabilityType);

		boolean isConnected();
	}

	private static final Logger log = new Logger("CharacteristicHelper");
	
	private final Observer observer;

	private final CapabilityState state = new CapabilityState();

	public CharacteristicHelper(Observer observer) {
		this.observer = observer;
	}
	
	/**
	 * Called when a Packet is received on the associated Characteristic.
	 */
	public abstract void processPacket(Packet packet);
	
	/**
	 * Called when a Packet is written to the associated Characteristic.
	 */
	public void onCharacteristicWriteComplete(Packet.Type packetType, boolean success) {
		// do nothing, up to individual Helper to override!
	}

	public void onDeviceConnected() {
		// do nothing, up to individual Helper to override!
	}

	public void onDeviceConnecting() {
		onDeviceNotConnected();
	}
	
	public void onDeviceDisconnected() {
		onDeviceNotConnected();
	}
	
	/**
	 * Only disconnecting drops all listeners. Connecting and disconnected keep them and only run
	 * onDeviceNotConnected.
	 */
	public void onDeviceDisconnecting() {
		clearListeners();
		onDeviceNotConnected();
	}
	
	/**
	 * Disable this helper.
	 */
	public void disable() {
		// Only an actual change of state is logged, and the logging happens outside the lock.
		boolean wasEnabled;
		synchronized (state) {
			wasEnabled = state.enabled;
			state.enabled = false;
		}
		if (wasEnabled) {
			log.i("disable", getClass().getSimpleName());
		}
	}
	
	/**
	 * Enable this helper.
	 */
	public void enable() {
		boolean wasEnabled;
		synchronized (state) {
			wasEnabled = state.enabled;
			state.enabled = true;
		}
		if (!wasEnabled) {
			log.i("enable", getClass().getSimpleName());
		}
	}
	
	public Collection<CapabilityType> getCapabilities() {
		synchronized (state) {
			// A copy is returned so callers can iterate without holding the lock.
			return new ArrayList<CapabilityType>(state.capabilities);
		}
	}

	public Capability getCapability(CapabilityType capabilityType) {
		// The helper itself is returned, since subclasses implement the capability interfaces they
		// register.
		if (getCapabilities().contains(capabilityType))
			return this;
		else
			return null;
	}

	public boolean isEnabled() {
		synchronized (state) {
			return state.enabled;
		}
	}
	
	protected abstract void clearListeners();
	
	//=========================================================
	// BEGIN subclass implementations for bike capabilities

	/**
	 * Called when the device is connecting, disconnecting or has been disconnected.
	 */
	protected void onDeviceNotConnected() {
		// do nothing, up to individual Helper to override!
	}
	
	/**
	 * Each type reaches the observer at most once per helper. The callback is posted, so the
	 * observer is never called while this lock is held.
	 */
	protected void registerCapability(final CapabilityType capabilityType) {
		synchronized (state) {
			if (!state.capabilities.contains(capabilityType)) {
				state.capabilities.add(capabilityType);
				log.i("registerCapability", capabilityType.name());
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						getObserver().onNewCapabilityDetected(capabilityType);
					}
				});
			}
		}
	}
	
	// END subclass implementations for bike capabilities
	//=========================================================

	protected Observer getObserver() {
		return observer;
	}

	protected boolean isConnected() {
		return observer.isConnected();
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread constructing the helper.
	 * Construction must happen on a Looper thread, and every posted callback runs there.
	 */
	protected final Handler mCallbackHandler = new Handler();

}
