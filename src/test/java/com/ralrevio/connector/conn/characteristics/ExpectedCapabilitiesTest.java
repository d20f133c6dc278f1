/*
 * Checks which capabilities BTLEConnectionParams reports for a sensor without connecting to it.
 * The first test checks the set listed for a product recognised by its advertised name. The second
 * connects a BTLESensor, takes its battery capability, lets pending work settle and closes it. It
 * then builds fresh params for the same device to see that the battery is now expected.
 */
package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;
import java.util.HashSet;

/**
 * The capabilities a sensor is expected to have come from its product type
 * (BTLEProductCapabilityLookup, gated ones left out) plus those it showed once (CapabilityStore).
 */
@RunWith(RobolectricTestRunner.class)
public class ExpectedCapabilitiesTest {

    /**
     * The application context that both lookups read from.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void productTypeGivesTheExpectedCapabilitiesWithoutGatedOnes() {
        // The address only has to be well formed for the default adapter to return a remote
        // device.
        BTLEConnectionParams tickrX = new BTLEConnectionParams("TICKR X 1A2B",
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("D6:1B:22:5E:40:08"), SensorType.HEARTRATE);
        // Compared as sets, so the order and any repeats in the returned collection don't matter.
        assertEquals(EnumSet.of(CapabilityType.Heartrate, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion,
                CapabilityType.RunDistance, CapabilityType.RunMotion, CapabilityType.RunSmoothness, CapabilityType.RunSpeed,
                CapabilityType.RunStepRate, CapabilityType.RunStride, CapabilityType.CrankRevs, CapabilityType.DeviceTap),
                new HashSet<>(tickrX.getCapabilities(app))); // no ActivityControl, ActivityDownload, RunCalibration
    }

    @Test
    public void aCapabilityShownOnceIsExpectedFromThenOn() {
        BTLESensor strap = new BTLESensor("TICKR 1A2B", SensorType.HEARTRATE);
        // Before the strap has connected, battery is not among its expected capabilities.
        assertFalse(new BTLEConnectionParams(strap.device, SensorType.HEARTRATE).hasCapability(app, CapabilityType.Battery));
        strap.with(Type.HEARTRATE_MEASUREMENT).withValue(Type.BATTERY_LEVEL, 80).connect();
        strap.cap(CapabilityType.Battery); // this strap also reports its battery
        // Runs pending work before closing, so that what the connection learned is in place before
        // the params are built again.
        BTLESensor.settle(0);
        strap.close();

        // The app builds the params again (say, after a restart): the battery is now expected.
        BTLEConnectionParams again = new BTLEConnectionParams(strap.device, SensorType.HEARTRATE);
        assertTrue(again.hasCapability(app, CapabilityType.Battery));
        assertTrue(again.hasCapability(app, CapabilityType.Heartrate));
        assertFalse(again.hasCapability(app, CapabilityType.BikePower));
    }
}
