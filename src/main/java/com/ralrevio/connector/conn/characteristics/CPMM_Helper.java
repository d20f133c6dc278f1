/*
 * Turns each incoming CPMM_Packet into snapshots for bike power, torque, pedal power balance and
 * contribution, pedal smoothness, torque effectiveness, dead spot angles, accumulated energy and
 * extreme magnitudes, and passes them to registered listeners. processPacket lets the superclass
 * handle the packet first. Then, holding the single MustLock monitor, it runs a fixed chain of
 * inner processors: TimeProcessor yields an accumulated period, TorqueProcessor derives torque and
 * power from accumulated torque and revolution counts, and PowerProcessor turns power into
 * accumulated work. The remaining processors only read their own optional packet fields. Each
 * processor keeps its latest immutable Data object, which the getters return, and its own
 * copy-on-write listener set, which the addListener and removeListener overloads edit. Listener
 * callbacks are posted to mCallbackHandler, so they run later on that handler and not inside the
 * lock.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.Force;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeDeadSpotAngles;
import com.ralrevio.connector.capabilities.BikeEnergy;
import com.ralrevio.connector.capabilities.BikeExtremeMagnitudes;
import com.ralrevio.connector.capabilities.BikePedalPowerBalance;
import com.ralrevio.connector.capabilities.BikePedalPowerContribution;
import com.ralrevio.connector.capabilities.BikePedalSmoothness;
import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.capabilities.BikeTorqueEffectiveness;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.util.CodedTimeAccumulator;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds all mutable state in the MustLock instance ML. Every public entry point synchronizes on
 * ML, so packet processing, listener changes and reads of the latest data never interleave.
 */
public class CPMM_Helper extends CrankWheelRevsHelper implements BikeTorque, BikePower, BikePedalPowerContribution, BikePedalPowerBalance, BikeDeadSpotAngles, BikeEnergy, BikeExtremeMagnitudes, BikePedalSmoothness, BikeTorqueEffectiveness {
     
    /**
     * Class-wide logger used by processors that do not declare their own. TorqueProcessor and
     * TimeProcessor shadow it with a field of the same name, so their messages carry their own
     * tag.
     */
    @NonNull
    private static final Logger L = new Logger("CPMM_Helper");
     
    /**
     * Records which input TimeProcessor used for the accumulated period of the last packet: wheel
     * tick time, crank tick time, or elapsed packet time.
     */
    private enum TimeSource {
        WHEEL,
        CRANK,
        SYSTEM
    }
     
    /**
     * Immutable snapshot built by DeadSpotProcessor. An angle is null when the packet did not
     * carry it, but DeadSpotProcessor never builds one with both angles null.
     */
    private static class BikeDeadSpotAnglesData extends CapabilityData implements BikeDeadSpotAngles.Data {
     
        @Nullable
        private final Angle topDeadSpotAngle;
         
        @Nullable
        private final Angle bottomDeadSpotAngle;
         
        public BikeDeadSpotAnglesData(long timeMs, @Nullable Angle topDeadSpotAngle, @Nullable Angle bottomDeadSpotAngle) {
            super(timeMs);
            this.topDeadSpotAngle = topDeadSpotAngle;
            this.bottomDeadSpotAngle = bottomDeadSpotAngle;
        }
         
        @Override
        @Nullable
        public Angle getBottomDeadSpotAngle() {
            return bottomDeadSpotAngle;
        }
         
        @Override
        @Nullable
        public Angle getTopDeadSpotAngle() {
            return topDeadSpotAngle;
        }
        
        @Override
        public String toString() {
            return "BikeDeadSpotAnglesData [topDeadSpotAngle=" + topDeadSpotAngle + 
                    ", bottomDeadSpotAngle=" + bottomDeadSpotAngle + "]";
        }
    }
    
    /**
     * Immutable snapshot built by EnergyProcessor, pairing the accumulated energy with the period
     * over which its accumulator has been collecting.
     */
    private static class BikeEnergyData extends CapabilityData implements BikeEnergy.Data {
     
        @NonNull
        private final Energy accumulatedEnergy;
         
        @NonNull
        private final TimePeriod accumulatedEnergyPeriod;
         
        public BikeEnergyData(long timeMs, @NonNull Energy accumulatedEnergy, 
                @NonNull TimePeriod accumulatedEnergyPeriod) {
            super(timeMs);
            this.accumulatedEnergy = accumulatedEnergy;
            this.accumulatedEnergyPeriod = accumulatedEnergyPeriod;
        }
         
        @Override
        @NonNull
        public Energy getAccumulatedEnergy() {
            return accumulatedEnergy;
        }
         
        @Override
        @NonNull
        public TimePeriod getAccumulatedEnergyPeriod() {
            return accumulatedEnergyPeriod;
        }
        
        @Override
        public String toString() {
            return "BikeEnergy.Data [accumulatedEnergy=" + accumulatedEnergy + "]";
        }
    }
    
    /**
     * Immutable snapshot built by MagnitudeProcessor. The values come in max/min pairs for angle,
     * force and torque. Both members of a pair are null together when the packet lacked that
     * group, and at least one pair is always set.
     */
    private static class BikeExtremeMagnitudesData extends CapabilityData implements BikeExtremeMagnitudes.Data {
     
        @Nullable
        private final Angle extremeAngleMagnitudeMax;
        
        @Nullable
        private final Angle extremeAngleMagnitudeMin;
        
        @Nullable
        private final Force extremeForceMagnitudeMax;
        
        @Nullable
        private final Force extremeForceMagnitudeMin;
        
        @Nullable
        private final Torque extremeTorqueMagnitudeMax;
        
        @Nullable
        private final Torque extremeTorqueMagnitudeMin;
         
        public BikeExtremeMagnitudesData(
                long timeMs, 
                @Nullable Angle extremeAngleMagnitudeMax, 
                @Nullable Angle extremeAngleMagnitudeMin, 
                @Nullable Force extremeForceMagnitudeMax,
                @Nullable Force extremeForceMagnitudeMin, 
                @Nullable Torque extremeTorqueMagnitudeMax, 
                @Nullable Torque extremeTorqueMagnitudeMin) {
            super(timeMs);
            this.extremeAngleMagnitudeMax = extremeAngleMagnitudeMax;
            this.extremeAngleMagnitudeMin = extremeAngleMagnitudeMin;
            this.extremeForceMagnitudeMax = extremeForceMagnitudeMax;
            this.extremeForceMagnitudeMin = extremeForceMagnitudeMin;
            this.extremeTorqueMagnitudeMax = extremeTorqueMagnitudeMax;
            this.extremeTorqueMagnitudeMin = extremeTorqueMagnitudeMin;
        }
         
