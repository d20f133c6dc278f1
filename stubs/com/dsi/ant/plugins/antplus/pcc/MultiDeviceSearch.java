// Stand-in for the ANT+ plugin library class of the same name: one search for ANT+ devices of
// several types at once, through the ANT+ Plugins Service (played by AntPluginServiceStandIn). It
// reports each device found and, where the service has them, RSSI updates; it runs until closed.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginServiceStandIn;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class MultiDeviceSearch extends com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch {

    public enum RssiSupport {
        UNAVAILABLE, AVAILABLE, UNKNOWN_OLDSERVICE
    }

    public interface SearchCallbacks {
        void onSearchStarted(RssiSupport rssiSupport);

        void onDeviceFound(com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult deviceFound);

        void onSearchStopped(RequestAccessResult reasonStopped);
    }

    public interface RssiCallback {
        void onRssiUpdate(int resultId, int rssi);
    }

    private final Map<String, Integer> resultIds = new HashMap<>();
    private final AntPluginServiceStandIn.ScanListener listener;

    public MultiDeviceSearch(Context context, EnumSet<DeviceType> deviceTypes, final SearchCallbacks searchCallbacks,
            final RssiCallback rssiCallback) {
        listener = new AntPluginServiceStandIn.ScanListener() {
            @Override
            public void onDeviceFound(DeviceType deviceType, int deviceNumber, boolean alreadyConnected) {
                searchCallbacks.onDeviceFound(new MultiDeviceSearchResult(resultId(deviceType, deviceNumber),
                        deviceType, deviceNumber, alreadyConnected));
            }

            @Override
            public void onRssiUpdate(DeviceType deviceType, int deviceNumber, int rssi) {
                if (rssiCallback != null) {
                    rssiCallback.onRssiUpdate(resultId(deviceType, deviceNumber), rssi);
                }
            }
        };
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // RSSI support is reported from whether an RssiCallback was passed, not from the
                // service, so UNKNOWN_OLDSERVICE is never reported here. The library reports what
                // the installed service actually offers.
                searchCallbacks.onSearchStarted(rssiCallback != null ? RssiSupport.AVAILABLE : RssiSupport.UNAVAILABLE);
            }
        });
        AntPluginServiceStandIn.get().startScan(listener, deviceTypes);
    }

    public void close() {
        AntPluginServiceStandIn.get().stopScan(listener);
    }

    private synchronized int resultId(DeviceType deviceType, int deviceNumber) {
        String key = deviceType + ":" + deviceNumber;
        Integer id = resultIds.get(key);
        if (id == null) {
            id = resultIds.size() + 1;
            resultIds.put(key, id);
        }
        return id;
    }
}
