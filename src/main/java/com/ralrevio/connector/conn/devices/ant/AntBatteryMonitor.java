/*
 * Receives ANT+ battery status events from a plugin connection, turns each one into a battery
 * level for one sensor component, and keeps the latest level for each component. Subclasses supply
 * the logger and the publishing step. registerForBatteryUpdates must be called with a connection
 * before any status can arrive. Each accepted event produces one BatteryStatePacket holding every
 * component level recorded so far.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.support.annotation.NonNull;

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

/**
 * ANT implementation of {@link com.ralrevio.connector.capabilities.Battery}
 */
@SuppressWarnings("PrivateInnerClass")
abstract class AntBatteryMonitor {
    @NonNull
    private final ANTSensorType sensorType;


    /**
     * Called once per accepted status event, outside the lock, with a packet covering all
     * components recorded up to that event.
     */
    protected abstract void publishBatteryState(@NonNull BatteryStatePacket packet);

    @NonNull
    protected abstract Logger logger();

    AntBatteryMonitor(@NonNull ANTSensorType sensorType) {
        this.sensorType = sensorType;
    }

    @SuppressWarnings("UnpublicPrivateInnerClass")
    private static class BatteryLevelHolder {
        /**
         * A later status for an equal component key replaces the earlier level instead of adding
         * an entry.
         */
        @NonNull
        final Map<SensorComponent, Battery.BatteryLevel> componentLevels = new HashMap<>();
    }

    /**
     * Shared with the receiver callback and used as its lock, so an update and the snapshot built
     * from it cannot interleave with another event's.
     */
    @NonNull
    private final BatteryLevelHolder levels = new BatteryLevelHolder();

    // =====================
    // Monitoring

    void registerForBatteryUpdates(@NonNull AntPluginPcc antPluginPcc) {

        // Sensor types that cannot report battery are not subscribed, so no status events ever
        // arrive for them.
        if (!sensorType.isPossibleCapability(Capability.CapabilityType.Battery)) {
            logger().d("registerForBatteryUpdates battery not supported for", sensorType);
            return;
        }

        // Only common-PCC connections offer the battery subscription; any other connection is
        // logged and left unsubscribed.
        if (antPluginPcc instanceof AntPlusCommonPcc) {
            logger().d(">> PCC AntPlusCommonPcc subscribeBatteryStatusEvent");
            ((AntPlusCommonPcc) antPluginPcc).subscribeBatteryStatusEvent(batteryStatusReceiver);
        } else {
            logger().e("registerForBatteryUpdates unexpected class", antPluginPcc.getClass().getSimpleName());
        }
    }

    // =====================
    // ANT+ PCC

    private final AntPlusCommonPcc.IBatteryStatusReceiver batteryStatusReceiver = new AntPlusCommonPcc.IBatteryStatusReceiver() {
        @Override
        public final void onNewBatteryStatus(
                long estTimestamp,
                EnumSet<EventFlag> eventFlags,
                long cumulativeOperatingTime,
                BigDecimal batteryVoltage,
                BatteryStatus batteryStatus,
                int cumulativeOperatingTimeResolution,
                int numberOfBatteries,
                int batteryIdentifier) {

            // Null or unmappable statuses are dropped without touching stored levels or publishing
            // anything.
            if (batteryStatus == null) {
                logger().e("<< PCC onNewBatteryStatus batteryStatus null");
                return;
            }

            Battery.BatteryLevel batteryLevel = ANTComponentMapper.toBatteryLevel(batteryStatus);

            if (batteryLevel == null) {
                logger().e("<< PCC onNewBatteryStatus invalid batteryStatus", batteryStatus);
                return;
            }

            SensorComponent.ComponentType componentType = ANTComponentMapper.toComponentType(sensorType, batteryIdentifier);
            // The key pairs the mapped type with the battery identifier, so events with different
            // identifiers build different components.
            SensorComponent sensorComponent = new SensorComponent(componentType, batteryIdentifier);

            BatteryStatePacket batteryState;

            synchronized (levels) {
                levels.componentLevels.put(sensorComponent, batteryLevel);
                // The battery count comes straight from this event, not from the map size, and the
                // second map is always empty here.
                batteryState = new BatteryStatePacket(numberOfBatteries, new ReadOnlyHashMap<>(levels.componentLevels), new ReadOnlyHashMap<>(new HashMap<SensorComponent, Float>()));
            }

            logger().v("<< PCC onNewBatteryStatus", batteryStatus, batteryLevel, componentType);
            // Publishing after the lock is released keeps a slow subscriber from blocking other
            // status callbacks.
            publishBatteryState(batteryState);
        }
    };

}
