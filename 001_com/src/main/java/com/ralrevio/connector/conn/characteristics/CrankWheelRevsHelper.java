/*
 * Builds crank and wheel revolution data from packets that report cumulative revolution counts and
 * the device tick time of the last revolution event. Each channel keeps a CodedValueAccumulator
 * for its count, with a 2-byte roll-over for crank and a 4-byte roll-over for wheel. Each also
 * keeps a WFTimestamp3 that follows the 16-bit device ticks. Both are created by the channel's
 * first packet, which also registers the channel's capability. Each later packet with new ticks
 * becomes a revolution delta and a time delta, and a rate at or above a fixed limit is rejected.
 * All state sits in one object guarded by its own lock, and accepted results are posted to that
 * channel's listeners through the inherited callback handler.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.CrankRevsPacket;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.WheelRevsPacket;
import com.ralrevio.connector.util.WFTimestamp3;

import java.util.concurrent.CopyOnWriteArraySet;

public abstract class CrankWheelRevsHelper extends CharacteristicHelper implements CrankRevs, WheelRevs
{
    private static final Logger LOGGER = new Logger("CrankWheelRevsHelper");
 
    /**
     * Per-channel state. Every field stays null or zero until that channel's first packet, which
     * is why the getters fall back to 0.
     */
    private static class RevsState
    {
        CrankRevs.Data crankData;
        int instantCrankRpm;
        CodedValueAccumulator crankAccumulator;
        WFTimestamp3 crankTimestamp;   
        
        WheelRevs.Data wheelData;
        int instantWheelRpm;
        CodedValueAccumulator wheelAccumulator;
        WFTimestamp3 wheelTimestamp;
    }

    /**
     * Separate sets keep crank data and wheel data apart, each reaching only its own listeners.
     * The overloaded add and remove methods pick the set from the listener's type.
     */
    private final CopyOnWriteArraySet<CrankRevs.Listener> crankListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<WheelRevs.Listener> wheelListeners = new CopyOnWriteArraySet<>();

    /**
     * Its monitor guards every field, both in the getters and while a packet is processed.
     */
    private final RevsState revsState = new RevsState();

    public CrankWheelRevsHelper(CharacteristicHelper.Observer cpObserver)
    {
        super(cpObserver);
    }

    //=========================================================================
    // CrankRevs INTERFACE
    //=========================================================================

    public void addListener(CrankRevs.Listener listener)
    {
        crankListeners.add(listener);
    }

    public void addListener(WheelRevs.Listener listener)
    {
        wheelListeners.add(listener);
    }
    
    /**
     * Returns the sum of accepted deltas since the first crank packet, or 0 before that packet.
     */
    public long getAccumCrankRevs()
    {
        synchronized (revsState)
        {
            return (revsState.crankAccumulator != null) ? revsState.crankAccumulator.getAccumulatedValue() : 0;
        }
    }

    /**
     * The period comes from the device tick timestamp, not from the accumulator's reception times.
     */
    public long getAccumCrankRevsPeriodMs()
    {
        synchronized (revsState)
        {
            return (revsState.crankTimestamp != null) ? revsState.crankTimestamp.getCurrentDeviceTimePeriodMs() : 0;
        }
    }
    
    public long getAccumWheelRevs()
    {
        synchronized (revsState)
        {
            return (revsState.wheelAccumulator != null) ? revsState.wheelAccumulator.getAccumulatedValue() : 0;
        }
    }
    
    public long getAccumWheelRevsPeriodMs()
    {
        synchronized (revsState)
        {
            return (revsState.wheelTimestamp != null) ? revsState.wheelTimestamp.getCurrentDeviceTimePeriodMs() : 0;
        }
    }
    
    public int getCrankRevs()
    {
        synchronized (revsState)
        {
            // Returns the raw count from the last accepted or adjusted packet, not the accumulated
            // total.
            return (revsState.crankAccumulator != null) ? (int) revsState.crankAccumulator.getLastValue() : 0;
        }
    }
    
    public CrankRevs.Data getCrankRevsData()
    {
        synchronized (revsState)
        {
            return revsState.crankData;
        }
    }

    public long getCrankRevsTimeMs()
    {
        synchronized (revsState)
        {
            return (revsState.crankTimestamp != null) ? revsState.crankTimestamp.getCurrentDeviceTimeMs() : 0;
        }
    }
    
    public int getInstantCrankRpm()
    {
        synchronized (revsState)
        {
            return revsState.instantCrankRpm;
        }
    }

    public int getInstantWheelRPM()
    {
        synchronized (revsState)
        {
            return revsState.instantWheelRpm;
        }
    }
    
    public long getWheelRevs()
    {
        synchronized (revsState)
        {
            return (revsState.wheelAccumulator != null) ? (int) revsState.wheelAccumulator.getLastValue() : 0;
        }
    }
    
    public WheelRevs.Data getWheelRevsData()
    {
        synchronized (revsState)
        {
            return revsState.wheelData;
        }
    }

    public long getWheelRevsTimeMs()
    {
        synchronized (revsState)
        {
            return (revsState.wheelTimestamp != null) ? revsState.wheelTimestamp.getCurrentDeviceTimeMs() : 0;
        }
    }
    
    /**
     * A channel counts as present once its first packet has created the accumulator.
     */
    public boolean hasCrankRevs()
    {
        synchronized (revsState)
        {
            return revsState.crankAccumulator != null;
        }
    }
    
    public boolean hasWheelRevs()
    {
        synchronized (revsState)
        {
            return revsState.wheelAccumulator != null;
        }
    }
    
    //=========================================================================
    // package private
    //=========================================================================

    @Override
    public void processPacket(Packet packet)
    {
        // Both checks run, so a packet that is both a CrankRevsPacket and a WheelRevsPacket
        // updates the crank channel and then the wheel channel.
        if (packet instanceof CrankRevsPacket)
        {
            processCrankRevsPacket((CrankRevsPacket) packet);
        }
        if (packet instanceof WheelRevsPacket)
        {
            processWheelRevsPacket((WheelRevsPacket) packet);
        }
    }

    public void removeListener(CrankRevs.Listener listener)
    {
        crankListeners.remove(listener);
    }
    
    /**
     * Called with the state lock held. The Data is passed as it is, and listeners get it when the
     * posted task runs.
     */
    private void notifyCrankRevsData(final CrankRevs.Data data)
    {
        LOGGER.v("notifyCrankRevsData", data);
        
        if (crankListeners.isEmpty()) return;
        
        mCallbackHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (CrankRevs.Listener listener : crankListeners)
                {
                    listener.onCrankRevsData(data);
                }
            }
        });
    }

    public void removeListener(WheelRevs.Listener listener)
    {
        wheelListeners.remove(listener);
    }
    
    private void notifyWheelRevsData(final WheelRevs.Data data)
    {
        LOGGER.v("notifyWheelRevsData", data);
        
        if (wheelListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (WheelRevs.Listener listener : wheelListeners)
                {
                    listener.onWheelRevsData(data);
                }
            }
        });
    }


    /**
     * Runs entirely under the state lock. A first packet seeds the accumulator and the timestamp.
     * A later packet with new ticks is checked against the rate limit, and is then either
     * accumulated or used only to move the accumulator's last value.
     */
    private void processCrankRevsPacket(CrankRevsPacket packet)
    {
        synchronized (revsState)
        {
            long timestampMs = ((Packet) packet).getReceptionTimeMsSinceRef();
            TimeInstant timestamp = TimeInstant.fromMillisecondsSinceRef(timestampMs);
            
            // A packet without crank data is ignored entirely and leaves all state as it was.
            if (!packet.hasCrankRevs()) return; // No new data yet
            
            int cumulativeCrankRevs = packet.getCrankRevs();
            int cumulativeCrankRevsTicks = packet.getCrankRevsTicks();
            
            // The timestamp is null only before the first crank packet, so this test selects the
            // first-packet branch.
            if (revsState.crankTimestamp == null)
            {
                // FIRST DATA PACKET 
                
                int crankRevsRollover = CodedValueAccumulator.ROLLOVER_TWO_BYTES;
                
                // Always register data as it is treated as TOTAL CRANK REVS
                revsState.crankAccumulator = new CodedValueAccumulator(cumulativeCrankRevs, timestampMs, crankRevsRollover);
                
                // The tick roll-over period and the tick rate come from the packet, so the
                // timestamp learns the device's tick scale from the first packet.
                long tickRolloverMs = packet.getCrankRevsTickRolloverMs();
                int ticksPerSec = packet.getCrankRevsTicksPerSecond();
                revsState.crankTimestamp = new WFTimestamp3(tickRolloverMs, ticksPerSec, "crankRevs");
                
                // must update with timestampMs
                revsState.crankTimestamp.updateTimestampMurraySpecialEdition(cumulativeCrankRevsTicks, timestampMs);
               
                // The first Data carries the raw count with zero speed, zero accumulated
                // revolutions and a zero period, because no delta exists yet.
                revsState.crankData = new CrankRevs.Data(timestamp, 
                                               TimeInstant.fromMillisecondsSinceRef(revsState.crankTimestamp.getCurrentDeviceTimeMs()), 
                                               cumulativeCrankRevs, 
                                               AngularSpeed.ZERO,
                                               0, 
                                               TimePeriod.ZERO);
                
                registerCapability(Capability.CapabilityType.CrankRevs);
                
                // Even the first packet notifies listeners, so they see the starting count at
                // once.
                notifyCrankRevsData(revsState.crankData);
            }
            else if (revsState.crankTimestamp.getLastDeviceTimeTicks() != cumulativeCrankRevsTicks)
            {
                // We must mask off anything not in uint16_t range
                int maskedCrankRevs = (int) (cumulativeCrankRevs - (int) revsState.crankAccumulator.getLastValue());
                // Subtracting the last value and masking with 0xFFFF handles a 16-bit wrap. For
                // example, a last value of 65534 and a new value of 1 give -65533, which masks to
                // 3 revolutions.
                int deltaCrankRevs = maskedCrankRevs & CodedValueAccumulator.ROLLOVER_TWO_BYTES; 
                
                // This branch runs only when the ticks differ from the last device ticks, so a
                // repeated event time is dropped without any notification. Ticks wrap at 16 bits
                // in the same way: a last value of 65000 and a new value of 500 give -64500, which
                // masks to 1036.
                int maskedTicks = packet.getCrankRevsTicks() - revsState.crankTimestamp.getLastDeviceTimeTicks();
                int deltaTicks =  maskedTicks & 0xFFFF; // uint16_t 
                // Ticks are divided by the packet's tick rate as a float; for example, 1536 ticks
                // at 1024 ticks per second give 1.5 s.
                float deltaTimeSec = deltaTicks / (float) packet.getCrankRevsTicksPerSecond();
                
                // With the numbers above, 2 revolutions over 1.5 s give about 1.33 rev/s.
                float crankRevsPerSec = deltaCrankRevs / deltaTimeSec;
                
                // The limit equals 600 rpm. A zero revolution delta gives a rate of 0, is
                // accepted, and yields a speed of zero.
                if (crankRevsPerSec < 10.0f)  // 10 rev/sec or more is treated as invalid
                {
                    // VALID packet.  Remember we MUST always register the most recent CRANK revolutions
                    // because it is treated as TOTAL CRANK REVOLUTIONS.
                    
                    revsState.crankAccumulator.registerValue(cumulativeCrankRevs, timestampMs);
                    
                    // update device timestamp
                    revsState.crankTimestamp.updateTimestampMurraySpecialEdition(cumulativeCrankRevsTicks, timestampMs);
                    
                    // Starting with 60L keeps the product in long arithmetic before the integer
                    // division. For example, 2 revolutions in 1536 ticks at 1024 ticks per second
                    // give 2*60*1024/1536 = 80 rpm, truncated toward zero.
                    revsState.instantCrankRpm = (int) (deltaCrankRevs * 60L * packet.getCrankRevsTicksPerSecond() / deltaTicks);
                    
                    // For this one product type the computed rpm is replaced by a linear
                    // correction. For example, 80 becomes 80*0.8652+5.2617 ≈ 74.48, which rounds
                    // to 74.
                    if (getObserver().getProductType().equals(ProductType.KINETIC_IN_RIDE))
                    {
                        // Correct the cadence reported by KINETIC_IN_RIDE
                        LOGGER.w("process_CrankRevsPacket hack for KINETIC_IN_RIDE");
                        float corrected = revsState.instantCrankRpm * 0.8652f + 5.2617f;
                        revsState.instantCrankRpm = Math.round(corrected);
                    }
                    
                    AngularSpeed instantaneousSpeed = AngularSpeed.fromRevolutionsPerMinute(revsState.instantCrankRpm);
                    // The accumulated total sums only the accepted deltas since the first packet.
                    // The raw count in the third Data argument is not summed this way.
                    long cumulativeCrankRevs2 = revsState.crankAccumulator.getAccumulatedValue();
                    TimePeriod crankRevPeriod = TimePeriod.fromMilliseconds(revsState.crankTimestamp.getCurrentDeviceTimePeriodMs());
                    
                    revsState.crankData = new CrankRevs.Data(timestamp, 
                                                   TimeInstant.fromMillisecondsSinceRef(revsState.crankTimestamp.getCurrentDeviceTimeMs()),
                                                   cumulativeCrankRevs, 
                                                   instantaneousSpeed, 
                                                   cumulativeCrankRevs2, 
                                                   crankRevPeriod);
                    
                    // Registration is repeated on every accepted packet, not only on the first
                    // one.
                    registerCapability(Capability.CapabilityType.CrankRevs);
                    
                    notifyCrankRevsData(revsState.crankData);
                }
                else
                {
                    // Crank speed exceeds limit so probably have noise
                    
                    LOGGER.w("process_CrankRevsPacket invalid crankRevsPerSec=", crankRevsPerSec,
                            "crankRevsPerSec=", crankRevsPerSec,
                            "deltaTimeSec=", deltaTimeSec,
                            ", resetting");
                    
                    // Moves the accumulator's last value to this count without adding to the
                    // total, so the rejected jump is never counted. The device timestamp keeps its
                    // earlier ticks, so the next packet's time delta is measured from the last
                    // accepted event.
                    revsState.crankAccumulator.adjust(cumulativeCrankRevs, timestampMs);
                }
            }
        }
    }

    /**
     * Follows the same steps as the crank path, with a 4-byte roll-over on the count, a 50 rev/s
     * limit and no product correction.
     */
    private void processWheelRevsPacket(WheelRevsPacket packet)
    {
        synchronized (revsState)
        {
            long timestampMs = ((Packet) packet).getReceptionTimeMsSinceRef();
            TimeInstant timestamp = TimeInstant.fromMillisecondsSinceRef(timestampMs);
            
            if (!packet.hasWheelRevs()) return; // No new data yet
            
            long cumulativeWheelRevs = packet.getWheelRevs();
            int cumulativeWheelRevsTicks = packet.getWheelRevsTicks();
            
            if (revsState.wheelTimestamp == null)
            {
                // FIRST DATA PACKET 
                
                long wheelRevsRollover = CodedValueAccumulator.ROLLOVER_FOUR_BYTES;
                
                // Always register data as it is treated as TOTAL WHEEL REVS
                revsState.wheelAccumulator = new CodedValueAccumulator(cumulativeWheelRevs, timestampMs, wheelRevsRollover);
                
                long tickRolloverMs = packet.getWheelRevsTickRolloverMs();
                int ticksPerSec = packet.getWheelRevsTicksPerSecond();
                revsState.wheelTimestamp = new WFTimestamp3(tickRolloverMs, ticksPerSec, "wheelRevs");
                
                // must update with timestampMs
                revsState.wheelTimestamp.updateTimestampMurraySpecialEdition(cumulativeWheelRevsTicks, timestampMs);
               
                revsState.wheelData = new WheelRevs.Data(timestamp, 
                                               TimeInstant.fromMillisecondsSinceRef(revsState.wheelTimestamp.getCurrentDeviceTimeMs()), 
                                               cumulativeWheelRevs, 
                                               AngularSpeed.ZERO,
                                               0, 
                                               TimePeriod.ZERO);
                
                registerCapability(Capability.CapabilityType.WheelRevs);
                
                notifyWheelRevsData(revsState.wheelData);
            }
            else if (revsState.wheelTimestamp.getLastDeviceTimeTicks() != cumulativeWheelRevsTicks)
            {
                // We must mask off anything not in uint32_t range
                long maskedWheelRevs = cumulativeWheelRevs - revsState.wheelAccumulator.getLastValue();
                // The 32-bit mask handles a wrap of the count. For example, a last value of
                // 0xFFFFFFFF and a new value of 2 give a delta of 3.
                long deltaWheelRevs = maskedWheelRevs & CodedValueAccumulator.ROLLOVER_FOUR_BYTES; 
                
                // Ticks still wrap at 16 bits, so the two-byte mask applies here while the count
                // uses the four-byte mask.
                int deltaTicks = (packet.getWheelRevsTicks() - revsState.wheelTimestamp.getLastDeviceTimeTicks()) & CodedValueAccumulator.ROLLOVER_TWO_BYTES;
                float deltaTimeSec = deltaTicks / (float) packet.getWheelRevsTicksPerSecond();
                
                // For example, 3 revolutions over 0.5 s give 6 rev/s, which is under the limit.
                float wheelRevsPerSec = deltaWheelRevs / deltaTimeSec;
                
                if (wheelRevsPerSec < 50.0f)  // 50 rev/sec or more is treated as invalid
                {
                    // VALID packet ...  Remember we MUST always register the most recent WHEEL revolutions
                    // because it is treated as TOTAL WHEEL REVOLUTIONS.
                    
                    revsState.wheelAccumulator.registerValue(cumulativeWheelRevs, timestampMs);
                    
                    // update device timestamp
                    revsState.wheelTimestamp.updateTimestampMurraySpecialEdition(cumulativeWheelRevsTicks, timestampMs);
                    
                    // Because deltaWheelRevs is a long, the product is computed in long
                    // arithmetic. For example, 3 revolutions in 512 ticks at 1024 ticks per second
                    // give 3*60*1024/512 = 360 rpm.
                    revsState.instantWheelRpm = (int)(deltaWheelRevs * 60 * packet.getWheelRevsTicksPerSecond() / deltaTicks);
                    
                    AngularSpeed instantWheelSpeed = AngularSpeed.fromRevolutionsPerMinute(revsState.instantWheelRpm);
                    long cumulativeWheelRevs2 = revsState.wheelAccumulator.getAccumulatedValue();
                    TimePeriod wheelRevPeriod = TimePeriod.fromMilliseconds(revsState.wheelTimestamp.getCurrentDeviceTimePeriodMs());
                    
                    revsState.wheelData = new WheelRevs.Data(timestamp, 
                                                   TimeInstant.fromMillisecondsSinceRef(revsState.wheelTimestamp.getCurrentDeviceTimeMs()),
                                                   cumulativeWheelRevs, 
                                                   instantWheelSpeed, 
                                                   cumulativeWheelRevs2, 
                                                   wheelRevPeriod);
                    
                    registerCapability(Capability.CapabilityType.WheelRevs);
                   
                    notifyWheelRevsData(revsState.wheelData);
                }
                else
                {
                    LOGGER.w("process_WheelRevsPacket invalid wheelRevsPerSec=", wheelRevsPerSec,
                            "deltaWheelRevs=", deltaWheelRevs, 
                            "deltaTimeSec=", deltaTimeSec, 
                            ", resetting");
                    
                    // As in the crank path, the count moves to the new value without adding to the
                    // total, and the wheel timestamp keeps its last accepted ticks.
                    revsState.wheelAccumulator.adjust(cumulativeWheelRevs, timestampMs);
                }
            }
        }
    }

    @Override
    protected void clearListeners()
    {
        // Both listener sets are emptied together. Tasks that were already posted still iterate
        // over whichever listeners their sets hold when they run.
        crankListeners.clear();
        wheelListeners.clear();
    }
}
