/*
 * Turns Android GPS fixes into two kinds of readings: a full location record and a speed record
 * for the SpeedProvider contract. start registers mLocationListener with the GPS provider. Each
 * fix then replaces the latest pair of records in ML, under ML's monitor, and posts copies to both
 * listener sets through mCallbackHandler, so listener code runs outside the lock. Getters return
 * the latest stored record, or null before the first fix. stop clears the started marker and both
 * listener sets, then unregisters from LocationManager.
 */
package com.ralrevio.connector;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.SpeedProvider;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This class wraps Android GPS and provides GpsData / SpeedData.
 */
public class GpsConnector implements SpeedProvider {

	/**
	 * Called with each new fix through a task posted on mCallbackHandler, never from inside the ML
	 * lock.
	 */
	public interface Listener {
		void onGpsData(@NonNull Data data);
	}

	/**
	 * Holds one fix together with the time it was received. The GeoLocation is converted once
	 * here, so repeated getGeoLocation calls reuse it.
	 */
	public static class Data extends CapabilityData {

		@NonNull
		private final Location location;

		@NonNull
		private final GeoLocation geoLocation;

		public Data(long timeMs, @NonNull Location location) {
			super(timeMs);
			this.location = location;
			this.geoLocation = GeoLocation.fromAndroidLocation(location);

		}

		@NonNull
		public Location getLocation() {
			return location;
		}

		/**
		 * Location.getAccuracy returns 0 when the fix carries no accuracy, so such a fix reports
		 * zero meters here.
		 */
		public Distance getAccuracy() {
			return Distance.fromMeters(location.getAccuracy());
		}

		public Speed getSpeed() {
			return Speed.fromMps(location.getSpeed());
		}

		@NonNull
		public GeoLocation getGeoLocation() {
			return geoLocation;
		}

		/**
		 * Equality counts as accurate: an 8 m fix passes a 10 m or an 8 m requirement and fails a
		 * 5 m one. A fix with no accuracy reads as 0 and passes any non-negative requirement.
		 */
		public boolean isAccurate(@NonNull Distance requiredAccuracy) {
			return location.getAccuracy() <= requiredAccuracy.asMeters();
		}
	}

	private static final Logger L = new Logger("GpsConnector");

	/**
	 * Only onLocationChanged acts; status and provider on/off events are ignored.
	 */
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {
			if (location == null)
				return;

			// Both records are replaced within one lock hold, so a reader holding ML never sees a
			// new speed next to an older location.
			synchronized (ML) {
				final float speedMps = location.getSpeed();
				final Speed speed = Speed.fromMetersPerSecond(speedMps);

				L.d("onLocationChanged", location, speed);

				// One receive-time stamp from the device clock, not Location.getTime, is shared by
				// both records so consumers can pair them.
				final long nowMs = TimeInstant.nowMs();
				ML.gpsSpeedData = new SpeedProvider.Data(nowMs, speed);
				// Speed listeners are posted before location listeners; both notify methods only
				// post, so no listener runs while ML is held.
				notifyGpsSpeedData(ML.gpsSpeedData);

				ML.gpsData = new Data(nowMs, location);
				notifyGpsData(ML.gpsData);
			}
		}
	};
	@NonNull
	private final Handler					mCallbackHandler			= new Handler(L.getTag());
	@NonNull
	private final CopyOnWriteArraySet<GpsConnector.Listener> mGpsDataListeners			= new CopyOnWriteArraySet<GpsConnector.Listener>();
	@NonNull
	private final MustLock					ML							= new MustLock();
	@NonNull
	private final CopyOnWriteArraySet<SpeedProvider.Listener> mSpeedProviderListeners	= new CopyOnWriteArraySet<SpeedProvider.Listener>();

	/**
	 * Returns this so calls can be chained; the SpeedProvider overload returns nothing.
	 */
	@NonNull
	public GpsConnector addListener(@NonNull GpsConnector.Listener listener) {
		mGpsDataListeners.add(listener);
		return this;
	}

	@Override
	public void addListener(@NonNull SpeedProvider.Listener listener) {
		mSpeedProviderListeners.add(listener);
	}

	@Nullable
	public Data getGpsData() {
		synchronized (ML) {
			return ML.gpsData;
		}
	}

	// Implement SpeedProvider

	@Nullable
	@Override
	public SpeedProvider.Data getSpeedData() {
		synchronized (ML) {
			return ML.gpsSpeedData;
		}
	}

	public void removeListener(@NonNull GpsConnector.Listener listener) {
		mGpsDataListeners.remove(listener);
	}

	@Override
	public void removeListener(@NonNull SpeedProvider.Listener listener) {
		mSpeedProviderListeners.remove(listener);
	}

	/**
	 * Calling start again while started returns true without registering again. It returns false
	 * when there is no LocationManager or, on API 23+, when neither fine nor coarse location is
	 * granted. Zero minimum time and distance ask for every fix. ML.context is set only after
	 * registration, so a failed start can be retried.
	 */
	public boolean start(@NonNull Context context) {
		synchronized (ML) {
			if (ML.context != null) {
				L.i("start already started");
				return true;
			}

			L.i("start");

			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null) {
				L.e("start no LocationManager");
				return false;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					L.e("start no permissions");
					return false;
				}
			}

			// Without an explicit Looper, Android delivers updates on the calling thread's Looper,
			// so start must run on a thread that has one.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);

			ML.context = context;

			return true;
		}
	}

	/**
	 * The started marker is cleared under the lock, and the LocationManager work happens after
	 * release. Both listener sets are emptied, so callers must add listeners again after a later
	 * start.
	 */
	public void stop() {
		final Context context;
		synchronized (ML) {
			if (ML.context == null) {
				L.i("stop already stopped");
				return;
			}

			L.i("stop");

			context = ML.context;
			ML.context = null;
		}

		mGpsDataListeners.clear();
		mSpeedProviderListeners.clear();

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			L.e("stop no LocationManager");
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				L.e("stop no permissions");
				return;
			}
		}

		locationManager.removeUpdates(mLocationListener);
	}

	private void notifyGpsData(@NonNull final Data data) {
		L.v("notifyGpsData", data);
		// Skips posting a task when nobody is registered.
		if (mGpsDataListeners.isEmpty())
			return;

		// The set is read when the task runs, so a listener added between post and run still
		// receives this record.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (GpsConnector.Listener listener : mGpsDataListeners) {
					listener.onGpsData(data);
				}
			}
		});
	}

	private void notifyGpsSpeedData(@NonNull final SpeedProvider.Data data) {
		L.v("notifyGpsSpeedData", data);
		if (mSpeedProviderListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (SpeedProvider.Listener listener : mSpeedProviderListeners) {
					listener.onSpeedData(data);
				}
			}
		});
	}

	/**
	 * Works without start: it asks the passive provider for its cached fix. It returns null when
	 * there is no LocationManager, when location permission is missing on API 23+, or when no fix
	 * is cached.
	 */
	@Nullable
	public static Location getLastKnownLocation(@NonNull Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null)
			return null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return null;
			}
		}

		return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
	}

	/**
	 * Its fields are read and written only while holding the ML instance's own monitor.
	 */
	private static class MustLock {

		Context			context;

		Data	gpsData;

		SpeedProvider.Data	gpsSpeedData;

	}
}
