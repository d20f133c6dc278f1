/*
 * Turns heart-rate readings into Heartrate snapshots. HRM packets are handled directly; a
 * gym-connection measurement's heart-rate value is wrapped in a new HRM_Packet so both kinds share
 * one path. process_HRM_Packet filters out implausible values and feeds each accepted bpm and
 * timestamp to an Integrator. The Integrator supplies the last rate, average rate, accumulated
 * beats and accumulation time for a HeartrateData snapshot. Listener callbacks are posted to
 * mCallbackHandler rather than run on the caller's thread. resetHeartrateData resets the
 * Integrator and posts a reset callback, but the last snapshot stays in place until the next
 * packet.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;
import com.ralrevio.connector.packets.hrm.HRM_Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class HRM_Helper extends CharacteristicHelper implements Heartrate {

    @NonNull
    private static final Logger L = new Logger("HRM_Helper");

    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Both fields are guarded by synchronized (mustLock). heartrateBpm stays null until the first
     * accepted reading; reset never sets it back to null.
     */
    private static class MustLock {

        Heartrate.Data data;

        Integrator heartrateBpm;
    }

    @NonNull
    private final MustLock mustLock = new MustLock();

    /*
     * Constructor.
     */
    public HRM_Helper(@NonNull Observer observer) {
        super(observer);
    }

    /**
     * @param listener Listener
     */
    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    /**
     * @return Current hrm data
     */
    @Nullable
    @Override
    public Heartrate.Data getHeartrateData() {
        synchronized (mustLock) {
            return mustLock.data;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {

        if (packet.isType(Packet.Type.HRM_Packet)) {
            process_HRM_Packet((HRM_Packet) packet);

        } else if (packet.isType(Packet.Type.GCMeasurementPacket)) {
            GCMeasurementPacket gcPacket = (GCMeasurementPacket) packet;
            // A measurement packet without a heart-rate value is ignored without logging. The
            // synthetic HRM_Packet keeps the measurement's timestamp, so Integrator timing matches
            // the source packet.
            Integer heartrateBpm = (Integer) gcPacket.getValue(FEMeasurement.FEMeasurementDataType.HEARTRATE_BPM);
            if (heartrateBpm != null) {
                HRM_Packet hrmPacket = new HRM_Packet(heartrateBpm, gcPacket.getTimeMs());
                process_HRM_Packet(hrmPacket);
            }
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    private void notifyHeartrateData(@NonNull final Heartrate.Data data) {
        L.v("notifyHeartrateData", data);

        // With no listeners nothing is posted, so a listener added later never receives this
        // reading. Each Runnable captures the immutable snapshot, so a delayed callback still sees
        // the values from its own packet.
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener eachListener : mListeners) {
                    eachListener.onHeartrateData(data);
                }
            }
        });
    }

    private void process_HRM_Packet(@NonNull HRM_Packet packet) {
        synchronized (mustLock) {

            int heartrateBpm = packet.getHeartrate();
            // Accepts 1 to 229 bpm. Zero, negative values and anything from 230 up are logged and
            // dropped before the Integrator or the snapshot change.
            if (heartrateBpm <= 0 || heartrateBpm >= 230) {
                L.d("process_HRM_Packet ignoring heartrate", heartrateBpm);
                return;
            }

            final long timeMs = packet.getTimeMs();

            // The first accepted reading seeds the Integrator with its rate and time and registers
            // the capability. Because reset keeps the Integrator, registration happens only once
            // per helper.
            if (mustLock.heartrateBpm == null) {
                mustLock.heartrateBpm = new Integrator(Integrator.RateType.PER_MINUTE, heartrateBpm, timeMs);
                registerCapability(Capability.CapabilityType.Heartrate);
            } else {
                mustLock.heartrateBpm.registerRate(heartrateBpm, timeMs);
            }

            // Values are read after registering the current reading, so the snapshot already
            // includes this packet.
            Rate heartrate = Rate.fromEventsPerMinute(mustLock.heartrateBpm.getLastRate());
            Rate avgHeartrate = Rate.fromEventsPerMinute(mustLock.heartrateBpm.getAvgRate());
            double accumBeats = mustLock.heartrateBpm.getAccumulatedEvents();
            TimePeriod accumTime = TimePeriod.fromMilliseconds(mustLock.heartrateBpm.getAccumulationTimeMs());
            mustLock.data = new HeartrateData(timeMs, heartrate, avgHeartrate, accumBeats, accumTime);

            // Called while the lock is held, but it only posts a Runnable, so listener code runs
            // on the handler and not inside this lock.
            notifyHeartrateData(mustLock.data);
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void resetHeartrateData() {
        // Only the Integrator's totals are reset. mustLock.data is left unchanged, so
        // getHeartrateData keeps returning the pre-reset snapshot until the next accepted reading.
        synchronized (mustLock) {
            if (mustLock.heartrateBpm != null) {
                mustLock.heartrateBpm.reset();
            }
        }

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener eachListener : mListeners) {
                    eachListener.onHeartrateDataReset();
                }
            }
        });
    }

    /**
     * Immutable snapshot. getAccumBeatCount and getAccumulatedBeats return the same total as float
     * and double, and the two period getters return the same TimePeriod.
     */
    private static class HeartrateData extends CapabilityData implements Heartrate.Data {

        @NonNull
        private final Rate heartrate; // last

        @NonNull
        private final Rate avgHeartrate; // avg

        private final double accumulatedBeats;

        @NonNull
        private final TimePeriod accumulationPeriod;

        public HeartrateData(long timeMs,
                             @NonNull Rate heartrate,
                             @NonNull Rate avgHeartrate,
                             double accumulatedBeats,
                             @NonNull TimePeriod accumulationPeriod) {
            super(timeMs);
            this.heartrate = heartrate;
            this.avgHeartrate = avgHeartrate;
            this.accumulatedBeats = accumulatedBeats;
            this.accumulationPeriod = accumulationPeriod;
        }

        @Override
        public float getAccumBeatCount() {
            return (float) accumulatedBeats;
        }

        @NonNull
        @Override
        public TimePeriod getAccumBeatCountPeriod() {
            return accumulationPeriod;
        }

        @Override
        public double getAccumulatedBeats() {
            return accumulatedBeats;
        }

        @NonNull
        @Override
        public TimePeriod getAccumulationPeriod() {
            return accumulationPeriod;
        }

        @NonNull
        @Override
        public Rate getAvgHeartrate() {
            return avgHeartrate;
        }

        @NonNull
        @Override
        public Rate getHeartrate() {
            return heartrate;
        }

        @Override
        public int getHeartrateBpm() {
            // Rounds to the nearest whole bpm, with halves going up: 72.5 becomes 73 and 72.4
            // becomes 72.
            return (int) Math.round(heartrate.asEventsPerMinute());
        }

        @Override
        public String toString() {
            return "Heartrate.Data [bpm=" + heartrate.asEventsPerMinute() + " avg=" + avgHeartrate.asEventsPerMinute()
                    + " accumBeats=" + accumulatedBeats + " accumPeriodMs=" + accumulationPeriod.asMs() + " "
                    + getTimeMs() + "]";
        }
    }
}
