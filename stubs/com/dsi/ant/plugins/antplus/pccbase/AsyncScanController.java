// Stand-in for the ANT+ plugin library class of the same name: a scan for the devices of one
// plugin's type, reporting each one found; it runs until closed.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.EnumSet;

public class AsyncScanController<T extends AntPluginPcc> {

    public interface IAsyncScanResultReceiver {
        void onSearchStopped(RequestAccessResult reasonStopped);

        void onSearchResult(AsyncScanResultDeviceInfo deviceFound);
    }

    public static class AsyncScanResultDeviceInfo {
        private final int antDeviceNumber;
        private final boolean alreadyConnected;

        public AsyncScanResultDeviceInfo(int antDeviceNumber, boolean alreadyConnected) {
            this.antDeviceNumber = antDeviceNumber;
            this.alreadyConnected = alreadyConnected;
        }

        public int getAntDeviceNumber() {
            return antDeviceNumber;
        }

        public boolean isAlreadyConnected() {
            return alreadyConnected;
        }

        public String getDeviceDisplayName() {
            return "ANT+ device " + antDeviceNumber;
        }
    }

    private final IAsyncScanResultReceiver scanResultReceiver;
    private final AntPluginServiceStandIn.ScanListener listener = new AntPluginServiceStandIn.ScanListener() {
        @Override
        public void onDeviceFound(DeviceType deviceType, int deviceNumber, boolean alreadyConnected) {
            scanResultReceiver.onSearchResult(new AsyncScanResultDeviceInfo(deviceNumber, alreadyConnected));
        }

        @Override
        public void onRssiUpdate(DeviceType deviceType, int deviceNumber, int rssi) {
        }
    };

    AsyncScanController(T pcc, IAsyncScanResultReceiver scanResultReceiver) {
        this.scanResultReceiver = scanResultReceiver;
        AntPluginServiceStandIn.get().startScan(listener, EnumSet.of(pcc.pluginDeviceType));
    }

    public void closeScanController() {
        AntPluginServiceStandIn.get().stopScan(listener);
    }
}
