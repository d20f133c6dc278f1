/*
 * Writes a small FIT activity file (one FileId message, then one Record per latitude/longitude
 * pair in semicircles) and decodes it again with the Garmin FIT SDK. Each decoded record is fed to
 * a CruxFitParser subclass through its putCruxResponse callbacks, and then parseSync runs on the
 * same parser. The subclass collects what onRecordMesg and onLocation report. The tests then check
 * the record count, timestamps turned from FIT seconds into Unix milliseconds, and positions
 * turned from semicircles into degrees. They also check how the message number and the latitude
 * range decide what gets reported.
 */
package com.ralrevio.crux;

import static org.junit.Assert.assertEquals;

import com.garmin.fit.DateTime;
import com.garmin.fit.Decode;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.MesgNum;
import com.garmin.fit.RecordMesg;
import com.ralrevio.crux.fit.CruxFitParser;
import com.ralrevio.crux.fit.CruxFitParserOptions;
import com.ralrevio.crux.fit.CruxRecordMesgImplem;
import com.ralrevio.crux.track.CruxDataType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * CruxFitParser on a FIT file the test writes. The native parser reports each record's
 * values through putCruxResponseInteger/putCruxResponseDouble2; the stand-in parses nothing, so the
 * test reads its file with com.garmin.fit and delivers the values the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class CruxFitParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final long FIT_T0 = 1_000_000_000L; // FIT seconds

    private static class Parser extends CruxFitParser {
        final List<CruxRecordMesgImplem> records = new ArrayList<>();
        /**
         * Each location row is {timeMs, latDeg, lonDeg} stored as doubles, so the tests cast the
         * time back to long; both lists fill in callback order.
         */
        final List<double[]> locations = new ArrayList<>();

        Parser(String path) {
            super(path, CruxFitParserOptions.DEFAULT);
        }

        @Override
        protected void onRecordMesg(CruxRecordMesgImplem recordMesg) {
            records.add(recordMesg);
        }

        @Override
        protected void onLocation(long timeMs, double latDeg, double lonDeg) {
            locations.add(new double[]{timeMs, latDeg, lonDeg});
        }

        /** What the native parser reports for each message of the file. */
        void deliver(File fit, int mesgNum) throws Exception {
            try (InputStream in = new FileInputStream(fit)) {
                // Decode.read calls the listener once per message of the file; the next line skips
                // the FileId message, so only the records written by writeFit produce callbacks.
                new Decode().read(in, mesg -> {
                    if (mesg.getNum() != MesgNum.RECORD) return;
                    RecordMesg r = new RecordMesg(mesg);
                    // For each record the message number goes out first, under request id 0, and
                    // the two coordinates follow; the tests pass 20 (the FIT record message
                    // number) or other values to see how the parser treats them.
                    putCruxResponseInteger(0, "mesg_num", mesgNum);
                    // FIT seconds since the FIT epoch, passed as the first number of both
                    // coordinate responses; positions go out raw in semicircles, leaving the
                    // conversion to the parser (degrees = semicircles * 180 / 2^31, so 1 << 29
                    // gives 45).
                    long t = r.getTimestamp().getTimestamp();
                    putCruxResponseDouble2(CruxDataType.LAT.getCode(), "", t, r.getPositionLat());
                    putCruxResponseDouble2(CruxDataType.LON.getCode(), "", t, r.getPositionLong());
                });
            }
        }
    }

    /**
     * Takes lat, lon, lat, lon, ...; an odd count fails on the last longitude with
     * ArrayIndexOutOfBoundsException. Pair k gets timestamp FIT_T0 + k, so records lie one second
     * apart. TemporaryFolder.newFile throws if ride.fit already exists, so each test can call this
     * only once.
     */
    private File writeFit(int... latLonSemis) throws Exception {
        File f = tmp.newFile("ride.fit");
        FileEncoder enc = new FileEncoder(f, Fit.ProtocolVersion.V2_0);
        FileIdMesg id = new FileIdMesg();
        id.setType(com.garmin.fit.File.ACTIVITY);
        id.setTimeCreated(new DateTime(FIT_T0));
        enc.write(id);
        for (int i = 0; i < latLonSemis.length; i += 2) {
            RecordMesg r = new RecordMesg();
            r.setTimestamp(new DateTime(FIT_T0 + i / 2));
            r.setPositionLat(latLonSemis[i]);
            r.setPositionLong(latLonSemis[i + 1]);
            enc.write(r);
        }
        // Closing finishes the file (data size and CRC written) before deliver reads it back;
        // without it the file on disk is incomplete.
        enc.close();
        return f;
    }

    @Test
    public void parseSyncReportsEachRecordAndLocation() throws Exception {
        // 2^30 semicircles = 90 degrees: 45 N 90 E, then 22.5 S 45 W
        File fit = writeFit(1 << 29, 1 << 30, -(1 << 28), -(1 << 29));
        Parser p = new Parser(fit.getPath());
        p.deliver(fit, 20);
        p.parseSync(); // flushes the last record

        assertEquals(2, p.records.size());
        assertEquals(2, p.locations.size());
        // Worked: 1_000_000_000 s is 1_000_000_000_000 ms, plus 631_065_600_000 ms gives
        // 1_631_065_600_000 ms for the first record; the second comes 1000 ms later because
        // writeFit spaces records by one second.
        long t0Ms = FIT_T0 * 1000 + 631065600000L; // FIT epoch is 1989-12-31 UTC
        assertEquals(t0Ms, (long) p.locations.get(0)[0]);
        assertEquals(45.0, p.locations.get(0)[1], 1e-9);
        assertEquals(90.0, p.locations.get(0)[2], 1e-9);
        assertEquals(t0Ms + 1000, (long) p.locations.get(1)[0]);
        assertEquals(-22.5, p.locations.get(1)[1], 1e-9);
        // With message number 20 the first record is expected to be active.
        assertEquals(true, p.records.get(0).isActive());
    }

    @Test
    public void recordMessageNumbersAndLatitudeRange() throws Exception {
        // 90 N is out of range: the record is reported, its location is not
        File fit = writeFit(1 << 30, 0, 1 << 29, 0);
        // With message number 65280 both records are still expected, the first one inactive, and
        // only the second (45 N) location is kept.
        Parser inactive = new Parser(fit.getPath());
        inactive.deliver(fit, 65280);
        inactive.parseSync();
        assertEquals(2, inactive.records.size());
        assertEquals(false, inactive.records.get(0).isActive());
        assertEquals(1, inactive.locations.size());
        assertEquals(45.0, inactive.locations.get(0)[1], 1e-9);

        // A fresh parser on the same file, so its lists start empty; with message number 21 no
        // record is expected at all.
        Parser other = new Parser(fit.getPath());
        other.deliver(fit, 21);
        other.parseSync();
        assertEquals(0, other.records.size());
    }
}
