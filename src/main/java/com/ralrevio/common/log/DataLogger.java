/*
 * Keeps a process-wide registry of named loggers that each append comma-separated rows to their
 * own gzip-compressed file in a shared output folder. Registration may happen before or after
 * startAllLoggers: starting opens files for every registered logger, and a logger registered while
 * started opens its file at once. The static registry and folder are guarded by the lock on sML,
 * each logger's writer by the lock on its own ML, and write drops rows while a logger has no open
 * writer.
 */
package com.ralrevio.common.log;

import androidx.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Wrapper for writing time-based data.
 * 
 * Call {@link #startAllLoggers(File)} to write all of the loggers created with
 * {@link #register(String, String...)} to disk, and {@link #stopAllLoggers()} at the end.
 * 
 * For example:
 * 
 * private DataLogger mFrooDataLogger = DataLogger.register("Froo Data Logger", "column1", "column2", "column3");
 * 
 * will result in a csv file being written called "Froo Data Logger.csv.gz" while the logger
 * is registered and the loggers have been started.
 * 
 * which can be written to using write() like so,
 * 
 * mFrooDataLogger.write(new Object[] { t, k, Math.sin(t * k) });
 * 
 * and ensure it gets unregistered when the app has finished with it like this,
 * 
 * DataLogger.unregister(mFrooDataLogger);
 * mFrooDataLogger = null;
 */
public class DataLogger {
    
    private final static Logger sL = new Logger("DataLogger");
    private final Logger L;
    
    //
    // MustLock
    //
    
    private static class StaticMustLock {
        /**
         * Null while stopped; set by startAllLoggers and cleared by stopAllLoggers, and read by
         * register to decide whether a new logger starts straight away.
         */
        File outputFolder;
        final Map<String /* name */, DataLogger> loggerMap = new HashMap<>();
    }
    
    private final static StaticMustLock sML = new StaticMustLock();
    
    //
    // Instance Fields
    //
    
    private final String mName;
    private final String[] mColumns;
    
    //
    // MustLock
    //
    
    private static class MustLock {
        /**
         * Null whenever this logger is not writing: before start, after stop, or when opening the
         * file failed.
         */
        Writer writer;
    }
    
    private final MustLock ML = new MustLock();
    
    //
    // API
    //

    public static void startAllLoggers(File folder) {
        synchronized (sML) {
            // Only the first start takes effect; a second call with another folder is logged as an
            // error and changes nothing, so stopAllLoggers must run before a new folder can be
            // used.
            if (sML.outputFolder == null) {
                sL.i("startAllLoggers", folder);
                sML.outputFolder = folder;
                for (DataLogger d : sML.loggerMap.values()) {
                    d.startLogging(folder);
                }
            } else if (!folder.equals(sML.outputFolder)) {
                sL.e("startAllLoggers already started at a different folder", sML.outputFolder);
            } else {
                sL.i("startAllLoggers already started at", folder);
            }
        }
    }
     
    public static void stopAllLoggers() {
        sL.i("stopAllLoggers");
        synchronized (sML) {
            for (DataLogger d : sML.loggerMap.values()) {
                d.stopLogging();
            }

            // Clearing the folder lets the next startAllLoggers call choose a folder again and
            // keeps later registrations from opening files.
            sML.outputFolder = null;
        }
    }
     
    @NonNull
    public static DataLogger register(String name, String... columns) {
        { // fix duplicate names - append int
            // A taken name gets "-1" appended; if that is taken too, the next number is appended
            // to the already suffixed name, so "a" becomes "a-1", then "a-1-2".
            DataLogger tmp = sML.loggerMap.get(name);
            for (int i = 1; tmp != null; i++) {
                name = name + "-" + i;
                tmp = sML.loggerMap.get(name);
            }
        }
        
        final DataLogger logger = new DataLogger(name, columns);
        sL.i("register", name, "as", logger);
        
        synchronized (sML) {
            sML.loggerMap.put(name, logger);
            if (sML.outputFolder != null) {
                logger.startLogging(sML.outputFolder);
            }
        }
        return logger;
    }
     
    private DataLogger(String name, String[] columns) {
        mName = name;
        mColumns = columns;
        
        L = new Logger("DataLogger-" + mName);
    }
     
    private void startLogging(File folder) {
        synchronized (ML) {
            if (ML.writer != null) {
                L.i("startLogging already started");
                return;
            }
            
            L.i("startLogging");
            
            final File file = new File(folder, mName + ".csv.gz");
            
            try {
                FileOutputStream dest = new FileOutputStream(file);
                GZIPOutputStream gz = new GZIPOutputStream(new BufferedOutputStream(dest));
                ML.writer = new OutputStreamWriter(gz);
                // mColumns is a String array, which Java passes as the Object varargs array
                // itself, so each column name becomes one header cell; with no columns the header
                // is rejected as empty.
                write(mColumns);
            } catch (FileNotFoundException e) {
                L.e("startLogging FileNotFoundException", e);
                e.printStackTrace();
            } catch (IOException e) {
                L.e("startLogging IOException", e);
                e.printStackTrace();
            }
        }
    }
     
    private void stopLogging() {
        synchronized (ML) {
            if (ML.writer == null) {
                L.i("stopLogging already stopped");
                return;
            }
            
            L.i("stopLogging");

            // Flushing and then closing the writer also closes the gzip stream, which writes the
            // gzip trailer; resetting the writer to null afterwards allows a later startLogging.
            try {
                ML.writer.flush();
            } catch (IOException e) {
                L.e("stopLogging IOException (flush)", e);
                e.printStackTrace();
            }

            try {
                ML.writer.close();
            } catch (IOException e) {
                L.e("stopLogging IOException (close)", e);
                e.printStackTrace();
            }
            ML.writer = null;
        }
    }
     
    public void write(Object... values) {
        synchronized (ML) {
            if (values.length == 0) {
                L.e("write invalid empty values");
            } else if (ML.writer != null) {
                StringBuilder sb = new StringBuilder();
                // Values are joined with commas and no trailing comma, so write(1, 2.5, "x")
                // produces "1,2.5,x"; a null value appears as "null".
                for (int i = 0; i < values.length -1; i++) {
                    sb.append(values[i]);
                    sb.append(',');
                }
                sb.append(values[values.length -1]);
                sb.append("\n");
                
                try {
                    ML.writer.write(sb.toString());
                } catch (IOException e) {
                    L.e("write IOException", e);
                    e.printStackTrace();
                }
            }
        }
    }
     
    public static void unregister(DataLogger d) {
        sL.i("unregister", d);
        
        // Stopping first closes the file even if the logger then turns out to be missing from the
        // registry.
        d.stopLogging();
        
        synchronized (sML) {
            final DataLogger removed = sML.loggerMap.remove(d.mName);
            if (removed == null) {
                sL.e("unregister", d, "not found");
            }
        }
    }

    //
    // Object
    //

    @Override
    public String toString() {
        return "DataLogger [" + mName + ", cols=" + Arrays.toString(mColumns) + "]";
    }
}
