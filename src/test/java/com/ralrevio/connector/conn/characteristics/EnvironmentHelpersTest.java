/*
 * Feeds raw environmental-characteristic bytes to three helpers that share one HelperHost. It
 * checks their decoded temperature, pressure and elevation, the elevation calibration, the
 * barometer's range check and the temperature's rate limit. Each notification goes to all three
 * helpers in turn. Capability detections are asserted only after the main looper has been idled.
 */
package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.conn.characteristics.HelperHost.idle;
import static com.ralrevio.connector.conn.characteristics.HelperHost.receive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The environmental characteristic (0xE00B) feeds the DWE, barometer and temperature
 * helpers, as BTLEDevice wires all three to it.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentHelpersTest {

    /**
     * The product type the helpers see through getProductType.
     */
    private final HelperHost host = new HelperHost(ProductType.WAHOO_ELEMNT);

    private final DWE_Helper dwe = new DWE_Helper(host.app(), host);

    private final BaromHelper barom = new BaromHelper(host);

    private final TempHelper temp = new TempHelper(host);

    /**
     * Hands the same bytes to dwe, then barom, then temp.
     */
    private void receiveAll(int... bytes) {
        for (CharacteristicHelper helper : new CharacteristicHelper[] {dwe, barom, temp}) {
            receive(helper, Type.DISPLAY_WAHOO_ENVIRONMENTAL, bytes);
        }
    }

    @Test
    public void pressureAndTemperatureGiveEnvironmentAndCalibratedElevation() {
        // flags 0x03: pressure (uint24, 1/100 Pa) 101325.00 Pa, temperature (1/100 degC) 21.50
        receiveAll(0x03, 0x14, 0x9C, 0x9A, 0x66, 0x08);
        assertEquals(21.5, dwe.getEnvironmentData().getTemperature().asDegreesCelcius(), 1e-9);
        assertEquals(101325, dwe.getEnvironmentData().getPressure().asNewtonPerMeterSquared(), 1e-6);
        assertEquals(0, dwe.getElevationData().getElevation().asMeters(), 0.01); // standard pressure
        assertEquals(1013.25, barom.getPressureData().getPressure().asMillibar(), 1e-6);
        assertNull(barom.getPressureData().getCalibratedElevation());
        assertEquals(21.5, temp.getTemperatureData().getTemperature().asDegreesCelcius(), 1e-9);

        // The rider says this is 100 m: the same pressure now reads 100 m, a lower one higher.
        assertTrue(dwe.calibrateElevation(Distance.fromMeters(100)));
        assertTrue(barom.calibrateElevation(Distance.fromMeters(100)));
        // Flags 0x01: pressure alone, the same 101325 Pa as before.
        receiveAll(0x01, 0x14, 0x9C, 0x9A);
        assertEquals(100, dwe.getElevationData().getElevation().asMeters(), 0.01);
        assertEquals(100, barom.getPressureData().getCalibratedElevation().asMeters(), 0.01);
        receiveAll(0x01, 0x54, 0xC7, 0x98); // 1001.25 mbar
        // 12 mbar less, at roughly 8 m per millibar near sea level, is about 100 m higher, so the
        // reading is above 190 m.
        assertTrue(dwe.getElevationData().getElevation().asMeters() > 190);

        // 400 mbar is outside the barometer's range: dropped, the last reading stays.
        receiveAll(0x01, 0x00, 0x09, 0x3D);
        assertEquals(1001.25, barom.getPressureData().getPressure().asMillibar(), 1e-6);
        // A new temperature within 5 s of the last one is not sent.
        receiveAll(0x02, 0x34, 0x08);
        assertEquals(21.5, temp.getTemperatureData().getTemperature().asDegreesCelcius(), 1e-9);
        // Detections are posted to the main thread and appear in this order only once it runs.
        idle();
        assertEquals(List.of(CapabilityType.Environment, CapabilityType.Elevation, CapabilityType.PressureCapability,
                CapabilityType.TemperatureCapability), host.detected);
    }

    @Test
    public void temperatureIsASigned16BitValue() {
        // flags 0x02: temperature 0xFE0C, -500 hundredths of a degree
        receiveAll(0x02, 0x0C, 0xFE);
        assertEquals(-5.0, dwe.getEnvironmentData().getTemperature().asDegreesCelcius(), 1e-9);
        assertEquals(-5.0, temp.getTemperatureData().getTemperature().asDegreesCelcius(), 1e-9);
    }
}