        @Override
        @Nullable
        public Angle getExtremeAngleMagnitudeMax() {
            return extremeAngleMagnitudeMax;
        }
         
        @Override
        @Nullable
        public Angle getExtremeAngleMagnitudeMin() {
            return extremeAngleMagnitudeMin;
        }
         
        @Override
        @Nullable
        public Force getExtremeForceMagnitudeMax() {
            return extremeForceMagnitudeMax;
        }
         
        @Override
        @Nullable
        public Force getExtremeForceMagnitudeMin() {
            return extremeForceMagnitudeMin;
        }
        
        @Override
        @Nullable
        public Torque getExtremeTorqueMagnitudeMax() {
            return extremeTorqueMagnitudeMax;
        }

        @Override
        @Nullable
        public Torque getExtremeTorqueMagnitudeMin() {
            return extremeTorqueMagnitudeMin;
        }
        
        @Override
        public String toString() {
            return "Data [extremeAngleMagnitudeMax=" + extremeAngleMagnitudeMax
                    + ", extremeAngleMagnitudeMin=" + extremeAngleMagnitudeMin
                    + ", extremeForceMagnitudeMax=" + extremeForceMagnitudeMax
                    + ", extremeForceMagnitudeMin=" + extremeForceMagnitudeMin + ","
                    + " extremeTorqueMagnitudeMax=" + extremeTorqueMagnitudeMax 
                    + ", extremeTorqueMagnitudeMin="+ extremeTorqueMagnitudeMin + "]";
        }
    }
     
    /**
     * Adds a left/right split on top of the balance data. It reuses the balance percent as the
     * left share and computes watts on each call from the total power, so it stores nothing extra.
     */
    private static class BikePedalPowerContributionData extends BikePedalPowerBalanceData implements BikePedalPowerContribution.Data {
         
        public BikePedalPowerContributionData(
                long timeMs, 
                double powerWatts, 
                double accumWorkJoules, 
                long accumPeriodMs,
                float leftPedalPowerBalancePercent) {
            super(timeMs, 
                  powerWatts, 
                  accumWorkJoules, 
                  accumPeriodMs, 
                  leftPedalPowerBalancePercent);
        }
         
        @Override
        @NonNull
        public Power getLeftPedalPowerContribution() {
            // With 200 W total and a balance of 52 %, this gives 200 * 52 / 100 = 104 W for the
            // left pedal.
            return Power.fromWatts(getPowerWatts() * getPedalPowerBalancePercent() / 100.0);
        }
        
        @Override
        public float getLeftPedalPowerContributionPercent() {
            return getPedalPowerBalancePercent();
        }

        @Override
        @NonNull
        public Power getRightPedalPowerContribution() {
            // Takes the complement of the left share. With the same 200 W and 52 %, the right
            // pedal gets 200 * 48 / 100 = 96 W, and the two sides always add back to the total
            // power.
            return Power.fromWatts(getPowerWatts() * (100.0 - getPedalPowerBalancePercent()) / 100.0);
        }

        @Override
        public float getRightPedalPowerContributionPercent() {
            // Float arithmetic, so 52 % gives 48 %. The left and right percentages always sum to
            // 100.
            return 100 - getPedalPowerBalancePercent();
        }
        
        @Override
        public String toString() {
            return "BikePedalPowerContributionData " + 
                    "[left=" + getLeftPedalPowerContribution() + " " + getLeftPedalPowerContributionPercent() + "%"+ 
                    " right=" + getRightPedalPowerContribution() + " " + getRightPedalPowerContributionPercent() + "%"+ 
                    " " + getPowerWatts() + "W" + 
                    " " + getTimeMs() + "]";
        }
    }
    
    /**
     * Immutable snapshot of the left and right torque effectiveness percentages, copied from the
     * packet as they are.
     */
    private static class BikeTorqueEffectivenessData extends CapabilityData implements BikeTorqueEffectiveness.Data {
        
        private final float leftPercent, rightPercent;

        private BikeTorqueEffectivenessData(long timeMs, float leftPercent, float rightPercent) {
            super(timeMs);
            this.leftPercent = leftPercent;
            this.rightPercent = rightPercent;
        }
        
        @Override
        public float getTorqueEffectivenessLeftPercent() {
            return leftPercent;
        }

        @Override
        public float getTorqueEffectivenessRightPercent() {
            return rightPercent;
        }

        @Override
        public String toString() {
            return "BikeTorqueEffectivenessData [ left=" + leftPercent + "%" + 
                    " right=" + rightPercent + "%]";
        }   
    }
    
    /**
     * Immutable snapshot that carries either one combined smoothness value or separate left and
     * right values. isCombinedSystem tells the reader which of the two sets is meaningful.
     */
    private static class BikePedalSmoothnessData extends CapabilityData implements BikePedalSmoothness.Data {
         
        private final boolean isCombinedSystem;
        
        private final float smoothnessCombinedPercent; // >= 0 if isCombinedSystem
        
        /**
         * PedalSmoothnessProcessor fills the set that does not apply with -1, so a negative value
         * marks a field that is not in use.
         */
        private final float smoothnessLeftPercent, smoothnessRightPercent; // >= 0 if !isCombinedSystem
        
        public BikePedalSmoothnessData(long timeMs, boolean isCombinedSystem, 
                float smoothnessCombinedPercent, float smoothnessLeftPercent, float smoothnessRightPercent) {
            super(timeMs);
            this.isCombinedSystem = isCombinedSystem;
            this.smoothnessCombinedPercent = smoothnessCombinedPercent;
            this.smoothnessLeftPercent = smoothnessLeftPercent;
            this.smoothnessRightPercent = smoothnessRightPercent;
        }
        
        @Override
        public float getPedalSmoothnessCombinedPercent() {
            return smoothnessCombinedPercent;
        }

        @Override
        public float getPedalSmoothnessLeftPercent() {
            return smoothnessLeftPercent;
        }

        @Override
        public float getPedalSmoothnessRightPercent() {
            return smoothnessRightPercent;
        }

        @Override
        public boolean isCombinedSystem() {
            return isCombinedSystem;
        }
        
