/*
 * Static helpers for file work on Android: copying, moving, deleting, sizing, listing, reading and
 * writing files, and turning content and document URIs into filesystem paths. Most operations
 * report their outcome through the Result enum instead of throwing; IOExceptions are caught and
 * mapped to FILE_NOT_FOUND or IO_ERROR. Copies funnel into copy(InputStream, File), which pipes
 * the bytes through StreamHelper and closes both streams, and copyFile, copyDirectory, move and
 * readBytes(InputStream) all build on it. Recursive traversal goes through listFilesRecursive and
 * its listener, which deleteOldFiles relies on. No mutable shared state is kept.
 */
package com.ralrevio.common.io;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.util.Convert;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds only static methods and nested types, so results depend only on the arguments and the
 * filesystem.
 */
@SuppressWarnings("WeakerAccess")
public class FileHelper {

    /**
     * Outcome of copy, move, read and write operations. FILE_NOT_FOUND covers both a missing
     * source and a destination that cannot be opened, since FileOutputStream raises
     * FileNotFoundException for both; IO_ERROR covers other stream failures and some precondition
     * failures such as an existing move target.
     */
    public enum Result {
        FILE_NOT_FOUND, IO_ERROR, SUCCESS
        ;

        /**
         * Used by move and readBytes(InputStream) to branch on the outcome.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }

    private final static Logger L = new Logger("FileHelper");

    //*********************************************************************************************
    // closeQuietly
    //*********************************************************************************************

    public static void closeQuietly(@Nullable Closeable c) {
        // Null is accepted and ignored; a failing close is reported as a warning and swallowed, so
        // callers using this in finally blocks never get a second exception.
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            L.w(e.getMessage(), e);
        }
    }

    //*********************************************************************************************
    // copy^
    //*********************************************************************************************

    @NonNull
    public static Result copy(@NonNull File src, @NonNull File dst) {
        // Directories recurse through copyDirectory, which calls back into this method for each
        // entry; anything else goes to copyFile, so a missing source ends up as FILE_NOT_FOUND
        // from opening its FileInputStream.
        L.i("copy", src, dst);

        if (src.isDirectory()) {
            return copyDirectory(src, dst);
        } else {
            return copyFile(src, dst);
        }
    }

    /**
     * Takes ownership of the input stream: it is closed on every path, including when the
     * destination cannot be opened, so callers must not reuse it afterward. An existing
     * destination file is overwritten because FileOutputStream opens it truncated.
     */
    @NonNull
    public static Result copy(@NonNull InputStream in, @NonNull File dst) {
        L.i("copy inputStream", dst);

        Result res;
        // Stays null until the destination opens, which lets the finally block tell whether there
        // is an output stream to close.
        OutputStream out = null;

        try {
            out = new FileOutputStream(dst);
            // Any IOException raised while transferring becomes IO_ERROR below.
            StreamHelper.pipe(in, out);
            res = Result.SUCCESS;
        } catch (FileNotFoundException e) {
            L.e("copyFile FileNotFoundException", e);
            e.printStackTrace();
            res = Result.FILE_NOT_FOUND;
        } catch (IOException e) {
            L.e("copyFile IOException", e);
            e.printStackTrace();
            res = Result.IO_ERROR;
        } finally {
            // The input is closed even after a failure; a close error is only reported and does
            // not change res, so a finished copy stays SUCCESS.
            try {
                in.close();
            } catch (IOException e) {
                L.e("copyFile IOException (close in)", e);
                e.printStackTrace();
            }
            // A close failure on the output is likewise not reflected in the returned result.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    L.i("copyFile IOException (close out)", e);
                    e.printStackTrace();
                }
            }
        }

