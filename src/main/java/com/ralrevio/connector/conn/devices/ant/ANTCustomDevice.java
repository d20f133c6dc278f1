/*
 * Manages the ANT plugin access handle for devices that use AntCustomProfile. requestAccess
 * replaces any earlier handle with a new request, and close releases it. The access receiver first
 * gives each non-null profile to the subclass through onNewProfile, then passes the result on to
 * onConnectionResultReceived. The handle is only read or written while the profileHolder lock is
 * held.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.AntCustomProfile;

public abstract class ANTCustomDevice extends ANTDevice {
    
    /**
     * Holds the mutable release handle and also serves as the lock object guarding it.
     */
    private class ProfileHolder {
        PccReleaseHandle<AntCustomProfile> releaseHandle = null;
    }
    
    private final ProfileHolder profileHolder = new ProfileHolder();

    protected ANTCustomDevice(Context context, ANTSensorConnectionParams connectionParams, BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    protected void requestAccess(Context context) {
        synchronized (profileHolder) {
            // The previous handle is released before a new one is requested, so only one access
            // request is ever held at a time. The lock prevents a concurrent close from running
            // between the two steps.
            close();
            profileHolder.releaseHandle = AntCustomProfile.requestAccess(context,  (ANTSensorConnectionParams) getConnectionParams(), accessResultReceiver, getDeviceStateChangeReceiver());
        }
    }
    
    @Override
    protected void close() {
        synchronized (profileHolder) {
            if (profileHolder.releaseHandle != null) {
                // Clearing the field after closing makes a second close call a no-op.
                profileHolder.releaseHandle.close();
                profileHolder.releaseHandle = null;
            }  
        }
    }

    private final AntPluginPcc.IPluginAccessResultReceiver<AntCustomProfile> accessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntCustomProfile>() {
        @Override 
        public void onResultReceived(AntCustomProfile profile, RequestAccessResult result, DeviceState initialDeviceState) {
            L.v("IPluginAccessResultReceiver.onResultReceived");
            
            // A null profile means access was not granted. In that case the subclass is not
            // called, but the result is still reported.
            if (profile != null) {
                // The subclass attaches its page callbacks before the connection result is
                // processed.
                onNewProfile(profile);
            }
            
            onConnectionResultReceived(profile, result, initialDeviceState);
        }
    };
    
    /**
     * Called with the granted profile. Subclasses cast it to their concrete profile type and
     * attach their data-page receiver.
     */
    protected abstract void onNewProfile(AntCustomProfile profile);

}
