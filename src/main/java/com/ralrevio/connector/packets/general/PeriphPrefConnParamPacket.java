/*
 * Holds a peripheral's preferred connection parameters, read as four unsigned 16-bit fields in
 * order: minimum interval, maximum interval, slave latency and timeout multiplier. decode reads
 * them from a Decoder, converts both intervals to milliseconds and returns an immutable instance.
 * It returns null after logging if reading fails.
 */
package com.ralrevio.connector.packets.general;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class PeriphPrefConnParamPacket extends Packet {
	private static final Logger logger = new Logger("PeriphPrefConnParamPacket");
	
	private final float minConnIntervalMs;
	private final float maxConnIntervalMs;
	private final int slaveLatency;
	private final int timeoutMultiplier;
	
	/**
	 * Expects intervals already in milliseconds and performs no range checks.
	 */
	public PeriphPrefConnParamPacket(float minConnInterval, float maxConnInterval, int slaveLat, int timeoutMutliplier) {
		super(Packet.Type.PeriphPrefConnParamPacket);
		this.minConnIntervalMs = minConnInterval;
		this.maxConnIntervalMs = maxConnInterval;
		this.slaveLatency = slaveLat;
		this.timeoutMultiplier = timeoutMutliplier;
	}

	static public PeriphPrefConnParamPacket decode(Decoder decoder) {
		try {
			// connection intervals are sent in units of 1.25 ms
			final float minConnIntervalMs = decoder.uint16() * 1.25f;
			// For example, a raw value of 24 becomes 24 × 1.25 = 30.0 ms.
			final float maxConnIntervalMs = decoder.uint16() * 1.25f;
			final int slaveLatency = decoder.uint16();
			// Kept in its raw units with no conversion.
			final int timeoutMultiplier = decoder.uint16();

			return new PeriphPrefConnParamPacket(minConnIntervalMs, maxConnIntervalMs, slaveLatency, timeoutMultiplier);
		} catch (Exception e) {
			logger.e("decode Exception", e);
			e.printStackTrace();
		}
		return null;
	}

	public float getMinConnIntervalMs() {
		return minConnIntervalMs;
	}

	public float getMaxConnIntervalMs() {
		return maxConnIntervalMs;
	}

	public int getSlaveLat() {
		return slaveLatency;
	}

	public int getTimeoutMutliplier() {
		return timeoutMultiplier;
	}

	@Override
	public String toString() {
		return "PeriphPrefConnParamPacket [minConnIntervalMs=" + minConnIntervalMs + ", maxConnIntervalMs="
				+ maxConnIntervalMs + ", slaveLat=" + slaveLatency + ", timeoutMutliplier=" + timeoutMultiplier + "]";
	}

}
