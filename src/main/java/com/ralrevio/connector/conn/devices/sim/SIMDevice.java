/*
 * Fakes a sensor for the product type in its connection params by generating packets from
 * oscillating values and feeding them to characteristic helpers. The constructor creates and
 * registers only the helpers that product type needs, then starts a poller. Each poll first
 * reports the connection once, then builds a packet for the product and calls processPacket on the
 * matching helper. The helper fields, the simulators and the connected flags are shared between
 * the constructor, disconnect() and the poll callback. Connection state changes reach the observer
 * through runnables posted to the handler.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.DWE_Helper;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.packets.CPMMS_Packet;
import com.ralrevio.connector.packets.CSCM_Packet;
import com.ralrevio.connector.packets.HRM_Packet;
import com.ralrevio.connector.packets.RSCM_Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;
import com.ralrevio.common.threading.Poller;

public class SIMDevice extends GenericDevice {

	/**
	 * Simulates a value that oscillates from min to max.
	 * <p>
	 * Calling {@link #advance() advance()} will advance the value by the step size and return the new value.
	 */
	private static class OscillatingValue {

		final double min;

		final double max;

		final double step;

		/**
		 * Last returned value; it starts at min, so the first advance() returns min + step.
		 */
		double current;

		/**
		 * Direction of the next step; it flips only when a step would pass a bound.
		 */
		boolean rising;

		OscillatingValue(double min, double max, double step) {
			this.min = min;
			this.max = max;
			this.step = step;
			this.current = min;
			this.rising = true;
		}

		/**
		 * Moves one step in the current direction and reverses instead of passing a bound: with
		 * min 100, max 230 and step 5 the values run 105, 110 … 230, then 235 would exceed max so
		 * 225 is returned and the value falls to 100, where 95 would pass min and 105 is returned.
		 */
		double advance() {
			double next;

			if (rising) {
				next = current + step;
				if (next > max) {
					next = current - step;
					rising = false;
				}
			} else {
				next = current - step;
				if (next < min) {
					next = current + step;
					rising = true;
				}
			}

			current = next;

			return current;
		}

		int advanceInt() {
			// The cast truncates toward zero, so 2.3 becomes 2.
			return (int) advance();
		}
	}

	/**
	 * Simulates an oscillating speed and keeps total distance as a result.
	 * <p>
	 * Calling {@link #advance(long) advance(long)} will advance the value by the step size and return a <speed,distance>
	 * Pair.
	 */
	private static class DistanceIntegrator {

		final OscillatingValue oscillator;

		/**
		 * Sum of speed times elapsed milliseconds over all calls; it is never reset.
		 */
		double total = 0;

		/**
		 * 0 means no earlier sample, so the first call adds no distance; a timestamp of 0 is
		 * treated the same way.
		 */
		long lastTimeMs = 0L;

		DistanceIntegrator(double min, double max, double step) {
			this.oscillator = new OscillatingValue(min, max, step);
		}

		/**
		 * Advance the simulation which will return <speed, distance>
		 * 
		 * @param timestampMs
		 * @return <speed, distance> Pair
		 */
		Pair<Double, Double> advance(long timestampMs) {
			double speed = oscillator.advance();

			// The newly advanced speed is applied to the whole gap since the last call: speed 1.0
			// at 2000 after a call at 1000 adds 1000 to total.
			if (lastTimeMs > 0L) {
				double deathStep = speed * (timestampMs - lastTimeMs);
				total += deathStep;
			}

			lastTimeMs = timestampMs;

			return new Pair<Double, Double>(speed, total);
		};
	}

	/**
	 * Simulates a revolution counter whose rate per minute oscillates. Calling {@link #nextSample(long) nextSample}
	 * regularly returns a result only when the next revolution is due.
	 */
	private static class RevolutionSimulator {

		final OscillatingValue oscillator;

		long count = 0;

		/**
		 * -1 means not started; the first nextSample call sets it to that call's timestamp, so a
		 * revolution is due at once.
		 */
		long nextTimeMs = -1;

		/**
		 * Event time of the next revolution in 1/1024 s units, kept as a double so that rounding
		 * does not build up between samples.
		 */
		double accumulated = 0;

		RevolutionSimulator(double min, double max, double step) {
			this.oscillator = new OscillatingValue(min, max, step);
		}

		/**
		 * Advance the simulation.
		 * <p>
		 * The accumulated value is the revolution event time in 1/1024 second units.
		 * 
		 * @param timestampMs
		 * @return <count, accumulated> Pair, or null if no revolution is due yet
		 */
		public Pair<Long, Long> nextSample(long timestampMs) {
			Pair<Long, Long> result = null;

			if (nextTimeMs == -1) {
				nextTimeMs = timestampMs;
			}

			if (timestampMs >= nextTimeMs) {

				final double rpm = (double) oscillator.advance();
				// Milliseconds per revolution: with the cadence range 40 to 60 and step 2 the
				// first rpm is 42, giving 60000 / 42 ≈ 1428.57 ms and accum ≈ 1462.86 ticks of
				// 1/1024 s.
				final double i = 1 / rpm * 60 * 1000;

				final double accum = i * 1024 / 1000;

				// The pair holds the count and event time before this revolution is added, so the
				// first sample is (0, 0) and the second (1, 1463).
				result = new Pair<Long, Long>(this.count, Math.round(accumulated));

				this.count++;
				// Compound assignment to a long truncates the sum, so the next due time is cut to
				// whole milliseconds (t + 1428), while accumulated keeps the fraction.
				this.nextTimeMs += i;
				this.accumulated += accum;
			}

			return result;
		}

	}

	private final Logger log;

	/**
	 * Set true in the constructor and false by disconnect(); the poll callback reads it to decide
	 * what to report.
	 */
	private boolean connected;

	/**
	 * Keeps onDeviceConnected from being posted more than once.
	 */
	private boolean connectedReported = false;

	private final Poller poller = new Poller(100) {

		@Override
		protected void onPoll() {
			poller.getPollCountSec();
			long ms = poller.getPollCountMs();

			// True only when the poll's millisecond count is a multiple of 1000; heart rate,
			// footpod, power and DWE packets wait for it, while the revolution simulators are
			// asked on every poll and decide for themselves when a revolution is due.
			boolean oneSecond = (ms % 1000 == 0);

			// The poll that reports the connection emits no packet, and neither does the poll that
			// sees disconnect(), which stops polling and posts onDeviceDisconnected.
			if (connected && !connectedReported) {
				connectedReported = true;
				notifyDeviceConnected();
			} else if (!connected && poller.isPolling()) {
				poller.stop();
				notifyDeviceDisconnected();
			} else {
				long now = System.currentTimeMillis();

				ConnectionParams cp = getConnectionParams();
				ProductType pt = cp.getProductType();

				switch (pt) {
				case GENERIC_HEARTRATE:
					if (oneSecond) {
						simulateHrm(now);
					}
					break;
				case GENERIC_FOOTPOD:
					if (oneSecond) {
						simulateRsc(ms);
					}
					break;
				case WAHOO_RPM:
					simulateCscFromRpm(ms, now);
					break;
				case WAHOO_BLUESC:
					simulateCscFromRevolutions(ms, now);
					break;
				case GENERIC_BIKE_POWER:
					if (oneSecond) {
						simulateCpmm(now);
					}
					// The speed and cadence helper exists only for power devices whose name
					// contains PWR-SPD-CAD.
					if (cscHelper != null) {
						simulateCscFromRevolutions(ms, now);
					}
					break;
				case WAHOO_RFLKT_PLUS:
					if (oneSecond) {
						simulateDwe(now);
					}
					break;
				default:
					throw new AssertionError(pt + " not simulated yet");
				}
			}

		}

		private void simulateCpmm(long now) {
			CPMMS_Packet cpmmPacket = new CPMMS_Packet(now, wheelSpeedSimulator.advanceInt());
			log.i("SIMULATING", cpmmPacket);
			cpmmHelper.processPacket(cpmmPacket);
		}

		private void simulateCscFromRevolutions(long ms, long now) {
			Pair<Long, Long> cadence = cadenceSimulator.nextSample(ms);
			Pair<Long, Long> totalPower = totalPowerSimulator.nextSample(ms);

			// Each simulator returns null until its next revolution is due; a packet is sent if
			// either is due, with the other one's fields left null.
			if ((cadence != null) || (totalPower != null)) {
				// (int) (long) unboxes the Long and narrows it for the Integer fields.
				Integer rev = (cadence != null ? (int) (long) cadence.first : null);
				Integer rtc = (cadence != null ? (int) (long) cadence.second : null);
				Long wev = (totalPower != null ? totalPower.first : null);
				Integer wtc = (totalPower != null ? (int) (long) totalPower.second : null);
				CSCM_Packet cscPacket = new CSCM_Packet(now, rev, rtc, wev, wtc);
				log.i("SIMULATING", cscPacket);
				cscHelper.processPacket(cscPacket);
			}
		}

		private void simulateCscFromRpm(long ms, long now) {
			Pair<Long, Long> rpm = crankSimulator.nextSample(ms);

			if (rpm != null) {
				Integer rev = (int) (long) rpm.first;
				Integer rtc = (int) (long) rpm.second;
				// For this product only the first two fields are filled; the other two are always
				// null.
				Long wev = null;
				Integer wtc = null;
				CSCM_Packet cscPacket = new CSCM_Packet(now, rev, rtc, wev, wtc);
				log.i("SIMULATING", cscPacket);
				cscHelper.processPacket(cscPacket);
			}
		}

		/**
		 * Simulate a DWE packet
		 * 
		 * @param now
		 */
		private void simulateDwe(long now) {
			double wheelPressurePsi = wheelEventSimulator.advance();
			double wheelTemperatureCelcius = powerSimulator.advance();

			DWE_Packet dwePacket = new DWE_Packet(now, wheelPressurePsi, wheelTemperatureCelcius);
			log.i("SIMULATING", dwePacket);
			dweHelper.processPacket(dwePacket);
		}

		private void simulateHrm(long now) {
			int heartrate = heartRateSimulator.advanceInt();
			HRM_Packet hrPacket = new HRM_Packet(heartrate, now);
			log.i("SIMULATING", hrPacket);
			hrmHelper.processPacket(hrPacket);
		}

		private void simulateRsc(long ms) {
			int rpm = rpmSimulator.advanceInt();
			// The poll's millisecond count serves as the timestamp, so distance accrues over the
			// elapsed poll time.
			Pair<Double, Double> distance = distanceIntegrator.advance(ms);
			float distanceM = distance.first.floatValue();
			int totalTripMeters = distance.second.intValue();
			float speedMpS = (float) speedSimulator.advance();
			RSCM_Packet rscPacket = new RSCM_Packet(rpm, totalTripMeters, distanceM, speedMpS, true);
			log.i("SIMULATING", rscPacket);
			rscHelper.processPacket(rscPacket);
		}
	};

	/**
	 * Observer notifications are posted through this handler rather than called directly from the
	 * poll callback.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each stays null unless the constructor's product switch creates it; the simulate method for
	 * a product uses its helper without a null check.
	 */
	private CPMM_Helper cpmmHelper = null;
	private CSCM_Helper cscHelper = null;
	private DWE_Helper dweHelper = null;
	private HRM_Helper hrmHelper = null;
	private RSCM_Helper rscHelper = null;

	/**
	 * Arguments are min, max and step; for revolution simulators the value is read as revolutions
	 * per minute.
	 */
	private final RevolutionSimulator cadenceSimulator = new RevolutionSimulator(40, 60, 2);

	private final RevolutionSimulator totalPowerSimulator = new RevolutionSimulator(240, 360, 5);

	private final OscillatingValue heartRateSimulator = new OscillatingValue(100, 230, 5);

	private final OscillatingValue wheelSpeedSimulator = new OscillatingValue(33, 200, 2);

	private final OscillatingValue wheelEventSimulator = new OscillatingValue(101025, 101625, 30);

	private final RevolutionSimulator crankSimulator = new RevolutionSimulator(60, 70, 1);

	private final OscillatingValue rpmSimulator = new OscillatingValue(40, 100, 5);

	private final DistanceIntegrator distanceIntegrator = new DistanceIntegrator(0, 12.5, 0.5);

	private final OscillatingValue speedSimulator = new OscillatingValue(0, 2.3, 0.2);

	private final OscillatingValue powerSimulator = new OscillatingValue(20, 35, 1);

	/**
	 * Lets the helpers query this device and forwards newly detected capabilities to the device
	 * observer with this device as the source.
	 */
	private final CharacteristicHelper.Observer helperObserver = new CharacteristicHelper.Observer() {

		@Override
		public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
			return SIMDevice.this.getCurrentCapability(capabilityType);
		}

		@Override
		public ProductType getProductType() {
			return SIMDevice.this.getProductType();
		}

		@Override
		public boolean isConnected() {
			return SIMDevice.this.isConnected();
		}

		@Override
		public void onNewCapabilityDetected(Capability.CapabilityType capabilityType) {
			SIMDevice.this.getObserver().onNewCapabilityDetected(SIMDevice.this, capabilityType);
		}
	};

	public SIMDevice(Context context, ConnectionParams connectionParams, GenericDevice.Observer observer) {
		super(context, connectionParams, observer);
		this.log = new Logger("SIMDevice-" + connectionParams.getId());
		// Set before the poller starts so that the first poll posts onDeviceConnected.
		this.connected = true;

		poller.start();
		notifyDeviceConnecting();

		ProductType pt = connectionParams.getProductType();

		switch (pt) {
		case GENERIC_HEARTRATE:
			hrmHelper = new HRM_Helper(helperObserver);
			registerHelper(hrmHelper);
			break;
		case GENERIC_FOOTPOD:
			rscHelper = new RSCM_Helper(helperObserver);
			registerHelper(rscHelper);
			break;
		case WAHOO_RPM:
			cscHelper = new CSCM_Helper(helperObserver);
			registerHelper(cscHelper);
			break;
		case WAHOO_BLUESC:
			cscHelper = new CSCM_Helper(helperObserver);
			registerHelper(cscHelper);
			break;
		case GENERIC_BIKE_POWER:
			cpmmHelper = new CPMM_Helper(helperObserver);
			registerHelper(cpmmHelper);
			// A name containing PWR-SPD-CAD adds a speed and cadence helper on top of power.
			if (connectionParams.getName().contains("PWR-SPD-CAD")) {
				cscHelper = new CSCM_Helper(helperObserver);
				registerHelper(cscHelper);
			}
			break;
		case WAHOO_RFLKT_PLUS:
			dweHelper = new DWE_Helper(getContext(), helperObserver);
			registerHelper(dweHelper);
			break;
		default:
			// Unlisted product types fail here with AssertionError, so a new type needs a case
			// both here and in onPoll.
			throw new AssertionError(pt + " not simulated yet");
		}
	}

	@Override
	public void disconnect() {
		// Only clears the flag; the next poll stops the poller and posts onDeviceDisconnected.
		connected = false;
		notifyDeviceDisconnecting();
	}

	@Override
	public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
		// Follows the poller rather than the flag, so the state stays CONNECTED after disconnect()
		// until the next poll stops polling.
		return poller.isPolling() ? HardwareConnectorEnums.SensorConnectionState.CONNECTED
				: HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
	}

	@Override
	public String getDeviceManufacturer() {
		return "Simulated";
	}

	@Override
	public String getName() {
		return getConnectionParams().getName();
	}

	@Override
	public int getRssi() {
		// Fixed value reported for every simulated device.
		return -55;
	}

	protected boolean isConnected() {
		return connected;
	}

	private void notifyDeviceConnected() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				getObserver().onDeviceConnected(SIMDevice.this);
			}
		});
	}

	private void notifyDeviceConnecting() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				getObserver().onDeviceConnecting(SIMDevice.this);
			}
		});
	}

	private void notifyDeviceDisconnected() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				getObserver().onDeviceDisconnected(SIMDevice.this);
			}
		});
	}

	private void notifyDeviceDisconnecting() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				getObserver().onDeviceDisconnecting(SIMDevice.this);
			}
		});
	}
}
