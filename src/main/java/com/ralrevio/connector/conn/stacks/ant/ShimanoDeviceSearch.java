/*
 * Sets up the sm entry of ANTDeviceDiscoverer's rotation, the 4000 ms search. It differs from
 * ANTPlusDeviceSearch only in its label, its profile's network type and 8198 in place of 8192.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;

import com.ralrevio.connector.conn.profiles.ShimanoDi2Profile;

public class ShimanoDeviceSearch extends ANTCustomDeviceSearch {
    
    ShimanoDeviceSearch(Context context, DeviceSearch.DeviceSearchObserver searchObserver) {
        super(context, searchObserver, "Shimano", 
              ShimanoDi2Profile.NETWORK_TYPE, 
              57, 
              8198);
    }
    
    @Override
    public String toString() {
        return "Shimano Search";
    }
    
}
