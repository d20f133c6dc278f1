/*
 * Connects to an ANT+ bike power meter through the plugin's AntPlusBikePowerPcc and turns its raw
 * and calculated events into power and cadence packets. Once access is granted, one receiver per
 * event type writes into a shared BikePowerState, and every access to it locks that object; event
 * counts are used to drop repeated events. A power packet carrying power, pedal balance,
 * accumulated torque and wheel and crank revolutions is built from that state only when pedal
 * balance or CTF-calculated power arrives, while raw power-only data just updates the stored
 * value. For crank torque frequency sensors, TorqueAccumulator pairs raw CTF data with calculated
 * torque to build a running torque sum. Cadence goes out on its own as a CrankSpeedPacket.
 */
package com.ralrevio.connector.conn.devices.antplus.sensor;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.conn.characteristics.CPMCPA_Helper;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CrankSpeedHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.conn.stacks.ant.AntSettings;
import com.ralrevio.connector.packets.CPMMS_Packet;
import com.ralrevio.connector.packets.CrankSpeedPacket;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * ANT+ bike power sensor.
 * <p>
 * Torque notifications are not delivered separately - but rather incorporated
 * as accumulated torque in the power packets.
 */
public class AntPlusBikePowerSensor extends AntPlusSensor {

    /**
     * Registers the measurement, crank speed and power helpers with the base class. The power
     * helper is also kept in a field so that the plugin handle can be handed to it whenever access
     * changes.
     */
    public AntPlusBikePowerSensor(Context context, ANTSensorConnectionParams params, GenericDevice.Observer observer) {
        super(context, params, observer);
        registerHelper(new CPMM_Helper(getHelperObserver()));
        registerHelper(new CrankSpeedHelper(getHelperObserver()));
        powerHelper = new CPMCPA_Helper(getHelperObserver());
        registerHelper(powerHelper);
    }

    @Override
    protected void requestAccess(Context context) {
        // Clears the helper's plugin handle before a new request, so it does not keep using the
        // previous connection until accessReceiver supplies the new result.
        powerHelper.setAntPlusBikePowerPcc(null);
        AntPlusBikePowerPcc.requestAccess(context, getDeviceNumber(), AntSettings.getSearchProximityThreshold(context),
                accessReceiver, getDeviceStateChangeReceiver());
    }

    /**
     * Looks up the handle held by the base class by its class and casts it to the bike power type.
     */
    public AntPlusBikePowerPcc getAntPlusApi() {
        return (AntPlusBikePowerPcc) getAntPlusApi(AntPlusBikePowerPcc.class);
    }
    
    private final CPMCPA_Helper powerHelper;
    private final Handler handler = new Handler();
    
    /**
     * Handles the plugin's answer to requestAccess. The base class sees the result first, then the
     * power helper gets the handle, which is null when access failed. Only a non-null handle is
     * subscribed to the eight event streams below.
     */
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> accessReceiver = 
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {
        @Override
        public void onResultReceived(AntPlusBikePowerPcc result,
                RequestAccessResult resultCode, DeviceState initialDeviceState) {
            onConnectionResultReceived(result, resultCode, initialDeviceState);
            powerHelper.setAntPlusBikePowerPcc(result);
            if (null != result) {
                L.d("Subscribing for Raw Crank Torque Data Event");
                result.subscribeRawCrankTorqueDataEvent(crankTorqueReceiver);
                
                L.d("Subscribing for Raw Wheel Torque Data Event");
                result.subscribeRawWheelTorqueDataEvent(wheelTorqueReceiver);
                
                L.d("Subscribing for Raw Crank Torque Frequency (CTF) Data Event");
                result.subscribeRawCtfDataEvent(ctfReceiver);
                
                L.d("Subscribing for Raw Power Only Data Event");
                result.subscribeRawPowerOnlyDataEvent(powerOnlyReceiver);
                
                L.d("Subscribing for Pedal Power Balance Event");
                result.subscribePedalPowerBalanceEvent(pedalBalanceReceiver);
                
                L.d("Subscribing for Calculated Power Event");
                result.subscribeCalculatedPowerEvent(calculatedPowerReceiver);
                
                L.d("Subscribing for Calculated Torque Event");
                result.subscribeCalculatedTorqueEvent(calculatedTorqueReceiver);
                
                L.d("Subscribing for Instantaneous Cadence Event");
                result.subscribeInstantaneousCadenceEvent(cadenceReceiver);
            }
        }
    };

