/*
 * Streams a byte range of a file as encoded packets on a background AsyncTask. The constructor
 * opens the file read-only and seeks to the start offset, and start() launches the task at most
 * once. The task reads blocks of up to 4096 bytes under the transferState lock, gzips each block
 * if requested, splits it into packets with BlobUtils and passes each packet to onPacket. After
 * the file is closed, onComplete receives COMPLETE, FILE_READ_ERROR or CANCELLED, the last after
 * stop(). getProgressPercent reads the same locked counter, and subclasses supply onPacket,
 * onComplete and the logger.
 */
package com.ralrevio.connector.packets.bolt.file;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltFile;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * The server will encode a file for incoming GetFile request.
 */
public abstract class BFileEncoder {

    /**
     * Volatile state of actual file transfer which must be locked/synchronized
     */
    private static class MustLock {
        /**
         * Starts at bytesToSend and drops by each read; a value of zero or below ends the
         * transfer.
         */
        long bytesRemaining;    // Bytes needing to be transfered
        /**
         * AsyncTask can only be executed once, so this flag turns a second start() into a logged
         * no-op.
         */
        boolean started;        // true once {@link #start} has been called
    }

    final int requestId;

    @NonNull
    final File file;

    @NonNull
    final RandomAccessFile raf;

    final int maxPacketSize;

    final boolean zip;

    /**
     * Fixed copy of bytesToSend, kept as the denominator for getProgressPercent.
     */
    private final long totalBytes;

    @NonNull
    private final BFileEncoder.MustLock transferState = new BFileEncoder.MustLock(); // Actual file transfer state

    @SuppressLint("StaticFieldLeak")
    @NonNull
    private final AsyncTask<Void, Void, BoltFile.BoltFileStopFileTransferResult> task = new AsyncTask<Void, Void, BoltFile.BoltFileStopFileTransferResult>() {

        @Override
        @NonNull
        protected final BoltFile.BoltFileStopFileTransferResult doInBackground(Void... params) {
            L().v("doInBackground sending", file, "using maxPacketSize", maxPacketSize);

            final int BLOCK_SIZE = 4096;

            int partId = 0;

            while (!isCancelled()) {
                try {
                    byte[] data;
                    int bytesRead;

                    synchronized (transferState) {
                        // Blocks never exceed what remains, so the final block is short: 10000
                        // bytes to send give blocks of 4096, 4096 and 1808.
                        final int blockSize = (int) Math.min(BLOCK_SIZE, transferState.bytesRemaining);

                        // Zero remaining, including a bytesToSend of 0, ends the task with
                        // COMPLETE before any read.
                        if (blockSize <= 0) {
                            L().v("doInBackground no more data needed, COMPLETE");
                            return BoltFile.BoltFileStopFileTransferResult.COMPLETE;
                        }

                        data = new byte[blockSize];
                        // read may return fewer bytes than requested, or -1 at end of file; the
                        // check after the lock catches a non-positive count.
                        bytesRead = raf.read(data);

                        transferState.bytesRemaining -= bytesRead;

                        L().v("doInBackground bytesRead=" + bytesRead, "bytesRemaining=" + transferState.bytesRemaining);
                    }

                    // The file ended before bytesToSend was reached; the transfer still reports
                    // COMPLETE, not an error.
                    if (bytesRead <= 0) {
                        L().e("doInBackground more data expected, but not available, send COMPLETE");
                        return BoltFile.BoltFileStopFileTransferResult.COMPLETE;
                    }

                    if (bytesRead != BLOCK_SIZE) {
                        // Trims the buffer to the bytes actually read so unfilled zeros are not
                        // sent.
                        data = Arrays.copyOf(data, bytesRead);
                    }

                    final int len1 = data.length;

                    if (zip) {
                        // Each block is compressed on its own and then sent as a separate blob.
                        data = GZipHelper.compress(data, data);
                    }

                    assert (data != null);

                    final int len2 = data.length;
                    // Compressed size as a percent of the original, used only for logging: 4096
                    // bytes compressed to 1024 give 25, and without zip it is 100. len1 is never 0
                    // because bytesRead is positive here.
                    final int compressRatio = len2 * 100 / len1;

                    final int opCode = BFilePacket.OpCode.FILE_DATA.getCode();
                    final int opCodeLast = BFilePacket.OpCode.FILE_DATA_LAST.getCode();

                    // Each block becomes its own blob, starting at sequence 0 under the same
                    // request id.
                    final Array<byte[]> packets = BlobUtils.encodeBlobToPackets(data, requestId, 0, opCode, opCodeLast, maxPacketSize);
                    final int size = packets.size();

                    L().v("doInBackground sending", len1, ">", len2, "bytes over", size, "packets", compressRatio + "% compression");

                    for (int partIndex = 0; partIndex < size; partIndex++) {
                        final byte[] part = packets.get(partIndex);

                        assert (part != null);

                        // partIndex restarts at 0 for every block, while partId keeps counting
                        // across the whole file.
                        onPacket(part, partIndex, partId++);
                    }
                } catch (IOException e) {
                    L().e("doInBackground IOException", e);
                    e.printStackTrace();
                    // onPostExecute then closes the file and forwards this result.
                    return BoltFile.BoltFileStopFileTransferResult.FILE_READ_ERROR;
                }
            }

            // Reached only after a cancel request; AsyncTask then calls onCancelled instead of
            // onPostExecute, so this value is not reported.
            return BoltFile.BoltFileStopFileTransferResult.CANCELLED;
        }

        @Override
        protected void onCancelled(BoltFile.BoltFileStopFileTransferResult unusedParam) {
            FileHelper.closeQuietly(raf);
            // Reports CANCELLED whatever doInBackground returned, after closing the file.
            onComplete(BoltFile.BoltFileStopFileTransferResult.CANCELLED);
        }

        @Override
        protected void onPostExecute(@NonNull BoltFile.BoltFileStopFileTransferResult result) {
            FileHelper.closeQuietly(raf);
            onComplete(result);
        }
    };

