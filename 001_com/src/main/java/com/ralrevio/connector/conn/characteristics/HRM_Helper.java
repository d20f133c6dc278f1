/*
 * Turns heart-rate packets into heart-rate data: each accepted reading feeds an Integrator that
 * tracks the last rate, the average rate, the accumulated beats and the elapsed time. Each new
 * Data snapshot is stored under the state lock and posted to the listeners through
 * mCallbackHandler. resetHeartrateData restarts the running totals and tells the listeners so.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.packets.HRM_Packet;
import com.ralrevio.connector.packets.Packet;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Parses HRM Packets
 */
public class HRM_Helper extends CharacteristicHelper implements Heartrate {
    
    private final static Logger log = new Logger("HRM_Helper");
    
    /**
     * The integrator stays null until the first accepted reading, and that transition is what
     * registers the Heartrate capability; both fields are accessed only while synchronized on the
     * instance.
     */
    private static class HrmState {
        Data data;
        Integrator integrator;
    }

    // ----------------------------------------------------------------------
    // Members
    // ----------------------------------------------------------------------

    private final HrmState state = new HrmState();                    

    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();
        
    // ----------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------

    public HRM_Helper(CharacteristicHelper.Observer observer) {
        super(observer);
    }
    
    // ----------------------------------------------------------------------
    // Heartrate
    // ----------------------------------------------------------------------

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public Data getHeartrateData() {
        synchronized (state) {
            return state.data;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        // Packet types other than HRM_Packet are ignored.
        switch (packet.getType()) {
        case HRM_Packet:
            updateHeartrate((HRM_Packet) packet);
            break;
        default:
            break;
        }
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }
    
    // ----------------------------------------------------------------------
    // HRMPacket parsing
    // ----------------------------------------------------------------------

    private void updateHeartrate(HRM_Packet hrmPacket) {
        synchronized (state) {

            final int newHeartrate = hrmPacket.getHeartrate();

            // Only readings from 1 to 229 are used: 0 and 230 are both dropped, leaving the
            // integrator and stored data unchanged and notifying nobody.
            if ((newHeartrate <= 0) || (newHeartrate >= 230)) {
                log.d("process_HRM_Packet ignoring heartrate", newHeartrate);
                return;
            }

            Rate newHeartrateRate = null;
            long newHeartrateReferenceTimeMs = hrmPacket.getReceptionTimeMsSinceRef();

            // The first accepted reading seeds a per-minute integrator with its own rate and time
            // and registers the capability; later readings are added to that same integrator, so
            // registration happens once per helper.
            if (state.integrator == null) {
                state.integrator = new Integrator(Integrator.RateType.PER_MINUTE, newHeartrate,
                        newHeartrateReferenceTimeMs);
                registerCapability(Capability.CapabilityType.Heartrate);
            } else {
                state.integrator.registerRate(newHeartrate,
                        hrmPacket.getReceptionTimeMsSinceRef());
            }

            // All four values are read from the integrator after the new reading is registered, so
            // the snapshot already includes it.
            newHeartrateRate = Rate.fromEventsPerMinute(state.integrator
                    .getLastRate());

            Rate averageRate = Rate.fromEventsPerMinute(state.integrator
                    .getAvgRate());
            double accumulatedHeartbeats = state.integrator.getAccumulatedEvents();
            TimePeriod duration = TimePeriod.fromMilliseconds(state.integrator
                    .getAccumulationTimeMs());

            // The timestamp is the packet's reception time, the same value passed to the
            // integrator.
            TimeInstant ts = TimeInstant.fromMillisecondsSinceRef(newHeartrateReferenceTimeMs);
            state.data = new Data(ts, newHeartrateRate, averageRate, accumulatedHeartbeats,
                    duration);

            notifyHeartrateData(state.data);
        }
    }
    
    // ----------------------------------------------------------------------
    // Notify callbacks
    // ----------------------------------------------------------------------

    @Override
    public void resetHeartrateData() {
        // Only the integrator totals are reset; the last stored Data stays as it was until the
        // next accepted reading replaces it. Listeners are told by a posted onHeartrateDataReset
        // even if no reading has ever arrived.
        synchronized (state) {
            // No integrator exists until the first valid heartrate arrives
            if (state.integrator != null) {
                // The integrator is reset, not discarded, so the next reading goes to registerRate
                // and the capability is not registered again.
                state.integrator.reset();
            }
        }
        
        if (listeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            
            @Override
            public void run() {
                Iterator<Listener> itter = listeners.iterator();
                while (itter.hasNext()) {
                    final Listener listener = itter.next();
                    listener.onHeartrateDataReset();
                }
            }
        });
    }
    
    private void notifyHeartrateData(final Data data) {
        log.v("notifyHeartrateData", data);
        
        // Nothing is posted when there are no listeners; each posted task delivers the same Data
        // instance to every listener in a copy-on-write snapshot.
        if (listeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            
            @Override
            public void run() {
                Iterator<Listener> itter = listeners.iterator();
                while (itter.hasNext()) {
                    final Listener listener = itter.next();
                    listener.onHeartrateData(data);
                }
            }
        });
    } 
}
