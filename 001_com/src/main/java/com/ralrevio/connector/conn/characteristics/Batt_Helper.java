/*
 * Tracks the battery level a device reports, mapping each raw percentage to a coarse BatteryLevel
 * and posting every new reading to listeners through the callback handler. processPacket updates
 * the shared BatteryState under its lock. Which percentage mapping applies, and which packet types
 * count, depends on whether the observer reports one specific product type; that answer is worked
 * out once and cached. sendReadBatteryData queues reads on whichever of the three characteristics
 * are present and then starts the gatt's command execution.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEGatt;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.LevelStatePacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implementation of {@link Battery}.
 */
public class Batt_Helper extends CharacteristicHelper implements Battery {
    
    private static final Logger L = new Logger("Batt_Helper");
    
    /**
     * Lower bounds for levelFromPercent: 51 and above is GOOD, 11 to 50 is LOW, 1 to 10 is
     * CRITICAL, and 0 or below is UNKNOWN.
     */
    public static final int MIN_LEVEL_CRITICAL = 1;
    public static final int MIN_LEVEL_LOW = 11;
    public static final int MIN_LEVEL_GOOD = 51;
    public static final int LEVEL_UNKNOWN = -1;
    
    //*************************************************************************
    // Member data
    
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    
    /**
     * Any of these may be null, as the one-argument constructor shows. A null characteristic is
     * simply not read.
     */
    private final BTLECharacteristic bl_Chr; 
    private final BTLECharacteristic bls_Chr; 
    private final BTLECharacteristic bps_Chr; 
    
    private final BTLEGatt gatt;
    
    /**
     * data is null until the first reading is processed. stagesPowerFlag is null until
     * isStagesPowerDevice first computes it, and it is fixed after that.
     */
    private static class BatteryState {
        public Data data;
        public Boolean stagesPowerFlag;
    }
    private final BatteryState state = new BatteryState();
    
    /**
     * With no gatt, this helper only handles incoming packets, and sendReadBatteryData always
     * returns false.
     */
    public Batt_Helper(Observer observer) {
        this(observer, null, null, null, null);
    }
    
    public Batt_Helper(Observer observer, BTLECharacteristic bl_Chr, BTLECharacteristic bls_Chr, BTLECharacteristic bps_Chr, BTLEGatt gatt) {
        super(observer);
        this.bl_Chr = bl_Chr;
        this.bls_Chr = bls_Chr;
        this.bps_Chr = bps_Chr;
        this.gatt = gatt;
    }
    
    //*************************************************************************
    // Battery Implementation
    
    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }
    
    @Override
    public Data getBatteryData() {
        synchronized (state) {
            return state.data;
        }
    }
    
    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        
        registerCapability(Capability.CapabilityType.Battery);
    }
    
    @Override
    public void processPacket(Packet packet) {
        if (packet.isType(Packet.Type.BatteryLevelPacket) || 
            packet.isType(Packet.Type.PowerStatePacket) || 
            packet.isType(Packet.Type.LevelStatePacket)
        ) {
            // Computed before entering the state lock. isStagesPowerDevice takes the same lock,
            // which is reentrant for this thread.
            boolean stagesPower = isStagesPowerDevice();
            
            synchronized (state) {
                switch (packet.getType()) {
                case BatteryLevelPacket:
                    // For the flagged product type this packet is ignored, and only
                    // LevelStatePacket updates the reading.
                    if (!stagesPower) {
                        BatteryLevel level = levelFromPercent(((BatteryLevelPacket) packet).getBatteryLevel());
                        // The reading is stamped with the packet's reception time, not with the
                        // time it is processed.
                        state.data = new Data(TimeInstant.fromMillisecondsSinceRef(packet.getReceptionTimeMsSinceRef()), level);
                        notifyBatteryData(state.data);
                    }
                    break;
                case LevelStatePacket:
                    LevelStatePacket lsp = (LevelStatePacket) packet;
                    final BatteryLevel level;
                    // The two mappings split differently. A reading of 20 gives GOOD for the
                    // flagged product (greater than 15) but LOW otherwise (below 51). A reading of
                    // 12 gives LOW in both.
                    if (stagesPower) {
                        level = levelFromPowerStatePercent(lsp.getBatteryLevel());
                    } else {
                        level = levelFromPercent(lsp.getBatteryLevel());
                    }
                    state.data = new Data(TimeInstant.fromMillisecondsSinceRef(packet.getReceptionTimeMsSinceRef()), level);
                    notifyBatteryData(state.data);
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
    
    @Override
    public boolean sendReadBatteryData() {
        if (gatt != null) {
            BTLECharacteristic bl = bl_Chr;
            BTLECharacteristic bls = bls_Chr;
            BTLECharacteristic bpsChr = bps_Chr;
            
            // For the flagged product type, only the bls characteristic is read.
            if (isStagesPowerDevice()) {
                bl = null;
                bpsChr = null;
            }
            
            if (bl != null) {
                gatt.queueCommand(bl.createRead());
            }
            if (bls != null) {
                gatt.queueCommand(bls.createRead());
            }
            if (bpsChr != null) {
                gatt.queueCommand(bpsChr.createRead());
            }
            
            // Queued reads run through the gatt in order. The method returns true once they are
            // queued, not when a read succeeds.
            gatt.executeCurrentCommandAndCheckNext();
            
            return true;
        }
        return false;
    }
    
    private boolean isStagesPowerDevice() {
        synchronized (state) {
            if (state.stagesPowerFlag == null) {
                if (getObserver().getProductType() == ProductType.STAGES_POWER) {
                    state.stagesPowerFlag = true;
                } else {
                    state.stagesPowerFlag = false;
                }
            }
            if (state.stagesPowerFlag != null) {
                return state.stagesPowerFlag;
            }
        }
        return false;
    }
    
    private void notifyBatteryData(final Data data) {
        L.d("notifyBatteryData", data);
        if (listeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onBatteryData(data);
                }
            }
        });
    }
    
    @Override
    protected void clearListeners() {
        listeners.clear();
    }
    
    private static BatteryLevel levelFromPercent(int percent) {
        final BatteryLevel level;
        if (percent >= MIN_LEVEL_GOOD) {
            level = BatteryLevel.GOOD;
        } else if (percent >= MIN_LEVEL_LOW){
            level = BatteryLevel.LOW;
        } else if (percent >= MIN_LEVEL_CRITICAL){
            level = BatteryLevel.CRITICAL;
        } else {
            level = BatteryLevel.UNKNOWN;
        }
        return level;
    }
    
    /**
     * Uses strict bounds: above 15 is GOOD, 6 to 15 is LOW, 1 to 5 is CRITICAL, and 0 or below is
     * UNKNOWN.
     */
    private static BatteryLevel levelFromPowerStatePercent(int powerStatePercent) {
        final BatteryLevel level;
        
        if (powerStatePercent > 15) {
            level = BatteryLevel.GOOD;
        } else if (powerStatePercent > 5){
            level = BatteryLevel.LOW;
        } else if (powerStatePercent > 0){
            level = BatteryLevel.CRITICAL;
        } else {
            level = BatteryLevel.UNKNOWN;
        }
        return level;
    }
    
}
