package com.ralrevio.connector.util;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.ant.ANTChecker;
import com.ralrevio.connector.util.btle.BTLEChecker;

/**
 * Used to determine what wireless capabilities the device running this code supports.
 */
public class WirelessChecker {
	private static final String LOG_TAG = "WirelessChecker";
	private static final Logger L = new Logger(LOG_TAG);

	public enum WirelessStatus {
		/**
		 * Fully usable, everything needed for this SDK's services are usable
		 */
		USABLE,
		/**
		 * Everything available, but bluetooth is not enabled
		 */
		NOT_ENABLED,
		/**
		 * ANT is present, but required ANT services are missing
		 */
		MISSING_SERVICES,
		/**
		 * No ANT or BTLE
		 */
		NOT_SUPPORTED;
	}
	
	/**
	 * BTLE takes priority. Enabled BTLE returns USABLE at once without checking ANT.
	 */
	public static WirelessStatus checkStatus(final Context context) {
		WirelessStatus bestStatus = WirelessStatus.NOT_SUPPORTED;
		try {
			// Check BTLE first
			switch (BTLEChecker.checkStatus(context)) {
			case BTLE_NOT_ENABLED:
				bestStatus = WirelessStatus.NOT_ENABLED;
				break;
			case BT_NOT_SUPPORTED:
			case BTLE_NOT_SUPPORTED:
				bestStatus = WirelessStatus.NOT_SUPPORTED;
				break;
			default:
				// ignored
				break;
			// Case order does not matter in a switch, so placing this after default still matches
			// it.
			case BTLE_ENABLED:
				return WirelessStatus.USABLE;
			}
			// Check the ANT
			final WirelessStatus wirelessStatus;
			switch (ANTChecker.checkStatus(context)) {
			case SUPPORTED:
				// ANT support alone is enough for USABLE, whatever the Bluetooth state.
				wirelessStatus = WirelessStatus.USABLE;
				break;
			case MISSING_SERVICES:
				// Only NOT_SUPPORTED is replaced, so a NOT_ENABLED found from BTLE is kept.
				if (WirelessStatus.NOT_SUPPORTED == bestStatus) {
					bestStatus = WirelessStatus.MISSING_SERVICES;
				}
				return bestStatus;
			default:
				// ignored
				return bestStatus;
			}				
			return wirelessStatus;
		} catch (Exception e) {
			// Returns whatever the BTLE check had already set.
			L.e("checkstatus failed",e);
			return bestStatus;
		}
	}
}
