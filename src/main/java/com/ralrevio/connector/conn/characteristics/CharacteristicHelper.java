package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.Packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A base class for the characteristic helpers, it also implements {@link Capability}.
 */
public abstract class CharacteristicHelper implements Capability {

    /**
     * Provides some feedback to the owner.
     */
    public interface Observer {

        /**
         * Is the hardware currently connected.
         *
         * @return true if hardware connected
         */
        boolean isConnected();

        /**
         * A callback to notify of a new {@link Capability} being detected.
         *
         * @param capabilityType the new capability type
         */
        void onNewCapabilityDetected(@NonNull CapabilityType capabilityType);

        /**
         * @param capabilityType the capability the caller needs
         * @return the current {@link Capability} or null
         */
        @Nullable
        Capability getCurrentCapability(@NonNull CapabilityType capabilityType);

        /**
         * Returns the product type
         */
        @NonNull
        ProductType getProductType();

    }

    private static final Logger L = new Logger("CharacteristicHelper");

    private final MustLock ML = new MustLock();
    @NonNull
    private final Observer mObserver;

    /**
     * Creates a new helper.
     *
     * @param observer required for callbacks on incoming packets
     */
    public CharacteristicHelper(@NonNull Observer observer) {
        mObserver = observer;
    }

    /**
     * The handler to pass to all callbacks so that they get run on the MAIN thread.
     */
    @NonNull
    protected final Handler mCallbackHandler = Handler.main("CharacteristicHelper");

    /**
     * Disables this helper; the enabled state defaults to true.
     */
    public void disable() {
        // The read and the write happen under one lock, so only the call that actually changes the
        // state logs. Repeated disable() calls log once.
        final boolean wasEnabled;
        synchronized (ML) {
            wasEnabled = ML.enabled;
            ML.enabled = false;
        }
        if (wasEnabled) {
            L.i("disable", toString());
        }
    }

    public void enable() {
        final boolean wasEnabled;
        synchronized (ML) {
            wasEnabled = ML.enabled;
            ML.enabled = true;
        }
        if (!wasEnabled) {
            L.i("enable", toString());
        }
    }

    @NonNull
    public Collection<CapabilityType> getCapabilities() {
        synchronized (ML) {
            // A copy is returned, so callers can iterate it without holding ML, and later
            // registrations do not change it.
            return new ArrayList<>(ML.capabilities);
        }
    }

    /**
     * Returns this helper if it has registered the requested capability.
     *
     * @param capabilityType the capability the caller needs
     * @return this helper or null
     */
    @Nullable
    public Capability getCapability(CapabilityType capabilityType) {
        // Each call copies the capability set. A capability not yet registered yields null, even
        // when the device supports it.
        if (getCapabilities().contains(capabilityType)) {
            return this;
        } else {
            return null;
        }
    }

    /**
     * @return true if this helper is currently enabled
     * @see #disable()
     */
    public boolean isEnabled() {
        synchronized (ML) {
            return ML.enabled;
        }
    }

    /**
     * Processes an incoming packet, the characteristic helper must inspect the packet to see if it is relevant.
     *
     * @param packet the received packet
     */
    public abstract void processPacket(@NonNull Packet packet);

    /**
     * Clean up all listeners.
     */
    protected abstract void clearListeners();

    /**
     * A callback to notify of hardware connection state changes.
     * <p>
     * Note that {@link CharacteristicHelper#onDeviceNotConnected} is called for every state except CONNECTED,
     * followed by the state specific callback. Listeners are cleared on DISCONNECTED/DISCONNECTING.
     *
     * @param state the new state
     */
    public final void onDeviceConnectionStateChanged(@NonNull HardwareConnectorEnums.SensorConnectionState state) {
        // onDeviceNotConnected always runs before the state-specific callback. Listeners are
        // cleared last, so those callbacks can still reach them. States not listed are ignored.
        switch (state) {
            case CONNECTED:
                onDeviceConnected();
                break;
            case CONNECTING:
                onDeviceNotConnected();
                onDeviceConnecting();
                break;
            case DISCONNECTED:
                onDeviceNotConnected();
                onDeviceDisconnected();
                clearListeners();
                break;
            case DISCONNECTING:
                onDeviceNotConnected();
                onDeviceDisconnecting();
                clearListeners();
                break;
            default:
                break;
        }
    }

    protected void onDeviceNotConnected() {
    }

    protected void onDeviceConnecting() {
    }

    protected void onDeviceConnected() {
    }

    protected void onDeviceDisconnecting() {
    }

    protected void onDeviceDisconnected() {
    }

    /**
     * @return the characteristic helper observer which is notified of capability additions.
     */
    @NonNull
    protected Observer getObserver() {
        return mObserver;
    }

    /**
     * Register the fact (with the {@link Observer}) that this helper provides the passed capability.
     *
     * @param capabilityType the registered capability
     */
    protected void registerCapability(final @NonNull CapabilityType capabilityType) {
        synchronized (ML) {
            // Duplicates are ignored and nothing here removes entries. A registration repeated on
            // each reconnect therefore reaches the observer only the first time.
            if (!ML.capabilities.contains(capabilityType)) {
                ML.capabilities.add(capabilityType);
                L.i("registerCapability", capabilityType.name());
                // Posted to the main-thread handler, so the observer is called after ML is
                // released, not while it is held.
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getObserver().onNewCapabilityDetected(capabilityType);
                    }
                });
            }
        }
    }

    /**
     * @return true if the sensor connection state is connected.
     */
    protected boolean isConnected() {
        return mObserver.isConnected();
    }

    @Override
    public String toString() {
        return "CharacteristicHelper []";
    }

    /**
     * Read and written only while synchronized on this instance.
     */
    private final class MustLock {
        final Set<CapabilityType> capabilities = new HashSet<>();
        boolean enabled = true;
    }

}
