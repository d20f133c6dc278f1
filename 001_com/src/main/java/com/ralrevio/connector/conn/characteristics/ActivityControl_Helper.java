/*
 * Drives an activity-mode feature of a connected device over a control-point characteristic.
 * Requests are written with executeWriteCommand, the matching response packets are handled in
 * processPacket, and each result is posted to registered listeners on the callback handler. One
 * ActivityState, locked on itself, holds the last reported activity type and at most one
 * calibration operation in flight: either a read (pendingRequestType and pendingPartData) or a
 * write (calibrationData). X_COUNTING calibration moves in two parts, where part 1 is written from
 * processPacket once part 0's response arrives. A poller drops the in-flight operation if no final
 * response comes within about 20 poll seconds.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityTypePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_ResetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityTypePacket;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.threading.Poller;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implementation of {@link ActivityControl}.
 */
public class ActivityControl_Helper extends ControlPointHelper implements ActivityControl {
    
    private static final Logger L = new Logger("ActivityControl_Helper");
    
    //*************************************************************************
    // Member data
    
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    
    /**
     * Every field is read and written only while holding the lock on the state instance.
     * pendingRequestType is non-null while a calibration read is outstanding, pendingPartData
     * keeps the part 0 bytes of an X_COUNTING read until part 1 arrives, and calibrationData is
     * non-null while a calibration write is outstanding. The send methods refuse to start while
     * either operation is in flight.
     */
    private static class ActivityState {
        public ActivityType activityType;
        
        public ActivityType pendingRequestType;
        public byte[] pendingPartData;
        public CalibrationData calibrationData;
    }
    private final ActivityState state = new ActivityState(); 
    
    public ActivityControl_Helper(Observer observer, BTLECharacteristic controlPoint) {
        super(observer, controlPoint);
    }
    
