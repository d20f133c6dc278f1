/*
 * Gets a device address from an external service app and reports it as a discovered device. bind
 * connects to that service by explicit intent; once connected, the client registers replyMessenger
 * and requests the address, and ReplyHandler turns the reply into a BluetoothDevice stored in
 * device. From then on pollTimer re-reports that device through onDeviceDiscovered on each poll
 * until unbind unregisters, unbinds and clears context and device.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;

abstract class TimexConnector {

    private final static Logger LOG = new Logger("TimexChecker");

    // IDE_BTS_Service message codes
    private static final int IDE_BTS_MSG_REGISTER_CLIENT = 111;
    private static final int IDE_BTS_MSG_UNREGISTER_CLIENT = 112;
    private static final int IDE_BTS_MSG_GET_ADDRESS = 113;

    /**
     * Non-null only between a successful bindService and unbind, and it marks the connector as
     * bound; unbind uses this same context for unbindService.
     */
    private Context context;

    BluetoothDevice device;

    /**
     * Created with no Looper argument when replyMessenger is initialised, so service replies are
     * handled on the thread that constructed the connector.
     */
    private final class ReplyHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case IDE_BTS_MSG_UNREGISTER_CLIENT: {
                    LOG.i("handleMessage IDE_BTS_MSG_UNREGISTER_CLIENT");
                    // A request from the service to unregister runs the same local teardown as
                    // BTLEStack.stopDiscovery.
                    unbind();
                    break;
                }
                case IDE_BTS_MSG_GET_ADDRESS: {
                    LOG.i("handleMessage IDE_BTS_MSG_GET_ADDRESS");
                    try {
                        final Bundle bundle = message.getData();
                        // A malformed address makes getRemoteDevice throw
                        // IllegalArgumentException, which is logged and leaves device unchanged;
                        // the reported name is a fixed string, not read from the reply.
                        final String MacAddress = bundle.getString("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.bluetooth_mac_address");
                        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MacAddress);
                        final String name = "RUNx50 abcd";
                        onDeviceDiscovered(name, device);
                    } catch (Exception e) {
                        LOG.e("handleMessage Exception", e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                }
                default: {
                    super.handleMessage(message);
                    break;
                }
            }
        }

    }

    private final Messenger replyMessenger = new Messenger(new ReplyHandler());

    /**
     * Reports nothing until the address reply sets device, then reports the same device once per
     * poll until unbind clears it.
     */
    private final Poller pollTimer = new Poller(1000) {

        @Override
        protected void onPoll() {
            if (device != null) {
                final String name = "RUNx50 abcd";
                onDeviceDiscovered(name, device);
            }
        }

    };

    // IDE_BTS_Service Bind

    private Messenger serviceMessenger = null;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        // Both requests carry replyTo so the service can answer through ReplyHandler; a failed
        // send is only logged and is not retried.
        public void onServiceConnected(ComponentName className, IBinder service) {
            LOG.i("onServiceConnected");
            serviceMessenger = new Messenger(service);
            try {
                Message msg = Message.obtain(null, IDE_BTS_MSG_REGISTER_CLIENT);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
                msg = Message.obtain(null, IDE_BTS_MSG_GET_ADDRESS);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                LOG.e("onServiceConnected RemoteException", e.getMessage());
                e.printStackTrace();
            }
        }

        // Only serviceMessenger is cleared while context stays set, so a later unbind still
        // unbinds but skips the unregister message.
        public void onServiceDisconnected(ComponentName className) {
            LOG.e("onServiceDisconnected");
            serviceMessenger = null;
        }

    };

    /**
     * Binds to the external IDE_BTS service and starts polling for the device it reports.
     */
    void bind(Context ctxt) {
        // A bind while already bound only logs; context is saved only when bindService returns
        // true, so after a failure or a caught exception the next bind tries again.
        if (context == null) {
            Intent intent = new Intent();
            // Explicit intent
            ComponentName appToFind = new ComponentName("com.timex.TimexConnected", "com.idevicesllc.bluetooth.smart.IDE_BTS_Service");
            intent.setComponent(appToFind);
            intent.setAction("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.action_bind_external");
            boolean ok = false;
            try {
                ok = ctxt.bindService(intent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                LOG.e("startDiscovery Exception", e.getMessage());
                e.printStackTrace();
            }
            if (ok) {
                LOG.i("startDiscovery bindService OK");
                context = ctxt;
                pollTimer.start();
            } else {
                LOG.e("startDiscovery bindService NOK");
            }
        } else {
            LOG.i("startDiscovery already started");
        }
    }

    /**
     * The unregister message is sent before unbindService, while the service connection still
     * exists; calling unbind when not bound only logs.
     */
    void unbind() {
        if (context != null) {
            if (serviceMessenger != null) {
                try {
                    Message msg = Message.obtain(null, IDE_BTS_MSG_UNREGISTER_CLIENT);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    LOG.e("stopDiscovery RemoteException", e.getMessage());
                    e.printStackTrace();
                }
            }
            LOG.i("stopDiscovery OK");
            context.unbindService(serviceConnection);
            context = null;
            device = null;
            pollTimer.stop();
        } else {
            LOG.i("stopDiscovery already stopped");
        }
    }

    /**
     * Called from the reply handler when the address first arrives and from pollTimer on each
     * later poll.
     */
    protected abstract void onDeviceDiscovered(String name, BluetoothDevice device);

}
