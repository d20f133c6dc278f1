/*
 * Base for a single GATT operation on one BTLECharacteristic, with a CommandType that subclasses
 * supply. It keeps a per-command execution count and last execution time, guarded by a lock on the
 * stats object. recordExecution updates them, and getCount and getElapsedMillis read them.
 * Equality and hash code depend only on the concrete class and the characteristic.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

abstract class BTLECommand {

    @NonNull
    private final BTLECharacteristic characteristic;

    private static class CommandStats {
        int count;

        long lastTimestamp;

        public CommandStats() {
            this.count = 0;
        }
    }

    @NonNull
    private final CommandStats stats;

    public BTLECommand(@NonNull BTLECharacteristic characteristic) {
        this.stats = new CommandStats();
        this.characteristic = characteristic;
    }

    /**
     * Two commands of the same class on equal characteristics are equal even if their other data
     * differ, for example two writes with different payloads to one UUID.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BTLECommand other = (BTLECommand) obj;
        if (this.characteristic == null) {
            if (other.characteristic != null)
                return false;
        } else if (!this.characteristic.equals(other.characteristic))
            return false;
        return true;
    }

    @NonNull
    public BTLECharacteristic getCharacteristic() {
        return characteristic;
    }

    @NonNull
    public abstract CommandType getCommandType();

    @NonNull
    public BluetoothGattCharacteristic getRawCharacteristic() {
        return characteristic.getRawCharacteristic();
    }

    public int getCount() {
        synchronized (stats) {
            return stats.count;
        }
    }

    /**
     * Before the first recordExecution, lastTimestamp is 0, so this returns the full current epoch
     * time in milliseconds, a very large value.
     */
    public long getElapsedMillis() {
        synchronized (stats) {
            return System.currentTimeMillis() - stats.lastTimestamp;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.characteristic == null) ? 0 : this.characteristic.hashCode());
        return result;
    }

    /**
     * Call once per execution. It sets the timestamp and increments the count under the same lock
     * the readers take, so no reader sees one updated without the other.
     */
    public void recordExecution() {
        synchronized (stats) {
            stats.lastTimestamp = System.currentTimeMillis();
            stats.count++;
        }
    }

    public static enum CommandType {
        READ,
        SET_INDIC,
        SET_NOTIF,
        WRITE,
    }
}
