/*
 * Turns firmware debug output on and off through commands on a control point characteristic, and
 * keeps the latest debug data. Enabling sends the enable command and, only if that succeeds, turns
 * on notifications for the debug characteristic. Each FD_Packet received after that replaces the
 * stored data and is posted to the listeners through mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareDebug;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.FD_Packet;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_DisableDebugPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_EnableDebugPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Handles Firmware Debug
 */
public class FD_Helper extends ControlPointHelper implements FirmwareDebug {

    private final static Logger log = new Logger("FD_Helper");

    /**
     * Holds only the most recent debug data; older packets are replaced, not queued, and the field
     * is accessed only while synchronized on the instance.
     */
    private static class FdState {
        Data data;
    }

    // ----------------------------------------------------------------------
    // Members
    // ----------------------------------------------------------------------

    private final FdState state = new FdState();

    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    private final BTLECharacteristic controlPointCharacteristic;

    private final BTLECharacteristic debugCharacteristic;

    // ----------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------

    public FD_Helper(ControlPointHelper.Observer observer, BTLECharacteristic controlPointCh,
            BTLECharacteristic debugCh) {
        // No characteristic is given to the base class; each command below names
        // controlPointCharacteristic explicitly, and debugCharacteristic is used only to switch
        // notifications.
        super(observer, null);
        this.controlPointCharacteristic = controlPointCh;
        this.debugCharacteristic = debugCh;
    }

    // ----------------------------------------------------------------------
    // FirmwareDebug
    // ----------------------------------------------------------------------

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Notifications on the debug characteristic are switched off whatever the write result was, so
     * the method's return value reflects only the disable command.
     */
    public boolean sendDisableDebug() {
        log.i("sendDisableDebug");

        final byte req = FCPR_DisableDebugPacket.encodeRequest();
        final CmdResult cmdResult = executeWriteCommand(controlPointCharacteristic, req,
                Packet.Type.FCPR_DisableDebugPacket);
        final boolean success = cmdResult.success();

        getCpObserver().getBlteGatt().queueSetNotification(debugCharacteristic, false);

        return success;
    }

    public boolean sendEnableDebug() {
        log.i("sendEnableDebug");

        final byte req = FCPR_EnableDebugPacket.encodeRequest();
        final CmdResult cmdResult = executeWriteCommand(controlPointCharacteristic, req,
                Packet.Type.FCPR_EnableDebugPacket);
        final boolean success = cmdResult.success();

        // Notifications are turned on only after the enable command succeeds, so a failed enable
        // leaves the debug characteristic silent.
        if (success) {
            getCpObserver().getBlteGatt().queueSetNotification(debugCharacteristic, true);
        }
        return success;
    }

    @Override
    public Data getFirmwareDebugData() {
        synchronized (state) {
            return state.data;
        }
    }

    // ----------------------------------------------------------------------
    // ControlPointHelper
    // ----------------------------------------------------------------------

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.FirmwareDebug);
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
        case FD_Packet:
            FD_Packet fdPacket = (FD_Packet) packet;

            // The timestamp comes from the packet's reception time, not the time of processing;
            // notifying under the lock only posts a task, so listeners run later on the handler.
            synchronized (state) {
                TimeInstant ts = TimeInstant.fromMillisecondsSinceRef(fdPacket
                        .getReceptionTimeMsSinceRef());
                state.data = new Data(ts, fdPacket.getData());
                notifyFirmwareDebugData(state.data);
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
    protected void clearListeners() {
        listeners.clear();
    }

    // ----------------------------------------------------------------------
    // Notify callbacks
    // ----------------------------------------------------------------------

    private void notifyFirmwareDebugData(final Data data) {
        // With no listeners nothing is posted; the loop walks a copy-on-write snapshot of the set.
        if (listeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                Iterator<Listener> itter = listeners.iterator();
                while (itter.hasNext()) {
                    final Listener listener = itter.next();
                    listener.onFirmwareDebugData(data);
                }
            }
        });
    }
}
