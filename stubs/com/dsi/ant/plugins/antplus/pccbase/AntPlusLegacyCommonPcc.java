// Stand-in for the ANT+ plugin library class of the same name: base of the Pccs of the older ANT+
// profiles (heart rate, bike speed and cadence), whose device information comes in other pages.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {

    public interface IManufacturerAndSerialReceiver {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID,
                int serialNumber);
    }

    public interface IVersionAndModelReceiver {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion,
                int softwareVersion, int modelNumber);
    }

    protected AntPlusLegacyCommonPcc(DeviceType deviceType) {
        super(deviceType);
    }

    /** Takes the same receiver type as AntPlusCommonPcc. */
    public boolean subscribeRssiEvent(AntPlusCommonPcc.IRssiReceiver rssiReceiver) {
        subscribe(AntPlusCommonPcc.IRssiReceiver.class, rssiReceiver);
        return true;
    }

    public void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver) {
        subscribe(IManufacturerAndSerialReceiver.class, receiver);
    }

    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver) {
        subscribe(IVersionAndModelReceiver.class, receiver);
    }
}
