/*
 * Translates callbacks from the ANT+ bike power plugin into CPMMS_Packet power packets and
 * CrankSpeedPacket cadence packets for this device's registered helpers. Once access is granted,
 * eleven receivers are subscribed; most of them write into one shared PowerState under its
 * monitor. reportPower builds a packet from that state when calculated power arrives, when a crank
 * coasting step fires, or, while there is no calculated power, when pedal balance arrives. Raw
 * crank and wheel torque messages keep running tick and time counters, and CTF messages are paired
 * with calculated torque through TorqueAccumulator. Every shown path into the accumulator holds
 * the state monitor before the accumulator's data monitor.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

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
import com.ralrevio.connector.conn.characteristics.CrankSpeedHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.stacks.ant.ANTSettings;
import com.ralrevio.connector.packets.CrankSpeedPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMMS_Packet;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.EnumSet;

/**
 * Power device
 */
class AntPowerDevice extends ANTDevice {

    /**
     * Integrates torque over CTF events. A raw CTF message and a calculated-torque message with
     * the same timestamp form a pair, and the total advances only once both halves are in. The
     * result is written to state as crank torque. Callers must already hold the state monitor,
     * because updateAccumulatedTorque takes it while holding data.
     */
    private class TorqueAccumulator {

        // --- Inner classes ---------------------------------------------------------------------

        private class TorqueData {
            /**
             * Latest CTF event count from the raw message.
             */
            long rawCount;
            /**
             * Calculated torque per event; a null value (which setCalculatedTorque accepts) leaves
             * the total untouched.
             */
            BigDecimal calculatedTorque = BigDecimal.ZERO;

            /**
             * Running torque total in the units of calculatedTorque, before storeAccumulatedTorque
             * scales it to 1/32 units.
             */
            @NonNull
            BigDecimal accumulatedTorque = BigDecimal.ZERO;
            /**
             * Event count already folded into the total; -1 means no event yet, so the first pair
             * seeds the total instead of adding to it.
             */
            long lastRawCount = -1;
            /**
             * Timestamp of whichever half of a pair arrived first; when the second half carries
             * the same value, the update runs.
             */
            long lastCalcCount = -1;
        }

        // --- Attributes ------------------------------------------------------------------------

        @NonNull
        private final TorqueData data = new TorqueData();

        // --- Private Methods -------------------------------------------------------------------

        /**
         * Accumulates the calculated torque once for every new raw CTF event and stores the result
         * as crank torque.
         */

        private void updateAccumulatedTorque() {
            // Reentrant: the setters call in here already holding this monitor. Their callers hold
            // state too, which storeAccumulatedTorque then takes again.
            synchronized (data) { // Common multi-threaded method may be called by different threads
                if (data.calculatedTorque == null) {
                    return; // No torque value
                }

                // A repeated raw count, for example a second calculated torque for the same event,
                // adds nothing.
                if (data.lastRawCount == data.rawCount) {
                    return; // No rev
                }

                // The first pair only seeds the total with one event's torque, because the events
                // before it are unknown.
                if (-1 == data.lastRawCount) { // first event count received
                    data.lastRawCount = data.rawCount;
                    data.accumulatedTorque = data.calculatedTorque;
                } else {
                    // Example: lastRawCount 10, rawCount 13 and calculated torque 2.5 give 3 new
                    // events and add 7.5 to the total.
                    long newEvents = data.rawCount - data.lastRawCount;
                    data.lastRawCount = data.rawCount;
                    data.accumulatedTorque = data.accumulatedTorque.add(data.calculatedTorque.multiply(new BigDecimal(newEvents)));
                    logger.v("TorqueAccumulator.updateAccumulatedTorque: Using " + data.calculatedTorque + " for " + newEvents
                            + " events.");
                }

                // Overwrites any torque total a raw crank or wheel message stored, and tags it as
                // crank.
                storeAccumulatedTorque(data.accumulatedTorque, BikeTorque.TorqueSource.CRANK);
            }
        }

        // --- Public Methods --------------------------------------------------------------------

        /**
         * Set a new raw CTF value. Recalculates the accumulated torque when the calculated torque of the
         * same event has already been received.
         *
         * @param eventCount The event timestamp, used to match raw and calculated data of the same event.
         * @param rawCount   The number of events of the most recent capture.
         */
        void setRawCtfData(long eventCount, long rawCount) {
            synchronized (data) { // Common multi-threaded method may be called by different threads
                logger.v("TorqueAccumulator.setRawCtfData: " + eventCount + ":" + rawCount);

                // The raw count is stored even when its partner hasn't arrived, so a later
                // matching calculated torque uses it.
                data.rawCount = rawCount;

                // Both setters share lastCalcCount. If the calculated half already arrived with
                // this timestamp, the pair is complete; otherwise this timestamp waits for its
                // partner. Only halves with equal timestamps ever trigger an update.
                if (eventCount == data.lastCalcCount) {
                    updateAccumulatedTorque();
                } else {
                    data.lastCalcCount = eventCount;
                }
            }
        }

