/*
 * Adapts an ANT+ bike power sensor to the connector's packet pipeline. requestAccess asks the ANT+
 * plugin for an AntPlusBikePowerPcc, and on success the result receiver subscribes the anonymous
 * receivers below. Each receiver calls onPacketReceived, then writes its share of the sensor state
 * into the shared MustLock object ML while holding ML's monitor. reportPower reads that state into
 * a CPMM_Packet and hands it to processPacket; cadence and calibration-required events become
 * their own packets. Calculated-torque and raw CTF events feed an accumulator whose callback
 * writes accumulated torque back into ML.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.conn.characteristics.CPMCPA_Helper2;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.CrankSpeedHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CpmCtfCalibrationRequiredPacket;
import com.ralrevio.connector.packets.CrankSpeedPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.packets.general.ANTManufacturerIdentificationPacket;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * ANT+ bike power device. It combines raw, calculated and pedal metrics from the plugin callbacks
 * into CPMM packets, and forwards crank-length support to the control helper.
 */
class ANTDevicePower extends ANTDevice {
    
    /**
     * One shared instance is passed to processPacket each time the plugin reports that calibration
     * is required, whether from the calculated-power path or the calculated-torque path. No new
     * packet is allocated per event.
     */
    @NonNull 
    public final static CpmCtfCalibrationRequiredPacket CPM_CTF_CALIBRATION_REQUIRED_PACKET = 
            new CpmCtfCalibrationRequiredPacket();
    
    /**
     * Logger tagged with the device number. It is assigned in the constructor, while the receivers
     * below only read it when a plugin callback runs.
     */
    @NonNull 
    private final Logger L;
    
    /**
     * Builds the logger and the control helper from the device number in params. Field
     * initializers, including all the receivers and the accumulator, run before this body.
     */
    public ANTDevicePower(@NonNull Context context, 
                          @NonNull ANTSensorConnectionParams params, 
                          @NonNull BaseDevice.Observer observer) {
        super(context, params, observer);
        final int deviceNum = params.getDeviceNumber();
        L = new Logger("ANTDevicePower:" + deviceNum);
        // The helper is created here rather than in init because it needs the device number. It is
        // then shared by init, processPacket and the access-result receiver, which hands it the
        // plugin handle.
        mCpmControlHelper = new CPMCPA_Helper2(deviceNum, getHelperObserver());
    }
    
    @Override
    public void init() {
        // Base initialization runs first, then three helpers are registered, all observing through
        // getHelperObserver. The control helper registered last is the same instance built in the
        // constructor.
        super.init();
        
        final CharacteristicHelper.Observer obs = getHelperObserver();
        registerHelper(new CPMM_Helper(obs));
        registerHelper(new CrankSpeedHelper(getHelperObserver()));
        registerHelper(mCpmControlHelper);
    }
    
    @Override
    public String toString() {
        return "ANTDevicePower [" + getDeviceNumber() + "]";
    }
    
    @Override
    @NonNull
    protected Logger L() {
        return L;
    }
    
    @Override
    protected void processPacket(@NonNull Packet packet) {
        // The base class handles every packet first. Only manufacturer identification gets extra
        // handling here, and that includes packets this class builds itself and feeds back through
        // processPacket.
        super.processPacket(packet);
        
        switch (packet.getType()) {
        case ANTManufacturerIdentificationPacket:
            final ANTManufacturerIdentificationPacket p = (ANTManufacturerIdentificationPacket) packet;
            
            // When the manufacturer/model pair is one of the recognised crank-length combinations,
            // the control helper is told that crank-length support is confirmed. Any other pair
            // leaves the helper untouched.
            if (isSupportsCrankLength(p.getAntPlusManufacturer(), p.getModelNumber())) {
                mCpmControlHelper.onCrankLengthSupportConfirmed();
            }
            break;

        default:
            break;
        }
    }
    
    //
    // AntPlusBikePowerPcc
    //
    
    @NonNull
    private final CPMCPA_Helper2 mCpmControlHelper;

    /**
     * Every read and write of MustLock fields happens inside synchronized (ML). Some receivers
     * call reportPower while already holding ML, which works because Java monitors are reentrant.
     */
    @NonNull 
    private final MustLock ML = new MustLock();
    
    /**
     * Holds the latest values from the separate plugin events. -1 in an int or long field, or null
     * in a boxed field, means that value has not been received yet. reportPower adds only the
     * fields that are set.
     */
    private class MustLock {
        // Set by IRawPowerOnlyDataReceiver
        long powerOnlyEventCount = -1;
        /**
         * Stays -1 until the first new power-only event arrives. reportPower falls back to it
         * whenever no calculated power has been stored.
         */
        int powerOnlyWatts = -1;
        
