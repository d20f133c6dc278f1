/*
 * Turns fixes from the Android GPS location provider into Gps capability data and pushes them to
 * registered Gps listeners. GPSDevice owns the connection lifecycle: it registers the inner
 * GPSHelper with the LocationManager, retries connect every two seconds until it succeeds, and
 * reports state changes to the device observer. GPSHelper receives each fix, filters it by
 * satellite count, accuracy, ordering and jump size, and derives speed and accumulated distance
 * and time. It keeps all per-fix state in one MustLock object and synchronizes on that object for
 * every read and write. Optional CSV logging of fixes and satellites is switched on or off through
 * static paths that each helper checks on its next fix.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.android.PermissionChecker;
import com.ralrevio.common.avg.Exp;
import com.ralrevio.common.avg.MovAvg;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.CsvLogger;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.Gps;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.GPSConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.Packet;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Converts Android GPS Fix into {@link Gps} data.
 */
public class GPSDevice extends BaseDevice implements CharacteristicHelper.Observer {

    @NonNull
    private static final String TAG = "GPSDevice";

    @Deprecated
    @NonNull
    private final static Logger L = new Logger(TAG);

    /**
     * Formats latitude and longitude with six decimals in verbose log lines only.
     */
    @NonNull
    private final static DecimalFormat DF6 = new DecimalFormat("0.000000");

    /**
     * Shared by every GPSDevice instance: each helper's checkCsvs opens a fix CSV when this
     * becomes non-null and closes it when it becomes null.
     */
    @NonNull
    private static final AtomicReference<String> sFixCsvPath = new AtomicReference<String>();

    /**
     * Same role as sFixCsvPath, but for the per-satellite CSV written from the cached GpsStatus.
     */
    @NonNull
    private static final AtomicReference<String> sSatCsvPath = new AtomicReference<String>();

    /**
     * Each GPS Fix is converted into {@link GpsData}
     */
    private static class GpsData extends CapabilityData implements Gps.Data {

        /**
         * Set from the processing time at creation, not from the Location's own time.
         */
        @NonNull
        private final TimeInstant fixTime;

        @NonNull
        private final Speed speed;

        /**
         * Running sum of distances between consecutive accepted fixes, counting only fixes the
         * motion detector judged moving.
         */
        @NonNull
        private final Distance accumulatedDistance;

        @NonNull
        private final TimePeriod accumulationPeriod;

        private final double latitude;

        private final double longitude;

        @NonNull
        private final Distance altitude;

        @NonNull
        private final Distance accuracy;

        @NonNull
        private final Angle bearing;

        private final int numSats;

        /**
         * timeMs goes to CapabilityData and is the same wall-clock value used to build fixTime, so
         * both stamps match.
         */
        public GpsData(long timeMs, @NonNull TimeInstant fixTime, @NonNull Speed speed,
                @NonNull Distance accumDistance, @NonNull TimePeriod accumTime, double latitude, double longitude, @NonNull Distance altitude,
                @NonNull Distance accuracy, @NonNull Angle bearing, int numSats) {
            super(timeMs);
            this.fixTime = fixTime;
            this.speed = speed;
            this.accumulatedDistance = accumDistance;
            this.accumulationPeriod = accumTime;
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
            this.altitude = altitude;
            this.bearing = bearing;
            this.numSats = numSats;
        }

        @Override/* Gps.Data */
        @NonNull
        public Distance getAccumulatedDistance() {
            return accumulatedDistance;
        }

        @Override/* Gps.Data */
        @NonNull
        public TimePeriod getAccumulationPeriod() {
            return accumulationPeriod;
        }

        @Override/* Gps.Data */
        @NonNull
        public Distance getAccuracy() {
            return accuracy;
        }

        @Override/* Gps.Data */
        @NonNull
        public Distance getAltitude() {
            return altitude;
        }

        @Override/* Gps.Data */
        @NonNull
        public Angle getBearing() {
            return bearing;
        }

        @Override/* Gps.Data */
        @NonNull
        public TimeInstant getFixTime() {
            return fixTime;
        }

        @Override/* Gps.Data */
        public double getLatitude() {
            return latitude;
        }

        @Override/* Gps.Data */
        public double getLongitude() {
            return longitude;
        }

