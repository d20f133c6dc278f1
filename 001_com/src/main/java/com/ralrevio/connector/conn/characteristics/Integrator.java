/*
 * Integrates a series of rate samples over device time into an event count, using the trapezoid
 * rule between each pair of consecutive samples. It then reports the mean rate over the covered
 * window. The constructor records the first sample, and each registerRate call adds the area since
 * the previous sample. reset starts a new window at the last sample and keeps its rate as the
 * starting point.
 */
package com.ralrevio.connector.conn.characteristics;

public class Integrator {

	public enum RateType {
		PER_MINUTE, PER_SECOND
	}

	private final RateType rateType;

	private double lastEventsPerMs;

	private double accumulatedEvents;

	private long samples;

	private long lastTimeMs, firstTimeMs;

	private long avgMsPerSample;

	private double lastRate;

	public Integrator(RateType rateType, double rate, long deviceTimeMs) {
		this.rateType = rateType;
		this.lastRate = rate;
		this.lastEventsPerMs = toEventsPerMs(rateType, rate);
		this.lastTimeMs = deviceTimeMs;
		this.firstTimeMs = deviceTimeMs;
		this.samples += 1;
	}

	private static double toEventsPerMs(RateType rateType, double rate) {
		switch (rateType) {
		case PER_MINUTE:
			return rate / (60.0 * 1000.0);
		case PER_SECOND:
			return rate / (1000.0);
		}

		throw new AssertionError("Unexpected enum constant " + rateType);
	}

	public void registerRate(double rate, long deviceTimeMs) {
		// Adds the trapezoid area between the previous sample and the new one. Example with
		// PER_MINUTE: rate 60 (0.001/ms) and then 120 at +1000 ms (0.002/ms) gives 1.0 + 0.5 = 1.5
		// events.
		final double time = deviceTimeMs - lastTimeMs;

		final double eventsPerMs = toEventsPerMs(rateType, rate);
		final double eventsPeriod = lastEventsPerMs * time;
		final double eventsRamp = (eventsPerMs - lastEventsPerMs) * time * 0.5;

		final double events = eventsPeriod + eventsRamp;

		accumulatedEvents += events;
		lastEventsPerMs = eventsPerMs;

		samples += 1;

		lastRate = rate;
		lastTimeMs = deviceTimeMs;
		// Integer division over all samples, counting the first one, so two samples 1000 ms apart
		// give 500.
		avgMsPerSample = (lastTimeMs - firstTimeMs) / samples;
	}

	public long getAccumulationTimeMs() {
		return lastTimeMs - firstTimeMs;
	}

	public long getAvgMsPerSample() {
		return avgMsPerSample;
	}

	public double getAccumulatedEvents() {
		return accumulatedEvents;
	}

	public double getAvgRate() {
		// When nothing has accumulated, as right after construction or reset, this returns the
		// last rate and also avoids dividing by a zero-length window.
		if (accumulatedEvents == 0) {
			// an initialRate or last rate was set, send the last rate
			return lastRate;
		}
		// In the example above, 1.5 events over 1000 ms is 0.0015/ms, which is reported as 90 per
		// minute.
		final double accEventsPerMs = accumulatedEvents / (lastTimeMs - firstTimeMs);
		switch (rateType) {
		case PER_MINUTE:
			return accEventsPerMs * 1000 * 60;
		case PER_SECOND:
			return accEventsPerMs * 1000;
		}

		throw new AssertionError("Unexpected enum constant " + rateType);
	}

	public RateType getRateType() {
		return rateType;
	}

	public double getLastRate() {
		return lastRate;
	}

	public void reset() {
		firstTimeMs = lastTimeMs;
		lastEventsPerMs = toEventsPerMs(rateType, lastRate);
		accumulatedEvents = 0;
		samples = 1;
		avgMsPerSample = 0;
	}

	@Override
	public String toString() {
		return "Integrator [rateType=" + rateType + ", lastEventsPerMs=" + lastEventsPerMs + ", accumulatedEvents="
				+ accumulatedEvents + ", samples=" + samples + ", lastTimeMs=" + lastTimeMs + ", firstTimeMs="
				+ firstTimeMs + ", avgMsPerSample=" + avgMsPerSample + ", lastRate=" + lastRate + ", getAvgRate()="
				+ getAvgRate() + "]";
	}

}
