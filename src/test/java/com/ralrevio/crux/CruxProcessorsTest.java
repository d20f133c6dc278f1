/*
 * Drives three Java-side processors: relative effort, elevation with CSV logging, and the route
 * elevation filter. Relative effort and the route filter are subclassed anonymously so their
 * callbacks land in lists. Elevation is checked through the gzip CSV it writes after a calculation
 * that gives no result.
 */
package com.ralrevio.crux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralrevio.crux.processors.CruxProcessorElevation;
import com.ralrevio.crux.processors.CruxProcessorRelativeEffort;
import com.ralrevio.crux.route.CruxRouteElevFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** The crux processors' Java side, over the CruxAndroid stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CruxProcessorsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void relativeEffortTakesOnlyGapsUnder30s() {
        final List<Long> reported = new ArrayList<>();
        // Only the report time is kept, so the assertion checks which calls produced a report, not
        // the effort value.
        CruxProcessorRelativeEffort p = new CruxProcessorRelativeEffort(190, true) {
            @Override
            protected void onRelativeEffort(int sensorId, long timeMs, int relativeEffort) {
                reported.add(timeMs);
            }
        };
        // The third argument is the gap the test name refers to. Expected: 0 (first sample), 30000
        // and -5 report nothing, while 1000 and 29999 do, so only gaps from 1 to 29999 ms count.
        p.addHeartrateData(1, 1000, 0, 1.0);
        p.addHeartrateData(1, 2000, 1000, 1.5);
        p.addHeartrateData(1, 3000, 29999, 40);
        p.addHeartrateData(1, 4000, 30000, 40);
        p.addHeartrateData(1, 5000, -5, 1);
        assertEquals(List.of(2000L, 3000L), reported);
    }

    @Test
    public void elevationCsvRowKeepsInputsWhenNoResult() throws Exception {
        CruxProcessorElevation p = new CruxProcessorElevation();
        File csv = new File(tmp.getRoot(), "elev.csv");
        // The log is expected at the given path plus ".zip", gzip-compressed, which is how the
        // reader below opens it.
        p.startCsvLogging(csv);
        // Arguments are timeMs 1000, elevation 12.5, speed 3, distance 100, then absTimeMs 5000,
        // which the row writes first; with null returned, the result column holds an error marker
        // and the five output columns stay empty.
        assertNull(p.calculate(1000, 12.5, 3, 100, 5000));
        // Stopped before reading, so the compressed log is complete when GZIPInputStream opens it.
        p.stopCsvLogging();

        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(new FileInputStream(csv.getPath() + ".zip"))))) {
            for (String l; (l = r.readLine()) != null; ) lines.add(l);
        }
        assertEquals(List.of(
                "absTimeMs,timeMs,elevationM,speedMps,distanceM,result,gradeDeg,deltaAscentM,deltaDescentM,vertSpeedMps,",
                "5000,1000,12.5,3.0,100.0,error-in-crux_processor_elevation,,,,,"), lines);
    }

    @Test
    public void routeElevFilterReportsEachSection() {
        final List<double[]> sections = new ArrayList<>();
        CruxRouteElevFilter f = new CruxRouteElevFilter() {
            @Override
            protected void onElevation(double sectionDistM, double sectionGradePct) {
                sections.add(new double[]{sectionDistM, sectionGradePct});
            }
        };
        // A point at 0 m with 100 m elevation, then one at 250 m with 110 m: 10 m over 250 m is 4
        // %, matching the grade 4.0 answered below.
        f.addPoint(0, 100, false);
        f.addPoint(250, 110, true);
        // the native filter answers each section through putCruxResponseDouble2
        f.putCruxResponseDouble2(0, "", 250, 4.0);
        // One response gives one section, and its grade arrives unchanged as sectionGradePct.
        assertEquals(1, sections.size());
        assertEquals(4.0, sections.get(0)[1], 0);
    }
}
