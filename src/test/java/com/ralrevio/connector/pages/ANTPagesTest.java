/*
 * Builds eight-byte ANT payloads and checks how page numbers are sorted into categories. It also
 * checks how the common, gear-and-battery and muscle oxygen pages decode their fields. Multi-byte
 * fields are little-endian, and several cases cover values out of range that decode to a sentinel
 * instead of the raw number.
 */
package com.ralrevio.connector.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.pages.antplus.ANTDataPageCommonManufacturerInfo;
import com.ralrevio.connector.pages.antplus.ANTDataPageCommonProductInfo;
import com.ralrevio.connector.pages.antplus.ANTPlusCommonPageType;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenDataPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenMeasurementDataPage;
import com.ralrevio.connector.pages.shimano.ANTDataPageShim;
import com.ralrevio.connector.pages.shimano.ANTDataPageShimBattSpeeds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Decoding rules of the ANT pages that the ANT sensor connections rest on. */
@RunWith(RobolectricTestRunner.class)
public class ANTPagesTest {

    /**
     * Zero-fills every byte the caller leaves unset, so each payload is the full eight bytes the
     * decoders index into; it takes at most eight values.
     */
    private static byte[] page(int... b) {
        byte[] p = new byte[8];
        for (int i = 0; i < b.length; i++) p[i] = (byte) b[i];
        return p;
    }

    @Test
    public void pageNumbersRouteToTheirCategory() {
        // Byte 0 is the page number; 0x01, 0x50, 0x5E and 0xF0 land in four categories, and 0x80
        // in UNKNOWN.
        assertEquals(ANTDataPage.ANTDataPageType.DEVICE_TYPE_SPECIFIC, ANTDataPage.ANTDataPageType.fromPayload(page(0x01)));
        assertEquals(ANTDataPage.ANTDataPageType.COMMON, ANTDataPage.ANTDataPageType.fromPayload(page(0x50)));
        assertEquals(ANTDataPage.ANTDataPageType.BROADCAST_FIT, ANTDataPage.ANTDataPageType.fromPayload(page(0x5E)));
        assertEquals(ANTDataPage.ANTDataPageType.UNKNOWN, ANTDataPage.ANTDataPageType.fromPayload(page(0x80)));
        assertEquals(ANTDataPage.ANTDataPageType.MANUFACTURER_SPECIFIC, ANTDataPage.ANTDataPageType.fromPayload(page(0xF0)));
        // Among common page numbers, 0x52 is named and 0x5D is not.
        assertEquals(ANTPlusCommonPageType.BATTERY_STATUS, ANTPlusCommonPageType.fromPageNumber(0x52));
        assertEquals(ANTPlusCommonPageType.UNKNOWN, ANTPlusCommonPageType.fromPageNumber(0x5D));
        // 0xF0 comes back as 240, so the page number is read unsigned.
        assertEquals(0xF0, new ANTDataPage(page(0xF0)).getPageNumber());
    }

    @Test
    public void commonPagesDecodeLittleEndianFields() {
        ANTDataPageCommonManufacturerInfo m = new ANTDataPageCommonManufacturerInfo(page(0x50, 0xFF, 0xFF, 7, 0x20, 0x01, 0x34, 0x12));
        // Bytes 1 and 2 (0xFF) are skipped. Hardware revision is byte 3, the manufacturer id bytes
        // 4 to 5 (0x20, 0x01 gives 0x0120), and the model bytes 6 to 7 (0x34, 0x12 gives 0x1234).
        assertEquals(7, m.getHardwareRevision());
        assertEquals(0x0120, m.getManufacturerId());
        assertEquals(0x1234, m.getModelNumber());

        // A serial above Integer.MAX_VALUE stays positive
        ANTDataPageCommonProductInfo p = new ANTDataPageCommonProductInfo(page(0x51, 0xFF, 3, 12, 0x01, 0x00, 0x00, 0xF0));
        // Byte 2 is the supplemental revision 3, and byte 3 the main revision 12.
        assertEquals(12, p.getSoftwareRevisionMain());
        assertEquals(3, p.getSoftwareRevisionSupplemental());
        // Bytes 4 to 7 give 0xF0000001, returned as a long so that the top bit counts as value,
        // not sign.
        assertEquals(0xF0000001L, p.getSerialNumber());
    }

    @Test
    public void shimanoBatteryAndSpeedsPage() {
        // switch input 0, front gear code 2, rear gear code 11, battery 80%, system normal
        ANTDataPageShimBattSpeeds p = (ANTDataPageShimBattSpeeds) ANTDataPageShim.create(page(0x00, 0, 2, 11, 80, 0));
        // Gear codes start at 1, so the index is the code minus one: front 2 gives 1, rear 11
        // gives 10.
        assertEquals(1, p.getGearIndex(GearSelection.GearType.FRONT));
        assertEquals(10, p.getGearIndex(GearSelection.GearType.REAR));
        assertEquals(80, p.getBatteryLevelPercent());

        // gear code 0 is no valid gear; a battery level above 100 reads as 0
        ANTDataPageShimBattSpeeds q = (ANTDataPageShimBattSpeeds) ANTDataPageShim.create(page(0x00, 0, 0, 3, 254, 0));
        // Gear code 0 yields -1, and battery byte 254 yields 0.
        assertEquals(-1, q.getGearIndex(GearSelection.GearType.FRONT));
        assertEquals(0, q.getBatteryLevelPercent());

        // Page 0x05 has no decoder here, so create returns null.
        assertNull(ANTDataPageShim.create(page(0x05)));
    }

    @Test
    public void muscleOxygenMeasurementPage() {
        // 12 bits total hemoglobin (12.34 g/dl), 10 bits previous (65.5 %), 10 bits current SmO2
        long bits = 1234 | (655L << 12) | (1022L << 22);
        // The 32-bit word goes into bytes 4 to 7, little-endian; byte 1 is the event count 5, and
        // byte 2 holds the notification bit 0x01.
        byte[] p = page(0x01, 5, 0x01, 0x00, (int) bits, (int) (bits >> 8), (int) (bits >> 16), (int) (bits >> 24));
        ANTPlusMuscleOxygenMeasurementDataPage m = (ANTPlusMuscleOxygenMeasurementDataPage) ANTPlusMuscleOxygenDataPage.Factory.create(p);
        assertEquals(5, m.getEventCount());
        assertTrue(m.getNotifications().contains(ANTPlusMuscleOxygenMeasurementDataPage.Notification.UTC_TIME_REQUIRED));
        assertEquals(ANTPlusMuscleOxygenMeasurementDataPage.ReadingState.VALID, m.getTotalHemoglobinConcentrationReadingState());
        // 1234 in hundredths gives 12.34 g/dl.
        assertEquals(12.34, m.getTotalHemoglobinConcentration(), 1e-9);
        // 1022 means the ambient light is too high, not a reading
        assertEquals(ANTPlusMuscleOxygenMeasurementDataPage.ReadingState.AMBIENT_LIGHT_TOO_HIGH,
                m.getCurrentSaturatedHemoglobinPercentReadingState());
    }
}
