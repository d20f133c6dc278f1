/*
 * Drives activity-type and calibration exchanges with a device over a control-point characteristic
 * and reports their results to listeners. Each public send method encodes a request and writes it.
 * Replies come back through processPacket, which updates the state kept in ML and posts listener
 * callbacks on mCallbackHandler. Calibration gets and sets can take several steps and exclude each
 * other: ML.requesting or ML.sending marks the one exchange in flight, and a RunPoller clears it
 * if no reply completes it in time. After each activity-type reply on API 18 and below, the
 * speed-cadence notifications are switched to match the new type.
 */
package com.ralrevio.connector.conn.characteristics;

import android.os.Build;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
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

import java.util.concurrent.CopyOnWriteArraySet;

public class ActivityControl_Helper extends ControlPointHelper implements ActivityControl {

    @NonNull
    private static final Logger L = new Logger("ActivityControl_Helper");

    @NonNull
    private static final BTLECharacteristic.Type CHAR_TYPE = BTLECharacteristic.Type.TICKRX_CONTROL_POINT;

    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * All fields are guarded by ML. At most one of requesting and sending is non-null, because
     * both calibration send methods refuse to start while either is set. requestingPart0 holds the
     * first half of an X_COUNTING reply until the second half arrives.
     */
    private static class MustLock {
        ActivityType activityType;
        ActivityType requesting;
        byte[] requestingPart0;
        CalibrationData sending;
    }

    public ActivityControl_Helper(@NonNull Observer observer) {
        super(observer, CHAR_TYPE);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public ActivityType getActivityType() {
        synchronized (ML) {
            return ML.activityType;
        }
    }

    /**
     * Does nothing beyond the base class unless feature flag 1 is enabled and the observer reports
     * the one supported product type. In that case it registers the capability and asks for the
     * current activity type, whose reply fills ML.activityType.
     */
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        if (!Features.isEnabled(1)) {
            L.i("onDeviceConnected feature not enabled");
            return;
        }

        ProductType productType = getObserver().getProductType();

        if (productType == ProductType.WAHOO_TICKR_X) {
            registerCapability(Capability.CapabilityType.ActivityControl);
            sendGetActivityType();
        } else {
            L.e("onDeviceConnected not a tickrx");
        }
    }

    /**
     * Part indexes of a calibration exchange. Every calibration get and set starts with part 0,
     * and only X_COUNTING continues to part 1.
     */
    static final int XCOUNT_PART0 = 0;
    static final int XCOUNT_PART1 = 1;

