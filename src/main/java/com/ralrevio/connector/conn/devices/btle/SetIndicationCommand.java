/*
 * Command that writes the indication setting to a characteristic's descriptor.
 * GattCommandQueue.sendIndication combines getValue with the descriptor's current value through
 * WFUtility.mergeByteArray before writing it.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;

class SetIndicationCommand extends BTLEDescriptorCommand {

    private final byte[] value;
    
    private final String description;
    
    public SetIndicationCommand(BTLECharacteristic characteristic, BTLEDescriptor descriptor, boolean bOn) {
        super(characteristic, descriptor);
        
        // Turning off uses the platform's DISABLE_NOTIFICATION_VALUE, the same value a
        // notification command uses to turn off.
        if (bOn)
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        else
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        
        description = "BTLECommandSetIndic [" + characteristic + " " + bOn + "]";
    }

    /**
     * Comparing the value as well makes on and off commands for the same descriptor unequal, so
     * queueing one does not replace the other while it waits.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        SetIndicationCommand other = (SetIndicationCommand) obj;
        if (!Arrays.equals(value, other.value))
            return false;
        return true;
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.SET_INDIC;
    }

    /**
     * Returns the platform constant array itself.
     */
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
