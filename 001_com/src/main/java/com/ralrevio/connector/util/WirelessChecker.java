package com.ralrevio.connector.util;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.ant.ANTChecker;
import com.ralrevio.connector.util.btle.BTLEChecker;

/**
 * Tool for checking the status of both BT and Ant on the current device. Device can have support for 
 * one and not the other, if neither is supported we know we can't ever use the device. If one or both 
 * is supported but not enabled we know the other option is disabled or can be enabled by the user.
 * 
 */
public class WirelessChecker {
	
	public enum WirelessStatus {
		USABLE,
		NOT_ENABLED,
		MISSING_SERVICES,
		NOT_SUPPORTED;
	};
	
	private static final Logger log = new Logger("WirelessChecker");
	
	/**
	 * Test the current Android device for BT and Ant Wireless support.
	 * @param context
	 * @return WirelessStatus.USABLE if BTLE is enabled or ANT is supported. NOT_ENABLED if BTLE is
	 * supported but not enabled. MISSING_SERVICES if BTLE is not supported and ANT services are missing.
	 * NOT_SUPPORTED otherwise.
	 */
	public static WirelessStatus checkStatus(Context context) {
		
		// Stays NOT_SUPPORTED when BTLE returns an unlisted status and ANT is neither supported
		// nor missing services.
		WirelessStatus w = WirelessStatus.NOT_SUPPORTED;
		
		try {
			
			// ble first
			switch(BTLEChecker.checkStatus(context)) {
				// in the case of ble ready & usable -> usable regardless of what other status we return
				case BTLE_ENABLED:
					// Returns at once, so ANT is never queried when BTLE is enabled.
					return WirelessStatus.USABLE;
				// in the case of not enabled -> not enabled unless antSupported & antEnabled
				case BTLE_NOT_ENABLED:
					w =  WirelessStatus.NOT_ENABLED;
					break;
				// in the case that bt or btle isn't supported, then we can choose whatever ant supported returns
				case BT_NOT_SUPPORTED:
				case BTLE_NOT_SUPPORTED:
					w =  WirelessStatus.NOT_SUPPORTED;
					break;
				default:
					break;
			}
			
			// check ANT next
			switch(ANTChecker.checkStatus(context)) {
				// ant supported & ready -> usable
				case SUPPORTED:
					// ANT support overrides a BTLE NOT_ENABLED result.
					w = WirelessStatus.USABLE;
					break;
				// This only replaces NOT_SUPPORTED; a BTLE NOT_ENABLED result is kept.
				case MISSING_SERVICES:
					// if BTLE was not supported, we're now missing services
					if(WirelessStatus.NOT_SUPPORTED == w)
						w = WirelessStatus.MISSING_SERVICES;
					break;

				// otherwise keep the status from the BTLE check
				default:
					break;
			}
			
		} catch (Exception e) {
			// An exception from either checker returns whatever status was reached, e.g.
			// NOT_ENABLED if the ANT check throws after BTLE was found disabled.
			log.e("checkstatus failed", e);
			// on an exception, return the status determined so far
			return w;
		}
		
		return w;
	}
	
}
