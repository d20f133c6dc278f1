/*
 * Turns DWE packets into temperature, pressure and elevation readings, keeps the latest of each,
 * and delivers them to registered listeners. processPacket converts each packet's raw temperature
 * (degrees Celsius) and pressure (N/m^2) into an EnvironmentData. When pressure is present, it
 * also derives an elevation against a standard pressure and stores an ElevationData. The latest
 * readings and the cached standard pressure live in ML and are read and written only while holding
 * it. calibrateElevation works back from the latest pressure and a known elevation to a new
 * standard pressure, which is persisted in shared preferences and used for every later elevation
 * value.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.ElevationHelper;
import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.datatypes.Temperature;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.Elevation;
import com.ralrevio.connector.capabilities.Environment;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class DWE_Helper extends CharacteristicHelper implements Environment, Elevation {

    private static final Logger L = new Logger("DWE_Helper");

    /**
     * Immutable elevation snapshot stamped with the time of the packet it was derived from.
     */
    private static class ElevationData extends CapabilityData implements Elevation.Data {

        @NonNull private final Distance elevation;

        public ElevationData(long packetTimeMs, @NonNull Distance elevation) {
            super(packetTimeMs);
            this.elevation = elevation;
        }

        @Override
        @NonNull
        public Distance getElevation() {
            return elevation;
        }

        @Override
        public String toString() {
            return "ElevationData [" + elevation + " " + getTimeMs() + "]";
        }
    }

    /**
     * Immutable snapshot of one packet's readings; either value is null when the packet did not
     * carry it, and both can be null at once.
     */
    private static class EnvironmentData extends CapabilityData implements Environment.Data {
        @Nullable private final Temperature temperature;
        @Nullable private final Pressure pressure;

        public EnvironmentData(long packetTimeMs,
                              @Nullable Temperature temperature, @Nullable Pressure pressure) {
            super(packetTimeMs);
            this.temperature = temperature;
            this.pressure = pressure;
        }

        @Override
        @Nullable public Temperature getTemperature() {
            return temperature;
        }

        @Override
        @Nullable public Pressure getPressure() {
            return pressure;
        }

        @Override
        public String toString() {
            return "EnvironmentData [tempe=" + temperature  + " pressure=" + pressure + " " +
                    getTimeMs() + "]";
        }
    }

    /**
     * Holds all mutable state of the helper; every read or write of these fields in this class
     * happens inside synchronized (ML).
     */
    private static class MustLock {
        // Saved pressure (N/m^2) at standard altitude; must be saved to disk
        Pressure savedStandardPressure;

        // Most recent elevation data
        Elevation.Data elevData;

        // Most recent environment data
        Environment.Data envData;
    }

    /**
     * Copy-on-write sets ignore duplicate registrations, and the notify loops iterate a snapshot,
     * so a listener removing itself during a callback does not disturb the loop.
     */
    private final CopyOnWriteArraySet<Elevation.Listener> mElevListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<Environment.Listener> mEnvListeners =
            new CopyOnWriteArraySet<>();

    private final DWE_Helper.MustLock ML = new DWE_Helper.MustLock();

    private final SharedPreferences mPrefs;

    protected final Handler mCallbackHandler = Handler.main("DWE_Helper");

    public DWE_Helper(@NonNull Context context,
                      @NonNull CharacteristicHelper.Observer observer) {
        super(observer);
        // Private preferences file that holds the calibrated standard pressure as a decimal string
        // under key standardPressure, so calibration survives restarts.
        mPrefs = context.getSharedPreferences("DWE_Helper", Context.MODE_PRIVATE);

    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case DWE_Packet: {
                // The whole conversion runs under ML, so envData, elevData and the standard
                // pressure it reads stay consistent against concurrent calibrateElevation or
                // getter calls.
                synchronized (ML) {
                    DWE_Packet dwePacket = (DWE_Packet) packet;

                    Temperature temp = null;
                    Double dTemp= dwePacket.getTemperature();
                    if (dTemp != null) {
                        temp = Temperature.fromDegreesCelcius(dTemp);
                    }

                    Pressure pressure = null;
                    Double dPressure = dwePacket.getPressure();
                    if (dPressure != null) {
                        pressure = Pressure.fromNewtonPerMeterSquared(dPressure);
                    }

                    long packetTimeMs = packet.getTimeMs();

                    // envData is replaced on every DWE packet, even when both readings are null,
                    // so getEnvironmentData reflects the latest packet.
                    ML.envData = new EnvironmentData(packetTimeMs, temp, pressure);
                    notifyEnvironmentData(ML.envData);
                    registerCapability(Capability.CapabilityType.Environment);

                    // Elevation needs pressure, so a packet without it leaves elevData at its
                    // previous value; getElevationData can therefore be older than
                    // getEnvironmentData.
                    if (pressure != null) {
                        // ML is already held here and Java locks are reentrant; the first call
                        // loads and caches the stored standard pressure.
                        Pressure standardPressure = getSavedStandardPressure();
                        Distance elevation = ElevationHelper.calcElevationFromPressure(pressure, standardPressure);
                        ML.elevData = new ElevationData(packetTimeMs, elevation);
                        notifyElevationData(ML.elevData);
                        registerCapability(Capability.CapabilityType.Elevation);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void addListener(@NonNull Elevation.Listener listener) {
        mElevListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull Elevation.Listener listener) {
        mElevListeners.remove(listener);
    }

    @Override
    public void addListener(@NonNull Environment.Listener listener) {
        mEnvListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull Environment.Listener listener) {
        mEnvListeners.remove(listener);
    }

    /**
     * Returns false and changes nothing if no packet has arrived yet, or if the latest packet had
     * no pressure even though an earlier one did.
     */
    @Override public boolean calibrateElevation(@NonNull Distance currentElevation) {
        if (currentElevation == null) {
            throw new IllegalArgumentException("currentElevation cannot be null");
        }

        L.i("calibrateElevation currentElevation=", currentElevation);

        Environment.Data envData = getEnvironmentData();

        if (envData != null) {
            Pressure pressure = envData.getPressure();

            if (pressure != null) {
                synchronized (ML) {
                    // Updating the cached value means the very next packet's elevation is computed
                    // against the new standard pressure.
                    ML.savedStandardPressure = ElevationHelper.calcStandardPressure(pressure, currentElevation);
                    // apply() writes to disk asynchronously; this string is what
                    // getSavedStandardPressure parses after a restart.
                    mPrefs.edit().putString("standardPressure",
                            Double.toString(ML.savedStandardPressure.asNewtonPerMeterSquared())).apply();
                    L.i("calibrateElevation new standardPressure=", ML.savedStandardPressure);
                }
                return true;
            } else {
                L.w("calibrateElevation cannot calibrate at this time (no pressure)");
                return false;
            }
        } else {
            L.w("calibrateElevation cannot calibrate at this time (no env data)");
            return false;
        }
    }

    @Override
    public Elevation.Data getElevationData() {
        synchronized (ML) {
            return ML.elevData;
        }
    }

    @Override
    public Environment.Data getEnvironmentData() {
        synchronized (ML) {
            return ML.envData;
        }
    }

    /**
     * Lazily loads the standard pressure. With nothing stored, the default is turned into a string
     * and parsed back, so an uncalibrated device uses DEFAULT_STD_PRESSURE. Later calls return the
     * cached value without touching preferences.
     */
    private Pressure getSavedStandardPressure() {
        synchronized (ML) {
            if (ML.savedStandardPressure == null) {
                double dPressure = Double.parseDouble(mPrefs.getString("standardPressure",
                        Double.toString(ElevationHelper.DEFAULT_STD_PRESSURE.asNewtonPerMeterSquared())));
                ML.savedStandardPressure = Pressure.fromNewtonPerMeterSquared(dPressure);
            }
            return ML.savedStandardPressure;
        }
    }

    /**
     * Nothing is posted when no one listens; otherwise listeners are called later on
     * mCallbackHandler, not inside processPacket while ML is held.
     */
    private void notifyElevationData(final Elevation.Data data) {
        L.v("notifyElevationData", data);

        if (mElevListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Elevation.Listener listener : mElevListeners) {
                    listener.onElevationData(data);
                }
            }
        });
    }

    private void notifyEnvironmentData(final Environment.Data data) {
        L.v("notifyEnvironmentData", data);

        if (mEnvListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Environment.Listener listener : mEnvListeners) {
                    listener.onEnvironmentData(data);
                }
            }
        });
    }

    /**
     * Only the listener sets are dropped; the stored readings and the calibration stay.
     */
    @Override
    protected void clearListeners() {
        mEnvListeners.clear();
        mElevListeners.clear();
    }
}
