/*
 * Installs a recording sender, sends two events, clears the sender and sends a third, then checks
 * that exactly the first two arrived and how their fields are formatted. The sender is static, so
 * setting it to null at the end also keeps it from reaching other tests.
 */
package com.ralrevio.connector.util.log;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's usage events go to the sender the app hands in, and nowhere without one. */
@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsTest {

    @Test
    public void eventsReachOnlyTheSenderSet() {
        Context ctx = RuntimeEnvironment.getApplication();
        List<String> sent = new ArrayList<>();
        GoogleAnalytics.setSender((category, action, name, value) ->
                sent.add(category + "|" + action + "|" + name + "|" + value));
        // In debug builds the action gets a "-dev" suffix, so the expected strings take it from
        // the same check.
        String dev = AppEnv.isDebug(ctx) ? "-dev" : "";

        GoogleAnalytics.firmwareUpgradeResultDfu(ctx, ProductType.STAGES_POWER, "OK", 3, 12);
        GoogleAnalytics.error(ctx, "BTLEGatt", "releaseExclusiveMode", 1, "x");
        GoogleAnalytics.setSender(null);
        GoogleAnalytics.error(ctx, "dropped", "no sender");

        assertEquals(2, sent.size());
        // The value 30012 equals 3 × 10000 + 12, and the label gets the product type's name in
        // parentheses.
        assertEquals("api|firmwareUpgradeResultDfu" + dev + "|OK (STAGES_POWER)|30012", sent.get(0));
        // The error arguments join into "BTLEGatt.releaseExclusiveMode: 1 x"; no value is given,
        // so null is passed.
        assertEquals("api|error" + dev + "|BTLEGatt.releaseExclusiveMode: 1 x|null", sent.get(1));
    }
}