        @Override/* Gps.Data */
        public int getNumSats() {
            return numSats;
        }

        @Override/* Gps.Data */
        @NonNull
        public Speed getSpeed() {
            return speed;
        }

        @Override
        public String toString() {
            return "GpsData [spd=" + speed + ", dst=" + accumulatedDistance + ", lat=" + latitude + ", lon=" + longitude + ", alt=" + altitude
                    + ", acc=" + accuracy + ", bear=" + bearing + ", sats=" + numSats + "]";
        }

    }// GpsData

    /**
     * Implements Gps for consumers and receives both LocationListener and GpsStatus.Listener
     * callbacks. Those callbacks may run on different threads, so shared state lives in mustLock.
     */
    private class GPSHelper extends CharacteristicHelper implements Gps, GpsStatus.Listener, LocationListener {

        /**
         * Groups every mutable field the helper shares across threads. Any access must hold the
         * monitor of the mustLock instance.
         */
        class MustLock {

            @NonNull
            final GPSMotionDetectorSM motionDetector;

            /**
             * Starts as CONNECTING, so connect's early-exit check passes on the first call from
             * init.
             */
            @NonNull
            HardwareConnectorEnums.SensorConnectionState state = HardwareConnectorEnums.SensorConnectionState.CONNECTING;

            /**
             * Becomes true after the first emitted GpsData. It goes back to false only when a fix
             * is dropped for too few satellites or poor accuracy, and listeners hear about that
             * transition once.
             */
            boolean gpsAccurate = false;

            @Nullable
            Gps.Data gpsData;

            /**
             * Only ever increases in the shown code; it is never reset while the helper lives.
             */
            double accumMeters;

            /**
             * Sums deltaSec for every emitted fix, whether or not the device was judged moving.
             */
            double accumSeconds;

            /**
             * Baseline for time delta, distance and bearing. Only fixes that pass the satellite
             * and accuracy checks ever become the baseline.
             */
            Location lastLocation;

            /**
             * Refreshed by onGpsStatusChanged. It stays null if no GpsStatus listener could be
             * added, and satellite counting then relies on the fix extras.
             */
            GpsStatus gpsStatus;

            CsvLogger fixCsv; // Logs lat/lon/etc from Fix

            CsvLogger satCsv; // Logs Sat info from Fix

            /**
             * Smooths location-derived speed; getBestSpeed returns its value whenever it picks the
             * location source.
             */
            @NonNull
            final Exp locationSpeedExpFilter = new Exp(0.75d);

            /**
             * Twenty-second windows keyed by elapsed-realtime milliseconds. Both are reset
             * together whenever speed is near zero or accuracy is poor.
             */
            @NonNull
            final MovAvg locationSpeedMAFilter20s = new MovAvg(20000);

            @NonNull
            final MovAvg gpsSpeedMAFilter20s = new MovAvg(20000);

            /**
             * Remembers which source getBestSpeed chose last, so the same source is kept while the
             * averaging window refills.
             */
            boolean useGpsSpeed = true;

            /**
             * Reads the three motion detector thresholds once, so later changes to the params do
             * not reach an existing helper.
             */
            MustLock(@NonNull GPSConnectionParams cp) {
                final double horAccM_good = cp.getMotionDetector_HorAccM_Good();
                final double motionSpeedMps_Good = cp.getMotionDetector_MotionSpeedMps_Good();
                final double motionSpeedMps_Bad = cp.getMotionDetector_MotionSpeedMps_Bad();
                motionDetector = new GPSMotionDetectorSM(horAccM_good, motionSpeedMps_Good, motionSpeedMps_Bad);
            }

        }

        @NonNull
        final GPSHelper.MustLock mustLock;

        /**
         * Copy-on-write, so notify loops iterate a snapshot and listeners may be added or removed
         * during a notification without a ConcurrentModificationException.
         */
        @NonNull
        private final Set<Gps.Listener> mGpsListeners = new CopyOnWriteArraySet<Gps.Listener>();

        GPSHelper(@NonNull CharacteristicHelper.Observer observer, @NonNull GPSConnectionParams connectionParams) {
            super(observer);
            mustLock = new MustLock(connectionParams);
        }

        /* Gps */

        @Override
        public void addListener(@NonNull Gps.Listener listener) {
            mGpsListeners.add(listener);
        }

