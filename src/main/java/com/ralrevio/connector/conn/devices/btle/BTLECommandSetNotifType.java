/*
 * Three choices for a set-notification command, with isEnabled giving the on/off flag.
 */
package com.ralrevio.connector.conn.devices.btle;

/**
 * What a set-notification command writes to a characteristic's client characteristic
 * configuration descriptor.
 */
public enum BTLECommandSetNotifType {

    /** Enable notifications. */
    NOTIF,

    /** Enable indications. */
    INDIC,

    /** Disable notifications and indications. */
    DISABLE;

    /**
     * @return true for NOTIF and INDIC, the value given to setCharacteristicNotification.
     */
    public boolean isEnabled() {
        // INDIC counts as enabled too; notifications and indications differ only in what is
        // written to the descriptor.
        return this != DISABLE;
    }
}
