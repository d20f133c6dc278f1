/*
 * Connects to an ANT+ muscle oxygen sensor on a bidirectional slave channel. Device-specific pages
 * from AntPlusProfile are parsed and posted on a Handler to the one registered receiver. Commands
 * wait in a FIFO queue with at most one in flight, and each acknowledgement result decides whether
 * to move on, resend now, resend after unblocking, or drop the queue. The receiver and every queue
 * field sit in one CommandState whose monitor guards all access.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.message.ChannelType;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenCommandsPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenCommandsPage.CommandId;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenDataPage;

import java.util.LinkedList;
import java.util.List;

/*
 * ANT+ Device Profile
 * Muscle Oxygen
 */
public class AntPlusMuscleOxygenProfile extends AntPlusProfile {

    private static final Logger logger = new Logger("AntPlusMuscleOxygenProfile");
    
    public static final AntPlusDeviceType DEVICE_TYPE = AntPlusDeviceType.MUSCLE_OXYGEN;
    /**
     * Uses the same message period value that AntPlusProfile defines for searching.
     */
    public static final int MESSAGE_PERIOD = SEARCH_MESSAGE_PERIOD;

    /**
     * One configuration shared by every instance and passed to the base constructor, which gives
     * it to the sensor link as the initial search settings.
     */
    private static final AntChannelConfiguration channelConfiguration = 
            new AntChannelConfiguration(NETWORK_TYPE, 
                    RADIO_FREQUENCY_ANT, 
                    DEVICE_TYPE.getRawDeviceType(), 
                    MESSAGE_PERIOD, 
                    ChannelType.BIDIRECTIONAL_SLAVE);

    public interface IAntPlusMuscleOxygenSensorReceiver {
        void onNewDataPage(ANTPlusMuscleOxygenDataPage muscleOxygplsPage);
    }
    
    /**
     * Lock object as well as data holder: every method that touches the queue, the current command
     * or the receiver synchronizes on it.
     */
    private final CommandState state = new CommandState();
    /**
     * Created with the constructing thread's Looper, so data pages are delivered on that thread.
     */
    private final Handler handler = new Handler();

    private static class CommandState {
        IAntPlusMuscleOxygenSensorReceiver receiver;

        /**
         * Null means no command awaits an acknowledgement result; non-null means one was sent and
         * its result decides the next step.
         */
        CommandEntry currentCommand = null;
        final List<CommandEntry> pendingCommands = new LinkedList<CommandEntry>();
        boolean awaitingUnblock = false; // We are waiting for the non-acknowledged blocking to be lifted.
    }

    /**
     * The time is captured when the command is queued; sendCurrentCommand replaces it only for
     * SET_TIME.
     */
    private class CommandEntry {
        final ANTPlusMuscleOxygenCommandsPage.CommandId commandId;
        final TimeInstant time;
        
        CommandEntry(CommandId commandId, TimeInstant time) {
            this.commandId = commandId;
            this.time = time;
        }
    }
    
    public AntPlusMuscleOxygenProfile(Context context, ANTSensorConnectionParams savedParams, IDeviceStateChangeReceiver deviceStateChangeReceiver) {
        super(context, savedParams, deviceStateChangeReceiver, channelConfiguration);
    }

    public void setDataPageCallback(IAntPlusMuscleOxygenSensorReceiver receiver) {
        synchronized (state) {
            state.receiver = receiver;
        }
    }
    
    /**
     * Send a command to the sensor. The current time will be sent as part of the command
     * @param commandType The command type to send.
     */
    public void sendCommand(CommandId commandType) {
        final TimeInstant now = TimeInstant.now();
        sendCommand(commandType, now);
    }

    /**
     * Send a command to the sensor with a specified time value.
     * @param commandType The command type to send.
     * @param commandTime The time to send - SET_TIME commands use the current time at sending instead.
     */
    public void sendCommand(CommandId commandType, TimeInstant commandTime) {
        logger.v("sendCommand", commandType, commandTime);
        synchronized (state) {
            // Queued first, then processNextCommand sends it only if nothing is in flight;
            // otherwise it waits until earlier commands succeed.
            state.pendingCommands.add(new CommandEntry(commandType, commandTime));
            processNextCommand();
        }
    }

    /**
     * Called only after SUCCESS: clearing the current entry is what lets processNextCommand take
     * the next queued one.
     */
    private void moveToNextCommand() {
        synchronized (state) {
            state.currentCommand = null;
            processNextCommand();
        }
    }
        