        // Set by ICalculatedPowerReceiver
        int powerCalcWatts = -1;

        // Set by IPedalSmoothnessReceiver (if pedalSmoothLeftPercent==null then pedalSmoothCombinedPercent is valid)
        Float pedalSmoothCombinedPercent;
        Float pedalSmoothLeftPercent;
        Float pedalSmoothRightPercent;
        
        // Set by ITorqueEffectivenessReceiver 
        Float torqueEffectLeftPercent;
        Float torqueEffectRightPercent;
        
        // Set by IPedalPowerBalanceReceiver (pedalPowerBalanceKnownLeft is valid only if pedalPowerBalancePercent != null)
        boolean pedalPowerBalanceKnownLeft;
        Float pedalPowerBalancePercent;
        
        // Set on IRawCrankTorqueDataReceiver/IRawWheelTorqueDataReceiver and by mCtfTorqueAccumulator,
        // crankTimeMs on IRawCrankTorqueDataReceiver/IRawCtfDataReceiver
        Integer accumTorque_1_32Nm;
        /**
         * Written together with accumTorque_1_32Nm by each torque path, so reportPower always
         * pairs the torque value with the path that last produced it.
         */
        BikeTorque.TorqueSource torqueSource = BikeTorque.TorqueSource.UNKNOWN;
        /**
         * Baseline timestamp for the coasting check. The crank torque and CTF receivers advance
         * the tick count only when this is at least one second older than a repeated event.
         */
        long crankTimeMs = 0;
        
        // Set on IRawCrankTorqueDataReceiver/IRawCtfDataReceiver
        Integer crankRevs;
        Double crankPeriodSec;
        /**
         * Crank revolution time in 1/1024 s ticks. The crank torque receiver accumulates it from
         * period deltas, while the CTF receiver overwrites it with the absolute period.
         */
        Integer crankRevsTicks_1_1024Sec;
        
        // Set on IRawWheelTorqueDataReceiver
        Long wheelRevs;
        Double wheelPeriodSec;
        /**
         * Wheel revolution time in 1/2048 s ticks, accumulated from period deltas after the first
         * wheel torque event.
         */
        Integer wheelTicks_1_2048Sec;

        /**
         * Becomes true after the first non-negative calculated power within range. Nothing in this
         * class resets powerCalcWatts to -1 afterwards, so power-only watts are never chosen again
         * once this is true.
         */
        boolean hasPowerFromCalc() {
            return powerCalcWatts != -1;
        }
    }
    
    /**
     * Turns CTF data into accumulated torque. Its callback stores the result in ML using the same
     * 1/32 Nm, 16-bit encoding as the raw torque receivers.
     */
    @NonNull
    private final ANTDevicePowerTorqueAccumulator mCtfTorqueAccumulator = new ANTDevicePowerTorqueAccumulator() {

        @Override
        void onAccumTorqueNm(double accumTorqueNm, @NonNull BikeTorque.TorqueSource torqueSource) {
            synchronized (ML) {
                // Converts Nm to 1/32 Nm, truncates, and keeps the low 16 bits, so the value wraps
                // modulo 65536. For example, 100.5 Nm gives 3216, and 2100 Nm gives 67200, which
                // wraps to 1664.
                ML.accumTorque_1_32Nm = ((int)(accumTorqueNm * 32)) & 0x0000FFFF;
                ML.torqueSource = torqueSource;
            }
        }
    };
    
    /**
     * Manufacturer-specific data is only logged and counted as a received packet. Its bytes are
     * not interpreted here.
     */
    @NonNull
    private final AntPlusCommonPcc.IManufacturerSpecificDataReceiver mManufacturerSpecificDataReceiver = 
            new AntPlusCommonPcc.IManufacturerSpecificDataReceiver() {
        @Override
        public void onNewManufacturerSpecificData(long estTimestamp, final EnumSet<EventFlag> eventFlags, byte[] manufacturerSpecificData) {
            if (L.isv()) L.v("<< PCC onNewManufacturerSpecificData", estTimestamp, eventFlags, manufacturerSpecificData);
            
            onPacketReceived();
        }
    };
    
