package com.ralrevio.connector.packets;

import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDescriptor;

/**
 * CPMM = BTLE Cycling Power Measurement Packet
 */
public abstract class CPMM_Packet extends Packet implements CrankRevsPacket, WheelRevsPacket {
	
	/**
	 * Accumulated torque is uint16 in 1/32 Nm, so it wraps after 65535. Compare successive values
	 * against this to detect rollover.
	 */
	public static final int ROLLOVER_ACCUMULATED_TORQUE = 65535;

	public CPMM_Packet(Type type) {
		super(type);
	}

	public CPMM_Packet(Type type, long msSinceReference) {
		super(type, msSinceReference);
	}
	
	abstract public int getInstantaneousPowerWatts();
	
	//=====================================================================================================================

	abstract public boolean hasPedalPowerBalance();
	
	abstract public boolean isPowerBalanceKnownLeft();

	abstract public float getPedalPowerBalancePercent();

	//=====================================================================================================================
	
	/**
	 * @return {@code true} if accumulated torque present - Standard and Wahoo packets provide accumulated torque
	 */
	abstract public boolean hasAccumulatedTorque();

	abstract public int getAccumulatedTorque_1_32Nm();

	abstract public BikeTorque.TorqueSource getAccumulatedTorqueSource();
	
	//=====================================================================================================================
	
	/**
	 * Creates a standard packet if the characteristic has a user description descriptor, else a Wahoo packet.
	 */
	public static CPMM_Packet create(BTLECharacteristic btleCharacteristic) {
        byte[] data = btleCharacteristic.getValue();
        
        // The presence of this descriptor is the only test that tells the two formats apart. Their
        // flag layouts differ, so a wrong choice misreads every field after the flags.
        if (btleCharacteristic.containsDescriptor(BTLEDescriptor.Type.CHARACTERISTIC_USER_DESCRIPTION)) {
            return new CPMMS_Packet(data);
        } else {
            return new CPMMW_Packet(data);
        }
    }
	
}
