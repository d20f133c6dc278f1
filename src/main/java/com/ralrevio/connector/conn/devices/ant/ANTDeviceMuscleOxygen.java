/*
 * Drives a muscle-oxygen sensor. It turns the measurement pages that arrive through a custom pcc
 * into MuscleOxygenPacket values and sends session and time commands back to the sensor. Commands
 * go through a queue kept in commandState, and every read or write of that queue is synchronized
 * on commandState. sendCommand appends a request, and processNextCommand moves the head into
 * currentCommand only when nothing is in flight. sendCurrentCommand then sends it as acknowledged
 * data. The result callbacks in pccParent advance the queue, retry the command, wait to be
 * unblocked or clear everything, so at most one command is outstanding at a time.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.ANTPlusMuscleOxygenSessionStateControlHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.HemoglobinConcentrationHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.SaturatedHemoglobinHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPcc;
import com.ralrevio.connector.conn.profiles.ANTCustomPccMuscleOxygen;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.muscleoxygen.MuscleOxygenPacket;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenCommandsPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenCommandsPage.CommandId;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenDataPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenMeasurementDataPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenMeasurementDataPage.Notification;

import java.util.LinkedList;
import java.util.List;

public class ANTDeviceMuscleOxygen extends ANTDeviceCustom {

    @NonNull
    private final Logger logger;

    @NonNull
    private final SaturatedHemoglobinHelper saturatedHemoglobinHelper;

    @NonNull
    private final HemoglobinConcentrationHelper hemoglobinConcentrationHelper;

    @NonNull
    private final ANTPlusMuscleOxygenSessionStateControlHelper sessionStateControlHelper;

    @NonNull
    private final ANTCustomPccMuscleOxygen pcc;

    /**
     * Holds the queue state and is also the lock object for all queue access. The nested
     * synchronized blocks re-enter it, which Java monitors allow.
     */
    @NonNull
    private final CommandState commandState = new CommandState();

    /**
     * currentCommand is the request sent and awaiting a result. pendingCommands is the FIFO behind
     * it. acknowledgedMessageBlocked records that a send was refused and must be repeated later.
     * started mirrors the last START or STOP that was queued.
     */
    private static class CommandState {
        @Nullable
        CommandRequest currentCommand = null;
        @NonNull
        final List<CommandRequest> pendingCommands = new LinkedList<CommandRequest>();
        boolean acknowledgedMessageBlocked = false;
        boolean started = false;
    }

    protected ANTDeviceMuscleOxygen(@NonNull Context context, @NonNull ANTSensorConnectionParams scp,
                                    @NonNull BaseDevice.Observer observer) {
        super(context, scp, observer);

        // The device number in the tag keeps log lines from several sensors apart.
        logger = new Logger("ANTDeviceMuscleOxygen:" + scp.getDeviceNumber());

        // All three helpers report through the same observer.
        final CharacteristicHelper.Observer helperObserver = getHelperObserver();
        saturatedHemoglobinHelper = new SaturatedHemoglobinHelper(helperObserver);
        hemoglobinConcentrationHelper = new HemoglobinConcentrationHelper(helperObserver);
        sessionStateControlHelper = new ANTPlusMuscleOxygenSessionStateControlHelper(helperObserver);

        // pccParent is a field initializer, so it runs after super() and before this line. The pcc
        // therefore receives a non-null parent even though the field is declared further down.
        pcc = new ANTCustomPccMuscleOxygen(context, scp, mDeviceStateChangeReceiver,
                pccParent);
    }

    @NonNull
    @Override
    protected Logger L() {
        return logger;
    }

    @Override
    public void init() {
        logger.v("init");

        super.init();

        registerHelper(saturatedHemoglobinHelper);
        registerHelper(hemoglobinConcentrationHelper);
        registerHelper(sessionStateControlHelper);
    }

    @Override
    protected void requestAccess(@NonNull Context context) {
        logger.i("requestAccess");

        pcc.requestAccess();

        // Makes this device the command target for the session-state helper, which means helper
        // requests end up in sendCommand.
        sessionStateControlHelper.setControlInterface(this);

        // The access result is reported as SUCCESS whatever pcc.requestAccess did. Because it is
        // posted to the main handler, it arrives after this method returns, and the device state
        // is read only when the runnable runs.
        Handler.main("").post(new Runnable() {
            @Override
            public void run() {
                final DeviceState deviceState = pcc.getCurrentDeviceState();
                onRequestAccessResult(pcc, RequestAccessResult.SUCCESS, deviceState);
            }
        });
    }

    @NonNull
    private final ANTCustomPccMuscleOxygen.Parent pccParent = new ANTCustomPccMuscleOxygen.Parent() {

        @NonNull
        @Override
        public Context getContext() {
            return ANTDeviceMuscleOxygen.this.getContext();
        }

        @NonNull
        @Override
        public android.os.Handler getThread() {
            return ANTDeviceMuscleOxygen.this.getThread();
        }

        @Override
        public void onPacket(@NonNull Packet packet) {
            processPacket(packet);
        }

        public void onNewDataPage(@NonNull ANTPlusMuscleOxygenDataPage dataPage) {
            logger.i("onNewDataPage", dataPage);

            // Only MUSCLE_OXYGEN_DATA pages are acted on. All other page types are logged and
            // dropped.
            switch (dataPage.getPageType()) {
                case MUSCLE_OXYGEN_DATA:
                    processMeasurementPage((ANTPlusMuscleOxygenMeasurementDataPage) dataPage);
                    break;
                default:
                    break;
            }
        }

        private void processMeasurementPage(@NonNull ANTPlusMuscleOxygenMeasurementDataPage measurementPage) {
            // A saturation reading that is not INVALID while started is false means the sensor is
            // measuring a session this side does not consider running. A STOP is then queued
            // unless a START or STOP is already current or pending. For example, right after
            // construction started is false, so the first VALID page queues STOP and later pages
            // see it queued and add nothing. Once that STOP succeeds and leaves the queue, the
            // next valid page queues another STOP.
            if (measurementPage.getCurrentSaturatedHemoglobinPercentReadingState() != ANTPlusMuscleOxygenMeasurementDataPage.ReadingState.INVALID) {
                synchronized (commandState) {
                    if (!commandState.started) {

                        logger.v("internalProcessDeviceTypeSpecificPage Valid reading while NOT STARTED");

                        if (isStopQueued() || isStartQueued()) {
                            logger.v("internalProcessDeviceTypeSpecificPage START/STOP already requested");
                        } else {
                            logger.v("internalProcessDeviceTypeSpecificPage No START/STOP request in queue, sending STOP");
                            sendCommand(CommandId.STOP_SESSION);
                        }
                    }
                }
            }

            // There is no queued-check here, so each page carrying UTC_TIME_REQUIRED appends
            // another SET_TIME.
            if (measurementPage.getNotifications().contains(Notification.UTC_TIME_REQUIRED)) {
                sendCommand(CommandId.SET_TIME);
            }

            // Both reading states are mapped, and the values are passed on unchanged. The
            // resulting packet goes through the same processPacket as packets coming from the pcc.
            final OpticalMeasurementState totalHemoglobinConcentrationReadingState = toOpticalMeasurementState(measurementPage.getTotalHemoglobinConcentrationReadingState());
            final Double totalHemoglobinConcentration = measurementPage.getTotalHemoglobinConcentration();
            final OpticalMeasurementState saturatedHemoglobinPercentReadingState = toOpticalMeasurementState(measurementPage.getCurrentSaturatedHemoglobinPercentReadingState());
            final Double saturatedHemoglobinPercent = measurementPage.getCurrentSaturatedHemoglobinPercent();

            final MuscleOxygenPacket muscleOxygenPacket = new MuscleOxygenPacket(totalHemoglobinConcentrationReadingState, totalHemoglobinConcentration, saturatedHemoglobinPercentReadingState, saturatedHemoglobinPercent);
            processPacket(muscleOxygenPacket);
        }

        public void onAcknowledgedDataRequestResult(@NonNull ANTCustomPcc.CommandRequestResult requestResult) {
            logger.v("onAcknowledgedDataRequestResult", requestResult);

            // On SUCCESS, currentCommand is cleared and the next pending command is sent. On
            // FAIL_NO_ACK, the same request is sent again. On FAIL_BLOCKED, the command stays
            // current until onCanSendAcknowledgedData. CANCELLED drops the in-flight command and
            // every pending one.
            switch (requestResult) {
                case SUCCESS:
                    logger.d("onAcknowledgedDataRequestResult Move to the next command (if any)", requestResult);
                    finishCurrentCommand();
                    break;
                case FAIL_NO_ACK:
                    logger.d("onAcknowledgedDataRequestResult Try the current command again", requestResult);
                    sendCurrentCommand();
                    break;
                case FAIL_BLOCKED:
                    logger.d("onAcknowledgedDataRequestResult Wait for state change to unblock", requestResult);
                    synchronized (commandState) {
                        commandState.acknowledgedMessageBlocked = true;
                        logger.d("onAcknowledgedDataRequestResult Set acknowledgedMessageBlocked true");
                    }
                    break;
                case FAIL_EXISTING_ACK_PENDING:
                    // This result is treated as impossible, because a new command is only sent
                    // after currentCommand has been cleared.
                    throw new AssertionError(requestResult);
                case CANCELLED:
                    logger.d("onAcknowledgedDataRequestResult Clearing all command requests");
                    synchronized (commandState) {
                        clearCommands();
                    }
                    break;
                default:
                    break;
            }
        }

        public void onCanSendAcknowledgedData() {
            logger.v("onCanSendAcknowledgedData");

            synchronized (commandState) {
                logger.v("onCanSendAcknowledgedData acknowledgedMessageBlocked =", commandState.acknowledgedMessageBlocked);
                // The resend happens only if a send was blocked before. The flag is reset first,
                // so repeated unblock callbacks send the command once.
                if (commandState.acknowledgedMessageBlocked) {
                    commandState.acknowledgedMessageBlocked = false;
                    logger.d("onCanSendAcknowledgedData Set acknowledgedMessageBlocked false");
                    sendCurrentCommand();
                }
            }
        }
    };

    /**
     * Maps the three page states one to one. A value with no case throws an AssertionError, and a
     * null value throws at the switch.
     */
    private static OpticalMeasurementState toOpticalMeasurementState(ANTPlusMuscleOxygenMeasurementDataPage.ReadingState readingState) {
        switch (readingState) {
            case VALID:
                return OpticalMeasurementState.VALID;
            case AMBIENT_LIGHT_TOO_HIGH:
                return OpticalMeasurementState.AMBIENT_LIGHT_TOO_HIGH;
            case INVALID:
                return OpticalMeasurementState.INVALID;
        }
        throw new AssertionError("Unhandled value" + readingState);
    }

    /**
     * Checks both the in-flight command and the pending ones, so a command counts as queued until
     * its SUCCESS or a CANCELLED removes it.
     */
    private boolean isCommandQueued(CommandId command) {
        synchronized (commandState) {
            if (commandState.currentCommand != null && commandState.currentCommand.command == command) {
                return true;
            }

            for (CommandRequest commandRequest : commandState.pendingCommands) {
                if (commandRequest.command == command) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isStopQueued() {
        return isCommandQueued(CommandId.STOP_SESSION);
    }

    private boolean isStartQueued() {
        return isCommandQueued(CommandId.START_SESSION);
    }

    public void sendCommand(@NonNull CommandId commandType) {
        // The timestamp is taken at enqueue time, not when the command is actually sent.
        sendCommand(commandType, TimeInstant.now());
    }

    public void sendCommand(@NonNull CommandId commandType, @NonNull TimeInstant timeInstant) {
        logger.v("sendCommand", commandType, timeInstant);

        synchronized (commandState) {
            // started changes when the command is queued, not when it is acknowledged. Queuing
            // START and then STOP leaves started false before START has even been sent.
            if (commandType == CommandId.START_SESSION) {
                logger.v("sendCommand State=STARTED");
                commandState.started = true;
            } else if (commandType == CommandId.STOP_SESSION) {
                logger.v("sendCommand State=NOT STARTED");
                commandState.started = false;
            }

            // The request always goes to the tail. If nothing is in flight, processNextCommand
            // sends it right away on this thread.
            commandState.pendingCommands.add(new CommandRequest(commandType, timeInstant));
            processNextCommand();
        }
    }

    private void finishCurrentCommand() {
        synchronized (commandState) {
            logger.d("processNextCommand Finished processing", commandState.currentCommand);
            commandState.currentCommand = null;
            processNextCommand();
        }
    }

    /**
     * @see #finishCurrentCommand()
     */
    private void processNextCommand() {
        synchronized (commandState) {
            logger.v("processCommand Queued commands: ", commandState.pendingCommands);

            // This check keeps at most one acknowledged command outstanding. Later commands wait
            // in pendingCommands until finishCurrentCommand runs.
            if (commandState.currentCommand != null) {
                logger.d("processCommand Already processing a command:", commandState.currentCommand);
                return;
            }

            if (commandState.pendingCommands.size() == 0) {
                logger.v("processCommand No commands to be processed");
                return;
            }

            // Removing index 0 keeps the queue in FIFO order.
            commandState.currentCommand = commandState.pendingCommands.remove(0);
            logger.d("processCommand Grabbed next command for sending:", commandState.currentCommand);
            sendCurrentCommand();
        }
    }

    private void sendCurrentCommand() {
        synchronized (commandState) {
            // The resend paths call this method without checking currentCommand themselves. With
            // nothing in flight it logs and sends nothing.
            if (commandState.currentCommand == null) {
                logger.e("sendProcessingCommandRequest processingCommandRequest null");
                return;
            }

            final CommandId commandId = commandState.currentCommand.command;
            TimeInstant timestamp = commandState.currentCommand.timestamp;

            // SET_TIME is stamped at each send, so the sensor gets the current time even after
            // waiting in the queue or being retried. Other commands keep their enqueue timestamp
            // on every resend.
            if (commandId == CommandId.SET_TIME) {
                timestamp = TimeInstant.now();
            }

            logger.d("sendProcessingCommandRequest:", commandId, timestamp);

            final ANTPlusMuscleOxygenCommandsPage page = new ANTPlusMuscleOxygenCommandsPage(commandId, timestamp);

            // currentCommand stays set after this call. Only a result callback or clearCommands
            // frees it for the next command.
            pcc.sendAcknowledgedData(page);
        }
    }

    private void clearCommands() {
        logger.v("clearCommands");
        synchronized (commandState) {
            // started is left unchanged, so clearing the queue does not alter the assumed session
            // state.
            commandState.currentCommand = null;
            commandState.pendingCommands.clear();
            commandState.acknowledgedMessageBlocked = false;
        }
    }

    /**
     * A queued command together with the instant it was requested. Equality covers both fields, so
     * two requests for the same command at different instants are not equal.
     */
    private static class CommandRequest {
        @NonNull
        final CommandId command;
        @NonNull
        final TimeInstant timestamp;

        CommandRequest(@NonNull CommandId command, @NonNull TimeInstant timestamp) {
            this.command = command;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return "CommandRequest{" +
                    "command=" + command +
                    ", timestamp=" + timestamp +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) { return true; }
            if (o == null || getClass() != o.getClass()) { return false; }
            CommandRequest that = (CommandRequest) o;
            if (command != that.command) { return false; }
            return timestamp.equals(that.timestamp);
        }

        @Override
        public int hashCode() {
            int result = command.hashCode();
            result = 31 * result + timestamp.hashCode();
            return result;
        }
    }
}