        @Override
        public String toString() {
            return "BikePedalSmoothnessData [isCombined=" + isCombinedSystem + 
                    " combined=" + smoothnessCombinedPercent + "%" +
                    " left=" + smoothnessLeftPercent + "%" +
                    " right=" + smoothnessRightPercent + "%]";
        }
    }
 
    /**
     * Extends the power snapshot with a pedal balance percentage. It is also the base of the
     * contribution data, which interprets this percent as the left share.
     */
    private static class BikePedalPowerBalanceData extends BikePowerData implements BikePedalPowerBalance.Data {
         
        private final float pedalPowerBalancePercent; 
                 
        public BikePedalPowerBalanceData(long timeMs, double powerWatts, 
                double accumWorkJoules, long accumPeriodMs,
                float pedalPowerBalancePercent) {
            super(timeMs, powerWatts, accumWorkJoules, accumPeriodMs);
            this.pedalPowerBalancePercent = pedalPowerBalancePercent;
        }

        @Override
        public float getPedalPowerBalancePercent() {
            return pedalPowerBalancePercent;
        }
        
        @Override
        public String toString() {
            return "BikePedalPowerBalanceData [" + 
                    pedalPowerBalancePercent + "%" + 
                    " " + getPowerWatts() + "W" + 
                    " " + getTimeMs() + "]";
        }
    }
     
    /**
     * Immutable torque snapshot. Values are kept as raw doubles and longs, and each unit-typed
     * getter wraps them in a new Torque, AngularSpeed, Power or TimePeriod object on every call.
     */
    private static class BikeTorqueData extends CapabilityData implements BikeTorque.Data {
         
        private final double powerWatts;
         
        private final double torqueNm;
         
        private final double angularSpeedRadPerSec;
         
        private final double accumTorqueNm;
         
        private final long accumPeriodMs;
         
        @NonNull
        private final BikeTorque.TorqueSource torqueSource;
         
        public BikeTorqueData(long timeMs, 
                              double powerWatts, 
                              double torqueNm, 
                              double angularSpeedRadPerSec, 
                              double accumTorqueNm, 
                              long accumPeriodMs, 
                              @NonNull BikeTorque.TorqueSource torqueSource) {
            super(timeMs);
            this.powerWatts = powerWatts;
            this.torqueNm = torqueNm;
            this.angularSpeedRadPerSec = angularSpeedRadPerSec;
            this.accumTorqueNm = accumTorqueNm;
            this.accumPeriodMs = accumPeriodMs;
            this.torqueSource = torqueSource;
        }
         
        @Override
        @NonNull
        public Torque getAccumulatedTorque() {
            return Torque.fromNewtonMeters(accumTorqueNm);
        }
         
        @Override
        public double getAccumulatedTorqueNm() {
            return accumTorqueNm;
        }
         
        @Override
        @NonNull
        public TimePeriod getAccumulatedTorquePeriod() {
            return TimePeriod.fromMs(accumPeriodMs);
        }
         
        @Override
        public long getAccumulatedTorquePeriodMs() {
            return accumPeriodMs;
        }
         
        @Override
        @NonNull
        public AngularSpeed getAngularSpeed() {
            return AngularSpeed.fromRadPerSec(angularSpeedRadPerSec);
        }
         
        @Override
        public double getAngularSpeedRadPerSec() {
            return angularSpeedRadPerSec;
        }
         
        @Override
        @NonNull
        public Power getPower() {
            return Power.fromWatts(powerWatts);
        }
         
        @Override
        public double getPowerWatts() {
            return powerWatts;
        }
         
        @Override
        @NonNull
        public Torque getTorque() {
            return Torque.fromNewtonMeters(torqueNm);
        }
         
        @Override
        public double getTorqueNm() {
            return torqueNm;
        }
         
        @Override
        @NonNull
        public BikeTorque.TorqueSource getTorqueSource() {
            return torqueSource;
        }
        
        @Override
        public String toString() {
            return "BikeTorqueData [" + 
                    powerWatts + "W " + torqueNm + "Nm " + angularSpeedRadPerSec + "rad/sec" + 
                    " " + accumTorqueNm + "Nm" + " (accum)" + 
                    " " + accumPeriodMs + "ms" + " (accum)" + " " + torqueSource + ']';
        }
    }
     
    /**
     * Groups every processor so that one monitor, ML, guards all of their state. The processors'
     * own synchronized methods lock each processor as well, but ordering across processors depends
     * on callers holding ML.
     */
    private class MustLock {
        
        @NonNull
        final TorqueProcessor torqueProcessor = new TorqueProcessor();
        
        @NonNull
        final PedalProcessor pedalProcessor = new PedalProcessor();
        
        @NonNull
        final TimeProcessor timeProcessor = new TimeProcessor();
        
        @NonNull
        final PowerProcessor powerProcessor = new PowerProcessor();
        
        @NonNull
        final EnergyProcessor energyProcessor = new EnergyProcessor();
        
        @NonNull
        final DeadSpotProcessor deadSpotProcessor = new DeadSpotProcessor();
        
        @NonNull
        final MagnitudeProcessor magnitudeProcessor = new MagnitudeProcessor();
        
        @NonNull
        final PedalSmoothnessProcessor pedalSmoothnessProcessor = new PedalSmoothnessProcessor();

        @NonNull
        final TorqueEffectivenessProcessor torqueEffectivenessProcessor = new TorqueEffectivenessProcessor();
    }
    
    /**
     * Publishes pedal smoothness whenever a packet carries it, keeping the newest snapshot for
     * getBikePedalSmoothnessData.
     */
    private class PedalSmoothnessProcessor {
        
        @NonNull
        final Set<BikePedalSmoothness.Listener> listeners = new CopyOnWriteArraySet<BikePedalSmoothness.Listener>();
        
        @Nullable
        BikePedalSmoothness.Data data = null;
        
