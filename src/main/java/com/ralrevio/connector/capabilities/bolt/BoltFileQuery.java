/*
 * Describes a filter over a local folder tree and runs it to collect info records for the files
 * and folders that pass. Some settings are fixed by the constructor: the base path and whether
 * files and folders are kept. The rest are set through chained setters that change this same
 * instance, and copy() clones every setting onto a new base path. querySync() walks the tree to
 * maxDepth through FileHelper.listFilesRecursive, tests each visited entry with matches(), and
 * builds a BoltFileInfo for each hit, passing returnMd5 along. queryAsync() runs querySync() on
 * the AsyncTask thread pool and hands the list to the callback.
 */
package com.ralrevio.connector.capabilities.bolt;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltFile.BoltFileInfo;
import com.ralrevio.connector.packets.bolt.file.BFileGetInfosCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BoltFileQuery {

    /**
     * Callback passed to queryAsync()
     */
    public interface QueryCallback {
        void onComplete(@NonNull List<BoltFileInfo> infos);
    }

    @NonNull
    private static final Logger L = new Logger("BoltFileQuery");

    @NonNull
    private final String baseFolderPath;

    private final boolean includeFiles;

    private final boolean includeFolders;

    /**
     * Defaults to 1. maxDepth() only accepts values from 1 to 255, and the value is handed
     * unchanged to FileHelper.listFilesRecursive.
     */
    private int maxDepth = 1;

    @Nullable
    private String nameMatch;

    @Nullable
    private String nameContains;

    @Nullable
    private String nameRegex;

    /**
     * Only returnMd5() sets this, and only to true; no setter clears it, and copy() carries it
     * over.
     */
    private boolean returnMd5;

    private boolean returnZipped;

    /**
     * Lower bound compared against File.lastModified() in milliseconds. A file modified exactly at
     * this instant still matches, because matches() rejects only strictly older entries.
     */
    @Nullable
    private TimeInstant updatedAfter;

    public BoltFileQuery(@NonNull String baseFolderPath, boolean includeFiles, boolean includeFolders) {
        this.baseFolderPath = baseFolderPath;
        this.includeFiles = includeFiles;
        this.includeFolders = includeFolders;
    }

    @NonNull
    public BoltFileQuery copy(@NonNull String baseFolderPath) {
        BoltFileQuery copy = new BoltFileQuery(baseFolderPath, includeFiles, includeFolders);
        copy.maxDepth = maxDepth;
        copy.nameMatch = nameMatch;
        copy.nameContains = nameContains;
        copy.nameRegex = nameRegex;
        copy.returnMd5 = returnMd5;
        copy.returnZipped = returnZipped;
        copy.updatedAfter = updatedAfter;
        return copy;
    }

    @NonNull
    public String getBaseFolderPath() {
        return baseFolderPath;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    @Nullable
    public String getNameContains() {
        return nameContains;
    }

    @Nullable
    public String getNameMatch() {
        return nameMatch;
    }

    @Nullable
    public String getNameRegex() {
        return nameRegex;
    }

    @Nullable
    public TimeInstant getUpdatedAfter() {
        return updatedAfter;
    }

    public boolean isIncludeFiles() {
        return includeFiles;
    }

    public boolean isIncludeFolders() {
        return includeFolders;
    }

    public boolean isReturnMd5() {
        return returnMd5;
    }

    public boolean isReturnZipped() {
        return returnZipped;
    }

    /**
     * Applies the configured filters in order and returns false at the first one that fails. Null
     * name filters and a null updatedAfter are skipped, so a query with none of them set accepts
     * any existing entry of an allowed type. Example: with nameContains "log" and nameRegex
     * ".*\.txt", the name "log1.txt" passes, while "log1.csv" passes the contains test and then
     * fails at the regex step.
     */
    public boolean matches(@NonNull File file) {
        // Checked first because isDirectory() and isFile() both return false for a missing path,
        // which would otherwise let it through the type filters.
        if (!file.exists()) return false;

        // filter out based on type
        if (!includeFolders && file.isDirectory()) return false;    // should not return folders
        if (!includeFiles && file.isFile()) return false;           // should not return files

        // Every name test uses only the last path component, never the path relative to the base
        // folder.
        String name = file.getName();

        // filter out based on name
        if (nameMatch != null && !name.equals(nameMatch)) return false;                // name does not match
        if (nameContains != null && !name.contains(nameContains)) return false;        // does not contain
        // String.matches needs the whole name to match the pattern, not just a substring. An
        // invalid pattern throws PatternSyntaxException here, during traversal.
        if (nameRegex != null && !name.matches(nameRegex)) return false;               // does not match regex

        // filter out based on modified date
        if (updatedAfter != null && file.lastModified() < updatedAfter.asMs()) return false;      // not updated after

        return true;
    }

    @NonNull
    public BoltFileQuery maxDepth(int maxDepth) {
        // An out-of-range value is reported through Logger.assert_ and ignored, so the previous
        // depth stays in place and chaining still continues.
        if (maxDepth < 1 || maxDepth > 255) {
            Logger.assert_(maxDepth);    // traverse depth must be between 1 and 255
        } else {
            this.maxDepth = maxDepth;
        }
        return this;
    }

    @NonNull
    public BoltFileQuery nameContains(@Nullable String nameContains) {
        this.nameContains = nameContains;
        return this;
    }

    @NonNull
    public BoltFileQuery nameMatch(@Nullable String nameMatch) {
        this.nameMatch = nameMatch;
        return this;
    }

    @NonNull
    public BoltFileQuery nameRegex(@Nullable String nameRegex) {
        this.nameRegex = nameRegex;
        return this;
    }

    @SuppressLint("StaticFieldLeak")
    public void queryAsync(@NonNull QueryCallback callback) {
        L.i(">> AsyncTask executeOnExecutor in queryAsync");
        AsyncTask<Void, Void, List<BoltFileInfo>> asyncTask = new AsyncTask<Void, Void, List<BoltFileInfo>>() {
            @NonNull
            @Override
            protected List<BoltFileInfo> doInBackground(Void... voids) {
                L.i("<< AsyncTask doInBackground in queryAsync");
                return querySync();
            }

            @Override
            protected void onPostExecute(@NonNull List<BoltFileInfo> infos) {
                L.i("<< AsyncTask onPostExecute in queryAsync");
                callback.onComplete(infos);
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the files/folders locally that match this query.
     * Usually this is called in an AsyncTask, to prevent GUI thread blocking.
     * See {@link #queryAsync(QueryCallback)}
     *
     * @return the files/folders locally that match this query
     */
    @NonNull
    public List<BoltFileInfo> querySync() {
        // Stays empty rather than null when the base path is missing or is not a folder, so
        // callers always get a list.
        final List<BoltFileInfo> infos  = new ArrayList<>();
        final File               folder = new File(baseFolderPath);

        if (folder.isDirectory()) {
            // Results are appended in the order listFilesRecursive visits entries. Both onDir and
            // onFile go through matches(), which enforces the includeFiles and includeFolders
            // choice.
            FileHelper.listFilesRecursive(folder, maxDepth, new FileHelper.ListFilesRecursiveListener() {
                @Override
                public void onDir(@NonNull File dir) {
                    if (matches(dir)) {
                        infos.add(BFileGetInfosCodec.BoltFileInfoImplem.fromFile(dir, returnMd5));
                    }
                }

                @Override
                public void onFile(@NonNull File file) {
                    if (matches(file)) {
                        infos.add(BFileGetInfosCodec.BoltFileInfoImplem.fromFile(file, returnMd5));
                    }
                }
            });
        } else {
            L.e("querySync baseFolderPath is not a folder", baseFolderPath);
        }
        return infos;
    }

    @NonNull
    public BoltFileQuery returnMd5() {
        this.returnMd5 = true;
        return this;
    }

    @NonNull
    public BoltFileQuery returnZipped(boolean zipped) {
        this.returnZipped = zipped;
        return this;
    }

    @Override
    public String toString() {
        return "BoltFileQuery [ base=" + baseFolderPath +
                (includeFiles   ? " files" : " no-files") +
                (includeFolders ? " folders" : " no-folders") +
                (returnMd5      ? " md5" : " no-md5") +
                (returnZipped   ? " zip" : " no-zip") +
                " depth=" + maxDepth +
                " match=" + nameMatch +
                " contains=" + nameContains +
                " regex=" + nameRegex +
                ']';
    }

    @NonNull
    public BoltFileQuery updatedAfter(TimeInstant time) {
        this.updatedAfter = time;
        return this;
    }

    /**
     * Keeps only regular files in the results; matches() rejects directories for this query.
     */
    @NonNull
    public static BoltFileQuery files(@NonNull String baseFolderPath) {
        return new BoltFileQuery(baseFolderPath, true, false);
    }

    @NonNull
    public static BoltFileQuery filesAndFolders(@NonNull String baseFolderPath) {
        return new BoltFileQuery(baseFolderPath, true, true);
    }

    @NonNull
    public static BoltFileQuery folders(@NonNull String baseFolderPath) {
        return new BoltFileQuery(baseFolderPath, false, true);
    }
}
