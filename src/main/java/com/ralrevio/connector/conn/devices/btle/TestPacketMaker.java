/*
 * Turns test broadcast intents into sensor packets. createFilter lists five action names, and
 * createPacketFromIntent dispatches on the same names to one builder per packet kind. Each builder
 * reads its fields from intent extras and stamps the packet with the current time. An action
 * matching none of the five yields null, and absent extras become sentinels, zeros or nulls
 * depending on the builder.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Intent;
import android.content.IntentFilter;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.CPMMW_Packet;
import com.ralrevio.connector.packets.CSCM_Packet;
import com.ralrevio.connector.packets.HRM_Packet;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;

/**
 * Makes packets based on intents.
 */
public class TestPacketMaker {
    
    private final static Logger LOG = new Logger("TestPacketMaker");
    
    /**
     * These action strings must match those tested in createPacketFromIntent; an action added to
     * one must be added to the other.
     */
    public static IntentFilter createFilter() {
        final IntentFilter filter = new IntentFilter();
        
        filter.addAction("BTLE_TEST_HRM_PACKET");
        filter.addAction("BTLE_TEST_CSCM_PACKET");
        filter.addAction("BTLE_TEST_CPMMW_PACKET");
        filter.addAction("BTLE_TEST_RSCM_PACKET");
        filter.addAction("BTLE_TEST_TXMAC_PACKET");
        
        return filter;
    }
    
    /**
     * Returns null for an action that matches none of the five, after logging it, so callers must
     * handle null.
     */
    public static Packet createPacketFromIntent(Intent intent) {
        Packet packet = null;
        
        final String action = intent.getAction();
        
        if (action.equals("BTLE_TEST_HRM_PACKET")) {
            packet = createHrmPacket(intent);
        } else if (action.equals("BTLE_TEST_CSCM_PACKET")) {
            packet = createCscmPacket(intent);
        } else if (action.equals("BTLE_TEST_CPMMW_PACKET")) {
            packet = createCpmmwPacket(intent);
        } else if (action.equals("BTLE_TEST_RSCM_PACKET")) {
            packet = createRscmPacket(intent);
        } else if (action.equals("BTLE_TEST_TXMAC_PACKET")) {
            packet = createTxmacPacket(intent);
        }
        
        LOG.i("createPacketFromIntent", action, packet);
        
        return packet;
    }
    
    private static CPMMW_Packet createCpmmwPacket(Intent intent) {
        // -1 marks an absent extra; power is passed on unchecked, while the optional fields below
        // are set only when non-negative.
        final int power = intent.getIntExtra("instantPowerWatts", -1);
        final int balance = intent.getIntExtra("leftPedalPowerPercent", -1);
        // The scaling happens before the check, so an absent extra gives 32 * -1 = -32 and is
        // skipped, while 5 gives 160.
        final int torque = 32 * intent.getIntExtra("accumTorqueNm", -1);
        final int wheelR = intent.getIntExtra("wheelRevs", -1);
        final int wheelT = intent.getIntExtra("wheelRevsTime1024", -1);
        final int crankR = intent.getIntExtra("crankRevs", -1);
        final int crankT = intent.getIntExtra("crankRevsTime1024", -1);
        
        CPMMW_Packet packet = new CPMMW_Packet(System.currentTimeMillis(), power);
        
        if (balance >= 0)
            packet.setPedalPowerBalance(balance);
        
        if (torque >= 0)
            packet.setAccumulatedTorque(torque);
        
        // Times are passed as read, so revs given without their time send -1 as the time.
        if (crankR >= 0)
            packet.setCrankRevs(crankR, crankT);
        
        if (wheelR >= 0)
            packet.setWheelRevs(wheelR, wheelT);
        
        return packet;
    }
    
    /**
     * Nothing is checked here, so each absent extra reaches the packet as -1; wheel revs are read
     * as int and widened to long.
     */
    private static CSCM_Packet createCscmPacket(Intent intent) {
        final int crankR = intent.getIntExtra("crankRevs", -1);
        final int crankT = intent.getIntExtra("crankRevsTime1024", -1);
        final long wheelR = intent.getIntExtra("wheelRevs", -1);
        final int wheelT = intent.getIntExtra("wheelRevsTime1024", -1);
        
        return new CSCM_Packet(System.currentTimeMillis(), crankR, crankT, wheelR, wheelT);
    }
    
