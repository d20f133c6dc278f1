/*
 * Turns raw barometric readings into pressure data with elevations and hands it to listeners.
 * Readings arrive either as DWE packets through processPacket, which converts N/m² to millibar and
 * stamps System.nanoTime(), or directly through onPressureChanged. Out-of-range values are
 * dropped. The rest become a PressureCapabilityData stored under the ML lock, the capability is
 * registered and listeners are called. The calibration pressure set by either calibrateElevation
 * overload is shared through ML and affects only readings processed after it is set.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.ElevationHelper;
import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.PressureCapability;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * @see Capability.CapabilityType#PressureCapability
 */
public class BaromHelper extends CharacteristicHelper implements PressureCapability {
    
    private final static Logger L = new Logger("BaromHelper");

    /**
     * Groups the mutable state; every read and write of its fields happens inside synchronized
     * (ML), so a reading and the calibration pressure it uses stay consistent.
     */
    private static class MustLock {
        
        /**
         * Latest accepted reading; null until the first value passes the range check in
         * onPressureChanged.
         */
        @Nullable
        PressureCapability.Data data;

        /**
         * Reference pressure derived by calibration; while it is null, readings carry no
         * calibrated elevation.
         */
        @Nullable
        Pressure calibPressure;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Copy-on-write set: a listener added twice is kept once, and notifyPressureData iterates a
     * snapshot, so adding or removing listeners during a callback does not disturb the loop.
     */
    @NonNull
    final Set<Listener> mListeners = new CopyOnWriteArraySet<>();

    public BaromHelper(@NonNull Observer observer) {
        super(observer);
    }

    //-------------------------------------------------------------------------------------
    // PressureCapability
    //-------------------------------------------------------------------------------------

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Calibrates against the most recent reading. When no reading has arrived yet it returns false
     * and leaves any earlier calibration untouched. Data already stored keeps its old calibrated
     * elevation until the next reading replaces it.
     */
    @Override
    public boolean calibrateElevation(@NonNull Distance currentElevation) {
        L.i("calibrateElevation currentElevation=", currentElevation);

        PressureCapability.Data data = getPressureData();
        
        if (data != null) {
            synchronized (ML) {
                ML.calibPressure = ElevationHelper.calcStandardPressure(data.getPressure(), currentElevation);
                L.i("calibrateElevation new calibPressure=", ML.calibPressure);
            }
            return true;
        } else {
            L.w("calibrateElevation cannot calibrate at this time");
            return false;
        }
    }

    /**
     * Calibrates from a caller-supplied elevation and pressure pair, so it works before any
     * reading has arrived; it always returns true.
     */
    @Override
    public boolean calibrateElevation(@NonNull Distance elevation, @NonNull Pressure pressure) {
        L.i("calibrateElevation elevation=",elevation, "pressure=",pressure);
        synchronized (ML) {
            ML.calibPressure = ElevationHelper.calcStandardPressure(pressure, elevation);
            L.i("calibrateElevation new calibPressure=", ML.calibPressure);
        }
        return true;
    }

    @Override
    @Nullable
    public PressureCapability.Data getPressureData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    /**
     * Readings outside 466 to 1128 millibar inclusive are logged and ignored, leaving the previous
     * data in place: 1013.25 passes, while 1200 returns early. The stored data gets a wall-clock
     * ms timestamp plus the caller's timeNs.
     */
    public void onPressureChanged(double pressureMillibar, long timeNs) {

        if (pressureMillibar > 1128) {
            L.e("onPressureChanged invalid pressureMillibar", pressureMillibar);
            return;
        }

        if (pressureMillibar < 466) {
            L.e("onPressureChanged invalid pressureMillibar", pressureMillibar);
            return;
        }

        Pressure pressure = Pressure.fromMillibar(pressureMillibar);

        synchronized (ML) {
            // Standard elevation is always computed; the calibrated one only when a calibration
            // pressure exists, otherwise it stays null in the data.
            Distance standardElev = ElevationHelper.calcElevationFromPressure(pressure);

            Distance calibElev = null;
            if (ML.calibPressure != null) {
                calibElev = ElevationHelper.calcElevationFromPressure(pressure, ML.calibPressure);
            }
            
            ML.data = new PressureCapabilityData(TimeInstant.nowMs(), pressure, standardElev, calibElev, timeNs);
            registerCapability(Capability.CapabilityType.PressureCapability);
            // Listeners run synchronously on the calling thread while ML is held, so other threads
            // calling getPressureData wait until every callback returns.
            notifyPressureData(ML.data);
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case DWE_Packet: {
                DWE_Packet dwePacket = (DWE_Packet) packet;
                Double pressureNpM2 = dwePacket.getPressure();
                // Packets without a pressure value are ignored; the nanosecond timestamp is taken
                // when the packet is processed, not from the packet.
                if (pressureNpM2 != null) {
                    onPressureChanged(Pressure.convertNewtonPerMeterSquaredToMillibar(pressureNpM2), System.nanoTime());
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }
    
    // 
    // Helpers
    // 
    
    private void notifyPressureData(@NonNull final PressureCapability.Data data) {
        L.v("notifyPressureData", data);
        for (Listener listener : mListeners) {
            listener.onPressureData(data);
        }
    }
    
    /**
     * Immutable snapshot of one reading; timeMs comes from the wall clock, while timeNs is
     * whatever the caller passed, System.nanoTime() for packets.
     */
    static class PressureCapabilityData extends CapabilityData implements PressureCapability.Data {

        @NonNull
        private final Pressure pressure;
        @NonNull
        private final Distance stdElev;
        @Nullable
        private final Distance calibElev;
        
        private final long timeNs;
        
        public PressureCapabilityData(long timeMs, @NonNull Pressure pressure, 
                @NonNull Distance stdElev, @Nullable Distance calibElev, long timeNs) {
            super(timeMs);
            this.pressure = pressure;
            this.stdElev = stdElev;
            this.calibElev = calibElev;
            this.timeNs = timeNs;
        }
        
        @Override
        @Nullable
        public Distance getCalibratedElevation() {
            // Null when no calibration pressure existed at the time of the reading.
            return calibElev;
        }
        
        @Override
        @NonNull
        public Pressure getPressure() {
            return pressure;
        }

        @Override
        @NonNull
        public Distance getStandardElevation() {
            return stdElev;
        }

        @Override
        public long getTimeNs() {
            return timeNs;
        }

        @Override
        public String toString() {
            return "PressureCapabilityData [pressure=" + pressure + ", stdElev=" + stdElev + ", calibElev=" + calibElev + "]";
        }
        
    }

    /**
     * Empties the listener set; later readings are still stored and registered but reach no one.
     */
    @Override
    protected void clearListeners() {
        mListeners.clear();
    }
}
