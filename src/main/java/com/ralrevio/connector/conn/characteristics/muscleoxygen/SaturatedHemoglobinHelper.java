/*
 * Extracts saturated hemoglobin percentage and its reading state from muscle-oxygen packets.
 * processPacket builds an immutable SaturatedHemoglobinData from each MuscleOxygenPacket and hands
 * it to onNewData. onNewData registers the SaturatedHemoglobin capability, stores the data under
 * mMustLock and posts it to listeners on mCallbackHandler. getSaturatedHemoglobinData reads the
 * stored value under the same lock.
 */
package com.ralrevio.connector.conn.characteristics.muscleoxygen;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.capabilities.SaturatedHemoglobin;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.muscleoxygen.MuscleOxygenPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class SaturatedHemoglobinHelper  extends CharacteristicHelper implements SaturatedHemoglobin {
    
    // LISTENERS //////////////////////////////////////////////////////////////////////////////////
    
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    
    private static final Logger L = new Logger("SaturatedHemoglobinHelper");
    
    public SaturatedHemoglobinHelper(Observer observer) {
        super(observer);
    }
    
    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }
    
    @Override
    public SaturatedHemoglobin.Data getSaturatedHemoglobinData() {
        synchronized (mMustLock) {
            return mMustLock.SaturatedHemoglobinData;
        }
    }
    
    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.MuscleOxygenPacket)) {
            synchronized (mMustLock) {
                MuscleOxygenPacket muscleOxygenPacket = (MuscleOxygenPacket)packet;

                OpticalMeasurementState state = muscleOxygenPacket.getSaturatedHemoglobinPercentReadingState();
                double value = muscleOxygenPacket.getSaturatedHemoglobinPercent();
                onNewData(new SaturatedHemoglobinData(packet.getTimeMs(), state, value));

            }
        }
    }
    
    /**
     * Registers the capability before storing and notifying, and does so on every packet.
     */
    private void onNewData(SaturatedHemoglobin.Data data) {
        registerCapability(Capability.CapabilityType.SaturatedHemoglobin);
        
        synchronized (mMustLock) {
            mMustLock.SaturatedHemoglobinData = data;
            notifySaturatedHemoglobinData(data);
        }
    }
    
    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }
    
    /**
     * Returns early with no listeners; otherwise the loop runs later on the callback handler over
     * the current contents of the copy-on-write set.
     */
    private void notifySaturatedHemoglobinData(final SaturatedHemoglobin.Data data) {
        L.v("notifySaturatedHemoglobinData", data);
        
        if (mListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSaturatedHemoglobinData(data);
                }
            }
        });
    }
    
    //
    // MUST_LOCK
    //

    private final MustLock mMustLock = new MustLock();
    
    /**
     * Holds the latest data; all reads and writes go through synchronized (mMustLock).
     */
    private static class MustLock {
        SaturatedHemoglobin.Data SaturatedHemoglobinData;
    }
    
    @Override 
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * Immutable snapshot of one reading; the percentage and its state are copied from the packet
     * unchanged.
     */
    private static class SaturatedHemoglobinData extends CapabilityData implements SaturatedHemoglobin.Data {
        
        @NonNull
        private final OpticalMeasurementState opticalMeasurementState;
        
        private final double saturatedHemoglobinPercent;
        
        public SaturatedHemoglobinData(long timestamp, @NonNull OpticalMeasurementState opticalMeasurementState, double saturatedHemoglobinPercent) 
        {
            super(timestamp);
            this.opticalMeasurementState = opticalMeasurementState;
            this.saturatedHemoglobinPercent = saturatedHemoglobinPercent;
        }
        
        @NonNull
        @Override
        public OpticalMeasurementState getOpticalMeasurementState() {
            return opticalMeasurementState;
        }
        
        @Override
        public double getSaturatedHemoglobinPercent() {
            return saturatedHemoglobinPercent;
        }
        
        @Override
        public String toString() {
            // Only the percentage is printed; the measurement state is left out.
            return "SaturatedHemoglobin.Data [" + saturatedHemoglobinPercent + ']';
        }
    }
}
