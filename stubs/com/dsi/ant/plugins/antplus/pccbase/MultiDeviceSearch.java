// Stand-in for the ANT+ plugin library class of the same name: base of the multi-device search,
// holding the result type it reports.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

public abstract class MultiDeviceSearch {

    /** One device a search found; {@code resultID} tells it apart in later RSSI updates. */
    public static class MultiDeviceSearchResult {
        public final int resultID;
        private final DeviceType deviceType;
        private final int antDeviceNumber;
        private final boolean alreadyConnected;

        public MultiDeviceSearchResult(int resultID, DeviceType deviceType, int antDeviceNumber, boolean alreadyConnected) {
            this.resultID = resultID;
            this.deviceType = deviceType;
            this.antDeviceNumber = antDeviceNumber;
            this.alreadyConnected = alreadyConnected;
        }

        public DeviceType getAntDeviceType() {
            return deviceType;
        }

        public int getAntDeviceNumber() {
            return antDeviceNumber;
        }

        public boolean isAlreadyConnected() {
            return alreadyConnected;
        }

        public String getDeviceDisplayName() {
            return deviceType + " " + antDeviceNumber;
        }
    }
}
