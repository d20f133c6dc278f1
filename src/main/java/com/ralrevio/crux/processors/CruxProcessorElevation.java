/*
 * Feeds one elevation sample per call into a native processor and returns the grade, vertical
 * speed, elapsed time and ascent and descent deltas it reports, as an immutable result. While a
 * CSV log is open, calculate writes each input and output into named columns and ends one row per
 * call. startCsvLogging and stopCsvLogging open and close that log, and every cell write is
 * skipped while no log is open.
 */
package com.ralrevio.crux.processors;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.CsvLogger;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

import java.io.File;
import java.io.IOException;

public class CruxProcessorElevation extends CruxObject {

    public static class CruxProcessorElevationResult {
        private final double deltaAscentM;
        private final double deltaDescentM;
        private final long deltaMs;
        private final double gradeDeg;
        private final double vertSpeedMps;

        private CruxProcessorElevationResult(long deltaMs,
                double deltaAscentM,
                double deltaDescentM,
                double gradeDeg,
                double vertSpeedMps) {
            this.gradeDeg = gradeDeg;
            this.vertSpeedMps = vertSpeedMps;
            this.deltaMs = deltaMs;
            this.deltaAscentM = deltaAscentM;
            this.deltaDescentM = deltaDescentM;
        }

        public double getDeltaAscentM() {
            return deltaAscentM;
        }

        public double getDeltaDescentM() {
            return deltaDescentM;
        }

        public long getDeltaMs() {
            return deltaMs;
        }

        public double getGradeDeg() {
            return gradeDeg;
        }

        public double getVertSpeedMps() {
            return vertSpeedMps;
        }
    }

    /**
     * Open CSV log, or null when logging is off or the log could not be built; setCsvCell checks
     * it before every write.
     */
    @Nullable
    private CsvLogger mCsv;

    public CruxProcessorElevation() {
        initCppObj(create_cpp_obj());
    }

    /**
     * @return null if the native calculation produced no result
     */
    @Nullable
    public CruxProcessorElevationResult calculate(long timeMs,
            double elevationM,
            double speedMps,
            double distanceM,
            long absTimeMs) {
        setCsvCell("absTimeMs", absTimeMs, false);
        setCsvCell("timeMs", timeMs, false);
        setCsvCell("elevationM", elevationM, false);
        setCsvCell("speedMps", speedMps, false);
        setCsvCell("distanceM", distanceM, false);

        // The native side returns either null or an array read below by fixed position: grade,
        // vertical speed, elapsed ms, ascent, descent.
        double[] r = calculate_elevation(mCppObj, timeMs, elevationM, speedMps, distanceM, absTimeMs);

        if (r == null) {
            // Passing true ends the CSV row, so a failed sample still yields one row holding only
            // the inputs and the error marker.
            setCsvCell("result", "error-in-crux_processor_elevation", true);
            return null;
        }

        final double gradeDeg = r[0];
        final double vertSpeedMps = r[1];
        // Array values are doubles; the cast drops any fractional part toward zero, so 1500.9
        // becomes 1500.
        final long deltaMs = (long) r[2];
        final double deltaAscentM = r[3];
        final double deltaDescentM = r[4];

        setCsvCell("gradeDeg", gradeDeg, false);
        setCsvCell("deltaAscentM", deltaAscentM, false);
        setCsvCell("deltaDescentM", deltaDescentM, false);
        // vertSpeedMps is written last with true so the row ends only after every output; nothing
        // is written to the result column on success.
        setCsvCell("vertSpeedMps", vertSpeedMps, true);

        // The constructor takes deltaMs first, unlike the native array order, so keep these
        // arguments aligned with its parameter list when either changes.
        return new CruxProcessorElevationResult(deltaMs, deltaAscentM, deltaDescentM, gradeDeg, vertSpeedMps);
    }

    /**
     * A second call while a log is open is ignored, even with a different file; call
     * stopCsvLogging first to switch files.
     */
    public void startCsvLogging(@NonNull File csvFile) {
        if (mCsv != null) {
            return;
        }

        CsvLogger.Builder builder = new CsvLogger.Builder(csvFile, true);
        builder.addColumn("absTimeMs");
        builder.addColumn("timeMs");
        builder.addColumn("elevationM");
        builder.addColumn("speedMps");
        builder.addColumn("distanceM");
        builder.addColumn("result");
        builder.addColumn("gradeDeg");
        builder.addColumn("deltaAscentM");
        builder.addColumn("deltaDescentM");
        builder.addColumn("vertSpeedMps");

        try {
            mCsv = builder.build();
        } catch (IOException e) {
            // On failure mCsv stays null, so logging stays off and later calculate calls write
            // nothing, with no error returned to the caller.
            e.printStackTrace();
        }
    }

    public void stopCsvLogging() {
        if (mCsv == null) {
            return;
        }

        mCsv.close();
        mCsv = null;
    }

    @NonNull
    @Override
    protected Logger L() {
        return new Logger("CruxProcessorElevation");
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Nullable
    private native double[] calculate_elevation(long cppObj,
            long timeMs,
            double elevationM,
            double speedMps,
            double distanceM,
            long absTimeMs);

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    private void setCsvCell(@NonNull String columnName, @NonNull Object value, boolean last) {
        if (mCsv == null) {
            return;
        }

        mCsv.setCell(columnName, value);

        if (last) {
            mCsv.newLine();
        }
    }
}
