/*
 * Reports whether GPS is present and switched on by asking the Android LocationManager, and
 * otherwise acts as a stack that never finds devices. The hardware state comes from the static
 * getHardwareState(Context); the instance getHardwareState() and isEnabled() both go through it.
 * Discovery refresh records SUCCESS for GPS without starting any scan, and no connection
 * parameters are ever added.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class GPSStack extends Stack {
	
    public GPSStack(@NonNull Context context, @NonNull Stack.Observer observer) {
		super(context, observer);
	}

    @Override @NonNull
	public HardwareConnectorTypes.NetworkType getNetworkType() {
        return HardwareConnectorTypes.NetworkType.GPS;
    }

    @Override
	public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> cps) {
    }

    @Override
    public void refreshDiscoveryState(@NonNull Set<HardwareConnectorTypes.NetworkType> interested, @NonNull Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> results) {
        // SUCCESS is written for GPS whether or not GPS is in the interested set, and even when
        // the provider is off, because nothing is scanned here.
        results.put(HardwareConnectorTypes.NetworkType.GPS, DiscoveryResult.DiscoveryResultCode.SUCCESS);
    }

    @Override
    public boolean isDiscovering() {
        return false;
    }
	
	@Override
	public boolean isEnabled() {
        // Derived from the same provider check as getHardwareState, via ready() on the resulting
        // state.
        return getHardwareState().ready();
	}

	@Override @NonNull
	public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        return getHardwareState(getContext());
	}

    @NonNull
    public static HardwareConnectorEnums.HardwareConnectorState getHardwareState(@NonNull Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // No location service at all is treated the same as a device without GPS.
        if (lm == null)
            return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;

        List<String> allProviders = null;

        // If listing providers throws, the exception is logged and allProviders stays null, which
        // falls through to HARDWARE_NOT_SUPPORTED.
        try {
            allProviders = lm.getAllProviders();
        } catch (Exception e) {
            L.e("getHardwareState Exception", e);
            e.printStackTrace();
        }

        // Three outcomes: GPS provider listed but switched off gives HARDWARE_NOT_ENABLED, listed
        // and on gives HARDWARE_READY, not listed gives HARDWARE_NOT_SUPPORTED.
        if ((allProviders != null) && allProviders.contains(LocationManager.GPS_PROVIDER)) {
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_ENABLED;

            return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
        }

        return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
    }

    //
    // PRIVATE
    //

    @NonNull
	private final static Logger L = new Logger("GPSStack");

	@Override @NonNull
	protected Logger L() {
		return L;
	}

}