        /**
         * Set a new calculated torque. Recalculates the accumulated torque when the raw data of the
         * same event has already been received.
         *
         * @param eventCount The event timestamp, used to match raw and calculated data of the same event.
         * @param torque     Latest torque calculation.
         */
        void setCalculatedTorque(long eventCount, @Nullable BigDecimal torque) {

            synchronized (data) { // Common multi-threaded method may be called by different threads
                logger.v("TorqueAccumulator.setCalculatedTorque: " + eventCount + ":" + torque);

                // Stored before the match check, so updateAccumulatedTorque multiplies by this
                // event's value.
                data.calculatedTorque = torque;

                // Mirrors setRawCtfData, so the order in which the two halves arrive does not
                // matter.
                if (eventCount == data.lastCalcCount) {
                    updateAccumulatedTorque();
                } else {
                    data.lastCalcCount = eventCount;
                }
            }
        }

    }

    /**
     * Holds everything the device has reported so far, guarded by its own monitor. Every receiver
     * and reportPower touch it only inside synchronized (state).
     */
    private class PowerState {

        /**
         * Event counters start at -1, so a first message with a non-negative count is treated as
         * new.
         */
        long crankEventCount = -1L;
        long wheelEventCount = -1L;
        long ctfEventCount = -1L;
        long pedalBalanceEventCount = -1L;
        long powerOnlyEventCount = -1L;
        /**
         * Stays -1 until a power-only message arrives; reportPower falls back to it only while
         * calculatedPower is still -1.
         */
        int instantaneousPower = -1;

        /**
         * Set only from non-negative calculated power. Once set, it remains the reported power for
         * the life of this object and suppresses reports driven by pedal balance.
         */
        int calculatedPower = -1;
        /**
         * Smoothness arrives either combined or split; the smoothness receiver keeps only one form
         * non-null.
         */
        @Nullable
        BigDecimal pedalSmoothnessCombined = null;
        @Nullable
        BigDecimal pedalSmoothnessLeft = null;
        @Nullable
        BigDecimal pedalSmoothnessRight = null;
        @Nullable
        BigDecimal torqueEffectivenessLeft = null;
        @Nullable
        BigDecimal torqueEffectivenessRight = null;
        /**
         * Side flag passed along with pedalPowerBalance; reset to false when the balance is
         * cleared.
         */
        boolean pedalPowerRight = false;
        /**
         * 100 minus the reported pedal percentage, or null after a negative percentage.
         */
        Float pedalPowerBalance = null;
        /**
         * Torque total in 1/32 units, as set by storeAccumulatedTorque, and tagged by
         * torqueSource.
         */
        Integer accumulatedTorque = null;
        BikeTorque.TorqueSource torqueSource = BikeTorque.TorqueSource.UNKNOWN;

        /**
         * Wheel tick count and time counter; both stay null until the first wheel torque message
         * seeds them.
         */
        Long wheelTicks = null;
        BigDecimal wheelPeriod = null;
        Integer wheelRevs = null;

        /**
         * Crank counters fed by both the raw crank torque and the CTF receivers. crankPeriod keeps
         * the device's own accumulated period, so each delta is taken against that period.
         */
        Integer crankTicks = null;
        Integer crankRevs = null;
        BigDecimal crankPeriod = null;
        /**
         * Plugin timestamp in ms of the last new crank event, used to measure coasting time.
         */
        long crankTimestamp = 0L;

        boolean hasCalculatedPower() {
            return calculatedPower != -1;
        }
    }

    /**
     * Created in the constructor with the device number in its tag, and returned by L().
     */
    @NonNull
    private final Logger logger;

    /**
     * Gets the bike power pcc once access resolves and a notice on each accepted raw crank torque
     * message; it is also registered as a helper in init.
     */
    @NonNull
    private final CPMCPA_Helper2 helper;

    /**
     * Device state.
     */
    @NonNull
    private final PowerState state = new PowerState();

    // --- Listeners -----------------------------------------------------------------------------

