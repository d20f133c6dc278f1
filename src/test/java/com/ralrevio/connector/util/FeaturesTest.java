/*
 * Checks the static feature gate: enable and disable refuse keys they do not recognise, and the
 * defaults hold only the three firmware checks. It also checks the firmware check and upgrade
 * answers for two product types. The gate is static state, so an enable that succeeded here would
 * carry into the default loop.
 */
package com.ralrevio.connector.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.conn.connections.params.ProductType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feature gate. Only its defaults and refusals are tried; no key is made. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {

    @Test
    public void unknownOrMalformedKeysChangeNothing() {
        String unknown = "00000000-0000-0000-0000-000000000000";
        assertFalse(Features.enable(unknown));
        assertFalse(Features.enable("not a key"));
        assertFalse(Features.disable(unknown));
        // Walks every type in Features.Type.VALUES, so a new type that starts enabled must also be
        // added to the default list here.
        for (int type : Features.Type.VALUES) {
            // Only the firmware checks start enabled, and nothing above changed that.
            boolean byDefault = type == Features.Type.FIRMWARE_CHECK
                    || type == Features.Type.FIRMWARE_CHECK_ECHO
                    || type == Features.Type.FIRMWARE_CHECK_BOISE;
            assertTrue("feature " + type, Features.isEnabled(type) == byDefault);
        }
    }

    @Test
    public void firmwareCheckNeedsThePerProductFlagOffTheList() {
        assertTrue(Features.isFirmwareCheckEnabled(ProductType.GENERIC_FITNESS_EQUIPMENT));
        // The same per-product check gives opposite answers for the two product types.
        assertFalse(Features.isFirmwareCheckEnabled(ProductType.STAGES_POWER));
        assertFalse(Features.isFirmwareUpgradeEnabled(ProductType.GENERIC_FITNESS_EQUIPMENT));
    }
}
