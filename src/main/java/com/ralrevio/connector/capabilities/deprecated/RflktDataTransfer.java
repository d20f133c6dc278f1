package com.ralrevio.connector.capabilities.deprecated;

import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.connector.capabilities.Capability;

/**
 * Capability for pushing a display configuration to the device and driving live value updates.
 */
@Deprecated
public interface RflktDataTransfer extends Capability {

	/**
	 * The result status of loading a new display configuration.
	 */
	public enum LoadConfigResult {
		SUCCESS, 
		HASH_FAILED,
		DEVICE_ERROR,
		LOAD_ALREADY_IN_PROGRESS;
		
		/**
		 * Only SUCCESS counts as success; every other value is a failure reason.
		 */
		public boolean success() {
			return this == SUCCESS;
		}
	}

	public static interface Listener {

		/**
		 * Called as the progress of a configuration load changes.
		 */
		public void onLoadProgressChanged(int percent);

		/**
		 * Called when a configuration load completes.
		 */
		public void onLoadComplete();
		
		/**
		 * Called when a configuration load fails.
		 */
		public void onLoadFailed(LoadConfigResult loadConfigResult);
	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);
	
	/**
	 * Loads a new configuration onto the device.
	 */
	public LoadConfigResult loadConfig(DisplayConfiguration config);
	
	public DisplayConfiguration getDisplayConfiguration();

	/**
	 * Starts the real time display updates.
	 */
	public void beginUpdates(boolean enabled);

	/**
	 * Stops the real time display updates.
	 */
	public void endUpdates();

	/**
	 * Sets a value on the display.
	 */
	public boolean setValue(String displayId, String valueStr);

	/**
	 * Returns true while a configuration load is in progress.
	 */
	public boolean isLoading();
}