    @NonNull
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> pccAccessReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {
        /**
         * Handles the result of the request access call and subscribes all events on success.
         */
        @Override
        public void onResultReceived(AntPlusBikePowerPcc pcc, RequestAccessResult requestAccessResult, DeviceState deviceState) {
            // A null result is logged and dropped without reaching onRequestAccessResult.
            logger.i("<< PCC onResultReceived", requestAccessResult, deviceState);

            if (requestAccessResult == null) {
                logger.e("onResultReceived requestAccessResult null");
                return;
            }

            onRequestAccessResult(pcc, requestAccessResult, deviceState);

            // Hands over the pcc before the null check, so the helper also receives null when no
            // pcc came back.
            helper.setAntPlusBikePowerPcc(pcc);

            // Nothing reaches state or any packet until these subscriptions are made.
            if (pcc != null) {
                logger.d(">> PCC subscribeRawCrankTorqueDataEvent");
                pcc.subscribeRawCrankTorqueDataEvent(crankTorqueReceiver);

                logger.d(">> PCC subscribeRawWheelTorqueDataEvent");
                pcc.subscribeRawWheelTorqueDataEvent(wheelTorqueReceiver);

                logger.d(">> PCC subscribeRawCtfDataEvent");
                pcc.subscribeRawCtfDataEvent(ctfReceiver);

                logger.d(">> PCC subscribeRawPowerOnlyDataEvent");
                pcc.subscribeRawPowerOnlyDataEvent(powerOnlyReceiver);

                logger.d(">> PCC subscribePedalPowerBalanceEvent");
                pcc.subscribePedalPowerBalanceEvent(pedalBalanceReceiver);

                logger.d(">> PCC subscribePedalSmoothnessEvent");
                pcc.subscribePedalSmoothnessEvent(pedalSmoothnessReceiver);

                logger.d(">> PCC subscribeTorqueEffectivenessEvent");
                pcc.subscribeTorqueEffectivenessEvent(torqueEffectivenessReceiver);

                logger.d(">> PCC subscribeCalculatedPowerEvent");
                pcc.subscribeCalculatedPowerEvent(calculatedPowerReceiver);

                logger.d(">> PCC subscribeCalculatedTorqueEvent");
                pcc.subscribeCalculatedTorqueEvent(calculatedTorqueReceiver);

                logger.d(">> PCC subscribeInstantaneousCadenceEvent");
                pcc.subscribeInstantaneousCadenceEvent(cadenceReceiver);

                logger.d(">> PCC subscribeManufacturerSpecificDataEvent");
                pcc.subscribeManufacturerSpecificDataEvent(manufacturerDataReceiver);

            } else {
                logger.e("onResultReceived antPlusBikePowerPcc null");
            }
        }
    };

    /**
     * Only logs manufacturer-specific payloads; they never reach state or a packet.
     */
    private final AntPlusCommonPcc.IManufacturerSpecificDataReceiver manufacturerDataReceiver = new AntPlusCommonPcc.IManufacturerSpecificDataReceiver() {
        @Override
        public void onNewManufacturerSpecificData(long estTimestamp, EnumSet<EventFlag> eventFlags, byte[] bytes) {
            logger.v("IManufacturerSpecificDataReceiver", "timestamp", estTimestamp, "eventFlags", eventFlags, "bytes", bytes);

        }
    };

    /**
     * Pairs raw CTF data with calculated torque; see TorqueAccumulator for the lock order its
     * callers keep.
     */
    private final TorqueAccumulator accumulator = new TorqueAccumulator();

