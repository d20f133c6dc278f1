/*
 * Converts DWE packets into environment readings (temperature, pressure) and barometric elevation
 * readings, and delivers them to two separate listener sets. processPacket builds the latest
 * Environment.Data on every DWE packet. When the packet has pressure, it also derives elevation
 * using a standard pressure. That standard pressure is loaded lazily from shared preferences,
 * falling back to ElevationHelper's default. calibrateElevation replaces and persists it from the
 * latest pressure and a known elevation. All three state fields share one lock, and listener
 * callbacks are posted to a handler rather than called inline.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.ElevationHelper;
import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.datatypes.Temperature;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Elevation;
import com.ralrevio.connector.capabilities.Environment;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class DWE_Helper extends CharacteristicHelper implements Elevation, Environment {

    /**
     * Holds the last readings and the cached standard pressure, and every access goes through
     * synchronized (state). Both data fields stay null until the first DWE packet, and
     * elevationData stays null until a packet carries pressure.
     */
    private static class EnvironmentState {

        Pressure standardPressure;

        Environment.Data environmentData;

        Elevation.Data elevationData;

    }

    private static final Logger log = new Logger("DWE_Helper");

    /**
     * A Handler built with no argument binds to the looper of the thread that constructs this
     * helper, so that thread needs a looper and is where all listener callbacks run.
     */
    protected final Handler mCallbackHandler = new Handler();

    private final CopyOnWriteArraySet<Elevation.Listener> elevationListeners = new CopyOnWriteArraySet<>();

    private final CopyOnWriteArraySet<Environment.Listener> environmentListeners = new CopyOnWriteArraySet<>();

    private final EnvironmentState state = new EnvironmentState();

    private final SharedPreferences preferences;

    public DWE_Helper(Context context, CharacteristicHelper.Observer observer) {
        super(observer);
        // The file name is fixed, so every DWE_Helper instance reads and writes the same stored
        // standard pressure; mode 0 keeps the file private to the app.
        preferences = context.getSharedPreferences("DWE_Helper", 0);
    }

    @Override
    public void addListener(Elevation.Listener listener) {
        elevationListeners.add(listener);
    }

    @Override
    public void addListener(Environment.Listener listener) {
        environmentListeners.add(listener);
    }

    @Override
    public Elevation.Data getElevationData() {
        synchronized (state) {
            return state.elevationData;
        }
    }

    @Override
    public Environment.Data getEnvironmentData() {
        synchronized (state) {
            return state.environmentData;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
            case DWE_Packet:
                synchronized (state) {
                    DWE_Packet dwePacket = (DWE_Packet) packet;
                    TimeInstant hrTime = TimeInstant.fromMillisecondsSinceRef(packet.getReceptionTimeMsSinceRef());

                    final Temperature temperature;
                    Double temperatureC = dwePacket.getTemperature();
                    // Temperature and pressure are each optional in the packet; a missing one
                    // becomes a null field in Environment.Data rather than causing the packet to
                    // be skipped.
                    if (temperatureC != null) {
                        temperature = Temperature.fromDegreesCelcius(temperatureC);
                    } else {
                        temperature = null;
                    }

                    Pressure pressure;
                    Double pressureNM = dwePacket.getPressure();
                    if (pressureNM != null) {
                        pressure = Pressure.fromNewtonPerMeterSquared(pressureNM);
                    } else {
                        pressure = null;
                    }

                    // Replaced on every DWE packet, even one with neither value, so
                    // getEnvironmentData reflects the newest packet. For example, a packet with
                    // pressure but no temperature yields Data(time, null, pressure), followed by
                    // an Elevation.Data with the same time.
                    state.environmentData = new Environment.Data(hrTime, temperature, pressure);
                    notifyEnvironmentData(state.environmentData);
                    registerCapability(Capability.CapabilityType.Environment);

                    if (pressure != null) {
                        // getStandardPressure takes the same monitor again; Java monitors are
                        // reentrant, so this does not block while the state lock is held.
                        Distance elevation = ElevationHelper.calcElevationFromPresure(pressure, getStandardPressure());
                        state.elevationData = new Elevation.Data(hrTime, elevation);
                        notifyElevationData(state.elevationData);
                        registerCapability(Capability.CapabilityType.Elevation);
                    }
                }
                break;
        }
    }

    @Override
    public void removeListener(Elevation.Listener listener) {
        elevationListeners.remove(listener);
    }

    @Override
    public void removeListener(Environment.Listener listener) {
        environmentListeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        environmentListeners.clear();
        elevationListeners.clear();
    }

    /**
     * Posts the environment data to all listeners. Called while holding the state lock.
     */
    private void notifyEnvironmentData(final Environment.Data environmentData) {
        log.v("notifyEnvironmentData", environmentData);
        if (environmentListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Environment.Listener listener : environmentListeners) {
                    listener.onEnvironmentData(environmentData);
                }
            }
        });
    }

    /**
     * Uses the same posting scheme as notifyEnvironmentData and is likewise reached while holding
     * the state lock.
     */
    private void notifyElevationData(final Elevation.Data elevationData) {
        log.v("notifyElevation.Data", elevationData);
        if (elevationListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Elevation.Listener listener : elevationListeners) {
                    listener.onElevationData(elevationData);
                }
            }
        });
    }

    @Override
    public boolean calibrateElevation(Distance currentElevation) {
        if (currentElevation == null) {
            throw new IllegalArgumentException("currentElevation cannot be null");
        }
        log.i("calibrateElevation currentElevation=", currentElevation);

        // Calibration needs a received DWE packet carrying pressure. Without it it returns false and
        // leaves the standard pressure unchanged.
        Environment.Data environmentData = getEnvironmentData();

        if (environmentData == null || environmentData.getPressure() == null) {
            log.w("calibrateElevation cannot calibrate at this time");
            return false;
        }

        synchronized (state) {
            state.standardPressure = ElevationHelper.calcStandardPressure(environmentData.getPressure(),
                    currentElevation);

            // Stored as the decimal string of the N/m² value, the same format getStandardPressure
            // parses back, so a calibration survives a restart. apply writes to disk
            // asynchronously.
            preferences.edit().putString("standardPressure",
                    Double.toString(state.standardPressure.asNewtonPerMeterSquared())).apply();

            log.i("calibrateElevation new standardPressure=", state.standardPressure);
        }
        return true;
    }

    private Pressure getStandardPressure() {
        synchronized (state) {
            // Loaded once: after the first call or after a calibration, the cached value is used
            // and preferences are not read again. Double.toString followed by parseDouble returns
            // the same double, so the default passes through the string unchanged.
            if (state.standardPressure == null) {
                String defaultStdPressure = Double.toString(ElevationHelper.DEFAULT_STD_PRESSURE.asNewtonPerMeterSquared());
                double stdPressureNM = Double.parseDouble(preferences.getString("standardPressure", defaultStdPressure));
                state.standardPressure = Pressure.fromNewtonPerMeterSquared(stdPressureNM);
            }
            return state.standardPressure;
        }
    }

}
