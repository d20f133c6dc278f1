/*
 * Holds one running speed and cadence measurement in which every value has a has-flag telling
 * whether it was supplied. Packets are built three ways: from optional boxed values, by parsing a
 * raw byte payload whose first byte is a flag field, or empty from a reception time and then
 * filled through chained setters. Getters and setters are synchronized on the instance, so a
 * packet filled by setters can be read from another thread. Accumulated steps are set only through
 * setAccumulatedSteps.
 */
package com.ralrevio.connector.packets.rscm;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

public class RSCM_Packet extends Packet {

    private boolean hasCadence = false;
    private int     cadenceRpm;

    /**
     * Both rollover constants equal the 32-bit mask that setTotalDistance_1_10m and
     * setAccumulatedSteps apply, which is the largest value those counters can hold.
     */
    public static final long ROLLOVER_TOTAL_DISTANCE    = 0xFFFFFFFFL;
    private boolean          hasTotalDistance           = false;
    private long             totalDistance_1_10m;

    public static final long ROLLOVER_ACCUMULATED_STEPS = 0xFFFFFFFFL;
    private boolean          hasAccumulatedSteps        = false;
    private long             accumulatedSteps;

    private boolean          hasSpeed                   = false;
    private double           speedMps;

    private boolean          hasStrideLength            = false;
    private double           strideLengthMeters;

    private boolean          hasIsRunning               = false;
    private boolean          isRunning;

    /**
     * Distance is given in whole metres and stored in tenths, so 42 becomes 420.
     */
    public RSCM_Packet(Integer cadenceRpm, Integer totalDistanceMeters, Float speedMps, Float strideLengthMeters, Boolean isRunning) {
        super(Type.RSCM_Packet);
        if (cadenceRpm != null) {
            this.hasCadence = true;
            this.cadenceRpm = cadenceRpm;
        } else {
            this.hasCadence = false;
            cadenceRpm = 0;
        }
        if ( totalDistanceMeters != null) {
            hasTotalDistance = true;
            this.totalDistance_1_10m = 10 * totalDistanceMeters;
        } else {
            hasTotalDistance = false;
            this.totalDistance_1_10m = 0;
        }
        if ( speedMps != null) {
            hasSpeed = true;
            this.speedMps = speedMps;
        } else {
            hasSpeed = false;
            this.speedMps = 0;
        }
        if ( strideLengthMeters != null) {
            this.hasStrideLength = true;
            this.strideLengthMeters = strideLengthMeters;
        } else {
            this.hasStrideLength = false;
            this.strideLengthMeters = 0;
        }
        if ( isRunning != null) {
            hasIsRunning = true;
            this.isRunning = isRunning;

        } else {
            hasIsRunning = false;
            this.isRunning = false;
        }
    }
    
    public RSCM_Packet(byte[] data) {
        super(Type.RSCM_Packet);
        
        // Reads bytes in a fixed order: flags at 0, speed at 1-2 and cadence at 3. Stride length
        // (2 bytes) and then total distance (4 bytes) follow only when their flag bits are set, so
        // the array needs 4 to 10 bytes depending on the flags. A shorter array throws
        // ArrayIndexOutOfBoundsException.
        int ucOffset = 0;

        // uint8 flags: Has Stride Length, Has Total Distance, Is Running
        
        int usFlags = Decode.uint8(data[ucOffset++]); 

        // B0 - Instant-ST-Length-Present 0=Not present, 1=Present 
        // B1 - Total Distance Present  0=Not present, 1=Present 
        // B2 - Walking or Running Status 0=Walking, 1=Running 
        
        hasStrideLength = (usFlags & (1 << 0)) > 0;
        hasTotalDistance = (usFlags & (1 << 1)) > 0;
        isRunning = (usFlags & (1 << 2)) > 0;
        // The running bit is always present in the flags byte, so hasIsRunning is true for every
        // parsed packet, as are hasSpeed and hasCadence.
        hasIsRunning = true;
        
        // Java evaluates arguments left to right, so the two post-increments pass bytes 1 and 2 in
        // order. Speed is in 1/256 m/s: a raw 768 gives 3.0 m/s.
        int speed_1_256mps = Decode.uint16( data[ucOffset++], data[ucOffset++]); 
        speedMps = speed_1_256mps / 256.0;
        hasSpeed = true;

        cadenceRpm = Decode.uint8(data[ucOffset++]); 
        
        hasCadence = true;
        
        if (hasStrideLength) {
            int strideLength_1_100m = Decode.uint16( data[ucOffset++], data[ucOffset++]);
            // Stride length arrives in hundredths of a metre: a raw 150 becomes 1.5 m.
            strideLengthMeters = strideLength_1_100m / 100.0;
            
        }
        
        if (hasTotalDistance) {
            // Total distance is kept in its raw 1/10 m units, unlike stride length, which is
            // converted to metres.
            totalDistance_1_10m = Decode.uint32( data[ucOffset++], data[ucOffset++], data[ucOffset++], data[ucOffset++]);
        }
    }

    /**
     * Leaves every has-flag false and every value zero, ready for the setters.
     */
    public RSCM_Packet(long receptionTimeMsSinceRef) {
        super(Type.RSCM_Packet, receptionTimeMsSinceRef);
    }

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
        return hasCadence;
    }

    public synchronized boolean hasSpeed() {
        return hasSpeed;
    }

    public synchronized boolean hasStrideLength() {
        return hasStrideLength;
    }

    public synchronized boolean hasIsRunning() {
        return hasIsRunning;
    }

    public synchronized boolean hasTotalDistance() {
        return hasTotalDistance;
    }

    public synchronized boolean hasAccumulatedSteps() {
        return hasAccumulatedSteps;
    }

    public synchronized boolean isRunning() {
        return isRunning;
    }

    /**
     * Each setter marks its value present and returns this, so calls can be chained.
     */
    public synchronized RSCM_Packet setCadenceRpm(int cadenceRpm) {
        this.cadenceRpm = cadenceRpm;
        this.hasCadence = true;

        return this;
    }

    public synchronized RSCM_Packet setSpeedMps(double speedMps) {
        this.speedMps = speedMps;
        hasSpeed = true;

        return this;
    }

    public synchronized RSCM_Packet setStrideLengthMeters(double strideLengthMeters) {
        this.strideLengthMeters = strideLengthMeters;
        hasStrideLength = true;

        return this;
    }

    public synchronized RSCM_Packet setIsRunning(boolean isRunning) {
        this.isRunning = isRunning;
        hasIsRunning = true;

        return this;
    }

    public synchronized RSCM_Packet setTotalDistance_1_10m(long totalDistance_1_10m) {
        // Keeps only the low 32 bits, so 0x100000005 is stored as 5, the same wrap a 32-bit
        // counter has.
        this.totalDistance_1_10m = totalDistance_1_10m & 0xFFFFFFFFL;
        hasTotalDistance = true;

        return this;
    }

    public synchronized RSCM_Packet setAccumulatedSteps(long accumulatedSteps) {
        this.accumulatedSteps = accumulatedSteps & 0xFFFFFFFFL;
        hasAccumulatedSteps = true;

        return this;
    }

    @Override
    public String toString() {
        return "RSCM_Packet [hasStrideLength=" + hasStrideLength + ", hasTotalDistance=" + hasTotalDistance + ", cadenceRpm=" + cadenceRpm
                + ", speedMps=" + speedMps + ", strideLengthMeters=" + strideLengthMeters + ", isRunning=" + isRunning
                + ", totalDistance_1_10m=" + totalDistance_1_10m + "]";
    }
}
