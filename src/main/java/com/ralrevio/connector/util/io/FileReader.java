package com.ralrevio.connector.util.io;

import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Utility file reading functions.
 * NOTE: Calls to this class should always be off the main UI thread as reading files is bad practice on the UI thread.
 */
public class FileReader {
    
    private static final Logger log = new Logger("FileReader");

    public static enum ReadLinesResult {
        FILE_NOT_FOUND,
        IO_ERROR,
        SUCCESS
    }
    
    /**
     * Read all the lines from the file into a list.
     * 
     * @param file the file to read
     * @param output The lines read from the file will be added here.
     * @return the outcome of the read
     */
    public static ReadLinesResult readLines(File file, List<String> output) {
        BufferedReader br = null;
        ReadLinesResult retval;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            while ((line = br.readLine()) != null) {
                output.add(line);
            }
            retval = ReadLinesResult.SUCCESS;
        } catch (FileNotFoundException e) {
            log.e("readLines", e.getMessage());
            e.printStackTrace();
            retval = ReadLinesResult.FILE_NOT_FOUND;
        } catch (IOException e) {
            log.e("readLines", e.getMessage());
            e.printStackTrace();
            retval = ReadLinesResult.IO_ERROR;
        } finally {
            if (br != null) {
                try {
                    // A failure to close is logged only and does not change the returned result.
                    br.close();
                } catch (IOException e) {
                    log.w("readLines ignoring exception", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return retval;
    }

    /**
     * Read all the bytes from the file. The entire file will be in memory when returning from this method and should be
     * garbage collected after all the bytes have been processed.  
     * @param file the file to read
     * @return the file's bytes, or null if the file could not be opened or read
     */
    public static byte[] readBytes(File file) {
        byte[] bytes = null;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            bytes = new byte[(int) file.length()];
            // read the whole file in one go
            int read = is.read(bytes);
            if (read == -1) {
                // Thrown into the IOException handler below, where it is logged.
                throw new IOException("EOF reached while trying to read the whole file");            
            }
        } catch (FileNotFoundException e) {
            log.e("readBytes", file, e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            log.e("readBytes", file, e.getMessage());
            e.printStackTrace();
            bytes = null;
        } finally {
            try {
                if (is != null) { 
                    is.close();
                }
            } catch (IOException ex) {
                
            }
        }
        return bytes;
    }

}
