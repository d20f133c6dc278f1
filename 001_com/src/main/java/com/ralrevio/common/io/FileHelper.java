/*
 * Reads and writes text files line by line, and reads a whole file into a byte array. Failures are
 * logged with a printed stack trace and come back as a Result code or a null return rather than as
 * exceptions. The external-storage writers first resolve a public directory, creating it if it is
 * missing, and then pass the file and lines to writeLines.
 */
package com.ralrevio.common.io;

import android.os.Environment;

import com.ralrevio.common.log.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

    private final static Logger log = new Logger("FileHelper");

    /**
     * FILE_NOT_FOUND is also returned when the external storage folder cannot be resolved, not
     * only when opening a stream fails.
     */
    public enum Result {
        FILE_NOT_FOUND,
        IO_ERROR,
        SUCCESS,
    }

    /**
     * Lines are appended to the caller's list, which is not cleared first, and line terminators
     * are dropped. On IO_ERROR the list may already hold the lines read before the failure. Text
     * is decoded with the platform default charset.
     */
    public static Result readLines(File file, List<String> outLines) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            while ((line = reader.readLine()) != null) {
                outLines.add(line);
            }
            return Result.SUCCESS;
        } catch (FileNotFoundException e) {
            log.e("readLines", e.getMessage());
            e.printStackTrace();
            return Result.FILE_NOT_FOUND;
        } catch (IOException e) {
            log.e("readLines", e.getMessage());
            e.printStackTrace();
            return Result.IO_ERROR;
        } finally {
            // reader is still null when FileInputStream could not open the file. An exception from
            // close is only logged and does not change the Result already returned.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    log.w("readLines ignoring exception", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the file cannot be opened or read.
     */
    public static byte[] readBytes(File file) {
        InputStream is = null;
        byte[] bytes = null;
        try {
            is = new FileInputStream(file);
            // The array is sized from file.length(). For an empty file the array has length 0,
            // read returns 0 rather than -1, and an empty array is returned.
            bytes = new byte[(int) file.length()];
            // A -1 is turned into an IOException so the catch below resets bytes and the caller
            // gets null.
            if (is.read(bytes) == -1) {
                throw new IOException("EOF reached while trying to read the whole file");
            }
        } catch (FileNotFoundException e) {
            log.e("readBytes", file, e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            log.e("readBytes", file, e.getMessage());
            e.printStackTrace();
            // Reset so a failed read returns null instead of the allocated array.
            bytes = null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
        return bytes;
    }

    /**
     * The string is written as a one-element list, so the file holds the string followed by a
     * single newline.
     */
    public static Result writeLinesToExternalStorageFile(String folderName, String filename, String string) {
        log.i("writeLinesToExternalStorageFile", folderName, filename, "string with length", string.length());

        final List<String> lines = new ArrayList<>();
        lines.add(string);

        return writeLinesToExternalStorageFile(folderName, filename, lines);
    }

    public static Result writeLinesToExternalStorageFile(String folderName, String filename, List<String> lines) {
        log.i("writeLinesToExternalStorageFile", folderName, filename, "array with length", lines.size());

        // null when storage is not mounted or the folder could not be created; both cases are
        // reported as FILE_NOT_FOUND.
        File file = getExternalStorageFile(folderName, filename);

        if (file != null) {
            return writeLines(file, lines);
        } else {
            return Result.FILE_NOT_FOUND;
        }
    }

    /**
     * FileOutputStream opens without append, so an existing file is overwritten. Each line is
     * written followed by '\n' and encoded with the platform default charset, and an empty list
     * leaves an empty file.
     */
    public static Result writeLines(File file, List<String> lines) {
        log.i("writeLines", file, "array with length", lines.size());

        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            for (String line : lines) {
                os.write((line + '\n').getBytes());
            }
            // The buffered bytes are flushed here, so a failed write is reported as IO_ERROR.
            os.flush();
            return Result.SUCCESS;
        } catch (FileNotFoundException e) {
            log.e("writeLines", e.getMessage());
            e.printStackTrace();
            return Result.FILE_NOT_FOUND;
        } catch (IOException e) {
            log.e("writeLines", e.getMessage());
            e.printStackTrace();
            return Result.IO_ERROR;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    log.w("writeLines ignoring exception", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A directory is returned only when the storage state is MEDIA_MOUNTED. A missing directory is
     * created with mkdirs, and null is returned if that fails or if storage is not mounted.
     */
    public static File getExternalStorageFolder(String folderName) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            final File folder = Environment.getExternalStoragePublicDirectory(folderName);
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    log.e("getExternalStorageFolder folder.mkdirs() FAILED");
                    return null;
                }
            }
            return folder;
        } else {
            log.e("getExternalStorageFolder external storage not available");
        }
        return null;
    }

    /**
     * Only builds the path inside the folder; the file itself is not created here.
     */
    public static File getExternalStorageFile(String folderName, String filename) {
        final File folder = getExternalStorageFolder(folderName);
        if (folder != null) {
            return new File(folder, filename);
        } else {
            return null;
        }
    }
}
