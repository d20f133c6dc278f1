/*
 * Command that asks the GATT to read one characteristic; it adds no fields, so its queue equality
 * is whatever BTLECommand defines.
 */
package com.ralrevio.connector.conn.devices.btle;

class ReadCommand extends BTLECommand {
    
    private final String description;

    public ReadCommand(BTLECharacteristic characteristic) {
        super(characteristic);
        
        description = "BTLECommandRead [" + characteristic + "]";
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.READ;
    }
    
    @Override
    public String toString() {
        return description;
    }

}
