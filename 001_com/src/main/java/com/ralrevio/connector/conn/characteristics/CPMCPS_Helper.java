/*
 * Controls a cycle power meter over a Bluetooth LE control point: each send method writes an
 * encoded request through executeWriteCommand, and the matching response later arrives in
 * processPacket. Under the state5 lock, processPacket updates the stored crank length or last
 * offset packet on success and reports the outcome to listeners through mCallbackHandler. Setting
 * a length depends on sendSetCrankLength first storing the requested value in pendingCrankLength,
 * because a successful set is reported with that value rather than one read from the response.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CyclePowerMeterControl;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcps.response.CPMCPSR_GetCrankLengthPacket;
import com.ralrevio.connector.packets.cpmcps.response.CPMCPSR_SetCrankLengthPacket;
import com.ralrevio.connector.packets.cpmcps.response.CPMCPSR_StartSensorOffsetPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class CPMCPS_Helper extends ControlPointHelper implements CyclePowerMeterControl {

    private final static Logger log5 = new Logger("CPMCPS_Helper");

    /**
     * Guarded by synchronized (state5); crankLength starts at 0.0 and lastOffsetPacket at null
     * until a successful response arrives.
     */
    private static class CrankLengthState {

        /** Length of the last set/read crank length. */
        public double crankLength;

        /** Length to be applied once the set crank length command succeeds. */
        public double pendingCrankLength;

        /** The result of the last manual configuration operation. */
        public CPMCPSR_StartSensorOffsetPacket lastOffsetPacket;
    }

    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();

    private final CrankLengthState state5 = new CrankLengthState();

    public CPMCPS_Helper(Observer observer, BTLECharacteristic characteristic) {
        super(observer, characteristic);

        registerCapability(Capability.CapabilityType.CyclePowerMeterControl);
    }

    @Override
    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    /**
     * Returns the last read or set crank length in mm.
     */
    @Override
    public double getCrankLength() {
        synchronized (state5) {
            return state5.crankLength;
        }
    }

    @Override
    public ManualZeroCalibrationResult getLastManualZeroCalibrationResult() {
        synchronized (state5) {
            // The offset packet is returned as the ManualZeroCalibrationResult itself; a failed
            // offset response leaves the previous successful packet in place.
            return state5.lastOffsetPacket;
        }
    }

    @Override
    public void processPacket(Packet packet) {

        // Notifications are only posted from inside this lock; listeners run later from
        // mCallbackHandler, not under state5.
        synchronized (state5) {

            switch (packet.getType()) {

            case CPMCPSR_StartSensorOffsetPacket:

                final CPMCPSR_StartSensorOffsetPacket offsetPacket = (CPMCPSR_StartSensorOffsetPacket) packet;

                if (offsetPacket.success()) {
                    state5.lastOffsetPacket = offsetPacket;
                    notifyManualZeroCalibrationResult(true, offsetPacket);
                }
                else {
                    notifyManualZeroCalibrationResult(false, null);
                }

                break;

            case CPMCPSR_SetCrankLengthPacket:

                final CPMCPSR_SetCrankLengthPacket setLengthPacket = (CPMCPSR_SetCrankLengthPacket) packet;

                if (setLengthPacket.success()) {
                    // pendingCrankLength holds the value from the latest sendSetCrankLength, or
                    // 0.0 if none was sent; a failed response leaves crankLength unchanged and
                    // reports -1.
                    state5.crankLength = state5.pendingCrankLength;
                    notifySetCrankLengthResult(true, state5.crankLength);
                }
                else {
                    notifySetCrankLengthResult(false, -1);
                }

                break;

            case CPMCPSR_GetCrankLengthPacket:

                final CPMCPSR_GetCrankLengthPacket getLengthPacket = (CPMCPSR_GetCrankLengthPacket) packet;

                if (getLengthPacket.success()) {
                    // A read length replaces any value that was set earlier; a failed read keeps
                    // the old value and reports -1.
                    state5.crankLength = getLengthPacket.getCrankLengthMm();
                    notifyGetCrankLengthResult(true, state5.crankLength);
                }
                else {
                    notifyGetCrankLengthResult(false, -1);
                }

                break;
            // Responses of any other packet type are ignored by this helper.
            default:
                break;
            }
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void sendGetCrankLength() {
        log5.d("sendGetCrankLength");
        // The response is expected as a CPMCPSR_GetCrankLengthPacket and handled by the matching
        // case in processPacket.
        executeWriteCommand(CPMCPSR_GetCrankLengthPacket.encodeRequest(),
                            Packet.Type.CPMCPSR_GetCrankLengthPacket);
    }

    @Override
    public void sendSetCrankLength(double crankLengthMm) {
        log5.d("sendSetCrankLength", crankLengthMm);
        // The write and pendingCrankLength are done under state5, so a success response is
        // processed only after pendingCrankLength holds the value sent.
        synchronized (state5) {
            executeWriteCommand(CPMCPSR_SetCrankLengthPacket.encodeRequest(crankLengthMm),
                                Packet.Type.CPMCPSR_SetCrankLengthPacket);
            state5.pendingCrankLength = crankLengthMm;
        }
    }

    @Override
    public void sendStartManualZeroConfiguration() {
        log5.d("sendStartManualZeroConfiguration");
        // Success or failure comes back as a CPMCPSR_StartSensorOffsetPacket through
        // processPacket; a success also becomes the stored last result.
        executeWriteCommand(CPMCPSR_StartSensorOffsetPacket.encodeRequest(),
                            Packet.Type.CPMCPSR_StartSensorOffsetPacket);
    }

    private void notifyGetCrankLengthResult(final boolean success, final double crankLengthMm) {
        log5.i("notifyGetCrankLengthResult", success, crankLengthMm);

        // With no listeners nothing is posted, though processPacket has already updated the state
        // that the getters return.
        if (listeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onGetCrankLengthResponse(success, crankLengthMm);
                }
            }
        });
    }

    private void notifyManualZeroCalibrationResult(final boolean success,
                                                   final ManualZeroCalibrationResult result) {
        log5.i("notifyManualZeroCalibrationResult", success, result);

        if (listeners.isEmpty()) {
            return;
        }

        // The result is null when the offset response reported failure.
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onManualZeroCalibrationResult(success, result);
                }
            }
        });
    }

    private void notifySetCrankLengthResult(final boolean success, final double crankLengthMm) {
        log5.i("notifySetCrankLengthResult", success, crankLengthMm);

        if (listeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onSetCrankLengthResponse(success, crankLengthMm);
                }
            }
        });
    }

}
