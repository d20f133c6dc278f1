/*
 * Simulates a sensor device without hardware by feeding synthetic packets, built from time-based
 * value generators, into the same characteristic helpers a real device would use. The constructor
 * marks the device connected and starts a 100-tick main-thread poller, and init then creates and
 * registers the helpers that match the connection's product type. Each poller tick reads the
 * product type and calls the matching simHelper method, most of them only on whole-second ticks,
 * and each method turns generator values into a packet for its helper. disconnect clears the
 * connected flag, and the next tick stops the poller and reports DISCONNECTED, all observer
 * notices going through the main handler.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.LinearValueGenerator;
import com.ralrevio.common.test.valuegenerators.RateAccumGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.DWE_Helper;
import com.ralrevio.connector.conn.characteristics.GearSelectionHelper;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.BatteryPercentPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;
import com.ralrevio.connector.packets.hrm.HRM_Packet;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;

public class SIMDevice extends BaseDevice {

    /**
     * Front and rear gear counts give the size of the gear ranges the simulated gear status
     * carries. The front and rear generator maxima sit just under these counts, so the truncated
     * indices stay below them.
     */
    private final static int FRONT_GEAR_COUNT = 2;

    private final static int REAR_GEAR_COUNT = 10;

    /**
     * Built in the constructor from the connection id, so log lines from several simulated devices
     * can be told apart.
     */
    @NonNull
    private final Logger L;

    /**
     * Every connection-state notice is posted through this handler, so observers get them on the
     * main thread, in posting order and after the calling method has returned.
     */
    @NonNull
    private final Handler mHandler = Handler.main("SIMDevice");

    /**
     * The battery helper is built in the constructor and registered in init for every product
     * type, because a battery packet is simulated on each whole-second tick whatever the product.
     */
    @NonNull
    private final Batt_Helper mHelperBattery;

    // Generators

    @NonNull
    private final IValueGenerator mGeneratorHeartrateBpm = new SineWaveGenerator(100, 200, 60000);

    /**
     * Power and the pedal balance percent below feed the same CPMM packet, each sampled at the
     * same elapsed time.
     */
    @NonNull
    private final IValueGenerator mGeneratorPowerWatts = new SineWaveGenerator(100, 230, 60000);

    @NonNull
    private final IValueGenerator mGeneratorPercent = new SineWaveGenerator(0, 100, 300000);

    @NonNull
    private final IValueGenerator mGeneratorPressureNpM2 = new SineWaveGenerator(101025, 101625, 30000);

    @NonNull
    private final IValueGenerator mGeneratorRunCadSpm = new SineWaveGenerator(40, 100, 120000);

    @NonNull
    private final IValueGenerator mGeneratorStrideMeters = new SineWaveGenerator(0, 2.3, 60000);

    @NonNull
    private final IValueGenerator mGeneratorTempDegC = new SineWaveGenerator(20, 35, 600000);

    /**
     * Values truncate to int, so 0 to 9.99 gives rear indices 0 to 9, and the front generator
     * below gives 0 to 1.
     */
    @NonNull
    private final IValueGenerator mGeneratorRearGear = new SineWaveGenerator(0, 9.99, 30000);

    @NonNull
    private final IValueGenerator mGeneratorFrontGear = new SineWaveGenerator(0, 1.99, 20000);

    /**
     * Battery level comes from a linear generator rather than a sine wave, and is truncated to a
     * whole percent before it is packed.
     */
    @NonNull
    private final IValueGenerator mGeneratorBatteryPercent = new LinearValueGenerator(0, 100, 60000, 2);

    /**
     * The crank and wheel revolution generators are stepped with the poller's tick count, not
     * elapsed uptime, because they must be checked on every tick to catch each revolution as it
     * falls due.
     */
    @NonNull
    private final RevsGenerator1024 mGeneratorBlueScCrankRevs = new RevsGenerator1024(40, 60, 20000);

    @NonNull
    private final RevsGenerator1024 mGeneratorBlueScWheelRevs = new RevsGenerator1024(240, 360, 50000);

    @NonNull
    private final RevsGenerator1024 mGeneratorRpmCrankRevs = new RevsGenerator1024(60, 70, 10000);

    /**
     * Speed is accumulated over time, so the footpod packet reads both an instantaneous speed and
     * a running total distance from this one generator.
     */
    @NonNull
    private final RateAccumGenerator mGeneratorRunSpeedMps = new RateAccumGenerator(new SineWaveGenerator(0, 12.5, 60000));

    // Helpers

    private CPMM_Helper mHelperCpmm = null;
    /**
     * Each helper stays null unless init creates it for the product type, and every simHelper
     * method except the gear one checks for null and logs an error instead of sending.
     */
    private CSCM_Helper mHelperCscm = null;
    private DWE_Helper mHelperDwe = null;
    private HRM_Helper mHelperHrm = null;
    private RSCM_Helper mHelperRscm = null;

    /**
     * Holds the gear selection helper, not a battery helper, and is created in init only for the
     * two gear product types.
     */
    private GearSelectionHelper mGearSelectionBattery = null;

    /**
     * Captured when the object is built, so every generator is sampled from device creation
     * onward, not from wall-clock time.
     */
    private final long mConnectionTimeMs = TimePeriod.upTimeMs();

    /**
     * The connected flag is the only input that moves the poller between running and stopped;
     * disconnect writes it and each tick reads it.
     */
    private boolean mConnected;

    @NonNull
    private final RunPoller mDataPoller = RunPoller.main(100, "SIMDevice.Data", new Runnable() {
        @Override
        public void run() {
            final long pollCountMs = mDataPoller.getPollCountMs();
            // True only when the tick count is a whole multiple of 1000, for example 2000 but not
            // 2100, so sensors reported once a second skip the ticks in between.
            final boolean oneHz = (pollCountMs % 1000) == 0;

            final long upTimeMs = TimePeriod.upTimeElapsedMs(mConnectionTimeMs);

            // These first two branches handle a change in the connected flag, and only the final
            // branch, when poller state and flag agree, sends simulated data.
            if (mConnected && !mDataPoller.isPolling()) {
                mDataPoller.start();
                notifyDeviceConnected();

            } else if (!mConnected && mDataPoller.isPolling()) {
                mDataPoller.stop();
                notifyDeviceDisconnected();

            } else {
                final long timeMs = TimeInstant.nowMs();
                final ProductType productType = getConnectionParams().getProductType();

                // Battery is reported before the product switch, once a second, for every product
                // type the switch accepts.
                if (oneHz)
                    simHelperSensorBattery(upTimeMs);

                switch (productType) {

                    case GENERIC_HEARTRATE:
                        if (oneHz)
                            simHelperHrm(timeMs, upTimeMs);
                        break;

                    case GENERIC_FOOTPOD:
                        if (oneHz)
                            simHelperRscm(upTimeMs);
                        break;

                    case WAHOO_RPM:
                        // Crank-only revolutions are checked on every tick, not just once a
                        // second, so each revolution is sent close to the time it falls due.
                        simHelperCscm_CrankOnly(pollCountMs, timeMs);
                        break;

                    case WAHOO_RPM_SPEED:
                        // No data is simulated for this product type
                        break;

                    case WAHOO_BLUESC:
                        simHelperCscm(pollCountMs, timeMs);
                        break;

                    case GENERIC_BIKE_POWER:
                        if (oneHz)
                            simHelperCpmm(timeMs, upTimeMs);
                        // Speed and cadence data is added for a power product only when init also
                        // created a CSCM helper, that is when the device name contains the
                        // combined power-speed-cadence marker.
                        if (mHelperCscm != null)
                            simHelperCscm(pollCountMs, timeMs);
                        break;

                    case WAHOO_RFLKT_PLUS:
                        if (oneHz)
                            simHelperDwe(timeMs, upTimeMs);
                        break;

                    case GENERIC_GEAR_SELECTION:
                    case SHIMANO_DI2:
                        if (oneHz)
                            simHelperGearSelection(upTimeMs);
                        break;

                    default:
                        // Unlisted product types fail here on the first data tick, which matches
                        // the set init accepts, so a new simulated type needs a case in both
                        // switches.
                        throw new AssertionError(productType + " not simulated yet");
                }
            }
        }
    });

    //--------------------------------------------------------------------------------------------
    // CharacteristicHelper.Observer
    //--------------------------------------------------------------------------------------------

    @NonNull
    private final CharacteristicHelper.Observer mCharacteristicHelperObserver = new CharacteristicHelper.Observer() {

        // Helpers call back through this observer, which forwards each query to the device and
        // tags new-capability reports with this device before they reach the device observer.
        @Override
        public Capability getCurrentCapability(@NonNull Capability.CapabilityType capabilityType) {
            return SIMDevice.this.getCurrentCapability(capabilityType);
        }

        @Override
        public @NonNull ProductType getProductType() {
            return SIMDevice.this.getProductType();
        }

        @Override
        public boolean isConnected() {
            return SIMDevice.this.isConnected();
        }

        @Override
        public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
            getObserver().onNewCapabilityDetected(SIMDevice.this, capabilityType);
        }
    };

    public SIMDevice(@NonNull Context context,
                     @NonNull ConnectionParams connectionParams,
                     @NonNull Observer observer) {

        super(context, connectionParams, observer);

        // The logger has to be assigned here rather than at its declaration, because its name
        // depends on the connection parameters passed in.
        L = new Logger("SIMDevice-" + connectionParams.getId());

        mHelperBattery = new Batt_Helper(mCharacteristicHelperObserver);

        // The device counts as connected from construction, so the poller runs and data can flow
        // before any explicit connect call.
        mConnected = true;
        mDataPoller.start();
    }

    //--------------------------------------------------------------------------------------------
    // Connection
    //--------------------------------------------------------------------------------------------

    @Override
    public void disconnect() {
        // Only the flag is cleared here; the next poller tick sees it, stops polling and posts
        // DISCONNECTED, so observers get DISCONNECTING first.
        mConnected = false;
        notifyDeviceDisconnecting();
    }

    @Override
    public @NonNull HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // Derived from the poller, not the flag, so right after disconnect this still reads
        // CONNECTED until the next tick stops the poller.
        if (mDataPoller.isPolling())
            return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
        else
            return HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
    }

    @Override
    public String getName() {
        return getConnectionParams().getName();
    }

    @Override
    public int getRssi() {
        // A fixed signal strength is reported because a simulated device has no radio to measure.
        return -55;
    }

    @Override
    public void init() {
        // CONNECTING is posted before any helper is registered, and CONNECTED is posted at the
        // end, so observers always see that order.
        notifyDeviceConnecting();

        registerHelper(mHelperBattery);

        final ConnectionParams cp = getConnectionParams();
        final ProductType productType = cp.getProductType();
        switch (productType) {

            case GENERIC_HEARTRATE:
                mHelperHrm = new HRM_Helper(mCharacteristicHelperObserver);
                registerHelper(mHelperHrm);
                break;

            case GENERIC_FOOTPOD:
                mHelperRscm = new RSCM_Helper(mCharacteristicHelperObserver);
                registerHelper(mHelperRscm);
                break;

            case WAHOO_RPM:
                mHelperCscm = new CSCM_Helper(mCharacteristicHelperObserver);
                registerHelper(mHelperCscm);
                break;

            case WAHOO_RPM_SPEED:
                mHelperCscm = new CSCM_Helper(mCharacteristicHelperObserver);
                registerHelper(mHelperCscm);
                break;

            case WAHOO_BLUESC:
                mHelperCscm = new CSCM_Helper(mCharacteristicHelperObserver);
                registerHelper(mHelperCscm);
                break;

            case GENERIC_BIKE_POWER:
                mHelperCpmm = new CPMM_Helper(mCharacteristicHelperObserver);
                registerHelper(mHelperCpmm);
                // A power product gets a second, speed and cadence helper only when its name
                // contains this marker, and the poller's power branch uses the helper's presence
                // to decide whether to send CSCM packets.
                if (cp.getName().contains("PWR-SPD-CAD")) {
                    mHelperCscm = new CSCM_Helper(mCharacteristicHelperObserver);
                    registerHelper(mHelperCscm);
                }
                break;

            case WAHOO_RFLKT_PLUS:
                mHelperDwe = new DWE_Helper(getContext(), mCharacteristicHelperObserver);
                registerHelper(mHelperDwe);
                break;

            case GENERIC_GEAR_SELECTION:
            case SHIMANO_DI2:
                mGearSelectionBattery = new GearSelectionHelper(mCharacteristicHelperObserver);
                registerHelper(mGearSelectionBattery);
                break;

            default:
                throw new AssertionError(productType + " not simulated yet");
        }
        // The poller already runs from construction, so no tick takes the connect branch.
        notifyDeviceConnected();
    }

    @Override
    protected @NonNull Logger L() {
        return L;
    }

    protected boolean isConnected() {
        return mConnected;
    }

    private void notifyDeviceConnected() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this, HardwareConnectorEnums.SensorConnectionState.CONNECTED);
            }
        });
    }

    private void notifyDeviceConnecting() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this, HardwareConnectorEnums.SensorConnectionState.CONNECTING);
            }
        });
    }

    private void notifyDeviceDisconnected() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this, HardwareConnectorEnums.SensorConnectionState.DISCONNECTED);
            }
        });
    }

    private void notifyDeviceDisconnecting() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this, HardwareConnectorEnums.SensorConnectionState.DISCONNECTING);
            }
        });
    }

    private static class RevsGenerator1024 {
        /**
         * Turns a sine-wave rpm into discrete revolution events, each stamped with a count and a
         * time in 1/1024 second ticks, the units the CSCM packet fields use.
         */
        final IValueGenerator generatorRpm;

        /**
         * Count of revolutions already reported; the value returned is the count before this
         * increment, so the first revolution reports 0.
         */
        long accumRevs = 0;

        /**
         * -1 means not yet started; the first call sets it to that call's time, so a revolution is
         * due at once.
         */
        long nextRevTimeMs;

        /**
         * Kept as a double so the fractional ticks of each revolution add up, and rounded only
         * when a result is built.
         */
        double time1024;

        Pair<Long, Long> lastResult;

        {
            nextRevTimeMs = -1;
            time1024 = 0;
        }

        RevsGenerator1024(double minRpm, double maxRpm, double periodMs) {
            generatorRpm = new SineWaveGenerator(minRpm, maxRpm, periodMs);
        }

        @Nullable
        public Pair<Long, Long> next(long timeNowMs) {

            Pair<Long, Long> result = null; // Stays null until the next revolution is due

            if (nextRevTimeMs == -1)
                nextRevTimeMs = timeNowMs;

            // At most one revolution is produced per call, so when the tick interval exceeds the
            // revolution time the events fall behind instead of being skipped.
            if (timeNowMs >= nextRevTimeMs) {

                // The rpm is sampled once per revolution at its due time, and that rate sets the
                // spacing to the next revolution.
                final double rpm = generatorRpm.get(timeNowMs);

                final double minperrev = 1 / rpm;
                final double secperrev = minperrev * 60;
                final double msperrev = secperrev * 1000;
                final double ticksperrev = msperrev * 1024 / 1000;

                result = new Pair<>(accumRevs, Math.round(time1024));

                accumRevs++;
                // The compound assignment narrows the sum back to long, so each step drops any
                // fractional millisecond while time1024 keeps its fraction; at 70 rpm the step is
                // about 857.14 ms and adds 857.
                nextRevTimeMs += msperrev;
                time1024 += ticksperrev;
            }

            // lastResult records null too when no revolution was due, so it reflects only the
            // latest call.
            lastResult = result;
            return result;
        }
    }

    //--------------------------------------------------------------------------------------------
    // CPMM
    //--------------------------------------------------------------------------------------------

    private void simHelperCpmm(long timeMs, long upTimeMs) {
        if (mHelperCpmm == null) {
            L.e("simHelperCpmm no helper");
            return;
        }

        // Power is truncated to whole watts before it goes into the packet.
        final int powerWatts = (int) mGeneratorPowerWatts.get(upTimeMs);

        final CPMM_Packet cpmmPacket = new CPMM_Packet(timeMs).setPower(powerWatts);

        // The balance percent is narrowed to float with its reference flag set to true, and is
        // sampled at the same elapsed time as power.
        cpmmPacket.setPedalPowerBalance(true, (float) mGeneratorPercent.get(upTimeMs));

        L.v("SIMULATING", cpmmPacket);
        mHelperCpmm.processPacket(cpmmPacket);
    }

    //--------------------------------------------------------------------------------------------
    // CSCM
    //--------------------------------------------------------------------------------------------

    private void simHelperCscm(long pollCountMs, long timeMs) {
        if (mHelperCscm == null) {
            L.e("simHelperCscm no helper");
            return;
        }

        // Crank and wheel generators move independently on their own periods, so a tick may yield
        // a crank revolution, a wheel revolution, both or neither.
        final Pair<Long, Long> cr = mGeneratorBlueScCrankRevs.next(pollCountMs);
        final Pair<Long, Long> wr = mGeneratorBlueScWheelRevs.next(pollCountMs);

        // A packet is sent if either side has a revolution, and the side without one is passed as
        // nulls.
        if (cr != null || wr != null) {
            Integer crankRevs = null;
            Integer crankRevsTicks_1_1024Sec = null;

            Long wheelRevs = null;
            Integer wheelRevsTicks_1_1024Sec = null;

            if (cr != null) {
                assert (cr.first != null);
                assert (cr.second != null);
                // Crank count and time are narrowed to int, while the wheel count below stays a
                // Long, matching the packet constructor's field types.
                crankRevs = cr.first.intValue();
                crankRevsTicks_1_1024Sec = cr.second.intValue();
            }

            if (wr != null) {
                assert (wr.first != null);
                assert (wr.second != null);
                wheelRevs = wr.first;
                wheelRevsTicks_1_1024Sec = wr.second.intValue();
            }

            final CSCM_Packet cscmPacket = new CSCM_Packet(timeMs,
                    crankRevs, crankRevsTicks_1_1024Sec,
                    wheelRevs, wheelRevsTicks_1_1024Sec);

            L.v("SIMULATING", cscmPacket);
            mHelperCscm.processPacket(cscmPacket);
        }
    }

    private void simHelperCscm_CrankOnly(long pollCountMs, long timeMs) {
        if (mHelperCscm == null) {
            L.e("simHelperCscm_CrankOnly no helper");
            return;
        }

        // This uses a separate generator from the speed-and-cadence path, with its own rpm range
        // and period, and the wheel fields are always null.
        final Pair<Long, Long> cr = mGeneratorRpmCrankRevs.next(pollCountMs);
        if (cr == null)
            return;

        assert (cr.first != null);
        assert (cr.second != null);
        final Integer crankRevs = cr.first.intValue();
        final Integer crankRevsTicks_1_1024Sec = cr.second.intValue();

        final CSCM_Packet cscmPacket = new CSCM_Packet(timeMs,
                crankRevs, crankRevsTicks_1_1024Sec, null, null);
        L.v("SIMULATING", cscmPacket);
        mHelperCscm.processPacket(cscmPacket);
    }

    //--------------------------------------------------------------------------------------------
    // DWE
    //--------------------------------------------------------------------------------------------

    private void simHelperDwe(long timeMs, long upTimeMs) {
        if (mHelperDwe == null) {
            L.e("simHelperDwe no helper");
            return;
        }

        // Pressure and temperature come from generators with different periods, so their waves
        // drift relative to each other.
        final double pressureNpM2 = mGeneratorPressureNpM2.get(upTimeMs);
        final double tempDegC = mGeneratorTempDegC.get(upTimeMs);

        final DWE_Packet dwePacket = new DWE_Packet(timeMs, pressureNpM2, tempDegC);
        L.v("SIMULATING", dwePacket);
        mHelperDwe.processPacket(dwePacket);
    }

    //--------------------------------------------------------------------------------------------
    // Gear Selection
    //--------------------------------------------------------------------------------------------

    private void simHelperGearSelection(long upTimeMs) {

        GearSelection.GearStatus gearStatusFront = null;
        {
            // Each gear index is truncated from its generator value, so every index stays below
            // the count passed alongside it in the gear status.
            final int index = (int) mGeneratorFrontGear.get(upTimeMs);
            final GearSelection.GearType gearType = GearSelection.GearType.FRONT;
            gearStatusFront = new GearSelection.GearStatus(gearType, index, FRONT_GEAR_COUNT);
        }

        GearSelection.GearStatus gearStatusRear = null;
        {
            final int index = (int) mGeneratorRearGear.get(upTimeMs);
            final GearSelection.GearType gearType = GearSelection.GearType.REAR;
            gearStatusRear = new GearSelection.GearStatus(gearType, index, REAR_GEAR_COUNT);
        }

        final GearSelectionPacket packet = new GearSelectionPacket(gearStatusFront, gearStatusRear);

        // The helper reached here is the one init creates for the gear product types, the only
        // types whose tick calls this method.
        mGearSelectionBattery.processPacket(packet);
    }

    //--------------------------------------------------------------------------------------------
    // HRM
    //--------------------------------------------------------------------------------------------

    private void simHelperHrm(long timeMs, long upTimeMs) {
        if (mHelperHrm == null) {
            L.e("simHelperHrm no helper");
            return;
        }

        final double bpm = mGeneratorHeartrateBpm.get(upTimeMs);

        // Heart rate is truncated to whole beats per minute before the packet is built.
        final HRM_Packet hrmPacket = new HRM_Packet((int) bpm, timeMs);
        L.v("SIMULATING", hrmPacket);
        mHelperHrm.processPacket(hrmPacket);
    }

    //--------------------------------------------------------------------------------------------
    // RSCM
    //--------------------------------------------------------------------------------------------

    private void simHelperRscm(long upTimeMs) {
        if (mHelperRscm == null) {
            L.e("simHelperRscm no helper");
            return;
        }

        final int instantaneousCadenceRpm = (int) mGeneratorRunCadSpm.get(upTimeMs);

        // next is called with the elapsed time before the rate and total are read, so both reflect
        // this tick.
        mGeneratorRunSpeedMps.next(upTimeMs);
        final float instantaneousSpeedMps = (float) mGeneratorRunSpeedMps.getRateEps();
        // Total distance is truncated to whole metres from the accumulated events.
        final int totalDistanceMeters = (int) mGeneratorRunSpeedMps.getTotalEvents();

        final float instantaneousStrideLengthMeters = (float) mGeneratorStrideMeters.get(upTimeMs);

        final RSCM_Packet rscmPacket = new RSCM_Packet(instantaneousCadenceRpm, totalDistanceMeters,
                instantaneousSpeedMps, instantaneousStrideLengthMeters, true);
        L.v("SIMULATING", rscmPacket);
        mHelperRscm.processPacket(rscmPacket);
    }

    //--------------------------------------------------------------------------------------------
    // Battery
    //--------------------------------------------------------------------------------------------

    private void simHelperSensorBattery(long upTimeMs) {
        final double batteryPercent = mGeneratorBatteryPercent.get(upTimeMs);

        final ProductType productType = getProductType();
        // Gear selection products get a percent packet and all other products a level packet, both
        // carrying the same truncated percentage.
        if (productType == ProductType.GENERIC_GEAR_SELECTION || productType == ProductType.SHIMANO_DI2) {
            BatteryPercentPacket packet = new BatteryPercentPacket((int) batteryPercent);
            L.v("SIMULATING", packet);
            mHelperBattery.processPacket(packet);

        } else {
            BatteryLevelPacket packet = new BatteryLevelPacket((int) batteryPercent);
            L.v("SIMULATING", packet);
            mHelperBattery.processPacket(packet);
        }
    }
}
