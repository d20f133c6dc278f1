/*
 * Turns running-sensor packets into five kinds of run data (speed, step rate, stride, distance and
 * steps) and hands each to its own set of listeners. processPacket filters by packet type and
 * passes matching packets to updateFromPacket. Under a lock on the shared state object,
 * updateFromPacket feeds instantaneous rates into integrators and raw cumulative totals into
 * accumulators, stores a new Data snapshot and posts it to listeners through mCallbackHandler. The
 * getters read the latest snapshots under the same lock. The reset methods take that lock to reset
 * an integrator or accumulator, then post a reset callback.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.RunDistance;
import com.ralrevio.connector.capabilities.RunSpeed;
import com.ralrevio.connector.capabilities.RunStepRate;
import com.ralrevio.connector.capabilities.RunSteps;
import com.ralrevio.connector.capabilities.RunStride;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.RSCM_Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Handle processing for the following Capability's :
 * 
 * <br>
 * {@link RunSpeed}
 * <br>
 * {@link RunStride}
 * <br>
 * {@link RunDistance}
 * <br>
 * {@link RunSteps}
 * <br>
 * {@link RunStepRate}
 */
public class RSCM_Helper extends CharacteristicHelper 
									implements 	
												RunSpeed, RunStepRate, RunStride,
												RunDistance, RunSteps
{
	/**
	 * Shared by the notify methods, each of which logs the snapshot it is about to post, even when
	 * no listener is registered.
	 */
	private static final Logger log = new Logger("RSCM_Helper");
	
	// *******************************************************************************************
	// Listeners
	
	private final Set<RunSpeed.Listener> speedListeners = new CopyOnWriteArraySet<RunSpeed.Listener>();
	/**
	 * All five listener sets are CopyOnWriteArraySets, so a posted runnable can iterate one while
	 * another thread adds or removes listeners without a ConcurrentModificationException. Adding
	 * the same listener twice keeps a single entry.
	 */
	private final Set<com.ralrevio.connector.capabilities.RunStepRate.Listener> stepRateListeners = new CopyOnWriteArraySet<com.ralrevio.connector.capabilities.RunStepRate.Listener>();
	private final Set<com.ralrevio.connector.capabilities.RunStride.Listener> strideListeners = new CopyOnWriteArraySet<com.ralrevio.connector.capabilities.RunStride.Listener>();
	private final Set<com.ralrevio.connector.capabilities.RunDistance.Listener> distanceListeners = new CopyOnWriteArraySet<com.ralrevio.connector.capabilities.RunDistance.Listener>();
	private final Set<com.ralrevio.connector.capabilities.RunSteps.Listener> stepsListeners = new CopyOnWriteArraySet<com.ralrevio.connector.capabilities.RunSteps.Listener>();
	
	/**
	 * A listener added here receives any notification whose runnable has not yet started
	 * iterating, because the set is read when run() executes, not when the runnable is posted.
	 */
	public void addListener(RunSpeed.Listener listener) { 
		speedListeners.add(listener); 
	} 

	public void addListener(com.ralrevio.connector.capabilities.RunStepRate.Listener listener) {
		stepRateListeners.add(listener);
	}

	public void addListener(com.ralrevio.connector.capabilities.RunStride.Listener listener) {
		strideListeners.add(listener);
	}

	public void addListener(com.ralrevio.connector.capabilities.RunDistance.Listener listener) { 
		distanceListeners.add(listener); 
	}

	public void addListener(com.ralrevio.connector.capabilities.RunSteps.Listener listener) { 
		stepsListeners.add(listener); 
	} 


	
	// *******************************************************************************************
	
	private class RunDataState {
		/**
		 * Latest snapshot for each capability; each stays null until a packet carrying that field
		 * arrives, so the matching getter returns null before then.
		 */
		RunSpeed.Data speedData;
		com.ralrevio.connector.capabilities.RunStepRate.Data stepRateData;
		com.ralrevio.connector.capabilities.RunStride.Data strideData;
		com.ralrevio.connector.capabilities.RunDistance.Data distanceData;
		com.ralrevio.connector.capabilities.RunSteps.Data stepsData;
		
		/**
		 * Created on the first packet with the matching rate field. While null, the capability has
		 * not been registered yet.
		 */
		Integrator speedIntegrator;
		Integrator stepRateIntegrator;
		
		/**
		 * Take the packet's raw cumulative totals rather than rates; created on the first packet
		 * carrying the total.
		 */
		CodedValueAccumulator distanceAccumulator;
		CodedValueAccumulator stepsAccumulator;
	}
	
	/**
	 * One object serves as both storage and lock for all getters, resets and packet updates, so a
	 * reader never sees a half-built update.
	 */
	private final RunDataState state = new RunDataState();
	
	// *******************************************************************************************
	
	public RSCM_Helper(CharacteristicHelper.Observer observer) {
		super(observer);
	}
	
	// *******************************************************************************************
	// RunSpeed
	
	@Override
	public RunSpeed.Data getRunSpeedData() { 
		// The lock makes a reference written on the packet thread visible here.
		synchronized (state) {
			return state.speedData; 
		}
	}

	@Override
	public void removeListener(RunSpeed.Listener listener) { 
		speedListeners.remove(listener); 
	} 
	
	@Override
	public void resetRunSpeedData() {
		synchronized (state) {
			// Before any speed packet there is no integrator, so nothing is reset, but listeners
			// are still told of the reset. speedData is not cleared; the getter keeps returning
			// the old snapshot until the next speed packet.
			if (state.speedIntegrator != null) state.speedIntegrator.reset();
		}
		// The emptiness check runs outside the lock, and a reset with no listeners posts nothing.
		if (speedListeners.isEmpty()) return ;
		
		// Listeners are called from the runnable given to mCallbackHandler rather than inline in
		// this method.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunSpeed.Listener listener : speedListeners) {
					listener.onRunSpeedDataReset();
				}
			}});
	}
	
	/**
	 * Called from inside the synchronized block in updateFromPacket. The final data reference is
	 * captured by the runnable, so every listener in this round gets the same snapshot.
	 */
	private void notifyRunSpeedData(final RunSpeed.Data data) {
		log.d("notifyRunSpeedData", data);
		if (speedListeners.isEmpty()) return ;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunSpeed.Listener listener : speedListeners) {
					listener.onRunSpeedData(data);
				}
			}});
	}
	
	// *******************************************************************************************
	// RunStepRate
	
	@Override
	public com.ralrevio.connector.capabilities.RunStepRate.Data getRunStepRateData() {
		synchronized (state) {
			return state.stepRateData;
		}
	}

	@Override
	public void removeListener(com.ralrevio.connector.capabilities.RunStepRate.Listener listener) {
		stepRateListeners.remove(listener);		
	}
	
	@Override
	public void resetRunStepRateData() {
		synchronized (state) {
			// Same pattern as the speed reset: the step-rate integrator is reset if one exists,
			// and stepRateData keeps its last value.
			if (state.stepRateIntegrator != null) state.stepRateIntegrator.reset();
		}
		if (stepRateListeners.isEmpty()) return ;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (com.ralrevio.connector.capabilities.RunStepRate.Listener listener : stepRateListeners) {
					listener.onRunStepRateDataReset();
				}
			}});
	}

	/**
	 * Posts the step-rate snapshot just stored by updateFromPacket; it does nothing beyond logging
	 * when the set is empty.
	 */
	private void notifyRunStepRateData(final com.ralrevio.connector.capabilities.RunStepRate.Data data) {
		log.d("notifyRunStepRateData", data);
		if (stepRateListeners.isEmpty()) return ;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (com.ralrevio.connector.capabilities.RunStepRate.Listener listener : stepRateListeners) {
					listener.onRunStepRateData(data);
				}
			}});
	}
	
	// *******************************************************************************************
	// RunStride
	
	@Override
	public com.ralrevio.connector.capabilities.RunStride.Data getRunStrideData() {
		synchronized (state) {
			return state.strideData;
		}
	}

	@Override
	public void removeListener(com.ralrevio.connector.capabilities.RunStride.Listener listener) {
		strideListeners.remove(listener);		
	}
	
	/**
	 * Stride has no reset method and no integrator or accumulator: each stride packet simply
	 * replaces the snapshot.
	 */
	private void notifyRunStrideData(final com.ralrevio.connector.capabilities.RunStride.Data data) {
		log.d("notifyRunStrideData", data);
		if (strideListeners.isEmpty()) return ;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (com.ralrevio.connector.capabilities.RunStride.Listener listener : strideListeners) {
					listener.onRunStrideData(data);
				}
			}});
	}
	
	// *******************************************************************************************
	// RunDistance
	
	@Override
	public com.ralrevio.connector.capabilities.RunDistance.Data getRunDistanceData() {
		synchronized (state) {
			return state.distanceData;
		}
	}

	@Override
	public void removeListener(com.ralrevio.connector.capabilities.RunDistance.Listener listener) {
		distanceListeners.remove(listener);		
	}
	
	@Override
	public void resetRunDistanceData() {
		synchronized (state) {
			// Resets the distance accumulator if one exists; distanceData is left unchanged until
			// the next distance packet.
			if (state.distanceAccumulator != null) state.distanceAccumulator.reset();
		}
		if (distanceListeners.isEmpty()) return ;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (com.ralrevio.connector.capabilities.RunDistance.Listener listener : distanceListeners) {
					listener.onRunDistanceDataReset();
				}
			}});
	}
	
	private void notifyRunDistanceData(final com.ralrevio.connector.capabilities.RunDistance.Data data) {
		log.d("notifyRunDistanceData", data);
		if (distanceListeners.isEmpty()) return ;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (com.ralrevio.connector.capabilities.RunDistance.Listener listener : distanceListeners) {
					listener.onRunDistanceData(data);
				}
			}});
	}
	
	// *******************************************************************************************
	// RunSteps
	
	@Override
	public com.ralrevio.connector.capabilities.RunSteps.Data getRunStepsData() {
		// Returns null until a packet with accumulated steps has been processed.
		synchronized (state) {
			return state.stepsData;
		}
	}

	@Override
	public void removeListener(com.ralrevio.connector.capabilities.RunSteps.Listener listener) {
		stepsListeners.remove(listener);		
	}
	
	@Override
	public void resetRunStepsData() {
		synchronized (state) {
			// Resets the steps accumulator if one exists; stepsData is left as it was.
			if (state.stepsAccumulator != null) state.stepsAccumulator.reset();
		}
		if (stepsListeners.isEmpty()) return ;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (com.ralrevio.connector.capabilities.RunSteps.Listener listener : stepsListeners) {
					listener.onRunStepsDataReset();
				}
			}});
	}
	
	
	private void notifyRunStepsData(final com.ralrevio.connector.capabilities.RunSteps.Data data) {
		log.d("notifyRunStepsData", data);
		if (stepsListeners.isEmpty()) return ;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (com.ralrevio.connector.capabilities.RunSteps.Listener listener : stepsListeners) {
					listener.onRunStepsData(data);
				}
			}});
	}
	
	// *******************************************************************************************
	
	@Override
	public void processPacket(Packet packet) {
		// Packets of any other type are ignored without effect. The cast below relies on the
		// isType check.
		if (packet.isType(Packet.Type.RSCM_Packet)) {
			updateFromPacket((RSCM_Packet) packet);
		}
	}

	@Override
	protected void clearListeners() {
		// Drops every listener of all five kinds at once.
		speedListeners.clear();
		stepRateListeners.clear();
		strideListeners.clear();
		distanceListeners.clear();
		stepsListeners.clear();
	}
	
	private void updateFromPacket(RSCM_Packet packet) {
		synchronized (state) {
			// The same reception time is used in milliseconds for the integrators and accumulators
			// and as a TimeInstant stamped on every Data built from this packet.
			long receptionTimeMsSinceRef = packet.getReceptionTimeMsSinceRef();			
			TimeInstant receptionTime = TimeInstant.fromMillisecondsSinceRef(receptionTimeMsSinceRef);
			
			// Each field is checked on its own, so a packet may update any subset of the five
			// snapshots.
			if (packet.hasInstantaneousCadence()) {
				int stepRate = packet.getInstantaneousCadenceRpm();
				
				// The integrator is created and the capability registered only in this null
				// branch, and resets never set it back to null. RunStepRate is therefore
				// registered once per helper, on the first cadence packet.
				if (state.stepRateIntegrator == null) {
					// The cadence is treated as a per-minute rate, so the integrator's accumulated
					// events are read below as a step count.
					state.stepRateIntegrator = new Integrator(Integrator.RateType.PER_MINUTE, stepRate, receptionTimeMsSinceRef);
					registerCapability(Capability.CapabilityType.RunStepRate);
				}
				else {
					state.stepRateIntegrator.registerRate(stepRate, receptionTimeMsSinceRef);
				}
				
				Rate lastRate = Rate.fromEventsPerMinute(state.stepRateIntegrator.getLastRate());
				Rate avgRate = Rate.fromEventsPerMinute(state.stepRateIntegrator.getAvgRate());
				// This step count comes from integrating cadence over time and is separate from
				// the device-reported total kept in stepsData.
				double steps = state.stepRateIntegrator.getAccumulatedEvents();
				TimePeriod overTime = TimePeriod.fromMilliseconds(state.stepRateIntegrator.getAccumulationTimeMs());
				
				state.stepRateData = new com.ralrevio.connector.capabilities.RunStepRate.Data(receptionTime, lastRate, avgRate, steps, overTime);
				notifyRunStepRateData(state.stepRateData);
			}
			
			if (packet.hasInstantaneousSpeed()) {
				double speedMetersPerSecond = packet.getInstantaneousSpeedMps();
				
				if (state.speedIntegrator == null) {
					// A per-second rate in metres per second, so the accumulated events below are
					// metres of distance covered.
					state.speedIntegrator = new Integrator(Integrator.RateType.PER_SECOND, speedMetersPerSecond, receptionTimeMsSinceRef);
					registerCapability(Capability.CapabilityType.RunSpeed);
				}
				else {
					state.speedIntegrator.registerRate(speedMetersPerSecond, receptionTimeMsSinceRef);
				}
				
				Speed lastRate = Speed.fromMetersPerSecond(state.speedIntegrator.getLastRate());
				Speed avgRate = Speed.fromMetersPerSecond(state.speedIntegrator.getAvgRate());
				Distance distance = Distance.fromMeters(state.speedIntegrator.getAccumulatedEvents());
				TimePeriod overTime = TimePeriod.fromMilliseconds(state.speedIntegrator.getAccumulationTimeMs());
				
				state.speedData = new RunSpeed.Data(receptionTime, lastRate, avgRate, distance, overTime);
				notifyRunSpeedData(state.speedData);
			}
			
			if (packet.hasInstantaneousStrideLength()) {
				// The stride is taken straight from the packet, with no integration or averaging.
				Distance stride = Distance.fromMeters(packet.getInstantaneousStrideLengthMeters());
				
				state.strideData = new com.ralrevio.connector.capabilities.RunStride.Data(receptionTime, stride);
				notifyRunStrideData(state.strideData);
				// Unlike the other fields, this capability is registered on every stride packet,
				// because no per-field object marks the first one.
				registerCapability(Capability.CapabilityType.RunStride);
			}
			
			if (packet.hasTotalDistance()) {
				// Judging by the divide-by-ten below, the raw total is in tenths of a metre.
				long totalRawDistance = packet.getTotalDistance_1_10m();
				
				if (state.distanceAccumulator == null) {
					// 4294967295L equals 2^32 − 1, the largest unsigned 32-bit value; the steps
					// accumulator below gets the same third argument.
					state.distanceAccumulator = new CodedValueAccumulator(totalRawDistance, receptionTimeMsSinceRef, 4294967295L);
					registerCapability(Capability.CapabilityType.RunDistance);
				}
				else {
					state.distanceAccumulator.registerValue(totalRawDistance, receptionTimeMsSinceRef);
				}
				
				// The division converts tenths of a metre to metres, for example an accumulated
				// 12345 becomes 1234.5 m. It divides by 10D, so fractional metres are kept.
				Distance totalDistance = Distance.fromMeters(state.distanceAccumulator.getAccumulatedValue() / 10D);
				TimePeriod overTime = TimePeriod.fromMilliseconds(state.distanceAccumulator.getAccumulationPeriodMs());
				
				state.distanceData = new com.ralrevio.connector.capabilities.RunDistance.Data(receptionTime, totalDistance, overTime);
				notifyRunDistanceData(state.distanceData);
			}
			
			if (packet.hasAccumulatedSteps()) {
				long totalRawSteps = packet.getAccumulatedSteps();
				
				if (state.stepsAccumulator == null) {
					// Mirrors distance: the first steps packet seeds the accumulator and registers
					// RunSteps, and later packets call registerValue.
					state.stepsAccumulator = new CodedValueAccumulator(totalRawSteps, receptionTimeMsSinceRef, 4294967295L);
					registerCapability(Capability.CapabilityType.RunSteps);
				}
				else {
					state.stepsAccumulator.registerValue(totalRawSteps, receptionTimeMsSinceRef);
				}
				
				// The value stays a whole number of steps with no unit conversion.
				long totalSteps = state.stepsAccumulator.getAccumulatedValue();
				TimePeriod overTime = TimePeriod.fromMilliseconds(state.stepsAccumulator.getAccumulationPeriodMs());
				
				state.stepsData = new com.ralrevio.connector.capabilities.RunSteps.Data(receptionTime, totalSteps, overTime);
				notifyRunStepsData(state.stepsData);
			}
		}
	}
}
