/*
 * Runs an ANT plugin channel for a Shimano Di2 device, telling the device which bike data types it
 * should still send. Each device-specific payload becomes a ShimanoDataPage. The page type removes
 * the data types it answers from a shared request set and schedules a delayed requester that adds
 * them back once they go stale. A task posted to the plugin thread then encodes the remaining set
 * as the broadcast data and forwards the page to the parent. The request set is read and changed
 * only while holding a lock on the requests object.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage;
import com.ralrevio.connector.pages.shimano.ShimanoDataPage;
import com.ralrevio.connector.pages.shimano.ShimanoDataPageFactory;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ANTCustomPccShimanoDi2 extends ANTCustomPcc {
	
	@NonNull
    private static final Logger LOG = new Logger("ANTCustomPccShimanoDi2");
    
    //
    // How long received data is kept before it is requested again
    //
    
    public static final long BATTERY_LEVEL_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(10);
    /**
     * The stale times set how long a received data group stays out of the request set after its
     * page arrives.
     */
    public static final long SYSTEM_STATUS_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(1);
    /**
     * Five seconds is the shortest delay, so current gear speeds are asked for again far more
     * often than any other group.
     */
    public static final long CURRENT_SPEEDS_STALE_TIME_MS = TimeUnit.SECONDS.toMillis(5);
    public static final long SPEEDS_MAX_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(60);
    public static final long GEAR_SHIFTING_ADJUSTMENT_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(60);
    public static final long SUSPENSION_POSITION_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(1);
    
    //
    // Shimano Parent
    //
    
    public static interface Parent extends ANTCustomPcc.Parent {
    	/**
    	 * Called on the plugin thread while the requests lock is held, after the broadcast data
    	 * has been refreshed for the same page.
    	 */
    	void onNewDataPage(@NonNull ShimanoDataPage page);
    }
    
    /**
     * Kept under its Shimano type so onNewDataPage can be called.
     */
    @NonNull
	private final Parent parent;
    
    //
    // Bike data types still to be requested from the device
    //
    
    private static class DataRequests {
    	
    	/**
    	 * EnumSet is not synchronized by itself, so every read and write here happens inside
    	 * synchronized (requests).
    	 */
    	@NonNull		  
    	final Set<ShimanoAntSlaveStatusPage.BikeDataType> bikeDataTypes = EnumSet.noneOf(ShimanoAntSlaveStatusPage.BikeDataType.class);
    	
    }
    
    /**
     * Holds the data types still wanted, and is also the lock shared by the page callback, the
     * posted broadcast task and every requester.
     */
    @NonNull
    private final DataRequests requests = new DataRequests();

	public ANTCustomPccShimanoDi2(@NonNull Context context,
						   @NonNull ANTSensorConnectionParams savedParams,
						   @NonNull AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver, 
						   @NonNull Parent parent) {
		super(parent, savedParams, deviceStateChangeReceiver, ANTChannelCfg.createShim(savedParams));
		this.parent = parent;
		
        // The constructor seeds all thirteen data types, so the first broadcast asks for
        // everything. Types leave the set only when a matching page arrives.
        requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.BATTERY_INDICATOR);
        requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.FRONT_ADJUSTMENT_CURRENT);
        requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.FRONT_ADJUSTMENT_MAX);
        requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.FRONT_ADJUSTMENT_MIN);
        requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.FRONT_SPEEDS_CURRENT);
        requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.FRONT_SPEEDS_MAX);
        requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.REAR_ADJUSTMENT_CURRENT);
        requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.REAR_ADJUSTMENT_MAX);
        requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.REAR_ADJUSTMENT_MIN);
        requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.REAR_SPEEDS_CURRENT);
        requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.REAR_SPEEDS_MAX);
        requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.SUSPENSION_POSITION);
        requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.SYSTEM_STATUS);
	}
	
	@Override
	@NonNull
    protected Logger L() {
		return LOG;
	}

	@Override
	protected String getPluginPrintableName() {
		return "Shimano Di2";
	}

    
    //
    // ANTCustomPcc
    //

	@Override
	protected void onANTDataPageDeviceTypeSpecific(@NonNull final byte[] payload) {
		// An unrecognised payload yields null. It is logged and dropped, with no change to the
		// broadcast data and no call to the parent.
		final ShimanoDataPage shimanoPage = ShimanoDataPageFactory.create(payload);
		if (shimanoPage == null) {
			LOG.e("processDeviceTypeSpecificPage ShimanoDataPageFactory.create() FAILED");
			return;
		}
		
		final ShimanoDataPage.Type pageType = shimanoPage.getPageType();
		LOG.v("processDeviceTypeSpecificPage", pageType, shimanoPage);
		
		// Locking keeps these removals from interleaving with a requester adding types back.
		synchronized (requests) {
			switch (pageType) {
			// One page of this type clears three groups, each with its own timer: current speeds
			// for 5 s, battery for 10 min and system status for 1 min.
			case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
				// Data received, stop requesting it until it goes stale
		    	requests.bikeDataTypes.remove(ShimanoAntSlaveStatusPage.BikeDataType.FRONT_SPEEDS_CURRENT);
		    	requests.bikeDataTypes.remove(ShimanoAntSlaveStatusPage.BikeDataType.REAR_SPEEDS_CURRENT);
		    	
				// Cancelling before posting leaves at most one pending requester per group, so
				// each new page restarts the timer. For example, pages at t=0 s and t=3 s push the
				// current-speeds re-request to t=8 s.
				getThread().removeCallbacks(speedsCurrentRequester);
				getThread().postDelayed(speedsCurrentRequester, CURRENT_SPEEDS_STALE_TIME_MS);
				
		    	requests.bikeDataTypes.remove(ShimanoAntSlaveStatusPage.BikeDataType.BATTERY_INDICATOR);
		    	
				getThread().removeCallbacks(batteryLevelRequester);
				getThread().postDelayed(batteryLevelRequester, BATTERY_LEVEL_STALE_TIME_MS);
				
		    	requests.bikeDataTypes.remove(ShimanoAntSlaveStatusPage.BikeDataType.SYSTEM_STATUS);
		    	
				getThread().removeCallbacks(systemStatusRequester);
				getThread().postDelayed(systemStatusRequester, SYSTEM_STATUS_STALE_TIME_MS);
				break;
				
			// A bike status page answers only the maximum speeds, which are then left alone for 60
			// minutes.
			case BIKE_STATUS:
				requests.bikeDataTypes.remove(ShimanoAntSlaveStatusPage.BikeDataType.FRONT_SPEEDS_MAX);
				requests.bikeDataTypes.remove(ShimanoAntSlaveStatusPage.BikeDataType.REAR_SPEEDS_MAX);
				
				getThread().removeCallbacks(speedsMaxRequester);
				getThread().postDelayed(speedsMaxRequester, SPEEDS_MAX_STALE_TIME_MS);
				break;
				
			case GEAR_SHIFTING_ADJUSTMENT:
				
		    	// All six adjustment types are cleared together, and gearShiftingRequester adds
		    	// all six back together.
		    	requests.bikeDataTypes.remove(ShimanoAntSlaveStatusPage.BikeDataType.FRONT_ADJUSTMENT_CURRENT);
		    	requests.bikeDataTypes.remove(ShimanoAntSlaveStatusPage.BikeDataType.REAR_ADJUSTMENT_CURRENT);
		    	requests.bikeDataTypes.remove(ShimanoAntSlaveStatusPage.BikeDataType.FRONT_ADJUSTMENT_MIN);
		    	requests.bikeDataTypes.remove(ShimanoAntSlaveStatusPage.BikeDataType.REAR_ADJUSTMENT_MIN);
		    	requests.bikeDataTypes.remove(ShimanoAntSlaveStatusPage.BikeDataType.FRONT_ADJUSTMENT_MAX);
		    	requests.bikeDataTypes.remove(ShimanoAntSlaveStatusPage.BikeDataType.REAR_ADJUSTMENT_MAX);
		    	
				getThread().removeCallbacks(gearShiftingRequester);
				getThread().postDelayed(gearShiftingRequester, GEAR_SHIFTING_ADJUSTMENT_STALE_TIME_MS);
				
				break;
				
			case SUSPENSION_STATUS:
				
		    	requests.bikeDataTypes.remove(ShimanoAntSlaveStatusPage.BikeDataType.SUSPENSION_POSITION);
		    	
				getThread().removeCallbacks(suspensionRequester);
				getThread().postDelayed(suspensionRequester, SUSPENSION_POSITION_STALE_TIME_MS);
				break;
				
			// Other page types leave the set unchanged, but they still refresh the broadcast and
			// reach the parent below.
			default:
				// Ignore
				break;
			}
		}
		
		// The broadcast is refreshed on the plugin thread. It encodes the set as it stands when
		// this task runs, which includes any types a requester added back in the meantime.
		getThread().post(new Runnable() {
			
			@Override
			public void run() {
				synchronized (requests) {
					// The remaining set becomes the payload sent to the device, so it learns which
					// data types are still wanted.
					setBroadcastData(ShimanoAntSlaveStatusPage.encodePayload(requests.bikeDataTypes));
					parent.onNewDataPage(shimanoPage);
				}
			}
		});
    }
	
	
    
    //
    // Re-request data types once their data has gone stale
    //
    
	@NonNull
	private final Runnable batteryLevelRequester = new Runnable() {
		// Requesters only add types back to the set. The device sees the new request at the next
		// setBroadcastData call, which follows the next received page.
		@Override
		public void run() {
			LOG.v("run requesting BatteryLevelData");
			synchronized (requests) {
		    	requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.BATTERY_INDICATOR);
			}
		}
	};
    
	@NonNull
	private final Runnable speedsCurrentRequester = new Runnable() {
		// Adds both front and rear current speeds, matching the pair removed for a battery and
		// number of speeds page.
		@Override
		public void run() {
			LOG.v("run requesting SpeedsCurrentData");
			synchronized (requests) {
		    	requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.FRONT_SPEEDS_CURRENT);
		    	requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.REAR_SPEEDS_CURRENT);
			}
		}
	};
    
	@NonNull
	private final Runnable speedsMaxRequester = new Runnable() {
		// Runs 60 minutes after the last bike status page.
		@Override
		public void run() {
			LOG.v("run requesting SpeedsMaxData");
			synchronized (requests) {
		    	requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.FRONT_SPEEDS_MAX);
		    	requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.REAR_SPEEDS_MAX);
			}
		}
	};
    
	@NonNull
	private final Runnable systemStatusRequester = new Runnable() {
		// Runs one minute after the last battery and number of speeds page. That same page also
		// restarts this timer, so the request returns only if such pages stop for a minute.
		@Override
		public void run() {
			LOG.v("run requesting SystemStatusData");
			synchronized (requests) {
				requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.SYSTEM_STATUS);
			}
		}
	};
    
	@NonNull
	private final Runnable gearShiftingRequester = new Runnable() {
		@Override
		public void run() {
			LOG.v("run requesting GearShiftingAdjustmentData");
			synchronized (requests) {
		    	requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.FRONT_ADJUSTMENT_CURRENT);
		    	requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.REAR_ADJUSTMENT_CURRENT);
		    	requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.FRONT_ADJUSTMENT_MIN);
		    	requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.REAR_ADJUSTMENT_MIN);
		    	requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.FRONT_ADJUSTMENT_MAX);
		    	requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.REAR_ADJUSTMENT_MAX);
			}
		}
	};
    
	@NonNull
	private final Runnable suspensionRequester = new Runnable() {
		// Adding a type that is already present changes nothing, so a late requester run does no
		// harm to the set.
		@Override
		public void run() {
			LOG.v("run requesting SuspensionStatusData");
			synchronized (requests) {
				requests.bikeDataTypes.add(ShimanoAntSlaveStatusPage.BikeDataType.SUSPENSION_POSITION);
			}
		}
	};

}