    /**
     * Opens the file at once, so a missing file throws here. If the seek fails, the file is closed
     * before the exception is rethrown, so a failed constructor leaves no open handle.
     */
    public BFileEncoder(int requestId, @NonNull File file, long fileOffset, long bytesToSend, int maxPacketSize, boolean zip) throws IOException {
        this.requestId = requestId;
        this.file = file;
        this.transferState.bytesRemaining = bytesToSend;
        this.totalBytes = bytesToSend;
        this.maxPacketSize = maxPacketSize;
        this.zip = zip;
        this.raf = new RandomAccessFile(file, "r");
        try {
            this.raf.seek(fileOffset);
        } catch (IOException e) {
            this.raf.close();
            throw e;
        }
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * Start actual file transfer.
     */
    public void start() {
        // The check and the set share the lock used by the reader, so concurrent calls launch the
        // task only once. THREAD_POOL_EXECUTOR lets several transfers run in parallel instead of
        // queueing on AsyncTask's serial executor.
        synchronized (transferState) {
            if (transferState.started) {
                L().i("start already started");
                return;
            }

            L().i("start");
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            transferState.started = true;
        }
    }

    /**
     * Stop and cleanup.
     */
    public void stop() {
        L().i("stop");
        // cancel(true) interrupts the background thread, and the loop also checks isCancelled
        // before each block. Closing the file and calling onComplete happen in onCancelled.
        task.cancel(true);
    }

    @Override
    public String toString() {
        return "BFileEncoder [requestId=" + requestId + " " + file + ']';
    }

    //
    // CALLBACKS
    //

    /**
     * This method is called on each data part that needs to be sent out the characteristic
     *
     * @param packet    the encoded packet
     * @param partIndex index of packet in the current blob
     * @param packetId  index of packet in file
     */
    protected abstract void onPacket(@NonNull byte[] packet, int partIndex, int packetId);

    /**
     * This method is called after the last part is {@link #onPacket}.
     *
     * @param result COMPLETE, CANCELLED, FILE_READ_ERROR
     */
    protected abstract void onComplete(@NonNull BoltFile.BoltFileStopFileTransferResult result);

    protected abstract @NonNull Logger L();

    protected int getProgressPercent() {
        // An empty range reports 0 instead of dividing by zero.
        if (totalBytes == 0) {
            return 0;
        }

        final long bytesSent;

        synchronized (transferState) {
            bytesSent = totalBytes - transferState.bytesRemaining;
        }

        // With 10000 total and 1808 remaining, 8192 bytes are sent and the result is 81. The
        // multiply is done in long, so large files do not overflow.
        return (int) (bytesSent * 100 / totalBytes);
    }
}