        @Override
        @Nullable
        public Gps.Data getGpsData() {
            // Returns null until the first fix passes every filter in onLocationChanged.
            synchronized (mustLock) {
                return mustLock.gpsData;
            }
        }

        @Override
        public boolean isGpsAccurate() {
            synchronized (mustLock) {
                return mustLock.gpsAccurate;
            }
        }

        @Override
        public void removeListener(@NonNull Gps.Listener listener) {
            mGpsListeners.remove(listener);
        }

        /* GpsStatus.Listener */

        @SuppressLint("MissingPermission") 
        @Override
        public void onGpsStatusChanged(int event) {
            synchronized (mustLock) {
                try {
                    // Passing the previous object back lets LocationManager refill it instead of
                    // allocating a new one. A failure is logged, and the old status, possibly
                    // null, stays cached.
                    mustLock.gpsStatus = mLocationManager.getGpsStatus(mustLock.gpsStatus);
                } catch (Exception e) {
                    Log.e(TAG, "onGpsStatusChanged Exception", e);
                    e.printStackTrace();
                }
            }
        }

        /* LocationListener */

        @Override /* LocationListener */
        public void onLocationChanged(Location loc) {

            // Null fixes are ignored before any state is touched, so they do not change
            // lastLocation or gpsAccurate.
            if (loc == null)
                return;

            final long locTimeMs = loc.getTime();

            final GPSConnectionParams cp = getGPSConnectionParams();
            int numSats = 0;

            synchronized (mustLock) {

                // Runs before any logging so that CSV paths set or cleared since the last fix take
                // effect for this fix.
                checkCsvs();

                // Counts satellites flagged usedInFix and writes one CSV row per satellite,
                // including unused ones, all stamped with this fix's time.
                if (mustLock.gpsStatus != null) {
                    final Iterable<GpsSatellite> satellites = mustLock.gpsStatus.getSatellites();
                    assert (satellites != null);
                    for (GpsSatellite sat : satellites) {

                        final boolean usedInFix = sat.usedInFix();
                        if (usedInFix)
                            numSats++;

                        if (mustLock.satCsv != null) {
                            mustLock.satCsv.setCell("time", locTimeMs);
                            mustLock.satCsv.setCell("prn", sat.getPrn());
                            mustLock.satCsv.setCell("az", sat.getAzimuth());
                            mustLock.satCsv.setCell("el", sat.getElevation());
                            mustLock.satCsv.setCell("snr", sat.getSnr());
                            mustLock.satCsv.setCell("used", usedInFix);
                            mustLock.satCsv.newLine();
                        }
                    }
                }

                Bundle extras = loc.getExtras();
                if (extras != null) {
                    // A "satellites" extra overrides the GpsStatus count. getInt falls back to the
                    // counted value when the key is absent, so numSats stays 0 only if neither
                    // source reports any.
                    numSats = loc.getExtras().getInt("satellites", numSats);
                }

                final double latDeg = loc.getLatitude();
                final double lonDeg = loc.getLongitude();
                final double altMeters = loc.getAltitude();
                final float accMeters = loc.getAccuracy();
                final float bearingDeg = loc.getBearing();
                final float gpsSpeedMps = loc.getSpeed();

                if (mustLock.fixCsv != null) {
                    mustLock.fixCsv.setCell("time", locTimeMs);
                    mustLock.fixCsv.setCell("lat", latDeg);
                    mustLock.fixCsv.setCell("lon", lonDeg);
                    mustLock.fixCsv.setCell("alt", altMeters);
                    mustLock.fixCsv.setCell("acc", accMeters);
                    mustLock.fixCsv.setCell("bearing", bearingDeg);
                    mustLock.fixCsv.setCell("speed", gpsSpeedMps);
                    mustLock.fixCsv.setCell("satellites", numSats);
                    mustLock.fixCsv.newLine();
                }

                if (Log.isv())
                    Log.v(TAG, "onLocationChanged time=" + locTimeMs + " latDeg= " + DF6.format(latDeg) + " lonDeg= " + DF6.format(lonDeg)
                            + " altMeters=" + altMeters + " accMeters=" + accMeters + " bearingDeg=" + bearingDeg + " gpsSpeedMps=" + gpsSpeedMps
                            + " numSats=" + numSats);

                // Only use location that meet minimum standards

                // Drop samples with insufficient number of satellites
                final int minSats = cp.getMinNumberOfSatellites();
                // A negative minimum turns this check off. Example: min 4 and 3 satellites drops
                // the fix; returning here leaves lastLocation unchanged, so the next delta spans
                // back to the last good fix.
                if (minSats >= 0 && numSats < minSats) {
                    Log.w(TAG, "onLocationChanged insufficient number of sats act=", numSats, "min=", minSats);
                    if (mustLock.gpsAccurate) {
                        mustLock.gpsAccurate = false;
                        notifyGpsAccuracyLost();
                    }
                    return;
                }

                // Drop samples with insufficient accuracy
                final float minAccuracyM = cp.getMinAccuracyMeters();
                // A minimum of zero or less turns this check off. Example: min 10 m and a reported
                // accuracy of 15 m drops the fix.
                if (minAccuracyM > 0 && accMeters > minAccuracyM) {
                    Log.w(TAG, "onLocationChanged insufficient accuracy act=", accMeters, "min=", minAccuracyM);
                    if (mustLock.gpsAccurate) {
                        mustLock.gpsAccurate = false;
                        notifyGpsAccuracyLost();
                    }
                    return;
                }

                // Ignore the first
                if (mustLock.lastLocation == null) {
                    // The first good fix only sets the baseline, because speed and distance need
                    // two points.
                    mustLock.lastLocation = loc;
                    return;
                }

                // Ignore location samples that were seen before

                final long elapsed_us0 = mustLock.lastLocation.getElapsedRealtimeNanos();
                final long elapsed_us1 = loc.getElapsedRealtimeNanos();
                final long delta_us = elapsed_us1 - elapsed_us0;

                // getElapsedRealtimeNanos is in nanoseconds, so dividing by 1e9 gives seconds. For
                // example, baseline 5,000,000,000 and new fix 6,500,000,000 give 1.5 s.
                final double deltaSec = delta_us / 1000000000d;

                if (deltaSec > 0) {

                    final float deltaDistM = mustLock.lastLocation.distanceTo(loc);
                    // Example: 30 m between fixes 1.5 s apart gives 20 m/s. The result is compared
                    // against 55 m/s, about 198 km/h, before the fix is used.
                    final double locationSpeedMps = deltaDistM / deltaSec;

                    if (locationSpeedMps < 55) {
                        // Ignore samples that indicate a movement greater than 200km/hr

                        final long elapsed_ms = elapsed_us1 / 1000000;
                        // The elapsed-realtime milliseconds, not wall time, key the moving-average
                        // windows, so clock changes do not shift them.
                        final double speedMps = getBestSpeed(gpsSpeedMps, locationSpeedMps, accMeters, elapsed_ms);
                        Speed speed = Speed.fromMps(speedMps);

                        final float rawBearingDeg = mustLock.lastLocation.bearingTo(loc);

                        // Bearing for the detector comes from the two positions, while the emitted
                        // bearing is the provider's own. When not moving, distance is not added
                        // and the emitted speed is forced to zero.
                        final boolean moving = mustLock.motionDetector.add(gpsSpeedMps, rawBearingDeg, accMeters);
                        if (moving) {
                            mustLock.accumMeters += deltaDistM;
                        } else {
                            speed = Speed.ZERO;
                        }

                        if (Log.isv()) {
                            final String movingStr = moving ? "MOVING" : "NOT_MOVING";
                            final String useGpsSpeedStr = mustLock.useGpsSpeed ? "GPS_SPD" : "LOC_SPD";

                            Log.v(TAG, "onLocationChanged " + movingStr + " " + useGpsSpeedStr
                                    + " calcSpd=" + locationSpeedMps + " deltaSec=" + deltaSec + " deltaDist=" + deltaDistM);
                        }

                        // Timestamps reflect when the fix was processed, not loc.getTime(), which
                        // is only written to the CSV and the log.
                        final long timeMs = TimeInstant.nowMs();
                        final TimeInstant fixTime = TimeInstant.fromMs(timeMs);
                        final Distance altitude = Distance.fromMeters(altMeters);
                        final Distance accuracy = Distance.fromMeters(accMeters);
                        final Angle bearing = Angle.fromDegrees(bearingDeg);
                        final Distance accumDistance = Distance.fromMeters(mustLock.accumMeters);

                        // Time is accumulated for every emitted fix, so accumulated distance over
                        // accumulated time gives an average that includes stationary periods.
                        mustLock.accumSeconds += deltaSec;
                        final TimePeriod accumTime = TimePeriod.fromSeconds(mustLock.accumSeconds);

                        mustLock.gpsData = new GpsData(timeMs, fixTime, speed, accumDistance, accumTime, latDeg, lonDeg, altitude, accuracy,
                                bearing, numSats);
                        // Listeners are called while mustLock is held, so a listener that blocks
                        // delays other callbacks that need the lock.
                        notifyGpsData(mustLock.gpsData);

                        mustLock.gpsAccurate = true;

                    } else {
                        Log.e(TAG, "onLocationChanged location jump", loc, mustLock.lastLocation);
                    }

                } else if (deltaSec < 0) {
                    Log.e(TAG, "onLocationChanged out-of-order samples", loc, mustLock.lastLocation);
                } else {
                    Log.e(TAG, "onLocationChanged duplicate samples", loc, mustLock.lastLocation);
                }

                // Runs for jumps, out-of-order and duplicate fixes too, so a rejected jump becomes
                // the new baseline and the fix after it is measured from the jumped position.
                mustLock.lastLocation = loc;
            }
        }

