package com.ralrevio.connector.capabilities.bolt;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;

import java.io.File;
import java.util.Collection;

public interface BoltFile {
    /**
     * COMPLETE has code 0 even though it is declared after CANCELLED (1). Look values up by code
     * through fromCode, never by ordinal.
     */
    enum BoltFileStopFileTransferResult {
        CANCELLED (1),
        COMPLETE (0),
        /**
         * The comma before the semicolon is legal enum syntax and adds no constant.
         */
        FILE_READ_ERROR (2),;

        /** The set of {@link BoltFileStopFileTransferResult} values */
        @NonNull
        public static final BoltFileStopFileTransferResult[] VALUES = BoltFileStopFileTransferResult.values();

        private final int code;

        BoltFileStopFileTransferResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static BoltFileStopFileTransferResult fromCode(int code) {
            // Returns null for any code other than 0, 1 or 2.
            return CODE_LOOKUP.get(code);
        }

        @NonNull
        private static SparseArray<BoltFileStopFileTransferResult> CODE_LOOKUP = new SparseArray<>();

        static {
            // This is the same duplicate-code check as in the BoltCfg enums. A clash throws
            // AssertionError when the enum is first used.
            for (BoltFileStopFileTransferResult val : VALUES) {
                if (CODE_LOOKUP.indexOfKey(val.code) >= 0) {
                    throw new AssertionError("Non unique code " + val.code);
                } else {
                    CODE_LOOKUP.put(val.code, val);
                }
            }
        }
    }

    /**
     * Result of a file transfer
     */
    enum BoltFileTransferResult {
        /** A general transfer failure has occurred */
        FAILED,

        /** The transfer was cancelled */
        CANCELLED,

        /** A comms failure prevented completion of the transfer */
        COMMS_FAIL,

        /** Transfer was successful */
        SUCCESS,

        /** Transfer skipped as it was already known to have been transferred successfully */
        ALREADY_TRANSFERRED;

        /**
         * ALREADY_TRANSFERRED counts as success because the file was already known to have been
         * transferred. FAILED, CANCELLED and COMMS_FAIL do not count.
         */
        public boolean success() {
            return this == SUCCESS || this == ALREADY_TRANSFERRED;
        }
    }

    /**
     * Bolt file system events
     */
    interface Listener {

        /** Notified in response to a {@link #sendGetFileInfos(String, BoltFileQuery)} request */
        void onFileInfos(
                @NonNull String account,
                @NonNull BoltFileQuery query,
                @Nullable Collection<BoltFileInfo> fileInfos);

        /** Bolt folder transfer progress. */
        void onFolderTransferProgress(
                @NonNull String account,
                @NonNull BoltFolderTransfer folderTransfer,
                int progressPercent);

        /** Bolt has completed a folder transfer. */
        void onFolderTransferComplete(
                @NonNull String account,
                @NonNull BoltFolderTransfer folderTransfer);

        /** Bolt file transfer progress. */
        void onFileTransferProgress(
                @NonNull String account,
                @NonNull BoltFileTransfer fileTransfer,
                @Nullable BoltFolderTransfer folderTransfer,
                int progressPercent);

        /** Bolt has completed a file transfer. */
        void onFileTransferComplete(
                @NonNull String account,
                @NonNull BoltFileTransfer fileTransfer,
                @Nullable BoltFolderTransfer folderTransfer,
                @NonNull BoltFileTransferResult result);
    }

    /**
     * getMd5 is null for a directory, so check isFile before relying on it.
     */
    interface BoltFileInfo {
        /** @return the full path of the file */
        @NonNull
        String getPath();

        /** @return the {@link File} representing the file */
        @NonNull
        File getFile();

        /** @return true if the file existed, false if the path existed but did not correspond to a file */
        boolean isFile();

        /** @return file size in bytes */
        long getSize();

        /** @return file update time */
        @NonNull
        TimeInstant getUpdateTime();

        /** @return file MD5, null if directory */
        @Nullable
        String getMd5();
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    void cancelAllFileTransfers();

    /**
     * This returns a boolean, while registerFileTransfer returns nothing, so only folder
     * registration reports an outcome to the caller.
     */
    boolean registerFolderTransfer(@NonNull String account,
                                   @NonNull BoltFolderTransfer transfer);

    void registerFileTransfer(@NonNull String account,
                              @NonNull BoltFileTransfer transfer);

    boolean sendGetFileInfos(@NonNull String account,
                             @NonNull BoltFileQuery query);
}
