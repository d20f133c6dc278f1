/*
 * Runs BLE GATT operations one at a time. Callers queue commands, and a Poller repeatedly runs
 * pollQueue. Each tick either watches the in-flight command for a 5000 ms timeout and resends it,
 * or takes the next queued command and issues it through sendCommand. GATT callbacks end the
 * in-flight command through markCharacteristicCompleted or markDescriptorCompleted, which frees
 * the slot for the next tick. Every field lives in one QueueState whose monitor guards all access,
 * the poller is started or stopped from the queue's contents, and a failure to issue a command is
 * reported to the GattHost.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.conn.devices.btle.BTLECommand.CommandType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.WFUtility;
import com.ralrevio.common.threading.Poller;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * 
 * Encapsulates the complex behavior of sending commands reliably to the Gatt, 
 * handling connection errors and other failures.
 */
class GattCommandQueue {
    
    private final static Logger LOG = new Logger("BTLEGattCommandQueue");
    
    /**
     * Supplies the current BluetoothGatt, which may be null and is fetched again on each tick, and
     * receives connection errors; onError is called from pollQueue while the state lock is held.
     */
    interface GattHost {
        BluetoothGatt getGatt();
        void onError(SensorConnectionError connError);
    }
    
    private final GattHost gattHost;
    
    /**
     * Running sum and count of completion times in milliseconds for one packet type; average()
     * uses integer division and gives 0 when nothing was added, so adds of 100, 70 and 80 give 250
     * / 3 = 83.
     */
    private static class WriteStats {
        long total = 0;
        
        long count = 0;
        
        void add(long ms) {
            total += ms;
            count += 1;
        }
        
        long average() {
            if (count == 0)
                return 0;
            return total / count;
        }
    }
    
    /**
     * Shared mutable state; every method here synchronizes on this one object, so the queue, the
     * in-flight command and the stats change together. workingCommand is the command issued to the
     * GATT and awaiting its callback; it is taken off the queue when issued.
     */
    private static class QueueState {
        /**
         * Read only by queueCommand, which rejects new commands while false; pollQueue does not
         * check it.
         */
        boolean enabled = false;
        
        final Queue<BTLECommand> queue = new LinkedList<>();
        
        BTLECommand workingCommand;
        
        /**
         * Per packet type write timings, filled by markCharacteristicCompleted and logged then
         * cleared by pollQueue every 20 ticks.
         */
        final Map<Packet.Type, WriteStats> writeStats = new HashMap<>();
        
        /**
         * Ticks since the last stats dump; stop and disable do not reset it, so it carries across
         * poller runs.
         */
        int pollCount = 0;
    }
    
    private final QueueState state = new QueueState();
    
    /**
     * Each tick runs pollQueue; updatePollerState starts the poller when work is queued, and
     * pollQueue, updatePollerState or disable stop it when the queue is empty.
     */
    private final Poller poller = new Poller(1000) {
        @Override
        protected void onPoll() {
            pollQueue();
        }
    };
    
    GattCommandQueue(GattHost gattHost) {
        this.gattHost = gattHost;
    }
    
    /**
     * Scans only the waiting commands, not the in-flight one, so a write already sent and awaiting
     * its callback yields false.
     */
    public boolean hasPendingWrite(Packet.Type type) {
        synchronized (state) {
            for (BTLECommand cmd : state.queue) {
                if (cmd instanceof WriteCommand) {
                    WriteCommand writeCmd = (WriteCommand) cmd;
                    if (writeCmd.getType() == type)
                        return true;
                }
            }
            return false;
        }        
    }
    
    /**
     * Convenience to get the Gatt.
     * 
     * @return The latest Gatt - may be null.
     */
    private BluetoothGatt getGatt() {
        return gattHost.getGatt();
    }
    
