/*
 * Exercises CruxPlanManager callback dispatch and CruxPlanId round trips. An anonymous manager
 * logs each typed callback as a string. The test then calls the putCruxResponse methods directly
 * and checks that only well-formed responses of the matching value type come out, in order. A
 * second test builds a plan from a file in a temporary folder and checks the name fallback. It
 * also checks that an id survives a Bundle round trip but not decoding after one byte of its
 * encoding is changed.
 */
package com.ralrevio.crux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.CruxPlanEventType;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.plan.CruxPlanProviderType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Workout plans, over the CruxAndroid stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CruxPlanTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void planManagerDispatchesNativeCallbacks() {
        final List<String> seen = new ArrayList<>();
        // Each override appends "TYPE=value" for actions or "TYPE:arg" for events, so the list
        // shows order and the value type that arrived (a double prints as 250.0).
        CruxPlanManager m = new CruxPlanManager() {
            @Override
            protected void onActionValue(CruxPlanActionType t, String v) {
                seen.add(t + "=" + v);
            }

            @Override
            protected void onActionValue(CruxPlanActionType t, double v) {
                seen.add(t + "=" + v);
            }

            @Override
            protected void onCruxPlanEvent(CruxPlanEventType t, int arg) {
                seen.add(t + ":" + arg);
            }
        };
        // the native plan runner calls back with request ids -1 (text), -2 (number), -3 (event)
        m.putCruxResponseString(-1, String.valueOf(CruxPlanActionType.MSG.getCode()), "Spin up");
        // The action code travels as the decimal string of getCode and the number 250 arrives as a
        // double, hence "ERG=250.0" below.
        m.putCruxResponseDouble(-2, String.valueOf(CruxPlanActionType.ERG.getCode()), 250);
        // Expected to reach onCruxPlanEvent as INTERVAL_STARTED:2.
        m.putCruxResponseDouble2(-3, "", CruxPlanEventType.INTERVAL_STARTED.getCode(), 2);
        // A key that is not a number must reach no callback.
        m.putCruxResponseString(-1, "not a code", "dropped");
        // MSG sent as a number under the text id is also expected to be dropped.
        m.putCruxResponseDouble(-1, String.valueOf(CruxPlanActionType.MSG.getCode()), 1); // wrong type
        assertEquals(List.of("MSG=Spin up", "ERG=250.0", "INTERVAL_STARTED:2"), seen);

        // nothing selected, no value set: the sentinel reads back as null
        assertNull(m.getSelectedPlan());
        assertNull(m.getActionValueNum(CruxPlanActionType.ERG));
    }

    @Test
    public void planIdAndName() throws Exception {
        File file = new File(tmp.newFolder("2"), "abc.plan");
        CruxPlanId id = new CruxPlanId(CruxPlanProviderType.TODAYS_PLAN, "abc");
        CruxPlan plan = new CruxPlan(id, file);
        assertEquals("abc.plan", plan.getNameNonNull()); // no NAME: the file name
        assertEquals("", plan.getPath());

        // After writing the id under "plan", fromBundle with the same name must return an equal
        // id, and with a name never written must return null.
        Bundle b = new Bundle();
        id.populateBundle(b, "plan");
        assertEquals(id, CruxPlanId.fromBundle(b, "plan"));
        assertNull(CruxPlanId.fromBundle(b, "other"));
        // Decoding a corrupted encoding is expected to give null, not a wrong id.
        byte[] bytes = id.encode();
        bytes[1] = 99; // no such provider
        assertNull(CruxPlanId.decode(new Decoder(bytes)));
    }
}
