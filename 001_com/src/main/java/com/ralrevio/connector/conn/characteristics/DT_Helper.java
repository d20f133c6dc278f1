/*
 * Turns tap counters carried by two packet kinds into DeviceTap data and delivers it to listeners
 * on the callback handler. processPacket takes a counter and its reception time from TXMAC or MAM
 * packets and hands them to recordTap. recordTap keeps one CodedValueAccumulator per tap type: the
 * first counter only seeds the accumulator and registers the DeviceTap capability, and later
 * counters produce a Data record when the accumulator reports a change. Accumulators and the
 * latest Data live in one TapState guarded by its own monitor, which every read, write and reset
 * takes, while listener callbacks run later through posted Runnables.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceTap;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class DT_Helper extends CharacteristicHelper implements DeviceTap {

    /**
     * Both maps are keyed by tap type and are touched only inside synchronized (state). dataByType
     * has no entry until a tap is detected after seeding, and it loses that entry on reset.
     */
    private static class TapState {

        final Map<DeviceTap.TapType, DeviceTap.Data> dataByType = new HashMap<>();

        final Map<DeviceTap.TapType, CodedValueAccumulator> accumulatorByType = new HashMap<>();

    }

    private static final Logger log = new Logger("DT_Helper");

    /**
     * Copy-on-write, so listeners can be added or removed from any thread while a posted Runnable
     * iterates; adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    private final TapState state = new TapState();

    public DT_Helper(CharacteristicHelper.Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public Data getDeviceTapData(TapType tapType) {
        synchronized (state) {
            // Returns null before the first detected tap and after resetDeviceTapData for that
            // type.
            return state.dataByType.get(tapType);
        }
    }

    @Override
    public void processPacket(Packet packet) {
        // Packet types other than these two fall through the switch and are ignored. Both sources
        // feed the same DOUBLE type and so share one accumulator.
        switch (packet.getType()) {
            case TXMAC_Packet:
                TXMAC_Packet txmacPacket = (TXMAC_Packet) packet;
                if (txmacPacket.hasTapCount()) {
                    recordTap(TapType.DOUBLE,
                            txmacPacket.getTapCount(),
                            txmacPacket.getReceptionTimeMsSinceRef());
                }
                break;

            case MAM_Packet:
                MAM_Packet mamPacket = (MAM_Packet) packet;
                if (mamPacket.hasTapDetectEventCounter()) {
                    recordTap(TapType.DOUBLE,
                            mamPacket.getTapDetectEventCounter(),
                            mamPacket.getReceptionTimeMsSinceRef());
                }
                break;
        }
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void resetDeviceTapData(final TapType tapType) {
        log.i("resetDeviceTapData", tapType);
        synchronized (state) {
            CodedValueAccumulator accumulator = state.accumulatorByType.get(tapType);
            // The accumulator is kept and only reset, so the next counter goes through
            // registerValue rather than re-seeding and re-registering the capability.
            if (accumulator != null) {
                accumulator.reset();
                state.dataByType.remove(tapType);
            } else {
                // With no accumulator nothing is cleared, yet listeners below are still told of
                // the reset.
                log.w("resetDeviceTapData", tapType, "accumulator not found");
            }
        }

        if (listeners.isEmpty()) {
            return;
        }

        // Posted rather than called directly, so listener code runs on the handler's thread and
        // outside the state lock.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onDeviceTapDataReset(tapType);
                }
            }
        });
    }


    /**
     * Posts the tap data to all listeners. Called while holding the state lock.
     */
    private void notifyDeviceTapData(final Data data) {
        log.d("notifyDeviceTapData", data);
        if (listeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onDeviceTapData(data);
                }
            }
        });
    }

    private void recordTap(TapType tapType, long newValue, long newValueMs) {
        synchronized (state) {
            CodedValueAccumulator accumulator = state.accumulatorByType.get(tapType);
            // First counter for a type is stored as the baseline with its time and no Data is
            // emitted, so a single packet never notifies listeners.
            if (accumulator == null) {
                accumulator = new CodedValueAccumulator(newValue, newValueMs, 0xFF);
                state.accumulatorByType.put(tapType, accumulator);
                registerCapability(Capability.CapabilityType.DeviceTap);
            } else {
                if (accumulator.registerValue(newValue, newValueMs)) {
                    // Tap detected
                    Data data = new Data(
                            TimeInstant.fromMillisecondsSinceRef(newValueMs),
                            tapType,
                            accumulator.getAccumulatedValue());
                    // Stored before notifying, so a listener calling getDeviceTapData from the
                    // posted callback sees this record.
                    state.dataByType.put(tapType, data);
                    notifyDeviceTapData(data);
                }
            }
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

}
