/*
 * Runs one HTTP request over HttpURLConnection and wraps the outcome in a NetResult, either
 * blocking through sync or on a thread pool through async. Subclasses configure the request by
 * overriding four hooks that sync calls: request headers, body text, output file and progress
 * callback. The constructor's type picks how a 200 body is kept: REQ_JSON_STR buffers it in memory
 * and parses it to a JsonObjectOrArray, while REQ_JSON_FILE and REQ_FILE stream it into the file
 * from getOutputFile. Failures do not throw; each caught exception and each response code other
 * than 200 maps to its own NetResultType. A per-request flag is checked between read chunks, and
 * when set it ends the download as CANCELLED.
 */
package com.ralrevio.common.net;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.io.JsonObjectOrArray;
import com.ralrevio.common.io.StreamHelper;
import com.ralrevio.common.log.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for 'Network Requests'
 */
public class NetRequest {

    @NonNull
    private static final Logger L = new Logger("NetRequest");

    /**
     * Static, so a single enableLog call turns body logging on or off for every request in the
     * process.
     */
    private static boolean sLog = false;

    /**
     * Picks both the JSON headers sent and where a 200 response body is stored.
     */
    public enum NetRequestType {
        REQ_JSON_STR, REQ_JSON_FILE, REQ_FILE
    }

    /**
     * Only PUT and POST send a body; DELETE does not read the response body.
     */
    public enum NetRequestMethod {
        PUT, POST, DELETE, GET,
    }

    @NonNull
    private final String mUrl;

    @NonNull
    private final NetRequestType mType;

    @NonNull
    private final NetRequestMethod mMethod;

    /**
     * Read once per 1024-byte chunk in sync; once true, the download stops and sync returns a
     * CANCELLED result.
     */
    @NonNull
    private final AtomicBoolean mCancelHandle = new AtomicBoolean(false);

    public NetRequest(@NonNull NetRequestMethod method, @NonNull String url, @NonNull NetRequestType type) {
        mUrl = url;
        mMethod = method;
        mType = type;
    }

