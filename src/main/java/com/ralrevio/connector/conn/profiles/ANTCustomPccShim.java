/*
 * Tracks which kinds of Shimano Di2 bike data are stale and asks the sensor for them through the
 * channel's broadcast payload, while passing each decoded page to the parent. The stale set begins
 * with every bike data type that a timer can re-add. Each received page type removes its types
 * from the set and restarts a Handler timer whose Runnable puts them back if no fresh page arrives
 * in time. After every decoded page the current set is encoded and broadcast, unless the rate
 * reducer reports it is too soon. The set is shared between the page callback and the Handler
 * Runnables, so every access after construction holds the mustLock monitor.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.RateReducer;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.shimano.ANTDataPageShim;
import com.ralrevio.connector.pages.shimano.ANTDataPageShimAntSlaveStatus;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * This pcc will connect to a Shimano Di2 ANT sensor.
 * <p>
 * Stale bike data types are requested through a rate-limited broadcast.
 */
public class ANTCustomPccShim extends ANTCustomPcc {

    /**
     * Holds the state that may only be read or changed inside synchronized (mustLock).
     */
    private static class MustLock {

        /**
         * Bike data types to ask the sensor for; an EnumSet, so adding a type that is already
         * present changes nothing.
         */
        @NonNull
        final Set<ANTDataPageShimAntSlaveStatus.BikeDataType> staleBikeDataTypes = EnumSet
                .noneOf(ANTDataPageShimAntSlaveStatus.BikeDataType.class);
    }

    /**
     * Receiver for decoded Shimano pages, on top of the callbacks of the base parent.
     */
    public interface Parent extends ANTCustomPcc.Parent {

        /**
         * Called once for each payload that decodes, after any broadcast update and outside the
         * lock.
         */
        void onANTDataPageShim(@NonNull ANTDataPageShim page);
    }

    @NonNull
    private static final Logger L = new Logger("ANTCustomPccShim");

    /**
     * Each stale time is how long a type may go without its page before its Runnable marks it
     * stale again; the timer restarts on every matching page.
     */
    private static final long BATTERY_LEVEL_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(10);

    private static final long SYSTEM_STATUS_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(1);

    private static final long CURRENT_SPEEDS_STALE_TIME_MS = TimeUnit.SECONDS.toMillis(5);

    private static final long SPEEDS_MAX_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(60);

    private static final long GEAR_SHIFTING_ADJUSTMENT_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(60);

    private static final long SUSPENSION_POSITION_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(1);

    @NonNull
    private final MustLock mustLock = new MustLock();