    // Queue poller should be running if there is something to do.
    // Queue poller should be stopped if there is no work to do.
    // Queue poller will stop itself when there is nothing to do.
    private void pollQueue() {
        synchronized (state) {
            BluetoothGatt gatt = getGatt();
            
            // With no Gatt the tick only logs; the poller keeps running and tries again on the
            // next tick.
            if (gatt == null) {
                LOG.e("onPoll bluetoothGatt is null");
            } else if (state.workingCommand != null) {
                // A command that has gone 5000 ms or more without a completion callback is resent
                // while getCount() is at most 3. For example, a count of 3 sends it again, while a
                // count of 4 drops it so the next tick moves on to the queue.
                if (state.workingCommand.getElapsedMillis() >= 5000L) {
                    int count = state.workingCommand.getCount();
                    if (count <= 3) {
                        LOG.e("onPoll retrying attempt", count, state.workingCommand);
                        SensorConnectionError connError = sendCommand(gatt, state.workingCommand);
                        state.workingCommand.recordExecution();
                        // A failed resend leaves the command in flight; only the host is told of
                        // the error.
                        if (connError != null) {
                            LOG.e("onPoll", connError);
                            gattHost.onError(connError);
                        }
                    } else {
                        LOG.e("onPoll retries exceeded, goodbye", state.workingCommand);
                        state.workingCommand = null;
                    }
                }
            } else {
                // Reached only when nothing is in flight, which keeps a single GATT operation
                // outstanding.
                BTLECommand command = state.queue.poll();
                if (command != null) {
                    LOG.v("onPoll sending next command");
                    SensorConnectionError connError = sendCommand(gatt, command);
                    command.recordExecution();
                    // A command that fails to issue is neither kept in flight nor put back on the
                    // queue: it is dropped, the host is told, and the next tick takes the
                    // following command.
                    if (connError == null) {
                        state.workingCommand = command;
                    } else {
                        LOG.e("onPoll", connError);
                        gattHost.onError(connError);
                    }
                } else {
                    LOG.v("onPoll no more commands, stop poll");
                    // Stops only with an empty queue and nothing in flight; a later
                    // updatePollerState or enable starts it again.
                    poller.stop();
                }
            }
        }
        
        //
        // DEBUG log write stats
        //
        
        synchronized (state) {
            // Runs on every tick, including the one that stops the poller; after 20 ticks each
            // packet type's write count and average time are logged and the stats start afresh.
            state.pollCount++;
            if (state.pollCount >= 20) {
                for (Map.Entry<Packet.Type, WriteStats> entry : state.writeStats.entrySet()) {
                    WriteStats ws = entry.getValue();
                    LOG.i("WRITE_TIMES", entry.getKey(), ws.count, ws.average());
                }
                state.writeStats.clear();
                state.pollCount = 0;
            }
        }
    }
    
    /**
     * Drops the in-flight command and every queued one without any callback, so a GATT response
     * arriving afterwards finds workingCommand null and is only logged.
     */
    void disable() {
        synchronized (state) {
            if (state.enabled)
                LOG.v("disable");
            state.enabled = false;
            state.workingCommand = null;
            state.queue.clear();
            poller.stop();
        }
    }
    
    /**
     * Re-enables queueCommand and starts the poller only if commands are already queued; after a
     * disable the queue is empty, so this keeps the poller stopped until something is queued and
     * updatePollerState runs.
     */
    void enable() {
        synchronized (state) {
            if (!state.enabled)
                LOG.v("enable");
            state.enabled = true;
            updatePollerState();
        }
    }
    
    /**
     * queueCommand does not start the poller itself, so callers must call this (or enable) after
     * queueing for new commands to be sent; both completion methods call it as well so polling
     * continues while commands remain.
     */
    void updatePollerState() {
        synchronized (state) {
            if (!state.queue.isEmpty()) {
                poller.restart(true);
            } else {
                poller.stop();
            }
        }
    }
    
    /**
     * Ends the in-flight command only when both its command type and its characteristic match the
     * callback; otherwise it stays in flight, the mismatch is logged and null is returned. The
     * returned command lets the caller tie the callback to what was sent.
     */
    BTLECommand markCharacteristicCompleted(BTLECharacteristic characteristic, BTLECommand.CommandType cmdType) {
        BTLECommand completed = null;
        
        synchronized (state) {
            if (state.workingCommand != null) {
                
                if (state.workingCommand.getCommandType() == cmdType &&
                        state.workingCommand.getCharacteristic().equals(characteristic)) {
                    
                    completed = state.workingCommand;
                    state.workingCommand = null;
                    
                    long ms = completed.getElapsedMillis();
                    LOG.v("markCompleted", ms, completed);
                    
                    // Only writes are timed: a write whose getElapsedMillis() is 40 adds 40 to its
                    // packet type's total and 1 to its count.
                    if (completed.getCommandType() == CommandType.WRITE) {
                        WriteCommand writeCmd = (WriteCommand) completed;
                        Packet.Type type = writeCmd.getType();
                        WriteStats ws = state.writeStats.get(type);
                        
                        if (ws == null) {
                            ws = new WriteStats();
                            state.writeStats.put(type, ws);
                        }
                        
                        ws.add(ms);
                    }
                } else {
                    LOG.e("markCompleted exected", state.workingCommand, "received", characteristic, cmdType);
                }
            } else {
                LOG.e("markCompleted workingCommand is null", characteristic, cmdType);
            }
            
            updatePollerState();
        }
        
        return completed;
    }
    