    /**
     * Holds the latest values from all the receivers, which sendPowerPacket reads together. Event
     * counts start at -1 so that the first event with any real count is taken. Null fields mean no
     * data has arrived yet, and they are left out of the packet.
     */
    private class BikePowerState {
        long crankTorqueEventCount = -1, wheelTorqueEventCount = -1,
                ctfEventCount = -1, pedalBalanceEventCount = -1,
                powerOnlyEventCount = -1;
        int instantaneousPower = -1;
        boolean rightPedalIndicator = false;
        Float pedalPowerPercentage = null;
        Integer accumulatedTorque = null;
        BikeTorque.TorqueSource torqueSource = BikeTorque.TorqueSource.UNKNOWN;
        Long wheelRevolutions = null;
        Integer wheelPeriod = null;
        Integer crankRevolutions = null;
        Integer crankPeriod = null;
    };
    private final BikePowerState powerState = new BikePowerState();

    /**
     * Scales the torque by 32 and truncates the result, so 12.51 becomes 400.32 and is stored as
     * 400. The source is stored alongside it so the packet can report which path the value came
     * from. The method takes the powerState lock itself; Java monitors are reentrant, so callers
     * that already hold that lock do not block.
     */
    private void storeAccumulatedTorque(BigDecimal rawAccumulatedTorque, BikeTorque.TorqueSource source){
        synchronized (powerState) {
            // Stored in 1/32 Nm units
            powerState.accumulatedTorque = rawAccumulatedTorque.multiply(new BigDecimal(32)).intValue();
            powerState.torqueSource = source;
        }
    }
    
    /**
     * Crank torque events act only when the update event count changes. They then record the
     * torque with source CRANK, along with the crank revolution count and period. The long
     * revolution count is cast to int, so values above Integer.MAX_VALUE wrap.
     */
    private final AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver crankTorqueReceiver =
            new AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver() {

        @Override
        public void onNewRawCrankTorqueData(long estTimestamp,
                EnumSet<EventFlag> eventFlags, long ccsUpdateEventCount,
                long accumulatedRotations, BigDecimal accumulatedRotationPeriod,
                BigDecimal accumulatedNominalTorque) {
             
            synchronized (powerState) {
                if (ccsUpdateEventCount != powerState.crankTorqueEventCount) {
                    powerState.crankTorqueEventCount = ccsUpdateEventCount;
                
                    storeAccumulatedTorque(accumulatedNominalTorque, BikeTorque.TorqueSource.CRANK);
                
                    powerState.crankRevolutions = (int) accumulatedRotations;
                    // The crank period is converted with timestamp1024FromSeconds, while the wheel
                    // path uses timestamp2048FromSeconds.
                    powerState.crankPeriod = timestamp1024FromSeconds(accumulatedRotationPeriod);
                }
            }
        }
        
    };

    /**
     * Wheel torque events follow the crank path but store the torque with source WHEEL and keep
     * the full long revolution count. Both paths write the same accumulatedTorque field, so the
     * packet carries whichever torque arrived last.
     */
    private final AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver wheelTorqueReceiver =
            new AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver() {

        @Override
        public void onNewRawWheelTorqueData(long estTimestamp,
                EnumSet<EventFlag> eventFlags, long swUpdateEventCount,
                long accumulatedRotations, BigDecimal accumulatedRotationPeriod,
                BigDecimal accumulatedTorque) {
             
            synchronized (powerState) {
                if (swUpdateEventCount != powerState.wheelTorqueEventCount) {
                    powerState.wheelTorqueEventCount = swUpdateEventCount;
                
                    storeAccumulatedTorque(accumulatedTorque, BikeTorque.TorqueSource.WHEEL);
                
                    powerState.wheelRevolutions = accumulatedRotations;
                    powerState.wheelPeriod = timestamp2048FromSeconds(accumulatedRotationPeriod);
                }
            }
        }
        
    };

