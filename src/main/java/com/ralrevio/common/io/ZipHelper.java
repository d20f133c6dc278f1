/*
 * Compresses and expands files with the java.util.zip streams: gzip expansion, reading a gzip
 * file's recorded uncompressed length, unzipping into a folder, zipping a list of files, and
 * zipping a folder tree. Unzipping runs on a worker thread and passes each entry name through
 * resolveZipEntry, so no entry lands outside the target folder. Each list-zipping variant
 * delegates to the File-array zipFiles: the Collection form converts to an array, and the async
 * forms call the synchronous ones on the AsyncTask thread pool and report to a Listener. zipFolder
 * writes a lone file directly or recurses with zipSubFolder, which builds entry names relative to
 * the source folder's parent.
 */
package com.ralrevio.common.io;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

    private static final Logger L = new Logger("ZipHelper");

    /**
     * Streams the decompressed bytes of gzipFile into outFile, creating outFile's parent folders
     * first; returns false and removes any partial output on any failure.
     */
    public static boolean expandGZIPFile(@NonNull File gzipFile,
                                         @NonNull File outFile) {
        final int READ_SIZE = 8192;
        File outfileFolder = outFile.getParentFile();
        boolean success = true;

        if (outfileFolder == null) {
            L.e("expandGZIPFile getParentFile FAILED for", outFile);
            return false;
        }

        // mkdirs returns false when the folder already exists, so isDirectory is checked too; only
        // a folder that is missing after both checks is an error.
        if (!outfileFolder.mkdirs() && !outfileFolder.isDirectory()) {
            L.e("Failed to create outfile directory", outFile);
            return false;
        }

        GZIPInputStream gzipInputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            gzipInputStream = new GZIPInputStream(new FileInputStream(gzipFile));
            fileOutputStream = new FileOutputStream(outFile);
            byte[] readBuffer = new byte[READ_SIZE];
            int readLength;
            while ((readLength = gzipInputStream.read(readBuffer)) != -1) {
                fileOutputStream.write(readBuffer, 0, readLength);
            }
        } catch (Exception ex) {
            L.e("Failed to unzip map file", ex.getStackTrace());
            success = false;
        } finally {
            FileHelper.closeQuietly(gzipInputStream);
            FileHelper.closeQuietly(fileOutputStream);
        }

        // A failed expansion leaves a truncated outFile, so it is deleted to keep callers from
        // mistaking it for a complete result.
        if (success) {
            return true;
        } else {
            if (outFile.exists() && !outFile.delete()) {
                L.e(" - Failed to delete outFile");
            }
            return false;
        }
    }

    /**
     * Returns the uncompressed length recorded in the gzip trailer, or 0 if the file cannot be
     * read.
     */
    public static long getGZIPFileSize(File file) {
        RandomAccessFile raf = null;
        int size = 0;

        try {
            raf = new RandomAccessFile(file, "r");
            // The gzip trailer's final four bytes hold the uncompressed length, least significant
            // byte first, so they are read in reverse into b4..b1.
            raf.seek(raf.length() - 4);
            int b4 = raf.read();
            int b3 = raf.read();
            int b2 = raf.read();
            int b1 = raf.read();
            // Reassembles the little-endian value; for trailer bytes 0x10, 0x27, 0x00, 0x00 this
            // gives b4=0x10, b3=0x27 and a size of 0x2710, which is 10000.
            size = (b1 << 24) | (b2 << 16) + (b3 << 8) + b4;
            raf.close();
        } catch (Exception ex) {
            L.e("Failed to read the uncompressed size", ex);
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (Exception ex) {
                L.e("Failed to close file when reading uncompressed size", ex);
            }
        }

        return size;
    }

    /**
     * Derives the output folder from the zip's path and unzips into it, returning that folder or
     * null.
     */
    @Nullable
    public static File unzipFile(@NonNull File zipFile) {
        if (!zipFile.exists()) {
            L.e("unzipFile input file doesn't exist", zipFile);
            return null;
        }

        // Strips only a trailing ".zip" and appends "_unzip", so "/a/maps.zip" becomes
        // "/a/maps_unzip" while "/a/data.bin" becomes "/a/data.bin_unzip".
        String sOutDirPath = zipFile.getAbsolutePath().replaceAll("\\.zip$", "");
        File targetDirectoryFile = new File(sOutDirPath + "_unzip");
        // A plain file already at the output path would block creating the folder, so this case is
        // refused before anything is deleted.
        if (targetDirectoryFile.isFile()) {
            L.e("unzipFile output directory already exists as a file");
            return null;
        }

        return unzipFile(zipFile, targetDirectoryFile);
    }


    @Nullable
    @WorkerThread
    public static File unzipFile(@NonNull File zipFile,
                                 @NonNull File targetDirectoryFile) {

        // Must run off the main thread; the folder wipe and extraction below can be slow.
        ThreadChecker.assertWorker();
        // Any earlier contents of the target folder are removed first, so the result holds only
        // this archive's entries.
        FileHelper.deleteFolder(targetDirectoryFile);

        // A mkdirs failure is only logged; a folder that truly cannot be created makes the first
        // file write fail and end in the IOException path.
        if (!targetDirectoryFile.mkdirs()) {
            L.e("unzipFile mkdirs FAILED", targetDirectoryFile);
        }

        if (!zipFile.exists()) {
            L.e("unzipFile input file doesn't exist", zipFile);
            if (!targetDirectoryFile.delete()) {
                L.e("unzipFile delete FAILED", targetDirectoryFile);
            }
            return null;
        }

        ZipInputStream zipInStream = null;
        try {
            InputStream fileInStream = new FileInputStream(zipFile);
            zipInStream = new ZipInputStream(new BufferedInputStream(fileInStream));
            ZipEntry zipEntry;
            byte[] buffer = new byte[1024];

            while ((zipEntry = zipInStream.getNextEntry()) != null) {
                String sZipEntryName = zipEntry.getName();

                // Directory entries only create folders; a file entry's parent folder must already
                // exist, since no parent folders are created for file entries here.
                if (zipEntry.isDirectory()) {
                    File newDirectory = resolveZipEntry(targetDirectoryFile, sZipEntryName);

                    if (!newDirectory.mkdirs()) {
                        L.e("unzipFile mkdirs", newDirectory);
                    }
                } else {
                    // The entry name is resolved and checked before the output file is opened; an
                    // entry such as "../x" throws IOException and the whole unzip returns null.
                    FileOutputStream newFileOutStream = new FileOutputStream(resolveZipEntry(targetDirectoryFile, sZipEntryName));

                    int count;
                    // ZipInputStream.read returns -1 at the end of the current entry, not the end
                    // of the archive, so this loop copies exactly one file.
                    while ((count = zipInStream.read(buffer)) != -1) {
                        newFileOutStream.write(buffer, 0, count);
                    }
                    try {
                        newFileOutStream.close();
                    } catch (IOException e) {
                        L.e("unzipFile IOException (close newFileOutStream)", e.getMessage());
                        e.printStackTrace();
                    }
                    zipInStream.closeEntry();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the target folder is deleted and null returned, so callers treat any null
            // as an incomplete extraction.
            if (!targetDirectoryFile.delete()) {
                L.e("unzipFile delete FAILED", targetDirectoryFile);
            }
            return null;
        } finally {
            if (zipInStream != null) {
                try {
                    zipInStream.close();
                } catch (IOException e) {
                    L.e("unzipFile IOException (close zipInStream)", e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return targetDirectoryFile;
    }

    /**
     * Canonicalizes both paths, which resolves ".." and symbolic links, then requires the entry to
     * be the base folder itself or lie beneath it.
     */
    @NonNull
    private static File resolveZipEntry(@NonNull File targetDirectoryFile, @NonNull String entryName) throws IOException {
        File baseDir = targetDirectoryFile.getCanonicalFile();
        File entryFile = new File(baseDir, entryName).getCanonicalFile();
        // The separator is appended before the prefix test so that a sibling such as
        // "/x/out_unzip2/f" does not pass as being inside "/x/out_unzip".
        if (!entryFile.equals(baseDir) && !entryFile.getPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("Zip entry outside target directory: " + entryName);
        }
        return entryFile;
    }

    //|
    //|  Zip Multiple Files Async
    //|

    @SuppressLint("StaticFieldLeak")
    public static void zipFiles(@NonNull final File inFiles[], @NonNull final File outZipFile, @Nullable final Listener listener) {
        // doInBackground runs on the AsyncTask thread pool; onPostExecute then runs on the main
        // thread, where the listener is called.
        new AsyncTask<Void, Void, Boolean>() {
            @NonNull
            @Override
            protected Boolean doInBackground(Void... params) {
                return zipFiles(inFiles, outZipFile);
            }

            @Override
            protected void onPostExecute(@NonNull Boolean result) {
                // The listener is optional; with none, the zip still runs and its result is
                // discarded.
                if (listener != null) {
                    if (result) {
                        // Success reports the output file and failure reports null, so the
                        // listener never sees a partial archive as a result.
                        listener.onZipComplete(outZipFile);
                    } else {
                        listener.onZipComplete(null);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @SuppressLint("StaticFieldLeak")
    public static void zipFiles(@NonNull final Collection<File> inFiles, @NonNull final File outZipFile, @Nullable final Listener listener) {
        new AsyncTask<Void, Void, Boolean>() {
            @NonNull
            @Override
            protected Boolean doInBackground(Void... params) {
                return zipFiles(inFiles, outZipFile);
            }

            @Override
            protected void onPostExecute(@NonNull Boolean result) {
                if (listener != null) {
                    if (result) {
                        listener.onZipComplete(outZipFile);
                    } else {
                        listener.onZipComplete(null);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies the collection into an array in its iteration order, which becomes the order of
     * entries in the zip.
     */
    public static boolean zipFiles(@NonNull final Collection<File> inFiles,
                                   @NonNull final File outZipFile) {
        final File[] files = inFiles.toArray(new File[inFiles.size()]);
        return zipFiles(files, outZipFile);
    }

    /**
     * Writes each input as a top-level entry named only by its file name and returns true if every
     * file was added.
     */
    public static boolean zipFiles(@NonNull final File inFiles[],
                                   @NonNull final File outZipFile) {
        boolean ok = false;

        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        FileInputStream fis = null;
        try {
            fos = new FileOutputStream(outZipFile);
            zos = new ZipOutputStream(fos);

            L.i("zipFiles zipping", inFiles.length, "files");
            for (File inFile : inFiles) {
                L.i("zipFiles zipping", inFile);
                byte[] buffer = new byte[1024];
                fis = new FileInputStream(inFile);
                // Entries use the bare file name, so two inputs with the same name in different
                // folders cause putNextEntry to throw a duplicate-entry ZipException and the call
                // returns false.
                zos.putNextEntry(new ZipEntry(inFile.getName()));
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
                zos.closeEntry();
                fis.close();
                // Nulled after closing so the finally block closes only a stream left open by an
                // exception mid-file.
                fis = null;
                L.i("zipFiles zip done", inFile);
            }

            ok = true;
        } catch (IOException e) {
            L.e("zipFiles IOException", e.getMessage());
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    L.e("zipFiles IOException closing fis", e.getMessage());
                    e.printStackTrace();
                }
            }
            if (zos != null) {
                try {
                    // Closing the ZipOutputStream writes the central directory and closes fos as
                    // well; an empty input array still produces a valid empty archive and returns
                    // true.
                    zos.close();
                } catch (IOException e) {
                    L.e("zipFiles IOException closing zos", e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return ok;
    }


    //|
    //|  Zip Folder Recursively
    //|

    /**
     * @param srcFolder Folder to zip
     * @param dstZipFile Destination zip file
     * @return # of files successfully zipped, -1 on failure
     */
    public static int zipFolder(@NonNull File srcFolder, @NonNull File dstZipFile) {
        // Zips every file, with no filter.
        return zipFolder(srcFolder, dstZipFile, null);
    }

    /**
     * @param srcFolder Folder to zip
     * @param dstZipFile Destination zip file
     * @param fileFilter Filter used to select files to zip, null to select all files
     * @return # of files successfully zipped, -1 on failure
     */
    public static int zipFolder(@NonNull File srcFolder, @NonNull File dstZipFile, @Nullable FileFilter fileFilter) {
        final String sourcePath = srcFolder.getPath();
        final String toLocation = dstZipFile.getPath();
        final int BUFFER = 2048;

        int files = 0;

        // A directory is zipped recursively with entries relative to its parent; any other path is
        // zipped as one entry named by its last path component.
        File sourceFile = new File(sourcePath);

        try {
            BufferedInputStream origin;
            FileOutputStream dest = new FileOutputStream(toLocation);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));

            if (sourceFile.isDirectory()) {
                String parent = sourceFile.getParent();
                if (parent == null) {
                    L.e("zipFolder getParent FAILED for", sourceFile);
                    return -1;
                }
                // Passing the parent's path length keeps the folder's own name in each entry: for
                // "/data/logs" the parent "/data" has length 5, so "/data/logs/a.txt" becomes
                // entry "/logs/a.txt".
                files += zipSubFolder(out, sourceFile, fileFilter, parent.length());
            } else {
                byte data[] = new byte[BUFFER];
                FileInputStream fi = new FileInputStream(sourcePath);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                out.putNextEntry(entry);
                int count;

                try {
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
                files++;
            }

            out.close();
        } catch (Exception e) {
            L.e("zipFolder Exception", e);
            e.printStackTrace();
            // Any exception, including one from zipSubFolder, yields -1 rather than a partial
            // count.
            return -1;
        }

        return files;
    }

    /*
     * gets the last path component
     *
     * Example: getLastPathComponent("downloads/example/fileToZip");
     * Result: "fileToZip"
     */
    private static String getLastPathComponent(@NonNull String filePath) {
        // String.split drops trailing empty strings, so "a/b/" still yields "b".
        String segments[] = filePath.split("/");
        return segments[segments.length - 1];
    }

    /**
     * Recursively adds every regular file under folder and returns how many were added.
     */
    private static int zipSubFolder(@NonNull ZipOutputStream out, @NonNull File folder, @Nullable FileFilter fileFilter,
                                    int basePathLength) throws IOException {
        L.v("zipSubFolder zipping folder", folder);
        final int BUFFER = 2048;
        File[] fileList;

        if (fileFilter != null) {
            // The filter applies at every level, directories included, so it must accept
            // directories for their contents to be reached.
            fileList = folder.listFiles(fileFilter);
        } else {
            fileList = folder.listFiles();
        }

        // listFiles returns null when the folder cannot be listed; such a folder adds nothing
        // rather than failing the whole zip.
        if (fileList == null) {
            L.v("zipSubFolder listFiles() returned null", folder);
            return 0;
        }

        int files = 0;

        for (File file : fileList) {
            if (file.isDirectory()) {
                files += zipSubFolder(out, file, fileFilter, basePathLength);
            } else {
                L.v("zipSubFolder zipping file", file);
                byte data[] = new byte[BUFFER];
                String unmodifiedFilePath = file.getPath();
                // Removes the leading parent path so entry names are relative to the source
                // folder's parent, keeping the folder's own name.
                String relativePath = unmodifiedFilePath.substring(basePathLength);
                FileInputStream fi = null;
                try {
                    fi = new FileInputStream(unmodifiedFilePath);
                } catch (Exception e) {
                    L.e("zipSubFolder Exception", e);
                }

                // A file that cannot be opened is logged and skipped and is not counted, so the
                // returned total can be less than the number of files found.
                if (fi != null) {
                    BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                    ZipEntry entry = new ZipEntry(relativePath);
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                    files++;
                }
            }
        }

        L.v("zipSubFolder folder complete", folder);
        return files;
    }

    //|
    //|  Listener
    //|

    public interface Listener {
        /**
         * Receives the finished zip file on success or null on failure, on the main thread.
         */
        void onZipComplete(@Nullable File zipFile);
    }
}