    @Override
    public void processPacket(@NonNull Packet basePacket) {
        Packet.Type type = basePacket.getType();
        switch (type) {
            case TXCPR_GetActivityTypePacket: {
                synchronized (ML) {
                    TXCPR_GetActivityTypePacket packet = (TXCPR_GetActivityTypePacket) basePacket;
                    // Only a successful reply updates the cached type. A failed one keeps the
                    // previous value and reports null to listeners.
                    if (packet.success()) {
                        ML.activityType = packet.getActivityType();
                        notifyGetActivityType(true, ML.activityType);
                        // Called with ML held, because the method reads ML.activityType.
                        checkSetPreSdk18Notifs();
                    } else {
                        notifyGetActivityType(false, null);
                    }
                }
                break;
            }
            case TXCPR_GetActivityCalibrationPacket: {
                synchronized (ML) {
                    TXCPR_GetActivityCalibrationPacket packet = (TXCPR_GetActivityCalibrationPacket) basePacket;
                    // Stays true unless another part is still expected. Below, it decides whether
                    // the exchange state is cleared and the poller stopped, or the poller
                    // restarted.
                    boolean complete = true;
                    // A reply with no request in flight is only logged; for example, one arriving
                    // after the timeout cleared ML.requesting. complete stays true, so the state
                    // is cleared again and the poller stopped.
                    if (ML.requesting != null) {
                        ActivityType activityType = packet.getActivityType();
                        if (packet.success()) {
                            // Only RUNNING and X_COUNTING replies are decoded. A CYCLING or
                            // INDOOR_CYCLING request, which sendGetActivityCalibration accepts,
                            // ends in the default branch and is reported as a failure.
                            switch (activityType) {
                                case RUNNING: {
                                    CalibrationData calibData = CalibrationDataRun.fromData(packet.getData());
                                    if (calibData != null) {
                                        L.i("processPacket run calib data ok", calibData);
                                        notifyGetActivityCalibration(true, activityType, calibData);
                                    } else {
                                        L.e("processPacket failed to decode run calib data", packet);
                                        notifyGetActivityCalibration(false, activityType, null);
                                    }
                                    break;
                                }
                                case X_COUNTING:
                                    int part = packet.getPart();
                                    if (part == XCOUNT_PART0) {
                                        // Part 0 bytes are kept so they can be decoded together
                                        // with part 1 when its reply arrives.
                                        ML.requestingPart0 = packet.getData();

                                        byte[] data = TXCPR_GetActivityCalibrationPacket.encodeReq(activityType, XCOUNT_PART1);
                                        boolean ok = executeWriteCommand(data, Packet.Type.TXCPR_GetActivityCalibrationPacket).success();
                                        if (ok) {
                                            L.i("processPacket requesting xcount calib data part 1");
                                            // The exchange stays open: ML.requesting is kept and
                                            // the poller is restarted below while the part 1 reply
                                            // is awaited.
                                            complete = false;
                                        } else {
                                            L.e("processPacket failed to request xcount calib data part 1");
                                            notifyGetActivityCalibration(false, activityType, null);
                                        }

                                    } else if (part == XCOUNT_PART1) {
                                        // Example: an X_COUNTING request gets a part 0 reply whose
                                        // bytes are stored, then the part 1 request is written.
                                        // The part 1 reply reaches this line, and both byte arrays
                                        // are decoded together before complete clears the state.
                                        CalibrationData calibData = CalibrationDataXCount.fromData(ML.requestingPart0, packet.getData());
                                        if (calibData != null) {
                                            L.i("processPacket xcount calib data ok", calibData);
                                            notifyGetActivityCalibration(true, activityType, calibData);
                                        } else {
                                            L.e("processPacket failed to decode xcount calib data", packet);
                                            notifyGetActivityCalibration(false, activityType, null);
                                        }

                                    } else {
                                        L.e("processPacket unexpected XCount part", part);
                                        notifyGetActivityCalibration(false, activityType, null);
                                    }

                                    break;
                                default:
                                    L.e("processPacket unexpected calib activity type", packet);
                                    notifyGetActivityCalibration(false, activityType, null);
                            }
                        } else {
                            L.e("processPacket device responded error", packet);
                            notifyGetActivityCalibration(false, activityType, null);
                        }
                    } else {
                        L.e("processPacket unexpected TXCPR_GetActivityCalibrationPacket");
                    }

                    if (complete) {
                        ML.requesting = null;
                        ML.requestingPart0 = null;
                        mSendRecievePoller.stop();
                    } else {
                        mSendRecievePoller.restart();
                    }

                }
                break;
            }
            // Reset keeps no in-flight state, so its reply is forwarded as it is, without taking
            // ML.
            case TXCPR_ResetActivityCalibrationPacket: {
                TXCPR_ResetActivityCalibrationPacket packet = (TXCPR_ResetActivityCalibrationPacket) basePacket;
                notifyResetActivityCalibration(packet.success(), packet.getActivityType());
                break;
            }
            case TXCPR_SetActivityCalibrationPacket: {
                synchronized (ML) {
                    TXCPR_SetActivityCalibrationPacket packet = (TXCPR_SetActivityCalibrationPacket) basePacket;

                    boolean complete = true;
                    if (ML.sending != null) {
                        // A running calibration is sent in one part, so its single reply ends the
                        // exchange.
                        if (ML.sending instanceof CalibrationDataRun) {
                            notifySetActivityCalibration(packet.success(), packet.getActivityType());

                        } else if (ML.sending instanceof CalibrationDataXCount) {
                            // A successful part 0 response triggers the part 1 write. A failed
                            // one ends the exchange as a failure.
                            if (packet.getPart() == XCOUNT_PART0) {
                                // The part 1 bytes come from the same CalibrationData that was
                                // stored when part 0 was written.
                                byte[] data = TXCPR_SetActivityCalibrationPacket.encodeReq(ActivityType.X_COUNTING, XCOUNT_PART1, ML.sending.getData(XCOUNT_PART1));
                                // The && skips the part 1 write when the part 0 reply reported
                                // failure.
                                boolean ok = packet.success() && executeWriteCommand(data, Packet.Type.TXCPR_SetActivityCalibrationPacket).success();
                                if (ok) {
                                    complete = false;
                                } else {
                                    notifySetActivityCalibration(false, ActivityType.X_COUNTING);
                                }
                            } else {
                                notifySetActivityCalibration(packet.success(), ActivityType.X_COUNTING);
                            }

                        }
                    } else {
                        L.e("processPacket unexpected TXCPR_SetActivityCalibrationPacket");
                    }

                    // Reached both when an exchange ends and when the reply was unexpected. An
                    // unfinished step keeps ML.sending and restarts the poller for the part 1
                    // reply.
                    if (complete) {
                        ML.sending = null;
                        mSendRecievePoller.stop();
                    } else {
                        mSendRecievePoller.restart();
                    }

                }
                break;
            }
            case TXCPR_SetActivityTypePacket: {
                synchronized (ML) {
                    TXCPR_SetActivityTypePacket packet = (TXCPR_SetActivityTypePacket) basePacket;
                    // The reply carries both the requested and the actual type. The cached type
                    // follows the actual one, and listeners get both so they can see when a
                    // request was not applied.
                    ActivityType requested = packet.getRequestedActivityType();
                    ML.activityType = packet.getActualActivityType();
                    notifySetActivityType(packet.success(), requested, ML.activityType);
                    checkSetPreSdk18Notifs();
                }
                break;
            }
        }
    }

