/*
 * Adapts Android's BluetoothGattCallback. Each framework callback is final and ignores calls with
 * a null gatt or a null characteristic, descriptor or UUID. It captures the values it needs and
 * posts a Runnable to its own HandlerThreadPoster, which runs the matching abstract method on that
 * thread. Characteristic values are copied before posting, so the delivered bytes do not change
 * with the characteristic's buffer. A successful connect is held back by
 * getBtleConnectionEventDelayMs and dropped if another connection event comes in meanwhile, and
 * onMtuChanged also updates the size returned by getMaxPacketSize.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.HandlerThreadPoster;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

abstract class BTLEGattCallback extends BluetoothGattCallback {

    @NonNull
    private static final Logger logger = new Logger("BTLEGattCallback");

    @NonNull
    private final HandlerThreadPoster mHandlerThread;

    /**
     * Starts at 20, the smallest size onMtuChanged accepts; atomic because it is written in
     * onMtuChanged and may be read through getMaxPacketSize from other threads.
     */
    @NonNull
    private final AtomicInteger mMaxPacketSize = new AtomicInteger(20);

    /**
     * Counts connection state events, so a delayed CONNECTED can tell whether a newer event
     * arrived while it was waiting.
     */
    @NonNull
    private final AtomicInteger mConnectionEventCount = new AtomicInteger(0);

    public int getMaxPacketSize() {
        return mMaxPacketSize.get();
    }

    /**
     * The thread starts here, so every instance runs its own thread until stop() is called.
     */
    public BTLEGattCallback() {
        mHandlerThread = new HandlerThreadPoster("BTLEGattCallback");
        mHandlerThread.start();
    }

    @Override
    public final void onCharacteristicChanged(final BluetoothGatt gatt,
            final BluetoothGattCharacteristic ch) {
        if (gatt == null)
            return;

        if (ch == null)
            return;
        final UUID charUuid = ch.getUuid();
        if (charUuid == null)
            return;

        final byte[] data = ch.getValue();
        // A null value becomes an empty array, so onCharChanged always gets a non-null array.
        final byte[] copy = data != null ? Arrays.copyOf(data, data.length) : new byte[0];

        final Runnable charChangedRunnable = new Runnable() {
            @Override
            public void run() {
                onCharChanged(charUuid, copy);
            }
        };
        // Posting moves onCharChanged off the framework's callback thread onto this instance's
        // thread.
        mHandlerThread.post(charChangedRunnable);
    }

    protected abstract void onCharChanged(@NonNull UUID uuid, @NonNull byte[] valueCopy);

    @Override
    public final void onCharacteristicRead(final BluetoothGatt gatt,
            final BluetoothGattCharacteristic ch, final int status) {
        if (gatt == null)
            return;
        if (ch == null)
            return;
        final UUID charUuid = ch.getUuid();
        if (charUuid == null)
            return;

        final byte[] data = ch.getValue();
        final byte[] copy = data != null ? Arrays.copyOf(data, data.length) : new byte[0];

        final Runnable charReadRunnable = new Runnable() {
            @Override
            public void run() {
                onCharRead(charUuid, status, copy);
            }
        };
        mHandlerThread.post(charReadRunnable);
    }

    protected abstract void onCharRead(@NonNull UUID uuid, int status, @NonNull byte[] valueCopy);

    @Override
    public final void onCharacteristicWrite(final BluetoothGatt gatt,
            final BluetoothGattCharacteristic ch, final int status) {
        if (gatt == null)
            return;
        if (ch == null)
            return;
        final UUID charUuid = ch.getUuid();
        if (charUuid == null)
            return;

        // No value is copied for writes; only the UUID and status are passed on.
        final Runnable charWriteRunnable = new Runnable() {
            @Override
            public void run() {
                onCharWrite(charUuid, status);
            }
        };
        mHandlerThread.post(charWriteRunnable);
    }

    protected abstract void onCharWrite(@NonNull UUID uuid, int status);

    @Override
    public final void onConnectionStateChange(final BluetoothGatt gatt, final int status,
            final int newState) {
        if (gatt == null)
            return;

        // Incremented for every connection event, failures and disconnects included, before
        // deciding whether to delay it.
        final int eventCount = mConnectionEventCount.incrementAndGet();

        // Only a successful CONNECTED is delayed. A failure or disconnect is posted at once, and
        // a delayed CONNECTED is dropped if any newer connection state event arrived during the
        // delay.
        if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothAdapter.STATE_CONNECTED)) {
            // A successful connection is reported only after the configured delay
            int delayConnectionEventMs = getBtleConnectionEventDelayMs();

            logger.i("onConnectionStateChange CONNECTED SUCCESS delaying", delayConnectionEventMs, "ms");
            final Runnable onConnectionStateChanged = new Runnable() {
                @Override
                public void run() {
                    // Example: a successful CONNECTED is event 5 and waits; a DISCONNECTED arrives
                    // as event 6 and is posted at once; when the delayed runnable runs the count
                    // is 6, not 5, so the connect is not reported.
                    if (eventCount != mConnectionEventCount.get())
                        return;
                    onConnectionStateChanged(status, newState);
                }
            };
            mHandlerThread.postDelayed(onConnectionStateChanged, delayConnectionEventMs);

        } else {
            final Runnable onConnectionStateChanged = new Runnable() {
                @Override
                public void run() {
                    onConnectionStateChanged(status, newState);
                }
            };
            // Failures and disconnects skip both the delay and the count check, so they are not
            // filtered by later events.
            mHandlerThread.post(onConnectionStateChanged);
        }
    }

    protected abstract void onConnectionStateChanged(int status, int newState);

    protected abstract int getBtleConnectionEventDelayMs();

    @Override
    public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
            final int status) {
        if (gatt == null)
            return;

        if (descriptor == null)
            return;
        // The descriptor callback carries the parent characteristic's UUID as well, and is dropped
        // when either UUID is missing.
        final BluetoothGattCharacteristic ch = descriptor.getCharacteristic();
        if (ch == null)
            return;
        final UUID charUuid = ch.getUuid();
        if (charUuid == null)
            return;

        final UUID descUuid = descriptor.getUuid();
        if (descUuid == null)
            return;

        final Runnable descripWriteRunnable = new Runnable() {
            @Override
            public void run() {
                onDescripWrite(charUuid, descUuid, status);
            }
        };
        mHandlerThread.post(descripWriteRunnable);
    }

    protected abstract void onDescripWrite(@NonNull UUID characteristic, @NonNull UUID descriptor,
            int status);

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (gatt == null)
            return;

        // ATT header takes 3 bytes of the MTU
        final int maxPacketSize = mtu - 3;
        // Example: mtu 23 gives 20 and is accepted, mtu 247 gives 244, and mtu 22 gives 19 and is
        // rejected, leaving the size unchanged and posting no callback. The status is not checked,
        // so a size within range is stored whatever the status says.
        if (maxPacketSize < 20) {
            logger.e("onMtuChanged too small mtu=" + mtu, "maxPacketSize=" + maxPacketSize);
            return;
        }
        // Stored before posting, so getMaxPacketSize already returns the new size when
        // onMaxPacketSizeChanged runs.
        mMaxPacketSize.set(maxPacketSize);

        final Runnable onMaxPacketSizeChanged = new Runnable() {
            @Override
            public void run() {
                onMaxPacketSizeChanged(maxPacketSize, status);
            }
        };
        mHandlerThread.post(onMaxPacketSizeChanged);
    }

    protected abstract void onMaxPacketSizeChanged(int maxPacketSize, int status);

    @Override
    public final void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
        if (gatt == null)
            return;

        final Runnable rssiReadRunnable = new Runnable() {
            @Override
            public void run() {
                onRssiRead(rssi, status);
            }
        };
        mHandlerThread.post(rssiReadRunnable);
    }

    protected abstract void onRssiRead(int rssi, int status);

    @Override
    public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        if (gatt == null)
            return;

        final Runnable servDiscoRunnable = new Runnable() {
            @Override
            public void run() {
                onServDiscovered(status);
            }
        };
        mHandlerThread.post(servDiscoRunnable);
    }

    protected abstract void onServDiscovered(int status);

    /**
     * Stops the thread started in the constructor; this class has no way to start it again.
     */
    public void stop() {
        mHandlerThread.stop();
    }

}