    /**
     * Builds one CPMMS_Packet from state and passes it to processPacket, all under the state lock,
     * so every field comes from a single snapshot.
     */
    private void reportPower() {
        logger.v("reportPower");

        synchronized (state) {

            int power;
            // Calculated power takes priority over the power-only value; before either one
            // arrives, the packet carries -1.
            if (state.hasCalculatedPower()) {
                power = state.calculatedPower;
            } else {
                power = state.instantaneousPower;
            }

            // Stamped with wall-clock time, not the plugin's estimated timestamp.
            long timeMs = System.currentTimeMillis();
            CPMMS_Packet cpmmsPacket = new CPMMS_Packet(timeMs, power);
            // Each optional field is set only when all its inputs are present; any field with a
            // missing input is left off the packet.
            if (state.pedalPowerBalance != null) {
                cpmmsPacket.setPedalPowerBalance(state.pedalPowerRight, state.pedalPowerBalance);
            }
            // Combined smoothness takes priority over the left and right pair.
            if (state.pedalSmoothnessCombined != null) {
                cpmmsPacket.setPedalSmoothnessCombined(state.pedalSmoothnessCombined.floatValue());
            } else if (state.pedalSmoothnessRight != null && state.pedalSmoothnessLeft != null) {
                cpmmsPacket.setPedalSmoothnessLeftRight(state.pedalSmoothnessLeft.floatValue(), state.pedalSmoothnessRight.floatValue());
            }
            if (state.torqueEffectivenessLeft != null && state.torqueEffectivenessRight != null) {
                cpmmsPacket.setTorqueEffectiveness(state.torqueEffectivenessLeft.floatValue(), state.torqueEffectivenessRight.floatValue());
            }
            if (state.accumulatedTorque != null && state.torqueSource != null) {
                cpmmsPacket.setAccumulatedTorque(state.accumulatedTorque, state.torqueSource);
            }
            if (state.wheelTicks != null && state.wheelRevs != null) {
                cpmmsPacket.setWheelRevs(state.wheelTicks, state.wheelRevs);
            }
            if (state.crankTicks != null && state.crankRevs != null) {
                cpmmsPacket.setCrankRevs(state.crankTicks, state.crankRevs);
            }
            processPacket(cpmmsPacket);
        }
    }

    /**
     * Example: a total of 12.5 becomes 400; intValue drops the fraction, so 12.51 also becomes
     * 400. The crank, wheel and CTF paths all call this, so the last caller sets the source tag.
     */
    private void storeAccumulatedTorque(@NonNull BigDecimal accumulatedTorque, @NonNull BikeTorque.TorqueSource torqueSource) {
        synchronized (state) {
            // store accumulated torque in 1/32Nm units
            state.accumulatedTorque = accumulatedTorque.multiply(new BigDecimal(32)).intValue();
            state.torqueSource = torqueSource;
        }
    }

    // --- Attributes ------------------------------------------------------------------------------

