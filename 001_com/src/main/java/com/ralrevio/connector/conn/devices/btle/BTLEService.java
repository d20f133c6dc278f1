/*
 * Maps a discovered Android GATT service onto a known service kind using its 16-bit short UUID,
 * and wraps it together with the characteristics it supports. create() parses the short code out
 * of the service UUID and looks it up in Type's code table. It returns null for any code that is
 * not listed, so callers only ever hold services of a known Type. The constructor then converts
 * each raw characteristic through BTLECharacteristic.create and keeps the non-null ones in a
 * read-only collection.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

public class BTLEService {
    
    public static enum Type2 {
        
        ;
    }
    
    // codes are the 16-bit short service UUIDs
    public static enum Type {
        
        GENERAL(0x1800),
        GENERIC(0x1801),
        
        DEVICE(0x180A),
        BATTERY(0x180F),         
        HEARTRATE(0x180D),       
        LINK_LOSS(0x1803),       
        TX_POWER(0x1804),
        THERMOMETER(0x1809),
        BLOOD_PRESSURE(0x1810),

        BLOOD_GLUCOSE(0x1808),
        CYC_SPEED_CADENCE(0x1816), 
        CYC_POWER_METER(0x1818),
        RUN_SPEED_CADENCE(0x1814),
        
        FIRMWARE(0xee01),        
        DISPLAY(0xee02),         
        DATA_TRANSFER(0xee03),   
        
        SCALE(0x1901),
        IMMEDIATE_ALERT(0x1802),
        
        NORDIC_DFU(0x1530),
        
        ;
        
        private final int code;
        
        private Type(int code) {
            this.code = code;
        }
        
        public int getCode() {
            return code;
        }
        
        /**
         * Filled by the static block below. That block must stay after this declaration, because
         * static initializers run in textual order and the block would otherwise call put on a
         * field that is still null. fromCode returns null for any code not in the table.
         */
        private final static SparseArray<Type> codeLookup = new SparseArray<BTLEService.Type>();
        
        public static Type fromCode(int code) {
            return codeLookup.get(code);
        }
        
        static {                
            for (Type type : values()){
                codeLookup.put(type.getCode(), type);
            }
        }

    }
    
    /**
     * Returns null both when the short code has no Type and when parsing fails, so every caller
     * has to null-check the result.
     */
    public static BTLEService create(BluetoothGattService btService) {
        try {
            // the short UUID is held in characters 4-8 of the full UUID string
            final String uuidStr = btService.getUuid().toString().substring(4,8);
            // Example: for the UUID 0000180d-0000-1000-8000-00805f9b34fb the substring is "180d",
            // which parses as hex to 0x180D and maps to HEARTRATE. A substring that is not hex
            // throws NumberFormatException, which is caught below, so create returns null.
            final int uhash = Integer.parseInt(uuidStr, 16);
            final Type type = Type.fromCode(uhash);
            if (type == null) {
                return null;
            }
            return new BTLEService(btService, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }

    
    private final Logger log;
    
    private final BluetoothGattService service;
    
    private final Type type;
    
    private final Collection<BTLECharacteristic> characteristics;

    private BTLEService(BluetoothGattService service, Type type) {
        this.service = service;
        this.type = type;
        this.log = new Logger("BTLEService " + type);
        this.log.d("alloc-construct");
        
        final Collection<BTLECharacteristic> tmp = new ArrayList<BTLECharacteristic>();
        
        for (BluetoothGattCharacteristic btchar : service.getCharacteristics()) {
            
            final BTLECharacteristic c = BTLECharacteristic.create(btchar);
            
            // Characteristics that BTLECharacteristic.create rejects are logged and left out, so
            // getCharacteristics is empty when none of a service's characteristics are supported.
            if (c != null) {
                tmp.add(c);
            } else {
                this.log.w("Unsupported characteristic " + btchar.getUuid());
            }
        }
        
        characteristics = Collections.unmodifiableCollection(tmp);
    }
    
    public Collection<BTLECharacteristic> getCharacteristics() {
        return characteristics;
    }

    public Type getType() {
        return type;
    }
    
    public UUID getUuid() {
        return service.getUuid();
    }
    
    public BluetoothGattService getService() {
        return service;
    }

    @Override
    public String toString() {
        return type.toString();
    }
    
}
