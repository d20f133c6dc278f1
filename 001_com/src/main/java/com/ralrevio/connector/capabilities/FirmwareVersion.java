package com.ralrevio.connector.capabilities;

/**
 * Does not extend Capability, unlike most interfaces in this package.
 */
public interface FirmwareVersion {
	
	public interface Listener {
		
		void onFirmwareVersion(String fv);
		
		/**
		 * Fires when the firmware (FW) in the device does not match the recommended FW.
		 * @param currentFw
		 * @param recommendedFw
		 */
		void onFirmwareUpgradeRequired(String currentFw, String recommendedFw);
	}
	
	String getFirmwareVersion();
	
	String getRecommendedFirmwareVersion();
	
	String getFirmwareDescription(String fw);
	
	boolean isFirmwareUpgradeRequired();
	
	void addListener(Listener listener);
	
	void removeListener(Listener listener);

}