    @NonNull
    private final AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver mRawCrankTorqueDataReceiver = 
            new AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver() {
        
        // Last crank torque event count seen by this receiver. It is kept apart from ML and starts
        // at -1, so the first event is always treated as new.
        private long lastEventCount = -1;
        
        @Override
        public void onNewRawCrankTorqueData(long crankTimeMs, EnumSet<EventFlag> eventFlags, long eventCount, 
                                            long crankRevs, BigDecimal crankPeriodSecBig, 
                                            BigDecimal accumCrankTorqueNmBig) {
            if (L.isv()) L.v("<< PCC onNewRawCrankTorqueData", crankTimeMs, eventFlags, eventCount, 
                    crankRevs, crankPeriodSecBig, accumCrankTorqueNmBig);

            // Called before any validation, so events with missing fields still count as received
            // even though they are then dropped.
            onPacketReceived();
            
            if (accumCrankTorqueNmBig == null) { L.e("onNewRawCrankTorqueData no accumCrankTorqueNmBig"); return; }
            if (crankPeriodSecBig == null) { L.e("onNewRawCrankTorqueData no crankPeriodSecBig"); return; }

            final double accumCrankTorqueNm = accumCrankTorqueNmBig.doubleValue();
            final double crankPeriodSec = crankPeriodSecBig.doubleValue();
            
            synchronized (ML) {
                // A repeated event count means the sensor sent no new crank event. The only work
                // possible then is the coasting advance below.
                if (eventCount == lastEventCount) {
                    final double deltaCrankTimeSec = (crankTimeMs - ML.crankTimeMs) / 1000d;
                    // Coasting is assumed only when the last calculated power was exactly 0 and at
                    // least one second has passed since the stored crank time. It does not apply
                    // while power is unknown, which is -1.
                    if (ML.powerCalcWatts == 0 && deltaCrankTimeSec >= 1) {
                        // We're coasting - increment crankRevsTicks_1_1024Sec
                        L.v("onNewRawCrankTorqueData coasting, increment the crankRevTicks");
                        // The elapsed time is added in 1/1024 s ticks; for example, 1.5 s adds
                        // 1536. Moving crankTimeMs forward means the next repeated event measures
                        // from this point.
                        ML.crankRevsTicks_1_1024Sec += (int)(deltaCrankTimeSec * 1024);
                        ML.crankTimeMs = crankTimeMs;
                        reportPower();
                    }
                } else {
                    // The difference from the previous count can exceed 1 when events were missed.
                    // It is the divisor in the scaling below and is never zero here, because equal
                    // counts take the branch above.
                    final long deltaEventCount = eventCount - lastEventCount;
                    lastEventCount = eventCount;
                    
                    ML.crankTimeMs = crankTimeMs;
                    ML.accumTorque_1_32Nm = ((int)(accumCrankTorqueNm * 32)) & 0x0000FFFF;
                    ML.torqueSource = BikeTorque.TorqueSource.CRANK;
                    
                    // crankRevs and crankRevsTicks_1_1024Sec are also written by the CTF receiver,
                    // so the stored base values may come from either crank path.
                    if (ML.crankRevs != null && ML.crankPeriodSec != null) {
                        final long deltaCrankRevs = crankRevs - ML.crankRevs;
                        final double deltaCrankPeriodSecRaw = crankPeriodSec - ML.crankPeriodSec;
                        final double deltaCrankPeriodSecFixed;
                        
                        if (deltaCrankRevs == deltaEventCount) {
                            // One crank rev per event
                            deltaCrankPeriodSecFixed = deltaCrankPeriodSecRaw;
                        } else {
                            // Scale the period delta from events to crank revs
                            deltaCrankPeriodSecFixed = deltaCrankPeriodSecRaw / deltaEventCount * deltaCrankRevs;
                        }
                        
                        ML.crankRevs = (int) crankRevs;
                        // Adds the scaled period in ticks. For example, a raw period delta of 1.0
                        // s over 2 events with 1 crank revolution gives 0.5 s, which adds 512
                        // ticks.
                        ML.crankRevsTicks_1_1024Sec += (int)(deltaCrankPeriodSecFixed * 1024);
                        ML.crankPeriodSec = crankPeriodSec;

                        L.v("onNewRawCrankTorqueData", crankPeriodSecBig, ML.crankRevsTicks_1_1024Sec, deltaCrankPeriodSecRaw, deltaCrankPeriodSecFixed);
                    } else {
                        // First event - set the base values
                        ML.crankRevs = (int) crankRevs;
                        // The first base tick value is the absolute period itself. Later events
                        // only add deltas to it.
                        ML.crankRevsTicks_1_1024Sec = (int)(crankPeriodSec * 1024);
                        ML.crankPeriodSec = crankPeriodSec;
                    }
                }
            }
        }
    };
    
