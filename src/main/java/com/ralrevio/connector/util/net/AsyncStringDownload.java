package com.ralrevio.connector.util.net;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

/**
 * Buffers the whole response body in memory and hands it to the observer as one String.
 */
public class AsyncStringDownload {

    @NonNull
    private final Logger L;

    //-------------------------------------------------------------------
    // Observer

    public interface Observer {
        // Never called after onDownloadFailed or onDownloadComplete.
        // Called on the main thread.
        void onDownloadProgressChanged(@NonNull AsyncStringDownload dd, int percent);

        void onDownloadComplete(@NonNull AsyncStringDownload dd, @NonNull String data);

        void onDownloadFailed(@NonNull AsyncStringDownload dd, @NonNull AsyncDownload.AsyncDownloadError err);
    }

    //-------------------------------------------------------------------
    // Instance Fields

    @NonNull
    private final AsyncDownload mDownload;

    /**
     * All callbacks are posted after begin, so the observer is always set before any callback
     * reaches it.
     */
    private final Observer mObserver;

    @NonNull
    private final AsyncDownload.Observer mDownloadObserver = new AsyncDownload.Observer() {

        @Override
        public void onDownloadProgressChanged(@NonNull AsyncDownload ad, int percent) {
            L.d("<< onDownloadProgressChanged", percent);

            mObserver.onDownloadProgressChanged(AsyncStringDownload.this, percent);
        }

        @Override
        public void onDownloadComplete(@NonNull AsyncDownload ad) {
            L.d("<< onDownloadComplete");

            // The cast holds because the constructor always passes a ByteArrayOutputStream.
            // AsyncDownload has already closed it, but closing a ByteArrayOutputStream has no
            // effect, so its bytes stay readable.
            ByteArrayOutputStream baos = (ByteArrayOutputStream) ad.getOutputStream();
            // Decodes with the platform default charset, which is UTF-8 on Android.
            String content = new String(baos.toByteArray());
            mObserver.onDownloadComplete(AsyncStringDownload.this, content);
        }

        @Override
        public void onDownloadFailed(@NonNull AsyncDownload ad, @NonNull AsyncDownload.AsyncDownloadError err) {
            L.e("<< onDownloadFailed", err);

            mObserver.onDownloadFailed(AsyncStringDownload.this, err);
        }
    };

    //-------------------------------------------------------------------
    // Constructor

    /**
     * @param url to download
     * @param context We must acquire a wake lock for the duration of the download. The wakelock will be held until
     *            download completes / is cancelled or onDownloadFailed is called.
     * @param observer AsyncDownload events
     */
    public AsyncStringDownload(@NonNull String url, @NonNull Context context,
            @NonNull Observer observer) {
        L = new Logger("AsyncStringDownload").setPrefix(url);
        mObserver = observer;
        // Field initializers run before the constructor body, so mDownloadObserver is already set
        // here. There is one AsyncDownload per instance, so a second begin returns
        // DOWNLOAD_IN_PROGRESS.
        mDownload = new AsyncDownload(url, new ByteArrayOutputStream(), context, mDownloadObserver);
    }

    //------------------------------------------------------------
    // API

    /**
     * Start an asynchronous string download.
     * 
     * @return SUCCESS if the download was successfully started, INVALID_URL_ERROR if the url field is invalid or
     *         DOWNLOAD_IN_PROGRESS if the download was already started.
     */
    @NonNull
    public AsyncDownload.AsyncStartDownloadResult begin() {
        L.d("begin");

        return mDownload.begin();
    }

    /**
     * Cancel the download.
     */
    public void cancel() {
        L.d("cancel");

        mDownload.cancel();
    }

    //-------------------------------------------------------------------
    // Getters

    @NonNull
    public String getUrl() {
        return mDownload.getUrl();
    }

}
