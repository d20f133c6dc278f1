/*
 * Turns each power-meter measurement packet into the latest readings for seven bike capabilities,
 * keeps them for polling and pushes them to listeners. processPacket gives every packet to the
 * superclass first. processCpmmPacket then builds new Data objects under the lock on state, stores
 * them, posts one notification per kind to the callback handler and registers the capability with
 * the base class. The base class tells the observer once per new type. The getters read the same
 * locked state, while the listener sets are separate thread-safe sets that are emptied when the
 * device is disconnecting.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.Force;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeDeadSpotAngles;
import com.ralrevio.connector.capabilities.BikeEnergy;
import com.ralrevio.connector.capabilities.BikeExtremeMagnitudes;
import com.ralrevio.connector.capabilities.BikePedalPowerBalance;
import com.ralrevio.connector.capabilities.BikePedalPowerContribution;
import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.packets.CPMMS_Packet;
import com.ralrevio.connector.packets.CPMM_Packet;
import com.ralrevio.connector.packets.Packet;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Processes CPMM packets and publishes the bike power related capabilities they carry.
 */
public class CPMM_Helper extends CrankWheelRevsHelper implements BikeDeadSpotAngles, BikeEnergy, BikeExtremeMagnitudes, 
	BikePedalPowerBalance, BikePedalPowerContribution, BikePower, BikeTorque {

	/**
	 * Most recent reading of each kind, null until a packet carrying that kind arrives; every
	 * field is read and written only while holding the lock on the instance in state.
	 */
	private static class LatestData {

		BikeDeadSpotAngles.Data deadSpotAnglesData;
		BikeEnergy.Data energyData;
		BikeExtremeMagnitudes.Data extremeMagnitudesData;
		BikePedalPowerBalance.Data pedalPowerBalanceData;
		BikePedalPowerContribution.Data pedalPowerContributionData;
		BikePower.Data powerData;
		BikeTorque.Data torqueData;
		
		/**
		 * Created from the first packet that carries accumulated torque and updated by every later
		 * one; its accumulated value and accumulation period feed both the torque data and
		 * getAccumTorque_1_32Nm.
		 */
		CodedValueAccumulator torqueAccumulator;
	}

	/**
	 * Copy-on-write sets let addListener and removeListener run without the state lock and let a
	 * posted notification iterate safely while listeners change; adding the same listener twice
	 * keeps a single entry.
	 */
	private final CopyOnWriteArraySet<BikeDeadSpotAngles.Listener> deadSpotAnglesListeners = new CopyOnWriteArraySet<BikeDeadSpotAngles.Listener>();
	private final CopyOnWriteArraySet<BikeEnergy.Listener> energyListeners = new CopyOnWriteArraySet<BikeEnergy.Listener>();
	private final CopyOnWriteArraySet<BikeExtremeMagnitudes.Listener> extremeMagnitudesListeners = new CopyOnWriteArraySet<BikeExtremeMagnitudes.Listener>();
	private final CopyOnWriteArraySet<BikePedalPowerBalance.Listener> pedalPowerBalanceListeners = new CopyOnWriteArraySet<BikePedalPowerBalance.Listener>();
	private final CopyOnWriteArraySet<BikePedalPowerContribution.Listener> pedalPowerContributionListeners = new CopyOnWriteArraySet<BikePedalPowerContribution.Listener>();
	private final CopyOnWriteArraySet<BikePower.Listener> powerListeners = new CopyOnWriteArraySet<BikePower.Listener>();
	private final CopyOnWriteArraySet<BikeTorque.Listener> torqueListeners = new CopyOnWriteArraySet<BikeTorque.Listener>();

	private static final Logger log = new Logger("CPMM_Helper");
	
	private final LatestData state = new LatestData();

	//=========================================================
	// BEGIN Inherited

	public CPMM_Helper(Observer observer) {
		super(observer);
	}
	
	public void addListener(BikeDeadSpotAngles.Listener listener) {
		deadSpotAnglesListeners.add(listener);		
	}

	public void addListener(BikeEnergy.Listener listener) {
		energyListeners.add(listener);
	}

	public void addListener(BikeExtremeMagnitudes.Listener listener) {
		extremeMagnitudesListeners.add(listener);
	}

	public void addListener(BikePedalPowerBalance.Listener listener) {
		pedalPowerBalanceListeners.add(listener);
	}
	
	public void addListener(BikePedalPowerContribution.Listener listener) {
		pedalPowerContributionListeners.add(listener);
	}
	
	public void addListener(BikePower.Listener listener) {
		powerListeners.add(listener);
	}

	public void addListener(BikeTorque.Listener listener) {
		torqueListeners.add(listener);
	}

	/**
	 * Runs from the base class's onDeviceDisconnecting, so the superclass's listeners and those of
	 * all seven kinds are dropped; the stored readings in state are left untouched by this method.
	 */
	@Override
	protected void clearListeners() {
		super.clearListeners();
		deadSpotAnglesListeners.clear();
		energyListeners.clear();
		extremeMagnitudesListeners.clear();
		powerListeners.clear();
		torqueListeners.clear();
		pedalPowerBalanceListeners.clear();
		pedalPowerContributionListeners.clear();
	}

	/**
	 * Raw accumulator total in 1/32 Nm units, not converted to newton-metres; it returns 0 before
	 * the first packet with accumulated torque, so a 0 here does not tell missing data from a zero
	 * total.
	 */
	public long getAccumTorque_1_32Nm() {
		synchronized (state) {
			return state.torqueAccumulator != null ? state.torqueAccumulator.getAccumulatedValue() : 0;
		}
	}

	/**
	 * Like the other six getters, returns the last stored object, or null if no packet has carried
	 * that kind yet; the lock makes the read see the latest write from processCpmmPacket.
	 */
	@Override
	public BikeDeadSpotAngles.Data getBikeDeadSpotAnglesData() {
		synchronized (state) {
			return state.deadSpotAnglesData;
		}
	}
	
	@Override
	public BikeEnergy.Data getBikeEnergyData() {
		synchronized (state) {
			return state.energyData;
		}
	}

	@Override
	public BikeExtremeMagnitudes.Data getBikeExtremeMagnitudesData() {
		synchronized (state) {
			return state.extremeMagnitudesData;
		}
	}
	
	@Override
	public BikePedalPowerBalance.Data getBikePedalPowerBalanceData() {
		synchronized (state) {
			return state.pedalPowerBalanceData;
		}
	}
	
	@Override
	public BikePedalPowerContribution.Data getBikePedalPowerContributionData() {
		synchronized (state) {
			return state.pedalPowerContributionData;
		}
	}
	
	@Override
	public BikePower.Data getBikePowerData() {
		synchronized (state) {
			return state.powerData;
		}
	}
	
	@Override
	public BikeTorque.Data getBikeTorqueData() {
		synchronized (state) {
			return state.torqueData;
		}
	}
	
	/**
	 * Returns 0 until the first CPMM packet has been processed, and otherwise narrows the last
	 * instantaneous power to an int.
	 */
	@Override
	public int getInstantaneousPowerWatts() {
		synchronized (state) {
			return state.powerData != null ? (int) state.powerData.getInstantaneousPower().asWatts() : 0;
		}
	}
	
	@Override
	public void processPacket(Packet packet) {
		// The superclass sees every packet first, whatever its type, before the CPMM-specific
		// handling below.
		super.processPacket(packet);

		// Both CPMM packet types are read through the same CPMM_Packet view; any other type stops
		// here.
		if (packet.isType(Packet.Type.CPMM_StandardPacket) || packet.isType(Packet.Type.CPMM_WahooPacket)) {
			processCpmmPacket((CPMM_Packet) packet);
		}
	}
	
	@Override
	public void removeListener(BikeDeadSpotAngles.Listener listener) {
		deadSpotAnglesListeners.remove(listener);
	}
	
	@Override
	public void removeListener(BikeEnergy.Listener listener) {
		energyListeners.remove(listener);
	}

	@Override
	public void removeListener(BikeExtremeMagnitudes.Listener listener) {
		extremeMagnitudesListeners.remove(listener);
	}

	@Override
	public void removeListener(BikePedalPowerBalance.Listener listener) {
		pedalPowerBalanceListeners.remove(listener);
	}

	@Override
	public void removeListener(BikePedalPowerContribution.Listener listener) {
		pedalPowerContributionListeners.remove(listener);
	}

	@Override
	public void removeListener(BikePower.Listener listener) {
		powerListeners.remove(listener);
	}

	@Override
	public void removeListener(BikeTorque.Listener listener) {
		torqueListeners.remove(listener);
	}

	// END Inherited
	//=========================================================

	private void notifyBikeDeadSpotAnglesData(final BikeDeadSpotAngles.Data data) {
		// Each notify method logs, skips posting when nobody listens, then posts to
		// mCallbackHandler; the listener set is walked only when the Runnable runs, so a listener
		// removed in between is not called and one added in between is.
		log.v("notifyBikeDeadSpotAnglesData", data);
		if (deadSpotAnglesListeners.isEmpty())
			return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikeDeadSpotAngles.Listener listener : deadSpotAnglesListeners) {
					listener.onBikeDeadSpotAnglesData(data);
				}
			}
		});	
	}

	private void notifyBikeEnergyData(final BikeEnergy.Data data) {
		log.v("notifyBikeEnergyData", data);
		if (energyListeners.isEmpty())
			return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikeEnergy.Listener listener : energyListeners) {
					listener.onBikeEnergyData(data);
				}
			}
		});			
	}
	
	private void notifyBikeExtremeMagnitudesData(final BikeExtremeMagnitudes.Data data) {
		log.v("notifyBikeExtremeMagnitudesData", data);
		if (extremeMagnitudesListeners.isEmpty())
			return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikeExtremeMagnitudes.Listener listener : extremeMagnitudesListeners) {
					listener.onBikeExtremeMagnitudesData(data);
				}
			}
		});			
	}
	
	private void notifyBikePowerData(final BikePower.Data data) {
		log.v("notifyBikePowerData", data);
		if (powerListeners.isEmpty())
			return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikePower.Listener listener : powerListeners) {
					listener.onBikePowerData(data);
				}
			}
		});			
	}
	
	private void notifyBikePedalPowerContributionData(final BikePedalPowerContribution.Data data) {
		log.v("notifyBikePedalPowerContributionData", data);
		if (pedalPowerContributionListeners.isEmpty())
			return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikePedalPowerContribution.Listener listener : pedalPowerContributionListeners) {
					listener.onBikePedalPowerContributionData(data);
				}
			}
		});	
	}

	private void notifyBikePedalPowerBalanceData(final BikePedalPowerBalance.Data data) {
		log.v("notifyBikePedalPowerBalanceData", data);
		if (pedalPowerBalanceListeners.isEmpty())
			return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikePedalPowerBalance.Listener listener : pedalPowerBalanceListeners) {
					listener.onBikePedalPowerBalanceData(data);
				}
			}
		});	
	}

	private void notifyBikeTorqueData(final BikeTorque.Data data) {
		log.v("notifyBikeTorqueData", data);
		if (torqueListeners.isEmpty())
			return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikeTorque.Listener listener : torqueListeners) {
					listener.onBikeTorqueData(data);
				}
			}
		});	
	}

	/**
	 * Everything runs under the state lock so a getter never runs in the middle of a packet;
	 * notifications are only posted here, so listener code runs later through mCallbackHandler
	 * without holding the lock.
	 */
	private void processCpmmPacket(CPMM_Packet cpmmPacket) {
		synchronized (state) {
			final long receptionTimeMsSinceRef = cpmmPacket.getReceptionTimeMsSinceRef();
			// One TimeInstant built from the reception time stamps every Data object made from
			// this packet, so readings from the same packet share a timestamp.
			final TimeInstant ti = TimeInstant.fromMillisecondsSinceRef(receptionTimeMsSinceRef);

			// Power is updated for every CPMM packet without a flag check, and the same Power
			// object is reused for the balance and contribution data.
			final Power power = Power.fromWatts(cpmmPacket.getInstantaneousPowerWatts());
			state.powerData = new BikePower.Data(ti, power);
			notifyBikePowerData(state.powerData);
			// registerCapability notifies the observer only the first time a type is seen; later
			// calls for the same type do nothing.
			registerCapability(CapabilityType.BikePower);

			if (cpmmPacket.hasPedalPowerBalance()) {

				// percentL is read only when the balance flag is set; the same value feeds the
				// contribution data, which is produced only when isPowerBalanceKnownLeft() is also
				// true.
				final float percentL = cpmmPacket.getPedalPowerBalancePercent();
				state.pedalPowerBalanceData = new BikePedalPowerBalance.Data(ti, power, percentL);
				notifyBikePedalPowerBalanceData(state.pedalPowerBalanceData);
				registerCapability(CapabilityType.BikePedalPowerBalance);

				if (cpmmPacket.isPowerBalanceKnownLeft()) {
					state.pedalPowerContributionData = new BikePedalPowerContribution.Data(ti, power, percentL);
					notifyBikePedalPowerContributionData(state.pedalPowerContributionData);
					registerCapability(CapabilityType.BikePedalPowerContribution);
				}
			}

			if (cpmmPacket.hasAccumulatedTorque()) {
				final int accumulatedTorque_1_32Nm = cpmmPacket.getAccumulatedTorque_1_32Nm();
				// The first torque packet seeds the accumulator with its counter, its reception
				// time and 0xFFFF as the third argument; later packets are registered against it
				// instead of replacing it.
				if (state.torqueAccumulator == null) {
					state.torqueAccumulator = new CodedValueAccumulator(accumulatedTorque_1_32Nm, receptionTimeMsSinceRef, 0xFFFF);
				} else {
					state.torqueAccumulator.registerValue(accumulatedTorque_1_32Nm, receptionTimeMsSinceRef);
				}
	
				// The accumulated value is in 1/32 Nm, so dividing by 32d converts it, e.g. 320
				// gives 10.0 Nm; the double divisor keeps the fraction, so 33 gives 1.03125 Nm
				// rather than 1.
				final Torque torque = Torque.fromNewtonMeters(state.torqueAccumulator.getAccumulatedValue() / 32d);
				final TimePeriod period = TimePeriod.fromMilliseconds(state.torqueAccumulator.getAccumulationPeriodMs());
				state.torqueData = new BikeTorque.Data(ti, torque, period, cpmmPacket.getAccumulatedTorqueSource());
				notifyBikeTorqueData(state.torqueData);
				registerCapability(CapabilityType.BikeTorque);
			}
			
			// Dead-spot angles, energy and extreme magnitudes are read only from the CPMMS_Packet
			// subtype; for a plain CPMM packet the stored readings of those kinds stay as they
			// were.
			if (cpmmPacket instanceof CPMMS_Packet) {
				
				final CPMMS_Packet cpmmsPacket = (CPMMS_Packet) cpmmPacket;
				
				final boolean hasDeadSpotAngleTop = cpmmsPacket.hasDeadSpotAngleTop();
				final boolean hasDeadSpotAngleBottom = cpmmsPacket.hasDeadSpotAngleBottom();
				
				// One Data object is produced if either angle is flagged and the missing one is
				// passed as null, e.g. top only gives (ti, top, null); both raw getters are
				// called, but an unflagged value is discarded.
				if (hasDeadSpotAngleTop || hasDeadSpotAngleBottom) {
					final int deadSpotAngleTopDegrees = cpmmsPacket.getDeadSpotAngleTopDegrees();
					final int deadSpotAngleBottomDegrees = cpmmsPacket.getDeadSpotAngleBottomDegrees();
					
					final Angle deadSpotAngleTop = hasDeadSpotAngleTop ? Angle.fromDegrees(deadSpotAngleTopDegrees) : null;
					final Angle deadSpotAngleBottom = hasDeadSpotAngleBottom ? Angle.fromDegrees(deadSpotAngleBottomDegrees) : null;
					
					state.deadSpotAnglesData = new BikeDeadSpotAngles.Data(ti, deadSpotAngleTop, deadSpotAngleBottom);
					notifyBikeDeadSpotAnglesData(state.deadSpotAnglesData);
					registerCapability(CapabilityType.BikeDeadSpotAngles);
				}
				
				// Energy is stored only when flagged; otherwise the previous energy reading is
				// kept.
				if (cpmmsPacket.hasAccumulatedEnergy()) {
					final Energy energy = Energy.fromKilojoules(cpmmsPacket.getAccumulatedEnergyKilojoules());
					state.energyData = new BikeEnergy.Data(ti, energy);
					notifyBikeEnergyData(state.energyData);
					registerCapability(CapabilityType.BikeEnergy);
				}
				
				final boolean hasExtremeAngles = cpmmsPacket.hasExtremeAngles();
				final boolean hasExtremeForceMagnitudes = cpmmsPacket.hasExtremeForceMagnitudes();
				final boolean hasExtremeTorqueMagnitudes = cpmmsPacket.hasExtremeTorqueMagnitudes();
				
				// Any of the three flags yields a single Data object; all six raw values are read
				// regardless, and each pair whose flag is clear becomes two nulls, e.g. only force
				// flagged gives null angles, two Forces and null torques.
				if (hasExtremeAngles || hasExtremeForceMagnitudes || hasExtremeTorqueMagnitudes) {

					final int anglesMaxDegrees = cpmmsPacket.getExtremeAngleMaxDegrees();  
					final int anglesMinDegrees = cpmmsPacket.getExtremeAngleMinDegrees();  
					final int forceMagnitudesMaxNewtons = cpmmsPacket.getExtremeForceMagnitudeMaxNewtons();
					final int forceMagnitudesMinNewtons = cpmmsPacket.getExtremeForceMagnitudeMinNewtons();
					final double torqueMagnitudesMaxNM = cpmmsPacket.getExtremeTorqueMagnitudeMaxNm(); 
					final double torqueMagnitudesMinNM = cpmmsPacket.getExtremeTorqueMagnitudeMinNm();
					
					final Angle extremeAnglesMax = hasExtremeAngles ? Angle.fromDegrees(anglesMaxDegrees) : null;
					final Angle extremeAnglesMin = hasExtremeAngles ? Angle.fromDegrees(anglesMinDegrees) : null;
					final Force extremeForceMagnitudesMax = hasExtremeForceMagnitudes ? Force.fromNewtons(forceMagnitudesMaxNewtons) : null;
					final Force extremeForceMagnitudesMin = hasExtremeForceMagnitudes ? Force.fromNewtons(forceMagnitudesMinNewtons) : null;
					final Torque extremeTorqueMagnitudesMax = hasExtremeTorqueMagnitudes ? Torque.fromNewtonMeters(torqueMagnitudesMaxNM) : null;
					final Torque extremeTorqueMagnitudesMin = hasExtremeTorqueMagnitudes ? Torque.fromNewtonMeters(torqueMagnitudesMinNM) : null;
					
					state.extremeMagnitudesData = new BikeExtremeMagnitudes.Data(ti, extremeAnglesMax, extremeAnglesMin, 
						extremeForceMagnitudesMax, extremeForceMagnitudesMin, extremeTorqueMagnitudesMax, extremeTorqueMagnitudesMin);
					notifyBikeExtremeMagnitudesData(state.extremeMagnitudesData);
					registerCapability(CapabilityType.BikeExtremeMagnitudes);
				}
			}
		}
	}

}
