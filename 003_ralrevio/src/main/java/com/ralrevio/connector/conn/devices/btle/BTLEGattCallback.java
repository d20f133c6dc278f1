/*
 * Receives BluetoothGattCallback events and discards any with a null gatt or a missing
 * characteristic or descriptor UUID. Each remaining event goes to a handler thread owned by the
 * instance, where it becomes a call to one of the abstract hooks with plain UUIDs, status codes
 * and copied byte arrays. Successful connects are held back by a delay that the subclass supplies,
 * and a shared counter lets any later connection event cancel them. MTU changes update an atomic
 * packet size that getMaxPacketSize reads. The thread is started in the constructor, and stop is
 * the matching call to end it.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.HandlerThreadPoster;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

abstract class BTLEGattCallback extends BluetoothGattCallback {

	@NonNull 
	private static final Logger L = new Logger("BTLEGattCallback");

	@NonNull 
	private final HandlerThreadPoster mHandlerThread;
	
	/**
	 * Starts at 20, the payload left by the 23-byte default ATT MTU; onMtuChanged only sets values
	 * of 20 or more.
	 */
	@NonNull 
	private final AtomicInteger mMaxPacketSize = new AtomicInteger(20);

	/**
	 * Counts connection state events, so a delayed connect can tell whether a newer event arrived
	 * while it was waiting.
	 */
	@NonNull 
	private final AtomicInteger mConnectionEventCount = new AtomicInteger(0);

	public BTLEGattCallback() {
		// Each instance starts its own handler thread here, so every callback object needs its own
		// stop call.
		mHandlerThread = new HandlerThreadPoster("BTLEGattCallback").start();
	}

	/**********************************************************************************************
	 * 
	 *                             OVERRIDES
	 *                             
	 *********************************************************************************************/

	@Override
	public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic ch) {
		if (gatt == null)
			return;
		
		if (ch == null)
			return;
		
		final UUID charUuid = ch.getUuid();
		if (charUuid == null)
			return;
		
		byte[] data = ch.getValue();
		
		// A null value becomes an empty array so the hook's @NonNull byte[] argument holds.
		if (data == null) {
		    data = new byte[0];
        }
				
	    // The runnable keeps its own copy, so later changes to the characteristic's value cannot
	    // alter what onCharChanged receives on the handler thread.
	    final byte[] copy = Arrays.copyOf(data, data.length);
	    
		mHandlerThread.post(new Runnable() {
			@Override
			public void run() {
				onCharChanged(charUuid, copy);
			}
		});
	}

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
		
		byte[] data = ch.getValue();
		
		if (data == null) {
		    data = new byte[0];
        }
		
		// Same snapshot as in onCharacteristicChanged; status is passed through unchanged, so a
		// failed read still reaches onCharRead with whatever bytes the characteristic held.
		final byte[] copy = Arrays.copyOf(data, data.length);
		
		mHandlerThread.post(new Runnable() {
			@Override
			public void run() {
				onCharRead(charUuid, status, copy);
			}
		});
	}

	@Override
	public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic ch, final int status) {
		if (gatt == null)
			return;
		
		if (ch == null)
			return;
		
		final UUID charUuid = ch.getUuid();
		if (charUuid == null)
			return;

		mHandlerThread.post(new Runnable() {
			@Override
			public void run() {
				onCharWrite(charUuid, status);
			}
		});
	}

	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
		if (gatt == null)
			return;
			
		// Every connection event bumps the counter, including failures and disconnects, which is
		// what lets them cancel a pending connect.
		final int eventCount = mConnectionEventCount.incrementAndGet();

		// Only a successful connect is delayed. Failures and disconnects are posted at once, and a
		// delayed connect is dropped if a newer connection state event arrived during the delay.
		if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) { 
			final int delayConnectionEventMs = getBtleConnectionEventDelayMs();
			
			L.i("onConnectionStateChange CONNECTED SUCCESS delaying", delayConnectionEventMs, "ms");
			mHandlerThread.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Example: a connect arrives as event 3 with a 500 ms delay, then a disconnect
					// arrives 200 ms later as event 4. The disconnect is posted at once, and when
					// this runnable runs it sees 3 != 4 and drops the stale connect.
					if (eventCount != mConnectionEventCount.get())
						return;
					onConnectionStateChanged(status, newState);
				}
			}, delayConnectionEventMs); 
			return;
		}
		
		mHandlerThread.post(new Runnable() {
			@Override
			public void run() {
				onConnectionStateChanged(status, newState);
			}
		}); 
	}

	@Override
	public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
		if (gatt == null)
			return;
		
		if (descriptor == null)
			return;
		
		// The descriptor's characteristic is needed because onDescripWrite is keyed by both UUIDs;
		// a descriptor with no characteristic is dropped.
		final BluetoothGattCharacteristic ch = descriptor.getCharacteristic();
		if (ch == null)
			return;
		
		final UUID charUuid = ch.getUuid();
		if (charUuid == null)
			return;
		
		final UUID descUuid = descriptor.getUuid();
		if (descUuid == null)
			return;
		
		mHandlerThread.post(new Runnable() {
			@Override
			public void run() {
				onDescripWrite(charUuid, descUuid, status);
			}
		});
	}
	
	/**
	 * Max packet size is the MTU less the 3 byte ATT header.
	 */
	@Override
	public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		if (gatt == null)
			return;

		// Example: mtu 23 gives 20, which is kept; mtu 22 gives 19 and is rejected, leaving the
		// size as it was; mtu 247 gives 244.
		final int maxPacketSize = mtu - 3;
		if (maxPacketSize < 20) {
		    L.e("onMtuChanged too small mtu=" + mtu, "maxPacketSize=" + maxPacketSize);
		    return;
        }
		
		// Stored before posting, so getMaxPacketSize already returns the new size when the hook
		// runs.
		mMaxPacketSize.set(maxPacketSize);
		
		mHandlerThread.post(new Runnable() {
			@Override
			public void run() {
				onMaxPacketSizeChanged(maxPacketSize, status);
			}
		});
	}
	
	@Override
	public final void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
		if (gatt == null)
			return;
		
		mHandlerThread.post(new Runnable() {
			@Override
			public void run() {
				onRssiRead(rssi, status);
			}
		});
	}
	
	@Override
	public final void onServicesDiscovered(BluetoothGatt gatt, final int status) {
		if (gatt == null)
			return;
		
		mHandlerThread.post(new Runnable() {
			@Override
			public void run() {
				onServDiscovered(status);
			}
		});
	}
	
	/**
	 * Read through the atomic, so any thread may call it; returns 20 until an MTU change is
	 * accepted.
	 */
	public int getMaxPacketSize() {
	    return mMaxPacketSize.get();
    }
	
	/**
	 * Stops the handler thread.
	 */
	public void stop() {
		mHandlerThread.stop();
	}

	/**********************************************************************************************
	 * 
	 *                             ABSTRACTS
	 *                             
	 *********************************************************************************************/
	
	/**
	 * Called from onConnectionStateChange. 
	 * <p>Redirected to the BTLE HandlerThread looper.
	 */
	abstract protected void onConnectionStateChanged(final int status, final int newState); 
	
	/**
	 * Milliseconds a successful connect waits on the handler thread before reaching
	 * onConnectionStateChanged; read afresh for each connect.
	 */
	abstract protected int getBtleConnectionEventDelayMs();
	
	abstract protected void onCharChanged(@NonNull UUID charUuid, @NonNull byte[] charVal);

	abstract protected void onCharWrite(@NonNull UUID charUuid, int status);

	abstract protected void onCharRead(@NonNull UUID charUuid, int status, @NonNull byte[] charVal);
	
	abstract protected void onDescripWrite(@NonNull UUID charUuid, @NonNull UUID descUuid, int status);
	
	abstract protected void onServDiscovered(int status);
	
	abstract protected void onRssiRead(int rssi, int status);

	abstract protected void onMaxPacketSizeChanged(int maxPacketSize, int status); 
	
}
