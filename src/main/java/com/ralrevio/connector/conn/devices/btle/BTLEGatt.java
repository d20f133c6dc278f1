/*
 * Manages one Bluetooth LE GATT connection on top of a connection state machine (BTLEGattSM) and a
 * command queue (GattCommandQueue), and reports its events to an Observer. The inner gattObserver
 * receives every state machine callback. It enables the queue on connect and service discovery,
 * disables it on connecting or disconnecting, and on discovery rebuilds the map from
 * characteristic Type to characteristic and queues indication or notification subscriptions. Read
 * results and value changes become Packets for the observer, and completions are reported back to
 * the queue. Exclusive mode lets one client replace the default notification set with its own
 * until it releases it.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BTLEGatt {
    
    /**
     * Period for RSSI requests in onConnectedPoll, which fires when connectedTimeSec % 20 == 1,
     * that is at 1, 21, 41 seconds and so on.
     */
    protected final static long READ_RSSI_PERIOD_SEC = 20;
    
    public interface Observer {
        
        void onDeviceConnected();
        
        void onDeviceConnecting();
        
        void onDeviceDisconnected();
        
        void onDeviceDisconnecting();

        void onDeviceServicesDiscovered(Map<Type, BTLECharacteristic> characteristics);

        void onDeviceError(HardwareConnectorEnums.SensorConnectionError error);
        
        void onReadRemoteRssi(int rssi);
        
        void onCharacteristicWriteComplete(WriteCommand writeCommand, boolean ok);
        
        void onPacketReceived(Packet packet);
        
    }

    /**
     * Characteristics of these types are subscribed through setIndicate rather than
     * queueSetNotification. This list is checked first, so a type that is also in the notification
     * list still gets an indication.
     */
    private final static List<Type> INDICATION_TYPES = Arrays.asList(
            Type.CYC_POWER_METER_WAHOO_CONTROL_POINT,
            Type.CYC_POWER_METER_CONTROL_POINT);
    
    private final Logger log;
    
    private final Observer observer;
    
    private final BTLEGattSM gattSm;
    
    private final GattCommandQueue commandQueue;

    /**
     * Rebuilt on every service discovery. Only one characteristic per Type is kept: a later one
     * overwrites an earlier one after an error is logged. The observer receives this same map
     * instance.
     */
    private final Map<Type, BTLECharacteristic> characteristics = new HashMap<Type, BTLECharacteristic>();
    
    /**
     * Injects packets from broadcasts addressed to the currently connected device and ignores all
     * others, including every broadcast while there is no gatt. Each injected packet's class name
     * is added to testBlockedPackets, so real packets of that class are dropped from then on; a
     * TXMAC_Packet also blocks MAM_Packet. Names are never removed from that set within this
     * class.
     */
    private final BroadcastReceiver testPacketReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String btAddress = intent.getStringExtra("btAddress");
            
            log.i("onReceive", action, btAddress);
            
            final BluetoothGatt btGatt = getGatt();
            
            if (btGatt == null || !btGatt.getDevice().getAddress().equals(btAddress)) {
                return;
            }
                
            final Packet packet = TestPacketMaker.createPacketFromIntent(intent);
            
            if (packet != null) {
                testBlockedPackets.add(packet.getClass().getSimpleName());
                
                if (packet instanceof TXMAC_Packet) {
                    testBlockedPackets.add("MAM_Packet");
                }
                
                observer.onPacketReceived(packet);
            }
        }
        
    };
    
    /**
     * All access goes through a lock on the instance. clientId is the current exclusive owner or
     * null. enabledTypes holds the types whose enable command was last queued, which lets
     * queueSetNotification skip disabling a type that was never enabled.
     */
    private static class ExclusiveState {
        
        String clientId = null;
        
        final Set<Type> enabledTypes = new HashSet<Type>();
        
    }
    
    private final ExclusiveState exclusiveState = new ExclusiveState();
    
    private Set<String> testBlockedPackets = new HashSet<String>();

    /**
     * Lets the command queue fetch the current gatt from the state machine on each use, and
     * forwards queue errors to the observer.
     */
    private final GattCommandQueue.GattHost gattHost = new GattCommandQueue.GattHost() {

        @Override
        public void onError(HardwareConnectorEnums.SensorConnectionError error) {
            log.d("onDeviceError", error);
            observer.onDeviceError(error);
        }

        @Override
        public BluetoothGatt getGatt() {
            return BTLEGatt.this.getGatt();
        }
    };
    
    private final BTLEGattSM.Observer gattObserver = new BTLEGattSM.Observer() {
        
        @Override
        public void onDeviceConnected() {
            log.d("<< onDeviceConnected");
            // The queue is enabled before the observer hears of the connection. The test receiver
            // registered here is unregistered on connecting, disconnecting, disconnected and
            // disconnect(), so it is only live while connected.
            commandQueue.enable();
            observer.onDeviceConnected();
            setTestBroadcastListener(true);
        }

        @Override
        public void onServicesDiscovered(List<BTLEService> services, boolean ok) {
            log.de(ok, "<< onServicesDiscovered", (ok?"SUCCESS":"FAILED"), services.size());
            
            // The ok flag is only logged. The map is cleared and rebuilt from whatever services
            // were passed even when discovery failed, and subscription commands are queued for
            // each known indication or notification type.
            commandQueue.enable();
            characteristics.clear();
            
            for (BTLEService service : services) {
                for (BTLECharacteristic c : service.getCharacteristics()) {
                    final Type type = c.getType();
                    
                    if (characteristics.containsKey(type)) {
                        log.e("onServicesDiscovered duplicate characteristic found", c);
                    }
                    
                    characteristics.put(type, c);
                    
                    c.logInfo();
                    
                    if (INDICATION_TYPES.contains(type)) {
                        setIndicate(c, true);
                    } else if (getNotificationTypes().contains(type)) {
                        queueSetNotification(c, true);
                    }
                }
            }
            
            // Runs once after all subscriptions are queued, so they start in queue order before
            // the observer is told. setIndicate also starts the queue itself for each indicated
            // characteristic.
            executeCurrentCommandAndCheckNext();
            
            observer.onDeviceServicesDiscovered(characteristics);
        }
                
        @Override
        public void onDeviceConnecting() {
            log.d("<< onDeviceConnecting");
            commandQueue.disable();
            observer.onDeviceConnecting();
            setTestBroadcastListener(false);
        }

        @Override
        public void onDeviceDisconnecting() {
            log.d("<< onDeviceDisconnecting");
            commandQueue.disable();
            observer.onDeviceDisconnecting();
            setTestBroadcastListener(false);
        }

        @Override
        public void onDeviceDisconnected() {
            log.d("<< onDeviceDisconnected");
            commandQueue.disable();
            observer.onDeviceDisconnected();
            setTestBroadcastListener(false);
        }
        
        @Override
        public void onDeviceError(HardwareConnectorEnums.SensorConnectionError error) {
            log.w("<< onDeviceError", error);
            observer.onDeviceError(error);
        }
        
        @Override
        public void onCharacteristicRead(BTLECharacteristic c, boolean ok) {
            // The read is marked complete whether or not it succeeded, so the queue can move on. A
            // packet is only built from a successful read.
            commandQueue.markCharacteristicCompleted(c, BTLECommand.CommandType.READ);
            
            if (ok) {
                final Packet p = Packet.create(c);
                
                if (p != null) {
                    // Packets whose class was injected through the test receiver are dropped here
                    // and only logged.
                    if (!packetIsTestBlocked(p)) {
                        log.v("Packet.create", c.getType(), p, c.getValueHumanReadable());
                        observer.onPacketReceived(p);
                    } else {
                        log.w("Packet.create BLOCKED", c.getType(), p, c.getValueHumanReadable());    
                    }
                } else {
                    log.e("Packet.create FAILED", c.getType());
                }
            }
        }
        
        @Override
        public void onCharacteristicWrite(BTLECharacteristic c, boolean ok) {
            final BTLECommand command = commandQueue.markCharacteristicCompleted(c, BTLECommand.CommandType.WRITE);
            
            // markCharacteristicCompleted may return null or a command of another type. Only a
            // WRITE command is reported, which is what makes the cast to WriteCommand hold.
            if (command != null && command.getCommandType() == BTLECommand.CommandType.WRITE) {
                observer.onCharacteristicWriteComplete((WriteCommand) command, ok);
            }
        }
        
        @Override
        public void onCharacteristicChanged(BTLECharacteristic c) {
            // Notifications and indications are not queued commands, so unlike reads nothing is
            // marked complete here.
            final Packet p = Packet.create(c);
            
            if (p != null) {
                
                if (!packetIsTestBlocked(p)) {
                    log.v("Packet.create", c.getType(), p, c.getValueHumanReadable());
                    observer.onPacketReceived(p);
                } else {
                    log.w("Packet.create BLOCKED", c.getType(), p, c.getValueHumanReadable());   
                }
                
            } else {
                log.e("Packet.create FAILED", c.getType());
            }
        }

        @Override
        public void onDescriptorRead(BTLEDescriptor d, boolean ok) {
            log.de(ok, "<< onDescriptorRead", (ok?"SUCCESS":"FAILED"), d);
            // Descriptor reads and writes both just release the queue; a failure is only logged.
            commandQueue.markDescriptorCompleted(d);
        }
        
        @Override
        public void onDescriptorWrite(BTLEDescriptor d, boolean ok) {
            log.de(ok, "<< onDescriptorWrite", (ok?"SUCCESS":"FAILED"), d);
            commandQueue.markDescriptorCompleted(d);
        }
        
        @Override
        public void onReadRemoteRssi(int rssiDbm) {
            log.d("<< onReadRemoteRssi", rssiDbm);
            observer.onReadRemoteRssi(rssiDbm);
        }

        @Override
        public void onConnectedPoll(long connectedTimeSec) {
            // Runs once, at exactly five seconds after connection: a read is queued for every
            // readable characteristic then in the map, and the queue is started. Characteristics
            // added to the map after that moment are not auto-read by this step.
            if (connectedTimeSec == 5) {
                log.v("onConnectedPoll", connectedTimeSec, "queue auto read commands");

                for (BTLECharacteristic c : characteristics.values()) {
                    if (c.isReadable()) {
                        queueCommand(c.createRead());
                    }
                }
                
                executeCurrentCommandAndCheckNext();
            }
            
            // Example: at 21 seconds, 21 % 20 is 1, so RSSI is requested; at 5 seconds the result
            // is 5, so only the reads above happen.
            if (connectedTimeSec  % READ_RSSI_PERIOD_SEC == 1) {
                gattSm.requestRssiMeasurement();
            }            
        }

    };
    
    public BTLEGatt(Context context, BTLEConnectionParams btleConnectionParams, Observer observer) {
        // The logger tag and the state machine both take the connection parameters. The queue gets
        // gattHost, so it always reaches the state machine's current gatt.
        this.log = new Logger("BTLEGatt-" + btleConnectionParams.getName());
        this.observer = observer;
        this.gattSm = new BTLEGattSM(context, btleConnectionParams, gattObserver);
        this.commandQueue = new GattCommandQueue(gattHost);
    }
    
    public void disconnect() {
        log.d("disconnect");
        
        // The queue is disabled before the state machine disconnects, so no further commands are
        // sent during teardown.
        commandQueue.disable();
        gattSm.disconnect2();
        setTestBroadcastListener(false);
    }
    
    public void executeCurrentCommandAndCheckNext() {
        commandQueue.updatePollerState();
    }

    /**
     * Takes a packet Type, written out in full because the imported Type here is
     * BTLECharacteristic.Type. The check is answered from the queue's pending writes.
     */
    public boolean existsInQueue(com.ralrevio.connector.packets.Packet.Type type) {
        return commandQueue.hasPendingWrite(type);
    }

    public BluetoothDevice getBluetoothDevice() {
        return gattSm.getBluetoothDevice();
    }

    public Context getContext() {
        return gattSm.getContext();
    }

    public BTLEGattSM.State getState() {
        return gattSm.getState();
    }

    public void interupt(boolean cleanDiscovery) {
        log.i("interupt cleanDiscovery=", cleanDiscovery);
        // As in disconnect, the queue is stopped before the state machine is interrupted;
        // cleanDiscovery is passed through unchanged.
        commandQueue.disable();
        gattSm.interrupt(cleanDiscovery);
    }
    
    public boolean isConnected() {
        return gattSm.isConnectedDiscovered();
    }

    public BTLEQueueResult queueCommand(BTLECommand cmd) {
        return commandQueue.queueCommand(cmd);
    }

    public boolean queueSetNotification(BTLECharacteristic c, boolean enable) {
        // Disabling a type that is not in enabledTypes is a no-op that returns true. This keeps
        // exclusive mode switches from queuing disables for characteristics that were never
        // subscribed.
        synchronized (exclusiveState) {
            if (!enable && !exclusiveState.enabledTypes.contains(c.getType())) {
                log.i("queueSetNotification already disabled", c);
                return true;
            }
        }

        final BTLECommand command = c.createSetNotification(enable);
        
        if (command != null) {
            log.v("queueSetNotification", c, enable);
            commandQueue.queueCommand(command);
            
            // enabledTypes records what was requested once the command is queued, not whether the
            // device accepted it.
            synchronized (exclusiveState) {
                if (enable) {
                    exclusiveState.enabledTypes.add(c.getType());
                } else {
                    exclusiveState.enabledTypes.remove(c.getType());
                }
            }
            
        } else {
            log.e("queueSetNotification createSetNotification FAILED", c);
        }
        
        // Enabling also queues a read when supported, so the current value arrives as a packet
        // without waiting for the next change. The method returns true even when no subscription
        // command could be created.
        if (enable && c.supportsRead()) {
            queueCommand(c.createRead());
        }

        executeCurrentCommandAndCheckNext();
        return true;
    }
    
    public boolean releaseExclusiveMode(String requesterId) {
        synchronized (exclusiveState) {
            // Only the current owner may release. A mismatched id, or a release with no owner, is
            // reported to GoogleAnalytics and returns false with no change.
            if (exclusiveState.clientId == null || !exclusiveState.clientId.equals(requesterId)) {
                GoogleAnalytics.error(getContext(), "BTLEGatt", "releaseExclusiveMode", "Invalid client: existing", exclusiveState.clientId, ", requesting", requesterId);
                return false;
            }
            
            log.i("releaseExclusiveMode", requesterId);
            exclusiveState.clientId = null;
        }

        // Returns to the defaults in two passes. First, every notifiable characteristic outside
        // the default list is disabled, with never-enabled types skipped inside
        // queueSetNotification; then every default type is enabled again, so all disables are
        // queued before the enables.
        for (BTLECharacteristic c : characteristics.values()) {
            if (!getNotificationTypes().contains(c.getType()) && c.supportsNotification()) {
                log.v("releaseExclusiveMode", c, "DISABLE");
                queueSetNotification(c, false);
            }
        }
        
        for (BTLECharacteristic c : characteristics.values()) {
            if (getNotificationTypes().contains(c.getType())) {
                if (c.supportsNotification()) {
                    log.v("releaseExclusiveMode", c, "ENABLE");
                    queueSetNotification(c, true);
                } else {
                    log.e("releaseExclusiveMode characteristic dosn't support notification", c);
                }
            }
        }
        
        return true;
    }
    
    public boolean requestExclusiveMode(String requesterId, Type... exclusiveTypes) {
        synchronized (exclusiveState) {
            // Re-requesting by the current owner succeeds without touching subscriptions, and any
            // other requester fails while an owner is set. The owner is claimed inside the lock,
            // while the subscription changes below run outside it, with queueSetNotification
            // taking the lock itself.
            if (exclusiveState.clientId != null) {
                if (exclusiveState.clientId.equals(requesterId)) {
                    log.w("requestExclusiveMode", requesterId, "already exclusive");
                    return true;
                }
                log.e("requestExclusiveMode cannot enter", requesterId, "busy with", exclusiveState.clientId);
                return false;
            }
            log.i("requestExclusiveMode", requesterId);
            exclusiveState.clientId = requesterId;
        }

        List<Type> exclusiveTypeList = Arrays.asList(exclusiveTypes);
        
        // Example: with exclusiveTypes HEARTRATE_MEASUREMENT, a subscribed
        // CYC_POWER_METER_MEASUREMENT is disabled in the first pass. HEARTRATE_MEASUREMENT is then
        // enabled in the second, with a fresh read queued when it supports reads. A listed type
        // without notification support is only logged.
        for (BTLECharacteristic c : characteristics.values()) {
            if (!exclusiveTypeList.contains(c.getType()) && c.supportsNotification()) {
                log.v("requestExclusiveMode", c, "DISABLE");
                queueSetNotification(c, false);
            }
        }
        
        for (BTLECharacteristic c : characteristics.values()) {
            if (exclusiveTypeList.contains(c.getType())) {
                if (c.supportsNotification()) {
                    log.v("requestExclusiveMode", c, "ENABLE");
                    queueSetNotification(c, true);
                } else {
                    log.e("requestExclusiveMode characteristic dosn't support notification", c);
                }
            }
        }
        
        return true;
    }
    
    protected boolean packetIsTestBlocked(Packet packet) {
        // Matching is by simple class name, so two packet classes with the same simple name in
        // different packages block each other.
        if (testBlockedPackets != null) {
            final String packetType = packet.getClass().getSimpleName();
            
            return testBlockedPackets.contains(packetType);
        } else {
            return false;
        }
    }
    
    BTLEConnectionParams getConnectionParams() {
        return gattSm.getConnectionParams();
    }
    
    private void setTestBroadcastListener(boolean enable) {
        log.d("connectTestBroadcastListener", enable);
        
        if (enable) {
            final IntentFilter filter = TestPacketMaker.createFilter();
            // From Android 13 (TIRAMISU), a receiver for non-system broadcasts must declare
            // whether it is exported; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(testPacketReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(testPacketReceiver, filter);
            }
        } else {
            try {
                getContext().unregisterReceiver(testPacketReceiver);
            } catch (Exception e) {
                // receiver may not be registered
            }
        }
    }
    
    private BluetoothGatt getGatt() {
        return gattSm.getGatt();
    }
    
    /**
     * Built lazily on the first call and then cached for the life of this object, since it depends
     * on the SDK level and the connection's product type.
     */
    private List<BTLECharacteristic.Type> notificationTypes = null;
    
    private final List<Type> getNotificationTypes() {
        if (notificationTypes == null) {
            notificationTypes = new ArrayList<Type>();
            notificationTypes.addAll(Arrays.asList(
                    Type.DATA_TRANSFER_CONTROL_POINT,
                    Type.FIRMWARE_CONTROL_POINT,
                    Type.NORDIC_DFU_CONTROL_POINT,
                    Type.NORDIC_DFU_PACKET,
                    Type.HEARTRATE_MEASUREMENT,
                    Type.DISPLAY_CONTROL_POINT,
                    Type.CYC_POWER_METER_MEASUREMENT,
                    Type.CYC_POWER_METER_MEASUREMENT_DEPRECATED,
                    Type.CYC_SPEED_CADENCE_MEASUREMENT,
                    Type.TICKRX_MOTION_ANALYSIS_CUMULATIVE,
                    Type.TICKRX_CONTROL_POINT,
                    Type.RUN_SPEED_CADENCE_MEASUREMENT,
                    Type.MOTION_ANALYSIS_MEASUREMENT,
                    Type.DISPLAY_WAHOO_ENVIRONMENTAL
                    ));
                
            
            // JELLY_BEAN_MR2 is API level 18, so on level 18 and below FIRMWARE_CONTROL_POINT is
            // left out. It is then not subscribed on discovery or in releaseExclusiveMode.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                log.w("getNotifChars removing FIRMWARE_CONTROL_POINT for preSdk18");
                notificationTypes.remove(Type.FIRMWARE_CONTROL_POINT);
            }

            if (getConnectionParams().getProductType() == ProductType.TIMEX_M054) {
                log.i("getNotifChars adding WAHOO_CONNECTION_CONTROL_POINT for TIMEX_M054");
                notificationTypes.add(Type.WAHOO_CONNECTION_CONTROL_POINT);
            }
        }
        
        return notificationTypes;
    }
    
    /**
     * Indication counterpart of queueSetNotification. It first turns on local delivery for the
     * characteristic with setCharacteristicNotification on the Android gatt, and returns false
     * with nothing queued when there is no gatt or that call fails. Otherwise it queues the
     * command from createSetIndicate, records the type in enabledTypes, adds a read when enabling
     * and supported, and starts the queue. Unlike queueSetNotification, it does not skip a type
     * that is already disabled.
     */
    private boolean setIndicate(BTLECharacteristic c, boolean enable) {
        log.v("queueSetIndicate", c, enable);

        final BluetoothGatt btGatt = getGatt();

        if (btGatt == null) {
            log.e("queueSetIndicate BluetoothGatt is null");
            return false;
        }
          
        if (!btGatt.setCharacteristicNotification(c.getRawCharacteristic1(), true)) {
             log.e("queueSetIndicate setCharacteristicNotification FAILED");
            return false;
         }
        
        final BTLECommand command = c.createSetIndicate(enable);
        
        if (command != null) {
            commandQueue.queueCommand(command);
            
            synchronized (exclusiveState) {
                if (enable) {
                    exclusiveState.enabledTypes.add(c.getType());
                } else {
                    exclusiveState.enabledTypes.remove(c.getType());
                }
            }
            
        } else {
            log.e("queueSetIndicate createSetIndicate FAILED", c);
        }
        
        
        if (enable && c.supportsRead()) {
            queueCommand(c.createRead());
        }

        executeCurrentCommandAndCheckNext();
        
        return true;
    }
    
}