    /**
     * Matches any descriptor command, indication or notification alike, by descriptor alone. A
     * descriptor command for a different descriptor stays in flight without a log, while a
     * non-descriptor command in flight is logged as unexpected; in every case the poller state is
     * refreshed.
     */
    BTLECommand markDescriptorCompleted(BTLEDescriptor descriptor) {
        BTLECommand completed = null;
        
        synchronized (state) {
            if (state.workingCommand != null) {
                
                if (state.workingCommand instanceof BTLEDescriptorCommand) {
                    BTLEDescriptorCommand daCmd = (BTLEDescriptorCommand) state.workingCommand;
                    if (daCmd.getDescriptor().equals(descriptor)) {
                        completed = state.workingCommand;
                        state.workingCommand = null;
                        LOG.v("markCompleted", completed.getElapsedMillis(), completed);
                    }
                } else {
                    LOG.e("markCompleted expected", state.workingCommand, "received", descriptor);
                }
            } else {
                LOG.e("markCompleted workingCommand is null", descriptor);
            }
            
            updatePollerState();
        }
        
        return completed;
    }
    
    /**
     * Null is rejected with an AssertionError. A waiting command equal to the new one is removed
     * and the new one appended, so the queue never holds two equal commands and the newest one
     * goes to the back. For example, with [write W1, read R] queued, a write equal to W1 gives
     * [read R, new write] and QUEUE_COMMAND_REPLACED. The in-flight command is not compared.
     */
    BTLEQueueResult queueCommand(BTLECommand command) {
        if (command == null)
            throw new AssertionError();
        
        synchronized (state) {
            if (state.enabled) {
                boolean inlined = state.queue.remove(command);
                state.queue.add(command);
                if (inlined) {
                    LOG.w("queueCommand identical command replaced", command);
                    return BTLEQueueResult.QUEUE_COMMAND_REPLACED;
                } else {
                    return BTLEQueueResult.QUEUE_COMMAND_OK;
                }
            } else {
                LOG.e("queueCommand queue is disabled", command);
                return BTLEQueueResult.QUEUE_DISABLED;
            }
        }
    }
    
    /**
     * Returns null when the GATT accepted the call and an error otherwise. Each cast relies on the
     * command class reporting its own type, and a new CommandType needs a case here or it throws.
     */
    private static SensorConnectionError sendCommand(BluetoothGatt gatt, BTLECommand command) {
        CommandType commandType = command.getCommandType();
        
        switch (commandType) {
        
        case SET_INDIC:
            return sendIndication(gatt, (SetIndicationCommand) command);
                    
        case SET_NOTIF:
            return sendNotification(gatt, (SetNotificationCommand) command);
            
        case READ:
            return sendRead(gatt, (ReadCommand) command);
            
        case WRITE:
            return sendWrite(gatt, (WriteCommand) command);
        
        default:
            throw new AssertionError("Unexpected enum constant " + commandType);
        }
    }
    
    /**
     * Combines the descriptor's current value, when it has one, with the command's value through
     * WFUtility.mergeByteArray, stores the result on the descriptor and writes it; unlike
     * sendNotification it does not call setCharacteristicNotification.
     */
    private static SensorConnectionError sendIndication(BluetoothGatt gatt, SetIndicationCommand command) {
        BluetoothGattDescriptor rawDescriptor = command.getRawDescriptor();
        
        byte[] old = rawDescriptor.getValue();
        byte[] key = command.getValue();
        
        if (old != null) {
            key = WFUtility.mergeByteArray(old, key);
        }
        
        if (!rawDescriptor.setValue(key)) {
            LOG.e("sendIndic descriptor.setValue() FAILED");
            return SensorConnectionError.BTLE_DESCRIPTOR_SET_VALUE_ERROR;
        }
        
        if (!gatt.writeDescriptor(rawDescriptor)) {
            LOG.e(">> GATT writeDescriptor FAILED", command.getCharacteristic(), WFUtility.getHexString(key));
            return SensorConnectionError.BTLE_WRITE_DESCRIPTOR_ERROR;
        }
        
        LOG.v(">> GATT writeDescriptor OK", command.getCharacteristic(), WFUtility.getHexString(key));
        
        return null;
    }

