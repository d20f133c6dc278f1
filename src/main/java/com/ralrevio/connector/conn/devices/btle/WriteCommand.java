/*
 * Command that writes a byte payload to one characteristic, tagged with the packet type it
 * carries; GattCommandQueue uses the type for hasPendingWrite and for per-type write timing.
 */
package com.ralrevio.connector.conn.devices.btle;

import com.ralrevio.connector.packets.Packet;

class WriteCommand extends BTLECommand {
    
    private final byte[] value;
    private final Packet.Type type;
    
    private final String description;
    
    public WriteCommand(BTLECharacteristic characteristic, byte[] value, Packet.Type type) {
        super(characteristic);
        
        // The array is kept by reference, so changes the caller makes before sending alter what is
        // written.
        this.value = value;
        this.type = type;
        
        description = "BTLECommandWrite [" + characteristic + " " + type + "]";
    }

    /**
     * Equality adds only the packet type to the base check and ignores the payload. When the base
     * check also matches, a new payload of the same type replaces the older waiting one in
     * GattCommandQueue.queueCommand. hashCode mixes in the same field.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        WriteCommand other = (WriteCommand) obj;
        if (type != other.type)
            return false;
        return true;
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.WRITE;
    }

    public Packet.Type getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }
    
    @Override
    public String toString() {
        return description;
    }
}
