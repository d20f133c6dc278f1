/*
 * Sets up the ap entry of ANTDeviceDiscoverer's rotation as an ANTCustomDeviceSearch labelled
 * "ANT+", using AntPlusProfile's network type and the fixed values 57 and 8192.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;

import com.ralrevio.connector.conn.profiles.AntPlusProfile;

public class ANTPlusDeviceSearch extends ANTCustomDeviceSearch {
    
    ANTPlusDeviceSearch(Context context, DeviceSearch.DeviceSearchObserver searchObserver) {
        super(context, searchObserver, "ANT+", 
                AntPlusProfile.NETWORK_TYPE, 
                57,
                8192);
    }
    
    @Override
    public String toString() {
        return "ANT+ Search";
    }
    
}
