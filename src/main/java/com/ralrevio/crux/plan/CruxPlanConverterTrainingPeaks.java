/*
 * Builds one plan output file from a summary file and a details file. The constructor creates a
 * native object and hands it to initCppObj, and the conversion passes mCppObj to the native
 * convert together with the three paths. convertSync runs on the calling thread and returns the
 * native boolean. convertAsync runs the same call on the AsyncTask thread pool. destroy_cpp_obj
 * releases the native object when the base class calls onDestroyCppObj.
 */
package com.ralrevio.crux.plan;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

import java.io.File;

public class CruxPlanConverterTrainingPeaks extends CruxObject {

    @NonNull
    private static final Logger L = new Logger("CruxPlanConverterTrainingPeaks");

    @NonNull
    private final File mSummaryFile;

    @NonNull
    private final File mDetailsFile;

    @NonNull
    private final File mOutFile;

    public CruxPlanConverterTrainingPeaks(@NonNull File summaryFile,
                                          @NonNull File detailsFile,
                                          @NonNull File outFile) {
        mSummaryFile = summaryFile;
        mDetailsFile = detailsFile;
        mOutFile = outFile;

        // The native object has to exist before either convert method runs, because both hand
        // mCppObj to native code.
        long cppObj = create_cpp_obj();
        initCppObj(cppObj);
    }

    public void convertAsync() {
        new AsyncTask<Void, Void, Boolean>() {

            @NonNull
            @Override
            protected Boolean doInBackground(Void... params) {
                return convertSync();
            }

            @Override
            protected void onPostExecute(@NonNull Boolean result) {
                // onPostExecute only calls the superclass, so the boolean outcome is dropped;
                // callers who need it should call convertSync on a worker thread.
                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean convertSync() {
        // getPath passes each File's path as it was given, so a relative File reaches native code
        // as a relative path.
        return convert(mCppObj, mSummaryFile.getPath(), mDetailsFile.getPath(), mOutFile.getPath());
    }

    // C++ Implementation

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    private native boolean convert(long cppObj,
                                   @NonNull String summaryPath,
                                   @NonNull String detailsPath,
                                   @NonNull String outPath);

    // CruxObject Implementation

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }
}
