/*
 * Turns RSCM packets into five kinds of running data (step rate, speed, stride length, total
 * distance and step count) and sends each kind to its own set of listeners. processPacket keeps
 * only RSCM packets and passes them to process_RSCM_Packet. That method holds the ML lock while it
 * does its work. For each field in the packet, it creates an integrator or accumulator the first
 * time the field appears and registers that capability. It then builds an immutable data object,
 * stores it in ML as the latest value and posts it to the listeners through mCallbackHandler. The
 * getters read those latest values under the same lock, and the four reset methods reset only the
 * running state and post a reset callback.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.RunDistance;
import com.ralrevio.connector.capabilities.RunSpeed;
import com.ralrevio.connector.capabilities.RunStepRate;
import com.ralrevio.connector.capabilities.RunSteps;
import com.ralrevio.connector.capabilities.RunStride;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class RSCM_Helper extends CharacteristicHelper implements RunDistance, RunSpeed, RunStepRate, RunSteps, RunStride {

	@NonNull
	private final MustLock ML = new MustLock();

	/**
	 * Every field starts null and is created by the first packet that carries the matching value,
	 * so a null integrator or accumulator means that measure has not been seen yet.
	 */
	private class MustLock {

		/** Accumulate total distance in tenths of meters */
		CodedValueAccumulator runDistance_1_10m;

		/** Average Cadence RPM actually steps/min */
		Integrator runStepRateRpm;

		/** Integrates speed in meters per second */
		Integrator runSpeedIntegrator;

		/**
		 * Accumulates the packet's cumulative step counter, built with the same 0xFFFFFFFFL bound
		 * as the distance accumulator.
		 */
		CodedValueAccumulator runStepsCount;

		/**
		 * These latest data objects stay null until the first packet with the matching field
		 * arrives. The reset methods never clear them, so a getter keeps returning the pre-reset
		 * value until the next packet.
		 */
		RunDistance.Data runDistanceData;

		RunSpeed.Data runSpeedData;

		RunStepRate.Data runStepRateData;

		RunSteps.Data runStepsData;

		RunStride.Data runStrideData;

	}

	@NonNull
	private static final Logger L = new Logger("RSCM_Helper");

	@NonNull
	private final Set<RunDistance.Listener> mRunDistanceListeners = new CopyOnWriteArraySet<RunDistance.Listener>();

	@NonNull
	private final Set<RunSpeed.Listener> mRunSpeedListeners = new CopyOnWriteArraySet<RunSpeed.Listener>();

	@NonNull
	private final Set<RunStepRate.Listener> mRunStepRateListeners = new CopyOnWriteArraySet<RunStepRate.Listener>();

	@NonNull
	private final Set<RunSteps.Listener> mRunStepsListeners = new CopyOnWriteArraySet<RunSteps.Listener>();

	@NonNull
	private final Set<RunStride.Listener> mRunStrideListeners = new CopyOnWriteArraySet<RunStride.Listener>();

	public RSCM_Helper(@NonNull Observer observer) {
		super(observer);
	}

	@Override
	public void addListener(@NonNull RunDistance.Listener listener) {
		mRunDistanceListeners.add(listener);
	}

	@Override
	public void addListener(@NonNull RunSpeed.Listener listener) {
		mRunSpeedListeners.add(listener);
	}

	@Override
	public void addListener(@NonNull RunStepRate.Listener listener) {
		mRunStepRateListeners.add(listener);
	}

	@Override
	public void addListener(@NonNull RunSteps.Listener listener) {
		mRunStepsListeners.add(listener);
	}

	@Override
	public void addListener(@NonNull RunStride.Listener listener) {
		mRunStrideListeners.add(listener);
	}

	@Override
	public RunDistance.Data getRunDistanceData() {
		// Returns the object stored last by process_RSCM_Packet, or null before any packet with a
		// total distance; the shared lock makes the reference written on the packet thread visible
		// here.
		synchronized (ML) {
			return ML.runDistanceData;
		}
	}

	@Override
	public com.ralrevio.connector.capabilities.RunSpeed.Data getRunSpeedData() {
		synchronized (ML) {
			return ML.runSpeedData;
		}
	}

	@Override
	public com.ralrevio.connector.capabilities.RunStepRate.Data getRunStepRateData() {
		synchronized (ML) {
			return ML.runStepRateData;
		}
	}

	@Override
	public com.ralrevio.connector.capabilities.RunSteps.Data getRunStepsData() {
		synchronized (ML) {
			return ML.runStepsData;
		}
	}

	@Override
	public com.ralrevio.connector.capabilities.RunStride.Data getRunStrideData() {
		synchronized (ML) {
			return ML.runStrideData;
		}
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		// Packets of any other type are ignored; the cast assumes isType reports RSCM_Packet only
		// for that class.
		if (packet.isType(Packet.Type.RSCM_Packet)) {
			RSCM_Packet rscmPacket = (RSCM_Packet) packet;
			process_RSCM_Packet(rscmPacket);
		}
	}

	@Override
	public void removeListener(@NonNull RunDistance.Listener listener) {
		mRunDistanceListeners.remove(listener);
	}

	@Override
	public void removeListener(@NonNull RunSpeed.Listener listener) {
		mRunSpeedListeners.remove(listener);
	}

	@Override
	public void removeListener(@NonNull RunStepRate.Listener listener) {
		mRunStepRateListeners.remove(listener);
	}

	@Override
	public void removeListener(@NonNull RunSteps.Listener listener) {
		mRunStepsListeners.remove(listener);
	}

	@Override
	public void removeListener(@NonNull RunStride.Listener listener) {
		mRunStrideListeners.remove(listener);
	}

	@Override
	public void resetRunDistanceData() {
		// A reset before any distance packet finds a null accumulator and changes nothing, yet
		// listeners still receive the reset callback.
		synchronized (ML) {
			if (ML.runDistance_1_10m != null) ML.runDistance_1_10m.reset();
		}

		// Returns early when nobody listens, so a listener added after this check misses this
		// reset.
		if (mRunDistanceListeners.isEmpty()) return;

		// The post happens after the lock is released, so no listener runnable is queued while ML
		// is held here.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunDistance.Listener listener : mRunDistanceListeners) {
					listener.onRunDistanceDataReset();
				}
			}
		});
	}

	@Override
	public void resetRunSpeedData() {
		synchronized (ML) {
			if (ML.runSpeedIntegrator != null) ML.runSpeedIntegrator.reset();
		}

		if (mRunSpeedListeners.isEmpty()) return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunSpeed.Listener listener : mRunSpeedListeners) {
					listener.onRunSpeedDataReset();
				}
			}
		});
	}

	@Override
	public void resetRunStepRateData() {
		synchronized (ML) {
			if (ML.runStepRateRpm != null) ML.runStepRateRpm.reset();
		}

		if (mRunStepRateListeners.isEmpty()) return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunStepRate.Listener listener : mRunStepRateListeners) {
					listener.onRunStepRateDataReset();
				}
			}
		});
	}

	@Override
	public void resetRunStepsData() {
		synchronized (ML) {
			if (ML.runStepsCount != null) ML.runStepsCount.reset();
		}

		if (mRunStepsListeners.isEmpty()) return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunSteps.Listener listener : mRunStepsListeners) {
					listener.onRunStepsDataReset();
				}
			}
		});
	}

	/**
	 * Called from process_RSCM_Packet while ML is held, so only the post happens here. The final
	 * data object is captured in the runnable, so each listener gets the value built for this
	 * packet even if a newer packet replaces ML.runDistanceData before the runnable runs.
	 */
	private void notifyRunDistanceData(final RunDistance.Data data) {
		L.v("notifyRunDistanceData", data);

		if (mRunDistanceListeners.isEmpty()) return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunDistance.Listener listener : mRunDistanceListeners) {
					listener.onRunDistanceData(data);
				}
			}
		});
	}

	/**
	 * Same capture-and-post pattern as the distance notification, with no listeners meaning no
	 * post at all.
	 */
	private void notifyRunSpeedData(final RunSpeed.Data data) {
		L.v("notifyRunSpeedData", data);

		if (mRunSpeedListeners.isEmpty()) return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunSpeed.Listener listener : mRunSpeedListeners) {
					listener.onRunSpeedData(data);
				}
			}
		});
	}

	private void notifyRunStepRateData(final RunStepRate.Data data) {
		L.v("notifyRunStepRateData", data);

		if (mRunStepRateListeners.isEmpty()) return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunStepRate.Listener listener : mRunStepRateListeners) {
					listener.onRunStepRateData(data);
				}
			}
		});
	}

	private void notifyRunStepsData(final RunSteps.Data data) {
		L.v("notifyRunStepsData", data);

		if (mRunStepsListeners.isEmpty()) return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunSteps.Listener listener : mRunStepsListeners) {
					listener.onRunStepsData(data);
				}
			}
		});
	}

	/**
	 * Stride has no reset method in this class, so only stride data is ever posted to these
	 * listeners.
	 */
	private void notifyRunStrideData(final RunStride.Data data) {
		L.v("notifyRunStrideData", data);

		if (mRunStrideListeners.isEmpty()) return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunStride.Listener listener : mRunStrideListeners) {
					listener.onRunStrideData(data);
				}
			}
		});
	}

	/**
	 * All five sections share one hold of ML and the packet's timeMs. Each section is independent,
	 * so a packet may update any subset of the measures. They run in the order step rate, speed,
	 * stride, distance, steps, which is also the order their notifications are posted.
	 */
	private void process_RSCM_Packet(@NonNull RSCM_Packet packet) {
		synchronized (ML) {
			long timeMs = packet.getTimeMs();

			if (packet.hasCadence()) {
				int rpm = packet.getInstantaneousCadenceRpm();

				// The first cadence reading seeds the Integrator with its rate and time and
				// registers RunStepRate. Registration sits only in this branch, and reset keeps
				// the Integrator object, so the capability is registered once per helper.
				if (ML.runStepRateRpm == null) {
					ML.runStepRateRpm = new Integrator(Integrator.RateType.PER_MINUTE, rpm, timeMs);
					registerCapability(Capability.CapabilityType.RunStepRate);
				} else {
					ML.runStepRateRpm.registerRate(rpm, timeMs);
				}

				// The Integrator was built as PER_MINUTE, so its last and average rates are
				// wrapped with fromEventsPerMinute; its accumulated events are a step count kept
				// as a double.
				Rate stepRate = Rate.fromEventsPerMinute(ML.runStepRateRpm.getLastRate());
				Rate avgStepRate = Rate.fromEventsPerMinute(ML.runStepRateRpm.getAvgRate());
				double accumSteps = ML.runStepRateRpm.getAccumulatedEvents();
				TimePeriod accumTime = TimePeriod.fromMilliseconds(ML.runStepRateRpm.getAccumulationTimeMs());

				ML.runStepRateData = new RunStepRateData(timeMs, stepRate, avgStepRate, accumSteps, accumTime);
				notifyRunStepRateData(ML.runStepRateData);
			}

			if (packet.hasSpeed()) {
				double speedMps = packet.getSpeedMps();

				// Same seeding pattern as cadence but PER_SECOND with metres per second, which is
				// why the accumulated events are wrapped as a Distance in metres below.
				if (ML.runSpeedIntegrator == null) {
					ML.runSpeedIntegrator = new Integrator(Integrator.RateType.PER_SECOND, speedMps, timeMs);
					registerCapability(Capability.CapabilityType.RunSpeed);
				} else {
					ML.runSpeedIntegrator.registerRate(speedMps, timeMs);
				}

				Speed speed = Speed.fromMetersPerSecond(ML.runSpeedIntegrator.getLastRate());
				Speed avgSpeed = Speed.fromMetersPerSecond(ML.runSpeedIntegrator.getAvgRate());
				Distance accumDistance = Distance.fromMeters(ML.runSpeedIntegrator.getAccumulatedEvents());
				TimePeriod accumTime = TimePeriod.fromMilliseconds(ML.runSpeedIntegrator.getAccumulationTimeMs());

				ML.runSpeedData = new RunSpeedData(timeMs, speed, avgSpeed, accumDistance, accumTime);
				notifyRunSpeedData(ML.runSpeedData);
			}

			if (packet.hasStrideLength()) {
				double strideLengthMeters = packet.getInstantaneousStrideLengthMeters();
				Distance strideLength = Distance.fromMeters(strideLengthMeters);
				ML.runStrideData = new RunStrideData(timeMs, strideLength);
				notifyRunStrideData(ML.runStrideData);
				// Stride keeps no running state, so unlike the other measures its capability is
				// registered on every stride packet, not just the first.
				registerCapability(Capability.CapabilityType.RunStride);
			}

			if (packet.hasTotalDistance()) {
				long total_1_10m = packet.getTotalDistance_1_10m();

				if (ML.runDistance_1_10m == null) {
					// The third argument, 0xFFFFFFFFL, is the largest unsigned 32-bit value, given
					// as the bound of the packet's total-distance counter.
					ML.runDistance_1_10m = new CodedValueAccumulator(total_1_10m, timeMs, 0xFFFFFFFFL);
					registerCapability(Capability.CapabilityType.RunDistance);
				} else {
					ML.runDistance_1_10m.registerValue(total_1_10m, timeMs);
				}

				// The accumulator counts tenths of a metre, so dividing by 10.0 gives metres: an
				// accumulated 12345 becomes 1234.5 m.
				Distance accumDistance = Distance.fromMeters(ML.runDistance_1_10m.getAccumulatedValue() / 10.0d);
				TimePeriod accumPeriod = TimePeriod.fromMilliseconds(ML.runDistance_1_10m.getAccumulationPeriodMs());

				ML.runDistanceData = new RunDistanceData(timeMs, accumDistance, accumPeriod);
				notifyRunDistanceData(ML.runDistanceData);
			}

			if (packet.hasAccumulatedSteps()) {
				// This count comes from the packet's cumulative counter, computed separately from
				// the step-rate section's accumSteps, which is integrated from cadence.
				long total_Steps = packet.getAccumulatedSteps();

				if (ML.runStepsCount == null) {
					ML.runStepsCount = new CodedValueAccumulator(total_Steps, timeMs, 0xFFFFFFFFL);
					registerCapability(Capability.CapabilityType.RunSteps);
				} else {
					ML.runStepsCount.registerValue(total_Steps, timeMs);
				}

				// Unlike distance, the step count is used as is, with no unit scaling.
				long accumSteps = ML.runStepsCount.getAccumulatedValue();
				TimePeriod accumPeriod = TimePeriod.fromMilliseconds(ML.runStepsCount.getAccumulationPeriodMs());

				ML.runStepsData = new RunStepsData(timeMs, accumSteps, accumPeriod);
				notifyRunStepsData(ML.runStepsData);
			}
		}
	}

	@Override
	protected void clearListeners() {
		// A posted runnable that starts its loop after these clears finds its set empty and calls
		// nobody.
		mRunDistanceListeners.clear();
		mRunSpeedListeners.clear();
		mRunStepRateListeners.clear();
		mRunStepsListeners.clear();
		mRunStrideListeners.clear();
	}

	// //////////////////////////////////////////////////////////////////////////////
	// CapabilityData impl
	// //////////////////////////////////////////////////////////////////////////////

	private static class RunDistanceData extends CapabilityData implements RunDistance.Data {

		/**
		 * Immutable value handed to listeners and returned by the getter; the distance is already
		 * in metres.
		 */
		@NonNull
		private final Distance accumulatedDistance;

		@NonNull
		private final TimePeriod accumulationPeriod;

		public RunDistanceData(long timeMs, @NonNull Distance accumulatedDistance,
				@NonNull TimePeriod accumulationPeriod) {
			super(timeMs);
			this.accumulatedDistance = accumulatedDistance;
			this.accumulationPeriod = accumulationPeriod;
		}

		@Override
		public @NonNull Distance getAccumulatedDistance() {
			return accumulatedDistance;
		}

		@Override
		public @NonNull TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}

		@Override
		public String toString() {
			return "RunDistanceData [accumDist=" + accumulatedDistance + " accumPeriodMs="
					+ accumulationPeriod.asMs() + " " + getTimeMs() + "]";
		}

	}

	/**
	 * Holds the instant and average speed together with the distance and time integrated by
	 * runSpeedIntegrator for the same packet.
	 */
	private static class RunSpeedData extends CapabilityData implements com.ralrevio.connector.capabilities.RunSpeed.Data {

		@NonNull
		private final Speed speed;

		@NonNull
		private final Speed avgSpeed;

		@NonNull
		private final Distance accumulatedDistance;

		@NonNull
		private final TimePeriod accumulationPeriod;

		public RunSpeedData(long timeMs, @NonNull Speed speed, @NonNull Speed avgSpeed,
				@NonNull Distance accumulatedDistance, @NonNull TimePeriod accumulationPeriod) {
			super(timeMs);
			this.speed = speed;
			this.avgSpeed = avgSpeed;
			this.accumulatedDistance = accumulatedDistance;
			this.accumulationPeriod = accumulationPeriod;
		}

		@Override
		public @NonNull Speed getSpeed() {
			return speed;
		}

		@Override
		public @NonNull Distance getAccumulatedDistance() {
			return accumulatedDistance;
		}

		@Override
		public @NonNull TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}

		@Override
		public @NonNull Speed getAvgSpeed() {
			return avgSpeed;
		}

		@Override
		public String toString() {
			return "Data [speed=" + speed + " avg=" + avgSpeed + ", accumDist=" + accumulatedDistance
					+ ", accumPeriodMs=" + accumulationPeriod.asMs() + " " + getTimeMs() + "]";
		}
	}

	private static class RunStepRateData extends CapabilityData implements com.ralrevio.connector.capabilities.RunStepRate.Data {

		@NonNull
		private final Rate stepRate;

		@NonNull
		private final Rate avgStepRate;

		/**
		 * Kept as a double, as the Integrator returns it, because it is integrated from cadence
		 * rather than counted.
		 */
		private final double accumulatedSteps;

		@NonNull
		private final TimePeriod accumulationPeriod;

		public RunStepRateData(long timeMs, @NonNull Rate stepRate, @NonNull Rate avgStepRate,
				double accumulatedSteps, @NonNull TimePeriod accumulationPeriod) {
			super(timeMs);
			this.stepRate = stepRate;
			this.avgStepRate = avgStepRate;
			this.accumulatedSteps = accumulatedSteps;
			this.accumulationPeriod = accumulationPeriod;
		}

		@Override
		public @NonNull Rate getStepRate() {
			return stepRate;
		}

		@Override
		public double getAccumulatedSteps() {
			return accumulatedSteps;
		}

		@Override
		public @NonNull TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}

		@Override
		public @NonNull Rate getAvgStepRate() {
			return avgStepRate;
		}

		@Override
		public String toString() {
			// Unlike the other toString methods, this prints the period object itself rather than
			// asMs() and formats the steps with sDecimalFormat.
			return "RunStepRate.Data [stepRate=" + stepRate + " accumSteps="
					+ sDecimalFormat.format(accumulatedSteps) + " " + "accumPeriodMs=" + accumulationPeriod
					+ " " + getTimeMs() + "]";
		}

	}

	private static class RunStepsData extends CapabilityData implements
			com.ralrevio.connector.capabilities.RunSteps.Data {

		/**
		 * A whole-step count from the packet counter, hence long rather than double.
		 */
		private final long accumulatedSteps;

		@NonNull
		private final TimePeriod accumulationPeriod;

		public RunStepsData(long timeMs, long accumulatedSteps, @NonNull TimePeriod accumulationPeriod) {
			super(timeMs);
			this.accumulatedSteps = accumulatedSteps;
			this.accumulationPeriod = accumulationPeriod;
		}

		@Override
		public long getAccumulatedSteps() {
			return accumulatedSteps;
		}

		@Override
		public @NonNull TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}

		@Override
		public String toString() {
			return "RunStepsData [accumSteps=" + accumulatedSteps + " accumPeriodMs="
					+ accumulationPeriod.asMs() + " " + getTimeMs() + "]";
		}

	}

	private static class RunStrideData extends CapabilityData implements RunStride.Data {

		/**
		 * Only the instantaneous stride length from the latest packet; no running total is kept.
		 */
		@NonNull
		private final Distance strideLength;

		public RunStrideData(long timeMs, @NonNull Distance strideLength) {
			super(timeMs);
			this.strideLength = strideLength;
		}

		@Override
		public @NonNull Distance getStrideLength() {
			return strideLength;
		}

		@Override
		public String toString() {
			return "RunStrideData [" + strideLength + " " + getTimeMs() + "]";
		}

	}

}
