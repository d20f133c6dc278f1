/*
 * Feeds synthetic fixes to Android's location service through a test provider, so
 * location-dependent code can run without real movement. start registers the provider and a
 * MOCK_LOCATION receiver and schedules updateTask, which reposts itself every POLL interval; both
 * the task and the receiver end in pushLocation. A non-null context marks the started state, and
 * stop clears it and cancels the pending task. The Handler runs the task on the Looper of the
 * thread that created the object.
 */
package com.ralrevio.common.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.lang.reflect.Method;

public class MockLocationProvider {
	
	private static final Logger log = new Logger("MockLocationProvider");
	
	protected static final Speed APPROX_SPEED = Speed.fromKilometersPerHour(10.0);
	
	protected static final TimePeriod POLL = TimePeriod.fromMilliseconds(1000);
	
	/** Convert Speed to degrees (approx) */
	private final double speedToDegrees(Speed speed) {
		// Multiplies meters per second by a fixed factor; at APPROX_SPEED, 10 km/h is about 2.78
		// m/s, giving about 0.0000249 degrees per second.
		return speed.asMetersPerSecond() * 0.00000898;
	}
	
	private Context context;
	
	private String providerName;
	
	boolean running = false;
	
	/**
	 * Running altitude in meters, accumulated by updateTask and sent as each generated fix's
	 * altitude.
	 */
	double lateralOffset = 0;
	
	private final Handler handler = new Handler();
	
	/**
	 * Builds a bare Location used only for distance measurement between ticks; it is never pushed
	 * to the provider.
	 */
	static Location createLocation(double lat, double lon) {
		Location location = new Location("-27.47468153.030163");
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}
    	
	long startTime;
	long lastTime;
	Location lastLocation = null;

	private final Runnable updateTask = new Runnable() {
		// Counts ticks for the lifetime of the object and is not reset by stop, so a restart
		// continues the altitude cycle where it left off.
		long ticks = 0;

		public void run() {
			double lat = -27.47468;
			// Longitude comes from total time since start rather than being added per tick, so
			// late ticks do not accumulate drift; latitude stays fixed.
			double lon = 153.030163 + speedToDegrees(APPROX_SPEED) * ((System.currentTimeMillis() - startTime) / 1000.0);
			Location location = createLocation(lat, lon);
			Distance distance = Distance.fromMeters(Math.abs(location.distanceTo(lastLocation)));
			long now = System.currentTimeMillis();
			// Speed is the measured distance from the previous fix over the actual elapsed
			// milliseconds, not APPROX_SPEED.
			Speed speed = Speed.fromDistance(distance, TimePeriod.fromMilliseconds(now - lastTime));
			Angle angle;
			// With 180 ticks per cycle, phases 0 to 59 use 5°, 60 to 119 use -5°, and 120 to 179
			// use 0°.
			long cycleLength = 180;
			long cycleThird = cycleLength / 3;
			long phase = ticks % cycleLength;
			// climb, then descend, then stay level
			if (phase < cycleThird) {
				angle = Angle.fromDegrees(5);
			} else if (phase < 2 * cycleThird) {
				angle = Angle.fromDegrees(-5);
			} else {
				angle = Angle.fromDegrees(0);
			}
			// The altitude change is tan(angle) times the distance covered; e.g. 2.78 m at 5° (tan
			// about 0.0875) adds about 0.24 m, and the descent roughly cancels the climb.
			double offset = Math.tan(angle.asRadians()) * distance.asMeters();
			lateralOffset += offset;
			pushLocation(lat, lon, lateralOffset, speed.asMps());
			handler.postDelayed(updateTask, POLL.asMilliseconds());
			ticks++;
			lastLocation = location;
			lastTime = now;
		}
	};
	
	public void start(Context context, String providerName) {
		// Calling start again while started only logs an error; the first context and provider
		// name stay in use.
		if (this.context == null) {
			this.providerName = providerName;
			log.i("start");
			this.context = context;
			// Removes any provider or receiver left under this name from an earlier run, since
			// adding a test provider whose name is already registered throws.
			teardown();
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Flags: no network, satellite or cell requirement, no cost, no altitude support, but
			// speed and bearing supported; low power, fine accuracy.
			locationManager.addTestProvider(this.providerName, false, false, false, false, false,
					true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
			locationManager.setTestProviderEnabled(this.providerName, true);
			// Fixes are also taken from MOCK_LOCATION broadcasts, which come from outside the app.
			IntentFilter filter = new IntentFilter("MOCK_LOCATION");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(mockReceiver, filter, Context.RECEIVER_EXPORTED);
			} else {
				context.registerReceiver(mockReceiver, filter);
			}
			
			// Seeds the time and position baselines so the first tick measures distance and speed
			// from the start point.
			startTime = System.currentTimeMillis();
			lastTime = startTime;
			lastLocation = createLocation(-27.47468, 153.030163);
			handler.postDelayed(updateTask, POLL.asMilliseconds());
		} else {
			log.e("start already started");
		}
	}
	
	private void pushLocation(double lat, double lon, double altM, double speedMps) {
		if (context != null) {
			log.i("pushLocation", lat, lon, altM, speedMps);
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location = new Location(providerName);
			location.setLatitude(lat);
			location.setLongitude(lon);
			location.setAltitude(altM);
			location.setTime(System.currentTimeMillis());
			location.setAccuracy(30);
			location.setSpeed((float) speedMps);
			try {
				Method m;
				// makeComplete is looked up by reflection; if it cannot be found or invoked, the
				// exception is printed and the fix is still pushed.
				m = Location.class.getMethod("makeComplete");
				if (m != null) {
					m.invoke(location);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			locationManager.setTestProviderLocation(providerName, location);
		} else {
			log.e("pushLocation not started", lat, lon);
		}
	}
	
    /**
     * Each removal ignores IllegalArgumentException, so teardown can run whether or not the
     * provider and receiver are currently registered.
     */
    private void teardown() {
    	try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeTestProvider(providerName);
		} catch (IllegalArgumentException e) {
			// provider not registered
		}
    	
    	try {
			context.unregisterReceiver(mockReceiver);
    	} catch (IllegalArgumentException e) {
    		// receiver not registered
    	}
    }
	
	public void stop() {
		if (context != null) {
			log.i("stop");
			teardown();
			// Clearing context is what marks the object as stopped for start and pushLocation.
			context = null;
			handler.removeCallbacks(updateTask);
		} else {
			log.i("stop already stopped");
		}
	}
	
    private final BroadcastReceiver mockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("MOCK_LOCATION")) {
				// Missing extras default to 0, and the float values are widened to double for
				// pushLocation.
				float lon = intent.getFloatExtra("lon", 0);
				float lat = intent.getFloatExtra("lat", 0);
				float spd = intent.getFloatExtra("speed", 0);
				float elv = intent.getFloatExtra("elevation", 0);
				
				log.i("onReceive", "MOCK_LOCATION", lat, lon, elv, spd);
				
				pushLocation(lat, lon, elv, spd);
			}
		}
	};

}