    private static SensorConnectionError sendNotification(BluetoothGatt gatt, SetNotificationCommand command) {
        BluetoothGattDescriptor rawDescriptor = command.getRawDescriptor();
        
        byte[] value = command.getValue();
        // On when either of the first two bytes is positive, so ENABLE_NOTIFICATION_VALUE gives
        // true and DISABLE_NOTIFICATION_VALUE gives false; the value needs at least two bytes.
        boolean state = value[0] > 0 || value[1] > 0;

        byte[] old = rawDescriptor.getValue();
        byte[] key = command.getValue();
        
        if (old != null) {
            key = WFUtility.mergeByteArray(old, key);
        }
        
        if (!rawDescriptor.setValue(key)) {
            LOG.e("sendNotif descriptor.setValue() FAILED");
            return SensorConnectionError.BTLE_DESCRIPTOR_SET_VALUE_ERROR;
        }
        
        if (!gatt.writeDescriptor(rawDescriptor)) {
            LOG.e(">> GATT writeDescriptor FAILED", command.getCharacteristic(), WFUtility.getHexString(key));
            return SensorConnectionError.BTLE_WRITE_DESCRIPTOR_ERROR;
        }
        
        LOG.v(">> GATT writeDescriptor OK", command.getCharacteristic(), WFUtility.getHexString(key));

        // Runs only after the descriptor write was accepted, so a failed write returns before the
        // local notification setting changes.
        if (!gatt.setCharacteristicNotification(command.getRawCharacteristic(), state)) {
            LOG.e(">> GATT setCharacteristicNotification FAILED", state, command.getCharacteristic());
            return SensorConnectionError.BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR;
        }
        
        LOG.v(">> GATT setCharacteristicNotification OK", state, command.getCharacteristic());
        
        return null;
    }

    private static SensorConnectionError sendRead(BluetoothGatt gatt, ReadCommand command) {
        if (!gatt.readCharacteristic(command.getRawCharacteristic())) {
            LOG.e(">> GATT readCharacteristic FAILED", command.getCharacteristic());
            return SensorConnectionError.BTLE_READ_CHARACTERISTICS_ERROR;
        }
        LOG.v(">> GATT readCharacteristic OK", command.getCharacteristic());
        
        return null;
    }

    /**
     * Prefers an acknowledged write when the characteristic allows one: properties 0x0C, with both
     * write bits set, select WRITE_TYPE_DEFAULT and the "ack" tag, while 0x04 alone selects
     * WRITE_TYPE_NO_RESPONSE. With neither bit set the write type is left as it was and the write
     * is still attempted.
     */
    private static SensorConnectionError sendWrite(BluetoothGatt gatt, WriteCommand command) {
        BluetoothGattCharacteristic rawCharacteristic = command.getRawCharacteristic();
        
        String well = "err";
        
        int properties = rawCharacteristic.getProperties();
        
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            well = "ack";
            rawCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            well = "noack";
            rawCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            LOG.e("sendWrite unable to set write type for property mask", properties);
        }
        
        byte[] key = command.getValue();
        
        if (!rawCharacteristic.setValue(key)) {
            LOG.e("sendWrite characteristic.setValue() FAILED");
            return SensorConnectionError.BTLE_CHARACTERISTIC_SET_VALUE_ERROR;
        }
        
        if (!gatt.writeCharacteristic(rawCharacteristic)) {
            LOG.e(">> GATT writeCharacteristic FAILED", command, WFUtility.getHexString(command.getValue()));
            return SensorConnectionError.BTLE_WRITE_CHARACTERISTICS_ERROR;
        }
        
        LOG.v(">> GATT writeCharacteristic OK", well, command, WFUtility.getHexString(command.getValue()));

        return null;
    }

}
