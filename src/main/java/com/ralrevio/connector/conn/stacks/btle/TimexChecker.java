/*
 * Binds to an external Android service over a Messenger and turns the Bluetooth address it replies
 * with into a device, which it reports through the abstract discovery callback. startDiscovery
 * binds once and starts a poller. On connection, two requests are sent with this object's
 * Messenger as replyTo, so the replies reach IncomingHandler, which stores the device and reports
 * it. The poller then re-reports the stored device on each run until stopDiscovery unbinds, clears
 * the device and stops polling. mContext also serves as the started flag, so repeated start or
 * stop calls are ignored.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.ralrevio.common.android.BTAdapter;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.RunPoller;

abstract class TimexChecker {

    @NonNull
    private static final Logger L = new Logger("TimexChecker");

    /**
     * Fixed name passed with every report, since the device is built from an address and its name
     * is never read.
     */
    private static final String DEVICE_NAME = "RUNx50 abcd";

    /**
     * Message codes exchanged with the bound service. The first and third are sent on connection
     * and the second on stop, and replies carrying the second or third are handled in
     * IncomingHandler.
     */
    private static final int IDE_BTS_MSG_REGISTER_CLIENT = 111;
    private static final int IDE_BTS_MSG_UNREGISTER_CLIENT = 112;
    private static final int IDE_BTS_MSG_GET_ADDRESS = 113;

    /**
     * Set from an address reply and cleared on stop, so the poller does not keep reporting a
     * device after discovery ends.
     */
    BluetoothDevice mTimexDevice;

    /**
     * Non-null only between a successful bind and the next stopDiscovery.
     */
    private Context mContext;

    private final Messenger mIncomingMessenger = new Messenger(new IncomingHandler("Timex"));
    /**
     * While a device is known, each run repeats the report, so a listener that missed the first
     * report still gets it. Before the address reply arrives, a run does nothing.
     */
    private final RunPoller mPoller = RunPoller.main(1000, "TimexChecker", new Runnable() {

        @Override
        public void run() {
            if (mTimexDevice != null) {
                onTimexDiscovered(DEVICE_NAME, mTimexDevice);
            }
        }
    });

    /**
     * Null until the service connects and again after it disconnects. stopDiscovery checks it
     * before sending.
     */
    private Messenger mTimexConnectedService = null;

    private final ServiceConnection mTimexConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            L.i("onServiceConnected");

            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service. We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            mTimexConnectedService = new Messenger(service);

            // Both sends share one try, so a RemoteException on the first also skips the second,
            // and no retry follows.
            try {
                Message msg = Message.obtain(null, IDE_BTS_MSG_REGISTER_CLIENT);
                msg.replyTo = mIncomingMessenger;
                mTimexConnectedService.send(msg);

                msg = Message.obtain(null, IDE_BTS_MSG_GET_ADDRESS);
                msg.replyTo = mIncomingMessenger;
                mTimexConnectedService.send(msg);

            } catch (RemoteException e) {
                L.e("onServiceConnected RemoteException", e.getMessage());
                e.printStackTrace();
            }

        }

        public void onServiceDisconnected(ComponentName className) {
            L.e("onServiceDisconnected");
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mTimexConnectedService = null;
        }
    };

    /**
     * The bind is attempted only when not already started. mContext and the poller are set only if
     * bindService returns true, so a failed or throwing bind leaves the object unstarted and a
     * later call tries again.
     */
    void startDiscovery(Context context) {
        if (mContext == null) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.timex.TimexConnected", "com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));
            intent.setAction("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.action_bind_external");

            boolean bindOk = false;

            try {
                bindOk = context.bindService(intent, mTimexConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                L.e("startDiscovery Exception", e.getMessage());
                e.printStackTrace();
            }

            if (bindOk) {
                L.i("startDiscovery bindService OK");
                mContext = context;
                mPoller.start();
            } else {
                L.w("startDiscovery bindService NOK");
            }
        } else {
            L.i("startDiscovery already started");
        }
    }

    /**
     * Unregisters only if connected, then unbinds using the context the bind used, clears the
     * state and stops the poller. The null-context check turns a second call into a no-op.
     */
    void stopDiscovery() {
        if (mContext != null) {
            if (mTimexConnectedService != null) {
                try {
                    Message msg = Message.obtain(null, IDE_BTS_MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mIncomingMessenger;
                    mTimexConnectedService.send(msg);
                } catch (RemoteException e) {
                    L.e("stopDiscovery RemoteException", e.getMessage());
                    e.printStackTrace();
                }
            }

            L.i("stopDiscovery OK");
            mContext.unbindService(mTimexConnection);
            mContext = null;
            mTimexDevice = null;
            mPoller.stop();
        } else {
            L.i("stopDiscovery already stopped");
        }
    }

    protected abstract void onTimexDiscovered(@NonNull String name, @NonNull BluetoothDevice device);

    /**
     * Handle incoming messages from our Service.
     */
    private class IncomingHandler extends Handler {
        public IncomingHandler(@NonNull String tag) {
            super(tag);
        }

        @Override
        public void handleMessage(Message msg) {

            // An unregister reply stops discovery locally, and the started check makes this
            // harmless if stopDiscovery has already run.
            switch (msg.what) {
                case IDE_BTS_MSG_UNREGISTER_CLIENT:
                    L.i("handleMessage IDE_BTS_MSG_UNREGISTER_CLIENT");
                    stopDiscovery();
                    break;
                case IDE_BTS_MSG_GET_ADDRESS:
                    L.i("handleMessage IDE_BTS_MSG_GET_ADDRESS");
                    try {
                        String btAddress = msg.getData().getString("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.bluetooth_mac_address");
                        // A malformed address is skipped. Any exception, including one from a
                        // missing default adapter, is logged and the message is dropped.
                        if (BluetoothAdapter.checkBluetoothAddress(btAddress)) {
                            mTimexDevice = BTAdapter.getDefaultAdapter().getRemoteDevice(btAddress);
                            onTimexDiscovered(DEVICE_NAME, mTimexDevice);
                        }
                    } catch (Exception e) {
                        L.e("handleMessage Exception", e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