    //*************************************************************************
    // ActivityControl Implementation
    
    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }
    
    @Override
    public ActivityType getActivityType() {
        synchronized (state) {
            return state.activityType;
        }
    }
    
    @Override
    public void onDeviceConnected() {
        // The capability is registered only when the feature flag is on and the observer reports
        // one specific product type. The activity type query is sent on every connect regardless,
        // so getActivityType stays null until the first successful response.
        super.onDeviceConnected();
        
        if (Features.isEnabled(Features.Type.CAPABILITY_ACTIVITY_CONTROL) && getObserver().getProductType() == ProductType.WAHOO_TICKR_X) {
            registerCapability(Capability.CapabilityType.ActivityControl);
        }
        
        sendGetActivityType();
    }
    
    @Override
    public void processPacket(Packet packet) {
        // Stays true for every terminal outcome. It is set false only when a follow-up part
        // request was written, which keeps the in-flight state and restarts the timeout instead.
        boolean stopPollTimer = true;
        
        Packet.Type packetType = packet.getType();
        switch (packetType) {
        case TXCPR_GetActivityCalibrationPacket:
            synchronized (state) {
                TXCPR_GetActivityCalibrationPacket txcpr = (TXCPR_GetActivityCalibrationPacket) packet;

                // With no read pending, the response is only logged. The cleanup block below still
                // runs.
                if (state.pendingRequestType != null) {
                    ActivityType activityType = txcpr.getActivityType();
                    if (txcpr.success()) {
                        // Decoding is chosen by the activity type in the response, not by
                        // pendingRequestType. CYCLING and INDOOR_CYCLING are accepted by
                        // sendGetActivityCalibration but land in default here and are reported as
                        // failures.
                        switch (activityType) {
                        case RUNNING: // No parts
                            CalibrationDataRun calibrationDataRun = CalibrationDataRun.fromData(txcpr.getData());
                            if (calibrationDataRun != null) {
                                L.i("processPacket run calib data ok", calibrationDataRun);
                                notifyGetActivityCalibration(true, activityType, calibrationDataRun);
                            } else {
                                L.e("processPacket failed to decode run calib data", txcpr);
                                notifyGetActivityCalibration(false, activityType, (CalibrationData) null);
                            }
                            break;
                        case X_COUNTING: // Get part 0, then part 1, to build CalibrationDataXCount
                            int part = txcpr.getPart();
                            if (part == 0) {
                                // The part 0 bytes are kept under the lock until part 1 arrives.
                                // If writing the part 1 request fails, the whole read is reported
                                // as failed and the state is cleared below.
                                state.pendingPartData = txcpr.getData();
                                if (executeWriteCommand(TXCPR_GetActivityCalibrationPacket.encodeRequest(activityType, 1), Packet.Type.TXCPR_GetActivityCalibrationPacket).success()) {
                                    L.i("processPacket requesting xcount calib data part 1");
                                    stopPollTimer = false;
                                } else {
                                    L.e("processPacket failed to request xcount calib data part 1");
                                    notifyGetActivityCalibration(false, activityType, (CalibrationData) null);
                                }
                            } else if (part == 1) {
                                // Joins the stored part 0 bytes with this part 1 payload. A null
                                // result from the decoder is reported as a failed read.
                                CalibrationDataXCount calibrationDataXCount = CalibrationDataXCount.fromBytes(state.pendingPartData, txcpr.getData());
                                if (calibrationDataXCount != null) {
                                    L.i("processPacket xcount calib data ok", calibrationDataXCount);
                                    notifyGetActivityCalibration(true, activityType, calibrationDataXCount);
                                } else {
                                    L.e("processPacket failed to decode xcount calib data", txcpr);
                                    notifyGetActivityCalibration(false, activityType, (CalibrationData) null);
                                }
                            } else {
                                L.e("processPacket unexpected XCount part", part);
                                notifyGetActivityCalibration(false, activityType, (CalibrationData) null);
                            }
                            break;
                        default:
                            L.e("processPacket unexpected calib activity type", txcpr);
                            notifyGetActivityCalibration(false, activityType, (CalibrationData) null);
                            break;
                        }
                    } else {
                        L.e("processPacket device responded error", txcpr);
                        notifyGetActivityCalibration(false, activityType, (CalibrationData) null);
                    }
                } else {
                    L.e("processPacket unexpected TXCPR_GetActivityCalibrationPacket");
                }
                // Clearing both pending fields here lets a new calibration request start.
                // Restarting rather than stopping the timer makes the 20-second window count again
                // from this response, so a two-part read gets a fresh window for part 1.
                if (stopPollTimer) {
                    state.pendingRequestType = null;
                    state.pendingPartData = null;
                    pollTimer.stop();
                } else {
                    pollTimer.restart();
                }
            }
            break;
        case TXCPR_GetActivityTypePacket:
            synchronized (state) {
                TXCPR_GetActivityTypePacket txcpr = (TXCPR_GetActivityTypePacket) packet;
                if (txcpr.success()) {
                    // The type is cached only on success. A failed query leaves the previous value
                    // in place and reports null to listeners.
                    state.activityType = txcpr.getActivityType();
                    notifyGetActivityType(true, state.activityType);
                } else {
                    notifyGetActivityType(false, null);
                }
            }
            break;            
        case TXCPR_ResetActivityCalibrationPacket:
            // Reset keeps no in-flight state and takes no lock. The device's success flag and
            // activity type go straight to listeners.
            TXCPR_ResetActivityCalibrationPacket txcpr = (TXCPR_ResetActivityCalibrationPacket) packet;
            notifyResetActivityCalibration(txcpr.success(), txcpr.getActivityType());
            break;            
        case TXCPR_SetActivityCalibrationPacket:
            synchronized (state) {
                TXCPR_SetActivityCalibrationPacket txcpr2 = (TXCPR_SetActivityCalibrationPacket) packet;
                
                // The kind of data recorded by sendSetActivityCalibration decides the flow. Run
                // data is a single packet. For X_COUNTING data, a successful part 0
                // acknowledgement triggers the part 1 write, and any later response ends the
                // operation.
                if (state.calibrationData != null) {
                    if (state.calibrationData instanceof CalibrationDataRun) {
                        notifySetActivityCalibration(txcpr2.success(), txcpr2.getActivityType());
                    } else if (state.calibrationData instanceof CalibrationDataXCount) {
                        if (txcpr2.getPart() == 0) { // Part 0 acknowledged, send part 1
                            
                            if (txcpr2.success() && executeWriteCommand(TXCPR_SetActivityCalibrationPacket.encodeRequest(ActivityType.X_COUNTING, 1, state.calibrationData.getData(1)), Packet.Type.TXCPR_SetActivityCalibrationPacket).success()) {
                                stopPollTimer = false;
                            } else {
                                notifySetActivityCalibration(false, ActivityType.X_COUNTING);
                            }
                        } else {
                            notifySetActivityCalibration(txcpr2.success(), ActivityType.X_COUNTING);
                        }
                    }
                } else {
                    L.e("processPacket unexpected TXCPR_SetActivityCalibrationPacket");
                }
                
                // As in the read path, a terminal response clears calibrationData so new requests
                // are accepted. Sending part 1 restarts the timeout instead.
                if (stopPollTimer) {
                    state.calibrationData = null;
                    pollTimer.stop();
                } else {
                    pollTimer.restart();
                }
                
            }
            break;            
        case TXCPR_SetActivityTypePacket:
            synchronized (state) {
                TXCPR_SetActivityTypePacket txcpr3 = (TXCPR_SetActivityTypePacket) packet;
                ActivityType requestedActivityType = txcpr3.getRequestedActivityType();
                // The device's actual type is cached whatever the success flag says. Listeners
                // receive both the requested and the actual type, so they can spot a request that
                // the device did not honour.
                state.activityType = txcpr3.getActualActivityType();
                notifySetActivityType(txcpr3.success(), requestedActivityType, state.activityType);
            }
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
    public boolean sendGetActivityCalibration(ActivityType requestActivityType) {
        L.i("sendGetActivityCalibrationData", requestActivityType, 0);
        
        switch (requestActivityType) {
        case RUNNING:
        case X_COUNTING:
        case CYCLING:
        case INDOOR_CYCLING:
            synchronized (state) {
                if (state.calibrationData != null) {
                    L.e("sendGetActivityCalibrationData send in progress");
                    return false;
                }
                
                if (state.pendingRequestType != null) {
                    L.e("sendGetActivityCalibrationData request in progress");
                    return false;
                }
                
                if (executeWriteCommand(TXCPR_GetActivityCalibrationPacket.encodeRequest(requestActivityType, 0), Packet.Type.TXCPR_GetActivityCalibrationPacket).success()) {
                    state.pendingRequestType = requestActivityType;
                    state.pendingPartData = null;
                    pollTimer.start();
                    return true;
                } else {
                    return false;    
                }
            }
        default:
            L.e("sendGetActivityCalibrationData no calib data for activityType", requestActivityType);
            return false;
        }   
    }
    
    @Override
    public boolean sendGetActivityType() {
        L.i("sendGetActivityType");
        
        return executeWriteCommand(TXCPR_GetActivityTypePacket.encodeRequest(), Packet.Type.TXCPR_GetActivityTypePacket).success();
    }
    
    @Override
    public boolean sendResetActivityCalibration(ActivityType requestActivityType) {
        L.i("sendResetActivityCalibrationData", requestActivityType);
        
        boolean success = executeWriteCommand(TXCPR_ResetActivityCalibrationPacket.encodeRequest(requestActivityType), Packet.Type.TXCPR_ResetActivityCalibrationPacket).success();
        return success;
    }
    
    /**
     * Polls with a period argument of 1000. Once the poll count in seconds passes 20, it drops
     * whichever operation is in flight, checking a write before a read, and stops itself. Both
     * processPacket and the send methods start, restart or stop it under the same state lock.
     */
    private final Poller pollTimer = new Poller(1000) {
        
        @Override protected void onPoll() {
            if (pollTimer.getPollCountSec() > 20) {
                synchronized (state) {
                    if (state.calibrationData != null) {
                        state.calibrationData = null;
                    } else if (state.pendingRequestType != null) {
                        state.pendingRequestType = null;
                        state.pendingPartData = null;
                    } else {
                        L.e("Unexpected timeout");
                    }
                    pollTimer.stop();
                }
            }
        }
    };
    
    @Override
    public boolean sendSetActivityCalibration(CalibrationData calibrationData) {
        L.i("sendSetActivityCalibrationData", calibrationData);
        synchronized (state) {
            if (state.calibrationData != null) {
                L.e("sendSetActivityCalibrationData send in progress");
                return false;
            }
            if (state.pendingRequestType != null) {
                L.e("sendSetActivityCalibrationData request in progress");
                return false;
            }

            if (executeWriteCommand(TXCPR_SetActivityCalibrationPacket.encodeRequest(calibrationData.getActivityType(), 0, calibrationData.getData(0)), Packet.Type.TXCPR_SetActivityCalibrationPacket).success()) {
                state.calibrationData = calibrationData;
                pollTimer.start();
                return true;
            } else {
                return false;    
            }
        }
    }
    
    @Override
    public boolean sendSetActivityType(ActivityType requestedActivityType) {
        L.i("sendSetActivityType", requestedActivityType);
        switch (requestedActivityType) {
        case RUNNING:
        case X_COUNTING:
        case CYCLING:
        case INDOOR_CYCLING:
            boolean success = executeWriteCommand(TXCPR_SetActivityTypePacket.encodeRequest(requestedActivityType), Packet.Type.TXCPR_SetActivityTypePacket).success();
            return success;
        default:
            L.e("sendSetActivityType cannot set activityType", requestedActivityType);
            return false;
        }   
    }
    
    @Override
    protected void clearListeners() {
        listeners.clear();
    }
    
    /**
     * Each notify method returns early when nothing is registered. Otherwise it posts the
     * callbacks to mCallbackHandler, so listeners run later on that handler and not inside the
     * state lock held by the caller. Iterating the CopyOnWriteArraySet walks a snapshot, so a
     * listener may add or remove listeners during the callback without disturbing the loop.
     */
    private void notifyGetActivityCalibration(final boolean success, final ActivityType activityType, final CalibrationData calibrationData) {
        L.ie(success, "notifyGetActivityCalibration", success, calibrationData);
        if (listeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onGetActivityCalibration(success, activityType, calibrationData);
                }
            }
        });
    }
    
    private void notifyGetActivityType(final boolean success, final ActivityType activityType) {
        L.ie(success, "notifyGetActivityType", success, activityType);
        if (listeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onGetActivityType(success, activityType);
                }
            }
        });
    }
    
    private void notifyResetActivityCalibration(final boolean success, final ActivityType activityType) {
        L.i("notifyResetActivityCalibration", success, activityType);
        if (listeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onResetActivityCalibration(success, activityType);
                }
            }
        });
    }
    
    private void notifySetActivityCalibration(final boolean success, final ActivityType activityType) {
        L.i("notifySetActivityCalibration", success, activityType);
        if (listeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onSetActivityCalibration(success, activityType);
                }
            }
        });
    }
    
    private void notifySetActivityType(final boolean success, final ActivityType requestedActivityType, final ActivityType actualActivityType) {
        L.ie(success, "notifySetActivityType", success, requestedActivityType, actualActivityType);
        if (listeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onSetActivityType(success, requestedActivityType, actualActivityType);
                }
            }
        });
    }
    
}
