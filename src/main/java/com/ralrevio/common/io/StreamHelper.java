package com.ralrevio.common.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Static helpers for reading and copying streams. Failures are logged rather than thrown, except
 * in pipe.
 */
public class StreamHelper {

    private static final Logger L = new Logger("StreamHelper");

    /**
     * Reads the contents of the given InputStream and returns the contents as a string.
     *
     * @param is        InputStream to read
     * @param bClose    close the InputStream when finished reading
     * @return InputStream contents as string, null on failure
     */
    @Nullable
    public static String fromStream(@Nullable InputStream is, boolean bClose) {
        // A null stream is logged and yields null, the same result as a read failure.
        if (is == null) {
            L.e("fromStream argument was null");
            return null;
        }

        try {
            StringBuilder result = new StringBuilder();
            String line;

            // Uses the platform default charset. Line terminators are dropped, so "a\nb\n" comes
            // back as "ab".
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } catch (IOException e) {
            L.e("fromStream IOException", e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure alike. With bClose false the caller still owns the
            // stream.
            if (bClose) {
                try {
                    is.close();
                } catch (IOException e) {
                    L.e("fromStream IOException (close is)", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Write (pipe) src contents to dst.
     *
     * @param src   src stream
     * @param dst   dst stream
     *
     * @throws IOException
     */
    public static void pipe(@NonNull InputStream src, @NonNull OutputStream dst) throws IOException {
        // Stops when read returns 0 or -1. Neither stream is flushed or closed here; the caller
        // owns both.
        byte[] buf = new byte[1024];
        int len;
        while ((len = src.read(buf)) > 0) {
            dst.write(buf, 0, len);
        }
    }

    /**
     * Writes file contents to the given OutputStream.
     *
     * @param file  File to read
     * @param os    OutputStream to pipe the File contents to
     * @return true on success, false on failure
     */
    public static boolean writeFile(@NonNull File file, @NonNull OutputStream os) {
        // Takes ownership of os: it is flushed and closed on every path, including failure, so it
        // cannot be reused afterwards.
        L.i("writeFile", file);
        boolean bResult = false;

        InputStream is = null;
        try {
            is = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            int totalLen = 0;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
                totalLen += len;
            }
            L.i("writeFile", totalLen, "bytes written");
            bResult = true;
        } catch (FileNotFoundException e) {
            L.e("writeFile FileNotFoundException", e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            L.e("writeFile IOException", e.getMessage());
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    L.e("writeFile IOException (close is)", e.getMessage());
                    e.printStackTrace();
                }
            }
            // Flush comes before close so buffered bytes reach the target. Each step has its own
            // try, so one failing does not skip the other.
            try {
                os.flush();
            } catch (IOException e) {
                L.e("writeFile IOException (flush os)", e.getMessage());
                bResult = false;
                e.printStackTrace();
            }
            try {
                os.close();
            } catch (IOException e) {
                L.e("writeFile IOException (close os)", e.getMessage());
                bResult = false;
                e.printStackTrace();
            }
        }

        return bResult;
    }
}