    @NonNull
    private final AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver mRawWheelTorqueDataReceiver = 
            new AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver() {
        
        // Per-receiver last wheel event count, starting at -1 so the first event is always new.
        private long lastEventCount = -1;
        
        @Override
        public void onNewRawWheelTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long eventCount, 
                                            long wheelRevs, BigDecimal wheelPeriodSecBig, 
                                            BigDecimal accumWheelTorqueNmBig) {
            if (L.isv()) L.v("<< PCC onNewRawWheelTorqueData", estTimestamp, eventFlags, eventCount, 
                    wheelRevs, wheelPeriodSecBig, accumWheelTorqueNmBig);

            onPacketReceived();
            
            if (accumWheelTorqueNmBig == null) { L.e("onNewRawWheelTorqueData no accumWheelTorqueNmBig"); return; }
            if (wheelPeriodSecBig == null) { L.e("onNewRawWheelTorqueData no wheelPeriodSecBig"); return; }
            
            final double accumWheelTorqueNm = accumWheelTorqueNmBig.doubleValue();
            final double wheelPeriodSec = wheelPeriodSecBig.doubleValue();
            
            synchronized (ML) {
                // Unlike the crank paths, a repeated wheel event count is dropped outright, with
                // no coasting advance.
                if (eventCount == lastEventCount) {
                    L.v("onNewRawWheelTorqueData ignore", eventCount);
                    return;
                }
                
                final long deltaEventCount = eventCount - lastEventCount;
                lastEventCount = eventCount;
                
                // The wheel path also overwrites the shared accumulated torque and marks the
                // source as WHEEL. Whichever torque event arrives last wins.
                ML.accumTorque_1_32Nm = ((int)(accumWheelTorqueNm * 32)) & 0x0000FFFF;
                ML.torqueSource = BikeTorque.TorqueSource.WHEEL;
                
                // The scaling mirrors the crank receiver. For example, a raw period delta of 0.6 s
                // over 3 events with 2 wheel revolutions gives 0.4 s, which adds 819 ticks after
                // truncation.
                if (ML.wheelRevs != null && ML.wheelPeriodSec != null) {
                    final double deltaWheelPeriodSecRaw = wheelPeriodSec - ML.wheelPeriodSec;
                    final long deltaWheelRevs = wheelRevs - ML.wheelRevs;
                    
                    final double deltaWheelPeriodSecFixed;
                    
                    if (deltaWheelRevs == deltaEventCount) {
                        // One wheel rev per event
                        deltaWheelPeriodSecFixed = deltaWheelPeriodSecRaw;
                    } else {
                        // Scale the period delta from events to wheel revs
                        deltaWheelPeriodSecFixed = deltaWheelPeriodSecRaw / deltaEventCount * deltaWheelRevs;
                    }
                    
                    ML.wheelRevs = wheelRevs;
                    ML.wheelTicks_1_2048Sec += (int)(deltaWheelPeriodSecFixed * 2048);
                    ML.wheelPeriodSec = wheelPeriodSec;
                } else {
                    // First event - set the base values
                    ML.wheelRevs = wheelRevs;
                    // First wheel event: the base tick value is the absolute period. For example,
                    // 0.5 s gives 1024.
                    ML.wheelTicks_1_2048Sec = (int)(wheelPeriodSec * 2048);
                    ML.wheelPeriodSec = wheelPeriodSec;
                }
            }
        }
    };
    
    @NonNull
    private final AntPlusBikePowerPcc.IRawCtfDataReceiver mRawCtfDataReceiver = new AntPlusBikePowerPcc.IRawCtfDataReceiver() {
        
        // Last CTF event count seen, separate from the crank torque receiver's own counter.
        private long lastEventCount = -1;

        @Override
        public void onNewRawCtfData(long crankTimeMs, EnumSet<EventFlag> eventFlags, long eventCount, 
                                    BigDecimal instantaneousSlope, BigDecimal crankPeriodSecBig, 
                                    long accumulatedTorqueTicksStamp) {
            if (L.isv()) L.v("<< PCC onNewRawCtfData", crankTimeMs, eventFlags, eventCount, instantaneousSlope, crankPeriodSecBig, accumulatedTorqueTicksStamp);

            onPacketReceived();
            
            if (crankPeriodSecBig == null) { L.e("onNewRawCtfData no crankPeriodSecBig"); return; }
            
            final double crankPeriodSec = crankPeriodSecBig.doubleValue();
            
            synchronized (ML) {
                // Same coasting rule as the crank torque receiver: the last calculated power must
                // be exactly 0 and at least one second must have passed since the stored crank
                // time.
                if (eventCount == lastEventCount) {
                    final double deltaCrankTimeSec = (crankTimeMs - ML.crankTimeMs) / 1000d;
                    if (ML.powerCalcWatts == 0 && deltaCrankTimeSec >= 1) {
                        // We're coasting - increment crankRevsTicks_1_1024Sec
                        L.v("onNewRawCtfData coasting, increment the crankRevTicks");
                        ML.crankRevsTicks_1_1024Sec += (int)(deltaCrankTimeSec * 1024);
                        ML.crankTimeMs = crankTimeMs;
                        reportPower();
                    }
                } else {
                    // A new CTF event stores the event count itself as the crank revolution count.
                    // It sets the ticks to the current absolute period instead of accumulating
                    // deltas.
                    lastEventCount = eventCount;
                    ML.crankTimeMs = crankTimeMs;
                    ML.crankRevs = (int) eventCount;
                    ML.crankRevsTicks_1_1024Sec = (int)(crankPeriodSec * 1024);
                }

                // Runs on every CTF event, repeated or new, while ML is still held. Any
                // onAccumTorqueNm callback from the accumulator re-enters ML on the same thread.
                mCtfTorqueAccumulator.addRawCtfData(crankTimeMs, eventCount);
            }
        }
    };
    
    @NonNull
    private final AntPlusBikePowerPcc.ICalculatedTorqueReceiver mCalculatedTorqueReceiver = new AntPlusBikePowerPcc.ICalculatedTorqueReceiver() {
        
        @Override
        public void onNewCalculatedTorque(long timeMs, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, 
                                          BigDecimal torqueNmBig) {
            if (L.isv()) L.v("<< PCC onNewCalculatedTorque", timeMs, eventFlags, dataSource, torqueNmBig);

            onPacketReceived();
            
            // Both the source and the torque value are required. The torque feeds the accumulator
            // only when it comes from CTF data.
            if (dataSource == null) { L.e("onNewCalculatedTorque dataSource null"); return; }
            if (torqueNmBig == null) { L.e("onNewCalculatedTorque torqueNm null"); return; }
            
            final double torqueNm = torqueNmBig.doubleValue();
            
            switch (dataSource) {
            case CTF_DATA:
            case INITIAL_VALUE_CTF_DATA:
                // ML before the accumulator, in the same order as the raw CTF path.
                synchronized (ML) {
                    mCtfTorqueAccumulator.addTorqueNm(timeMs, torqueNm);
                }
                break;
            // Calibration-required events from the calculated-torque path produce the same shared
            // packet as those from the calculated-power path.
            case INVALID_CTF_CAL_REQ:
                L.d("onNewCalculatedTorque calibration required before torque can be calculated");
                processPacket(CPM_CTF_CALIBRATION_REQUIRED_PACKET);
                break;
            default:
                break;
            }
        }
    };
    
    @NonNull
    private final AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver mRawPowerOnlyDataReceiver = new AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver() {

        @Override
        public void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyEventCount, 
                                          int powerOnlyWatts, long accumulatedPower) {
            if (L.isv()) L.v("<< PCC onNewRawPowerOnlyData",
                    estTimestamp, 
                    eventFlags, 
                    powerOnlyEventCount, 
                    powerOnlyWatts,
                    accumulatedPower);
            
            onPacketReceived();
            
            synchronized (ML) {
                // Power-only events are deduplicated by their own event count. The pedal balance
                // receiver relies on that count changing to accept its next update.
                if (powerOnlyEventCount == ML.powerOnlyEventCount) {
                    L.v("onNewRawPowerOnlyData ignore", powerOnlyEventCount);
                    return;
                }
                // These values are only stored. This receiver never calls reportPower, so a
                // power-only reading goes out only when a later pedal balance or calculated power
                // event triggers a report.
                ML.powerOnlyEventCount = powerOnlyEventCount;
                ML.powerOnlyWatts = powerOnlyWatts;
            }
        }
    };
    
    @NonNull
    private final AntPlusBikePowerPcc.IInstantaneousCadenceReceiver mInstantaneousCadenceReceiver = 
            new AntPlusBikePowerPcc.IInstantaneousCadenceReceiver() {
        
        @Override
        public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, 
                                              AntPlusBikePowerPcc.DataSource dataSource, int crankSpeedRpm) {
            if (L.isv()) L.v("<< PCC onNewInstantaneousCadence", 
                    estTimestamp, eventFlags, dataSource, crankSpeedRpm);
            
            onPacketReceived();
            
            if (dataSource == null) { L.e("onNewInstantaneousCadence no dataSource"); return; }
            // -1 rpm is treated as no cadence reading.
            if (crankSpeedRpm == -1) { L.e("onNewInstantaneousCadence no crankSpeedRpm"); return; }
            
            boolean reportCadence = false;
            
            // Only the coast/stop, power-only and wheel-torque sources produce a cadence packet.
            // Crank torque, CTF and any other source fall to default and are ignored.
            switch (dataSource) {
            case COAST_OR_STOP_DETECTED:
                reportCadence = true;
                break;
            case INITIAL_VALUE_POWER_ONLY_DATA:
            case INITIAL_VALUE_WHEEL_TORQUE_DATA:
                reportCadence = true;
                break;
            case POWER_ONLY_DATA:
            case WHEEL_TORQUE_DATA:
                reportCadence = true;
                break;
            default:
                break;
            }
            
            if (reportCadence) {
                // Stamped with the current time rather than the plugin's estTimestamp, and sent
                // straight to processPacket instead of going through ML.
                final CrankSpeedPacket packet = new CrankSpeedPacket(TimeInstant.nowMs(), crankSpeedRpm);
                processPacket(packet);
            }
        }
    };
    
    @NonNull
    private final AntPlusBikePowerPcc.IPedalPowerBalanceReceiver mPedalPowerBalanceReceiver =
            new AntPlusBikePowerPcc.IPedalPowerBalanceReceiver() {

        // Power-only event count at the last accepted balance update. It starts at -1, which
        // equals ML.powerOnlyEventCount's initial value, so balance events are ignored until a
        // power-only event arrives.
        private long lastPowerOnlyEventCount = -1;
        
        @Override
        public void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean pedalPowerBalanceIsRight, 
        			int pedalPowerPercentage) {
            if (L.isv()) L.v("<< PCC onNewPedalPowerBalance",
                    estTimestamp, 
                    eventFlags, 
                    pedalPowerBalanceIsRight, 
                    pedalPowerPercentage);
            
            onPacketReceived();
            
            synchronized (ML) {
                // At most one balance update is accepted per power-only event. Further balance
                // events are dropped until ML.powerOnlyEventCount changes.
                if (lastPowerOnlyEventCount == ML.powerOnlyEventCount) {
                    L.v("onNewPedalPowerBalance (ignore)", lastPowerOnlyEventCount);
                    return;
                }
                lastPowerOnlyEventCount = ML.powerOnlyEventCount;
                
                if (pedalPowerPercentage >= 0) {
                    // The plugin's "is right" flag is stored directly as the known-left flag. The
                    // percentage is stored as its complement: for example, 52 becomes 48.
                    ML.pedalPowerBalanceKnownLeft = pedalPowerBalanceIsRight;
                    // A negative percentage means no balance, so the flag is cleared and the
                    // percent is nulled. reportPower then leaves balance out.
                    ML.pedalPowerBalancePercent = 100 - (float) pedalPowerPercentage;
                } else {
                    ML.pedalPowerBalanceKnownLeft = false;
                    ML.pedalPowerBalancePercent = null;
                }
                // Without calculated power, this is what emits power-only readings. With
                // calculated power present, the calculated power receiver does the reporting.
                if (!ML.hasPowerFromCalc()) reportPower();
            }
        }
    };
    
    @NonNull
    private final AntPlusBikePowerPcc.IPedalSmoothnessReceiver mPedalSmoothnessReceiver = 
            new AntPlusBikePowerPcc.IPedalSmoothnessReceiver() {
        
        @Override
        public void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags, 
                                         long powerOnlyUpdateEventCount, boolean separatePedalSmoothnessSupport, 
                                         BigDecimal pedalSmoothnessCombinedPercent, BigDecimal pedalSmoothnessRightPercent) {
            if (L.isv()) L.v("<< PCC onNewPedalSmoothness",
                    estTimestamp, 
                    eventFlags, 
                    powerOnlyUpdateEventCount, 
                    separatePedalSmoothnessSupport, 
                    pedalSmoothnessCombinedPercent, 
                    pedalSmoothnessRightPercent);
            
            onPacketReceived();
            
            synchronized (ML) {
                if (separatePedalSmoothnessSupport) {
                    // With separate support, the plugin's combined value is stored as the left
                    // value. The combined field is cleared so that reportPower uses the left/right
                    // pair.
                    ML.pedalSmoothLeftPercent = pedalSmoothnessCombinedPercent != null ? pedalSmoothnessCombinedPercent.floatValue() : null;
                    ML.pedalSmoothRightPercent = pedalSmoothnessRightPercent != null ? pedalSmoothnessRightPercent.floatValue() : null;
                    ML.pedalSmoothCombinedPercent = null;
                } else {
                    ML.pedalSmoothLeftPercent = null;
                    ML.pedalSmoothRightPercent = null;
                    ML.pedalSmoothCombinedPercent = pedalSmoothnessCombinedPercent != null ? pedalSmoothnessCombinedPercent.floatValue() : null;
                }
            }
        }
    };
    
    @NonNull
    private final AntPlusBikePowerPcc.ITorqueEffectivenessReceiver mTorqueEffectivenessReceiver = 
            new AntPlusBikePowerPcc.ITorqueEffectivenessReceiver() {
        
        @Override
        public void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount, 
                                             BigDecimal torqueEffectLeftPercent, BigDecimal torqueEffectRightPercent) {
            if (L.isv()) L.v("<< PCC onNewTorqueEffectiveness",
                    estTimestamp, 
                    eventFlags, 
                    powerOnlyUpdateEventCount, 
                    torqueEffectLeftPercent, 
                    torqueEffectRightPercent);
            
            onPacketReceived();

            synchronized (ML) {
                // Each side is stored independently. reportPower adds torque effectiveness only
                // when both sides are present.
                ML.torqueEffectLeftPercent = torqueEffectLeftPercent != null ? torqueEffectLeftPercent.floatValue() : null;
                ML.torqueEffectRightPercent = torqueEffectRightPercent != null ? torqueEffectRightPercent.floatValue() : null;
            }
        }
    };

    @NonNull
    private final AntPlusBikePowerPcc.ICalculatedPowerReceiver mCalculatedPowerReceiver = 
            new AntPlusBikePowerPcc.ICalculatedPowerReceiver() {

        @Override
        public void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, 
        								 BigDecimal powerWattsBig) {
            if (L.isv()) L.v("<< PCC onNewCalculatedPower", estTimestamp, eventFlags, dataSource, powerWattsBig);
            
            onPacketReceived();
            
            if (dataSource == null) { L.e("onNewCalculatedPower no dataSource"); return; }
            if (powerWattsBig == null) { L.e("onNewCalculatedPower no powerWattsBig"); return; }
            
            // intValue truncates toward zero; for example, 245.9 W becomes 245.
            final int powerWatts = powerWattsBig.intValue();

            // Readings above 2000 W are dropped without touching ML. The previous calculated power
            // stays in place.
            if (powerWatts > 2000) { L.e("onNewCalculatedPower invalid calculatedPowerWatts", powerWatts); return; }
            
            switch (dataSource) {
            case CTF_DATA:
            case INITIAL_VALUE_CTF_DATA:
            case INITIAL_VALUE_WHEEL_TORQUE_DATA:
            case WHEEL_TORQUE_DATA:
            case INITIAL_VALUE_CRANK_TORQUE_DATA:
            case CRANK_TORQUE_DATA:
                // Negative values are logged and not stored. If no valid reading has come before,
                // powerCalcWatts stays -1 and reportPower keeps using power-only watts.
                if (powerWatts >= 0) {
                    synchronized (ML) {
                        ML.powerCalcWatts = powerWatts;
                    }
                    // Called after ML is released. reportPower takes the lock again itself, so the
                    // stored value and the report are two separate critical sections.
                    reportPower();
                } else {
                    L.d("onNewCalculatedPower invalid calculatedPower", powerWattsBig);
                }
                break;
                
            // Calibration-required events produce the shared calibration packet, and no power is
            // stored for them.
            case INVALID_CTF_CAL_REQ:
                L.d("onNewCalculatedPower calibration required before power can be calculated");
                processPacket(CPM_CTF_CALIBRATION_REQUIRED_PACKET);
                break;
            default:
                break;
            }
        }
    };
    
    @NonNull
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> mPluginAccessResultReceiver = 
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {
        /**
         * Callback when PCC finishes its attempt to access the requested service
         */
        @Override
        public void onResultReceived(AntPlusBikePowerPcc antPlusPcc,
                RequestAccessResult requestAccessResult, DeviceState deviceState) {
            L.i("<< PCC onResultReceived", requestAccessResult, deviceState);

            // A null result stops here, so neither the base class nor the control helper hears
            // about this attempt.
            if (requestAccessResult == null) {
                L.e("onResultReceived requestAccessResult null");
                return;
            }
            
            // The base class gets the result first. After that the control helper receives the
            // handle, even when the handle is null.
            onRequestAccessResult(antPlusPcc, requestAccessResult, deviceState);
            
            mCpmControlHelper.setAntPlusBikePowerPcc(antPlusPcc);

            // All eleven receivers are subscribed only when a handle is present. Without a handle,
            // none of the state in ML is updated.
            if (antPlusPcc != null) {
                L.d(">> PCC subscribeRawCrankTorqueDataEvent");
                antPlusPcc.subscribeRawCrankTorqueDataEvent(mRawCrankTorqueDataReceiver);
                
                L.d(">> PCC subscribeRawWheelTorqueDataEvent");
                antPlusPcc.subscribeRawWheelTorqueDataEvent(mRawWheelTorqueDataReceiver);
                
                L.d(">> PCC subscribeRawCtfDataEvent");
                antPlusPcc.subscribeRawCtfDataEvent(mRawCtfDataReceiver);
                
                L.d(">> PCC subscribeRawPowerOnlyDataEvent");
                antPlusPcc.subscribeRawPowerOnlyDataEvent(mRawPowerOnlyDataReceiver);
                
                L.d(">> PCC subscribePedalPowerBalanceEvent");
                antPlusPcc.subscribePedalPowerBalanceEvent(mPedalPowerBalanceReceiver);

                L.d(">> PCC subscribePedalSmoothnessEvent");
                antPlusPcc.subscribePedalSmoothnessEvent(mPedalSmoothnessReceiver);
                
                L.d(">> PCC subscribeTorqueEffectivenessEvent");
                antPlusPcc.subscribeTorqueEffectivenessEvent(mTorqueEffectivenessReceiver);
                
                L.d(">> PCC subscribeCalculatedPowerEvent");
                antPlusPcc.subscribeCalculatedPowerEvent(mCalculatedPowerReceiver);
                
                L.d(">> PCC subscribeCalculatedTorqueEvent");
                antPlusPcc.subscribeCalculatedTorqueEvent(mCalculatedTorqueReceiver);

                L.d(">> PCC subscribeInstantaneousCadenceEvent");
                antPlusPcc.subscribeInstantaneousCadenceEvent(mInstantaneousCadenceReceiver);
                
                L.d(">> PCC subscribeManufacturerSpecificDataEvent");
                antPlusPcc.subscribeManufacturerSpecificDataEvent(mManufacturerSpecificDataReceiver);
                
            } else {
                L.e("onResultReceived antPlusBikePowerPcc null");
            }
        }
    };
    
    @Override
    protected void requestAccess(@NonNull Context context) {
        L.d(">> PCC requestAccess AntPlusBikePowerPcc");
        // Requests the bike power plugin for this device number. The result goes to the receiver
        // above, and device state changes go to the inherited mDeviceStateChangeReceiver.
        AntPlusBikePowerPcc.requestAccess(
                context,
                getDeviceNumber(),
                0,
                mPluginAccessResultReceiver,
                mDeviceStateChangeReceiver);
    }
    
    private void reportPower() {
        L.v("reportPower");
        synchronized (ML) {
        	// Calculated power takes precedence over power-only power. For example, powerCalcWatts
        	// -1 with powerOnlyWatts 180 gives 180. If neither has arrived, -1 is sent as the
        	// power.
        	final int powerWatts = ML.hasPowerFromCalc() ? ML.powerCalcWatts : ML.powerOnlyWatts;
        	
            final CPMM_Packet packet = new CPMM_Packet().setPower(powerWatts);
            
            if (ML.pedalPowerBalancePercent != null) {
                packet.setPedalPowerBalance(ML.pedalPowerBalanceKnownLeft, ML.pedalPowerBalancePercent);
            }
            // Combined smoothness takes precedence. The left/right pair is used only when there is
            // no combined value and both sides are present.
            if (ML.pedalSmoothCombinedPercent != null) {
                packet.setPedalSmoothnessCombined(ML.pedalSmoothCombinedPercent);
            } else if (ML.pedalSmoothRightPercent != null && ML.pedalSmoothLeftPercent != null) {
                packet.setPedalSmoothnessLeftRight(ML.pedalSmoothLeftPercent, ML.pedalSmoothRightPercent);
            }
            if (ML.torqueEffectLeftPercent != null && ML.torqueEffectRightPercent != null) {
                packet.setTorqueEffectiveness(ML.torqueEffectLeftPercent, ML.torqueEffectRightPercent);
            }
            if (ML.accumTorque_1_32Nm != null && ML.torqueSource != null) {
                packet.setAccumTorque(ML.accumTorque_1_32Nm, ML.torqueSource);
            }
            if (ML.wheelRevs != null && ML.wheelTicks_1_2048Sec != null) {
                // Wheel ticks are sent with a 2048 resolution, matching the seconds × 2048 scaling
                // used in the wheel receiver.
                packet.setWheelRevs(ML.wheelRevs, ML.wheelTicks_1_2048Sec, 32000, 2048);
            }
            if (ML.crankRevs != null && ML.crankRevsTicks_1_1024Sec != null) {
                // Crank ticks are sent with a 1024 resolution, matching the seconds × 1024 scaling
                // used in both crank receivers.
                packet.setCrankRevs(ML.crankRevs, ML.crankRevsTicks_1_1024Sec, 64000, 1024);
            }
            
            // processPacket runs while ML is held, so all downstream packet handling completes
            // before any receiver can change ML.
            processPacket(packet);
        }
    }
    
    /**
     * Crank-length support is decided by a fixed list: one or two specific model numbers for each
     * of three manufacturer values. Any other manufacturer returns false.
     */
    private static boolean isSupportsCrankLength(@NonNull ANTPlusManufacturer antPlusManufacturer, int modelNumber) {
        switch (antPlusManufacturer) {
        case GARMIN:
            return modelNumber == 2161;
        case SARIS:
            return modelNumber == 288 || modelNumber == 289;
        case FAVERO_ELECTRONICS:
            return modelNumber == 12;
        default:
            return false;
        }
    }
}
