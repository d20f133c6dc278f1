/*
 * Turns battery packets into two kinds of capability data, a coarse level (GOOD, LOW, CRITICAL)
 * and a raw percentage, and delivers each to its own listener set through the inherited callback
 * handler. processPacket ignores everything when the product is wall powered, then picks a packet
 * branch under the ML lock. Product-type checks, cached lazily in ML, decide whether a branch
 * runs, whether percent data is published and which threshold table maps percent to level. Each
 * result goes through an onNewData overload, which registers the capability, stores the latest
 * value and posts the notification. sendReadBatteryData asks the GATT state machine, when one was
 * given, to queue reads of the battery characteristics.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.common.util.ReadOnlyHashMap;
import com.ralrevio.common.util.ReadOnlyMap;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.BatteryPercent;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEGattSM;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.BatteryPercentPacket;
import com.ralrevio.connector.packets.batt.BatteryStatePacket;
import com.ralrevio.connector.packets.batt.LevelStatePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class Batt_Helper extends CharacteristicHelper implements Battery, BatteryPercent {

    private final static Logger L = new Logger("Batt_Helper");
    
    /**
     * Holds the latest data and the per-product flags and is accessed only under synchronized
     * (ML). Each Boolean flag is null until first asked, then computed once from the observer's
     * product type and kept.
     */
    private static class MustLock {

        /**
         * Latest level data; null until the first level is produced, which is what getBatteryData
         * returns before then.
         */
        Battery.Data        batteryLevelData;
        
        /**
         * Latest percent data; null until the first percent is published.
         */
        BatteryPercent.Data batteryPercentData;

        Boolean             isWallPowered;
        Boolean             isBatteryPercentPermitted;
        Boolean             isStages;
        Boolean             isShimano;
    }

    /**
     * Inclusive lower bounds for the generic table: 1–10 is CRITICAL, 11–50 LOW, 51 and up GOOD.
     */
    private static final int MIN_LEVEL_CRITICAL = 1;
    private static final int MIN_LEVEL_LOW      = 11;
    private static final int MIN_LEVEL_GOOD     = 51;

    @NonNull
    private final MustLock ML = new MustLock();
    
    /**
     * Null when built with the one-argument constructor; sendReadBatteryData then queues nothing
     * and returns false.
     */
    @Nullable
    private final BTLEGattSM mBtleGatt;

    /**
     * One copy-on-write set per data kind: duplicates are kept once, and notifications iterate
     * whatever the set holds when the posted runnable runs.
     */
    @NonNull
    private final CopyOnWriteArraySet<Battery.Listener> mLevelListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final CopyOnWriteArraySet<BatteryPercent.Listener> mPercentListeners = new CopyOnWriteArraySet<>();

    public Batt_Helper(@NonNull Observer observer, @Nullable BTLEGattSM gatt) {
        super(observer);
        mBtleGatt = gatt;
    }

   public Batt_Helper(@NonNull Observer observer) {
        this(observer, null);
    }

    @Override
    public void addListener(@NonNull Battery.Listener listener) {
        mLevelListeners.add(listener);
    }

    @Override
    public void addListener(@NonNull BatteryPercent.Listener listener) {
        mPercentListeners.add(listener);
    }

    @Override
    public Battery.Data getBatteryData() {
        synchronized (ML) {
            return ML.batteryLevelData;
        }
    }
    
    @Override
    public BatteryPercent.Data getBatteryPercentData() {
        synchronized (ML) {
            return ML.batteryPercentData;
        }
    }

    @Override
    public void processPacket(@NonNull final Packet packet) {
        // Wall-powered products never produce battery data, whatever packets arrive.
        if (isWallPowered())
            return;
        
        // Filters to battery-related packet types before taking the lock, so other packets skip
        // the synchronized block.
        if (   packet.isType(Packet.Type.BatteryLevelPacket) 
            || packet.isType(Packet.Type.PowerStatePacket) 
            || packet.isType(Packet.Type.LevelStatePacket) 
            || packet.isType(Packet.Type.BatteryStatePacket)
            || packet.isType(Packet.Type.BatteryPercentPacket)) {
            
            synchronized (ML) {
                switch (packet.getType()) {
                
                    case BatteryLevelPacket: {
                        
                        // Skipped for the special product type checked here, so for that type this
                        // packet publishes nothing.
                        if (isStages())
                            break;
                        
                        final BatteryLevelPacket batteryLevelPacket = (BatteryLevelPacket) packet;
                        final int batteryPercent = batteryLevelPacket.getBatteryLevel();

                        // Percent data is published only for the one permitted product type and
                        // only when the value is not -1. The level below is converted regardless,
                        // so -1 logs an error and yields no level.
                        if ((batteryPercent != -1) && isBatteryPercentPermitted()) {
                            onNewData(new BatteryPercentData(packet.getTimeMs(), batteryPercent));
                        }
                        
                        // Example: 50 percent maps to LOW, 51 to GOOD and 0 to null, which
                        // publishes no level.
                        Battery.BatteryLevel batteryLevel = convertBatteryPercentToLevel(batteryPercent);
                        if (batteryLevel != null) {
                            onNewData(new BatteryData(packet.getTimeMs(), batteryLevel));
                        }
                        break;
                    }
                    
                    case LevelStatePacket: {
                        final LevelStatePacket levelStatePacket = (LevelStatePacket) packet;
                        final int batteryPercent = levelStatePacket.getBatteryPercent();

                        Battery.BatteryLevel batteryLevel;
                        
                        // This packet carries a percent but produces only level data here, never
                        // percent data.
                        if (isStages()) {
                            batteryLevel = convertBatteryPercentToLevelStages(batteryPercent);
                        } else {
                            batteryLevel = convertBatteryPercentToLevel(batteryPercent);
                        }

                        if (batteryLevel != null) {
                            onNewData(new BatteryData(packet.getTimeMs(), batteryLevel));
                        }
                        break;
                    }
                    
                    case BatteryStatePacket: {
                        BatteryStatePacket batteryStatePacket = (BatteryStatePacket) packet;
                        // The packet object itself is stored as the data, through whichever
                        // onNewData overload its type matches; no conversion or product check
                        // applies.
                        onNewData(batteryStatePacket);
                        break;
                    }
                    
                    case BatteryPercentPacket: {
                        final BatteryPercentPacket batteryPercentPacket = (BatteryPercentPacket) packet;
                        
                        final int batteryPercent = batteryPercentPacket.getBatteryPercent();
                        // Unlike the level packet, this percent is published for every product and
                        // without the -1 check.
                        onNewData(new BatteryPercentData(packet.getTimeMs(), batteryPercent));
                        
                        Battery.BatteryLevel batteryLevel;
                        
                        // Example for 18 percent: the first table gives GOOD (above 15), the
                        // second LOW (below 20) and the generic one LOW (11 to 50).
                        if (isStages()) {
                            batteryLevel = convertBatteryPercentToLevelStages(batteryPercent);
                        } else if (isShimano()) {
                            batteryLevel = convertBatteryPercentToLevelShimano(batteryPercent);
                        } else {
                            batteryLevel = convertBatteryPercentToLevel(batteryPercent);
                        }
                        
                        if (batteryLevel != null) {
                            onNewData(new BatteryData(packet.getTimeMs(), batteryLevel));
                        }
                        
                        break;
                    }
                    
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void removeListener(@NonNull Battery.Listener listener) {
        mLevelListeners.remove(listener);
    }

    @Override
    public void removeListener(@NonNull BatteryPercent.Listener listener) {
        mPercentListeners.remove(listener);
    }
    
    /**
     * Returns true once reads are queued, not when values arrive. The special product type queues
     * only the level-state read; others queue three reads in order.
     */
    @Override
    public boolean sendReadBatteryData() {
        if (mBtleGatt == null) {
            L.e("sendReadBatteryData no mBtleGatt");
            return false;
        }
        
        if (isStages()) {
            mBtleGatt.queueRead(BTLECharacteristic.Type.BATTERY_LEVEL_STATE);
        } else {
            mBtleGatt.queueRead(BTLECharacteristic.Type.BATTERY_LEVEL);
            mBtleGatt.queueRead(BTLECharacteristic.Type.BATTERY_LEVEL_STATE);
            mBtleGatt.queueRead(BTLECharacteristic.Type.BATTERY_POWER_STATE);
        }
        return true;
    }

    @Override
    protected void clearListeners() {
        mLevelListeners.clear();
        mPercentListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
    }

    /**
     * Cached on first call; true only for one product type, the only case where level packets also
     * produce percent data.
     */
    private boolean isBatteryPercentPermitted() {
        synchronized (ML) {
            if (ML.isBatteryPercentPermitted == null) {
                final ProductType productType = getObserver().getProductType();

                // Only allow TICKR FIT extended battery info
                ML.isBatteryPercentPermitted = productType == ProductType.WAHOO_TICKR_FIT;
            }
            return ML.isBatteryPercentPermitted;
        }
    }
    
    private boolean isShimano() {
        synchronized (ML) {
            if (ML.isShimano == null) {
                final ProductType productType = getObserver().getProductType();

                if (productType == ProductType.SHIMANO_DI2) {
                    ML.isShimano = true;
                } else {
                    ML.isShimano = false;
                }
            }
            return ML.isShimano;
        }
    }

    private boolean isStages() {
        synchronized (ML) {
            if (ML.isStages == null) {
                final ProductType productType = getObserver().getProductType();

                if (productType == ProductType.STAGES_POWER) {
                    ML.isStages = true;
                } else {
                    ML.isStages = false;
                }
            }
            return ML.isStages;
        }
    }

    /**
     * Cached on first call from the product type; once it is true, processPacket drops every
     * packet for the life of this helper.
     */
    private boolean isWallPowered() {
        synchronized (ML) {
            if (ML.isWallPowered == null) {
                final ProductType productType = getObserver().getProductType();
                ML.isWallPowered = productType.isWallPowered();
            }
            return ML.isWallPowered;
        }
    }

    /**
     * Skips posting when no one listens. Otherwise the listener set is read when the runnable runs
     * on the callback handler, so listeners added or removed in between are seen.
     */
    private void notifyBatteryLevelData(@NonNull final Battery.Data data) {
        L.v("notifyBatteryLevelData", data);
        if (mLevelListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Battery.Listener listener : mLevelListeners) {
                    listener.onBatteryData(data);
                }
            }
        });
    }

    private void notifyBatteryPercentData(@NonNull final BatteryPercent.Data data) {
        L.v("notifyBatteryPercentData", data);
        if (mPercentListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (BatteryPercent.Listener listener : mPercentListeners) {
                    listener.onBatteryPercentData(data);
                }
            }
        });
    }

    /**
     * Registers the capability before locking, then stores and posts under ML, so
     * getBatteryPercentData already returns the new value when listeners run.
     */
    private void onNewData(@NonNull BatteryPercent.Data data) {
        registerCapability(Capability.CapabilityType.BatteryPercent);
        synchronized (ML) {
            ML.batteryPercentData = data;
            notifyBatteryPercentData(data);
        }
    }
    
    /**
     * Same order as the percent overload: register, then store and post under ML.
     */
    private void onNewData(@NonNull Battery.Data data) {
        registerCapability(Capability.CapabilityType.Battery);
        synchronized (ML) {
            ML.batteryLevelData = data;
            notifyBatteryLevelData(data);
        }
    }
    
    /**
     * Level data for a single component: the map holds exactly one entry, keyed by
     * SINGLE_COMPONENT_SYSTEM, so the count is 1 and the lowest level is that entry.
     */
    private static class BatteryData extends CapabilityData implements Battery.Data {

        @NonNull
        final ReadOnlyMap<SensorComponent, BatteryLevel> mBatteryLevels;

        BatteryData(long timeMs, @NonNull BatteryLevel systemBatteryLevel) {
            super(timeMs);

            Map<SensorComponent, BatteryLevel> batteryLevels = new HashMap<>();
            batteryLevels.put(SensorComponent.SINGLE_COMPONENT_SYSTEM, systemBatteryLevel);

            mBatteryLevels = new ReadOnlyHashMap<>(batteryLevels);
        }

        @Override
        public int getBatteryCount() {
            return 1;
        }

        @NonNull
        @Override
        public BatteryLevel getBatteryLevel() {
            // Falls back to UNKNOWN only if the stored entry is null.
            BatteryLevel batteryLevel = mBatteryLevels.get(SensorComponent.SINGLE_COMPONENT_SYSTEM);
            if (batteryLevel != null)
                return batteryLevel;
            return BatteryLevel.UNKNOWN;
        }

        @Nullable
        @Override
        public BatteryLevel getBatteryLevel(@NonNull SensorComponent sensorComponent) {
            return mBatteryLevels.get(sensorComponent);
        }

        @Override
        @NonNull
        public ReadOnlyMap<SensorComponent, BatteryLevel> getBatteryLevels() {
            return mBatteryLevels;
        }

        @Override
        @NonNull
        public BatteryLevel getLowestBatteryLevel() {
            return getBatteryLevel();
        }

        /**
         * A percentage gives no voltage, so this is always null.
         */
        @Nullable
        @Override
        public Float getLowestBatteryVoltage() {
            return null;
        }

        @NonNull
        @Override
        public ReadOnlyArray<SensorComponent> getSensorComponents() {
            return mBatteryLevels.keys();
        }

        @Override
        public String toString() {
            return "BatteryData [" + mBatteryLevels + "]";
        }
    }

    /**
     * Holds the percent exactly as received. No range check is applied here, so a value from a
     * percent packet is stored whatever it is.
     */
    private static class BatteryPercentData extends CapabilityData implements BatteryPercent.Data {
        
        final int mBatteryPercent;

        BatteryPercentData(long timeMs, int batteryPercent) {
            super(timeMs);
            mBatteryPercent = batteryPercent;
        }

        @Override
        public int getBatteryPercent() {
            return mBatteryPercent;
        }

        @Override
        public String toString() {
            return "BatteryPercentData [" + mBatteryPercent + "]";
        }
    }

    /**
     * Generic table built on the MIN_LEVEL constants; anything below 1, including -1 from level
     * packets, logs an error and returns null.
     */
    @Nullable
    private static BatteryLevel convertBatteryPercentToLevel(int levelPercent) {
        if (levelPercent >= MIN_LEVEL_GOOD) {
            return BatteryLevel.GOOD;
        } else if (levelPercent >= MIN_LEVEL_LOW) {
            return BatteryLevel.LOW;
        } else if (levelPercent >= MIN_LEVEL_CRITICAL) {
            return BatteryLevel.CRITICAL;
        } else {
            L.e("convertBatteryPercentToLevel invalid percent", levelPercent);
            return null;
        }
    }

    /**
     * Alternate table: 20 and up is GOOD, 6–19 LOW, 1–5 CRITICAL. Zero or below logs an error and
     * returns null, so no level data is published.
     */
    @Nullable
    private static BatteryLevel convertBatteryPercentToLevelShimano(int levelPercent) {
        if (levelPercent >= 20) {
            return BatteryLevel.GOOD;
        } else if (levelPercent > 5) {
            return BatteryLevel.LOW;
        } else if (levelPercent > 0) {
            return BatteryLevel.CRITICAL;
        } else {
            L.e("convertBatteryPercentToLevelShimano invalid percent", levelPercent);
            return null;
        }
    }

    /**
     * Another table: 16 and up is GOOD, 6–15 LOW, 1–5 CRITICAL, and zero or below returns null.
     * For 16 percent this gives GOOD where the generic table gives LOW.
     */
    @Nullable
    private static BatteryLevel convertBatteryPercentToLevelStages(int levelPercent) {
        if (levelPercent > 15) {
            return BatteryLevel.GOOD;
        } else if (levelPercent > 5) {
            return BatteryLevel.LOW;
        } else if (levelPercent > 0) {
            return BatteryLevel.CRITICAL;
        } else {
            L.e("convertBatteryPercentToLevelStages invalid percent", levelPercent);
            return null;
        }
    }

}
