/*
 * Command that sets a characteristic's notification state. GattCommandQueue.sendNotification
 * writes getValue to the descriptor, then derives on or off from its first two bytes for
 * setCharacteristicNotification.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;

class SetNotificationCommand extends BTLEDescriptorCommand {

    private final byte[] value;
    
    private final String description;
    
    public SetNotificationCommand(BTLECharacteristic characteristic, BTLEDescriptor descriptor, boolean bOn) {
        super(characteristic, descriptor);
        
        // sendNotification reads ENABLE_NOTIFICATION_VALUE as on because its first byte is
        // positive, and reads the disable value as off.
        if (bOn)
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        else
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        
        description = "BTLECommandSetNotif [" + characteristic + " " + bOn + "]";
    }

    /**
     * The value is part of equality, so an on command does not replace a waiting off command,
     * while a repeat of the same setting does replace the waiting copy in
     * GattCommandQueue.queueCommand.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        SetNotificationCommand other = (SetNotificationCommand) obj;
        if (!Arrays.equals(value, other.value))
            return false;
        return true;
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.SET_NOTIF;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Arrays.hashCode(value);
        return result;
    }
    
    @Override
    public String toString() {
        return description;
    }
}
