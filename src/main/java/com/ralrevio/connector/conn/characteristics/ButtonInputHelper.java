/*
 * Turns button events into ButtonInput capability data for listeners. processButtonEvent checks
 * the position and action, wraps them with a timestamp in an immutable ButtonInputData, and
 * records it as the latest event for that position. It then calls each listener synchronously, on
 * the caller's thread, while still holding the lock. Incoming packets are not inspected here, so
 * events arrive only through processButtonEvent. registerCapabilities announces the ButtonInput
 * capability through the base class, which notifies the observer only the first time a given type
 * is registered.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ButtonInput;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.packets.Packet;

import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Characteristic helper providing the {@link ButtonInput} capability.
 */
public class ButtonInputHelper extends CharacteristicHelper implements ButtonInput {

    private static final Logger L = new Logger("ButtonInputHelper");

    /**
     * Guards the latest-event-per-position map. It is held across both recording and notifying, so
     * concurrent events reach listeners in the same order they are stored.
     */
    private final MustLock ML = new MustLock();
    /**
     * Copy-on-write set: a duplicate add is ignored, and notification iterates a snapshot, so a
     * listener may add or remove listeners during its callback.
     */
    private final CopyOnWriteArraySet<ButtonInput.Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Creates a new helper.
     *
     * @param observer   required for callbacks on incoming packets
     */
    public ButtonInputHelper(@NonNull Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull ButtonInput.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull ButtonInput.Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    public void processButtonEvent(@NonNull ButtonPosition position, @NonNull ButtonAction action) {
        // These explicit checks run even though the parameters are annotated, since plain Java
        // callers can still pass null; a null position would also fail as an EnumMap key.
        if (position == null) throw new IllegalArgumentException();
        if (action == null) throw new IllegalArgumentException();

        // We use the lock here to ensure that updates happen in transaction order
        synchronized (ML) {
            final ButtonInput.Data data = new ButtonInputData(TimeInstant.nowMs(), position, action);
            // Replaces any earlier event for the same position, so the map keeps only the newest
            // event per position.
            ML.data.put(position, data);
            notifyButtonInputData(data);
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
    }

    private void notifyButtonInputData(final @NonNull ButtonInput.Data data) {
        L.i("notifyButtonInputData", data);

        // Listeners run on the caller's thread with ML held, unlike the control point helpers
        // below, which post their callbacks to the callback handler.
        for (ButtonInput.Listener listener : mListeners) {
            listener.onButtonInputData(data);
        }
    }

    public void registerCapabilities() {
        registerCapability(CapabilityType.ButtonInput);
    }

    private static class ButtonInputData extends CapabilityData implements ButtonInput.Data {

        private final ButtonInput.ButtonPosition position;
        private final ButtonInput.ButtonAction action;

        public ButtonInputData(long timeMs,
                               @NonNull ButtonInput.ButtonPosition position,
                               @NonNull ButtonInput.ButtonAction action) {
            super(timeMs);
            this.position = position;
            this.action = action;
        }

        @Nullable
        @Override
        public ButtonPosition getPosition() {
            return position;
        }

        @Nullable
        @Override
        public ButtonAction getAction() {
            return action;
        }

        @Override
        public String toString() {
            return "ButtonInputData [" + position + " " + action + "]";
        }

    }

    private static class MustLock {
        EnumMap<ButtonPosition, ButtonInput.Data> data = new EnumMap<>(ButtonPosition.class);
    }
}