    /**
     * Builds a running torque sum for crank torque frequency sensors, which report a per-event
     * calculated torque rather than an accumulated one. It locks its own state object, separate
     * from powerState. Every caller takes powerState first, and storeAccumulatedTorque takes it
     * again inside, so the lock order is always powerState then state.
     */
    private class TorqueAccumulator {

        /**
         * lastEventCount is the rawCtfCount last folded into the sum, and stays -1 until the first
         * update. lastCtfCount is the event count from the most recent setter call and is used to
         * pair the two inputs.
         */
        private class TorqueState {
            BigDecimal accumulatedTorque = BigDecimal.ZERO;
            long rawCtfCount, lastEventCount = -1, lastCtfCount = -1;
            BigDecimal calculatedTorque = BigDecimal.ZERO;
        }

        private final TorqueState state = new TorqueState();

        /**
         * Adds the latest calculated torque once for each step of the raw count since the last
         * update. With lastEventCount 10, rawCtfCount 13 and calculatedTorque 2.5, the sum grows
         * by 7.5 and lastEventCount becomes 13. The first call only seeds the sum with the current
         * torque. Nothing happens when the raw count has not moved, so a repeated pair cannot add
         * torque twice.
         */
        private void updateAccumulatedTorque() {
            synchronized (state) {
                if ((null != state.calculatedTorque) &&
                        (state.lastEventCount != state.rawCtfCount)) {
                    if (-1 == state.lastEventCount) {
                        state.lastEventCount = state.rawCtfCount;
                        state.accumulatedTorque = state.calculatedTorque;
                    } else {
                        long eventDelta = state.rawCtfCount - state.lastEventCount;
                        state.lastEventCount = state.rawCtfCount;
                        state.accumulatedTorque = state.accumulatedTorque.add(
                                state.calculatedTorque.multiply(new BigDecimal(eventDelta)));

                        L.v("TorqueAccumulator.updateAccumulatedTorque: Using " + state.calculatedTorque +
                                " for " + eventDelta + " events.");
                    }
                    // Runs after both the seeding branch and the adding branch.
                    createCrankTorquePacket(state.accumulatedTorque);
                }
            }
        }

        /**
         * Stores the sum into powerState as CRANK torque. No packet is sent here; the value goes
         * out with the next power packet.
         */
        private void createCrankTorquePacket(BigDecimal rawAccumulatedTorque) {
            L.v("TorqueAccumulator.createCrankTorquePacket: " + rawAccumulatedTorque);
            storeAccumulatedTorque(rawAccumulatedTorque, BikeTorque.TorqueSource.CRANK);
        }

        /**
         * Records the raw count and runs an update only when eventCount equals the count left by
         * the previous call of either setter. For example, setCalculatedTorque(500, 2.5) stores
         * 500 as lastCtfCount, and then setRawCtfData(500, 13) matches it and updates. On a
         * mismatch, the count is kept for the next call to match.
         */
        void setRawCtfData(long eventCount, long rawCtfCount) {
            synchronized (state) {
                L.v("TorqueAccumulator.setRawCtfData: " + eventCount + ":" + rawCtfCount);
                state.rawCtfCount = rawCtfCount;
                // Only update the accumulated torque if the event count matches too
                if (eventCount == state.lastCtfCount) {
                    updateAccumulatedTorque();
                } else {
                    state.lastCtfCount = eventCount;
                }
            }
        }

        /**
         * Works like setRawCtfData but for the torque value, so whichever of the pair arrives
         * second triggers the update. Callers pass the event timestamp as eventCount.
         */
        void setCalculatedTorque(long eventCount, BigDecimal calculatedTorque) {
            synchronized (state) {
                L.v("TorqueAccumulator.setCalculatedTorque: " + eventCount + ":" + calculatedTorque);
                state.calculatedTorque = calculatedTorque;
                // Only update the accumulated torque if the event count matches too
                if (eventCount == state.lastCtfCount) {
                    updateAccumulatedTorque();
                } else {
                    state.lastCtfCount = eventCount;
                }
            }
        }
    }

