/*
 * Checks three things. The display config survives both a byte encode and decode and a JSON round
 * trip, the log-sync state machine turns response calls into callbacks, and the watchface config
 * cleans its widget list on encode. In the last two tests, Robolectric shadows play the native
 * methods: NoCruxLibrary keeps the native library from loading, and the other shadows keep their
 * state in static lists. describe flattens each page to one line so that two configs compare as
 * strings.
 */
package com.ralrevio.crux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.display.CruxDisplayPageType;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceCfg;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceWidget;
import com.ralrevio.crux.product_specific.rnnr.CruxLogSyncSm;
import com.ralrevio.crux.track.CruxDefnCategory;
import com.ralrevio.crux.track.CruxDefnType;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Display config codec, the watchface config's widget cache and the log-sync state machine's Java side. */
@RunWith(RobolectricTestRunner.class)
public class CruxDeviceCfgTest {

    /**
     * Writes one line per page: id, type, enabled flag, quoted title and field list; fields not
     * written here are not compared.
     */
    private static String describe(CruxDisplayCfg cfg) {
        StringBuilder sb = new StringBuilder();
        for (CruxDisplayPage p : cfg.getPages()) {
            sb.append(p.getId()).append(' ').append(p.getPageType()).append(' ').append(p.isEnabled())
                    .append(" '").append(p.getTitle()).append("' ").append(p.getCruxDefnTypes()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void displayCfgRoundTripsThroughBytesAndJson() throws Exception {
        CruxDisplayCfg cfg = CruxDisplayCfg.getDefault(true);
        CruxDisplayPage plan = cfg.getPage(CruxDisplayPageType.PLANNED_WORKOUT);
        // The default plan page holds four planned-workout fields; removing them returns that
        // count and leaves two other fields.
        assertEquals(4, plan.removeAll(CruxDefnCategory.PLANNED_WORKOUT));
        assertEquals(List.of(CruxDefnType.POWER_03S, CruxDefnType.SPEED_CMP_AVG), plan.getCruxDefnTypes());
        plan.setTitle("Plan");
        cfg.getPage(CruxDisplayPageType.MAP).setEnabled(false);

        CruxDisplayCfg fromBytes = CruxDisplayCfg.decode(new Decoder(cfg.encode()));
        // The default config has seven pages, and after decoding the next free id is 7.
        assertEquals(7, fromBytes.getPageCount());
        assertEquals(describe(cfg), describe(fromBytes));
        assertEquals(7, fromBytes.nextPageId());

        // The JSON goes through a String, so the parse path is what gets checked.
        CruxDisplayCfg fromJson = CruxDisplayCfg.fromJson(cfg.toJson().toString());
        assertEquals(describe(cfg), describe(fromJson));
    }

    @Test
    public void unknownFieldCodeAndMissingPlanPage() throws Exception {
        CruxDisplayCfg cfg = new CruxDisplayCfg();
        CruxDisplayPage page = new CruxDisplayPage(CruxDisplayPageType.WORKOUT, cfg.nextPageId(), 5);
        page.addDefn(CruxDefnType.HEARTRATE);
        // TYRE_PRESSURE is added last, so its code takes the final two bytes of the encoding.
        page.addDefn(CruxDefnType.TYRE_PRESSURE);
        cfg.addPage(page);

        // the plan page is added to a stored config that has none, with the next page id
        CruxDisplayCfg withPlan = CruxDisplayCfg.fromJson(cfg.toJson().toString());
        // The workout page took id 0, so fromJson adds the missing plan page with id 1, giving two
        // pages.
        assertEquals(2, withPlan.getPageCount());
        assertEquals(1, withPlan.getPage(CruxDisplayPageType.PLANNED_WORKOUT).getId());

        // an unknown field code (last two bytes) is dropped by decode, refused by fromJson
        byte[] bytes = cfg.encode();
        bytes[bytes.length - 1] = (byte) 0xFF;
        bytes[bytes.length - 2] = (byte) 0xFF;
        CruxDisplayCfg decoded = CruxDisplayCfg.decode(new Decoder(bytes));
        // decode drops the field coded 0xFFFF and keeps HEARTRATE.
        assertEquals(List.of(CruxDefnType.HEARTRATE), decoded.getPage(0).getCruxDefnTypes());
        try {
            // Replacing the code's decimal text with 65535 makes fromJson throw JSONException.
            CruxDisplayCfg.fromJson(cfg.toJson().toString().replace(
                    String.valueOf(CruxDefnType.TYRE_PRESSURE.getCode()), "65535"));
            fail();
        } catch (JSONException expected) {
        }
    }

    /**
     * Records the arguments of the callbacks under test. It returns true from file info, its
     * cancel and sync complete, and false elsewhere, which lines up with the 1 and 0 results
     * below.
     */
    private static CruxLogSyncSm logSyncSm(final List<String> calls) {
        return new CruxLogSyncSm("/tmp/sync", "RNNR 1234") {
            @Override protected boolean onFileInfo(String remotePath, Integer maxDepth) { calls.add("info " + remotePath + " " + maxDepth); return true; }
            @Override protected boolean onFileInfoCancel() { calls.add("info cancel"); return true; }
            @Override protected boolean onDeleteFile(String localPath) { return false; }
            @Override protected boolean onDeleteFileCancel() { return false; }
            @Override protected boolean onPullFile(String remotePath) { calls.add("pull " + remotePath); return false; }
            @Override protected boolean onPullFileCancel() { return false; }
            @Override protected boolean onProgress(String m, int pct, int step, int steps, boolean wait) { return false; }
            @Override protected boolean onSyncComplete(int type, String localPath, int result) { calls.add("done " + type + " " + localPath + " " + result); return true; }
        };
    }

    @Test
    public void logSyncSmAssemblesNativeResponses() {
        final List<String> calls = new ArrayList<>();
        CruxLogSyncSm sm = logSyncSm(calls);
        // Start sync comes before the responses below; by then the log prefix is set.
        sm.handleEvent(CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_START_SYNC);
        assertNotNull(sm.getLogPrefix());

        // fields of a request are stored, then dispatched on its void response
        assertEquals(1, sm.putCruxResponseString(0, "remote_path", "/logs"));
        sm.putCruxResponseInteger(0, "max_depth", 2);
        // The void response dispatches request 0 with its stored fields as onFileInfo("/logs", 2).
        assertEquals(1, sm.putCruxResponseVoid(0, ""));
        assertEquals(0, sm.putCruxResponseVoid(0, "")); // taken once
        // Request 2 dispatches at once with the path; the result 0 matches onPullFile returning
        // false.
        assertEquals(0, sm.putCruxResponseString(2, "", "/logs/1.fit"));
        sm.putCruxResponseInteger(6, "sync_type", 1);
        sm.putCruxResponseInteger(6, "result", 0);
        sm.putCruxResponseString(6, "local_path", "/tmp/sync/1.fit");
        // Request 6 gathers sync type, result and local path, then calls onSyncComplete.
        assertEquals(1, sm.putCruxResponseVoid(6, ""));
        // Request 1 calls onFileInfoCancel; 42 matches no request and returns 0.
        assertEquals(1, sm.putCruxResponseVoid(1, ""));
        assertEquals(0, sm.putCruxResponseVoid(42, ""));
        assertEquals(List.of("info /logs 2", "pull /logs/1.fit", "done 1 /tmp/sync/1.fit 0", "info cancel"), calls);
    }

    /** Where shadows play the native side, the library stays unloaded (it loads in one class loader only). */
    @Implements(CruxObject.class)
    public static class NoCruxLibrary {
        /**
         * Replaces CruxObject's static initializer with an empty one, so no native library is
         * loaded in tests that use this shadow.
         */
        @Implementation protected static void __staticInitializer__() {}
    }

    /** Plays the native side: records the clock each call is stamped with. */
    @Implements(CruxLogSyncSm.class)
    public static class NativeLogSyncSm {
        /**
         * Static, so the test can read it after the shadowed instance methods have run.
         */
        static final List<Long> stamps = new ArrayList<>();
        /**
         * Returns 1 as the native object handle; List.add returns true, so every event call
         * reports handled.
         */
        @Implementation protected long create_cpp_obj(long upTimeMs, String dir, String name) { stamps.add(upTimeMs); return 1; }
        @Implementation protected boolean handle_event(long obj, long upTimeMs, int e) { return stamps.add(upTimeMs); }
        @Implementation protected boolean handle_event_with_integer(long obj, long upTimeMs, int e, int i) { return stamps.add(upTimeMs); }
        @Implementation protected boolean handle_event_with_string(long obj, long upTimeMs, int e, String s) { return stamps.add(upTimeMs); }
    }

    @Test
    @Config(shadows = {NoCruxLibrary.class, NativeLogSyncSm.class}, instrumentedPackages = "com.ralrevio.crux")
    public void logSyncSmStampsEventsOnTheUptimeClockItWasCreatedOn() {
        // Every stamp must lie between before and after, so the machine must pass
        // TimePeriod.upTimeMs values rather than another clock.
        long before = TimePeriod.upTimeMs();
        CruxLogSyncSm sm = logSyncSm(new ArrayList<>());
        sm.handleEvent(CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_START_SYNC);
        sm.handleEventWithInteger(CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_PROGRESS, 50);
        sm.handleEventWithString(CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_ON_CONNECT, "RNNR 1234");
        long after = TimePeriod.upTimeMs();
        // One stamp comes from creation and three from the events.
        assertEquals(4, NativeLogSyncSm.stamps.size());
        for (long t : NativeLogSyncSm.stamps) assertTrue(t + " not in uptime " + before + ".." + after, t >= before && t <= after);
    }

    /** Plays the native watchface: a widget list whose handles are the widget types. */
    @Implements(CruxBoltWatchfaceCfg.class)
    public static class NativeWatchface {
        /**
         * Each widget handle is its own type number, so the widget shadow can return it straight
         * back.
         */
        static final List<Long> widgets = new ArrayList<>();
        @Implementation protected int get_widget_count(long obj) { return widgets.size(); }
        @Implementation protected long get_widget(long obj, int pos) { return widgets.get(pos); }
        /**
         * Adds a widget of the given type and returns the type as its handle.
         */
        @Implementation protected long add_widget_default(long obj, int type, boolean enabled) { widgets.add((long) type); return type; }
        @Implementation protected void remove_widget_at(long obj, int pos) { widgets.remove(pos); }
    }

    @Implements(CruxBoltWatchfaceWidget.class)
    public static class NativeWidget {
        @Implementation protected int get_widget_type(long widget) { return (int) widget; }
    }

    @Test
    @Config(shadows = {NoCruxLibrary.class, NativeWatchface.class, NativeWidget.class}, instrumentedPackages = "com.ralrevio.crux")
    public void watchfaceWidgetsAfterEncodeAreTheCleanedOnes() {
        NativeWatchface.widgets.addAll(List.of(1L, 2L, 1L)); // WORLD_CLOCK, STEP_COUNT, WORLD_CLOCK again
        CruxBoltWatchfaceCfg cfg = new CruxBoltWatchfaceCfg(false);
        // Before encode, the list is read straight from the native side, duplicate included.
        assertEquals(3, cfg.getWidgets().size());
        cfg.encode(); // drops the duplicate, adds the missing types
        // Once the duplicate is dropped two distinct types remain, so four missing ones are added
        // to reach six.
        assertEquals(6, cfg.getWidgets().size());
        // Looking up by type finds the added battery widget.
        assertEquals(CruxBoltWatchfaceWidget.CruxBoltWatchfaceWidgetType.BATTERY,
                cfg.getWidget(CruxBoltWatchfaceWidget.CruxBoltWatchfaceWidgetType.BATTERY).getWidgetType());
    }
}
