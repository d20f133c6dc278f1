/*
 * Saves the device's logcat output to timestamped text files by running a logcat child process
 * that writes straight to a file, and rolls over to a new file when it grows too large. start
 * launches the process and records its settings in sData, and stop kills it and clears sData. A
 * Poller's onPoll checks the file, calling stop when the file has vanished and restart (stop
 * followed by start with the same settings) when it exceeds maxMb. sData is read and changed under
 * the class lock.
 */
package com.ralrevio.common.log;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.threading.Poller;

import java.io.File;
import java.io.IOException;

public class LogcatFileSaver {
    
    @NonNull
    private final static Logger L = new Logger("LogcatFileSaver");
    
    /**
     * Snapshot of one running capture: the settings needed to restart it, plus the child process
     * and the file it writes.
     */
    private static class Data {
        @NonNull
        final File folder;

        @NonNull
        final String logFilePrefix;
        
        final int maxMb;
        
        @NonNull
        final Process process;
        
        @NonNull
        final File file;

        public Data(@NonNull File folder, @NonNull String logFilePrefix, int maxMb, @NonNull Process process, @NonNull File file) {
            this.folder = folder;
            this.logFilePrefix = logFilePrefix;
            this.maxMb = maxMb;
            this.process = process;
            this.file = file;
        }

        @Override
        public String toString() {
            return "Data [folder=" + folder + ", logFilePrefix=" + logFilePrefix + ", maxMb=" + maxMb + ", file=" + file + ']';
        }
    }
    
    /**
     * Non-null exactly while a capture is running; guarded by the LogcatFileSaver class lock.
     */
    private static Data sData;
    
    @NonNull
    private static Poller sPoller = new Poller(60 * 1000, "LogcatFileSaver") {
        @Override
        protected void onPoll() {
            // restart and stop, called from here, take the same class lock again, which works
            // because Java monitors are reentrant.
            synchronized (LogcatFileSaver.class) {
                if (sData != null) {
                    if (!sData.file.isFile()) {
                        L.e("onPoll file gone, stopping", sData.file);
                        LogcatFileSaver.stop();
                    } else {
                        // Size is counted in decimal megabytes: 2,500,000 bytes gives 2.5, which
                        // exceeds a maxMb of 2 and triggers a rollover.
                        double mb = sData.file.length() / 1000000.0;
                        if (mb > sData.maxMb) {
                            L.i("onPoll maxFileSize reached, rollover log");
                            restart();
                        } else {
                            L.i("onPoll", mb, "of", sData.maxMb, "mb");
                        }
                    }
                } else {
                    L.e("onPoll unexpected poll while no data");
                    // Stopping the poller here ends polls that arrive after capture has stopped.
                    sPoller.stop();
                }
            }
        }
    };

    /**
     * Restart and rollover the log
     */
    public static boolean restart() {
        final Data data;
        synchronized (LogcatFileSaver.class) {
            // Only the settings are read under the lock; stop and start each take the lock again
            // on their own.
            data = sData;
        }
        if (data == null) {
            L.e("restart cannot restart when stopped");
            return false;
        }
        stop();
        return start(data.folder, data.logFilePrefix, data.maxMb);
    }
    
    /**
     * Save the log to folder with logFilePrefix + date + .txt
     *  
     * @param folder required folder to save file
     * @param logFilePrefix required prefix of saved file e.g "omnilog"
     * @param maxMb if file is bigger than this on a minute poll it is "rolled over"
     * @return true on success, false otherwise
     */
    public static boolean start(File folder, String logFilePrefix, int maxMb) {
        if (folder == null) {
            throw new IllegalArgumentException("folder is null");
        }
        if (logFilePrefix == null) {
            throw new IllegalArgumentException("logFilePrefix is null");
        }
        // Zero passes this check, in which case any non-empty file rolls over at the next poll.
        if (maxMb < 0) {
            throw new IllegalArgumentException("maxMb must be positive");
        }
        if (!folder.isDirectory()) {
            L.e("start folder does not exists", folder);
            return false;
        }
        synchronized (LogcatFileSaver.class) {
            if (sData == null) {
                // Each start, including each rollover, creates a new file named by the current
                // time down to the second, and the previous file stays in the folder.
                final String filename =  logFilePrefix + "." + TimeInstant.now().format("yyyyMMdd.HHmmss") + ".txt"; 
                final File file = new File(folder, filename);
                try {
                    // logcat -v threadtime prints each line with date, time, process and thread
                    // ids, and -f makes logcat itself write to the file, so no output is read back
                    // in this process.
                    Process process = Runtime.getRuntime().exec("logcat -v threadtime -f " + file.getAbsolutePath());
                    if (process != null) {
                        sData = new Data(folder, logFilePrefix, maxMb, process, file);
                        sPoller.restart();
                        L.i("start", file);
                        return true;
                    } else {
                        L.e("start Runtime.getRuntime().exec() returned null");
                        return false;
                    }
                } catch (IOException e) {
                    L.e("start IOException", e);
                    e.printStackTrace();
                    return false;
                }
            } else {
                L.e("start already running");
                return false;
            }
        }
    }
    
    /**
     * Stop logging and saving
     */
    public static void stop() {
        synchronized (LogcatFileSaver.class) {
            if (sData != null) {
                // Destroying the process ends logcat's writes to the file; the poller is stopped
                // since there is no file left to watch.
                sData.process.destroy();
                sData = null;
                sPoller.stop();
                L.i("stop");
            } else {
                L.e("stop already stopped");
            }
        }
    }
   
}