    /**
     * An absent bpm gives 0; this constructor takes the time as its second argument, unlike the
     * other builders.
     */
    private static HRM_Packet createHrmPacket(Intent intent) {
        final int heartrate = intent.getIntExtra("bpm", 0);
        
        return new HRM_Packet(heartrate, System.currentTimeMillis());
    }
    
    /**
     * Each field stays null unless hasExtra finds it, so an absent value and an explicit 0 reach
     * the packet differently.
     */
    private static RSCM_Packet createRscmPacket(Intent intent) {
        Integer instantaneousCadenceRpm = null;
        Integer totalDistanceMeters = null;
        Float instantaneousSpeedMps = null;
        Float instantaneousStrideLengthMeters = null;
        Boolean isRunning = null;
        
        if (intent.hasExtra("instantaneousCadenceRpm"))
            instantaneousCadenceRpm = intent.getIntExtra("instantaneousCadenceRpm", 0);
        
        if (intent.hasExtra("totalDistanceMeters"))
            totalDistanceMeters = intent.getIntExtra("totalDistanceMeters", 0);
        
        if (intent.hasExtra("instantaneousSpeedMps"))
            instantaneousSpeedMps = intent.getFloatExtra("instantaneousSpeedMps", 0f);
        
        if (intent.hasExtra("instantaneousStrideLengthMeters"))
            instantaneousStrideLengthMeters = intent.getFloatExtra("instantaneousStrideLengthMeters", 0f);
        
        if (intent.hasExtra("isRunning"))
            isRunning = intent.getBooleanExtra("isRunning", false);
        
        LOG.i("create_RSCM_Packet instantaneousCadenceRpm=", instantaneousCadenceRpm);
        LOG.i("create_RSCM_Packet totalDistanceMeters=", totalDistanceMeters);
        LOG.i("create_RSCM_Packet instantaneousSpeedMps=", instantaneousSpeedMps);
        LOG.i("create_RSCM_Packet instantaneousStrideLengthMeters=", instantaneousStrideLengthMeters);
        LOG.i("create_RSCM_Packet isRunning=", isRunning);
        
        return new RSCM_Packet(instantaneousCadenceRpm, totalDistanceMeters, instantaneousSpeedMps,
                instantaneousStrideLengthMeters, isRunning);
    }
    
    /**
     * The three axes, motionCount and motionCountTime1024 fall back to 0 when absent, while gctMs,
     * tapCount and verticalOsc stay null unless present.
     */
    private static TXMAC_Packet createTxmacPacket(Intent intent) {
        final int ma_x = intent.getIntExtra("ma_x", 0);
        final int ma_y = intent.getIntExtra("ma_y", 0);
        final int ma_z = intent.getIntExtra("ma_z", 0);
        final int motionCount = intent.getIntExtra("motionCount", 0);
        final int motionCountTime1024 = intent.getIntExtra("motionCountTime1024", 0);
        
        Integer gctMs = null;
        Integer tapCount = null;
        Integer verticalOsc = null;
        
        if (intent.hasExtra("gctMs"))
            gctMs = intent.getIntExtra("gctMs", 0);
        
        if (intent.hasExtra("tapCount"))
            tapCount = intent.getIntExtra("tapCount", 0);
        
        if (intent.hasExtra("verticalOsc"))
            verticalOsc = intent.getIntExtra("verticalOsc", 0);
        
        LOG.i("create_TXMAC_Packet ma_x=", ma_x);
        LOG.i("create_TXMAC_Packet ma_y=", ma_y);
        LOG.i("create_TXMAC_Packet ma_z=", ma_z);
        LOG.i("create_TXMAC_Packet motionCount=", motionCount);
        LOG.i("create_TXMAC_Packet motionCountTime1024=", motionCountTime1024);
        LOG.i("create_TXMAC_Packet gctMs=", gctMs);
        LOG.i("create_TXMAC_Packet tapCount=", tapCount);
        LOG.i("create_TXMAC_Packet verticalOsc=", verticalOsc);
        
        return new TXMAC_Packet(System.currentTimeMillis(), ma_x, ma_y, ma_z, motionCount, motionCountTime1024,
                gctMs, tapCount, verticalOsc);
    }
}
