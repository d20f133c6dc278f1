/*
 * Declares a capability for device text fields keyed by Type, with a send method to request one
 * Type, a Listener callback carrying the Type and its text, and a getter by Type.
 */
package com.ralrevio.connector.capabilities;

public interface DeviceInfo extends Capability {
	
	public interface Listener {
		
		void onDeviceInfo(Type type, String info);
		
	}
	
	public enum Type {
		
		FIRMWARE_REVISION,
		
		HARDWARE_REVISION,
		
		MANUFACTURER_NAME,
		
		MODEL_NUMBER,
		
		SOFTWARE_REVISION,
		
		SYSTEM_ID,
		
		DEVICE_NAME,
		
		SERIAL_NUMBER
		
	}
	
	void addListener(Listener listener);
	
	void removeListener(Listener listener);
	
	boolean sendReadDeviceInfo(Type type);

	String getDeviceInfo(Type type);
	
}