        return res;
    }

    @NonNull
    public static Result copyDirectory(@NonNull File src, @NonNull File dst) {
        L.i("copyDirectory", src, dst);

        // A non-directory source gives FILE_NOT_FOUND, the same code copyFile gives for a missing
        // file.
        if (!src.isDirectory()) {
            L.e("copyDirectory failed src is not directory", src);
            return Result.FILE_NOT_FOUND;
        }

        // Only one level is created with mkdir, so the parent of dst must already exist; an
        // existing dst is reused and the entries are merged into it.
        if (!dst.exists() && !dst.mkdir()) {
            L.e("copyDirectory failed to create dst direction", dst);
            return Result.IO_ERROR;
        }

        // list() returns null when the directory cannot be read; the assert states the expectation
        // that a directory yields a listing.
        String[] list = src.list();
        assert(list != null);
        for (String f : list) {
            // Each entry is copied under the same name, and subdirectories recurse through copy.
            // The first failing entry stops the walk and its result is returned, so entries
            // already copied stay in dst.
            Result result = copy(new File(src, f), new File(dst, f));
            if (result != Result.SUCCESS) {
                L.e("copyDirectory failed to copy src", src);
                return result;
            }
        }

        return Result.SUCCESS;
    }

    @NonNull
    public static Result copyFile(@NonNull File src, @NonNull File dst) {
        L.i("copyFile", src, dst);

        try {
            InputStream in = new FileInputStream(src);
            return copy(in, dst);
        } catch (FileNotFoundException e) {
            L.e("copyFile FileNotFoundException", e);
            e.printStackTrace();
            return Result.FILE_NOT_FOUND;

        }
    }

    //*********************************************************************************************
    // deleteFolder
    //*********************************************************************************************

    public static int deleteFolder(@Nullable File parentFolder) {
        // Removes the folder itself as well as its contents.
        return deleteFolder(parentFolder, true);
    }

    /**
     * Depth-first delete that returns how many files and folders were removed. Example: a folder
     * holding a.txt and sub/b.txt yields 4 when every deletion succeeds (b.txt, sub, a.txt and the
     * folder itself).
     */
    public static int deleteFolder(@Nullable File parentFolder, boolean deleteParent) {
        if (parentFolder == null) {
            L.w("deleteFolder null folder");
            return 0;
        }
        int count = 0;
        // listFiles returns null when the path is not a directory or cannot be read; then only the
        // deletion of the parent itself is attempted.
        File[] files = parentFolder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Subfolders always recurse through the one-argument overload, so they are
                    // removed together with their contents whatever deleteParent says.
                    count += deleteFolder(f);
                } else {
                    if (f.delete()) {
                        count++;
                    } else {
                        L.e("deleteFolder delete failed", f);
                    }
                }
            }
        }

        // With deleteParent false the folder is emptied but kept. Deleting the parent fails if any
        // child could not be removed, because File.delete only removes empty directories.
        if (deleteParent) {
            if (parentFolder.delete()) {
                count++;
            } else {
                L.e("deleteFolder delete failed", parentFolder);
            }
        }

        return count;
    }

    //*********************************************************************************************
    // deleteOldFiles
    //*********************************************************************************************

    public static void deleteOldFiles(@Nullable File folder, @NonNull final TimePeriod maxAge) {
        // Walks the whole tree below folder and deletes each regular file whose last-modified time
        // is in the future or older than maxAge; directories are visited but never removed, so
        // emptied folders remain.
        if (folder == null) {
            L.e("deleteOldFiles folder null");
            return;
        }
        if (!folder.isDirectory()) {
            L.e("deleteOldFiles not directory", folder);
            return;
        }

        listFilesRecursive(folder, new ListFilesRecursiveListener() {
            // Directories need no action here; descending into them is handled by
            // listFilesRecursive.
            @Override
            public void onDir(@NonNull File dir) {
            }

            @Override
            public void onFile(@NonNull File file) {
                String deleteReason = null;

                // lastModified returns 0 for a file that vanished between listing and this check.
                final TimeInstant lastMod = TimeInstant.fromMs(file.lastModified());
                final String lastModStr = lastMod.format("yyyyMMdd.HHmm");

                // Files dated in the future are deleted whatever maxAge is.
                if (lastMod.isInFuture()) {
                    deleteReason = "FUTURE";
                } else if (lastMod.getAge().compare(maxAge) > 0) {
                    deleteReason = "OLD";
                }

                if (deleteReason != null) {
                    if (file.delete()) {
                        L.i("deleteOldFiles DELETE OK ", file, "last mod", lastModStr, deleteReason);
                    } else {
                        L.e("deleteOldFiles DELETE NOK", file, "last mod", lastModStr, deleteReason);
                    }
                } else {
                    L.v("deleteOldFiles LEAVING   ", file, "last mod", lastModStr);
                }
            }
        });
    }

    //*********************************************************************************************
    // getAvailableBytes
    //*********************************************************************************************

    /**
     * @return -1 if it couldn't be determined.
     */
    public static long getAvailableBytes(@NonNull File dir) {
        // Free space is available blocks times block size, e.g. 1000 blocks of 4096 bytes give
        // 4,096,000. StatFs throws IllegalArgumentException for a path it cannot stat, which the
        // broad catch turns into -1.
        try {
            StatFs stat = new StatFs(dir.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return availableBlocks * blockSize;
        } catch (Exception e) {
            L.e("getAvailableBytes Exception", e);
            e.printStackTrace();
            return -1;
        }
    }

    //*********************************************************************************************
    // getExternalStorageFile
    //*********************************************************************************************

    /**
     * @param folderName e.g. {@link Environment#DIRECTORY_PICTURES}
     */
    @Nullable
    @RequiresPermission(anyOf = Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public static File getExternalStorageFile(@NonNull String folderName, @NonNull String filename) {
        // Null propagates when external storage is not mounted or the folder cannot be created;
        // only the path of the file is built, the file itself is not created.
        File folder = getExternalStorageFolder(folderName);
        if (folder != null) {
            return new File(folder, filename);
        } else {
            return null;
        }
    }

    //*********************************************************************************************
    // getExternalStorageFolder
    //*********************************************************************************************

    /**
     * @param folderName e.g. {@link Environment#DIRECTORY_PICTURES}
     */
    @Nullable
    @RequiresPermission(anyOf = Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public static File getExternalStorageFolder(@NonNull String folderName) {
        // Creates the public folder when it is missing.
        return getExternalStorageFolder(folderName, true);
    }

    /**
     * @param folderName     e.g. {@link Environment#DIRECTORY_PICTURES}
     * @param createIfNotExist whether to create the folder if it doesn't exist
     */
    @Nullable
    @RequiresPermission(anyOf = Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public static File getExternalStorageFolder(@NonNull String folderName, boolean createIfNotExist) {
        String state;

        // Wrapped so that a failing state query yields null to the caller instead of an exception.
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
            L.e("getExternalStorageFolder getExternalStorageState Exception", e);
            e.printStackTrace();
            return null;
        }

        // Only MEDIA_MOUNTED counts as usable; read-only, removed and other states return null.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File folder = Environment.getExternalStoragePublicDirectory(folderName);
            assert folder != null;
            // With createIfNotExist false a missing folder is still returned, so callers must
            // check exists() themselves.
            if (!folder.exists() && createIfNotExist) {
                if (!folder.mkdirs()) {
                    L.e("getExternalStorageFolder folder.mkdirs() FAILED");
                    return null;
                }
            }
            return folder;
        } else {
            L.e("getExternalStorageFolder external storage not available");
            return null;
        }
    }

    //*********************************************************************************************
    // getFileSize^
    //*********************************************************************************************

    public static long getFileSize(File node) {
        // A null or missing node counts as 0 and a plain file returns its length; only directories
        // go through the walk below.
        if (node == null || !node.exists()) {
            return 0;
        } else if (!node.isDirectory()) {
            return node.length();
        }

        // Directories waiting to be scanned, taken first-in first-out, so the walk is iterative
        // and breadth-first.
        List<File> dirs = new LinkedList<>();
        dirs.add(node);

        long result = 0;

        while (!dirs.isEmpty()) {
            File dir = dirs.remove(0);
            assert (dir != null);

            // A directory removed after it was queued is skipped instead of failing.
            if (!dir.exists()) {
                continue;
            }

            File[] listFiles = dir.listFiles();
            if (listFiles == null || listFiles.length == 0) {
                continue;
            }

            for (File child : listFiles) {
                // Every child's length() is added, directory entries included, and subdirectories
                // are queued so their own contents get counted too.
                result += child.length();
                if (child.isDirectory()) {
                    dirs.add(child);
                }
            }
        }

        return result;
    }

    //*********************************************************************************************
    // getReadableFileSize^
    //*********************************************************************************************

    public static String getReadableFileSize(@NonNull File f) {
        // Combines the recursive byte count with getReadableSize, so a folder shows the size of
        // its whole tree.
        return getReadableSize(getFileSize(f));
    }

    //*********************************************************************************************
    // getReadableSize
    //*********************************************************************************************

    @NonNull
    public static String getReadableSize(long size) {
        // Zero and negative sizes, including the -1 from getAvailableBytes, print as 0 B.
        if (size <= 0) {
            return "0 B";
        } else {
            final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
            // The unit index is log base 1024 of size, truncated: for 1536 it is 1.06, giving
            // index 1, 1536 / 1024 = 1.5 and the text 1.5 kB; 1023 stays at index 0 and prints as
            // 1,023 B.
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            // At most one fractional digit, with the default locale's grouping and decimal
            // symbols; 2.75 units shows as 2.8.
            return new DecimalFormat("#,###.#")
                    .format(size / Math.pow(1024, digitGroups))
                    + " " + units[digitGroups];
        }
    }

    //*********************************************************************************************
    // getRealPathFromURI_API19
    //*********************************************************************************************

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @RequiresPermission(anyOf = Manifest.permission.READ_EXTERNAL_STORAGE)
    @Nullable
    public static String getRealPathFromURI_API19(@NonNull Context context, @NonNull Uri uri) {
        // Maps a storage-framework document URI, a content URI or a file URI to an absolute path,
        // returning null whenever the provider or URI shape is not one of the handled cases.
        // Document URIs are told apart by authority, all others by scheme.
        final String authority = uri.getAuthority();
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if ("com.android.externalstorage.documents".equals(authority)) { // ExternalStorageProvider

                final String docId = DocumentsContract.getDocumentId(uri);
                if (docId == null) {
                    L.e("getRealPathFromURI_API19 externalstorage no docId", uri);
                    return null;
                }

                // External storage document ids have the form volume:relativePath, e.g.
                // primary:Download/a.txt, which becomes the external storage root plus
                // /Download/a.txt.
                final String[] split = docId.split(":");
                final String type = split[0];

                // Only the primary volume is resolved; ids for other volumes, or a primary id
                // without a path part, fall through to null.
                if ("primary".equalsIgnoreCase(type)) {
                    if (split.length > 1) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                }

                L.e("getRealPathFromURI_API19 externalstorage typ not primary", uri);
                return null;

            } else if ("com.android.providers.downloads.documents".equals(authority)) { // DownloadsProvider

                final String idStr = DocumentsContract.getDocumentId(uri);
                if (idStr == null) {
                    L.e("getRealPathFromURI_API19 downloads no idStr", uri);
                    return null;
                }

                // Download document ids are treated as numeric row ids; a null from Convert.toLong
                // means the id is not a number.
                Long id = Convert.toLong(idStr);
                if (id == null) {
                    L.e("getRealPathFromURI_API19 downloads id not a long", idStr, uri);
                    return null;
                }

                // The numeric id is appended as the last path segment of the public downloads URI,
                // and that row is then queried for its data column.
                final Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), id);
                if (contentUri == null) {
                    L.e("getRealPathFromURI_API19 downloads no contentUri", uri);
                    return null;
                }

                return getDataColumn(context, contentUri, null, null);

            } else if ("com.android.providers.media.documents".equals(authority)) { // MediaProvider

                final String docId = DocumentsContract.getDocumentId(uri);
                if (docId == null) {
                    L.e("getRealPathFromURI_API19 media no docId", uri);
                    return null;
                }

                // Media ids look like type:rowId, e.g. image:17; the type picks the MediaStore
                // table and the row id after the colon becomes the selection argument.
                final String[] split = docId.split(":");
                final String type = split[0];
                Uri contentUri = null;

                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                if (contentUri != null) {
                    final String _id = "_id=?";
                    // The row id is bound to the _id=? placeholder as an argument rather than
                    // built into the selection text.
                    final String[] selectionArgs = new String[]{split[1]};
                    return getDataColumn(context, contentUri, _id, selectionArgs);
                } else {
                    L.e("getRealPathFromURI_API19 unrecognized type", type, uri);
                    return null;
                }

            } else {
                L.e("getRealPathFromURI_API19 unrecognized authority", authority, uri);
                return null;
            }
        } else {
            final String scheme = uri.getScheme();
            if ("content".equalsIgnoreCase(scheme)) { // MediaStore (and general)
                // For this photos provider the last path segment is returned as the path without
                // querying anything.
                if ("com.google.android.apps.photos.content".equals(authority)) {
                    return uri.getLastPathSegment();
                } else {
                    // Any other content URI is resolved by querying its data column.
                    return getDataColumn(context, uri, null, null);
                }
            } else if ("file".equalsIgnoreCase(scheme)) { // File
                // File URIs already carry the filesystem path.
                return uri.getPath();
            } else {
                L.e("getRealPathFromURI_API19 unrecognized scheme", scheme, uri);
                return null;
            }
        }
    }

    //*********************************************************************************************
    // getStackTraceFiles
    //*********************************************************************************************

    @NonNull
    public static File[] getStackTraceFiles(@NonNull Context context) {
        // Collects files in the app's internal files directory whose names end with stacktrace;
        // never returns null, an empty array stands for both no matches and an unusable directory.
        File dir = context.getFilesDir();
        if (dir != null && dir.isDirectory()) {
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename != null && filename.endsWith("stacktrace");
                }
            });
            if (files == null) {
                L.e("getStackTraceFiles listFiles returned null");
                return new File[0];
            } else {
                return files;
            }
        } else {
            L.e("getStackTraceFiles not a dir", dir);
            return new File[0];
        }
    }

    //*********************************************************************************************
    // listFiles
    //*********************************************************************************************

    @NonNull
    public static List<File> listFiles(@NonNull File folder) {
        // A null from File.listFiles, meaning not a directory or a read error, becomes an empty
        // list so callers can iterate without a null check.
        File[] files = folder.listFiles();
        if (files == null) {
            return new Array<>();
        } else {
            return new Array<>(files);
        }
    }

    @NonNull
    public static List<File> listFiles(@NonNull File folder, @NonNull FileFilter fileFilter) {
        // Same null handling as the unfiltered overload; the filter decides which entries are
        // kept.
        File[] files = folder.listFiles(fileFilter);
        if (files == null) {
            return new Array<>();
        } else {
            return new Array<>(files);
        }
    }

    //*********************************************************************************************
    // listFilesRecursive
    //*********************************************************************************************

    public interface ListFilesRecursiveListener {
        /**
         * Called for each regular file found.
         */
        void onFile(@NonNull File file);

        /**
         * Called for each subdirectory before its contents are visited, so the listener sees
         * parents before children.
         */
        void onDir(@NonNull File dir);
    }

    public static void listFilesRecursive(@NonNull File dir, @NonNull ListFilesRecursiveListener listener) {
        // Integer.MAX_VALUE acts as no depth limit.
        listFilesRecursive(dir, Integer.MAX_VALUE, listener);
    }

    /**
     * maxDepth counts the directory levels whose entries are reported: 1 reports only the direct
     * children of dir, 2 adds their children, 0 reports nothing. Each recursion passes maxDepth -
     * 1.
     */
    public static void listFilesRecursive(@NonNull File dir, int maxDepth, @NonNull ListFilesRecursiveListener listener) {
        if (maxDepth == 0) {
            return;
        } else if (!dir.isDirectory()) {
            L.e("listFilesRecursive not a directory", dir);
            return;
        }

        File[] dirContents = dir.listFiles();
        if (dirContents == null) {
            return;
        }

        for (File file : dirContents) {
            if (file.isDirectory()) {
                listener.onDir(file);
                // Rechecked after onDir, so a directory the listener removed or replaced is not
                // descended into.
                if (file.isDirectory()) {
                    listFilesRecursive(file, maxDepth - 1, listener);
                }
            } else if (file.isFile()) {
                listener.onFile(file);
            }
        }
    }

    //*********************************************************************************************
    // mkdirsForFile
    //*********************************************************************************************

    /**
     * Create the missing directories for the specified file i.e. all directories in the file up to but not including the filename itself.
     *
     * @return true if the directory already existed or it was created successfully.
     */
    public static boolean mkdirsForFile(@NonNull File file) {
        try {
            // A path with no parent component, such as a bare file name, returns false.
            File parentDir = file.getParentFile();
            if (parentDir == null) {
                L.e("mkdirsForFile parentFile null", file);
                return false;
            } else if (parentDir.isDirectory()) {
                return true;
            } else {
                boolean mkdirs = parentDir.mkdirs();
                if (mkdirs) {
                    return true;
                } else {
                    L.e("mkdirsForFile mkdirs FAILED", file);
                    return false;
                }
            }
        } catch (Exception e) {
            L.e("mkdirsForFile Exception", e);
            return false;
        }
    }

    //*********************************************************************************************
    // move^
    //*********************************************************************************************

    @NonNull
    public static Result move(@NonNull File src, @NonNull File dst) {
        // Only regular files are moved; directories and missing paths give FILE_NOT_FOUND.
        if (!src.isFile()) {
            L.e("move src not a file", src);
            return Result.FILE_NOT_FOUND;
        }

        // An existing target is never overwritten; this case is reported as IO_ERROR.
        if (dst.exists()) {
            L.e("move dest exists", dst);
            return Result.IO_ERROR;
        }

        // A rename is tried first; it fails across mount points, and then copy followed by delete
        // is used instead.
        if (src.renameTo(dst)) {
            return Result.SUCCESS;
        }

        Result result = copy(src, dst);

        // The source is deleted only after a successful copy; if that deletion fails the result is
        // still SUCCESS and both files remain.
        if (result.success() && !src.delete()) {
            L.e("move failed to delete src", src);
        }

        return result;
    }

    //*********************************************************************************************
    // readBytes
    //*********************************************************************************************

    @Nullable
    public static byte[] readBytes(@NonNull File file) {
        // The buffer is sized from file.length() and filled by one read call; any IOException,
        // including a missing file, yields null.
        InputStream ios = null;
        byte[] buffer = null;
        try {
            ios = new FileInputStream(file);
            buffer = new byte[(int) file.length()];
            // -1 means the stream was already at its end and is turned into an IOException so it
            // takes the null path. An empty file reads 0 bytes, not -1, so it gives an empty array
            // rather than null.
            if (ios.read(buffer) == -1) {
                throw new IOException(
                        "EOF reached while trying to read the whole file");
            }
        } catch (IOException e) {
            buffer = null;
            L.e("readBytes", file, e.getMessage());
            e.printStackTrace();
        } finally {
            // Close errors are ignored so a read that completed still returns its bytes.
            try {
                if (ios != null)
                    ios.close();
            } catch (IOException e) {
            }
        }
        return buffer;
    }

    @Nullable
    public static byte[] readBytes(@NonNull InputStream stream) {
        byte[] buffer = null;
        try {
            // The stream is spooled into a temporary file so its length is known, then read back
            // with readBytes(File); copy closes the stream.
            File tempFile = File.createTempFile("FileHelper", ".tmp");
            Result result = copy(stream, tempFile);
            if (result.success()) {
                buffer = readBytes(tempFile);
            }
            // The temporary file is deleted whether or not the copy worked.
            if (!tempFile.delete()) {
                L.e("readBytes delete failed", tempFile);
            }
        } catch (IOException e) {
            // Reached when the temporary file cannot be created; buffer stays null.
            L.e("readBytes", e.getMessage());
            e.printStackTrace();
        }
        return buffer;
    }

    //*********************************************************************************************
    // readLines
    //*********************************************************************************************

    public interface LineListener {
        /**
         * lineNumber starts at 0 and grows by one for each line.
         */
        void onLineRead(int lineNumber, @NonNull String line);
    }

    @NonNull
    public static Result readLines(@NonNull File src, @NonNull LineListener lineListener) {
        try {
            // The opened stream is handed to the stream overload, which closes it through the
            // reader.
            return readLines(new FileInputStream(src), lineListener);
        } catch (FileNotFoundException e) {
            L.e("readLines FileNotFoundException", e);
            e.printStackTrace();
            return Result.FILE_NOT_FOUND;
        }
    }

    @NonNull
    public static Result readLines(@NonNull InputStream is, @NonNull LineListener lineListener) {
        BufferedReader br = null;
        try {
            // Decodes with the platform default charset, which is UTF-8 on Android.
            br = new BufferedReader(new InputStreamReader(is));

            int lineNum = 0;
            String l;

            // readLine strips \n, \r\n and \r terminators, so the listener gets bare text; empty
            // input calls it zero times and still returns SUCCESS.
            while ((l = br.readLine()) != null) {
                lineListener.onLineRead(lineNum++, l);
            }

            return Result.SUCCESS;
        } catch (FileNotFoundException e) {
            L.e("readLines FileNotFoundException", e);
            e.printStackTrace();
            return Result.FILE_NOT_FOUND;
        } catch (IOException e) {
            L.e("readLines IOException", e);
            e.printStackTrace();
            return Result.IO_ERROR;
        } finally {
            // Closing the reader also closes the passed-in stream, so the stream belongs to this
            // method once handed over.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    L.w("readLines IOException (close)", e);
                    e.printStackTrace();
                }
            }
        }
    }

    @NonNull
    public static Result readLines(@NonNull File src, @NonNull final List<String> lines) {
        // Appends to the caller's list without clearing it; lines read before an error stay in the
        // list.
        return readLines(src, new LineListener() {
            @Override
            public void onLineRead(int lineNumber, @NonNull String l) {
                lines.add(l);
            }
        });
    }

    //*********************************************************************************************
    // readString
    //*********************************************************************************************

    @Nullable
    public static String readString(@NonNull File src) {
        // Built on readBytes, so null means the file could not be read; the bytes are decoded as
        // UTF-8 in one piece.
        byte[] bytes = readBytes(src);
        if (bytes == null) {
            return null;
        }

        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            L.e("readString UnsupportedEncodingException", e);
            e.printStackTrace();
            return null;
        }
    }

    //*********************************************************************************************
    // writeLines^
    //*********************************************************************************************

    public interface LineWriter {
        /**
         * Returning null ends the writing; lineNumber starts at 0.
         */
        String getLine(int lineNumber);
    }

    /**
     * Pulls lines from the provider until it returns null, writes each followed by \n, and
     * overwrites src.
     */
    public static Result writeLines(@NonNull File src,
                                    @NonNull LineWriter lineProvider) {
        L.i("writeLines", src);

        OutputStream os = null;
        try {
            // Buffered so many short line writes become few disk writes; the flush before
            // returning pushes the rest out before SUCCESS is reported.
            os = new BufferedOutputStream(new FileOutputStream(src));

            String line;
            int lineNum = 0;
            while ((line = lineProvider.getLine(lineNum++)) != null) {
                // getBytes() encodes with the platform default charset, UTF-8 on Android.
                os.write((line + "\n").getBytes());
            }

            os.flush();
            return Result.SUCCESS;
        } catch (FileNotFoundException e) {
            L.e("writeLines", e.getMessage());
            e.printStackTrace();
            return Result.FILE_NOT_FOUND;
        } catch (IOException e) {
            L.e("writeLines", e.getMessage());
            e.printStackTrace();
            return Result.IO_ERROR;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignore) {
                    L.w("writeLines (close)", ignore.getMessage());
                    ignore.printStackTrace();
                }
            }
        }
    }

    //*********************************************************************************************
    // writeLines^
    //*********************************************************************************************

    @NonNull
    public static Result writeLines(@NonNull File src, @NonNull List<String> lines) {
        // Same output format as the provider overload: every element, the last included, ends with
        // \n, so an empty list produces an empty file. Example: the list a, b writes a\nb\n.
        L.i("writeLines", src, "array with length", lines.size());

        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(src));

            for (String line : lines) {
                // String concatenation turns a null element into the text null.
                os.write((line + "\n").getBytes());
            }

            os.flush();
            return Result.SUCCESS;
        } catch (FileNotFoundException e) {
            L.e("writeLines", e.getMessage());
            e.printStackTrace();
            return Result.FILE_NOT_FOUND;
        } catch (IOException e) {
            L.e("writeLines", e.getMessage());
            e.printStackTrace();
            return Result.IO_ERROR;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignore) {
                    L.w("writeLines (close)", ignore.getMessage());
                    ignore.printStackTrace();
                }
            }
        }
    }

    //*********************************************************************************************
    // writeLinesToExternalStorageFile
    //*********************************************************************************************

    /**
     * @param folderName e.g. {@link Environment#DIRECTORY_PICTURES}
     */
    @NonNull
    @RequiresPermission(anyOf = Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public static Result writeLinesToExternalStorageFile(@NonNull String folderName,
                                                         @NonNull String filename,
                                                         @NonNull List<String> lines) {
        L.i("writeLinesToExternalStorageFile", folderName, filename, "array with length", lines.size());

        // The public folder is resolved and created if needed first; unavailable storage is
        // reported as FILE_NOT_FOUND without touching any file.
        File file = getExternalStorageFile(folderName, filename);
        if (file != null) {
            return writeLines(file, lines);
        } else {
            return Result.FILE_NOT_FOUND;
        }
    }

    /**
     * @param folderName e.g. {@link Environment#DIRECTORY_PICTURES}
     */
    @SuppressWarnings("UnusedReturnValue")
    @RequiresPermission(anyOf = Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public static Result writeLinesToExternalStorageFile(@NonNull String folderName,
                                                         @NonNull String filename,
                                                         @NonNull String str) {
        L.i("writeLinesToExternalStorageFile", folderName, filename, "string with length", str.length());

        // The string is written as one line, so a newline is appended after it; newlines inside it
        // are written unchanged.
        List<String> list = new ArrayList<>();
        list.add(str);
        return writeLinesToExternalStorageFile(folderName, filename, list);
    }

    //*********************************************************************************************
    // writeString^
    //*********************************************************************************************

    public static Result writeString(@NonNull File src, @NonNull String str) {
        // Equivalent to writeLines with one element, so the file ends with an extra \n after str
        // and readString would return str plus that newline.
        List<String> lines = new ArrayList<>();
        lines.add(str);
        return writeLines(src, lines);
    }

    //*********************************************************************************************
    // getDataColumn
    //*********************************************************************************************

    /**
     * Get the value of the {@link MediaStore.MediaColumns#DATA} column for the given uri.
     */
    @Nullable
    private static String getDataColumn(@NonNull Context context,
                                        @NonNull Uri uri,
                                        @Nullable String selection,
                                        @Nullable String[] selectionArgs) {
        // Queries only the data column and returns the value in the first row; no row, a null
        // cursor or any exception gives null.
        Cursor cursor = null;
        final String column = MediaStore.MediaColumns.DATA;
        final String[] projection = {column};
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                L.e("getDataColumn no contentResolver");
                return null;
            }
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
            // moveToFirst returns false on an empty cursor, so a URI that matches nothing yields
            // null.
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws if the provider lacks the column; the broad catch
                // turns that into null.
                final int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            L.e("getDataColumn Exception", e);
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including the early return of a value.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

}
