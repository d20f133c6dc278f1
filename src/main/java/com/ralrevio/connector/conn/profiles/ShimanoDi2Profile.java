/*
 * Runs an ANT bidirectional slave channel on the Shimano network for a Di2 device and keeps a set
 * of bike data types still wanted from it. Each page is decoded by ShimanoDataPageFactory; the
 * four handled page types remove the types they carried from the set and schedule a runnable on
 * the handler that adds them back after a stale time. After every decoded page, a task posted to
 * the handler encodes the current set into the slave status broadcast and forwards the page to the
 * registered receiver. The set and receiver are only touched while synchronized on the state
 * object, and destroy clears the handler's queued tasks.
 */
package com.ralrevio.connector.conn.profiles;

import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;

import android.content.Context;

import com.dsi.ant.message.ChannelType;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage;
import com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage.BikeDataType;
import com.ralrevio.connector.pages.shimano.ShimanoDataPage;
import com.ralrevio.connector.pages.shimano.ShimanoDataPage.Type;
import com.ralrevio.connector.pages.shimano.ShimanoDataPageFactory;

import java.util.EnumSet;

public class ShimanoDi2Profile extends AntPlusProfile {

    private static final Logger log = new Logger("ShimanoDi2Profile");

    public static final ANTNetworkType NETWORK_TYPE = ANTNetworkType.SHIMANO;

    public static final int MESSAGE_PERIOD = 8198;

    /**
     * Each stale time is how long after its page arrives before the matching data types are added
     * back to the request set, ranging from 5 seconds for current speeds to 60 minutes for maximum
     * speeds and adjustments.
     */
    public static final long BATTERY_LEVEL_STALE_TIME_MS = MINUTES.toMillis(10);

    public static final long SYSTEM_STATUS_STALE_TIME_MS = MINUTES.toMillis(1);

    public static final long CURRENT_SPEEDS_STALE_TIME_MS = SECONDS.toMillis(5);

    public static final long SPEEDS_MAX_STALE_TIME_MS = MINUTES.toMillis(60);

    public static final long GEAR_SHIFTING_ADJUSTMENT_STALE_TIME_MS = MINUTES.toMillis(60);

    public static final long SUSPENSION_POSITION_STALE_TIME_MS = MINUTES.toMillis(1);

    /**
     * Receives each decoded page on the handler thread while the state lock is held, so a slow
     * implementation delays later broadcast updates and re-request timers.
     */
    public interface IShimanoDi2SensorReceiver {

        void onNewDataPage(ShimanoDataPage dataPage);

    }

    /**
     * Static and shared by every instance; passed to the superclass constructor to open the
     * channel.
     */
    private static final AntChannelConfiguration channelConfiguration = new AntChannelConfiguration(
            NETWORK_TYPE, //
            0x039, // rfFreq 57
            ShimanoDeviceType.DI2.getRawDeviceType(), //
            MESSAGE_PERIOD, //
            ChannelType.BIDIRECTIONAL_SLAVE);

    /**
     * Groups the request set and receiver; the instance is also the lock that the page thread and
     * the handler thread both take.
     */
    private class SensorState {

        // Data types still requested from the bike in the slave status broadcast
        final EnumSet<BikeDataType> bikeDataTypes = EnumSet.noneOf(BikeDataType.class);

        IShimanoDi2SensorReceiver receiver;

    }

    private final SensorState state = new SensorState();

    private final Handler handler = new Handler("ShimanoDi2Profile");

