/*
 * Collects log lines in memory as quoted CSV rows and writes them on a background thread to a
 * per-day file named prefix.yyyyMMdd.csv. write appends to the buffer, and once it holds more than
 * 2000 rows it calls saveLogFile, which swaps the list for a fresh one and hands the old one to a
 * SaveThread. The Buffer object's monitor guards the entries, the level and the saver slot. A
 * non-null saver means a save is in progress, so only one runs at a time. Each save may halve an
 * oversized file and then deletes all but the two newest log files.
 */
package com.ralrevio.common.log;

import android.util.Log;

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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class FileLogger {
	
	/**
	 * Shared by every instance; rows carry the time of day only, while the date is in the file
	 * name.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());

	private static class Buffer {
		List<String> entries;
		/**
		 * Set while a SaveThread is running and cleared by that thread when it finishes;
		 * saveLogFile declines to start another while it is set.
		 */
		SaveThread saver;
		int level;
		Buffer() {
			entries = new ArrayList<String>();
		}
	}

	private class SaveThread extends Thread {
		/**
		 * The list swapped out of the buffer; after the swap only this thread uses it, so it needs
		 * no lock.
		 */
		private final List<String> entries;

		public SaveThread(List<String> entries) {
			this.entries = entries;
		}

		public void run() {
			long t0 = System.currentTimeMillis();

			FileWriter fileWriter = null;
			try {
				File file = getCurrentLogFile();
				long fileSizeBytes = file.length();
				long fileSizeKb = fileSizeBytes / 1000;
				// Divides by 1000, so halving starts once the file reaches 10,001,000 bytes.
				if (fileSizeKb > 10000) {
					Log.i("LogFileSaver", "saveLogFile file size max reached " + fileSizeKb + "kb, halving " + file);
					halveFile(file);
					fileSizeBytes = file.length();
					fileSizeKb = fileSizeBytes / 1000;
				}
				Log.i("LogFileSaver", "saveLogFile writing " + entries.size() + " entries to " + file + " " + fileSizeKb + "KB");
				// Opens in append mode so rows from earlier saves on the same day are kept.
				fileWriter = new FileWriter(file, true);
				for (String entry : entries) {
					fileWriter.write(entry);
				}
				fileWriter.close();
			} catch (IOException e) {
				Log.e("LogFileSaver", "saveLogFile (write) " + e.getMessage());
				e.printStackTrace();
			} finally {
				if (fileWriter != null) {
					try {
						fileWriter.close();
					} catch (IOException e) {
						Log.e("LogFileSaver", "saveLogFile (close) " + e.getMessage());
						e.printStackTrace();
					}
				}
			}

			long t1 = System.currentTimeMillis();
			Log.i("LogFileSaver", "saveLogFile took " + (t1 - t0) + "ms");

			// Purges after each save, so once a new day's file appears the oldest file is deleted.
			FileLogger.this.keepRecentLogFiles();
			
			// Clearing the slot under the buffer lock lets the next saveLogFile start a new
			// thread.
			synchronized (buffer) {
				FileLogger.this.buffer.saver = null;
			}
		}

		private void halveFile(File file) {
			long fileSizeBytes = file.length();
			long assumedLineLength = 100;
			long assumedLines = fileSizeBytes / assumedLineLength;
			long halfAssumedLines = assumedLines / 2;
			
			File tmpFile = new File(file.getAbsolutePath() + ".tmp");
			PrintWriter pw = null;
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(file));
				pw = new PrintWriter(new FileWriter(tmpFile));
				
				String line;
				int deletedLines = 0;
				int remainingLines = 0; 
				while ((line = reader.readLine()) != null) {
					if (deletedLines > halfAssumedLines) {
						pw.println(line);
						remainingLines++;
					}
					deletedLines++;
				}
				
				Log.i("LogFileSaver", "half deleted first " + halfAssumedLines + " lines, " + remainingLines + " lines remain");
			} catch (Exception e) {
				Log.e("LogFileSaver", "half " + e.getMessage());
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (pw != null) {
					pw.close();
				}
			}
			
			if (file.exists() && tmpFile.exists()) {
				file.delete();
				tmpFile.renameTo(file);
			}
		}
	}

	/** Root folder for log files */
	private final File directory;

	/** Prefix for log files */
	private final String filenamePrefix;

	/** Buffer of log entries */
	private final Buffer buffer = new Buffer();

	/**
	 * Create instance for a given level, root directory and file prefix
	 */
	FileLogger(int level, File directory, String filenamePrefix) {
		buffer.level = level;
		this.directory = directory;
		this.filenamePrefix = filenamePrefix;
		// Purges old log files at creation, before anything is written.
		keepRecentLogFiles();
	}

	/**
	 * Called from {@link Logger} to buffer a log entry if its level is high enough.
	 */
	void write(int level, String tag, String msg) {
		synchronized (buffer) {
			// Messages below the file level are dropped even when Logger passed them.
			if (level >= buffer.level) {
				
				// If a save is already running, saveLogFile only warns, so the buffer keeps
				// growing past 2000 until that thread finishes.
				if (buffer.entries.size() > 2000) {
					saveLogFile();
				}
				
				StringBuilder builder = new StringBuilder();
				long timeNow = System.currentTimeMillis();
				Date dateNow = new Date(timeNow);
				// Each row has the form "time","level","tag","msg" plus a newline, e.g.
				// "14:03:07:125","6","Net","[12] rx" for an error.
				builder.append("\"").append(timeFormat.format(dateNow)).append("\",");
				builder.append("\"").append(level).append("\",");
				builder.append("\"").append(tag).append("\",");
				builder.append("\"").append(msg).append("\"").append("\n");
				
				buffer.entries.add(builder.toString());
			}
		}
	}

	File[] getLogFiles() {
		return findLogFiles(directory, filenamePrefix);
	}

	/**
	 * Called from the constructor and from {@link SaveThread}.
	 * 
	 * Delete any existing log files, while keeping the 2 most recent.
	 * 
	 */
	void keepRecentLogFiles() {
		purgeOldLogFiles(directory, filenamePrefix, 2);
	}

	/**
	 * Asynchronously (via {@link SaveThread}) copies the internal buffer to file.
	 */
	void saveLogFile() {
		// Swaps in a fresh list under the lock so write can keep adding while the thread writes
		// the old list.
		synchronized (buffer) {
			if (buffer.saver == null) {
				buffer.saver = new SaveThread(buffer.entries);
				buffer.entries = new ArrayList<String>();
				buffer.saver.start();
			} else {
				Log.w("LogFileSaver", "saveLogFile cannot run, thread already running");
			}
		}
	}

	private File getCurrentLogFile() {
		Date now = Calendar.getInstance().getTime();

		// The date is taken at each save, so rows buffered before midnight but saved after it go
		// into the new day's file.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		String strDate = dateFormat.format(now);

		String filename = filenamePrefix + "." + strDate + ".csv";

		return new File(directory, filename);
	}
	
	public synchronized void setLogLevel(int logLevel) {
		Log.i("LogFileSaver", "setLogLevel " + logLevel);
		synchronized (buffer) {
			buffer.level = logLevel;
		}
	}
	
	public int getLogLevel() {
		int level;
		synchronized (buffer) {
			level = buffer.level;
		}
		return level;
	}

	/**
	 * Matches names that start with the prefix and end in .csv, sorted by path so the yyyyMMdd
	 * part puts the oldest day first; returns null if the folder cannot be listed.
	 */
	static File[] findLogFiles(File dir, final String prefix) {
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(prefix) && name.endsWith(".csv");
			}
		};

		File[] files = dir.listFiles(filter);
		if (files != null) {
			Arrays.sort(files);
		}
		return files;
	}

	static void purgeOldLogFiles(File dir, String prefix, int keepLastN) {
		File[] files = findLogFiles(dir, prefix);
		if (files != null) {
			// E.g. 5 files with keepLastN 2 deletes the first 3, the oldest by name; with
			// keepLastN or fewer files nothing is deleted.
			int deleteCount = Math.max(files.length - keepLastN, 0);

			Log.i("LogFileSaver", "purgeOldLogFiles deleting " + deleteCount + " of " + files.length + " files");
			for (int i = 0; i < deleteCount; i++) {
				File file = files[i];
				if (file.delete()) {
					Log.i("LogFileSaver", "purgeOldLogFiles delete OK " + file);
				} else {
					Log.e("LogFileSaver", "purgeOldLogFiles delete FAILED " + file);
				}
			}
		} else {
			Log.i("LogFileSaver", "purgeOldLogFiles no files found");
		}
	}

}
