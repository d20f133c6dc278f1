/*
 * Exercises the static DataLogger registry and LogcatFileSaver against a temporary folder. Each
 * logger writes its header and rows as a gzipped CSV named after the logger. Tests must unregister
 * or stop what they start, because the registry and the saver are static and outlive a single
 * test.
 */
package com.ralrevio.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CSV data loggers and the logcat file saver. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsLogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startAllLoggersWritesEachRegisteredLoggerAsGzippedCsv() throws Exception {
        File folder = tmp.newFolder();
        DataLogger before = DataLogger.register("cadence", "time", "rpm");
        // Starting comes after the first registration and before the second, so the test covers
        // both a logger that was waiting and one that opens at once.
        DataLogger.startAllLoggers(folder);
        // A logger registered once started opens its file at once; a taken name gets a suffix.
        DataLogger after = DataLogger.register("cadence", "time", "hPa");
        before.write(1000L, 90);
        after.write(2000L, null);
        DataLogger.stopAllLoggers();
        before.write(3000L, 91); // dropped: stopped

        assertEquals("time,rpm\n1000,90\n", readGz(new File(folder, "cadence.csv.gz")));
        // A null value is written as the text null, and the second logger named "cadence" writes
        // to the -1 file.
        assertEquals("time,hPa\n2000,null\n", readGz(new File(folder, "cadence-1.csv.gz")));
        // Without these calls both loggers would stay in the static registry into later tests.
        DataLogger.unregister(before);
        DataLogger.unregister(after);
    }

    @Test
    public void logcatFileSaverStartsOnlyInAnExistingFolder() throws Exception {
        assertFalse(LogcatFileSaver.start(new File(tmp.getRoot(), "missing"), "omnilog", 5));
        // Nothing has started successfully, so restart has nothing to resume and returns false.
        assertFalse(LogcatFileSaver.restart());
        // Whether logcat runs depends on the host; a restart succeeds exactly when start did.
        boolean started = LogcatFileSaver.start(tmp.newFolder(), "omnilog", 5);
        assertEquals(started, LogcatFileSaver.restart());
        if (started) LogcatFileSaver.stop();
    }

    @Test(expected = IllegalArgumentException.class)
    public void logcatFileSaverRejectsNegativeSize() {
        LogcatFileSaver.start(tmp.getRoot(), "omnilog", -1);
    }

    private static String readGz(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        // readLine strips the line endings and each line is rejoined with '\n', so the expected
        // strings end in a newline whichever ending the file used.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f))))) {
            for (String l; (l = r.readLine()) != null; ) sb.append(l).append('\n');
        }
        return sb.toString();
    }
}
