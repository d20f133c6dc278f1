/*
 * Tracks the link state of a device and tells registered listeners when it changes. Each of the
 * four device lifecycle callbacks first passes to the base class and then sets a fixed state. That
 * state is stored with the time it was set, in one record guarded by its own lock. Listeners are
 * told only on a real change, through a runnable posted to the inherited callback handler, so they
 * run from that task and not inside setConnectionState. Packets are not read here, and the
 * Connection capability is registered once, at construction.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Connection;
import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArrayList;

public class Conn_Helper extends CharacteristicHelper implements Connection
{
    private static final Logger LOGGER = new Logger("Conn_Helper");

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    
    /**
     * Holds the state and the time it was entered. Before any callback the state is CONNECTING,
     * timed from when the helper was built.
     */
    private static class ConnectionRecord
    {
        State state = State.CONNECTING;
        long stateTimeMs = System.currentTimeMillis();
    }
    
    /**
     * Serves as the lock for every read and write of the state and its time, so the two always
     * change together.
     */
    private final ConnectionRecord connectionRecord = new ConnectionRecord();

    public Conn_Helper(CharacteristicHelper.Observer cpObserver)
    {
        super(cpObserver);
        
        registerCapability(Capability.CapabilityType.Connection);
    }

    public void addListener(Listener listener)
    {
        listeners.add(listener);
    }

    public State getConnectionState()
    {
        synchronized (connectionRecord)
        {
            return connectionRecord.state;
        }
    }
    
    @Override
    public boolean isConnected()
    {
        synchronized (connectionRecord)
        {
            return connectionRecord.state == State.CONNECTED;
        }
    }
    
    @Override
    public void onDeviceConnected()
    {
        super.onDeviceConnected();
        setConnectionState(Connection.State.CONNECTED);
    }

    @Override
    public void onDeviceConnecting()
    {
        super.onDeviceConnecting();
        setConnectionState(Connection.State.CONNECTING);
    }

    @Override
    public void onDeviceDisconnected()
    {
        super.onDeviceDisconnected();
        setConnectionState(Connection.State.DISCONNECTED);
    }

    @Override
    public void onDeviceDisconnecting()
    {
        super.onDeviceDisconnecting();
        setConnectionState(Connection.State.DISCONNECTING);
    }
    
    @Override
    public void processPacket(Packet packet)
    {
    }

    public void removeListener(Listener listener)
    {
        listeners.remove(listener);
    }
    
    private void notifyStateChanged(final State newState, final State oldState)
    {
        LOGGER.i("notifyStateChanged", newState, oldState);
        
        // Skips the post when no one listens, although the log line above still runs.
        if (listeners.isEmpty()) return;
        
        mCallbackHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The copy-on-write list iterates over a snapshot, so a listener added or removed
                // during the loop does not disturb it.
                for (Listener listener : listeners)
                {
                    listener.onStateChanged(newState, oldState);
                }
            }
        });
    }

    private void setConnectionState(State newState)
    {
        synchronized (connectionRecord)
        {
            State oldState = connectionRecord.state;
            connectionRecord.state = newState;
            // The time is reset even when the state is unchanged, so a repeated CONNECTED callback
            // restarts the period that getConnectionStateTime reports.
            connectionRecord.stateTimeMs = System.currentTimeMillis();
            if (newState != oldState)
            {
                notifyStateChanged(newState, oldState);
            }
        }
    }

    @Override
    protected void clearListeners()
    {
        listeners.clear();
    }

    public TimePeriod getConnectionStateTime()
    {
        synchronized (connectionRecord)
        {
            // Measures from the last setConnectionState call, or from construction, to now. For
            // example, a state set at 10000 ms and read at 12500 ms gives 2500 ms.
            long connectionStateMs = System.currentTimeMillis() - connectionRecord.stateTimeMs;
            return TimePeriod.fromMilliseconds(connectionStateMs);
        }
    }
}
