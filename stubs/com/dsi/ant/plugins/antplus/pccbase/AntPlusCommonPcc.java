// Stand-in for the ANT+ plugin library class of the same name: base of the Pccs of ANT+ profiles
// with the common data pages (battery, manufacturer, product) and RSSI.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

import java.math.BigDecimal;
import java.util.EnumSet;

public abstract class AntPlusCommonPcc extends AntPluginPcc {

    public interface IRssiReceiver {
        void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssi);
    }

    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime,
                BigDecimal batteryVoltage, BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution,
                int numberOfBatteries, int batteryIdentifier);
    }

    public interface IManufacturerIdentificationReceiver {
        void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision,
                int manufacturerID, int modelNumber);
    }

    public interface IProductInformationReceiver {
        void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags, int mainSoftwareRevision,
                int supplementalSoftwareRevision, long serialNumber);
    }

    public interface IManufacturerSpecificDataReceiver {
        void onNewManufacturerSpecificData(long estTimestamp, EnumSet<EventFlag> eventFlags, byte[] manufacturerSpecificData);
    }

    public interface IRequestFinishedReceiver {
        void onNewRequestFinished(RequestStatus requestStatus);
    }

    protected AntPlusCommonPcc() {}

    protected AntPlusCommonPcc(DeviceType deviceType) {
        super(deviceType);
    }

    public boolean subscribeRssiEvent(IRssiReceiver rssiReceiver) {
        subscribe(IRssiReceiver.class, rssiReceiver);
        return true;
    }

    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver batteryStatusReceiver) {
        subscribe(IBatteryStatusReceiver.class, batteryStatusReceiver);
    }

    public void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver receiver) {
        subscribe(IManufacturerIdentificationReceiver.class, receiver);
    }

    public void subscribeProductInformationEvent(IProductInformationReceiver receiver) {
        subscribe(IProductInformationReceiver.class, receiver);
    }

    public void subscribeManufacturerSpecificDataEvent(IManufacturerSpecificDataReceiver receiver) {
        subscribe(IManufacturerSpecificDataReceiver.class, receiver);
    }
}