        @Override /* LocationListener */
        public void onProviderDisabled(String provider) {
            // Only the GPS provider affects state. Disabling drops back to CONNECTING rather than
            // DISCONNECTED, so connect's early-exit check does not block later calls.
            if (provider == null)
                return;
            if (!provider.equals(LocationManager.GPS_PROVIDER))
                return;
            Log.e(TAG, "onProviderDisabled");
            setState(SensorConnectionState.CONNECTING);
        }

        @Override /* LocationListener */
        public void onProviderEnabled(String provider) {
            if (provider == null)
                return;
            if (!provider.equals(LocationManager.GPS_PROVIDER))
                return;
            Log.i(TAG, "onProviderEnabled");
            setState(SensorConnectionState.CONNECTED);
        }

        @Override /* LocationListener */
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (provider == null)
                return;
            Log.i(TAG, "onStatusChanged", provider);
            if (!provider.equals(LocationManager.GPS_PROVIDER))
                return;
            // OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE both map to CONNECTING and AVAILABLE maps
            // to CONNECTED; any other status value changes nothing.
            switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                Log.i(TAG, "onStatusChanged OUT_OF_SERVICE");
                setState(SensorConnectionState.CONNECTING);
                break;

            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                Log.i(TAG, "onStatusChanged TEMPORARILY_UNAVAILABLE");
                setState(SensorConnectionState.CONNECTING);
                break;