        /**
         * Like the other notify methods, it logs, then skips posting when no listeners are
         * registered at call time. A listener added after a post but before it runs is still
         * called, because the Runnable reads the set only when it runs.
         */
        void notifyBikePedalSmoothnessData(@NonNull final BikePedalSmoothness.Data data) {
            L.v("notifyBikePedalSmoothnessData", data);
            if (listeners.isEmpty()) {
                return;
            }
            // Iterating a CopyOnWriteArraySet walks a snapshot, so adds or removes made while
            // callbacks run do not disturb the loop and do not throw.
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikePedalSmoothness.Listener listener : listeners) {
                        listener.onBikePedalSmoothnessData(data);
                    }
                }
            });
        }
        
        /**
         * Exits without touching the stored data when the packet has no smoothness field, so the
         * last reading stays available to readers.
         */
        synchronized void process(@NonNull CPMM_Packet packet) {
            
            if (!packet.hasPedalSmoothness()) {
                return;
            }
            
            long timeMs = packet.getTimeMs();
            
            // A combined system reports one value; the left and right fields get -1. Otherwise the
            // combined field gets -1 and the two sides are filled.
            if (packet.isPedalSmoothnessCombinedSystem()) {
                data = new BikePedalSmoothnessData(timeMs, true, 
                        packet.getPedalSmoothnessCombined(), -1, -1);
            } else {
                data = new BikePedalSmoothnessData(timeMs, false, -1, 
                        packet.getPedalSmoothnessLeft(), packet.getPedalSmoothnessRight());
            }
            
            // Registration happens on every packet that carries smoothness, before the listeners
            // are notified.
            registerCapability(Capability.CapabilityType.BikePedalSmoothness);
            notifyBikePedalSmoothnessData(data);
        }
    }

    private class TorqueEffectivenessProcessor {

        @NonNull
        final Set<BikeTorqueEffectiveness.Listener> listeners = new CopyOnWriteArraySet<>();

        @Nullable
        BikeTorqueEffectiveness.Data data = null;

        void notifyBikeTorqueEffectivenessData(@NonNull final BikeTorqueEffectiveness.Data data) {
            L.v("notifyBikeTorqueEffectivenessData", data);
            if (listeners.isEmpty()) {
                return;
            }
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikeTorqueEffectiveness.Listener listener : listeners) {
                        listener.onBikeTorqueEffectivenessData(data);
                    }
                }
            });
        }

        /**
         * Same pattern as the smoothness processor: copy both percentages, keep the snapshot,
         * register the capability and notify.
         */
        synchronized void process(@NonNull CPMM_Packet packet) {

            if (!packet.hasTorqueEffectiveness()) return;

            data = new BikeTorqueEffectivenessData(packet.getTimeMs(),
                    packet.getTorqueEffectivenessLeft(), packet.getTorqueEffectivenessRight());

            registerCapability(Capability.CapabilityType.BikeTorqueEffectiveness);
            notifyBikeTorqueEffectivenessData(data);
        }
    }

    /**
     * Produces two related outputs from one packet field. Balance is always published when
     * present. Contribution is published only when the packet also says the percentage belongs to
     * the left pedal.
     */
    private class PedalProcessor {
         
        @NonNull
        final Set<BikePedalPowerBalance.Listener> listenersBalance = new CopyOnWriteArraySet<BikePedalPowerBalance.Listener>();
         
        @NonNull
        final Set<BikePedalPowerContribution.Listener> listenersContribution = new CopyOnWriteArraySet<BikePedalPowerContribution.Listener>();
         
        @Nullable
        BikePedalPowerBalance.Data dataBalance = null;
         
        @Nullable
        BikePedalPowerContribution.Data dataContribution = null;
         
        void notifyBikePedalPowerBalanceData(@NonNull final BikePedalPowerBalance.Data data) {
            L.v("notifyBikePedalPowerBalanceData", data);
            if (listenersBalance.isEmpty()) {
                return;
            }
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikePedalPowerBalance.Listener listener : listenersBalance) {
                        listener.onBikePedalPowerBalanceData(data);
                    }
                }
            });
        }
         
        void notifyBikePedalPowerContributionData(@NonNull final BikePedalPowerContribution.Data data) {
            L.v("notifyBikePedalPowerContributionData", data);
            if (listenersContribution.isEmpty()) {
                return;
            }
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikePedalPowerContribution.Listener listener : listenersContribution) {
                        listener.onBikePedalPowerContributionData(data);
                    }
                }
            });
        }
         
        /**
         * Must run after PowerProcessor. It takes the work that processor just accumulated and
         * reads packet power, which processPacket may already have filled in from torque.
         */
        synchronized void process(@NonNull CPMM_Packet packet, double accumWorkJoules, long accumPeriodMs) {
             
            if (!packet.hasPedalPowerBalance())
                return;
             
            double powerWatts   = packet.getPowerWatts();
            long timeMs         = packet.getTimeMs();
            float balancePercent     = packet.getPedalPowerBalancePercent();
              
            dataBalance = new BikePedalPowerBalanceData(timeMs, powerWatts, accumWorkJoules, accumPeriodMs, balancePercent);
            // Unlike the other processors, this one notifies before it registers the capability.
            notifyBikePedalPowerBalanceData(dataBalance);
            registerCapability(Capability.CapabilityType.BikePedalPowerBalance);
             
            // Without a known left side, the percent cannot be split into left and right. Balance
            // is still kept, but the previous contribution snapshot stays as it was.
            if (!packet.isPowerBalanceKnownLeft()) {
                return;
            }
             
            dataContribution = new BikePedalPowerContributionData(timeMs, powerWatts, accumWorkJoules, accumPeriodMs, balancePercent);
            notifyBikePedalPowerContributionData(dataContribution);
            registerCapability(Capability.CapabilityType.BikePedalPowerContribution);
        }
    }
     
    /**
     * Derives torque per revolution and power from the accumulated torque counter and the crank or
     * wheel revolution count. It returns the power so that processPacket can fill it in for
     * packets that lack it.
     */
    private class TorqueProcessor {
         
        final Logger L = new Logger("CPMM_Helper.TorqueProcessor");
         
        @NonNull
        final Set<BikeTorque.Listener> listeners = new CopyOnWriteArraySet<BikeTorque.Listener>();
         
        @Nullable
        BikeTorque.Data data = null;
         
        /**
         * Created on the first packet with torque and fed on each later one. Its values are in
         * 1/32 Nm and are divided by 32 to get Nm.
         */
        CodedValueAccumulator torqueAccumulator_1_32Nm = null;
         
        /**
         * -1 means no revolution count has been seen yet, so the first packet yields a delta of
         * zero instead of the whole count.
         */
        long lastRevs = -1;
         
        void notifyBikeTorqueData(@NonNull final BikeTorque.Data data) {
            L.v("notifyBikeTorqueData", data);
            if (listeners.isEmpty()) {
                return;
            }
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikeTorque.Listener listener : listeners) {
                        listener.onBikeTorqueData(data);
                    }
                }
            });
        }
         
        /**
         * Returns the derived power in watts, or 0 when the packet has no accumulated torque, when
         * the needed revolution data is missing, or when the torque source is neither crank nor
         * wheel.
         */
        synchronized double process(@NonNull CPMM_Packet packet, long accumPeriodMs) {
              
            // A 0 here becomes the packet's power in processPacket when the packet has no power
            // field of its own.
            if (!packet.hasAccumTorque())
                return 0;
            
            BikeTorque.TorqueSource torqueSource = packet.getAccumTorqueSource();
              
            int accumTorque_1_32Nm = packet.getAccumTorque_1_32Nm();
          
            // The counter is advanced before the revolution data is checked, so it keeps the new
            // value even when that check later returns 0.
            if (torqueAccumulator_1_32Nm == null) {
                torqueAccumulator_1_32Nm = new CodedValueAccumulator(accumTorque_1_32Nm, accumPeriodMs,
                        65535L);
            } else {
                torqueAccumulator_1_32Nm.registerValue(accumTorque_1_32Nm, accumPeriodMs);
            }
              
            long   deltaRevs              = 0;
            double angularSpeedRadPerSec  = 0;
                
            // The torque source decides which revolution data is used, and so which angular speed
            // is passed to Power.fromTorque.
            if (torqueSource.isCrank()) { 
                CrankRevs.Data crankRevsData = getCrankRevsData();
                
                // Returning early leaves lastRevs and the stored data unchanged, and no torque
                // data is published for this packet.
                if (crankRevsData == null) {
                    L.e("process torqueSource is crank, but no crank revs data found");
                    return 0;
                }
                
                long crankRevs = crankRevsData.getAccumulatedCrankRevs();
                // deltaRevs stays 0 on the first reading. For example, counts of 120 and then 122
                // give a delta of 2.
                if (lastRevs >= 0) {
                    deltaRevs = crankRevs - lastRevs;
                }
                lastRevs = crankRevs;
                
                angularSpeedRadPerSec  = crankRevsData.getCrankSpeed().asRadPerSec();
            }
            
            else if (torqueSource.isWheel()) {
                WheelRevs.Data wheelRevsData = getWheelRevsData();
                
                if (wheelRevsData == null) {
                    L.e("process torqueSource is wheel, but no wheel revs data found");
                    return 0;
                }
                
                long wheelRevs = wheelRevsData.getAccumulatedWheelRevs();
                if (lastRevs >= 0) {
                    deltaRevs = wheelRevs - lastRevs;
                }
                lastRevs = wheelRevs;
                
                angularSpeedRadPerSec  = wheelRevsData.getWheelSpeed().asRadPerSec();

            }
            
            else {
                L.e("process unexpected torqueSource", torqueSource);
                return 0;
            }

            double torqueNm = 0;
            
            // A delta of zero or less gives a torque of 0, which also makes the power 0. Example:
            // a last delta of 640 raw units is 640 / 32 = 20 Nm, and over 2 revolutions that is 10
            // Nm per revolution.
            if (deltaRevs > 0) {
                double deltaTorqueNm = torqueAccumulator_1_32Nm.getLastDelta() / 32.0;
                torqueNm =  deltaTorqueNm / deltaRevs;
            }
          
            Long timeMs     = packet.getTimeMs();
          
            // Power.fromTorque combines the per-revolution torque with the angular speed of the
            // same source, giving the watts that are stored and returned.
            double powerWatts           = Power.fromTorque(torqueNm, angularSpeedRadPerSec);
          
            // The running totals come from the accumulator rather than from this packet, so they
            // cover every packet registered since the accumulator was created.
            double accumTorqueNm        = torqueAccumulator_1_32Nm.getAccumulatedValue() / 32.0;
            long   accumTorquePeriodMs  = torqueAccumulator_1_32Nm.getAccumulationPeriodMs();
          
            data = new BikeTorqueData(timeMs, powerWatts, torqueNm, angularSpeedRadPerSec, accumTorqueNm, accumTorquePeriodMs, torqueSource);
            notifyBikeTorqueData(data);
            
            registerCapability(Capability.CapabilityType.BikeTorque);
            
            // processPacket uses this value only when the packet itself carries no power.
            return powerWatts;
        }
    }
     
    /**
     * Decides which clock measures the accumulated period shared by the other processors. Wheel
     * ticks win over crank ticks, and elapsed packet time is used only when neither is present.
     */
    private class TimeProcessor {
         
        final Logger L = new Logger("CPMM_Helper.TimeProcessor");
         
        /**
         * Null until the first packet, which lets process log the chosen source once and log any
         * later change.
         */
        TimeSource timeSrc = null;
        
        CodedTimeAccumulator wheelRevsTime;
        
        CodedTimeAccumulator crankRevsTime;
        
        /**
         * -1 until the first packet that falls back to system time sets it.
         */
        long sysTime0 = -1;
       
        /**
         * Must be the first processor called for a packet, because its result is the period
         * argument given to the torque, power, pedal and energy processors.
         */
        synchronized long process(@NonNull CPMM_Packet packet) {
            long accumPeriodMs;
            long timeMs = packet.getTimeMs();
            TimeSource newTimeSrc;
            
            // Maintain a separate wheel rev accumulator
            if (packet.hasWheelRevs()) {
                // Built lazily from the tick rollover and tick rate of the first packet that has
                // wheel revs. Later packets reuse those settings.
                if (wheelRevsTime == null) {
                    int rolloverTimeMs = packet.getWheelRevsTickRolloverMs();
                    int ticksPerSecond = packet.getWheelRevsTicksPerSecond();
                    wheelRevsTime = new CodedTimeAccumulator(rolloverTimeMs, ticksPerSecond, "CPM-wheelRevs-pwr");
                }
                
                // Feeds the raw tick count together with the packet time. The period returned is
                // the device time the accumulator has gathered, not the wall-clock time.
                wheelRevsTime.add(packet.getWheelRevsTicks(), timeMs);
                accumPeriodMs = wheelRevsTime.getAccumDeviceTimeMs();
                newTimeSrc = TimeSource.WHEEL;
            }
            // Maintain a separate crank rev accumulator
            else if (packet.hasCrankRevs()) {
                // Kept separate from the wheel accumulator, so switching sources does not mix tick
                // counts from the two sensors.
                if (crankRevsTime == null) {
                    int rolloverTimeMs = packet.getCrankRevsTickRolloverMs();
                    int ticksPerSecond = packet.getCrankRevsTicksPerSecond();
                    crankRevsTime = new CodedTimeAccumulator(rolloverTimeMs, ticksPerSecond, "CPM-crankRevs-pwr");
                }
                
                crankRevsTime.add(packet.getCrankRevsTicks(), timeMs);
                accumPeriodMs = crankRevsTime.getAccumDeviceTimeMs();
                newTimeSrc = TimeSource.CRANK;
            }
            // Fall back to measuring the period from system time
            else {
                // The first fallback packet gives a period of 0.
                if (sysTime0 == -1) {
                    sysTime0 = timeMs; // initialize first
                }
                // For a first packet at 1000 ms and a later one at 3500 ms, the period is 2500 ms.
                accumPeriodMs = timeMs - sysTime0;
                newTimeSrc = TimeSource.SYSTEM;
            }
            
            // A change of source is only logged; the new source is used from this packet on, and
            // the period value switches to that source's accumulator.
            if (timeSrc != null && timeSrc != newTimeSrc) {
                L.e("process time source changed from", timeSrc, "to", newTimeSrc);
            } else if (timeSrc == null) {
                L.v("process using time source", newTimeSrc);
            }
            
            timeSrc = newTimeSrc;
            
            return accumPeriodMs;
        }
    }
    
    /**
     * Publishes packet power on every CPM packet, since it runs unconditionally, and integrates
     * power over the accumulated period into work returned in joules.
     */
    private class PowerProcessor {
        
        @NonNull
        final Set<BikePower.Listener> listeners = new CopyOnWriteArraySet<BikePower.Listener>();
        
        /**
         * Created from the first packet's power and period, then fed each later pair through
         * registerRate.
         */
        Integrator integratorWatts;
        
        @Nullable
        BikePower.Data data = null;
        
        void notifyBikePowerData(@NonNull final BikePower.Data data) {
            L.v("notifyBikePowerData", data);
            if (listeners.isEmpty()) {
                return;
            }
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikePower.Listener listener : listeners) {
                        listener.onBikePowerData(data);
                    }
                }
            });
        }
        
        /**
         * Returns the accumulated work that PedalProcessor needs. Packet power may have been set
         * from torque by processPacket just before this call.
         */
        synchronized double process(@NonNull CPMM_Packet packet, long accumPeriodMs) {
            
            double powerWatts = packet.getPowerWatts();
            
            if (integratorWatts == null) {
                integratorWatts = new Integrator(Integrator.RateType.PER_SECOND, powerWatts, accumPeriodMs);
            } else {
                integratorWatts.registerRate(powerWatts, accumPeriodMs);
            }
            
            // The integrator's accumulated events are used directly as joules of work, because the
            // rate is power in watts given PER_SECOND.
            double accumWorkJoules = integratorWatts.getAccumulatedEvents();
                  
            data = new BikePowerData(packet.getTimeMs(), powerWatts, accumWorkJoules, accumPeriodMs);
            notifyBikePowerData(data);
            
            registerCapability(Capability.CapabilityType.BikePower);
            
            return accumWorkJoules;
        }
    }
     
    /**
     * Publishes the accumulated energy counter from packets that carry it, through its own value
     * accumulator, together with the period over which that counter has been collected.
     */
    private class EnergyProcessor {
         
        @NonNull
        final Set<BikeEnergy.Listener> listeners = new CopyOnWriteArraySet<BikeEnergy.Listener>();
 
        @Nullable
        BikeEnergy.Data data = null;
         
        CodedValueAccumulator energyAccumulator = null;
         
        void notifyBikeEnergyData(@NonNull final BikeEnergy.Data data) {
            L.v("notifyBikeEnergyData", data);
            if (listeners.isEmpty()) {
                return;
            }
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikeEnergy.Listener listener : listeners) {
                        listener.onBikeEnergyData(data);
                    }
                }
            });
        }
         
        /**
         * Packets without an energy field leave the accumulator and the last snapshot untouched.
         */
        synchronized void process(@NonNull CPMM_Packet packet, long accumPeriodMs) {
             
            if (!packet.hasAccumEnergy())
                return;
            
            int rawBikeEnergy = packet.getAccumEnergyKj();
             
            // The first packet seeds the accumulator with its raw reading. Later packets go
            // through registerValue, whose accumulated value is read back as kilojoules.
            if (energyAccumulator == null) {
                energyAccumulator = new CodedValueAccumulator(rawBikeEnergy, accumPeriodMs, 65535L);
            } else {
                energyAccumulator.registerValue(rawBikeEnergy, accumPeriodMs);
            }
              
            long              accumEnergyKj = energyAccumulator.getAccumulatedValue();
            Energy            accumEnergy              = Energy.fromKilojoules(accumEnergyKj);
             
            // The period comes from the energy accumulator, not from the accumPeriodMs argument,
            // so it reflects only the packets that carried energy.
            TimePeriod accumBikeEnergyPeriod = TimePeriod.fromMs(energyAccumulator.getAccumulationPeriodMs());
 
            data = new BikeEnergyData(packet.getTimeMs(), 
                                      accumEnergy, 
                                      accumBikeEnergyPeriod);
             
            notifyBikeEnergyData(data);
            registerCapability(Capability.CapabilityType.BikeEnergy);
        }
    }
     
    /**
     * Publishes the top and bottom dead spot angles when a packet carries either one.
     */
    private class DeadSpotProcessor {
         
        @NonNull
        final Set<BikeDeadSpotAngles.Listener> listeners = new CopyOnWriteArraySet<BikeDeadSpotAngles.Listener>();
         
        @Nullable
        BikeDeadSpotAngles.Data data = null;
         
        void notifyBikeDeadSpotAnglesData(@NonNull final BikeDeadSpotAngles.Data data) {
            L.v("notifyBikeDeadSpotAnglesData", data);
            if (listeners.isEmpty()) {
                return;
            }
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikeDeadSpotAngles.Listener listener : listeners) {
                        listener.onBikeDeadSpotAnglesData(data);
                    }
                }
            });
        }
         
        synchronized void process(@NonNull CPMM_Packet packet) {
             
            boolean hasTop    = packet.hasDeadSpotAngleTop();
            boolean hasBottom = packet.hasDeadSpotAngleBottom();
              
            if (!hasTop && !hasBottom)
                return;
            
            // Both raw angles are read whether or not they are flagged as present. Only the
            // flagged ones become Angle objects; the others stay null.
            int dsaTop      = packet.getDeadSpotAngleTopDegrees();
            int dsaBottom   = packet.getDeadSpotAngleBottomDegrees();
             
            Angle top   = hasTop    ? Angle.fromDegrees(dsaTop)    : null;
            Angle bottom= hasBottom ? Angle.fromDegrees(dsaBottom) : null;
              
            data = new BikeDeadSpotAnglesData(packet.getTimeMs(), top, bottom);
             
            notifyBikeDeadSpotAnglesData(data);
            registerCapability(Capability.CapabilityType.BikeDeadSpotAngles);
        }
    }
    
    /**
     * Publishes the extreme angle, force and torque magnitudes when a packet carries at least one
     * of the three groups.
     */
    private class MagnitudeProcessor {
         
        @NonNull
        final Set<BikeExtremeMagnitudes.Listener> listeners = new CopyOnWriteArraySet<BikeExtremeMagnitudes.Listener>();
         
        @Nullable
        BikeExtremeMagnitudes.Data data = null;
         
        void notifyBikeExtremeMagnitudesData(@NonNull final BikeExtremeMagnitudes.Data data) {
            L.v("notifyBikeExtremeMagnitudesData", data);
            if (listeners.isEmpty()) {
                return;
            }
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BikeExtremeMagnitudes.Listener listener : listeners) {
                        listener.onBikeExtremeMagnitudesData(data);
                    }
                }
            });
        }
         
        synchronized void process(@NonNull CPMM_Packet packet) {
             
            boolean hasAngles = packet.hasExtremeAngles();
            boolean hasForce  = packet.hasExtremeForceMagnitudes();
            boolean hasTorque  = packet.hasExtremeTorqueMagnitudes();
              
            if (!hasAngles && !hasForce && !hasTorque)
                return;
            
            // All six raw values are read regardless of their flags. The hasAngles, hasForce and
            // hasTorque checks below decide which ones become objects, and the rest are left null.
            int extremeAngleMaxDeg    = packet.getExtremeAngleMaxDeg();
            int extremeAngleMinDeg    = packet.getExtremeAngleMinDeg();
             
            int extremeForceMagnitudeMaxNewtons  = packet.getExtremeForceMagnitudeMaxNewtons();
            int extremeForceMagnitudeMinNewtons  = packet.getExtremeForceMagnitudeMinNewtons();
            
            double extremeTorqueMagnitudeMaxNm  = packet.getExtremeTorqueMagnitudeMaxNm();
            double extremeTorqueMagnitudeMinNm  = packet.getExtremeTorqueMagnitudeMinNm();
          
            Angle extremeAngleMagnitudeMax            = hasAngles ? Angle.fromDegrees(extremeAngleMaxDeg)    : null;
            Angle extremeAngleMagnitudeMin       = hasAngles ? Angle.fromDegrees(extremeAngleMinDeg)    : null;
            Force extremeForceMagnitudeMax = hasForce  ? Force.fromNewtons(extremeForceMagnitudeMaxNewtons) : null;
            Force extremeForceMagnitudeMin = hasForce  ? Force.fromNewtons(extremeForceMagnitudeMinNewtons) : null;
            Torque extremeTorqueMagnitudeMax = hasTorque ? Torque.fromNewtonMeters(extremeTorqueMagnitudeMaxNm) : null;
            Torque extremeTorqueMagnitudeMin = hasTorque ? Torque.fromNewtonMeters(extremeTorqueMagnitudeMinNm) : null;
              
            data = new BikeExtremeMagnitudesData(packet.getTimeMs(), 
                                                 extremeAngleMagnitudeMax, 
                                                 extremeAngleMagnitudeMin, 
                                                 extremeForceMagnitudeMax,
                                                 extremeForceMagnitudeMin, 
                                                 extremeTorqueMagnitudeMax, 
                                                 extremeTorqueMagnitudeMin);
             
            notifyBikeExtremeMagnitudesData(data);
            registerCapability(Capability.CapabilityType.BikeExtremeMagnitudes);
        }
    }
    
    /**
     * The single lock and state holder for every processor. Any new access to processor state
     * should synchronize on it, as the methods below do.
     */
    @NonNull
    private final CPMM_Helper.MustLock ML = new CPMM_Helper.MustLock();
     
    /**
     * All processor state starts empty. Each processor creates its accumulators on the first
     * packet that needs them.
     */
    public CPMM_Helper(@NonNull CharacteristicHelper.Observer observer) {
        super(observer);
    }
    
    /**
     * Each addListener overload adds to a Set, so registering the same listener twice still yields
     * one callback per update.
     */
    @Override
    public void addListener(@NonNull BikeDeadSpotAngles.Listener listener) {
        synchronized (ML) {
            ML.deadSpotProcessor.listeners.add(listener);
        }
    }

    @Override
    public void addListener(@NonNull BikeEnergy.Listener listener) {
        synchronized (ML) {
            ML.energyProcessor.listeners.add(listener);
        }
    }

    @Override
    public void addListener(@NonNull BikeExtremeMagnitudes.Listener listener) {
        synchronized (ML) {
            ML.magnitudeProcessor.listeners.add(listener);
        }
    }

    @Override
    public void addListener(@NonNull BikePedalPowerBalance.Listener listener) {
        synchronized (ML) {
            ML.pedalProcessor.listenersBalance.add(listener);
        }
    }

    @Override
    public void addListener(@NonNull BikePedalPowerContribution.Listener listener) {
        synchronized (ML) {
            ML.pedalProcessor.listenersContribution.add(listener);
        }
    }

    @Override
    public void addListener(@NonNull BikePower.Listener listener) {
        synchronized (ML) {
            ML.powerProcessor.listeners.add(listener);
        }
    }

    @Override
    public void addListener(@NonNull BikeTorque.Listener listener) {
        synchronized (ML) {
            ML.torqueProcessor.listeners.add(listener);
        }

    }
    
    @Override
    public void addListener(@NonNull BikeTorqueEffectiveness.Listener listener) {
        synchronized (ML) {
            ML.torqueEffectivenessProcessor.listeners.add(listener);
        }
    }
    
    @Override
    public void addListener(@NonNull BikePedalSmoothness.Listener listener) {
        synchronized (ML) {
            ML.pedalSmoothnessProcessor.listeners.add(listener);
        }
    }
    
    /**
     * Each getter returns the newest snapshot from its processor, or null until a packet carrying
     * the matching fields has been processed.
     */
    @Override
    public BikeDeadSpotAngles.Data getBikeDeadSpotAnglesData() {
        synchronized (ML) {
            return ML.deadSpotProcessor.data;
        }
    }

    @Override
    public BikeEnergy.Data getBikeEnergyData() {
        synchronized (ML) {
            return ML.energyProcessor.data;
        }
    }
    
    @Override
    public BikeExtremeMagnitudes.Data getBikeExtremeMagnitudesData() {
        synchronized (ML) {
            return ML.magnitudeProcessor.data;
        }
    }
    
    @Override
    public BikePedalPowerBalance.Data getBikePedalPowerBalanceData() {
        synchronized (ML) {
            return ML.pedalProcessor.dataBalance;
        }
    }
    
    /**
     * Stays null, or keeps its older value, while packets carry balance without marking it as the
     * left side.
     */
    @Override
    public BikePedalPowerContribution.Data getBikePedalPowerContributionData() {
        synchronized (ML) {
            return ML.pedalProcessor.dataContribution;
        }
    }
    
    @Nullable
    @Override
    public BikePedalSmoothness.Data getBikePedalSmoothnessData() {
        synchronized (ML) {
            return ML.pedalSmoothnessProcessor.data;
        }
    }
    
    @Override
    public BikePower.Data getBikePowerData() {
        synchronized (ML) {
            return ML.powerProcessor.data;
        }
    }
    
    @Override
    public BikeTorque.Data getBikeTorqueData() {
        synchronized (ML) {
            return ML.torqueProcessor.data;
        }
    }
    
    @Nullable
    @Override
    public BikeTorqueEffectiveness.Data getBikeTorqueEffectivenessData() {
        synchronized (ML) {
            return ML.torqueEffectivenessProcessor.data;
        }
    }
    
    /**
     * Entry point for every packet. Non-CPM packets still reach the superclass, but the processors
     * here run only for CPMM_Packet.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        // The superclass handles the packet first, so anything it records from this packet can be
        // read by getCrankRevsData and getWheelRevsData inside TorqueProcessor.
        super.processPacket(packet);
        
        if (packet instanceof CPMM_Packet) {
            
            CPMM_Packet p = (CPMM_Packet) packet;
            
            // Holding ML across the whole chain keeps the stored snapshots from one packet
            // consistent with each other for readers that also lock ML.
            synchronized (ML) {
                // Computed first because the torque, power, pedal and energy processors all take
                // this period as an argument.
                long accumPeriodMs         = ML.timeProcessor.process(p);
                // Runs before power so that its result can fill in a missing packet power value.
                double powerFromTorqueWatts= ML.torqueProcessor.process(p, accumPeriodMs);
                // If the packet lacks both power and accumulated torque, powerFromTorqueWatts is
                // 0, so the packet then reports 0 W.
                if (!p.hasPower()) {
                    // Define power if it wasn't included in packet
                    p.setPower(powerFromTorqueWatts);
                }
                // Must follow setPower and must come before PedalProcessor, which needs the work
                // this call returns.
                double accumWorkJoules     = ML.powerProcessor.process(p, accumPeriodMs);
                                             ML.pedalProcessor.process(p, accumWorkJoules, accumPeriodMs);
                                             // The processors from here on depend only on the
                                             // packet, apart from energy, which also takes the
                                             // period. Their relative order affects only the order
                                             // of registration and notifications.
                                             ML.pedalSmoothnessProcessor.process(p);
                                             ML.torqueEffectivenessProcessor.process(p);
                                             ML.deadSpotProcessor.process(p);
                                             ML.energyProcessor.process(p, accumPeriodMs);
                                             ML.magnitudeProcessor.process(p);
            }
        }
    }
    
    /**
     * Each removeListener overload does nothing for a listener that is not registered. Callbacks
     * that were posted but have not yet started will skip the removed listener, because they read
     * the set when they run.
     */
    @Override
    public void removeListener(@NonNull BikeTorqueEffectiveness.Listener listener) {
        synchronized (ML) {
            ML.torqueEffectivenessProcessor.listeners.remove(listener);
        }
    }
    
    @Override
    public void removeListener(@NonNull BikePedalSmoothness.Listener listener) {
        synchronized (ML) {
            ML.pedalSmoothnessProcessor.listeners.remove(listener);
        }
    }
    
    @Override
    public void removeListener(@NonNull BikeDeadSpotAngles.Listener listener) {
        synchronized (ML) {
            ML.deadSpotProcessor.listeners.remove(listener);
        }
    }
    
    @Override
    public void removeListener(@NonNull BikeEnergy.Listener listener) {
        synchronized (ML) {
            ML.energyProcessor.listeners.remove(listener);
        }
    }
    
    @Override
    public void removeListener(@NonNull BikeExtremeMagnitudes.Listener listener) {
        synchronized (ML) {
            ML.magnitudeProcessor.listeners.remove(listener);
        }
    }
    
    @Override
    public void removeListener(@NonNull BikePedalPowerBalance.Listener listener) {
        synchronized (ML) {
            ML.pedalProcessor.listenersBalance.remove(listener);
        }
    }
    
    @Override
    public void removeListener(@NonNull BikePedalPowerContribution.Listener listener) {
        synchronized (ML) {
            ML.pedalProcessor.listenersContribution.remove(listener);
        }
    }
    
    @Override
    public void removeListener(@NonNull BikePower.Listener listener) {
        synchronized (ML) {
            ML.powerProcessor.listeners.remove(listener);
        } 
        
    }
    
    @Override
    public void removeListener(@NonNull BikeTorque.Listener listener) {
        synchronized (ML) {
            ML.torqueProcessor.listeners.remove(listener);
        }
    }
    
    /**
     * Clears the superclass listeners first, then all nine listener sets here under ML. Stored
     * snapshots and accumulators are kept.
     */
    @Override
    protected void clearListeners() {
        super.clearListeners();
        
        synchronized (ML) {
            ML.magnitudeProcessor.listeners.clear();
            ML.energyProcessor.listeners.clear();
            ML.deadSpotProcessor.listeners.clear();
            ML.powerProcessor.listeners.clear();
            ML.torqueProcessor.listeners.clear();
            ML.pedalProcessor.listenersBalance.clear();
            ML.pedalProcessor.listenersContribution.clear();
            ML.pedalSmoothnessProcessor.listeners.clear();
            ML.torqueEffectivenessProcessor.listeners.clear();
        }
    }

    /**
     * Only logs the event. Torque, energy and time accumulators keep their running state.
     */
    @Override
    protected void onAutoZeroDetected() {
        L.i("onAutoZeroDetected");
    }
}
