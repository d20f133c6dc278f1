/*
 * Wraps a native FIT parser that is created from a file path and an option code, then run by
 * parse_all, with results arriving through putCruxResponseInteger and putCruxResponseDouble2. An
 * integer response with request id INCOMING_MESG_NUM sets the current message number and flushes
 * any pending record. Double pairs received under message number 20 or 65280 are grouped by
 * timestamp into one CruxRecordMesgImplem. A pending record is delivered when its timestamp
 * changes, when the message number changes, or when parsing ends; it goes to onRecordMesg and, if
 * its latitude is in range, to onLocation. parseAsync does the same work as parseSync on a
 * background thread and allows only one task at a time.
 */
package com.ralrevio.crux.fit;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.track.CruxDataType;

/**
 * FIT parser
 */
public class CruxFitParser extends CruxObject {

    @NonNull
    private static final Logger L = new Logger("CruxFitParser");

    @NonNull
    private final String mPath;

    /**
     * Message number from the latest INCOMING_MESG_NUM response, which decides how double
     * responses are used; it starts at 0, so doubles are ignored until 20 or 65280 arrives.
     */
    private int mIncomingMesgNum;

    /**
     * Record still being filled, or null when none is pending; notifyRecordMesg delivers it and
     * sets it back to null.
     */
    private CruxRecordMesgImplem mRecordMesg;

    /**
     * Non-null while an async parse runs and acts as the busy flag; onPostExecute clears it on the
     * main thread.
     */
    private AsyncTask<Void, Void, Boolean> mTask;

    /**
     * Request id of the integer response that carries the incoming message number.
     */
    static final int INCOMING_MESG_NUM = 0;

    public CruxFitParser(@NonNull String path, @NonNull CruxFitParserOptions options) {
        L.v("CruxFitParser", path, options);

        mPath = path;
        initCppObj(create_cpp_obj(path, options.getCode()));
    }

    @NonNull
    public String getPath() {
        return mPath;
    }

    @SuppressLint("StaticFieldLeak")
    public void parseAsync(@NonNull final CruxFitParserCallback callback) {
        // A second call while a parse is running is only logged, and its callback is never
        // invoked.
        if (mTask != null) {
            L.e("parseAsync busy");
            return;
        }

        mTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            @NonNull
            protected Boolean doInBackground(Void... params) {
                return parseSync();
            }

            @Override
            protected void onPostExecute(@NonNull Boolean result) {
                // Cleared before the callback runs, so the callback can start another parse.
                mTask = null;
                callback.onComplete(result);
            }
        };
        // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of waiting on the
        // default serial executor.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean parseSync() {
        boolean ok = parse_all(mCppObj);
        // The last record has no later timestamp to push it out, so it is flushed here explicitly.
        flushMesgs();
        return ok;
    }

    //
    // CruxCallback
    //

    @Override
    public int putCruxResponseDouble2(int requestId,
                                      @NonNull String key,
                                      double value1,
                                      double value2) {
        switch (mIncomingMesgNum) {
            case 20:
            case 65280: {
                CruxDataType cruxDataType = CruxDataType.fromCode(requestId);
                if (cruxDataType == null) {
                    L.e("putCruxResponseDouble2 invalid CruxDataType", requestId);
                } else {
                    // Only message 20 marks a record active; records built from 65280 are
                    // inactive.
                    boolean active = mIncomingMesgNum == 20;
                    // value1 is used as FIT time in seconds and truncated to long; value2 is the
                    // field value.
                    onRecordMesgValue((long) value1, cruxDataType, value2, active);
                }
                break;
            }

            default:
                break;
        }
        return 0;
    }

    @Override
    public int putCruxResponseInteger(int requestId, @NonNull String key, int value) {
        switch (requestId) {
            case INCOMING_MESG_NUM:
                // Flushes only on a real change, so repeating the same number keeps filling the
                // current record.
                if (mIncomingMesgNum != value) {
                    mIncomingMesgNum = value;
                    flushMesgs();
                }
                break;

            default:
                L.e("putCruxResponseInteger unexpected requestId", requestId);
                break;
        }
        return 0;
    }

    //
    // CruxObject
    //

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    //
    // CruxFitParser
    //

    /**
     * We've found a new Location on the timeline.
     */
    protected void onLocation(long timeMs,
                              double latDeg,
                              double lonDeg) {
    }

    /**
     * Called with each completed record mesg.
     */
    protected void onRecordMesg(@NonNull CruxRecordMesgImplem recordMesg) {

    }

    //
    // Internal
    //

    private native long create_cpp_obj(String path, int optionsCode);

    private native void destroy_cpp_obj(long cppObj);

    private native boolean parse_all(long cppObj);

    private void flushMesgs() {
        notifyRecordMesg();
    }

    private void notifyRecordMesg() {
        if (mRecordMesg == null) {
            return;
        }
        onRecordMesg(mRecordMesg);

        Integer latSemis = mRecordMesg.getPositionLat();
        Integer lonSemis = mRecordMesg.getPositionLong();
        if ((latSemis != null) && (lonSemis != null)) {
            final double latDeg = Angle.semi_to_deg(latSemis);
            final double lonDeg = Angle.semi_to_deg(lonSemis);
            // Latitude must lie strictly between -90 and 90, so exactly ±90 is logged as junk;
            // longitude is not range-checked.
            if ((latDeg < 90) && (latDeg > -90)) {
                onLocation(mRecordMesg.getTimeMs(), latDeg, lonDeg);
            } else {
                L.e("onRecordMesgValue junk lat", latDeg, lonDeg);
            }
        }

        // Cleared so the same record is never delivered twice.
        mRecordMesg = null;
    }

    private void onRecordMesgValue(long fitTimeSec,
                                   @NonNull CruxDataType cruxDataType,
                                   double value,
                                   boolean active) {
        long timeMs = CruxFitUtils.toTimeMs(fitTimeSec);
        // A new record starts whenever the timestamp differs; for example, values at 100 s, 100 s
        // and 101 s make one record from the first two, and the third flushes it.
        if ((mRecordMesg == null) || (mRecordMesg.getTimeMs() != timeMs)) {
            notifyRecordMesg();
            mRecordMesg = new CruxRecordMesgImplem(timeMs, active);
        }

        switch (cruxDataType) {
            case LAT:
                // Casting to int truncates any fractional part of the semicircle value.
                mRecordMesg.setPositionLat((int) value);
                break;
            case LON:
                mRecordMesg.setPositionLong((int) value);
                break;
            // Other data types store nothing, but they can still start or flush a record through
            // the time check above.
            default:
                break;
        }
    }

    /**
     * Notified when asynchronous parsing completes.
     */
    public interface CruxFitParserCallback {

        /**
         * Method called by the task upon completion
         */
        void onComplete(boolean result);

    }

}
