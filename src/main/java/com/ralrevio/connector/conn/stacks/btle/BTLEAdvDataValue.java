package com.ralrevio.connector.conn.stacks.btle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A typed value decoded from the BTLE advertising data.
 */
public class BTLEAdvDataValue {

    /**
     * Each constant's doc names the Java type held in the value. Callers cast getValue
     * accordingly.
     */
    public enum Type {

        /**
         * Type of fitness equipment, as advertised by FITNESS_EQUIP.
         * <br><b>value type = byte</b>
         */
        FITNESS_EQUIP_TYPE,

        /**
         * True if the device advertises QR code compatibility.. false otherwise.
         *  <br><b>value type = boolean</b>
         */
        FITNESS_EQUIP_QR_CODE_COMPATIBLE,

        /**
         * Solicited status flag; null if the accessory does not report it.
         *  <br><b>value type = boolean</b>
         */
        FITNESS_EQUIP_SOLICITED_ADVERTISE,
    }

    @NonNull
    private final Type type;

    /**
     * Null is allowed, for example when the solicited status is not reported.
     */
    @Nullable
    private final Object value;

    /**
     * The value is not checked against the type's documented value type.
     */
    public BTLEAdvDataValue(@NonNull Type type, @Nullable Object value) {
        this.type = type;
        this.value = value;
    }

    @NonNull
    public Type getType() {
        return type;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BTLEAdvDataValue [" + type + " " + value + ']';
    }

}
