/*
 * Listens to Android's GPS provider, keeps the latest fix and its speed, and hands each fix to
 * registered listeners through a Handler. start registers the location listener once, and stop
 * unregisters it, forgets the context and drops every listener, so listeners must be added again
 * after a restart. Each fix is stored as a speed reading and a location reading under the lock on
 * the shared state, and the getters read under the same lock. Listener sets are copy-on-write, so
 * adding or removing one during a dispatch does not break the loop.
 */
package com.ralrevio.connector;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.SpeedProvider;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Encapsulates Android GPS functionality.
 * 
 */
public class GpsConnector implements SpeedProvider {
	private static final Logger log = new Logger("GpsConnector");

	/**
	 * For notifications
	 */
	public static interface Listener {
		void onGpsData(Data data);
	}

	/**
	 * Built once per fix; the GeoLocation is converted in the constructor, so every later read
	 * returns the same object.
	 */
	public static class Data extends Capability.Data {
		private final Location location;
		private final GeoLocation geoLocation;

		public Data(TimeInstant ti, Location location) {
			super(ti);
			this.location = location;
			this.geoLocation = GeoLocation.fromAndroidLocation(location);
		}
		
		public Location getLocation() {
			return location;
		}
		
		public Distance getAccuracy() {
			return Distance.fromMeters(location.getAccuracy());
		}

		public Speed getSpeed() {
			return Speed.fromMps(location.getSpeed());
		}

		public GeoLocation getGeoLocation() {
			return geoLocation;
		}
		
		/**
		 * Android accuracy is a radius in meters where smaller is better: an 8 m fix passes a 10 m
		 * requirement, a 10 m fix also passes, and a 12 m fix fails.
		 */
		public boolean isAccurate(Distance requiredAccuracy) {
			final float accuracyMeters = location.getAccuracy();
			final double requiredAccuracyMeters = requiredAccuracy.asMeters();
			return accuracyMeters <= requiredAccuracyMeters;
		}
	}
	
	// State
	private static class GpsState {
		/**
		 * Set by start and cleared by stop; both test it so that repeated calls do nothing.
		 */
		Context context;
		/**
		 * Null until the first fix arrives, so getGpsData and getSpeedData may return null.
		 */
		GpsConnector.Data gpsData;
		SpeedProvider.Data speedData;
	}

	LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			synchronized (state) {
				final Speed speed = Speed.fromMetersPerSecond(location.getSpeed());

				log.d("onLocationChanged", location, speed);

				// Both readings share one timestamp, and speed is posted first, so for each fix
				// the speed listeners run before the location listeners on the handler's thread.
				TimeInstant ti = TimeInstant.now();
				state.speedData = new SpeedProvider.Data(ti, speed);
				notifyGpsSpeedData(state.speedData);
				state.gpsData = new Data(ti, location);
				notifyGpsData(state.gpsData);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, which
	 * must have one; every listener callback runs there.
	 */
	private final Handler handler = new Handler();
	
	private final CopyOnWriteArraySet<Listener> gpsListeners = new CopyOnWriteArraySet<Listener>();
	private final CopyOnWriteArraySet<SpeedProvider.Listener> speedListeners = new CopyOnWriteArraySet<SpeedProvider.Listener>();
	
	private final GpsState state = new GpsState();

	public void addListener(Listener listener) {
		gpsListeners.add(listener);
	}

	public void addListener(SpeedProvider.Listener listener) {
		speedListeners.add(listener);
	}
	
	public Data getGpsData() {
		synchronized (state) {
			return state.gpsData;
		}
	}
	
	@Override
	public SpeedProvider.Data getSpeedData() {
		synchronized (state) {
			return state.speedData;
		}
	}
	
	public void removeListener(Listener listener) {
		gpsListeners.remove(listener);
	}
	
	public void removeListener(SpeedProvider.Listener listener) {
		speedListeners.remove(listener);
	}
	
	public void start(Context context) {
		log.i("start");
		synchronized (state) {
			if (state.context != null) {
				return;
			}
			state.context = context;
		}
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Zero minimum time and zero minimum distance ask for every fix the provider reports.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	}

	public void stop() {
		log.i("stop");
		synchronized (state) {
			if (state.context == null) {
				return;
			}
			LocationManager locationManager = (LocationManager) state.context.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(locationListener);
			state.context = null;
			gpsListeners.clear();
			speedListeners.clear();
		}
	}

	private void notifyGpsData(final Data data) {
		log.d("notifyGpsData", data);
		// The set is read again when the posted runnable runs, so a listener removed in between is
		// not called.
		if (gpsListeners.isEmpty()) {
			return;
		}
		
		handler.post( new Runnable() {
			@Override
			public void run() {
				for (Listener listener : gpsListeners) {
					listener.onGpsData(data);
				}
			}
		});
	}
	
	private void notifyGpsSpeedData(final SpeedProvider.Data data) {
		log.d("notifyGpsSpeedData", data);
		if (speedListeners.isEmpty()) {
			return;
		}
		
		handler.post( new Runnable() {
			@Override
			public void run() {
				for (SpeedProvider.Listener listener : speedListeners) {
					listener.onSpeedData(data);
				}
			}
		});
	}
}