    private final TorqueAccumulator torqueAccumulator = new TorqueAccumulator();
    
    /**
     * On a new update count, CTF events replace any crank torque values with this event's count
     * and period. The count is handed to the accumulator on every call, even a repeated one, so it
     * can still pair with calculated torque.
     */
    private final AntPlusBikePowerPcc.IRawCtfDataReceiver ctfReceiver =
            new AntPlusBikePowerPcc.IRawCtfDataReceiver() {

        @Override
        public void onNewRawCtfData(long estTimestamp,
                EnumSet<EventFlag> eventFlags, long ctsUpdateEventCount,
                BigDecimal slopeOfLineOfBestFit, BigDecimal crankPeriod,
                long accumulatedTorque) {
             
            synchronized (powerState) {
                if (ctsUpdateEventCount != powerState.ctfEventCount) {
                    powerState.ctfEventCount = ctsUpdateEventCount;
                
                    // The CTF event count is used as the crank revolution count
                    powerState.crankRevolutions = (int) ctsUpdateEventCount;
                
                    powerState.crankPeriod = timestamp1024FromSeconds(crankPeriod);
                }

                // Passes estTimestamp as the pairing count and the update event count as the raw
                // count, which sets how many torque steps are added.
                torqueAccumulator.setRawCtfData(estTimestamp, ctsUpdateEventCount);
            }
        }
        
    };

