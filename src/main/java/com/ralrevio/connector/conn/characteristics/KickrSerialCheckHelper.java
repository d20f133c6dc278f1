/*
 * Runs a serial number and brake strength check on a trainer as an event-driven state machine.
 * User calls (begin, cancel, serial and brake strength input, spindown rejection), response
 * packets arriving in processPacket, spindown callbacks and poller ticks are each turned into an
 * Event and handed to the current State while holding the ML lock. The usual path reads device
 * info, asks the user for a serial when the stored one is rejected and writes it, reads the brake
 * strength factor, then writes it, asks for one or falls back to an advanced spindown, and reboots
 * the device if the serial was changed. Each State picks the next one through setState, which also
 * starts or stops the poller, so only states waiting on the device can time out. Listeners hear
 * prompts, failures and completion through the notify methods.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.KickrSerialCheck;
import com.ralrevio.connector.capabilities.SpinDownAdvanced;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadBrakeStrengthFactorPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetBrakeStrengthFactorPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_SelfTestCommandPacket;
import com.ralrevio.connector.util.Features;

import java.util.Random;
import java.util.concurrent.CopyOnWriteArraySet;

public class KickrSerialCheckHelper extends ControlPointHelper implements KickrSerialCheck {

    @NonNull
    private static final Logger logger = new Logger("KickrSerialCheckHelper");

    /**
     * Passed to CPMCPWR_ReadDeviceInfoPacket.encodeRequest when building the device info read
     * request in sendGetDeviceInfo.
     */
    private static final int WCPMCP_CALIBRATION_PASSCODE = 64748;

    /**
     * Holds all mutable state shared by the public calls, the packet path, the poller and the
     * spindown listener. Every read and write goes through synchronized (ML), and State handlers
     * run inside that lock, so a transition and its side effects cannot interleave with another
     * event.
     */
    private class MustLock {
        @NonNull
        State state = new State_1_READY();

        /**
         * Last successful device info read. processPacket stores it before dispatching
         * get_serial_rsp_ok so State_3 can reuse its ANT id when writing a user-entered serial. It
         * stays null until the first successful read.
         */
        @Nullable
        BikeTrainer.DeviceInfo deviceInfo;

        /**
         * Set only when the device confirms a serial write. rebootDeviceOrComplete uses it to
         * decide between sending a reboot and returning straight to READY.
         */
        boolean modifiedSerial = false;
    }

    /**
     * Inputs to the state machine. The bracketed names in each comment are the values passed in
     * handleEvent's args: on_poll carries a Long of elapsed seconds, get_serial_rsp_ok a Long
     * serial, user_entered_serial a String, and the brake strength events a Double.
     */
    private enum Event {
        /** [] Initiate serial check process */
        user_begin,

        /** [pollTimeSeconds] Timeout detection */
        on_poll,

        /** [serial] Received deviceInfo */
        get_serial_rsp_ok,

        /** [] Failed to receive deviceInfo */
        get_serial_rsp_failed,

        /** [serial] User entered serial */
        user_entered_serial,

        /** [] Set device info successful */
        set_serial_rsp_ok,

        /** [] Set device info failed */
        set_serial_rsp_failed,

        /** [brakeFactor] Brake factor received */
        get_device_brake_strength_rsp_ok,

        /** [] Failed to receive brake factor */
        get_device_brake_strength_rsp_failed,

        /** [brakeFactor] User input a brake factor */
        input_brake_strength_value,

        /** [brakeFactor] Spindown complete  */
        advanced_spindown_complete_success,

        /** [] Spindown failed  */
        advanced_spindown_complete_failed,

        /** [] Brake strength set successfully */
        set_brake_strength_rsp_ok,

        /** [] Set brake strength failed */
        set_brake_strength_rsp_failed,

        /** [] User canceled serial check */
        user_cancel,;
    }

    /**
     * One phase of the check. handleEvent returns true when the event was consumed or ignored and
     * false when it was unexpected or ended in an error. Each subclass lists every Event
     * explicitly, and the default branch asserts, so adding an Event needs a case in each
     * subclass.
     */
    private abstract class State {

        @Override
        @NonNull
        public abstract String toString();

        /**
         * Maps the internal phase to the public state. Several internal states report PROCESSING,
         * so callers cannot tell the device round-trips apart.
         */
        @NonNull
        abstract KickrSerialCheckState getState();

        /**
         * Whether the poller should run while this state is current. Only states waiting on a
         * device response or on a reboot return true, so only they can time out.
         */
        abstract boolean polls();

        abstract boolean handleEvent(Event event, Object... args);

        boolean unexpected(Event event) {
            logger.i("handleEvent unexpected", event);
            return false;
        }

        boolean ignore(Event event) {
            logger.i("handleEvent ignore", event);
            return true;
        }

        /**
         * Common failure exit: listeners get onFailed with the code, the machine returns to READY
         * (which stops the poller), and false is returned.
         */
        boolean error(Event event, KickrSerialCheckErrorCode code) {
            logger.i("handleEvent error", event, code);
            notifyFailed(code);
            setState(new State_1_READY());
            return false;
        }

        /**
         * Common exit once the brake strength step is over. If a serial was written during this
         * run, the device is asked to reboot and the machine waits in State_9; otherwise it goes
         * back to READY directly. In the READY branch no completion is reported, because
         * notifyComplete is only called from State_9.
         */
        boolean rebootDeviceOrComplete() {
            synchronized (ML) {
                if (ML.modifiedSerial) {
                    sendRebootRequest();
                    setState(new State_9_WAIT_DEVICE_REBOOT());
                } else {
                    setState(new State_1_READY());
                }
            }
            return true;
        }
    }

    /**
     * Idle state, and the target of every error and cancel. Only user_begin starts work here.
     */
    private class State_1_READY extends State {

        @Override
        @NonNull
        public String toString() {
            return "READY";
        }

        @Override
        @NonNull
        KickrSerialCheckState getState() {
            return KickrSerialCheckState.READY;
        }

        @Override
        boolean polls() {
            return false;
        }

        @Override
        boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case user_begin:
                    // The read is queued before the transition. If the write cannot be queued the
                    // machine stays in READY and begin has no visible effect beyond the log.
                    boolean ok = sendGetDeviceInfo();
                    logger.ie(ok, "handleEvent", event, "sendGetDeviceInfo", ToString.ok(ok));
                    if (ok)
                        setState(new State_2_WAIT_GET_SERIAL());
                    return ok;

                case user_cancel:
                    return ignore(event);

                case on_poll:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return unexpected(event);

                default:
                    Logger.assert_(event);
                    return false;
            }
        }
    }

    /**
     * Waits for the device info read response after begin.
     */
    private class State_2_WAIT_GET_SERIAL extends State {

        @Override
        @NonNull
        public String toString() {
            return "WAIT_GET_SERIAL";
        }

        @Override
        @NonNull
        KickrSerialCheckState getState() {
            return KickrSerialCheckState.PROCESSING;
        }

        @Override
        boolean polls() {
            return true;
        }

        @Override
        boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case on_poll:
                    Long pollTimeSeconds = (Long) args[0];
                    assert pollTimeSeconds != null;
                    // pollTimeSeconds counts from the last poller restart, which setState does on
                    // entry. With the 300 second limit, the first tick reporting 301 seconds fails
                    // with TIMEOUT; earlier ticks are ignored.
                    return pollTimeSeconds > TIMEOUT_GET_SERIAL_SEC ? //
                            error(event, KickrSerialCheckErrorCode.TIMEOUT) : ignore(event);

                case get_serial_rsp_ok:
                    Long serial = (Long) args[0];
                    assert serial != null;
                    // A serial rejected by isValidSerial, including any serial on a product type
                    // that check does not accept, sends the user to manual entry. An accepted one
                    // skips straight to reading the brake strength.
                    if (!isValidSerial(serial)) {
                        notifyRequireUserSerialInput();
                        setState(new State_3_WAIT_USER_ENTER_SERIAL());
                    } else {
                        sendGetBrakeStrength();
                        setState(new State_5_WAIT_GET_BRAKE_STRENGTH());
                    }
                    return true;

                case get_serial_rsp_failed:
                    return error(event, KickrSerialCheckErrorCode.BLUETOOTH_ERROR);

                case user_cancel:
                    return setState(new State_1_READY());

                case user_begin:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return unexpected(event);

                default:
                    Logger.assert_(event);
                    return false;
            }
        }
    }

    /**
     * Waits for the user to type a serial after the stored one was rejected. There is no timeout
     * here, so the machine stays until valid input or cancel.
     */
    private class State_3_WAIT_USER_ENTER_SERIAL extends State {
        /**
         * Counts bad entries for this visit only. A fresh State_3 instance starts at zero each
         * time the state is entered.
         */
        int retryCount = 0;

        @Override
        @NonNull
        public String toString() {
            return "WAIT_USER_ENTER_SERIAL";
        }

        @Override
        @NonNull
        KickrSerialCheckState getState() {
            return KickrSerialCheckState.AWAITING_SERIAL_INPUT;
        }

        @Override
        boolean polls() {
            return false;
        }

        @Override
        boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case user_entered_serial:
                    String serial = (String) args[0];
                    assert serial != null;
                    long serialLong = getSerialNumberForFirmware(serial);
                    // getSerialNumberForFirmware returns -1 for anything unparsable or not
                    // positive. For example, the first bad entry makes retryCount 1 and the second
                    // makes it 2, and both re-prompt while returning false. The third makes it 3
                    // and fails with INVALID_SERIAL_INPUT.
                    if (serialLong == -1) {
                        retryCount++;
                        if (retryCount < 3) {
                            notifyRequireUserSerialInput();
                            mPoller.resetPollCount();
                            return false;
                        }
                        return error(event, KickrSerialCheckErrorCode.INVALID_SERIAL_INPUT);
                    }
                    // The serial write also carries an ANT id. The one from the last device info
                    // read is kept when it lies in 1..65535; a missing record (-1) or an
                    // out-of-range id is replaced by a random one.
                    int antId = -1;
                    synchronized (ML) {
                        if (ML.deviceInfo != null)
                            antId = ML.deviceInfo.getAntId();
                    }
                    if (!isValidAntId(antId))
                        antId = generateReplacementAntId();
                    sendSetDeviceInfo(serialLong, antId);
                    return setState(new State_4_WAIT_SET_SERIAL());

                case user_cancel:
                    return setState(new State_1_READY());

                case user_begin:
                case on_poll:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return unexpected(event);

                default:
                    Logger.assert_(event);
                    return false;
            }
        }
    }

    /**
     * Waits for the device to acknowledge the serial write. That response arrives as an
     * FCPR_SelfTestCommandPacket.
     */
    private class State_4_WAIT_SET_SERIAL extends State {

        @Override
        @NonNull
        public String toString() {
            return "WAIT_SET_SERIAL";
        }

        @Override
        @NonNull
        KickrSerialCheckState getState() {
            return KickrSerialCheckState.PROCESSING;
        }

        @Override
        boolean polls() {
            return true;
        }

        @Override
        boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case on_poll:
                    Long pollTimeSeconds = (Long) args[0];
                    assert pollTimeSeconds != null;
                    return pollTimeSeconds > TIMEOUT_SET_SERIAL_SEC ? //
                            error(event, KickrSerialCheckErrorCode.TIMEOUT) : ignore(event);

                // Recording the change before moving on makes the end of the run reboot the
                // device, whatever happens in the brake strength steps.
                case set_serial_rsp_ok:
                    synchronized (ML) {
                        ML.modifiedSerial = true;
                    }
                    sendGetBrakeStrength();
                    return setState(new State_5_WAIT_GET_BRAKE_STRENGTH());

                case set_serial_rsp_failed:
                    return error(event, KickrSerialCheckErrorCode.ERROR_SETTING_SERIAL);

                case user_cancel:
                    return setState(new State_1_READY());

                case user_begin:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return unexpected(event);

                default:
                    Logger.assert_(event);
                    return false;
            }
        }
    }

    /**
     * Waits for the brake strength factor read. From here on, a failure or cancel still goes
     * through rebootDeviceOrComplete, so an already written serial gets its reboot.
     */
    private class State_5_WAIT_GET_BRAKE_STRENGTH extends State {

        @Override
        @NonNull
        public String toString() {
            return "WAIT_GET_BRAKE_STRENGTH";
        }

        @Override
        @NonNull
        KickrSerialCheckState getState() {
            return KickrSerialCheckState.PROCESSING;
        }

        @Override
        boolean polls() {
            return true;
        }

        @Override
        boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case on_poll:
                    Long timePollSeconds = (Long) args[0];
                    assert timePollSeconds != null;
                    return timePollSeconds > TIMEOUT_GET_BRAKE_STRENGTH_SEC ? //
                            error(event, KickrSerialCheckErrorCode.TIMEOUT) : ignore(event);

                case get_device_brake_strength_rsp_ok:
                    Double brakeStrength = (Double) args[0];
                    assert brakeStrength != null;
                    // Exactly 1.0 or 0.0 sends the user to enter a value. Any other reported
                    // factor is written back to the device unchanged, for example 1.12 leads to
                    // sendSetBrakeFactor(1.12).
                    if (brakeStrength == 1.0 || brakeStrength == 0.0) {
                        notifyRequireInputBrakeStrength();
                        return setState(new State_6_WAIT_INPUT_BRAKE_STRENGTH());
                    } else {
                        sendSetBrakeFactor(brakeStrength);
                        return setState(new State_8_WAIT_SET_BRAKE_STRENGTH());
                    }

                case get_device_brake_strength_rsp_failed:
                case user_cancel:
                    return rebootDeviceOrComplete();

                case user_begin:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return unexpected(event);

                default:
                    Logger.assert_(event);
                    return false;
            }
        }
    }

    /**
     * Waits for the user to supply a brake strength, or to ask for a spindown by passing a value
     * that is not positive.
     */
    private class State_6_WAIT_INPUT_BRAKE_STRENGTH extends State {

        @Override
        @NonNull
        public String toString() {
            return "WAIT_INPUT_BRAKE_STRENGTH";
        }

        @Override
        @NonNull
        KickrSerialCheckState getState() {
            return KickrSerialCheckState.AWAITING_BRAKE_STRENGTH_INPUT;
        }

        @Override
        boolean polls() {
            return false;
        }

        @Override
        boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case input_brake_strength_value:
                    Double brakeStrength = (Double) args[0];
                    // A value that is null or not positive means no usable factor. The code then
                    // tries an advanced spindown and only reports SPINDOWN_UNAVAILABLE when the
                    // observer has no SpinDownAdvanced capability. setInputBrakeStrength passes a
                    // primitive double, so from that path only the <= 0 test can match.
                    if (brakeStrength == null || brakeStrength <= 0) {
                        // Check if device supports spindown
                        CharacteristicHelper.Observer observer = getObserver();
                        SpinDownAdvanced spinDownAdvanced = //
                                (SpinDownAdvanced) observer.getCurrentCapability(Capability.CapabilityType.SpinDownAdvanced);
                        if (spinDownAdvanced != null) {
                            notifyRequireAdvancedSpindown();
                            // The listener is attached before the transition so its completion
                            // callbacks reach State_7. removeListener is the only place shown that
                            // detaches it.
                            spinDownAdvanced.addListener(mSpinDownAdvancedListener);
                            return setState(new State_7_PERFORMING_ADV_SPINDOWN());
                        }
                        notifyFailed(KickrSerialCheckErrorCode.SPINDOWN_UNAVAILABLE);
                        return rebootDeviceOrComplete();
                    } else {
                        sendSetBrakeFactor(brakeStrength);
                        return setState(new State_8_WAIT_SET_BRAKE_STRENGTH());
                    }

                case user_cancel:
                    return rebootDeviceOrComplete();

                case user_begin:
                case on_poll:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return unexpected(event);

                default:
                    Logger.assert_(event);
                    return false;
            }
        }
    }

    /**
     * Waits for the spindown started from State_6. Success, failure (including rejectAdvSpindown)
     * and cancel all end the same way through rebootDeviceOrComplete.
     */
    private class State_7_PERFORMING_ADV_SPINDOWN extends State {

        @Override
        @NonNull
        public String toString() {
            return "PERFORMING_ADV_SPINDOWN";
        }

        @Override
        @NonNull
        KickrSerialCheckState getState() {
            return KickrSerialCheckState.ADV_SPINDOWN;
        }

        @Override
        boolean polls() {
            return false;
        }

        @Override
        boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case user_cancel:
                    return rebootDeviceOrComplete();

                case user_begin:
                case on_poll:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return unexpected(event);

                default:
                    Logger.assert_(event);
                    return false;
            }
        }
    }

    /**
     * Waits for the device to acknowledge the brake strength write.
     */
    private class State_8_WAIT_SET_BRAKE_STRENGTH extends State {

        @Override
        @NonNull
        public String toString() {
            return "WAIT_SET_BRAKE_STRENGTH";
        }

        @Override
        @NonNull
        KickrSerialCheckState getState() {
            return KickrSerialCheckState.PROCESSING;
        }

        @Override
        boolean polls() {
            return true;
        }

        @Override
        boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case on_poll:
                    Long timePollSeconds = (Long) args[0];
                    assert timePollSeconds != null;
                    return timePollSeconds > TIMEOUT_SET_BRAKE_STRENGTH_SEC ? //
                            error(event, KickrSerialCheckErrorCode.TIMEOUT) : ignore(event);

                case set_brake_strength_rsp_ok:
                    return rebootDeviceOrComplete();

                case set_brake_strength_rsp_failed:
                    error(event, KickrSerialCheckErrorCode.BLUETOOTH_ERROR);
                    return rebootDeviceOrComplete();

                case user_cancel:
                    return rebootDeviceOrComplete();

                case user_begin:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                    return unexpected(event);

                default:
                    Logger.assert_(event);
                    return false;
            }
        }
    }

    /**
     * Waits for the device to drop and re-establish its connection after the reboot request.
     * Cancel is ignored, so a user cannot leave this state before completion or timeout.
     */
    private class State_9_WAIT_DEVICE_REBOOT extends State {
        /**
         * Both flags belong to this instance and start false on each entry. lostConnection must be
         * set on one poll before regainedConnection can be set on a later one.
         */
        private boolean lostConnection = false;
        private boolean regainedConnection = false;

        @Override
        @NonNull
        public String toString() {
            return "WAIT_DEVICE_REBOOT";
        }

        @Override
        @NonNull
        KickrSerialCheckState getState() {
            return KickrSerialCheckState.REBOOTING;
        }

        @Override
        boolean polls() {
            return true;
        }

        @Override
        boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case on_poll:
                    Long timePollSeconds = (Long) args[0];
                    assert timePollSeconds != null;
                    if (timePollSeconds > TIMEOUT_WAIT_DEVICE_REBOOT_SEC)
                        return error(event, KickrSerialCheckErrorCode.ERROR_REBOOTING_DEVICE);

                    // The reboot is done once the connection was lost and then regained
                    CharacteristicHelper.Observer observer = getObserver();
                    // Each tick samples the connection once. For example, connected on ticks 1 to
                    // 3, disconnected on tick 4 (lostConnection) and connected on tick 9
                    // (regainedConnection) completes on tick 9. A device that never disconnects
                    // runs into the timeout.
                    if (!lostConnection) {
                        if (!observer.isConnected()) {
                            lostConnection = true;
                        }
                    } else {
                        if (observer.isConnected()) {
                            regainedConnection = true;
                        }
                    }
                    if (lostConnection && regainedConnection) {
                        notifyComplete();
                        setState(new State_1_READY());
                        return true;
                    }
                    return ignore(event);

                case user_cancel:
                    return ignore(event);

                case user_begin:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return unexpected(event);

                default:
                    Logger.assert_(event);
                    return false;
            }
        }
    }

    /**
     * Each limit is 300 seconds, measured from entry into the matching state because setState
     * restarts the poller there.
     */
    private static final int TIMEOUT_GET_SERIAL_SEC = 5*60;
    private static final int TIMEOUT_SET_SERIAL_SEC = 5*60;
    private static final int TIMEOUT_GET_BRAKE_STRENGTH_SEC = 5*60;
    private static final int TIMEOUT_SET_BRAKE_STRENGTH_SEC = 5*60;
    private static final int TIMEOUT_WAIT_DEVICE_REBOOT_SEC = 5*60;

    /**
     * Copy-on-write so listeners can be added or removed while a notify loop iterates.
     * Notifications run on whatever thread delivered the event, while ML is held.
     */
    @NonNull
    private final CopyOnWriteArraySet<KickrSerialCheck.Listener> mListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Each tick feeds on_poll with the seconds counted since the last restart. setState restarts
     * the poller for polling states and stops it for the others.
     */
    @NonNull
    private final Poller mPoller = new Poller(1000, KickrSerialCheckHelper.class.getSimpleName()) {
        @Override
        protected void onPoll() {
            handleEvent(Event.on_poll, mPoller.getPollCountSec());
        }
    };

    public KickrSerialCheckHelper(@NonNull ControlPointHelper.Observer observer,
            @NonNull BTLECharacteristic.Type characteristic) {
        super(observer, characteristic);
    }

    @Override
    public void addListener(@NonNull KickrSerialCheck.Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Like every other entry point, begin goes through ML. Only READY acts on user_begin, so
     * calling it mid-run is logged as unexpected and otherwise ignored.
     */
    @Override
    public void begin() {
        logger.i("begin");
        handleEvent(Event.user_begin);
    }

    @Override
    public void cancel() {
        logger.i("cancel");
        synchronized (ML) {
            ML.state.handleEvent(Event.user_cancel);
        }
    }

    @Nullable
    public BikeTrainer.DeviceInfo getDeviceInfo() {
        synchronized (ML) {
            return ML.deviceInfo;
        }
    }

    @Override
    @NonNull
    public KickrSerialCheckState getState() {
        synchronized (ML) {
            return ML.state.getState();
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        synchronized (ML) {

            switch (packet.getType()) {
                case CPMCPWR_ReadDeviceInfoPacket:
                    CPMCPWR_ReadDeviceInfoPacket readDeviceInfoPacket = (CPMCPWR_ReadDeviceInfoPacket) packet;
                    if (readDeviceInfoPacket.success()) {
                        // Stored before dispatch so the handler for get_serial_rsp_ok, and State_3
                        // later, see the new record.
                        ML.deviceInfo = readDeviceInfoPacket;
                        ML.state.handleEvent(Event.get_serial_rsp_ok, readDeviceInfoPacket.getSerialNumber());
                    } else {
                        ML.state.handleEvent(Event.get_serial_rsp_failed);
                    }
                    break;

                case CPMCPWR_ReadBrakeStrengthFactorPacket:
                    CPMCPWR_ReadBrakeStrengthFactorPacket p = (CPMCPWR_ReadBrakeStrengthFactorPacket) packet;
                    if (p.success()) {
                        ML.state.handleEvent(Event.get_device_brake_strength_rsp_ok, p.getReportedBrakeStrengthFactor());
                    } else {
                        ML.state.handleEvent(Event.get_device_brake_strength_rsp_failed);
                    }
                    break;

                case CPMCPWR_SetBrakeStrengthFactorPacket:
                    CPMCPWR_SetBrakeStrengthFactorPacket p1 = (CPMCPWR_SetBrakeStrengthFactorPacket) packet;
                    if (p1.success()) {
                        ML.state.handleEvent(Event.set_brake_strength_rsp_ok);
                    } else {
                        ML.state.handleEvent(Event.set_brake_strength_rsp_failed);
                    }
                    break;
                // The serial write is sent as a self-test command on the firmware control point,
                // so its response type is mapped to the set_serial events.
                case FCPR_SelfTestCommandPacket:
                    FCPR_SelfTestCommandPacket p2 = (FCPR_SelfTestCommandPacket) packet;
                    if (p2.successfull()) {
                        ML.state.handleEvent(Event.set_serial_rsp_ok);
                    } else {
                        ML.state.handleEvent(Event.set_serial_rsp_failed);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void rejectAdvSpindown() {
        logger.i("rejectAdvSpindown");
        synchronized (ML) {
            ML.state.handleEvent(Event.advanced_spindown_complete_failed);
        }
    }

    @Override
    public void removeListener(@NonNull KickrSerialCheck.Listener listener) {
        mListeners.remove(listener);

        CharacteristicHelper.Observer observer = getObserver();
        SpinDownAdvanced spinDownAdvanced = //
                (SpinDownAdvanced) observer.getCurrentCapability(Capability.CapabilityType.SpinDownAdvanced);
        if (spinDownAdvanced != null) {
            spinDownAdvanced.removeListener(mSpinDownAdvancedListener);
        }
    }

    @Override
    public void setInputBrakeStrength(double brakeStrength) {
        logger.i("setSerialCheckInputBrakeStrength", brakeStrength);
        synchronized (ML) {
            ML.state.handleEvent(Event.input_brake_strength_value, brakeStrength);
        }
    }

    @Override
    public void setInputSerial(@NonNull String serial) {
        logger.i("setSerialCheckInputSerial", serial);
        synchronized (ML) {
            ML.state.handleEvent(Event.user_entered_serial, serial);
        }
    }

    @Override
    protected void clearListeners() {
        logger.i("clearListeners");
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        if (!Features.isEnabled(20)) {
            logger.i("onDeviceConnected feature not enabled");
            return;
        }

        ProductType productType = getObserver().getProductType();

        if (!productType.isKickr()) {
            logger.w("onDeviceConnected", productType, "not a kickr");
            return;
        }

        if (productType == ProductType.WAHOO_KICKR_CORE) {
            logger.w("onDeviceConnected", productType, "core doesn't support KickrSerialCheck");
            return;
        }

        registerCapability(Capability.CapabilityType.KickrSerialCheck);
    }

    /**
     * Picks an ANT id in 1..65535 from a fresh Random. For example, nextInt 70000 gives 70000 %
     * 65535 = 4465, plus one is 4466.
     */
    private int generateReplacementAntId() {
        return Math.abs(new Random().nextInt()) % 0xFFFF + 1;
    }

    /**
     * Strips every occurrence of the two prefixes, then parses the rest as a decimal long. For
     * example, "TRNR12345" becomes 12345, while "12A45", an empty string after stripping, "0" or
     * "-5" all return -1.
     */
    private long getSerialNumberForFirmware(@NonNull String serial) {
        serial = serial.replaceAll("TRNR", "");
        assert serial != null;
        serial = serial.replaceAll("TR20", "");

        Long serialLong;
        try {
            serialLong = Long.parseLong(serial);
        } catch (NumberFormatException nfe) {
            return -1;
        }

        if (serialLong <= 0)
            return -1;
        return serialLong;
    }

    /**
     * Entry point for internal events such as begin and poller ticks. It holds ML for the whole
     * handler so transitions stay atomic with respect to packet and listener callbacks.
     */
    private boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
        synchronized (ML) {
            return ML.state.handleEvent(event, args);
        }
    }

    /**
     * Accepts 1..65535. Zero and the -1 default from State_3 fail and trigger a replacement id.
     */
    private boolean isValidAntId(long deviceId) {
        return deviceId > 0 && deviceId < 0x10000;
    }

    /**
     * A stored serial passes only on the two product types tested here, and only when it is
     * neither of the two rejected values. Every other product type always goes to manual entry.
     */
    private boolean isValidSerial(long serial) {
        CharacteristicHelper.Observer observer = getObserver();
        ProductType productType = observer.getProductType();
        boolean isKickr = productType.equals(ProductType.WAHOO_KICKR) ||
                productType.equals(ProductType.WAHOO_KICKR_SNAP);
        boolean correctSerial = serial != 94967295L && serial != 0xFFFFFFFFL;
        return (isKickr && correctSerial);
    }

    private void notifyComplete() {
        logger.i("notifyComplete");
        for (KickrSerialCheck.Listener listener : mListeners) {
            listener.onComplete();
        }
    }

    private void notifyFailed(@NonNull KickrSerialCheckErrorCode errorCode) {
        logger.i("notifyFailed");
        for (KickrSerialCheck.Listener listener : mListeners) {
            listener.onFailed(errorCode);
        }
    }

    private void notifyRequireAdvancedSpindown() {
        logger.i("notifyRequireAdvancedSpindown");
        for (KickrSerialCheck.Listener listener : mListeners) {
            listener.onRequireAdvSpindown();
        }
    }

    private void notifyRequireInputBrakeStrength() {
        logger.i("notifyRequireInputBrakeStrength");
        for (KickrSerialCheck.Listener listener : mListeners) {
            listener.onRequireInputBrakeStrength();
        }
    }

    private void notifyRequireUserSerialInput() {
        logger.i("notifyRequireUserSerialInput");
        for (KickrSerialCheck.Listener listener : mListeners) {
            listener.onRequireInputSerial();
        }
    }

    /**
     * The request is a single byte, and the queue result is ignored. A failed write only shows up
     * later as the State_5 timeout.
     */
    private void sendGetBrakeStrength() {
        logger.i("sendGetBrakeStrengthFactor");
        // Send read brake strength factor command.
        byte data = CPMCPWR_ReadBrakeStrengthFactorPacket.encodeRequest();
        executeWriteCommand(data, Packet.Type.CPMCPWR_ReadBrakeStrengthFactorPacket);
    }

    /**
     * Returns whether the request was queued, which READY uses to decide whether to leave its
     * state.
     */
    private boolean sendGetDeviceInfo() {
        logger.i("sendGetDeviceInfo");
        // Send read device info command.
        byte[] data = CPMCPWR_ReadDeviceInfoPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE);
        BTLEQueueResult result = executeWriteCommand(data, Packet.Type.CPMCPWR_ReadDeviceInfoPacket);
        return result.success();
    }

    /**
     * Written to the firmware control point rather than this helper's own characteristic.
     * rebootDeviceOrComplete ignores the return value and waits in State_9 either way, so a failed
     * send surfaces as ERROR_REBOOTING_DEVICE after the timeout.
     */
    private boolean sendRebootRequest() {
        logger.i("sendRebootRequest");
        byte data = 0x08;
        BTLEQueueResult result = executeWriteCommand(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, data,
                Packet.Type.FCP_RebootPacket);
        return result.success();
    }

    private void sendSetBrakeFactor(double brakeFactor) {
        logger.i("sendSetBrakeFactor");
        // Send set brake strength factor command.
        byte[] data = CPMCPWR_SetBrakeStrengthFactorPacket.encodeReq(brakeFactor);
        executeWriteCommand(data, Packet.Type.CPMCPWR_SetBrakeStrengthFactorPacket);
    }

    /**
     * Sent on the firmware control point with the serial and ANT id together. Its acknowledgement
     * comes back as an FCPR_SelfTestCommandPacket in processPacket.
     */
    private void sendSetDeviceInfo(long serial, long antId) {
        // Send set device info command.
        byte[] data = FCPR_SelfTestCommandPacket.encodeRequest(serial, antId);
        executeWriteCommand(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, data,
                Packet.Type.FCPR_SelfTestCommandPacket);
    }

    /**
     * Always returns true so handlers can end with return setState(...). The log prefix follows
     * the new state's name. Restarting the poller on every polling state resets the elapsed
     * seconds that the timeout checks compare against.
     */
    private boolean setState(@NonNull State state) {
        synchronized (ML) {
            logger.i("setState", ML.state, "to", state);
            ML.state = state;
            logger.setPrefix(state.toString());

            if (state.polls()) {
                mPoller.restart();
            } else {
                mPoller.stop();
            }
        }

        return true;
    }

    /**
     * Bridges the spindown capability into the state machine. Only the final success and failure
     * callbacks become events; the intermediate state and brake-on/off results are not used.
     */
    @NonNull
    SpinDownAdvanced.Listener mSpinDownAdvancedListener = new SpinDownAdvanced.Listener() {
        @Override
        public void onBrakeFactorCalculated(final double brakeFactor) {
            logger.i("<< SpinDownAdvanced onBrakeFactorCalculated", brakeFactor);
            synchronized (ML) {
                ML.state.handleEvent(Event.advanced_spindown_complete_success, brakeFactor);
            }
        }

        @Override
        public void onSpindownFailed(@NonNull SpinDownAdvanced.ErrorCode error) {
            logger.i("<< SpinDownAdvanced onSpindownFailed", error);
            synchronized (ML) {
                ML.state.handleEvent(Event.advanced_spindown_complete_failed);
            }
        }

        @Override
        public void onSpinDownStateChanged(@NonNull SpinDownAdvanced.State spinDownState) {
        }

        @Override
        public final void onBrakeOnSpindownComplete
                (@NonNull final SpinDownAdvanced.SpinDownResult spinDownResult) {
        }

        @Override
        public final void onBrakeOffSpindownComplete
                (@NonNull final SpinDownAdvanced.SpinDownResult spinDownResult) {
        }
    };
}
