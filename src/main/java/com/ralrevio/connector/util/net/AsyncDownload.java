/*
 * Downloads the content at a URL into a caller-supplied OutputStream on a background
 * DownloadThread, and reports progress and the result to an Observer through a Handler. begin
 * parses the URL, takes a partial wake lock and starts the thread under the ML lock. cancel sets
 * the thread's flag and interrupts it. The thread closes the input, the output stream and the
 * connection, then posts onPostExecute, which releases the wake lock and calls onDownloadFailed if
 * an error was recorded or onDownloadComplete otherwise. Each instance runs at most one download,
 * because downloadThread is never cleared.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.util.PowerPartialWakeLock;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class AsyncDownload {

    @NonNull
    private final Logger L;

    //-------------------------------------------------------------------
    // Results

    public enum AsyncStartDownloadResult {
        DOWNLOAD_IN_PROGRESS(), FILE_ERROR(), INVALID_URL_ERROR(), SUCCESS();

        public boolean success() {
            return this == SUCCESS;
        }
    }

    public enum AsyncDownloadError {
        /**
         * CONNECTION_TIMEOUT comes from SocketTimeoutException, CANCELLED from the cancel flag or
         * another InterruptedIOException, CONNECTION_ERROR from any other IOException, and
         * SERVER_ERROR from any response code other than 200.
         */
        CONNECTION_ERROR, SERVER_ERROR, CANCELLED, CONNECTION_TIMEOUT;
    }

    //-------------------------------------------------------------------
    // Observer

    public interface Observer {
        // Never called after onDownloadFailed or onDownloadComplete.
        // Called on the main thread.
        void onDownloadProgressChanged(@NonNull AsyncDownload ad, int percent);

        /**
         * Posted only after run has closed the output stream, so all downloaded bytes have been
         * written by then.
         */
        void onDownloadComplete(@NonNull AsyncDownload ad);

        /**
         * err is never null here, and the output stream is already closed and may hold partial
         * data.
         */
        void onDownloadFailed(@NonNull AsyncDownload ad, @NonNull AsyncDownloadError err);
    }

    //-------------------------------------------------------------------
    // Instance Fields

    /**
     * Guard this with the lock.
     */
    private final class MustLock {

        /**
         * Set once in begin and never reset, so after a download ends it still makes a later begin
         * return DOWNLOAD_IN_PROGRESS.
         */
        @Nullable
        DownloadThread downloadThread;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final String mUrl;

    @NonNull
    private final OutputStream mOutputStream;

    /**
     * Used for both the connect and the read timeout. The shorter constructor passes 0, which
     * HttpURLConnection treats as no timeout.
     */
    private final int mConnectionTimeoutMs;

    @NonNull
    private final Context mContext;

    @NonNull
    private final Observer mObserver;

    @NonNull
    private final PowerPartialWakeLock mWakeLock = new PowerPartialWakeLock("AsyncDownload");

    //-------------------------------------------------------------------
    // Constructor

    /**
     * @param url To download
     * @param outputStream To stream the data to
     * @param context We must acquire a wake lock for the duration of the download. The wakelock will be held until
     *            download completes / is cancelled or onDownloadFailed is called.
     * @param observer AsyncDownload events
     */
    public AsyncDownload(@NonNull String url, @NonNull OutputStream outputStream,
            @NonNull Context context, @NonNull Observer observer) {
        this(url, outputStream, context, 0, observer);
    }

    /**
     * @param url To download
     * @param outputStream To stream the data to
     * @param context We must acquire a wake lock for the duration of the download. The wakelock will be held until
     *            download completes / is cancelled or onDownloadFailed is called.
     * @param observer AsyncDownload events
     */
    public AsyncDownload(@NonNull String url, @NonNull OutputStream outputStream,
            @NonNull Context context, int connectionTimeoutMs,
            @NonNull Observer observer) {
        L = new Logger("AsyncDownload").setPrefix(url);
        mUrl = url;
        mOutputStream = outputStream;
        mContext = context;
        mObserver = observer;
        mConnectionTimeoutMs = connectionTimeoutMs;
    }

    //-------------------------------------------------------------------
    // API

    /**
     * Start an asynchronous download.
     * 
     * @return SUCCESS if the download was successfully started, INVALID_URL_ERROR if the url field is invalid or
     *         DOWNLOAD_IN_PROGRESS if the download was already started.
     */
    @NonNull
    public AsyncStartDownloadResult begin() {
        URL url;
        // The URL is parsed before taking the lock, so a malformed URL returns INVALID_URL_ERROR
        // without acquiring the wake lock or starting a thread.
        try {
            url = new URL(mUrl);
        } catch (MalformedURLException e) {
            L.e("begin", e.getMessage());
            e.printStackTrace();
            return AsyncStartDownloadResult.INVALID_URL_ERROR;
        }

        synchronized (ML) {
            // Non-null even after an earlier download finished, so every second call on the same
            // instance ends here.
            if (ML.downloadThread != null) {
                L.e("begin already started");
                return AsyncStartDownloadResult.DOWNLOAD_IN_PROGRESS;

            } else {
                L.d("begin starting download", mUrl);
                // Released only in onPostExecute, which is posted once on every path that reaches
                // the end of run; so it is taken before the thread starts.
                mWakeLock.acquire(mContext);

                // Assigned and started inside the lock, so a concurrent cancel either sees no
                // thread or sees one that is already running. Observer callbacks are posted
                // through this handler rather than called on the download thread.
                ML.downloadThread = new DownloadThread(url, Handler.main("AsyncDownload"));
                ML.downloadThread.start();

                return AsyncStartDownloadResult.SUCCESS;
            }
        }
    }

    /**
     * Cancel the download.
     */
    public void cancel() {
        synchronized (ML) {
            // This only signals the thread. The observer still gets onDownloadFailed with
            // CANCELLED, or onDownloadComplete if the thread has already passed its last cancel
            // check. The else branch is reached only before begin, since downloadThread is never
            // cleared.
            if (ML.downloadThread != null) {
                L.d("cancel");
                ML.downloadThread.cancel();
            } else {
                L.e("cancel already cancelled");
            }
        }
    }

    /**
     * @return OutputStream set in the constructor.
     */
    @NonNull
    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    /**
     * @return Url set in the constructor.
     */
    @NonNull
    public String getUrl() {
        return mUrl;
    }

    //-------------------------------------------------------------------
    // DownloadThread

    private static class Cancelled extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private class DownloadThread extends Thread {

        @NonNull
        final URL url;

        @NonNull
        final Handler handler;

        /**
         * Written by cancel on another thread. AtomicBoolean makes the write visible to the checks
         * in run.
         */
        @NonNull
        final AtomicBoolean cancelled = new AtomicBoolean(false);

        DownloadThread(@NonNull URL url, @NonNull Handler handler) {
            this.url = url;
            this.handler = handler;
        }

        @Override
        public void run() {
            L.d("run");

            InputStream input = null;
            HttpURLConnection connection = null;
            AsyncDownloadError err = null;

            try {
                connection = HttpURLConnectionFactory.create(url);
                connection.setConnectTimeout(mConnectionTimeoutMs);
                connection.setReadTimeout(mConnectionTimeoutMs);
                connection.connect();

                // The flag is checked after each blocking step (connect, getResponseCode, every
                // read), so a cancel that arrives during a step takes effect as soon as that step
                // returns.
                if (cancelled.get())
                    throw new Cancelled();

                final int rspCode = connection.getResponseCode();

                if (cancelled.get())
                    throw new Cancelled();

                if (rspCode == HttpURLConnection.HTTP_OK) {

                    // Reports 0% before the length is known, so observers see progress even when
                    // the server sends no length.
                    publishProgress(0);

                    // This is -1 when the server sends no Content-Length; then only the initial 0%
                    // is published.
                    final int fileLength = connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();
                    assert (input != null);
                    byte data[] = new byte[4096];
                    long total = 0;
                    int percent = -1;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // The check sits before the write, so a chunk read after cancel is dropped
                        // rather than written to the output stream.
                        if (interrupted() || cancelled.get())
                            throw new Cancelled();

                        total += count;

                        if (fileLength > 0) {
                            // The product is computed in long to avoid int overflow. For example,
                            // 5000 of 20000 bytes gives 25. A percent is published only when it
                            // rises, so chunks that stay within the same percent post nothing.
                            int newPercent = (int) (total * 100 / fileLength);
                            if (newPercent > percent) {
                                percent = newPercent;
                                publishProgress(percent);
                            }
                        }
                        mOutputStream.write(data, 0, count);
                    }

                    // A cancel during the final read, the one that returned -1, still turns into
                    // CANCELLED instead of completion.
                    if (cancelled.get())
                        throw new Cancelled();

                    L.d("run download complete");

                } else {
                    // Any non-200 code, including other 2xx codes such as 206, becomes
                    // SERVER_ERROR and the body is not read.
                    String rspMsg = connection.getResponseMessage();
                    L.e("run invalid response code", rspCode, rspMsg, url);
                    err = AsyncDownloadError.SERVER_ERROR;
                }

            } catch (SocketTimeoutException e) {
                // SocketTimeoutException is a subclass of InterruptedIOException, so it must be
                // caught first or timeouts would be reported as CANCELLED.
                L.e("run SocketTimeoutException", e);
                err = AsyncDownloadError.CONNECTION_TIMEOUT;

            } catch (InterruptedIOException e) {
                L.w("run download cancelled");
                err = AsyncDownloadError.CANCELLED;

            } catch (IOException e) {
                // This must follow its two subclasses above. Any other I/O failure, including a
                // failed write to the output stream, ends here.
                L.e("run IOException", e);
                err = AsyncDownloadError.CONNECTION_ERROR;

            } catch (Cancelled e) {
                L.w("run download cancelled");
                err = AsyncDownloadError.CANCELLED;

            } finally {
                // The output stream is closed on success as well as on failure, so this instance
                // cannot write to it again.
                L.d("run closing");

                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    L.e("run close input error", e.getMessage());
                    e.printStackTrace();
                }
                try {
                    mOutputStream.close();
                } catch (IOException e) {
                    L.e("run close output error", e.getMessage());
                    e.printStackTrace();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Copied to a final local for the anonymous Runnable. It is posted only after cleanup,
            // so observers always see a closed output stream.
            final AsyncDownloadError finalErr = err;
            handler.post(new Runnable() {
                public void run() {
                    onPostExecute(finalErr);
                }
            });
        }

        /**
         * Posts rather than calls, so the observer runs on the handler's thread and not on the
         * download thread.
         */
        private void publishProgress(final int progressPercent) {
            handler.post(new Runnable() {
                public void run() {
                    mObserver.onDownloadProgressChanged(AsyncDownload.this, progressPercent);
                }
            });
        }

        private void onPostExecute(@Nullable AsyncDownloadError err) {
            L.d("onPostExecute");

            // The isHeld guard means release is called only while the lock taken in begin is still
            // held.
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }

            // A null err means the download ran to the end without a cancel or an error.
            if (err != null) {
                mObserver.onDownloadFailed(AsyncDownload.this, err);

            } else {
                mObserver.onDownloadComplete(AsyncDownload.this);
            }
        }

        /**
         * The flag is set before the interrupt, so run, once woken, already sees cancelled as
         * true.
         */
        public void cancel() {
            cancelled.set(true);
            interrupt();
        }
    }

}