    private final AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver crankTorqueReceiver = new AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver() {

        // Repeated event counts are ignored except while coasting. On a new count, this stores
        // crank torque and advances crankTicks and crankRevs by the change since the previous
        // message, without calling reportPower.
        @Override
        public void onNewRawCrankTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long crankTorqueUpdateEventCount,
                                            long accumulatedCrankTicks, BigDecimal accumulatedCrankPeriod, BigDecimal accumulatedCrankTorque) {

            // A null in either field drops the whole message, including the helper notice at the
            // end.
            if (accumulatedCrankTorque == null) {
                logger.e("onNewRawCrankTorqueData accumulatedCrankTorque null");
                return;
            }
            if (accumulatedCrankPeriod == null) {
                logger.e("onNewRawCrankTorqueData accumulatedCrankPeriod null");
                return;
            }

            logger.v("IRawCrankTorqueDataReceiver", "timestamp", estTimestamp, "eventFlags", eventFlags, "eventCount",
                    crankTorqueUpdateEventCount, "ticks", accumulatedCrankTicks, "period", accumulatedCrankPeriod,
                    "torque", accumulatedCrankTorque);

            synchronized (state) {
                // An unchanged count means the device reported no new crank event.
                if (crankTorqueUpdateEventCount == state.crankEventCount) {
                    // Plugin timestamps are in ms, so 1500 ms since the last event gives 1.5
                    // seconds.
                    double elapsed = ((estTimestamp - state.crankTimestamp) / 1000f);
                    // The coasting step runs only when calculated power is exactly 0 and at least
                    // a second has passed; any other repeated message is ignored.
                    if (state.calculatedPower == 0 && elapsed >= 1.0) {
                        // While coasting the device stops updating period and ticks; advance the crank revs
                        // by the elapsed time so that data keeps flowing.
                        logger.v("IRawCrankTorqueDataReceiver, Coasting, increment the crankRevTicks");

                        state.crankRevs += ANTComponentMapper.toEventTime1024(new BigDecimal(elapsed));

                        // Reset so the next coasting step counts only the time since this one;
                        // advances therefore come at most once per elapsed second.
                        state.crankTimestamp = estTimestamp;
                        reportPower();
                    }
                } else {
                    // Delta of event counts, which can differ from the tick delta computed below.
                    long deltaCrankTicks = crankTorqueUpdateEventCount - state.crankEventCount;

                    state.crankEventCount = crankTorqueUpdateEventCount;
                    state.crankTimestamp = estTimestamp;

                    // Raw crank torque replaces whatever total was stored before and tags it as
                    // crank.
                    storeAccumulatedTorque(accumulatedCrankTorque, BikeTorque.TorqueSource.CRANK);

                    // On the first message, the device's accumulated values are taken as they
                    // stand.
                    if (state.crankTicks == null) {
                        state.crankTicks = (int) accumulatedCrankTicks;
                        state.crankRevs = ANTComponentMapper.toEventTime1024(accumulatedCrankPeriod);
                        state.crankPeriod = accumulatedCrankPeriod;

                    } else {
                        // Time gained since the previous message, measured against the stored
                        // unscaled period.
                        BigDecimal deltaCrankPeriod = accumulatedCrankPeriod.subtract(state.crankPeriod);
                        assert (deltaCrankPeriod != null);

                        // scale the period when ticks and events differ, otherwise period per tick rate will
                        // not equal period per rev rate.

                        BigDecimal deltaCrankPeriodFixed;
                        long deltaCrankTicksAdj = accumulatedCrankTicks - state.crankTicks;
                        // Example: a period delta of 2.0 s over 4 events but only 2 ticks gives
                        // 2.0 / 4 × 2 = 1.0 s added.
                        if (deltaCrankTicksAdj == deltaCrankTicks) {
                            deltaCrankPeriodFixed = deltaCrankPeriod;
                        } else {
                            deltaCrankPeriodFixed = deltaCrankPeriod.divide(new BigDecimal(deltaCrankTicks), MathContext.DECIMAL64)
                                    .multiply(new BigDecimal(deltaCrankTicksAdj), MathContext.DECIMAL64);
                        }
                        assert (deltaCrankPeriodFixed != null);

                        state.crankTicks = (int) accumulatedCrankTicks;
                        // Adds to crankRevs rather than replacing it, so earlier coasting advances
                        // are kept.
                        state.crankRevs += ANTComponentMapper.toEventTime1024(deltaCrankPeriodFixed);
                        state.crankPeriod = accumulatedCrankPeriod; // yes, set to non fixed

                        logger.v("onNewRawCrankTorqueData " +
                                "timeMs=" + TimeInstant.nowMs(), "accumCrankPeriodSec=" + accumulatedCrankPeriod,
                                "crankRevsTicks_1_1024Sec=", state.crankRevs,
                                "deltaCrankPeriodSec=" + deltaCrankPeriod,
                                "deltaCrankPeriodFixedSec=" + deltaCrankPeriodFixed);
                    }
                }
            }

            // Sent for every message that passed the null checks, repeated counts included.
            helper.setCrankPowerMeasurementReceived();
        }
    };

    /**
     * Uses the same scheme as the crank receiver, but with the 2048-based time conversion. It has
     * no coasting step, no reportPower call and no helper notice.
     */
    private final AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver wheelTorqueReceiver = new AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver() {

        @Override
        public void onNewRawWheelTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long wheelTorqueUpdateEventCount,
                                            long accumulatedWheelTicks, BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedWheelTorque) {
            if (accumulatedWheelTorque == null) {
                logger.e("onNewRawWheelTorqueData accumulatedWheelTorque null");
                return;
            }
            if (accumulatedWheelPeriod == null) {
                logger.e("onNewRawWheelTorqueData accumulatedWheelPeriod null");
                return;
            }

            logger.v("IRawWheelTorqueDataReceiver", "timestamp=", estTimestamp, "flags=", eventFlags, "count",
                    wheelTorqueUpdateEventCount, "ticks", accumulatedWheelTicks, "wheelPeriod", accumulatedWheelPeriod,
                    "wheelTorque", accumulatedWheelTorque);

            synchronized (state) {
                // A repeated event count is ignored entirely.
                if (wheelTorqueUpdateEventCount != state.wheelEventCount) {
                    long deltaWheelTicks = wheelTorqueUpdateEventCount - state.wheelEventCount;

                    state.wheelEventCount = wheelTorqueUpdateEventCount;

                    // Tags the stored torque as wheel, replacing any crank total.
                    storeAccumulatedTorque(accumulatedWheelTorque, BikeTorque.TorqueSource.WHEEL);

                    if (state.wheelTicks == null) {
                        state.wheelTicks = accumulatedWheelTicks;
                        state.wheelRevs = ANTComponentMapper.toEventTime2048(accumulatedWheelPeriod);
                        state.wheelPeriod = accumulatedWheelPeriod;
                    } else {
                        BigDecimal deltaWheelPeriod = accumulatedWheelPeriod.subtract(state.wheelPeriod);
                        assert (deltaWheelPeriod != null);

                        // scale the period when ticks and events differ, otherwise period per tick rate will
                        // not equal period per rev rate.

                        BigDecimal deltaWheelPeriodFixed;
                        long deltaWheelTicksAdj = accumulatedWheelTicks - state.wheelTicks;
                        // Applies the same period scaling as the crank path when the tick and
                        // event deltas differ.
                        if (deltaWheelTicksAdj == deltaWheelTicks) {
                            deltaWheelPeriodFixed = deltaWheelPeriod;
                        } else {
                            deltaWheelPeriodFixed = deltaWheelPeriod.divide(new BigDecimal(deltaWheelTicks), MathContext.DECIMAL64)
                                    .multiply(new BigDecimal(deltaWheelTicksAdj), MathContext.DECIMAL64);
                        }
                        assert (deltaWheelPeriodFixed != null);

                        state.wheelTicks = accumulatedWheelTicks;
                        state.wheelRevs += ANTComponentMapper.toEventTime2048(deltaWheelPeriodFixed);
                        state.wheelPeriod = accumulatedWheelPeriod; // yes, set to non fixed
                    }
                }
            }
        }
    };

    /**
     * On a new CTF event count, the crank counters are overwritten rather than accumulated. Every
     * message, repeated or not, goes to the accumulator, which itself ignores an unchanged count.
     */
    private final AntPlusBikePowerPcc.IRawCtfDataReceiver ctfReceiver = new AntPlusBikePowerPcc.IRawCtfDataReceiver() {

        @Override
        public void onNewRawCtfData(long estTimestamp, EnumSet<EventFlag> eventFlags, long ctfUpdateEventCount,
                                    BigDecimal instantaneousSlope, BigDecimal accumulatedTimeStamp,
                                    long accumulatedTorqueTicksStamp) {

            if (accumulatedTimeStamp == null) {
                logger.e("onNewRawCtfData accumulatedTimeStamp null");
                return;
            }

            synchronized (state) {
                if (ctfUpdateEventCount != state.ctfEventCount) {
                    state.ctfEventCount = ctfUpdateEventCount;
                    // The CTF event count is used as the crank tick count.
                    state.crankTicks = (int) ctfUpdateEventCount;
                    // Replaces crankRevs with the converted CTF time stamp, discarding any value
                    // built up by the raw crank path.
                    state.crankRevs = ANTComponentMapper.toEventTime1024(accumulatedTimeStamp);
                }

                // Called while holding state, as TorqueAccumulator requires; the plugin timestamp
                // pairs this message with the calculated torque for the same event.
                accumulator.setRawCtfData(estTimestamp, ctfUpdateEventCount);
            }
        }
    };

    /**
     * Only CTF-derived torque reaches the accumulator; torque from other sources is dropped here,
     * because raw crank and wheel messages store their own totals.
     */
    private final AntPlusBikePowerPcc.ICalculatedTorqueReceiver calculatedTorqueReceiver = new AntPlusBikePowerPcc.ICalculatedTorqueReceiver() {

        @Override
        public void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource,
                                          BigDecimal calculatedTorque) {
            if (dataSource == null) {
                logger.e("onNewCalculatedTorque dataSource null");
                return;
            }
            if (calculatedTorque == null) {
                logger.e("onNewCalculatedTorque calculatedTorque null");
                return;
            }

            logger.v("ICalculatedTorqueReceiver", "timestamp", estTimestamp,
                    "flags", eventFlags, "source", dataSource,
                    "calculatedToque", calculatedTorque);

            switch (dataSource) {
                case CTF_DATA:
                case INITIAL_VALUE_CTF_DATA:
                    // Take the state lock before the data lock, in the same order as the CTF path.
                    synchronized (state) {
                        // An estTimestamp equal to that of the raw CTF message completes the pair.
                        accumulator.setCalculatedTorque(estTimestamp, calculatedTorque);
                    }
                    break;
                case INVALID_CTF_CAL_REQ:
                    logger.d("Calibration required before torque can be calculated");
                    break;
                default:
            }
        }
    };

    /**
     * Records instantaneous power once per new event count without reporting it; pedal balance or
     * calculated power triggers the report.
     */
    private final AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver powerOnlyReceiver = new AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver() {
        @Override
        public void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                                          int instantaneousPower, long accumulatedPower) {
            logger.v("IRawPowerOnlyDataReceiver", "timestamp", estTimestamp, "flags", eventFlags,
                    "eventCount", powerOnlyUpdateEventCount, "power", instantaneousPower,
                    "accumPower", accumulatedPower);

            synchronized (state) {
                if (powerOnlyUpdateEventCount != state.powerOnlyEventCount) {
                    state.powerOnlyEventCount = powerOnlyUpdateEventCount;
                    state.instantaneousPower = instantaneousPower;
                }
            }
        }
    };

    /**
     * Turns a valid cadence into a CrankSpeedPacket for coast or stop, power-only and wheel-torque
     * sources. Any other source, such as crank torque or CTF data, sends nothing.
     */
    private final AntPlusBikePowerPcc.IInstantaneousCadenceReceiver cadenceReceiver = new AntPlusBikePowerPcc.IInstantaneousCadenceReceiver() {
        @Override
        public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                              AntPlusBikePowerPcc.DataSource dataSource, int instantaneousCadence) {
            if (dataSource == null) {
                logger.e("onNewInstantaneousCadence dataSource null");
                return;
            }

            logger.v("IInstantaneousCadenceReceiver", "timestamp", estTimestamp, "flags", eventFlags, "dataSource", dataSource, "cadence",
                    instantaneousCadence);

            boolean processPacket = false;
            // -1 marks an invalid cadence, and nothing is sent.
            if (instantaneousCadence == -1) {
                return; // Invalid
            }

            switch (dataSource) {
                case COAST_OR_STOP_DETECTED:
                    processPacket = true;
                    break;
                case INITIAL_VALUE_POWER_ONLY_DATA:
                case INITIAL_VALUE_WHEEL_TORQUE_DATA:
                    processPacket = true;
                    break;
                case POWER_ONLY_DATA:
                case WHEEL_TORQUE_DATA:
                    processPacket = true;
                    break;
                default:
            }

            if (processPacket) {
                // Stamped with wall-clock time, like reportPower.
                CrankSpeedPacket csPacket = new CrankSpeedPacket(System.currentTimeMillis(), instantaneousCadence);
                processPacket(csPacket);
            }
        }
    };

    /**
     * Stores the balance once per power-only event count, and reports power only while no
     * calculated power exists.
     */
    private final AntPlusBikePowerPcc.IPedalPowerBalanceReceiver pedalBalanceReceiver = new AntPlusBikePowerPcc.IPedalPowerBalanceReceiver() {
        @Override
        public void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                           boolean rightPedalIndicator, int pedalPowerPercentage) {
            logger.v("IPedalPowerBalanceReceiver", "timestamp", estTimestamp, "flags", eventFlags,
                    "rightPedalIndicator", rightPedalIndicator, "pedalPercent", pedalPowerPercentage);

            synchronized (state) {
                // Keyed on the power-only count, so several balance messages within one power-only
                // event produce one update. Until a power-only message arrives both counts are -1,
                // and balance messages are skipped.
                if (state.pedalBalanceEventCount != state.powerOnlyEventCount) {
                    state.pedalBalanceEventCount = state.powerOnlyEventCount;

                    // A negative percentage clears the balance, so reportPower leaves it off.
                    if (pedalPowerPercentage < 0) {
                        state.pedalPowerRight = false;
                        state.pedalPowerBalance = null;
                    } else {
                        state.pedalPowerRight = rightPedalIndicator;
                        // Example: a reported 48 is stored as 52.
                        state.pedalPowerBalance = 100f - pedalPowerPercentage;
                    }

                    if (!state.hasCalculatedPower()) {
                        reportPower();
                    }
                }
            }
        }
    };

    /**
     * Overwrites smoothness on every message with no event-count check; only the form the device
     * currently reports stays non-null.
     */
    private final AntPlusBikePowerPcc.IPedalSmoothnessReceiver pedalSmoothnessReceiver = new AntPlusBikePowerPcc.IPedalSmoothnessReceiver() {
        @Override
        public void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                                         boolean separatePedalSmoothnessSupport, BigDecimal leftOrCombinedPedalSmoothness,
                                         BigDecimal rightPedalSmoothness) {
            logger.v("IPedalSmoothnessReceiver", "timestamp", estTimestamp, "flags", eventFlags, "eventCount",
                    powerOnlyUpdateEventCount, "separateSupport", separatePedalSmoothnessSupport,
                    "leftOrCombined", leftOrCombinedPedalSmoothness, "right", rightPedalSmoothness);

            synchronized (state) {
                if (separatePedalSmoothnessSupport) {
                    state.pedalSmoothnessLeft = leftOrCombinedPedalSmoothness;
                    state.pedalSmoothnessRight = rightPedalSmoothness;
                    state.pedalSmoothnessCombined = null;
                } else {
                    state.pedalSmoothnessLeft = null;
                    state.pedalSmoothnessRight = null;
                    state.pedalSmoothnessCombined = leftOrCombinedPedalSmoothness;
                }
            }
        }
    };

    /**
     * Overwrites both values on every message; a null value is stored as is and makes reportPower
     * skip the field.
     */
    private final AntPlusBikePowerPcc.ITorqueEffectivenessReceiver torqueEffectivenessReceiver = new AntPlusBikePowerPcc.ITorqueEffectivenessReceiver() {

        @Override
        public void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                                             BigDecimal leftTorqueEffectiveness, BigDecimal rightTorqueEffectiveness) {
            logger.v("ITorqueEffectivenessReceiver", "timestamp", estTimestamp, "flags", eventFlags, "eventCount",
                    powerOnlyUpdateEventCount, "left", leftTorqueEffectiveness, "right", rightTorqueEffectiveness);

            synchronized (state) {
                state.torqueEffectivenessLeft = leftTorqueEffectiveness;
                state.torqueEffectivenessRight = rightTorqueEffectiveness;
            }
        }
    };


    /**
     * All CTF, crank-torque and wheel-torque sources share one path: the value is truncated,
     * negatives are rejected, and the rest are stored and reported. INVALID_CTF_CAL_REQ and other
     * sources report nothing.
     */
    private final AntPlusBikePowerPcc.ICalculatedPowerReceiver calculatedPowerReceiver = new AntPlusBikePowerPcc.ICalculatedPowerReceiver() {
        @Override
        public void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource,
                                         BigDecimal calculatedPower) {
            if (dataSource == null) {
                logger.e("onNewCalculatedPower dataSource null");
                return;
            }
            if (calculatedPower == null) {
                logger.e("onNewCalculatedPower calculatedPower null");
                return;
            }

            logger.v("ICalculatedPowerReceiver", "timestamp", estTimestamp, "flags", eventFlags,
                    "dataSource", dataSource, "power", calculatedPower);

            switch (dataSource) {
                case INVALID_CTF_CAL_REQ:
                    logger.d("Calibration required before power can be calculated");
                    break;

                case CTF_DATA:
                case INITIAL_VALUE_CTF_DATA:
                    // falling through

                case INITIAL_VALUE_CRANK_TORQUE_DATA:
                case CRANK_TORQUE_DATA:
                    // falling through

                case INITIAL_VALUE_WHEEL_TORQUE_DATA:
                case WHEEL_TORQUE_DATA:

                    // intValue truncates toward zero, so 250.7 becomes 250.
                    int power = calculatedPower.intValue();
                    if (power < 0) {
                        logger.d("Invalid calculated power (" + calculatedPower + ")");
                        break;
                    }

                    synchronized (state) {
                        state.calculatedPower = power;
                    }
                    // Called outside the state block; reportPower takes the lock itself.
                    reportPower();
                    break;
                default:
            }
        }
    };

    // --- Public Methods --------------------------------------------------------------------------

    public AntPowerDevice(@NonNull Context context, @NonNull ANTSensorConnectionParams connectionParams,
                          @NonNull BaseDevice.Observer observer) {
        // The superclass constructor runs first; logger and helper are assigned afterward, so both
        // are still null while it runs.
        super(context, connectionParams, observer);

        int deviceNumber = connectionParams.getDeviceNumber();
        // The device number goes into both the log tag and the helper.
        logger = new Logger("ANTDevicePower:" + deviceNumber);
        helper = new CPMCPA_Helper2(deviceNumber, getHelperObserver());
    }

    @Override
    @NonNull
    protected Logger L() {
        return logger;
    }

    @Override
    public void init() {
        super.init();

        // Both new helpers share the helper observer, and all three helpers are registered after
        // super.init, the constructor-built one last.
        CPMM_Helper cpmmHelper = new CPMM_Helper(getHelperObserver());
        CrankSpeedHelper csHelper = new CrankSpeedHelper(getHelperObserver());

        registerHelper(cpmmHelper);
        registerHelper(csHelper);
        registerHelper(helper);
    }

    /**
     * The proximity threshold is read from settings on each request. The result arrives in
     * pccAccessReceiver, and state changes arrive in the inherited mDeviceStateChangeReceiver.
     */
    @Override
    protected void requestAccess(@NonNull Context context) {
        int searchProximityThreshold = ANTSettings.getSearchProximityThreshold(context);
        logger.d(">> PCC requestAccess AntPlusBikePowerPcc");
        AntPlusBikePowerPcc.requestAccess(context, getDeviceNumber(), searchProximityThreshold, pccAccessReceiver, mDeviceStateChangeReceiver);
    }
}
