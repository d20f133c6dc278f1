/*
 * Turns battery status events from an ANT+ common PCC into BatteryStatePacket objects for a
 * subclass. Each event is mapped to a SensorComponent, and its level and optional voltage are
 * stored as that component's latest values. A packet holding every component seen so far is then
 * handed to processPacket. Subclasses supply the logger and processPacket, and they must call
 * registerForBatteryUpdates with their PCC before any event arrives.
 */
package com.ralrevio.connector.conn.devices.ant;

import androidx.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.ReadOnlyHashMap;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.packets.batt.BatteryStatePacket;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

abstract class ANTReceiverBatteryStatus {

    @NonNull
    private final ANTSensorType mANTSensorType;

    ANTReceiverBatteryStatus(@NonNull ANTSensorType antSensorType) {
        mANTSensorType = antSensorType;
    }

    /**
     * Groups the per-component maps. They are touched only inside synchronized (mLock), so a
     * packet never sees a half-applied update.
     */
    private static class MustLock {
        @NonNull
        final Map<SensorComponent, Battery.BatteryLevel> componentBatteryLevels = new HashMap<>();

        final Map<SensorComponent, Float> componentBatteryVoltages = new HashMap<>();
    }

    @NonNull
    private final MustLock mLock = new MustLock();

    @NonNull
    protected abstract Logger L();

    protected abstract void processPacket(@NonNull BatteryStatePacket p);

    // The BatteryStatusReceiver passes its results on by
    // invoking processPacket(BatteryStatePacket).
    @NonNull
    private final AntPlusCommonPcc.IBatteryStatusReceiver mBatteryStatusReceiver = new AntPlusCommonPcc.IBatteryStatusReceiver() {
        @Override
        public final void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime,
                                       BigDecimal batteryVoltage, BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution, int numberOfBatteries,
                                       int batteryIdentifier) {

            // A null or unmappable status ends the event before anything is stored, so such events
            // never produce a packet.
            if (batteryStatus == null) {
                L().e("<< PCC onNewBatteryStatus batteryStatus null");
                return;
            }

            Battery.BatteryLevel batteryLevel = ANTDeviceUtils.toBatteryLevel(batteryStatus);
            if (batteryLevel == null) {
                L().e("<< PCC onNewBatteryStatus invalid batteryStatus", batteryStatus);
                return;
            }

            // The battery identifier both chooses the component type and forms part of the map
            // key. This keeps reports for different batteries of one sensor apart.
            SensorComponent.ComponentType componentType = ANTDeviceUtils.toComponentType(mANTSensorType, batteryIdentifier);

            SensorComponent sensorComponent = new SensorComponent(componentType, batteryIdentifier);

            final BatteryStatePacket batteryStatePacket;

            synchronized (mLock) {
                mLock.componentBatteryLevels.put(sensorComponent, batteryLevel);
                // A null voltage leaves any earlier voltage for that component in place. As a
                // result, the voltage map can hold stale values or lack entries that the level map
                // has.
                if (batteryVoltage != null) {
                    mLock.componentBatteryVoltages.put(sensorComponent, batteryVoltage.floatValue());
                }

                // The packet is built while the lock is held, so both maps match each other.
                // numberOfBatteries comes from this event, not from the map size.
                batteryStatePacket = new BatteryStatePacket(numberOfBatteries,
                        new ReadOnlyHashMap<>(mLock.componentBatteryLevels),
                        new ReadOnlyHashMap<>(mLock.componentBatteryVoltages));
            }

            L().v("<< PCC onNewBatteryStatus", batteryStatus, batteryLevel, componentType);
            // Called outside the lock, so a slow subclass handler does not hold up other events
            // updating the maps.
            processPacket(batteryStatePacket);
        }
    };

    void registerForBatteryUpdates(@NonNull AntPluginPcc antPluginPcc) {
        // Sensor types that cannot report a battery never subscribe. A PCC that is not an
        // AntPlusCommonPcc is only logged. In both cases no battery packets follow.
        if (!mANTSensorType.isPossibleCapability(Capability.CapabilityType.Battery)) {
            L().d("registerForBatteryUpdates battery not supported for", mANTSensorType);
            return;
        }
        if (antPluginPcc instanceof AntPlusCommonPcc) {
            L().d(">> PCC AntPlusCommonPcc subscribeBatteryStatusEvent");
            AntPlusCommonPcc pcc = (AntPlusCommonPcc) antPluginPcc;
            pcc.subscribeBatteryStatusEvent(mBatteryStatusReceiver);
        } else {
            L().i("registerForBatteryUpdates unexpected class", antPluginPcc);
        }
    }
}
