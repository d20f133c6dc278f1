package com.ralrevio.connector.util.net;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Downloads a URL into a file. The file is recreated empty on begin and removed again on failure
 * or cancel.
 */
public class AsyncFileDownload {

    @NonNull
    private final Logger L;

    //-------------------------------------------------------------------
    // Observer

    public interface Observer {
        // Never called after onDownloadFailed or onDownloadComplete.
        // Called on the main thread.
        void onDownloadProgressChanged(@NonNull AsyncFileDownload dd, int percent);

        void onDownloadComplete(@NonNull AsyncFileDownload dd, @NonNull File toFile);

        void onDownloadFailed(@NonNull AsyncFileDownload dd, @NonNull AsyncDownload.AsyncDownloadError err);
    }

    //-------------------------------------------------------------------
    // Instance Fields

    /**
     * Guard this with the lock.
     */
    private static class MustLock {
        /**
         * Replaced on each begin. cancel only reaches the most recent download.
         */
        @Nullable
        AsyncDownload download;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final String mUrl;

    @NonNull
    private final File mFile;

    @NonNull
    private final Context mContext;

    private final int mConnectionTimeoutMs;

    @NonNull
    private final Observer mObserver;

    @NonNull
    private final AsyncDownload.Observer mDownloadObserver = new AsyncDownload.Observer() {

        @Override
        public void onDownloadProgressChanged(@NonNull AsyncDownload ad, int percent) {
            L.d("<< onDownloadProgressChanged", percent);

            mObserver.onDownloadProgressChanged(AsyncFileDownload.this, percent);
        }

        @Override
        public void onDownloadComplete(@NonNull AsyncDownload ad) {
            L.d("<< onDownloadComplete");

            mObserver.onDownloadComplete(AsyncFileDownload.this, mFile);
        }

        @Override
        public void onDownloadFailed(@NonNull AsyncDownload ad, @NonNull AsyncDownload.AsyncDownloadError err) {
            L.d("<< onDownloadFailed", err);

            // Delete incomplete file, unless a later begin() has replaced this download and
            // now writes the file.
            final boolean current;
            synchronized (ML) {
                current = ML.download == ad;
            }
            if (current && mFile.isFile()) {
                // AsyncDownload closes the stream before posting the failure, so the partial file
                // is no longer open here.
                if (!mFile.delete()) {
                    L.e("onDownloadFailed delete FAILED", mFile);
                }
            }

            mObserver.onDownloadFailed(AsyncFileDownload.this, err);
        }
    };

    //-------------------------------------------------------------------
    // Constructor / begin

    /**
     * @param url to download
     * @param toFile where to save downloaded data
     * @param context We must acquire a wake lock for the duration of the download. The wakelock will be held until
     *            download completes / is cancelled or onDownloadFailed is called.
     * @param observer AsyncDownload events
     */
    public AsyncFileDownload(@NonNull String url, @NonNull File toFile, @NonNull Context context,
            @NonNull Observer observer) {
        this(url, toFile, context, 0, observer);
    }

    /**
     * @param url to download
     * @param toFile where to save downloaded data
     * @param context We must acquire a wake lock for the duration of the download. The wakelock will be held until
     *            download completes / is cancelled or onDownloadFailed is called.
     * @param observer AsyncDownload events
     */
    public AsyncFileDownload(@NonNull String url, @NonNull File toFile, @NonNull Context context,
            int connectionTimeoutMs,
            @NonNull Observer observer) {
        L = new Logger("AsyncFileDownload").setPrefix(url);
        mUrl = url;
        mFile = toFile;
        mContext = context;
        mConnectionTimeoutMs = connectionTimeoutMs;
        mObserver = observer;
    }

    /**
     * Start an asynchronous file download.
     * 
     * @return SUCCESS if the download was successfully started, FILE_ERROR if the output file cannot be created or
     *         opened, INVALID_URL_ERROR if the url field is invalid.
     */
    @NonNull
    public AsyncDownload.AsyncStartDownloadResult begin() {
        // Delete existing file
        if (mFile.exists()) {
            // A failed delete is only logged. createNewFile then returns false instead of
            // throwing, and the FileOutputStream below truncates the old contents.
            if (!mFile.delete()) {
                L.w("begin delete FAILED", mFile);
            }
        }

        try {
            // Create an empty file.
            mFile.getParentFile().mkdirs();
            mFile.createNewFile();

        } catch (Exception e) {
            L.e("begin Exception", e);
            e.printStackTrace();
            return AsyncDownload.AsyncStartDownloadResult.FILE_ERROR;
        }

        try {
            // Open an output stream to the file
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(mFile));
            // A fresh AsyncDownload is built on every call, so its begin never returns
            // DOWNLOAD_IN_PROGRESS here.
            final AsyncDownload download = new AsyncDownload(mUrl, outputStream, mContext,
                    mConnectionTimeoutMs,
                    mDownloadObserver);

            synchronized (ML) {
                ML.download = download;
            }

            // INVALID_URL_ERROR comes from here, after the empty file has already been created.
            return download.begin();

        } catch (FileNotFoundException e) {
            L.e("begin open output stream FAILED", e.getMessage());
            e.printStackTrace();
            return AsyncDownload.AsyncStartDownloadResult.FILE_ERROR;
        }
    }

    /**
     * Cancel the download.
     */
    public void cancel() {
        L.d("cancel");

        final AsyncDownload download;

        // Read under the lock and cancelled outside it. Before any begin, this is null and cancel
        // does nothing.
        synchronized (ML) {
            download = ML.download;
        }

        if (download != null) {
            download.cancel();
        }
    }

    //-------------------------------------------------------------------
    // Getters

    @NonNull
    public File getFile() {
        return mFile;
    }

    @NonNull
    public String getUrl() {
        return mUrl;
    }
}