    /**
     * Only on API 18 (JELLY_BEAN_MR2) and below, chooses which speed-cadence measurement
     * characteristic notifies. Cycling types enable the cycling one and running types the running
     * one; the other listed types disable both, and an unlisted type changes nothing. Each case
     * queues its disables before its enable. Callers hold ML.
     */
    private void checkSetPreSdk18Notifs() {
        boolean preSdk18 = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2;
        if (!preSdk18) {
            return;
        }

        switch (ML.activityType) {
            case CYCLING:
            case INDOOR_CYCLING:
                queueSetNotif(BTLECharacteristic.Type.RUN_SPEED_CADENCE_MEASUREMENT, false);
                queueSetNotif(BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT, true);
                break;
            case X_COUNTING:
            case NONE:
            case SWIMMING:
            case ELLIPTICAL:
                queueSetNotif(BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT, false);
                queueSetNotif(BTLECharacteristic.Type.RUN_SPEED_CADENCE_MEASUREMENT, false);
                break;
            case RUNNING:
            case RUNNING_FILTERED:
                queueSetNotif(BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT, false);
                queueSetNotif(BTLECharacteristic.Type.RUN_SPEED_CADENCE_MEASUREMENT, true);
                break;
        }
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean sendGetActivityCalibration(ActivityType activityType) {
        L.i("sendGetActivityCalibrationData", activityType, XCOUNT_PART0);

        // Only these four types can be requested. Any other type returns false without writing.
        switch (activityType) {
            case RUNNING:
            case X_COUNTING:
            case CYCLING:
            case INDOOR_CYCLING:
                synchronized (ML) {
                    // Refused while any calibration get or set is in flight, because replies are
                    // matched only through ML.requesting and ML.sending.
                    if (ML.sending != null) {
                        L.e("sendGetActivityCalibrationData send in progress");
                        return false;
                    }
                    if (ML.requesting != null) {
                        L.e("sendGetActivityCalibrationData request in progress");
                        return false;
                    }

                    // Every request begins with part 0. For X_COUNTING, processPacket requests
                    // part 1 later.
                    byte[] data = TXCPR_GetActivityCalibrationPacket.encodeReq(activityType, XCOUNT_PART0);
                    boolean ok = executeWriteCommand(data, Packet.Type.TXCPR_GetActivityCalibrationPacket).success();
                    // ML is held across the write, so a reply handled by processPacket waits until
                    // requesting is set. A failed write leaves nothing pending and no poller
                    // running.
                    if (ok) {
                        ML.requesting = activityType;
                        ML.requestingPart0 = null;
                        mSendRecievePoller.start();
                        return true;
                    } else {
                        return false;
                    }
                }
            default:
                L.e("sendGetActivityCalibrationData no calib data for activityType", activityType);
                return false;
        }
    }

    @Override
    public boolean sendGetActivityType() {
        L.i("sendGetActivityType");
        // The get request is a single byte with no activity type. Its reply updates
        // ML.activityType.
        byte data = TXCPR_GetActivityTypePacket.encodeReq();
        return executeWriteCommand(data, Packet.Type.TXCPR_GetActivityTypePacket).success();
    }

    @Override
    public boolean sendResetActivityCalibration(ActivityType activityType) {
        L.i("sendResetActivityCalibrationData", activityType);
        byte[] data = TXCPR_ResetActivityCalibrationPacket.encodeReq(activityType);
        return executeWriteCommand(data, Packet.Type.TXCPR_ResetActivityCalibrationPacket).success();
    }

    /**
     * Timeout for calibration exchanges: it starts when part 0 is written, restarts after each
     * intermediate step, and stops on completion.
     */
    private final RunPoller mSendRecievePoller = RunPoller.main(1000, "ActivityControl_Helper",
            new Runnable() {
                @Override
                public void run() {
                    // Once the poll count in seconds passes 20, the pending send or request is
                    // dropped so new exchanges can start. No listener callback is posted for the
                    // timeout.
                    if (mSendRecievePoller.getPollCountSec() > 20) {
                        synchronized (ML) {
                            // At most one of sending and requesting is set, so checking sending
                            // first loses nothing.
                            if (ML.sending != null) {
                                ML.sending = null;
                            } else if (ML.requesting != null) {
                                ML.requesting = null;
                                ML.requestingPart0 = null;
                            } else {
                                L.e("Unexpected timeout");
                            }

                            mSendRecievePoller.stop();
                        }
                    }
                }
            });

    @Override
    public boolean sendSetActivityCalibration(CalibrationData calibrationData) {
        L.i("sendSetActivityCalibrationData", calibrationData);

        synchronized (ML) {
            if (ML.sending != null) {
                L.e("sendSetActivityCalibrationData send in progress");
                return false;
            }
            if (ML.requesting != null) {
                L.e("sendSetActivityCalibrationData request in progress");
                return false;
            }

            // Part 0 carries the activity type and calibrationData.getData(0). An X_COUNTING set
            // writes part 1 only after the part 0 reply.
            byte[] data = TXCPR_SetActivityCalibrationPacket.encodeReq(calibrationData.getActivityType(), XCOUNT_PART0, calibrationData.getData(XCOUNT_PART0));
            boolean success = executeWriteCommand(data, Packet.Type.TXCPR_SetActivityCalibrationPacket).success();
            if (success) {
                // Stored only after a successful write, and while ML is held, so the reply handled
                // in processPacket finds it.
                ML.sending = calibrationData;
                mSendRecievePoller.start();
                return true;
            } else {
                return false;
            }

        }
    }

    @Override
    public boolean sendSetActivityType(ActivityType activityType) {
        L.i("sendSetActivityType", activityType);

        // There are three outcomes: five types are written, three are refused with false, and any
        // enum constant missing from both lists throws AssertionError. A new ActivityType
        // therefore has to be added to one of the lists.
        switch (activityType) {
            case ELLIPTICAL:
            case RUNNING:
            case X_COUNTING:
            case CYCLING:
            case INDOOR_CYCLING:
                byte[] data = TXCPR_SetActivityTypePacket.encodeReq(activityType);
                return executeWriteCommand(data, Packet.Type.TXCPR_SetActivityTypePacket).success();

            case RUNNING_FILTERED:
            case NONE:
            case SWIMMING:
                L.e("sendSetActivityType", activityType, "not supported");
                return false;

            default:
                throw new AssertionError(activityType.name());
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    private void notifyGetActivityCalibration(final boolean success, final ActivityType activityType, final CalibrationData calibrationData) {
        L.ie(success, "notifyGetActivityCalibration", success, calibrationData);
        // With no listeners nothing is posted. Otherwise the callback runs later on
        // mCallbackHandler and iterates the listeners present at that time; the other notify
        // methods work the same way.
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onGetActivityCalibration(success, activityType, calibrationData);
                }
            }
        });
    }

    private void notifyGetActivityType(final boolean success, final ActivityType activityType) {
        L.ie(success, "notifyGetActivityType", success, activityType);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onGetActivityType(success, activityType);
                }
            }
        });
    }

    private void notifyResetActivityCalibration(final boolean sucess, final ActivityType activityType) {
        L.i("notifyResetActivityCalibration", sucess, activityType);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onResetActivityCalibration(sucess, activityType);
                }
            }
        });
    }

    private void notifySetActivityCalibration(final boolean sucess, final ActivityType activityType) {
        L.i("notifySetActivityCalibration", sucess, activityType);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSetActivityCalibration(sucess, activityType);
                }
            }
        });
    }

    private void notifySetActivityType(final boolean success, final ActivityType requestedActivityType, final ActivityType currentActivityType) {
        L.ie(success, "notifySetActivityType", success, requestedActivityType, currentActivityType);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSetActivityType(success, requestedActivityType, currentActivityType);
                }
            }
        });
    }

}