    /**
     * Async the network request.
     * <p>
     * If the 'NetResultCallback' is provided the onComplete method will be invoked in the main/UI thread.
     * <p>
     * By default the Timeout for the request is set to 20 seconds.
     * <p>
     * The following synchronous methods can be overridden to configure the request:
     * <p>
     * {@link #getRequestProperties()}
     * <p>
     * {@link #getRequestContent()}
     * <p>
     * {@link #getOutputFile()}
     * <p>
     * {@link #onProgress(int)}
     *
     * @param callback can be null.
     */
    @SuppressLint({"StaticFieldLeak"})
    public void async(@Nullable NetResult.NetResultCallback callback) {
        // Uses the shared thread pool, so several requests can run in parallel instead of queueing
        // on the serial executor.
        new AsyncTask<Void, Void, NetResult>() {

            @NonNull
            @Override
            protected NetResult doInBackground(Void... params) {
                NetResult result = sync(); // Run network request

                // onPreComplete still runs on the worker thread, so a callback can do heavy work
                // on the result before onComplete runs on the main thread.
                if (callback != null)
                    callback.onPreComplete(result);

                return result;
            }

            @Override
            protected void onPostExecute(@NonNull NetResult result) {
                if (callback != null)
                    callback.onComplete(result);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sync the network request.
     * <p>
     * The following synchronous methods can be overridden to configure the request:
     * <p>
     * {@link #getRequestProperties()}
     * <p>
     * {@link #getRequestContent()}
     * <p>
     * {@link #getOutputFile()}
     * <p>
     * {@link #onProgress(int)}
     *
     * @return NetResult.
     */
    @NonNull
    public NetResult sync() {
        L.v("sync", mMethod, mUrl);

        try {
            // A bad URL string throws MalformedURLException here and becomes a MALFORMED_URL
            // result.
            URL url = new URL(mUrl);
            HttpURLConnection connection = HttpURLConnectionFactory.create(url);

            switch (mType) {
                case REQ_JSON_STR: // response content will be json stored in memory
                case REQ_JSON_FILE: // response content will be saved to a file
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    break;
                case REQ_FILE: // response content will be saved to a file
                    break;
            }

            // Applied after the JSON headers, so a subclass can replace Content-Type or Accept by
            // returning the same key. The array must hold key, value pairs, so its length must be
            // even.
            String[] customProperties = getRequestProperties();
            if (customProperties != null) {
                for (int i = 0; i < customProperties.length; i += 2) {
                    connection.setRequestProperty(customProperties[i], customProperties[i + 1]);
                }
            }

            // setRequestMethod throws ProtocolException if it is rejected, giving a PROTOCOL_ERROR
            // result.
            switch (mMethod) {
                case PUT:
                    connection.setRequestMethod("PUT");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    break;
                case POST:
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    break;
                case GET:
                    connection.setRequestMethod("GET");
                    connection.setDoOutput(false);
                    connection.setDoInput(true);
                    break;
                // With doInput false the 200 branch skips the body, so a successful DELETE yields
                // SUCCESS with null content and NetResult.success() returns false.
                case DELETE:
                    connection.setRequestMethod("DELETE");
                    connection.setDoOutput(false);
                    connection.setDoInput(false);
                    break;
            }

            // The same 20 second limit applies separately to opening the connection and to each
            // blocking read, not to the whole transfer.
            final int timeoutMs = 20000;

            connection.setReadTimeout(timeoutMs);
            connection.setConnectTimeout(timeoutMs);

            byte[] requestContent = null;
            // True only for PUT and POST, so getRequestContent is never called for GET or DELETE.
            if (connection.getDoOutput()) {
                String requestContentStr = getRequestContent();

                if (sLog) {
                    L.v("==== >>> ====");
                    L.v(requestContentStr);
                    L.v("==== >>> ====");
                }

                // Uses the platform default charset, which is UTF-8 on Android.
                requestContent = requestContentStr.getBytes();
                // Must be set before connect; the body is then sent with an exact Content-Length
                // instead of chunked, and exactly this many bytes must be written.
                connection.setFixedLengthStreamingMode(requestContent.length);
            }

            connection.connect();

            // Make sure to write all the data before calling 'connection.getResponseCode()'

            if (requestContent != null) {
                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(requestContent);
                out.flush();
            }

            // Blocks until the server's status line arrives, which also sends any buffered request
            // body.
            int rspCode = connection.getResponseCode();
            String rspMsg = connection.getResponseMessage();

            // Only 200 counts as success; for example a 201 or 204 falls to default and gives
            // INVALID_RSP_CODE.
            switch (rspCode) {
                case HttpURLConnection.HTTP_OK: { // 200
                    // Is -1 when the server sends no Content-Length, which turns off progress
                    // reporting below.
                    int contentLength = connection.getContentLength();

                    Object rspObject = null;

                    NetResult.NetResultType resultType = NetResult.NetResultType.SUCCESS;

                    if (connection.getDoInput()) {
                        InputStream in = connection.getInputStream();

                        OutputStream out = null;

                        switch (mType) {
                            case REQ_JSON_STR:
                                out = new ByteArrayOutputStream();
                                break;
                            case REQ_JSON_FILE:
                            case REQ_FILE:
                                // getOutputFile is called again after the download, so it must
                                // return the same file both times.
                                File outputFile = getOutputFile();
                                if (outputFile != null) {
                                    out = getOutputStream(outputFile);
                                    if (out == null) {
                                        throw new IOException("Could not setup output file " + outputFile);
                                    }
                                } else {
                                    throw new IOException("No output file specified");
                                }
                                break;
                        }

                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        int percentComplete;
                        // Starts at -1 so the first chunk always reports, even when it rounds down
                        // to 0 percent.
                        int lastReportedPercentComplete = -1;

                        while ((count = in.read(data)) != -1) {
                            if (mCancelHandle.get())
                                throw new Cancelled();

                            total += count;

                            if (contentLength > 0) {
                                // total is a long, so total * 100 cannot overflow. Example:
                                // contentLength 4096 and total 1024 gives 25, so onProgress(25)
                                // fires once and stays quiet until the value rises.
                                percentComplete = (int) (total * 100 / contentLength);
                                if (percentComplete > lastReportedPercentComplete) {
                                    onProgress(percentComplete);
                                    lastReportedPercentComplete = percentComplete;
                                }
                            }

                            // Written after the progress call, so progress can reach 100 before
                            // the last chunk is stored.
                            out.write(data, 0, count);

                            if (sLog) {
                                L.v("==== <<< ====");
                                L.v(new String(data, 0, count));
                                L.v("==== <<< ====");
                            }
                        }

                        // For file output this flushes the buffered stream to disk. A
                        // ByteArrayOutputStream keeps its bytes after close, so they can still be
                        // read below.
                        out.close();

                        switch (mType) {
                            case REQ_JSON_STR:
                                ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
                                // Decoded with the default charset, the same one used for the
                                // request body.
                                rspObject = JsonObjectOrArray.create(new String(baos.toByteArray()));
                                if (sLog)
                                    L.v("sync", mUrl, "contentLength=", baos.size());
                                break;
                            case REQ_JSON_FILE:
                            case REQ_FILE:
                                rspObject = getOutputFile();
                                if (sLog)
                                    L.v("sync", mUrl, "contentLength=", ((File) rspObject).length());
                                break;
                        }
                    }

                    return new NetResult(resultType, rspObject, rspCode, rspMsg);
                }
                default: {

                    // The error body is logged whether or not sLog is set, and its text is not
                    // kept in the result.
                    String err = StreamHelper.fromStream(connection.getErrorStream(), true);

                    L.v("==== <<< ====");
                    L.v(err);
                    L.v("==== <<< ====");

                    // Keeps the HTTP code and message, which isUnauthorized401 relies on.
                    return new NetResult(NetResult.NetResultType.INVALID_RSP_CODE, null, rspCode, rspMsg);
                }
            }
        } catch (MalformedURLException e) {
            // Subclass of IOException, so this catch must come before the IOException catch to get
            // its own result type. Failed results carry no HTTP code or message.
            L.e("sync MalformedURLException", e);
            e.printStackTrace();
            return new NetResult(NetResult.NetResultType.MALFORMED_URL, null, null, null);
        } catch (ProtocolException e) {
            // Also an IOException subclass, matched before the general case.
            L.e("sync ProtocolException", e);
            e.printStackTrace();
            return new NetResult(NetResult.NetResultType.PROTOCOL_ERROR, null, null, null);
        } catch (IOException e) {
            // Covers network failures and the output-file setup errors thrown in the 200 branch.
            L.e("sync IOException", e);
            e.printStackTrace();
            return new NetResult(NetResult.NetResultType.IO_ERROR, null, null, null);
        } catch (Cancelled e) {
            // Cancelled is a checked exception private to this class, so it can only come from the
            // read loop.
            L.e("sync Cancelled", e);
            e.printStackTrace();
            return new NetResult(NetResult.NetResultType.CANCELLED, null, null, null);
        }
    }

    /**
     * The request will be made using these request properties
     * <p>
     * Where the array is organized so key, value, key, value, etc.
     *
     * @return request properties to send.
     */
    @Nullable
    protected String[] getRequestProperties() {
        // Example: {"Authorization", "x", "X-Id", "1"} sets two headers.
        return null;
    }

    /**
     * The content to send.
     *
     * @return request content.
     */
    @NonNull
    protected String getRequestContent() {
        // Sent only for PUT and POST, and must not be null because sync calls getBytes on it.
        return "";
    }

    /**
     * For 'REQ_JSON_FILE' and 'REQ_FILE' requests we need to provide a file in which to save the received
     * content. For these requests we must override this method.
     *
     * @return the file to save the received content into.
     */
    @Nullable
    protected File getOutputFile() {
        // Returning null makes any REQ_JSON_FILE or REQ_FILE request end as IO_ERROR with the
        // message "No output file specified".
        Logger.assert_("Forget to override getOutputFile");
        return null;
    }

    /**
     * Progress indicator.
     *
     * @param progressPercent between 0-100.
     */
    protected void onProgress(int progressPercent) {
    }

    /**
     * Has no fields or message; sync turns it into a CANCELLED result.
     */
    private static class Cancelled extends Exception { /* no op */ }

    public static void enableLog(boolean e) {
        sLog = e;
    }

    /**
     * Returns null on every failure, and sync turns that null into an IOException. Any existing
     * file is deleted first, so a new download never appends to old content.
     */
    @Nullable
    private static OutputStream getOutputStream(@NonNull File file) {
        // Sanity checks

        if (file.isDirectory()) {
            L.e("getOutputStream is directory", file);
            return null;
        } else if (file.isFile()) {
            // Delete any existing file
            if (!file.delete()) {
                L.e("getOutputStream delete failed");
                return null;
            }
        }

        // Create the file if it has not yet been created

        try {
            // The result of mkdirs is ignored; if the folder cannot be made, createNewFile fails
            // and the isFile check below catches it.
            File parentFile = file.getParentFile();
            if (parentFile != null)
                parentFile.mkdirs();
            file.createNewFile();
        } catch (Exception e) {
            L.e("getOutputStream Exception", e);
            e.printStackTrace();
            return null;
        }

        if (!file.isFile()) {
            L.e("getOutputStream failed to setup file", file);
            return null;
        }

        // Return output stream

        try {
            return new BufferedOutputStream(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            L.e("getOutputStream FileNotFoundException", e);
            e.printStackTrace();
            return null;
        }
    }
}
