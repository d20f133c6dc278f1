/*
 * Extracts total hemoglobin concentration and its reading state from muscle-oxygen packets.
 * processPacket builds an immutable HemoglobinConcentrationData from each MuscleOxygenPacket and
 * hands it to onNewData. onNewData registers the HemoglobinConcentration capability, stores the
 * data under mMustLock and posts it to listeners on mCallbackHandler.
 * getHemoglobinConcentrationData reads the stored value under the same lock.
 */
package com.ralrevio.connector.conn.characteristics.muscleoxygen;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.HemoglobinConcentration;
import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.muscleoxygen.MuscleOxygenPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class HemoglobinConcentrationHelper  extends CharacteristicHelper implements HemoglobinConcentration {
    
    // LISTENERS //////////////////////////////////////////////////////////////////////////////////
    
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    
    private static final Logger L = new Logger("HemoglobinConcentrationHelper");
    
    public HemoglobinConcentrationHelper(Observer observer) {
        super(observer);
    }
    
    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }
    
    @Override
    public HemoglobinConcentration.Data getHemoglobinConcentrationData() {
        synchronized (mMustLock) {
            return mMustLock.HemoglobinConcentrationData;
        }
    }
    
    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.MuscleOxygenPacket)) {
            synchronized (mMustLock) {
                MuscleOxygenPacket muscleOxygenPacket = (MuscleOxygenPacket)packet;

                OpticalMeasurementState state = muscleOxygenPacket.getTotalHemoglobinConcentrationReadingState();
                double value = muscleOxygenPacket.getTotalHemoglobinConcentration();
                onNewData(new HemoglobinConcentrationData(packet.getTimeMs(), state, value));

            }
        }
    }
    
    /**
     * Registers the capability before storing and notifying, and does so on every packet.
     */
    private void onNewData(HemoglobinConcentration.Data data) {
        registerCapability(Capability.CapabilityType.HemoglobinConcentration);
        
        synchronized (mMustLock) {
            mMustLock.HemoglobinConcentrationData = data;
            notifyHemoglobinConcentrationData(data);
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
    private void notifyHemoglobinConcentrationData(final HemoglobinConcentration.Data data) {
        L.v("notifyHemoglobinConcentrationData", data);
        
        if (mListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onHemoglobinConcentrationData(data);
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
        HemoglobinConcentration.Data HemoglobinConcentrationData;
    }
    
    @Override 
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * Immutable snapshot of one reading; the value and its state are copied from the packet
     * unchanged.
     */
    private static class HemoglobinConcentrationData extends CapabilityData implements HemoglobinConcentration.Data {
        
        @NonNull
        private final OpticalMeasurementState opticalMeasurementState;
        
        private final double totalHemoglobinConcentration;
        
        public HemoglobinConcentrationData(long timestamp, @NonNull OpticalMeasurementState opticalMeasurementState, double totalHemoglobinConcentration) 
        {
            super(timestamp);
            this.opticalMeasurementState = opticalMeasurementState;
            this.totalHemoglobinConcentration = totalHemoglobinConcentration;
        }
        
        @NonNull
        @Override
        public OpticalMeasurementState getOpticalMeasurementState() {
            return opticalMeasurementState;
        }
        
        @Override
        public double getTotalHemoglobinConcentration() {
            return totalHemoglobinConcentration;
        }
        
        @Override
        public String toString() {
            // Only the concentration value is printed; the measurement state is left out.
            return "HemoglobinConcentration.Data [" + totalHemoglobinConcentration + ']';
        }
    }
}