    /**
     * Sends the head of the queue unless a command is in flight or the queue is empty. Example:
     * with A in flight and B, C queued, a call returns at once; after A succeeds, B is removed and
     * sent.
     */
    private void processNextCommand() {
        synchronized (state) {
            if (state.currentCommand != null) {
                logger.d("processCommand Already processing a command");
                return;
            }
            else if (state.pendingCommands.size() == 0) {
                logger.v("processCommand No commands to be processed");
                return;
            }
            else {
                // Take a new entry to process and send
                state.currentCommand = state.pendingCommands.remove(0);
                logger.d("processCommand Grabbed next command for sending");
                sendCurrentCommand();                
            }            
        }
    }
    
    /**
     * Requires currentCommand to be non-null. Retries also come through here, so a resent SET_TIME
     * carries the time of each send, while other commands keep their queued time.
     */
    private void sendCurrentCommand() {
        synchronized (state) {
            final CommandId commandId = state.currentCommand.commandId;
            TimeInstant time = state.currentCommand.time;
            if (commandId == ANTPlusMuscleOxygenCommandsPage.CommandId.SET_TIME) {
                time = TimeInstant.now();
            }
            
            logger.d("sendProcessingCommandRequest:", commandId, time);
            sendAcknowledgedData(new ANTPlusMuscleOxygenCommandsPage(commandId, time));
        }        
    }
    
    ////////////////////////////////////////
    // AntPluginPcc implementation 
    ////////////////////////////////////////

    @Override
    protected String getPluginPrintableName() {
        return "ANT+ Muscle Oxygen";
    }
    
    ////////////////////////////////////////
    // AntPlusProfile implementation 
    ////////////////////////////////////////

    @Override
    protected void processDeviceTypeSpecificPage(ANTDataPage page) {
        final ANTPlusMuscleOxygenDataPage muscleOxygenDataPage = ANTPlusMuscleOxygenDataPage.Factory.create(page.getDataMessagePayload());
        processDeviceTypeSpecificPage(muscleOxygenDataPage);
    }
    
    /**
     * Delivery runs on the handler's thread under the state lock, and a null page is skipped.
     */
    protected void processDeviceTypeSpecificPage(final ANTPlusMuscleOxygenDataPage page) {
        logger.i("processDeviceTypeSpecificPage", page);
        if (page != null) {
            handler.post(new Runnable() {
                public void run() {
                    synchronized (state) {
                        if (state.receiver != null) {
                            state.receiver.onNewDataPage(page);
                        }
                    }
                }
            });
        }
    }

    ////////////////////////////////////////
    // AntCustomProfile implementation 
    ////////////////////////////////////////

    @Override
    protected Logger L() {
        return logger;
    }

    /**
     * Drives the queue from each result: SUCCESS advances, FAIL_BLOCKED (which the base class also
     * reports for not connected) waits for onCanSendAcknowledgedData, and FAIL_NO_ACK resends the
     * same entry at once with no count of attempts.
     */
    @Override
    protected void onAcknowledgedDataRequestResult(CommandRequestResult commandRequestResult) {
        logger.v("onAcknowledgedDataRequestResult", commandRequestResult);
        switch (commandRequestResult) {
            case SUCCESS:
                logger.d("onAcknowledgedDataRequestResult Move to the next command (if any)", commandRequestResult);
                moveToNextCommand();
                break;
            case FAIL_BLOCKED:
                logger.d("onAcknowledgedDataRequestResult Wait for state change to unblock", commandRequestResult);
                synchronized (state) {
                    state.awaitingUnblock = true;
                }
                break;
            // Since only one command is ever sent before its result arrives, this result is
            // treated as impossible and raises AssertionError in the ack callback's caller.
            case FAIL_EXISTING_ACK_PENDING:
                // Should not happen as we don't send a command until a response is received
                throw new AssertionError(commandRequestResult);
            case FAIL_NO_ACK:
                logger.d("onAcknowledgedDataRequestResult Try the current command again", commandRequestResult);
                sendCurrentCommand();
                break;
            // Drops the current command and every pending one; control then falls through to the
            // default break.
            case CANCELLED:
                synchronized (state) {
                    clearState();
                }
            default:
                break;
        }
    }

    /**
     * Called by the base class when blocking is lifted; it resends only if a FAIL_BLOCKED result
     * set the flag, so an unblock with nothing waiting does nothing.
     */
    @Override
    protected void onCanSendAcknowledgedData() {
        logger.v("onCanSendAcknowledgedData");
        synchronized (state) {
            if (state.awaitingUnblock) {
                state.awaitingUnblock = false;
                sendCurrentCommand();
            }
        }
    }

    ////////////////////////////////////////
    // AntCustomProfile implementation 
    ////////////////////////////////////////

    @Override
    protected void destroy() {
        // Called from releaseAccess after the sensor link is destroyed; discards page deliveries
        // posted but not yet run, then empties the queue.
        handler.removeCallbacksAndMessages(null);
        clearState();
    }

    private void clearState() {
        synchronized (state) {
            state.currentCommand = null;
            state.pendingCommands.clear();
            state.awaitingUnblock = false;
        }
    }
    
}
