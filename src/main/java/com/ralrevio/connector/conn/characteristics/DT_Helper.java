/*
 * Counts device tap events from two packet kinds and reports running totals to listeners.
 * processPacket reads the tap counter from TXMAC and MAM packets, and both map to the DOUBLE tap
 * type. processPacketData keeps one rollover-aware accumulator and one latest data object per tap
 * type inside mustLock. Listener callbacks are not made directly: they are posted to
 * mCallbackHandler, so listeners do not run under the lock. resetDeviceTapData resets a tap type's
 * accumulator and drops its stored data.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.DeviceTap;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Processes MAM/TXMAC Packet instances, creates device tap data and notifies the registered listeners.
 *
 * Internal state is guarded by {@link #mustLock}. Listener notifications are posted via {@link #mCallbackHandler}.
 */
public class DT_Helper extends CharacteristicHelper implements DeviceTap {

    private static final String TAG = "DT_Helper";

    @NonNull
    private static final Logger L = new Logger(TAG);

    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Any method which accesses these variables requires this lock.
     */
    private static class MustLock {

        /**
         * Latest data per tap type; a type has no entry until its counter first changes, and loses
         * it on reset.
         */
        final Map<TapType, DeviceTap.Data> datas = new HashMap<>();

        /**
         * One accumulator per tap type, created by the first packet; resetDeviceTapData checks for
         * its presence.
         */
        final Map<TapType, CodedValueAccumulator> tapCounters = new HashMap<>();
    }

    /** Locked resources which must be accessed synchronously with caller of {@link #processPacket(Packet)} */
    @NonNull
    private final MustLock mustLock = new MustLock();

    public DT_Helper(Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull DeviceTap.Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Returns null before the first counted change for this tap type, or after a reset.
     */
    @Override
    public DeviceTap.Data getDeviceTapData(@NonNull TapType tapType) {

        synchronized (mustLock) {
            return mustLock.datas.get(tapType);
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {

        // Packet types other than these two are ignored.
        switch (packet.getType()) {

            case TXMAC_Packet: {
                TXMAC_Packet txmacPacket = (TXMAC_Packet) packet;

                if (txmacPacket.hasTapCount()) {
                    TapType  tapType = TapType.DOUBLE;
                    int tapCount = txmacPacket.getTapCount();
                    long timeMS = txmacPacket.getTimeMs();
                    processPacketData(tapType, tapCount, timeMS);
                }
            }
                break;
            case MAM_Packet: {
                MAM_Packet mamPacket = (MAM_Packet) packet;
                if (mamPacket.hasTapDetectEventCounter()) {
                    TapType tapType = TapType.DOUBLE;
                    int tapCount = mamPacket.getTapDetectEventCounter();
                    long timeMS = mamPacket.getTimeMs();
                    processPacketData(tapType, tapCount, timeMS);
                }
            }
                break;
            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull DeviceTap.Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Only a tap type that has an accumulator is reset, but a reset notification is posted in
     * either case.
     */
    @Override
    public void resetDeviceTapData(@NonNull final TapType tapType) {
        L.i("resetDeviceTapData", tapType);
        synchronized (mustLock) {
            CodedValueAccumulator codedValueAccumulator = mustLock.tapCounters.get(tapType);
            if (codedValueAccumulator != null) {
                codedValueAccumulator.reset();
                mustLock.datas.remove(tapType);
            } else {
                L.w("resetDeviceTapData", tapType, "accumulator not found");
            }
        }

        // This check only skips posting an empty Runnable. The listener set is read again when the
        // Runnable runs, so a listener added in between is still called.
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onDeviceTapDataReset(tapType);
                }
            }
        });
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * Called with mustLock held; posting defers the callbacks, so listeners never run inside the
     * lock.
     */
    private void notifyDeviceTapData(final DeviceTap.Data deviceTapData) {
        L.v("notifyDeviceTapData", deviceTapData);

        // An empty set at call time means nothing is posted, and the data is only kept in datas.
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onDeviceTapData(deviceTapData);
                }
            }
        });
    }

    private void processPacketData(final TapType tapType, long tapCount, long timeMS) {

        synchronized (mustLock) {
            CodedValueAccumulator codedValueAccumulator = mustLock.tapCounters.get(tapType);

            // First packet
            if (codedValueAccumulator == null) {
                // The first reading is only a baseline, using an 8-bit rollover mask; under that
                // mask a counter going from 254 to 1 is 3 apart. This step registers the
                // capability but notifies nobody.
                codedValueAccumulator = new CodedValueAccumulator(tapCount, timeMS, 0xFF);
                mustLock.tapCounters.put(tapType, codedValueAccumulator);
                registerCapability(Capability.CapabilityType.DeviceTap);
            }

            // Add new value
            else {
                // Only a changed counter produces new data; a repeated value is dropped without
                // notification.
                boolean changed = codedValueAccumulator.registerValue(tapCount, timeMS);

                if (changed) {
                    // The reported total is the accumulator's value, not the raw counter from the
                    // packet.
                    final DeviceTap.Data data = new DeviceTapData(timeMS, tapType, codedValueAccumulator.getAccumulatedValue());
                    mustLock.datas.put(tapType, data);
                    notifyDeviceTapData(data);
                }
            }
        }
    }

    /**
     * Value object that is stored in datas and passed to listeners; its fields are final.
     */
    private static class DeviceTapData extends CapabilityData implements DeviceTap.Data {

        @NonNull
        private final TapType tapType;

        private final long accumulatedTaps;

        public DeviceTapData(long timeMS, @NonNull TapType tapType, long accumulatedTaps) {

            super(timeMS);

            this.tapType = tapType;
            this.accumulatedTaps = accumulatedTaps;
        }

        @NonNull
        @Override
        public TapType getTapType() {
            return tapType;
        }

        @Override
        public long getAccumulatedTaps() {
            return accumulatedTaps;
        }

        @Override
        public String toString() {
            return "DeviceTapData " +
                    "[tapType=" + tapType +
                    ", accumulatedTaps=" + accumulatedTaps + "]";
        }

    }

}
