/*
 * Describes one queued GATT operation: the target characteristic, an optional descriptor, the kind
 * of command and optional bytes to write. Identity fields and construction time are fixed. Retry
 * count and send time live in a QueueState object that each accessor locks, so they can be updated
 * and read from different threads. equals and hashCode cover only what the command does, not its
 * timing, retries or tag.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;

public class BTLECommandQueueElement {

	public static enum CommandType {
		DESCRIPTOR_SET_NOTIFICATION,
		DESCRIPTOR_SET_INDICATION,
		DESCRIPTOR_SET_NOTIFICATION_AND_INDICATION,
		CHARACTERISTIC_CMD_READ,
		CHARACTERISTIC_CMD_WRITE,
	}
	


	private final BTLECharacteristic characteristic;
	private final BTLEDescriptor descriptor;
	private final CommandType commandType;
	private final long constructTime;
	private final byte[] value;
	private final String tag;

	/**
	 * retryCount starts at 0 and sendTime at 0, so getTimeSinceSend called before setSendTime
	 * returns the full current epoch milliseconds.
	 */
	private static class QueueState{
		int retryCount;
		long sendTime;
		
		QueueState(){
			retryCount = 0;
		}
	}
	
	private final QueueState state = new QueueState();
	
	public BTLECommandQueueElement(BTLECharacteristic characteristic, BTLEDescriptor descriptor, CommandType commandType) {
		// The short form has no value and an empty tag, which is stored as "[]".
		this(characteristic,descriptor,commandType, null, "");
	}
	
	public BTLECommandQueueElement(BTLECharacteristic characteristic, BTLEDescriptor descriptor, CommandType commandType, byte[] value, String tag) {
		if (characteristic == null) {
			throw new IllegalArgumentException("characteristic cannot be null");
		}

		this.characteristic = characteristic;
		this.descriptor = descriptor;
		this.commandType = commandType;
		// The array is stored and returned without copying. It must not be changed afterwards,
		// because equals and hashCode read its contents.
		this.value = value;
		this.constructTime = System.currentTimeMillis();
		this.tag = "[" + tag + "]";
	}
	
	public long getConstructTime(){
		return constructTime;
	}
	
	public long getTimeSinceConstruct(){
		return System.currentTimeMillis() - constructTime;
	}

	public BTLECharacteristic getCharacteristic(){
		return characteristic;
	}

	public BTLEDescriptor getDescriptor(){
		return descriptor;
	}

	public CommandType getCommandType(){
		return commandType;
	}
	
	public int getRetryCount(){
		synchronized (state) {
			return state.retryCount;
		}
	}
	
	public void setRetryCount(int count){
		synchronized (state) {
			state.retryCount = count;
		}
	}

	public long getTimeSinceSend(){
		synchronized (state) {
			// The difference uses the wall clock, so it can go negative if the system time is set
			// back.
			return (System.currentTimeMillis() - state.sendTime);
		}
	}
	
	public void setSendTime(long sendTime){
		synchronized (state) {
			state.sendTime = sendTime;
		}
	}
	
	public byte[] getValue(){
		return value;
	}

	public BluetoothGattCharacteristic getRawCharacteristic(){
		return characteristic.getRawCharacteristic();
	}

	@Override 
	public String toString() {
		return "BTLECommandQueueElement [" + characteristic.getType() + ", " + (descriptor != null ? descriptor.getType() : "null") + ", " + commandType + "]";
	}
	
	public String getTag(){
		return tag;
	}

	public BluetoothGattDescriptor getRawDescriptor(){
		if (descriptor != null) {
			return descriptor.getRawDescriptor();
		}
		
		return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((characteristic == null) ? 0 : characteristic.hashCode());
		result = prime * result + ((commandType == null) ? 0 : commandType.hashCode());
		result = prime * result + ((descriptor == null) ? 0 : descriptor.hashCode());
		// Arrays.hashCode hashes the array contents and gives 0 for a null value, matching
		// Arrays.equals in equals.
		result = prime * result + Arrays.hashCode(value);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BTLECommandQueueElement other = (BTLECommandQueueElement) obj;
		if (characteristic == null) {
			if (other.characteristic != null)
				return false;
		} else if (!characteristic.equals(other.characteristic))
			return false;
		if (commandType != other.commandType)
			return false;
		if (descriptor == null) {
			if (other.descriptor != null)
				return false;
		} else if (!descriptor.equals(other.descriptor))
			return false;
		if (!Arrays.equals(value, other.value))
			return false;
		return true;
	}
	
}