            case LocationProvider.AVAILABLE:
                Log.i(TAG, "onStatusChanged AVAILABLE");
                setState(SensorConnectionState.CONNECTED);
                break;
            }
        }

        /* CharacteristicHelper */

        @Override /* CharacteristicHelper */
        public void processPacket(@NonNull Packet packet) {

        }

        /* package */

        @Override/* CharacteristicHelper */
        protected void clearListeners() {
            mGpsListeners.clear();
        }

        /**
         * Brings the open CSV loggers in line with the static paths. A non-null path with no
         * logger opens one, and a null path closes an open one. A change from one non-null path to
         * another keeps the existing logger. If building fails, the logger stays null and the open
         * is tried again on the next fix.
         */
        void checkCsvs() {
            synchronized (mustLock) {

                String fixCsvPath = GPSDevice.sFixCsvPath.get();
                if (mustLock.fixCsv != null && fixCsvPath == null) {
                    Log.v(TAG, "checkCsvs closing", mustLock.fixCsv);
                    mustLock.fixCsv.close();
                    mustLock.fixCsv = null;
                } else if (mustLock.fixCsv == null && fixCsvPath != null) {
                    Log.v(TAG, "checkCsvs opening", sFixCsvPath);

                    CsvLogger.Builder b = new CsvLogger.Builder(new File(fixCsvPath), true);
                    b.addColumn("time");
                    b.addColumn("lat");
                    b.addColumn("lon");
                    b.addColumn("alt");
                    b.addColumn("acc");
                    b.addColumn("bearing");
                    b.addColumn("speed");
                    b.addColumn("satellites");
                    try {
                        mustLock.fixCsv = b.build();
                    } catch (IOException e) {
                        Log.e(TAG, "checkCsvs IOException", e);
                        e.printStackTrace();
                    }
                }

                // Same open and close rules as the fix CSV, applied independently, so either log
                // can run alone.
                String satCsvPath = GPSDevice.sSatCsvPath.get();
                if (mustLock.satCsv != null && satCsvPath == null) {
                    Log.v(TAG, "checkCsvs closing", mustLock.satCsv);
                    mustLock.satCsv.close();
                    mustLock.satCsv = null;
                } else if (mustLock.satCsv == null && satCsvPath != null) {
                    Log.v(TAG, "checkCsvs opening", sSatCsvPath);

                    CsvLogger.Builder b = new CsvLogger.Builder(new File(satCsvPath), true);
                    b.addColumn("time");
                    b.addColumn("prn");
                    b.addColumn("az");
                    b.addColumn("el");
                    b.addColumn("snr");
                    b.addColumn("used");
                    try {
                        mustLock.satCsv = b.build();
                    } catch (IOException e) {
                        Log.e(TAG, "checkCsvs IOException", e);
                        e.printStackTrace();
                    }
                }

            }
        }

        @NonNull
        HardwareConnectorEnums.SensorConnectionState getConnectionState() {
            synchronized (mustLock) {
                return mustLock.state;
            }
        }

        void notifyGpsAccuracyLost() {
            Log.v(TAG, "notifyGpsAccuracyLost");
            for (Gps.Listener listener : mGpsListeners) {
                listener.onGpsAccuracyLost();
            }
        }

        void notifyGpsData(@NonNull Gps.Data data) {
            Log.v(TAG, "notifyGpsData", data);
            for (Gps.Listener listener : mGpsListeners) {
                listener.onGpsData(data);
            }
        }

        void registerCapability() {
            registerCapability(Capability.CapabilityType.Gps);
        }

        /**
         * The compare and set happen under the lock, but the observer is called outside it and
         * only on an actual change. Repeated CONNECTING calls from the retry loop therefore notify
         * once.
         */
        void setState(@NonNull SensorConnectionState state) {
            Log.i(TAG, "setState", state);
            boolean changed;
            synchronized (mustLock) {
                changed = mustLock.state != state;
                mustLock.state = state;
            }
            if (changed) {
                getDeviceObserver().onDeviceConnectionStateChanged(GPSDevice.this, state);
            }
        }

        /**
         * Calculate the "best" speed to display by blending the speed reported by GPS with the speed calculated from GPS locations.
         * <p>
         * For scenarios when speed is low and accuracy is good, use the speed reported by GPS (e.g. bouncing around trail).
         * <p>
         * For normal movement, the speed reported by GPS lags behind the actual speed so switch to calculated speed.
         * <p>
         * If the moving average is not yet full, then pick the same speed source (either gps speed or location speed) as the last speed value.
         * <p>
         * If speed is sufficient and accuracy is good, then if the difference between the moving averages of the gps speed and location speed are
         * more than 5% then switch to location speed because it's more accurate rather than the speed reported by the gps sample.
         */
        private double getBestSpeed(double gpsSpeedMps, double locationSpeedMps, double horizontalAccuracyM, long timeMs) {
            // All three filters take the sample before any branch, so the exponential filter stays
            // current even when GPS speed is returned.
            synchronized (mustLock) {

                mustLock.locationSpeedExpFilter.add(locationSpeedMps);
                mustLock.locationSpeedMAFilter20s.add(timeMs, locationSpeedMps);
                mustLock.gpsSpeedMAFilter20s.add(timeMs, gpsSpeedMps);

                boolean speedCloseToZero = gpsSpeedMps < 0.1;
                boolean horizontalAccuracyOK = horizontalAccuracyM <= 4d;

                // Example: GPS speed 0.05 m/s, or accuracy 6 m, returns the GPS speed and resets
                // both averages. A full 15 s of good samples is then needed before the averages
                // are compared again.
                if (speedCloseToZero || horizontalAccuracyOK == false) {

                    // Speed close to zero - use gps speed to determine that
                    Log.v(TAG, "getBestSpeed Speed close to zero, use gps speed");
                    mustLock.locationSpeedMAFilter20s.reset();
                    mustLock.gpsSpeedMAFilter20s.reset();
                    return gpsSpeedMps;

                } else if (mustLock.gpsSpeedMAFilter20s.timeRangeMs() < 15000) {
                    // The range is measured on the GPS average only; both averages are reset and
                    // filled together, so they cover the same span.
                    Log.v(TAG, "getBestSpeed Short time since last reset, use last speed source");
                    final double bestSpeed = mustLock.useGpsSpeed ? gpsSpeedMps : mustLock.locationSpeedExpFilter.get();
                    return bestSpeed;
                }

                // Enough readings to track trend and speed is significant
                double gpsSpdMa20s = mustLock.gpsSpeedMAFilter20s.avg(1d);
                double locationSpdMa20s = mustLock.locationSpeedMAFilter20s.avg(1d);

                // Example: GPS average 9 m/s and location average 10 m/s give -10%, which is below
                // -5%, so the smoothed location speed wins. If the location average is 0, the
                // result is infinite or NaN, neither is below -5, and GPS speed is used.
                double speedErrorPercent = ((gpsSpdMa20s - locationSpdMa20s) / locationSpdMa20s) * 100d;

                double errorPercent = 5d;
                if (speedErrorPercent < -errorPercent) {
                    Log.v(TAG, "getBestSpeed", "speed error:" + speedErrorPercent, "larger then 5%, use speed from locations");
                    // Calculated speed better than GPS speed
                    mustLock.useGpsSpeed = false;
                    // Storing the choice here lets the short-window branch keep using the location
                    // source after the next reset.
                    return mustLock.locationSpeedExpFilter.get();
                } else {
                    // GPS speed is fine
                    Log.v(TAG, "getBestSpeed", "speed error:" + speedErrorPercent, "below 5%, use speed from gps sample");
                    mustLock.useGpsSpeed = true;
                    return gpsSpeedMps;
                }
            }
        }

    }// GPSHelper

    @NonNull
    private final LocationManager mLocationManager;

    @NonNull
    protected final GPSHelper mGpsHelper;

    public GPSDevice(@NonNull Context context, @NonNull GPSConnectionParams connectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);

        // The system service is fetched once and used for every later register and unregister
        // call.
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mGpsHelper = new GPSHelper(this, connectionParams);
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @SuppressLint("MissingPermission")
    public void connect() {

        // After disconnect the state is DISCONNECTED, so this check also ends any pending retry
        // chain started below.
        final SensorConnectionState connectionState = getConnectionState();
        if (connectionState.isDisconnected() || connectionState.isDisconnecting()) {
            Log.e(TAG, "connect cannot connect while", connectionState);
            return;
        }

        boolean ok = false;

        // Both checks run on every attempt, so enabling GPS or granting permission later is picked
        // up by the next retry.
        final boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        final boolean permissionGranted = PermissionChecker.has(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

        if (gpsEnabled && permissionGranted) {
            try {
                Log.i(TAG, "connect gpsEnabled true permissionGranted true");

                final GPSConnectionParams cp = getGPSConnectionParams();
                final long minTimeMs = cp.getMinTimeMs();
                final float minDistanceMeters = cp.getMinDistanceMeters();

                Log.i(TAG, "connect requestLocationUpdates GPS_PROVIDER minTimeMs=" + minTimeMs, "minDistanceMeter=" + minDistanceMeters);
                // mGpsHelper is the LocationListener; using the same object in disconnect and
                // interrupt is what lets removeUpdates match this registration.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistanceMeters, mGpsHelper);
                try {
                    mLocationManager.addGpsStatusListener(mGpsHelper);
                } catch (UnsupportedOperationException e) {
                    // Apps targeting Android S or later get no GpsStatus; satellites then come from the fix extras.
                    Log.w(TAG, "connect no GpsStatus", e.getMessage());
                }

                // The capability is registered and CONNECTED is reported only after the location
                // registration succeeded; an exception leaves ok false and triggers the retry.
                mGpsHelper.registerCapability();
                mGpsHelper.setState(SensorConnectionState.CONNECTED);
                ok = true;
            } catch (Exception e) {
                Log.e(TAG, "connect Exception", e);
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "connect gpsEnabled", gpsEnabled, "permissionGranted", permissionGranted);
        }

        // Posts another connect on the main handler after 2000 ms. The chain repeats until an
        // attempt succeeds or the state becomes disconnected or disconnecting.
        if (!ok) {
            Log.i(TAG, ">> HANDLER delayed connect");
            Handler.main("GPSHelper").postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "<< HANDLER delayed connect");
                    connect();
                }
            }, 2000);
            mGpsHelper.setState(SensorConnectionState.CONNECTING);
        }
    }

    @Override
    public void disconnect() {
        Log.i(TAG, "disconnect");
        try {
            // The GpsStatus listener is removed first and independently of permission, since
            // removing it needs no location permission.
            mLocationManager.removeGpsStatusListener(mGpsHelper);
        } catch (UnsupportedOperationException e) {
            // As in connect: apps targeting Android S or later never added one.
            Log.w(TAG, "disconnect no GpsStatus", e.getMessage());
        }
        // Without the permission, updates are not removed, but the state below still becomes
        // DISCONNECTED, which blocks further connect retries.
        if (PermissionChecker.has(getContext(), Manifest.permission.ACCESS_FINE_LOCATION))
            mLocationManager.removeUpdates(mGpsHelper);
        else
            Log.e(TAG, "disconnect missing permission");
        // Reported even if removeUpdates was skipped, so observers always see the disconnect.
        mGpsHelper.setState(SensorConnectionState.DISCONNECTED);
    }

    /* BaseDevice */

    @NonNull
    @Override
    public SensorConnectionState getConnectionState() {
        return mGpsHelper.getConnectionState();
    }

    /* BaseDevice */

    @Override
    public void init() {
        Log.i(TAG, "init");
        // The helper must be registered before connect, because a successful connect calls
        // registerCapability on it.
        registerHelper(mGpsHelper);
        connect();
    }

    /* BaseDevice */

    @Override
    public boolean isConnected() {
        return getConnectionState().isConnected();
    }

    /* BaseDevice */

    @Override
    public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
        getObserver().onNewCapabilityDetected(this, capabilityType);
    }

    /* BaseDevice */

    @Override
    public String toString() {
        return "GPSDevice []";
    }

    private GPSConnectionParams getGPSConnectionParams() {
        // The constructor only accepts GPSConnectionParams, so this cast holds for params passed
        // at construction.
        return (GPSConnectionParams) getConnectionParams();
    }

    private BaseDevice.Observer getDeviceObserver() {
        return getObserver();
    }

    /**
     * Sets the paths where the device should create/destroy CSV files containing fixes & sat info.
     * <p>
     * Use null log file paths to close/destroy the CSV files.
     */
    public static void setCsvExportPaths(@Nullable String fixCsvPath, @Nullable String satCsvPath) {
        Log.v(TAG, "setCsvExportPaths", fixCsvPath, satCsvPath);
        // The two paths are set separately, not atomically together; a helper may see one new path
        // and one old one on its next fix.
        sFixCsvPath.set(fixCsvPath);
        sSatCsvPath.set(satCsvPath);
    }

    /**
     * Interrupts normal GPS operation for 1/10th of a second.
     */
    public void interrupt() {

        if (!isConnected()) {
            Log.w(TAG, "interrupt not connected");
            return;
        }

        Log.i(TAG, "interrupt disconnecting");
        // Only location updates are removed; the GpsStatus listener and the CONNECTED state remain
        // during the 100 ms gap.
        mLocationManager.removeUpdates(mGpsHelper);

        new com.ralrevio.common.threading.Handler(TAG).postDelayed(new Runnable() {

            @Override
            @SuppressLint("MissingPermission")
            public void run() {

                // Checked again because disconnect may run during the delay; re-registering then
                // would restart updates after disconnect had removed them.
                if (!isConnected()) {
                    Log.w(TAG, "interrupt not connected");
                    return;
                }

                Log.i(TAG, "interrupt reconnecting");

                final GPSConnectionParams cp = getGPSConnectionParams();
                final long minTimeMs = cp.getMinTimeMs();
                final float minDistanceMeters = cp.getMinDistanceMeters();

                // Re-registers with the params as they are now, so changed minTime or minDistance
                // values take effect here.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistanceMeters, mGpsHelper);
            }

        }, 100);

    }

}