    /**
     * Only calculated torque derived from CTF data feeds the accumulator. A calibration-required
     * source is logged, and every other source leaves powerState and the accumulator unchanged.
     */
    private final AntPlusBikePowerPcc.ICalculatedTorqueReceiver calculatedTorqueReceiver =
            new AntPlusBikePowerPcc.ICalculatedTorqueReceiver() {

        @Override
        public void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags,
                AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedTorque) {
            switch (dataSource) {
                case CTF_DATA:
                case INITIAL_VALUE_CTF_DATA:
                    // powerState before the accumulator's lock, in the order the CTF path takes them
                    synchronized (powerState) {
                        torqueAccumulator.setCalculatedTorque(estTimestamp, calculatedTorque);
                    }
                    break;
                case INVALID_CTF_CAL_REQ:
                    L.d("Calibration required before torque can be calculated");
                    break;
                default:
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            if (null != getAntPlusApi()) {

                            }
                        }
                    });
                    return;
            }
        }
        
    };
    
    /**
     * Power-only events only store the instantaneous power and the new event count. No packet is
     * sent here; the value goes out with the next pedal balance or calculated power event.
     */
    private final AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver powerOnlyReceiver =
            new AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver() {

        @Override
        public void onNewRawPowerOnlyData(long estTimestamp,
                EnumSet<EventFlag> eventFlags, long powerEventCount,
                int instantaneousPower, long accumulatedPower) {
             
            synchronized (powerState) {
                // Only take the power value when the power-only event count changes
                if (powerEventCount != powerState.powerOnlyEventCount) {
                    powerState.powerOnlyEventCount = powerEventCount;
                
                    powerState.instantaneousPower = instantaneousPower;
                }
            }
        }
        
    };
    
    /**
     * Cadence from the five listed sources is sent at once as its own CrankSpeedPacket, stamped
     * with the wall clock. Cadence from every other source is dropped.
     */
    private final AntPlusBikePowerPcc.IInstantaneousCadenceReceiver cadenceReceiver =
            new AntPlusBikePowerPcc.IInstantaneousCadenceReceiver() {

        @Override
        public void onNewInstantaneousCadence(long estTimestamp,
                EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource,
                int instantaneousCadence) {
            boolean process;
            switch (dataSource) {
                case POWER_ONLY_DATA:
                case WHEEL_TORQUE_DATA:
                case INITIAL_VALUE_POWER_ONLY_DATA:
                case INITIAL_VALUE_WHEEL_TORQUE_DATA:
                case COAST_OR_STOP_DETECTED:
                    process = true;
                    break;
                default:
                    process = false;
            }
            if (process) {
                CrankSpeedPacket packet = new CrankSpeedPacket(System.currentTimeMillis(), instantaneousCadence);
                processPacket(packet);
            }
        }
        
    };

    /**
     * Balance is taken at most once per power-only event because the gate compares against
     * powerOnlyEventCount. Before the first power-only event both counts are -1, so no balance is
     * stored or sent.
     */
    private final AntPlusBikePowerPcc.IPedalPowerBalanceReceiver pedalBalanceReceiver = 
            new AntPlusBikePowerPcc.IPedalPowerBalanceReceiver() {

        @Override
        public void onNewPedalPowerBalance(long estTimestamp,
                EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator,
                int powerContributionPercent) {
             
            synchronized (powerState) {
                // Use the power-only event count so balance is sent once per power update
                if (powerState.pedalBalanceEventCount != powerState.powerOnlyEventCount) {
                    powerState.pedalBalanceEventCount = powerState.powerOnlyEventCount;
                    
                    // A negative percentage clears the balance, so the packet omits it. Otherwise
                    // the stored value is 100 minus the reported contribution, so 40 becomes 60,
                    // kept with the reported pedal indicator.
                    if (powerContributionPercent < 0) {
                        powerState.rightPedalIndicator = false;
                        powerState.pedalPowerPercentage = null;
                    } else {
                        powerState.rightPedalIndicator = rightPedalIndicator;
                        powerState.pedalPowerPercentage = 100f - powerContributionPercent;
                    }
                
                    // Each accepted balance event sends a full power packet.
                    sendPowerPacket();
                }
            }
        }
        
    };

    /**
     * Builds one CPMMS_Packet from the current powerState under its lock. Balance, torque, wheel
     * and crank data are added only where a value has been stored, and the packet is handed to
     * processPacket while the lock is still held. Power stays -1 until a power value arrives.
     */
    private void sendPowerPacket() {
        synchronized (powerState) {
            CPMMS_Packet packet = new CPMMS_Packet(System.currentTimeMillis(), powerState.instantaneousPower);
            if (null != powerState.pedalPowerPercentage){
                packet.setPedalPowerBalance(powerState.rightPedalIndicator, powerState.pedalPowerPercentage);
            }
            if (null != powerState.accumulatedTorque) {
                packet.setAccumulatedTorque(powerState.accumulatedTorque, powerState.torqueSource);
            }
            // wheelPeriod is always set together with wheelRevolutions, so a non-null count means
            // a period is present; the same holds for the crank values.
            if (null != powerState.wheelRevolutions) {
                packet.setWheelRevs(powerState.wheelRevolutions, powerState.wheelPeriod);
            }
            if (null != powerState.crankRevolutions) {
                packet.setCrankRevs(powerState.crankRevolutions, powerState.crankPeriod);
            }
            processPacket(packet);
        }
    }

    /**
     * CTF-derived calculated power becomes the stored power and triggers a power packet at once.
     * intValue truncates, so 249.9 is sent as 249, and negative values are logged and skipped. A
     * calibration-required source is logged, and other sources leave powerState unchanged.
     */
    private final AntPlusBikePowerPcc.ICalculatedPowerReceiver calculatedPowerReceiver =
            new AntPlusBikePowerPcc.ICalculatedPowerReceiver() {

        @Override
        public void onNewCalculatedPower(long estTimestamp,
                EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource,
                BigDecimal calculatedPower) {
            
            switch (dataSource) {
                case CTF_DATA:
                case INITIAL_VALUE_CTF_DATA:
                    {
                        int power = calculatedPower.intValue();
                        if (power < 0) {
                            L.d("Invalid calculated power (" + calculatedPower + ")");
                        } else {
                            synchronized (powerState) {
                                powerState.instantaneousPower = power;
                                sendPowerPacket();
                            }
                        }
                    }
                    break;
                case INVALID_CTF_CAL_REQ:
                    L.d("Calibration required before power can be calculated");
                    break;
                default:
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            if (null != getAntPlusApi()) {
                            }
                        }
                    });
            }
        }
        
    };
}
