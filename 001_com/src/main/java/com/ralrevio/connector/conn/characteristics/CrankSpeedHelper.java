/*
 * Turns crank speed packets, which carry an instantaneous cadence in rpm, into cumulative crank
 * revolution data by integrating that rate over reception time. The first packet creates the
 * integrator and registers the CrankRevs capability, and each later packet feeds the integrator a
 * new rate. After every packet the latest Data is rebuilt under the crankState lock. It is stored
 * for getCrankRevsData and posted to listeners through the inherited callback handler.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.packets.CrankSpeedPacket;
import com.ralrevio.connector.packets.Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CrankSpeedHelper extends CharacteristicHelper implements CrankRevs
{
    private static final Logger LOGGER = new Logger("CrankSpeedHelper");

    /**
     * Its monitor guards both the integrator and the last Data. Both stay null until the first
     * crank speed packet arrives, so getCrankRevsData returns null before then.
     */
    private class CrankSpeedState
    {
        Integrator integrator;
        
        Data data;
    }
    
    private final CrankSpeedState crankState = new CrankSpeedState();
    
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    public CrankSpeedHelper(CharacteristicHelper.Observer cpObserver)
    {
        super(cpObserver);
    }

    //=========================================================================
    // CrankRevs INTERFACE
    //=========================================================================
    
    public void addListener(Listener listener)
    {
        listeners.add(listener);
    }

    public Data getCrankRevsData()
    {
        synchronized (crankState)
        {
            return crankState.data;
        }
    }
    
    //=========================================================================
    // package private
    //=========================================================================
    
    @Override
    public void processPacket(Packet packet)
    {
        // Only CrankSpeedPacket is handled; any other packet type is dropped without effect.
        switch (packet.getType())
        {
        case CrankSpeedPacket:
            processCrankSpeedPacket((CrankSpeedPacket) packet);
            break;
            
        default:
            break;
        }
    }

    public void removeListener(Listener listener)
    {
        listeners.remove(listener);
    }
    
    private void notifyCrankRevsData(final Data data)
    {
        LOGGER.d("notifyCrankRevsData", data);
        
        if (listeners.isEmpty()) return;
        
        mCallbackHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (Listener listener : listeners)
                {
                    listener.onCrankRevsData(data);
                }
            }
        });
    }
    
    private void processCrankSpeedPacket(CrankSpeedPacket packet)
    {
        synchronized (crankState)
        {
            long timeMs = packet.getReceptionTimeMsSinceRef();
            TimeInstant timestamp = TimeInstant.fromMillisecondsSinceRef(timeMs);
            
            double instantaneousSpeedRpm = packet.getCrankSpeedRpm();
            
            if (crankState.integrator == null)
            {
                // The first rate becomes the integrator's starting point, so the revolution count
                // starts from nothing accumulated.
                crankState.integrator = new Integrator(Integrator.RateType.PER_MINUTE, instantaneousSpeedRpm, timeMs);

                registerCapability(Capability.CapabilityType.CrankRevs);
            }
            else
            {
                crankState.integrator.registerRate(instantaneousSpeedRpm, timeMs);
            }
            
            AngularSpeed instantaneousSpeed = AngularSpeed.fromRevolutionsPerMinute(instantaneousSpeedRpm);
            
            // The integrator counts fractional revolutions, and rounding turns them into whole
            // ones; for example, 12.6 becomes 13.
            long cumulativeCrankRevs = Math.round(crankState.integrator.getAccumulatedEvents());
            TimePeriod crankRevPeriod = TimePeriod.fromMs(crankState.integrator.getAccumulationTimeMs());
            
            // The reception time fills both timestamps here. The rounded total is passed both as
            // an int and as a long.
            crankState.data = new Data(timestamp, timestamp, (int) cumulativeCrankRevs, instantaneousSpeed, cumulativeCrankRevs, crankRevPeriod);
            
            // Called while the lock is still held. Listeners receive this same Data object when
            // the handler runs the posted task.
            notifyCrankRevsData(crankState.data);
        }
    }
    
    @Override
    protected void clearListeners()
    {
        listeners.clear();
    }
}
