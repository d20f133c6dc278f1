/*
 * Turns ANT+ plugin device-information events into the app's packet types and hands each packet to
 * the subclass through processPacket, with L supplying the logger. registerForDeviceInfoUpdates is
 * the entry point. It first checks the sensor type's capability, then picks a pair of event
 * subscriptions based on which plugin base class the connection object extends. The four receivers
 * are created with each instance and keep no state of their own. Each event they get is logged and
 * converted into one or more packets in a fixed order.
 */
package com.ralrevio.connector.conn.devices.ant;

import androidx.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.general.ANTManufacturerIdentificationPacket;

import java.util.EnumSet;

public abstract class ANTReceiverDeviceInfo {

    /**
     * Decides in registerForDeviceInfoUpdates whether any subscription is made at all.
     */
    @NonNull
    private final ANTSensorType antSensorType;

    protected ANTReceiverDeviceInfo(@NonNull ANTSensorType antSensorType) {
        this.antSensorType = antSensorType;
    }

    @NonNull
    protected abstract Logger L();

    /**
     * Receives each packet built by the receivers below, one call per packet, so a single event
     * can lead to two or three calls in a row.
     */
    protected abstract void processPacket(@NonNull Packet packet);

    void registerForDeviceInfoUpdates(@NonNull final AntPluginPcc antPluginPcc) {

        // Sensor types that cannot report device info get no subscriptions, so the receivers below
        // never fire for them.
        if (!antSensorType.isPossibleCapability(Capability.CapabilityType.DeviceInfo)) {
            L().d("registerForBatteryUpdates battery not supported for", antSensorType);
            return;
        }

        // Common plugin connections deliver manufacturer identification and product information,
        // while legacy ones deliver manufacturer-and-serial and version-and-model, so the two
        // branches produce different packet sets. The common check runs first, and a class
        // matching neither is only logged and left unsubscribed.
        if (antPluginPcc instanceof AntPlusCommonPcc) {
            AntPlusCommonPcc antPlusCommonPcc = (AntPlusCommonPcc) antPluginPcc;
            
            L().d(">> PCC AntPlusCommonPcc subscribeManufacturerIdentificationEvent");
            antPlusCommonPcc.subscribeManufacturerIdentificationEvent(mManufacturerIdentificationReceiver);

            L().d(">> PCC AntPlusCommonPcc subscribeProductInformationEvent");
            antPlusCommonPcc.subscribeProductInformationEvent(mProductInformationReceiver);

        } else if (antPluginPcc instanceof AntPlusLegacyCommonPcc) {
            AntPlusLegacyCommonPcc antPlusLegacyCommonPcc = (AntPlusLegacyCommonPcc) antPluginPcc;
            
            L().d(">> PCC AntPlusLegacyCommonPcc subscribeProductInformationEvent");
            antPlusLegacyCommonPcc.subscribeManufacturerAndSerialEvent(mManufacturerAndSerialReceiver);

            L().d(">> PCC AntPlusLegacyCommonPcc subscribeProductInformationEvent");
            antPlusLegacyCommonPcc.subscribeVersionAndModelEvent(mVersionAndModelReceiver);

        } else {
            L().e("registerForDeviceInfoUpdates unexpected class", antPluginPcc.getClass().getSimpleName());
        }


    }


    @NonNull
    private final AntPlusCommonPcc.IManufacturerIdentificationReceiver mManufacturerIdentificationReceiver = new AntPlusCommonPcc.IManufacturerIdentificationReceiver() {
        @Override
        public void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision, int manufacturerID, int modelNumber) {

            // The raw numeric manufacturer ID is mapped to the enum before logging and packaging,
            // so the packet carries the enum rather than the bare code.
            ANTPlusManufacturer antPlusManufacturer = ANTPlusManufacturer.fromCode(manufacturerID);

            L().v("<< PCC onNewManufacturerIdentification hw=" + hardwareRevision, "man=" + antPlusManufacturer, "model=" + modelNumber);

            processPacket(new ANTManufacturerIdentificationPacket(hardwareRevision, antPlusManufacturer, modelNumber));

        }
    };

    @NonNull
    private final AntPlusCommonPcc.IProductInformationReceiver mProductInformationReceiver = new AntPlusCommonPcc.IProductInformationReceiver() {
        @Override
        public void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags, int mainSoftwareRevision, int supplementalSoftwareRevision, long serialNumber) {

            // Builds the revision text from the main part, then optionally a dotted supplemental
            // part.
            StringBuilder softwareRevision = new StringBuilder(Integer.toString(mainSoftwareRevision));

            // Supplemental parts from 0 to 254 are appended, while 255 and negative values are
            // left out. For example, main 3 with supplemental 12 gives "3.12", and main 3 with
            // supplemental 255 gives just "3".
            if ((supplementalSoftwareRevision >= 0) && (supplementalSoftwareRevision < 0xFF)) {
                softwareRevision.append('.');
                softwareRevision.append(Integer.toString(supplementalSoftwareRevision));
            }

            L().v("<< PCC onNewProductInformation sw=" + softwareRevision, "serial=" + serialNumber);

            // For this event the firmware revision is sent before the serial number.
            processPacket(new FirmwareRevisionPacket(softwareRevision.toString()));
            processPacket(new SerialNumberPacket(serialNumber));
        }
    };

    private final AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver mManufacturerAndSerialReceiver = new AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver() {
        @Override
        public void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber) {

            // Legacy devices report a manufacturer ID with an int serial, and only the enum's key
            // goes into the name packet.
            ANTPlusManufacturer antPlusManufacturer = ANTPlusManufacturer.fromCode(manufacturerID);

            L().v("<< PCC onNewManufacturerAndSerial man=" + antPlusManufacturer, "serial=" + serialNumber);

            processPacket(new ManufacturerNamePacket(antPlusManufacturer.getKey()));
            processPacket(new SerialNumberPacket(serialNumber));
        }
    };

    @NonNull
    private final AntPlusLegacyCommonPcc.IVersionAndModelReceiver mVersionAndModelReceiver = new AntPlusLegacyCommonPcc.IVersionAndModelReceiver() {
        @Override
        public void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion, int modelNumber) {

            // Legacy events carry a single software version number, so this firmware string never
            // has the dotted supplemental part built on the product-information path.
            String softwareVersionStr = Integer.toString(softwareVersion);
            assert softwareVersionStr != null;

            L().v("<< PCC onNewVersionAndModel hw=" + hardwareVersion, "sw=" + softwareVersionStr, "model=" + modelNumber);

            // Packets go out in this order: hardware revision, firmware revision, model number.
            processPacket(new HardwareRevisionPacket(hardwareVersion));
            processPacket(new FirmwareRevisionPacket(softwareVersionStr));
            processPacket(new ModelNumberPacket(modelNumber));
        }
    };

}
