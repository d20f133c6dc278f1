/*
 * Collects log lines at or above a set level as quoted CSV rows in an in-memory list, and writes
 * them on a background thread to a file in a folder, named from a prefix and the current time. The
 * shared state object is the lock for the level, the pending list and the single running save
 * thread. A save hands the current list to a new thread and gives the state a fresh list, so
 * logging can go on while the write runs. After writing, the thread trims old files and reports
 * the file to an optional listener through a Handler.
 */
package com.ralrevio.common.log;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class LogFileSaver {

    /**
     * Entry timestamps carry milliseconds, e.g. 14:03:07:042; this is a static formatter, and
     * addEntry only uses it while holding the state lock.
     */
    private static final SimpleDateFormat entryTimeFormat = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());

    /**
     * Created on the constructing thread, so listener callbacks posted here run on that thread's
     * Looper.
     */
    private final Handler handler = new Handler();

    private final int maxFilesToKeep;

    private final float maxFileSizeMb;

    private final File folder;

    private final String prefix;

    private final SimpleDateFormat filenameFormat;

    @NonNull
    private final LogSaverState state = new LogSaverState();

    /**
     * Holds every field that addEntry, saveLogFile and the save thread share; each access to them
     * is synchronized on this instance.
     */
    private static class LogSaverState {

        int logLevel;

        List<String> entries = new ArrayList<>();

        /**
         * Non-null while a save is in progress; the save thread resets it to null when it is done.
         */
        SaveLogThread saveThread;

        LogSaverState() {
        }
    }

    LogFileSaver(int logLevel, File folder, String prefix, String filenameTimeFormat, int maxFilesToKeep,
                 float maxFileSizeMb) {
        this.state.logLevel = logLevel;
        this.folder = folder;
        this.prefix = prefix;
        // Locale.US keeps the digits in file names the same whatever the device language.
        this.filenameFormat = new SimpleDateFormat(filenameTimeFormat, Locale.US);
        this.maxFilesToKeep = maxFilesToKeep;
        this.maxFileSizeMb = maxFileSizeMb;
        // Old and surplus files from earlier runs are trimmed when the saver is created, before
        // any entry is added.
        this.purgeLogFiles();
    }

    public int getLogLevel() {
        synchronized (state) {
            return state.logLevel;
        }
    }

    public synchronized void setLogLevel(int logLevel) {
        Log.i("LogFileSaver", "setLogLevel " + logLevel);
        synchronized (state) {
            state.logLevel = logLevel;
        }
    }

    void addEntry(int level, String tag, String msg) {
        synchronized (state) {
            if (level >= state.logLevel) {
                // The buffer is flushed once it holds more than 2000 rows, so the 2001st pending
                // row triggers a save before the new one is added. If a save is already running,
                // nothing is flushed and the buffer keeps growing.
                if (state.entries.size() > 2000) {
                    saveLogFile(null);
                }

                StringBuilder sb = new StringBuilder();
                sb.append("\"").append(entryTimeFormat.format(new Date(System.currentTimeMillis()))).append("\",");
                sb.append("\"").append(level).append("\",");
                sb.append("\"").append(tag).append("\",");
                // Fields are wrapped in quotes but not escaped, and each row ends in a newline.
                sb.append("\"").append(msg).append("\"\n");

                state.entries.add(sb.toString());
            }
        }
    }

    @NonNull
    File[] getLogFiles() {
        return listLogFiles(folder, prefix);
    }

    void purgeLogFiles() {
        purgeFiles(folder, prefix, maxFilesToKeep);
    }

    void saveLogFile(@Nullable SaveLogFileListener listener) {
        synchronized (state) {
            if (state.saveThread == null) {
                // The thread takes ownership of the current list, and the fresh list below
                // receives all later entries. A request made while a thread runs is dropped with a
                // warning, and its listener is never called.
                state.saveThread = new SaveLogThread(state.entries, listener);
                state.entries = new ArrayList<>();
                state.saveThread.start();
            } else {
                Log.w("LogFileSaver", "saveLogFile cannot run, thread already running");
            }
        }
    }

    private class SaveLogThread extends Thread {

        private final List<String> entries;

        private final SaveLogFileListener listener; // Called via the handler

        public SaveLogThread(List<String> entries, SaveLogFileListener listener) {
            this.entries = entries;
            this.listener = listener;
        }

        @Override
        public void run() {
            final long upTimeMs = TimePeriod.upTimeMs();
            // The name depends only on the formatted time, so saves within the same formatted time
            // unit append to the same file.
            final File file = newLogFile();

            FileWriter writer = null;

            try {
                // file.length() / 1000000 is long division before widening, so 1,500,000 bytes
                // gives 1.0.
                float fileSizeMb = file.length() / 1000000;
                if (fileSizeMb > maxFileSizeMb) {
                    Log.i("LogFileSaver", "saveLogFile file size max reached " + fileSizeMb + "mb, halving " + file);
                    halveFile(file);
                    fileSizeMb = file.length() / 1000000;
                }

                Log.i("LogFileSaver", "saveLogFile writing " + entries.size() + " entries to " +
                        file + " " + fileSizeMb + "KB");

                // Opened in append mode, so rows are added after any earlier content with the same
                // name.
                writer = new FileWriter(file, true);
                for (String entry : entries) {
                    writer.write(entry);
                }
                writer.close();
            } catch (IOException e) {
                Log.e("LogFileSaver", "saveLogFile (write) " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        Log.e("LogFileSaver", "saveLogFile (close) " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            Log.i("LogFileSaver", "saveLogFile took " + TimePeriod.upTimeElapsedMs(upTimeMs) + "ms");

            // Runs before the thread slot is cleared, so a new save cannot start while files are
            // being deleted.
            purgeLogFiles();

            synchronized (state) {
                state.saveThread = null;
            }

            if (listener != null) {
                // The listener runs on the Handler's thread, after the slot is cleared and purging
                // is finished.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSaveLogFileComplete(file);
                    }
                });
            }
        }

        private void halveFile(File file) {
            long fileLength = file.length(); // in bytes

            long avgEntryLength = 100;

            // Assumes about 100 bytes per line. For example, 3,000,000 bytes gives 30,000 lines,
            // and 15,000 of them are to be skipped.
            long entriesToSkip = (fileLength / avgEntryLength) / 2;

            File tmpFile = new File(file.getAbsolutePath() + ".tmp");

            BufferedReader br = null;
            PrintWriter out = null;

            try {
                br = new BufferedReader(new FileReader(file));
                out = new PrintWriter(new FileWriter(tmpFile));

                String line;
                int checkedLines = 0;
                int copiedLines = 0;

                while ((line = br.readLine()) != null) {
                    if (checkedLines > entriesToSkip) {
                        out.println(line);
                        copiedLines++;
                    }
                    checkedLines++;
                }

                Log.i("LogFileSaver", "half deleted first " + entriesToSkip + " lines, " + copiedLines +
                        " lines remain");
            } catch (Exception e) {
                Log.e("LogFileSaver", "half " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (out != null) {
                    out.close();
                }
            }

            // The original is replaced only when both files exist. If reading fails partway, the
            // partly written temp file still replaces it.
            if (file.exists() && tmpFile.exists()) {
                if (!file.delete()) {
                    Log.e("LogFileSaver", "delete FAILED" + file);
                }

                if (!tmpFile.renameTo(file)) {
                    Log.e("LogFileSaver", "renameTo FAILED" + file + " " + tmpFile);
                }
            }
        }
    }

    private File newLogFile() {
        String time = TimeInstant.now().format(filenameFormat);
        String name = prefix + "." + time + ".csv";

        return new File(folder, name);
    }

    @NonNull
    static File[] listLogFiles(File folder, final String prefix) {
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix) && name.endsWith(".csv");
            }
        });

        if (files != null) {
            Arrays.sort(files);
            return files;
        } else {
            return new File[]{};
        }
    }

    static void purgeFiles(File folder, final String prefix, int maxFilesToKeep) {
        final long now = System.currentTimeMillis();

        // Any file whose modification time is later than now is deleted first.
        for (File file : listLogFiles(folder, prefix)) {
            if (file.lastModified() > now) {
                if (file.delete()) {
                    Log.w("LogFileSaver", "purgeOldLogFiles FUTURE delete OK " + file);
                } else {
                    Log.e("LogFileSaver", "purgeOldLogFiles FUTURE delete FAILED " + file);
                }
            }
        }

        // The list is rebuilt so that the count below ignores the files just deleted.
        File[] files = listLogFiles(folder, prefix);

        // For example, 12 files with a limit of 10 deletes the first 2 in name order. For
        // time-based names that sort in order, these are the oldest.
        int filesToDelete = Math.max(files.length - maxFilesToKeep, 0);

        Log.i("LogFileSaver", "purgeOldLogFiles deleting " + filesToDelete + " of " + files.length + " files");

        for (int i = 0; i < filesToDelete; i++) {
            File file = files[i];

            if (file.delete()) {
                Log.i("LogFileSaver", "purgeOldLogFiles delete OK " + file);
            } else {
                Log.e("LogFileSaver", "purgeOldLogFiles delete FAILED " + file);
            }
        }
    }

    public interface SaveLogFileListener {

        void onSaveLogFileComplete(File file);
    }
}
