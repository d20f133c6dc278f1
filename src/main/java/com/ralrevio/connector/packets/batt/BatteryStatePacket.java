/*
 * Snapshot of battery data per sensor component, exposed through Battery.Data. Levels and voltages
 * are kept in two separate maps and are scanned separately. The single-level getter looks up only
 * the single-component key, while the lowest-value getters scan every entry. The component list
 * reported comes from the level map only.
 */
package com.ralrevio.connector.packets.batt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.common.util.ReadOnlyMap;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.packets.Packet;

public class BatteryStatePacket extends Packet implements Battery.Data {

    /**
     * Stored as given; it is not derived from or checked against the map sizes.
     */
    private final int mBatteryCount;

    @NonNull
    private final ReadOnlyMap<SensorComponent, Battery.BatteryLevel> mBatteryLevels;

    @NonNull
    private final ReadOnlyMap<SensorComponent, Float> mBatteryVoltages;

    public BatteryStatePacket(int batteryCount,
                              @NonNull ReadOnlyMap<SensorComponent, Battery.BatteryLevel> batteryLevels,
                              @NonNull ReadOnlyMap<SensorComponent, Float> batteryVoltages) {
        super(Type.BatteryStatePacket);
        mBatteryCount = batteryCount;
        mBatteryLevels = batteryLevels;
        mBatteryVoltages = batteryVoltages;
    }

    @Override
    public int getBatteryCount() {
        return mBatteryCount;
    }

    @Override
    @NonNull
    public Battery.BatteryLevel getBatteryLevel() {
        // Looks up only SINGLE_COMPONENT_SYSTEM, so a packet with per-component entries but no
        // such key reports UNKNOWN here.
        Battery.BatteryLevel batteryLevel = mBatteryLevels.get(SensorComponent.SINGLE_COMPONENT_SYSTEM);
        if (batteryLevel != null)
            return batteryLevel;
        return Battery.BatteryLevel.UNKNOWN;
    }

    @Override
    @Nullable
    public Battery.BatteryLevel getBatteryLevel(@NonNull SensorComponent sensorComponent) {
        // Returns null when the component has no entry, unlike the no-argument form.
        return mBatteryLevels.get(sensorComponent);
    }

    @Override
    @NonNull
    public ReadOnlyMap<SensorComponent, Battery.BatteryLevel> getBatteryLevels() {
        return mBatteryLevels;
    }

    @Override
    @NonNull
    public Battery.BatteryLevel getLowestBatteryLevel() {
        Battery.BatteryLevel lowestBatteryLevel = null;

        ReadOnlyArray<SensorComponent> sensorComponents = mBatteryLevels.keys();
        int size = sensorComponents.size();
        for (int i = 0; i < size; i++) {
            SensorComponent sensorComponent = sensorComponents.getNonNull(i);
            Battery.BatteryLevel batteryLevel = mBatteryLevels.get(sensorComponent);
            assert batteryLevel != null;

            // The first entry seeds the result, and a later entry replaces it whenever
            // lowestBatteryLevel.isLowerLevel(batteryLevel) returns true.
            if (null == lowestBatteryLevel)
                lowestBatteryLevel = batteryLevel;
            else if (lowestBatteryLevel.isLowerLevel(batteryLevel))
                lowestBatteryLevel = batteryLevel;
        }

        // An empty level map yields UNKNOWN rather than null.
        return lowestBatteryLevel != null ? lowestBatteryLevel : Battery.BatteryLevel.UNKNOWN;
    }

    @Override
    @Nullable
    public Float getLowestBatteryVoltage() {
        Float lowestBatteryVoltage = null;

        ReadOnlyArray<SensorComponent> sensorComponents = mBatteryVoltages.keys();
        int size = sensorComponents.size();
        for (int i = 0; i < size; i++) {
            SensorComponent sensorComponent = sensorComponents.getNonNull(i);
            Float batteryVoltage = mBatteryVoltages.get(sensorComponent);
            assert batteryVoltage != null;

            if (null == lowestBatteryVoltage)
                lowestBatteryVoltage = batteryVoltage;
            else if (lowestBatteryVoltage > batteryVoltage)
                lowestBatteryVoltage = batteryVoltage;
        }

        // Null when no voltages were given; otherwise the smallest value, e.g. 3.7, 3.5 and 3.9
        // give 3.5.
        return lowestBatteryVoltage;
    }

    @Override
    @NonNull
    public ReadOnlyArray<SensorComponent> getSensorComponents() {
        // Keys of the level map only; components present only in the voltage map are not listed.
        return mBatteryLevels.keys();
    }

    @Override
    public String toString() {
        // Runs both scans on every call, and an empty voltage map prints as nullV because string
        // concatenation renders the null Float as null.
        return "BatteryStatePacket [" + getLowestBatteryLevel() + " " + getLowestBatteryVoltage() + "V]";
    }

}
