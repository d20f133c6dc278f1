/*
 * Carries one running speed-and-cadence measurement, with a separate presence flag for each value
 * so callers can tell zero from absent. One constructor takes boxed values where null means
 * absent, and a second parses a raw byte payload whose first byte says which optional fields
 * follow. A third sets only a reception time, leaving every field absent. Synchronized setters and
 * getters let one thread fill or update the packet while another reads it, and each setter marks
 * its field present.
 */
package com.ralrevio.connector.packets.rscm;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

public class RSCM_Packet extends Packet {

    private boolean cadenceSet = false;
    private int cadenceRpm;

    /**
     * The largest value a 32-bit unsigned distance counter holds before wrapping to zero.
     */
    public static final long ROLLOVER_TOTAL_DISTANCE = 4294967295l; // 2^32 - 1
    private boolean totalDistanceSet = false;
    /**
     * Kept in tenths of a metre, so 42 m is stored as 420.
     */
    private long totalDistance_1_10m; // in 1/10 meters

    public static final long ROLLOVER_ACCUMULATED_STEPS = 4294967295l; // 2^32 - 1
    private boolean accumulatedStepsSet = false;
    private long accumulatedSteps;

    private boolean speedSet = false;
    private double speedMps;

    private boolean strideLengthSet = false;
    private double strideLengthMeters;

    private boolean runningSet = false;
    private boolean running;

    public RSCM_Packet(Integer cadenceRpm, Integer totalDistanceMeters, Float speedMps, Float strideLengthMeters, Boolean isRunning) {
        super(Type.RSCM_Packet);

        if (cadenceRpm != null) {
            this.cadenceSet = true;
            this.cadenceRpm = cadenceRpm;
        } else {
            this.cadenceSet = false;
            this.cadenceRpm = 0;
        }

        if (totalDistanceMeters != null) {
            this.totalDistanceSet = true;
            // The product is computed in int before widening to long, so metre values above
            // 214748364 wrap.
            this.totalDistance_1_10m = totalDistanceMeters * 10;
        } else {
            this.totalDistanceSet = false;
            this.totalDistance_1_10m = 0;
        }

        if (speedMps != null) {
            this.speedSet = true;
            this.speedMps = speedMps;
        } else {
            this.speedSet = false;
            this.speedMps = 0f;
        }

        if (strideLengthMeters != null) {
            this.strideLengthSet = true;
            this.strideLengthMeters = strideLengthMeters;
        } else {
            this.strideLengthSet = false;
            this.strideLengthMeters = 0f;
        }

        if (isRunning != null) {
            this.runningSet = true;
            this.running = isRunning;
        } else {
            this.runningSet = false;
            this.running = false;
        }
    }

    public RSCM_Packet(byte data[]) {
        super(Type.RSCM_Packet);

        int offset = 0;

        // Flag bit 0 means a stride length follows, bit 1 means a total distance follows, and bit
        // 2 is the running flag itself. For example, 0x05 gives stride present, no distance, and
        // running.
        int flags = Decode.uint8(data[offset++]);
        this.strideLengthSet = (flags & (1 << 0)) > 0;
        this.totalDistanceSet = (flags & (1 << 1)) > 0;
        this.running = (flags & (1 << 2)) > 0;
        // The running bit is always present in the payload, so it is always marked set.
        this.runningSet = true;

        // speed in 1/256 m/s
        speedMps = Decode.uint16(data[offset++], data[offset++]) / 256.0;
        this.speedSet = true;

        // Speed and cadence are mandatory, so the smallest valid payload is 4 bytes; a shorter
        // array throws ArrayIndexOutOfBoundsException.
        cadenceRpm = Decode.uint8(data[offset++]);
        this.cadenceSet = true;

        if (strideLengthSet) {
            // stride length in 1/100 m
            strideLengthMeters = Decode.uint16(data[offset++], data[offset++]) / 100.0;
        }

        if (totalDistanceSet) {
            // Stored raw, already in tenths of a metre. With both optional fields present the
            // payload is 10 bytes long.
            totalDistance_1_10m = Decode.uint32(data[offset++], data[offset++], data[offset++], data[offset++]);
        }
    }

    /**
     * No field is set here, so every has* method returns false and every value reads 0 or false.
     */
    public RSCM_Packet(long receptionTimeMsSinceRef) {
        super(Type.RSCM_Packet, receptionTimeMsSinceRef);
    }

    // Public - Getters
    public synchronized int getInstantaneousCadenceRpm() {
        return cadenceRpm;
    }

    public synchronized double getSpeedMps() {
        return speedMps;
    }

    public synchronized double getInstantaneousStrideLengthMeters() {
        return strideLengthMeters;
    }

    public synchronized long getTotalDistance_1_10m() {
        return totalDistance_1_10m;
    }

    public synchronized long getAccumulatedSteps() {
        return accumulatedSteps;
    }

    public synchronized boolean hasCadence() {
        return cadenceSet;
    }

    public synchronized boolean hasSpeed() {
        return speedSet;
    }

    public synchronized boolean hasStrideLength() {
        return strideLengthSet;
    }

    public synchronized boolean hasIsRunning() {
        return runningSet;
    }

    public synchronized boolean hasTotalDistance() {
        return totalDistanceSet;
    }

    public synchronized boolean hasAccumulatedSteps() {
        return accumulatedStepsSet;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    // Public - Setters
    public synchronized RSCM_Packet setCadenceRpm(int cadenceRpm) {
        this.cadenceRpm = cadenceRpm;
        this.cadenceSet = true;
        return this;
    }

    public synchronized RSCM_Packet setSpeedMps(double speedMps) {
        this.speedMps = speedMps;
        this.speedSet = true;
        return this;
    }

    public synchronized RSCM_Packet setStrideLengthMeters(double strideLengthMeters) {
        this.strideLengthMeters = strideLengthMeters;
        this.strideLengthSet = true;
        return this;
    }

    public synchronized RSCM_Packet setIsRunning(boolean isRunning) {
        this.running = isRunning;
        this.runningSet = true;
        return this;
    }

    public synchronized RSCM_Packet setTotalDistance_1_10m(long totalDistance_1_10m) {
        // Keeps only the low 32 bits, matching the unsigned counter: 2^32 + 5 becomes 5, and -1
        // becomes 4294967295 (ROLLOVER_TOTAL_DISTANCE).
        this.totalDistance_1_10m = totalDistance_1_10m & 0xFFFFFFFFL;
        this.totalDistanceSet = true;
        return this;
    }

    public synchronized RSCM_Packet setAccumulatedSteps(long accumulatedSteps) {
        // Applies the same 32-bit wrap as total distance. This setter is the only place that marks
        // steps present.
        this.accumulatedSteps = accumulatedSteps & 0xFFFFFFFFL;
        this.accumulatedStepsSet = true;
        return this;
    }

    @Override
    public String toString() {
        return "RSCM_Packet [hasStrideLength=" + strideLengthSet + ", hasTotalDistance=" + totalDistanceSet
                + ", cadenceRpm=" + cadenceRpm + ", speedMps=" + speedMps + ", strideLengthMeters="
                + strideLengthMeters + ", isRunning=" + running + ", totalDistance_1_10m=" + totalDistance_1_10m
                + "]";
    }

}