    /**
     * Scheduled on the Handler after each battery page; if it runs, the next broadcast asks for
     * the battery level again.
     */
    @NonNull
    private final Runnable mBatteryLevelDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting BatteryLevelData");
            synchronized (mustLock) {
                mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.BATTERY_INDICATOR);
            }
        }
    };

    /**
     * Posted with the shortest delay, so current speeds are requested again if their page stops
     * for more than 5 seconds.
     */
    @NonNull
    private final Runnable mSpeedsCurrentDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting SpeedsCurrentData");
            synchronized (mustLock) {
                mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_SPEEDS_CURRENT);
                mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_SPEEDS_CURRENT);
            }
        }
    };

    @NonNull
    private final Runnable mSpeedsMaxDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting SpeedsMaxData");
            synchronized (mustLock) {
                mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_SPEEDS_MAX);
                mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_SPEEDS_MAX);
            }
        }
    };

    @NonNull
    private final Runnable mSystemStatusDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting SystemStatusData");
            synchronized (mustLock) {
                mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.SYSTEM_STATUS);
            }
        }
    };

    /**
     * Marks all six gear adjustment types at once, because the single GEAR_SHIFTING_ADJUSTMENT
     * page clears all six.
     */
    @NonNull
    private final Runnable mGearShiftingAdjustmentDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting GearShiftingAdjustmentData");
            synchronized (mustLock) {
                mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_ADJUSTMENT_CURRENT);
                mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_ADJUSTMENT_CURRENT);
                mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_ADJUSTMENT_MIN);
                mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_ADJUSTMENT_MIN);
                mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_ADJUSTMENT_MAX);
                mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_ADJUSTMENT_MAX);
            }
        }
    };

    @NonNull
    private final Runnable mSuspensionStatusDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting SuspensionStatusData");
            synchronized (mustLock) {
                mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.SUSPENSION_POSITION);
            }
        }
    };

    /**
     * Limits how often the stale set is encoded into a new broadcast payload; checked once per
     * decoded page.
     */
    @NonNull
    private final RateReducer mBroadcastRateReducer = new RateReducer(800);

    //////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    //////////////////////////////////////////////////////////////////////////////////////////

    public ANTCustomPccShim(@NonNull Context context, @NonNull ANTSensorConnectionParams cp,
            @NonNull AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver, @NonNull Parent parent) {
        // The set is seeded with all thirteen types that the Runnables can add, so the first
        // allowed broadcast asks for everything until pages arrive.
        super(parent, cp, deviceStateChangeReceiver, ANTChannelCfg.createShim(cp));

        // indicating what data is needed...

        mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.BATTERY_INDICATOR);
        mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_ADJUSTMENT_CURRENT);
        mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_ADJUSTMENT_MAX);
        mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_ADJUSTMENT_MIN);
        mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_SPEEDS_CURRENT);
        mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_SPEEDS_MAX);
        mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_ADJUSTMENT_CURRENT);
        mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_ADJUSTMENT_MAX);
        mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_ADJUSTMENT_MIN);
        mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_SPEEDS_CURRENT);
        mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_SPEEDS_MAX);
        mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.SUSPENSION_POSITION);
        mustLock.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.SYSTEM_STATUS);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // ANTCustomPcc
    //////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    @NonNull
    protected Parent getParent() {
        // The constructor only takes a Parent of this interface, which is what this cast relies
        // on.
        return (Parent) super.getParent();
    }

    @Override
    protected String getPluginPrintableName() {
        return "Shimano Di2";
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // ANTCustomPcc abstract
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onANTDataPageDeviceTypeSpecific(@NonNull byte[] payloadBytes) {
        // Returns null when the payload is not a recognised Shimano page; nothing is updated or
        // forwarded in that case.
        ANTDataPageShim page = ANTDataPageShim.create(payloadBytes);

        if (page == null) {
            L.e("onANTDataPageDeviceTypeSpecific create FAILED");

        } else {
            ANTDataPageShim.ANTDataPageShimType type = page.getANTDataPageShimType();
            Handler thread = getThread();

            // Stays null when the rate reducer blocks this round, so the previous broadcast data
            // is kept.
            byte[] broadcastPayloadBytes = null;

            synchronized (mustLock) {
                // Page types without a case change no set entry and no timer, but can still
                // trigger a rebroadcast below.
                switch (type) {

                    case SUSPENSION_STATUS:
                        mustLock.staleBikeDataTypes.remove(ANTDataPageShimAntSlaveStatus.BikeDataType.SUSPENSION_POSITION);
                        // Removing the pending Runnable before posting keeps a single timer per
                        // Runnable, so each page pushes the stale deadline forward rather than
                        // stacking timers.
                        thread.removeCallbacks(mSuspensionStatusDataRequiredRunnable);
                        thread.postDelayed(mSuspensionStatusDataRequiredRunnable, SUSPENSION_POSITION_STALE_TIME_MS);
                        break;

                    case GEAR_SHIFTING_ADJUSTMENT:
                        mustLock.staleBikeDataTypes.remove(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_ADJUSTMENT_CURRENT);
                        mustLock.staleBikeDataTypes.remove(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_ADJUSTMENT_CURRENT);
                        mustLock.staleBikeDataTypes.remove(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_ADJUSTMENT_MIN);
                        mustLock.staleBikeDataTypes.remove(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_ADJUSTMENT_MIN);
                        mustLock.staleBikeDataTypes.remove(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_ADJUSTMENT_MAX);
                        mustLock.staleBikeDataTypes.remove(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_ADJUSTMENT_MAX);
                        thread.removeCallbacks(mGearShiftingAdjustmentDataRequiredRunnable);
                        thread.postDelayed(mGearShiftingAdjustmentDataRequiredRunnable, GEAR_SHIFTING_ADJUSTMENT_STALE_TIME_MS);
                        break;

                    case BIKE_STATUS:
                        mustLock.staleBikeDataTypes.remove(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_SPEEDS_MAX);
                        mustLock.staleBikeDataTypes.remove(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_SPEEDS_MAX);
                        thread.removeCallbacks(mSpeedsMaxDataRequiredRunnable);
                        thread.postDelayed(mSpeedsMaxDataRequiredRunnable, SPEEDS_MAX_STALE_TIME_MS);
                        break;

                    // One page refreshes three groups. Example: this page arrives at t = 0 and no
                    // further one follows; the current speeds become stale at 5 s, system status
                    // at 1 min and the battery indicator at 10 min.
                    case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
                        mustLock.staleBikeDataTypes.remove(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_SPEEDS_CURRENT);
                        mustLock.staleBikeDataTypes.remove(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_SPEEDS_CURRENT);
                        thread.removeCallbacks(mSpeedsCurrentDataRequiredRunnable);
                        thread.postDelayed(mSpeedsCurrentDataRequiredRunnable, CURRENT_SPEEDS_STALE_TIME_MS);

                        mustLock.staleBikeDataTypes.remove(ANTDataPageShimAntSlaveStatus.BikeDataType.BATTERY_INDICATOR);
                        thread.removeCallbacks(mBatteryLevelDataRequiredRunnable);
                        thread.postDelayed(mBatteryLevelDataRequiredRunnable, BATTERY_LEVEL_STALE_TIME_MS);

                        mustLock.staleBikeDataTypes.remove(ANTDataPageShimAntSlaveStatus.BikeDataType.SYSTEM_STATUS);
                        thread.removeCallbacks(mSystemStatusDataRequiredRunnable);
                        thread.postDelayed(mSystemStatusDataRequiredRunnable, SYSTEM_STATUS_STALE_TIME_MS);
                        break;
                }

                // The payload is encoded inside the lock so it matches the set as it is after this
                // page's removals.
                if (!mBroadcastRateReducer.tooSoon()) {
                    broadcastPayloadBytes = ANTDataPageShimAntSlaveStatus.encodePayload(mustLock.staleBikeDataTypes);
                }
            }

            if (broadcastPayloadBytes != null) {
                // Set outside the lock, so the broadcast call does not hold mustLock.
                setBroadcastData(broadcastPayloadBytes);
            }

            // Forwarded for every decoded page, whether or not a broadcast was made.
            getParent().onANTDataPageShim(page);
        }
    }
}