    public ShimanoDi2Profile(Context context, ANTSensorConnectionParams savedParams,
            AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver) {
        super(context, savedParams, deviceStateChangeReceiver, channelConfiguration);

        // Seeding the set with these 13 types makes the first broadcasts ask for everything until
        // each page type is received.
        state.bikeDataTypes.add(BikeDataType.BATTERY_INDICATOR);
        state.bikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_CURRENT);
        state.bikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_MAX);
        state.bikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_MIN);
        state.bikeDataTypes.add(BikeDataType.FRONT_SPEEDS_CURRENT);
        state.bikeDataTypes.add(BikeDataType.FRONT_SPEEDS_MAX);
        state.bikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_CURRENT);
        state.bikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_MAX);
        state.bikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_MIN);
        state.bikeDataTypes.add(BikeDataType.REAR_SPEEDS_CURRENT);
        state.bikeDataTypes.add(BikeDataType.REAR_SPEEDS_MAX);
        state.bikeDataTypes.add(BikeDataType.SUSPENSION_POSITION);
        state.bikeDataTypes.add(BikeDataType.SYSTEM_STATUS);
    }

    /**
     * Passing null stops forwarding, because the posted task checks for null before calling the
     * receiver.
     */
    public void setDataPageCallback(IShimanoDi2SensorReceiver dataPageCallback) {
        synchronized (state) {
            state.receiver = dataPageCallback;
        }
    }

    @Override
    protected String getPluginPrintableName() {
        return "Shimano Di2";
    }

    /**
     * Calculates and sets the Broadcast payload.
     */
    @Override
    protected void processDeviceTypeSpecificPage(ANTDataPage dataPage) {
        // A null result means the payload was not decoded; the page is logged and dropped, so
        // neither the broadcast nor the receiver is updated for it.
        final ShimanoDataPage page = ShimanoDataPageFactory.create(dataPage.getDataMessagePayload());

        if (page == null) {
            log.e("processDeviceTypeSpecificPage ShimanoDataPageFactory.create() FAILED");
            return;
        }

        Type pageType = page.getPageType();

        log.v("processDeviceTypeSpecificPage", pageType, dataPage);

        // Held because the request runnables add to the same EnumSet from the handler thread, and
        // EnumSet is not synchronized.
        synchronized (state) {
            switch (pageType) {
            case BIKE_STATUS:
                state.bikeDataTypes.remove(BikeDataType.FRONT_SPEEDS_MAX);
                state.bikeDataTypes.remove(BikeDataType.REAR_SPEEDS_MAX);
                // Removing before posting restarts the timer rather than stacking runnables; a
                // page every second keeps the re-request 60 minutes after the latest one.
                handler.removeCallbacks(requestSpeedsMax);
                handler.postDelayed(requestSpeedsMax, SPEEDS_MAX_STALE_TIME_MS);
                break;

            // One page type refreshes three groups with separate timers: current speeds come back
            // after 5 seconds, system status after 1 minute and battery after 10 minutes.
            case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
                // Data received: stop requesting it until it goes stale
                state.bikeDataTypes.remove(BikeDataType.FRONT_SPEEDS_CURRENT);
                state.bikeDataTypes.remove(BikeDataType.REAR_SPEEDS_CURRENT);
                handler.removeCallbacks(requestSpeedsCurrent);
                handler.postDelayed(requestSpeedsCurrent, CURRENT_SPEEDS_STALE_TIME_MS);

                // Data received: stop requesting it until it goes stale
                state.bikeDataTypes.remove(BikeDataType.BATTERY_INDICATOR);
                handler.removeCallbacks(requestBatteryLevel);
                handler.postDelayed(requestBatteryLevel, BATTERY_LEVEL_STALE_TIME_MS);

                // Data received: stop requesting it until it goes stale
                state.bikeDataTypes.remove(BikeDataType.SYSTEM_STATUS);
                handler.removeCallbacks(requestSystemStatus);
                handler.postDelayed(requestSystemStatus, SYSTEM_STATUS_STALE_TIME_MS);

                break;

            case GEAR_SHIFTING_ADJUSTMENT:
                // Data received: stop requesting it until it goes stale
                state.bikeDataTypes.remove(BikeDataType.FRONT_ADJUSTMENT_CURRENT);
                state.bikeDataTypes.remove(BikeDataType.REAR_ADJUSTMENT_CURRENT);
                state.bikeDataTypes.remove(BikeDataType.FRONT_ADJUSTMENT_MIN);
                state.bikeDataTypes.remove(BikeDataType.REAR_ADJUSTMENT_MIN);
                state.bikeDataTypes.remove(BikeDataType.FRONT_ADJUSTMENT_MAX);
                state.bikeDataTypes.remove(BikeDataType.REAR_ADJUSTMENT_MAX);
                handler.removeCallbacks(requestGearShiftingAdjustment);
                handler.postDelayed(requestGearShiftingAdjustment, GEAR_SHIFTING_ADJUSTMENT_STALE_TIME_MS);
                break;

            case SUSPENSION_STATUS:
                // Data received: stop requesting it until it goes stale
                state.bikeDataTypes.remove(BikeDataType.SUSPENSION_POSITION);
                handler.removeCallbacks(requestSuspensionStatus);
                handler.postDelayed(requestSuspensionStatus, SUSPENSION_POSITION_STALE_TIME_MS);
                break;

            // Other page types leave the set and timers as they are but still reach the broadcast
            // update and receiver below.
            default:
                break;
            }
        }

        // The set is encoded when this task runs, not when the page arrived, so any re-request
        // runnable that ran in between is already included. The page is captured as a final local
        // for the callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (state) {
                    // The broadcast only tells the bike which types to send; the encoding of the
                    // set is left to ShimanoAntSlaveStatusPage.
                    setBroadcast(ShimanoAntSlaveStatusPage.encodePayload(state.bikeDataTypes));

                    if (state.receiver != null) {
                        state.receiver.onNewDataPage(page);
                    }
                }
            }
        });
    }

    @Override
    protected void destroy() {
        log.i("destroy");
        // Called with a null token on teardown so that queued timers and broadcast updates, which
        // reference this profile's state, are targeted together.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    /**
     * None of the request runnables call setBroadcast; the re-added types only reach the bike when
     * the next page's posted task re-encodes the set.
     */
    private final Runnable requestBatteryLevel = new Runnable() {
        @Override
        public void run() {
            log.v("run requesting BatteryLevelData");
            synchronized (state) {
                state.bikeDataTypes.add(BikeDataType.BATTERY_INDICATOR);
            }
        }
    };

    /**
     * With the 5 second stale time, a current-speeds request reappears in the broadcast within
     * about 5 seconds plus one page interval after the last page.
     */
    private final Runnable requestSpeedsCurrent = new Runnable() {
        @Override
        public void run() {
            log.v("run requesting SpeedsCurrentData");
            synchronized (state) {
                state.bikeDataTypes.add(BikeDataType.FRONT_SPEEDS_CURRENT);
                state.bikeDataTypes.add(BikeDataType.REAR_SPEEDS_CURRENT);
            }
        }
    };

    /**
     * Re-added 60 minutes after the last BIKE_STATUS page, which is the only page that clears the
     * maximum speeds.
     */
    private final Runnable requestSpeedsMax = new Runnable() {
        @Override
        public void run() {
            log.v("run requesting SpeedsMaxData");
            synchronized (state) {
                state.bikeDataTypes.add(BikeDataType.FRONT_SPEEDS_MAX);
                state.bikeDataTypes.add(BikeDataType.REAR_SPEEDS_MAX);
            }
        }
    };

    /**
     * Added back by itself, although the battery and speeds page also clears BATTERY_INDICATOR and
     * both current speeds, each on its own timer.
     */
    private final Runnable requestSystemStatus = new Runnable() {
        @Override
        public void run() {
            log.v("run requesting SystemStatusData");
            synchronized (state) {
                state.bikeDataTypes.add(BikeDataType.SYSTEM_STATUS);
            }
        }
    };

    /**
     * Restores all six adjustment types in one step under the lock, so no encoding sees only part
     * of the group.
     */
    private final Runnable requestGearShiftingAdjustment = new Runnable() {
        @Override
        public void run() {
            log.v("run requesting GearShiftingAdjustmentData");
            synchronized (state) {
                state.bikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_CURRENT);
                state.bikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_CURRENT);
                state.bikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_MIN);
                state.bikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_MIN);
                state.bikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_MAX);
                state.bikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_MAX);
            }
        }
    };

    /**
     * Cleared only by SUSPENSION_STATUS pages; until one arrives, SUSPENSION_POSITION stays in the
     * request set from the constructor.
     */
    private final Runnable requestSuspensionStatus = new Runnable() {
        @Override
        public void run() {
            log.v("run requesting SuspensionStatusData");
            synchronized (state) {
                state.bikeDataTypes.add(BikeDataType.SUSPENSION_POSITION);
            }
        }
    };

}
