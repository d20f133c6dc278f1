/*
 * Downloads an HTTP resource into an OutputStream or a File. downloadSync does the work on the
 * calling worker thread, and downloadAsync runs that same method inside an AsyncTask. downloadSync
 * resolves the URL and the destination, opens a connection, and lets the callback add settings
 * before connecting. It then copies the body in 4096-byte chunks, reports percentage progress and
 * checks a shared AtomicBoolean for cancellation. Every outcome, including a failure, becomes a
 * DownloadResult instead of an exception. The caller's cancel flag is the only state shared across
 * threads, and setting it to true stops the copy at its next check.
 */
package com.ralrevio.connector.util.net;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.common.threading.ThreadChecker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class Downloader {

    /**
     * Used for both the connect timeout and the read timeout, so a read that stalls for 20 seconds
     * ends as CONNECTION_TIMEOUT.
     */
    private static final int CONNECTION_TIMEOUT_MS = 20000;

    /**
     * Internal signal thrown when the cancel flag is seen set. It is thrown only inside the try
     * block of downloadSync, where it is caught and turned into CANCELLED.
     */
    private static class Cancelled extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public enum DownloadResult {
        SUCCESS,
        CONNECTION_ERROR,
        SERVER_ERROR,
        CANCELLED,
        CONNECTION_TIMEOUT,
        FILE_ERROR,
        BAD_URL;

        public boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * Every hook is a no-op by default, so callers override only what they need. Under
     * downloadSync all hooks run on the calling worker thread. Under downloadAsync, onPreConnect
     * and onPreComplete run on the background thread, while onProgress and onComplete arrive
     * through AsyncTask's UI-thread callbacks.
     */
    public static abstract class DownloadCallback {

        /**
         * Called before the connection is established.
         * Can be used to set headers.
         *
         * @param urlConnection HttpURLConnection to configure
         */
        protected void onPreConnect(@NonNull HttpURLConnection urlConnection) {
        }

        /**
         * Called every time the progress changes.
         *
         * @param progressPercent [0 - 100]
         */
        protected void onProgress(int progressPercent) {
        }

        /**
         * Called when the result is known but before onComplete.
         *
         * @param result DownloadResult
         */
        public void onPreComplete(@NonNull DownloadResult result) {
        }

        /**
         * Called when the download is complete, or has been cancelled.
         *
         * @param result DownloadResult
         */
        protected void onComplete(@NonNull DownloadResult result) {
        }

    }

    @NonNull
    private static final Logger L = new Logger("Downloader");

    /**
     * Starts downloadSync on AsyncTask.THREAD_POOL_EXECUTOR and returns at once with the cancel
     * flag. Setting the flag to true makes the running download end as CANCELLED. Accepts the same
     * url and destination types as downloadSync.
     */
    @NonNull
    public static AtomicBoolean downloadAsync(@NonNull final Object urlObj,
                                              @NonNull final Object destinationObj,
                                              @NonNull final DownloadCallback callback) {
        final AtomicBoolean cancelHandle = new AtomicBoolean(false);

        new AsyncTask<Void, Integer, DownloadResult>() {

            @NonNull
            @Override
            protected DownloadResult doInBackground(Void... params) {
                // The inner callback passes onPreConnect straight through and sends progress
                // through publishProgress, so the caller receives it on the UI thread. Its
                // onComplete stays the default no-op, so the caller's onComplete runs only from
                // onPostExecute or onCancelled.
                final DownloadResult result = downloadSync(urlObj, destinationObj, cancelHandle, new DownloadCallback() {
                    @Override
                    public void onProgress(int progressPercent) {
                        publishProgress(progressPercent);
                    }

                    @Override
                    protected void onPreConnect(@NonNull HttpURLConnection urlConnection) {
                        callback.onPreConnect(urlConnection);
                    }
                });
                // Runs on the background thread, before the result is handed to the UI thread.
                callback.onPreComplete(result);
                return result;
            }

            @Override
            protected void onCancelled(@NonNull DownloadResult result) {
                callback.onComplete(result);
            }

            @Override
            protected void onPostExecute(@NonNull DownloadResult result) {
                callback.onComplete(result);
            }

            @Override
            protected void onProgressUpdate(@NonNull Integer... values) {
                callback.onProgress(values[0]);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return cancelHandle;
    }

    /**
     * Blocks until the download ends and calls callback.onComplete with the same result it
     * returns, including for BAD_URL and FILE_ERROR. Once the URL and destination resolve, the
     * finally block closes the destination stream even when the caller supplied it, so that stream
     * cannot be written to afterwards.
     */
    @WorkerThread
    @NonNull
    public static DownloadResult downloadSync(@NonNull Object urlObj, @NonNull Object destinationObj,
                                              @Nullable AtomicBoolean cancelHandle,
                                              @Nullable DownloadCallback callback) {
        // Connecting and reading block, so this call must not be made on the main thread.
        ThreadChecker.assertWorker();

        DownloadResult result;

        URL url = toURL(urlObj);
        if (url == null) {
            L.e("downloadSync bad url", urlObj);
            if (callback != null)
                callback.onComplete(DownloadResult.BAD_URL);
            return DownloadResult.BAD_URL;
        }

        OutputStream outputStream = toOutputStream(destinationObj);
        if (outputStream == null) {
            L.e("downloadSync bad outputStream", destinationObj);
            if (callback != null)
                callback.onComplete(DownloadResult.FILE_ERROR);
            return DownloadResult.FILE_ERROR;
        }

        InputStream input = null;
        long total = 0;
        // Starts at -1 so the first computed percentage, even 0, is higher and gets reported.
        // total is a long, so total * 100 stays in range for large bodies.
        int progress = -1;
        HttpURLConnection connection = null;

        try {
            connection = HttpURLConnectionFactory.create(url);
            connection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
            connection.setReadTimeout(CONNECTION_TIMEOUT_MS);

            // Runs before connect so that request headers and other settings take effect.
            if (callback != null) {
                callback.onPreConnect(connection);
            }
            connection.connect();

            // The cancel flag is checked after connect, after the response code, for each chunk
            // and after the loop. A cancel set in between takes effect at the next of these
            // checks.
            if (cancelHandle != null && cancelHandle.get())
                throw new Cancelled();

            final int rspCode = connection.getResponseCode();

            if (cancelHandle != null && cancelHandle.get())
                throw new Cancelled();

            // Only 200 counts as success. Any other code, including other 2xx codes, is logged
            // with its status message and ends as SERVER_ERROR.
            if (rspCode == HttpURLConnection.HTTP_OK) {

                if (callback != null)
                    callback.onProgress(0);

                // getContentLength returns -1 when the length is unknown. In that case no progress
                // is reported beyond the initial 0, but the copy still runs to the end of the
                // stream.
                int contentLength = connection.getContentLength();

                input = connection.getInputStream();
                assert input != null;

                byte data[] = new byte[4096];
                int count;

                while ((count = input.read(data)) != -1) {
                    if (cancelHandle != null && cancelHandle.get())
                        throw new Cancelled();

                    total += count;

                    if (contentLength > 0) {
                        // Example: with contentLength 10000, a first chunk of 4096 bytes gives
                        // 409600 / 10000 = 40. Only strictly higher values are reported, so each
                        // percentage fires at most once.
                        int newProgress = (int) (total * 100 / contentLength);
                        if (newProgress > progress) {
                            if (callback != null)
                                callback.onProgress(newProgress);
                            progress = newProgress;
                        }
                    }

                    // A cancel seen before this write drops the chunk just read, while bytes
                    // already written stay in the destination.
                    outputStream.write(data, 0, count);
                }

                if (cancelHandle != null && cancelHandle.get())
                    throw new Cancelled();

                L.d("downloadSync download complete");

                result = DownloadResult.SUCCESS;

            } else {
                String rspMsg = connection.getResponseMessage();
                L.e("downloadSync invalid response code", rspCode, rspMsg, url);

                result = DownloadResult.SERVER_ERROR;
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of InterruptedIOException, so this catch must
            // come first for a timeout to map to CONNECTION_TIMEOUT rather than CANCELLED.
            L.e("downloadSync SocketTimeoutException", e);
            result = DownloadResult.CONNECTION_TIMEOUT;
        } catch (InterruptedIOException | Cancelled e) {
            // Any other InterruptedIOException is reported as CANCELLED, the same as a set cancel
            // flag.
            L.w("downloadSync download cancelled");
            result = DownloadResult.CANCELLED;
        } catch (IOException e) {
            L.e("downloadSync IOException", e);
            result = DownloadResult.CONNECTION_ERROR;
        } finally {

            // Each close is guarded on its own, so a failing input close still lets the output
            // close and the connection disconnect. Close errors are only logged and do not change
            // the result.
            try {
                if (input != null)
                    input.close();
            } catch (IOException e) {
                L.e("downloadSync close input error", e.getMessage());
                e.printStackTrace();
            }

            try {
                outputStream.close();
            } catch (IOException e) {
                L.e("downloadSync close output error", e.getMessage());
                e.printStackTrace();
            }

            if (connection != null)
                connection.disconnect();
        }

        if (callback != null)
            callback.onComplete(result);

        return result;
    }

    /**
     * Replaces any existing file: deletes it, creates missing parent directories and a fresh empty
     * file, then opens it buffered. Returns null for a directory, for a file that cannot be
     * deleted, or for any exception from the create steps.
     */
    @Nullable
    private static OutputStream getOutputStream(@NonNull File file) {
        if (file.isDirectory()) {
            L.e("getOutputStream is directory", file);
            return null;
        } else if (file.isFile() && !file.delete()) {
            L.e("getOutputStream delete failed");
            return null;
        }

        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (Exception e) {
            L.e("getOutputStream Exception", e);
            e.printStackTrace();
            return null;
        }

        try {
            return new BufferedOutputStream(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            L.e("getOutputStream FileNotFoundException", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Accepts an OutputStream as is, or opens a File through getOutputStream. Any other type is
     * reported through Logger.assert_ and gives null, which downloadSync turns into FILE_ERROR.
     */
    @Nullable
    private static OutputStream toOutputStream(@NonNull Object streamObj) {
        if (streamObj instanceof OutputStream) {
            return (OutputStream) streamObj;
        } else if (streamObj instanceof File) {
            return getOutputStream((File) streamObj);
        } else {
            Logger.assert_("Invalid type " + streamObj.getClass());
            return null;
        }
    }

    /**
     * Accepts a URL as is or parses a String. A malformed string or any other type gives null,
     * which downloadSync turns into BAD_URL.
     */
    @Nullable
    private static URL toURL(@NonNull Object urlObj) {
        if (urlObj instanceof URL) {
            return (URL) urlObj;
        } else if (urlObj instanceof String) {
            try {
                return new URL((String) urlObj);
            } catch (MalformedURLException e) {
                L.e("toURL MalformedURLException", e);
                return null;
            }
        } else {
            Logger.assert_("Invalid type " + urlObj.getClass());
            return null;
        }
    }
}
