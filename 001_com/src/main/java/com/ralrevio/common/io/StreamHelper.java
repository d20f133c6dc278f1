/*
 * Reads a stream to the end line by line, decoding with the platform default charset, and returns
 * the joined text, closing the stream only when asked to.
 */
package com.ralrevio.common.io;

import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamHelper {

    private static final Logger log = new Logger("StreamHelper");

    public static String fromStream(InputStream is, boolean close) {
        String result = null;

        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader br =
                    new BufferedReader(
                            new InputStreamReader(is));

            String line = "";
            while ((line = br.readLine()) != null) {
                // Line terminators are dropped and lines are joined with no separator, so "a\nb"
                // becomes "ab".
                sb.append(line);
            }

            result = sb.toString();

        } catch (IOException e) {
            log.e("fromStream IOException", e.getMessage());
            e.printStackTrace();
        } finally {
            // The stream is closed whenever close is true, even after a read failure, in which
            // case null is returned.
            if (close) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.e("fromStream IOException (close is)", e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}
