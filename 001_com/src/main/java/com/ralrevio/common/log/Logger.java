/*
 * Formats variable-argument messages into one line and sends them to Android's log under a fixed
 * tag, and can also pass them to a shared FileLogger that buffers them for disk. All instances
 * share one static level, thread-id switch and file logger. Each message is first checked against
 * the static level, then the FileLogger applies its own file level, so a line reaches the file
 * only if it passes both. Nothing reaches disk until startLoggingToFile has run, and
 * stopLoggingToFile flushes and detaches the file logger.
 */
package com.ralrevio.common.log;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Android logging with an optional prefix, optional thread id and formatting of Doubles and Floats.
 * 
 */
public class Logger {

	/**
	 * Supplies the text shown in square brackets after the thread id; it is asked again for every
	 * message, so the prefix can change between calls.
	 */
	public interface Provider {
		public String getLogPrefix();
	}
	
	private class PrefixProvider implements Provider {
		final String prefix;

		public PrefixProvider(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public String getLogPrefix() {
			return prefix;
		}
	}
	
	private static FileLogger fileLogger = null;

	/**
	 * Shared by all instances; a message passes when this is at or below its Android priority
	 * (VERBOSE < DEBUG < INFO < WARN < ERROR), so the WARN default drops v, d and i calls.
	 */
	private static int level = Log.WARN;

	private static boolean showThreadId = true;
	
	/**
	 * Doubles and Floats are written with two decimals, e.g. 1.234 becomes "1.23".
	 */
	private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");

	private final String tag;

	/**
	 * Null until setPrefix is called, and while null format adds no prefix bracket.
	 */
	private Provider prefix;

	@Deprecated
	public Logger(Class<?> clazz) {
		tag = clazz.getSimpleName();
	}

	public Logger(String tag) {
		// Spaces become hyphens, e.g. "My Tag" is logged as "My-Tag"; a null tag throws a
		// NullPointerException here.
		this.tag = tag.replaceAll(" ", "-");
	}

	public synchronized void d(Object... msgs) {
		if (level <= Log.DEBUG) {
			String s = format(prefix, msgs);
			Log.d(tag, s);
			// Copied to a local because stopLoggingToFile changes the field under the class lock,
			// not this instance's lock, so the field could become null between the check and the
			// write.
			FileLogger logger = fileLogger;
			if (logger != null) {
				logger.write(Log.DEBUG, tag, s);
			}
		}
	}

	/**
	 * Logs at debug on success and at error otherwise; ie and ve follow the same pattern with info
	 * and verbose.
	 */
	public synchronized void de(boolean success, Object... msgs) {
		if (success) {
			d(msgs);
		} else {
			e(msgs);
		}
	}

	public synchronized void e(Object... msgs) {
		if (level <= Log.ERROR) {
			String s = format(prefix, msgs);
			Log.e(tag, s);
			FileLogger logger = fileLogger;
			if (logger != null) {
				logger.write(Log.ERROR, tag, s);
			}
		}
	}
	
	/**
	 * Logs at error, then throws and catches an exception only to print the current call stack to
	 * standard error.
	 */
	public synchronized void es(Object... msgs) {
		e(msgs);
		
		try {
			throw new Exception("Logger Stack Trace");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized String getTag() {
		return tag;
	}

	public synchronized void i(Object... msgs) {
		if (level <= Log.INFO) {
			String s = format(prefix, msgs);
			Log.i(tag, s);
			FileLogger logger = fileLogger;
			if (logger != null) {
				logger.write(Log.INFO, tag, s);
			}
		}
	}

	public synchronized void ie(boolean success, Object... msgs) {
		if (success) {
			i(msgs);
		} else {
			e(msgs);
		}
	}

	/**
	 * Wraps the fixed string in a PrefixProvider and returns this so the call can be chained after
	 * the constructor.
	 */
	public synchronized Logger setPrefix(String prefix) {
		this.prefix = new PrefixProvider(prefix);
		return this;
	}
	
	public synchronized Logger setPrefix(Provider prefix) {
		this.prefix = prefix;
		return this;
	}

	public synchronized void v(Object... msgs) {
		if (level <= Log.VERBOSE) {
			String s = format(prefix, msgs);
			Log.v(tag, s);
			FileLogger logger = fileLogger;
			if (logger != null) {
				logger.write(Log.VERBOSE, tag, s);
			}
		}
	}

	public synchronized void ve(boolean success, Object... msgs) {
		if (success) {
			v(msgs);
		} else {
			e(msgs);
		}
	}

	public synchronized void w(Object... msgs) {
		if (level <= Log.WARN) {
			String s = format(prefix, msgs);
			Log.w(tag, s);
			FileLogger logger = fileLogger;
			if (logger != null) {
				logger.write(Log.WARN, tag, s);
			}
		}
	}
	
	/**
	 * Returns the matching .csv files sorted by name, an empty array when no file logger exists,
	 * and null if the folder cannot be listed.
	 */
	public synchronized static File[] getAllLogFiles() {
		if (fileLogger != null) {
			return fileLogger.getLogFiles();
		} else {
			Log.e("Logger", "getAllLogFiles not logging to file");
			return new File[0];
		}
	}

	public synchronized static int getLogLevel() {
		return level;
	}
	
	public synchronized static void saveLogFile() {
		if (fileLogger != null) {
			fileLogger.saveLogFile();
		} else {
			Log.e("Logger", "saveLogFile not logging to file");
		}
	}
	
	/**
	 * Changes the threshold for every Logger instance at once; the file logger's own level is left
	 * as it was.
	 */
	public synchronized static void setLogLevel(int level) {
		Log.i("Logger", "setLogLevel " + level);
		Logger.level = level;
	}
	
	public synchronized static void setLogLevelFile(int logLevel) {
		Log.i("Logger", "setLogLevelFile " + logLevel);
		if (fileLogger != null) {
			fileLogger.setLogLevel(logLevel);
		} else {
			Log.e("Logger", "setLogLevelFile not logging to file");
		}
	}
	
	/**
	 * Returns null rather than a level when not logging to file, so callers must check before
	 * unboxing.
	 */
	public static Integer getLogLevelFile() {
		if (fileLogger != null) {
			return fileLogger.getLogLevel() ;
		} else {
			Log.e("Logger", "getLogLevelFile not logging to file");
			return null;
		}
	}

	public synchronized static void showThreadId(boolean show) {
		showThreadId = show;
	}

	/**
	 * Creates a 'FileLogger' if 'folderName' folder can be found/created. Does nothing
	 * (other than logging an error) if already logging to file.
	 * 
	 * @param level minimum level to log to file
	 * @param folderName root folder for logging (see {@link Environment#getExternalStoragePublicDirectory(String)})
	 * @param filenamePrefix prefix for log file pattern prefix.date.csv
	 */
	public synchronized static void startLoggingToFile(int level, String folderName, String filenamePrefix) {
		if (fileLogger == null) {
			File folder = getLogFolder(folderName);
			if (folder != null) {
				// The FileLogger constructor purges older log files at once, leaving the two
				// newest.
				fileLogger = new FileLogger(level, folder, filenamePrefix);
				Log.i("Logger", "startLoggingToFile " + level + " " + folder + " " + filenamePrefix);
			} else {
				Log.e("Logger", "startLoggingToFile failed to create folder " + folderName);
			}
		} else {
			Log.e("Logger", "startLoggingToFile already logging to file");
		}
	}

	public synchronized static void stopLoggingToFile() {
		if (fileLogger != null) {
			Log.i("Logger", "stopLoggingToFile");
			// Hands the remaining buffered entries to a background save before the reference is
			// dropped; later messages go to logcat only.
			fileLogger.saveLogFile();
			fileLogger = null;
		} else {
			Log.e("Logger", "stopLoggingToFile not logging to file");
		}
	}

	/**
	 * Builds "[threadId] [prefix] m1 m2 ..." with a space after each part and trims the trailing
	 * one; e.g. thread 12, prefix "net" and ("rx", 2.5, null) give "[12] [net] rx 2.50 null".
	 */
	private static String format(Provider provider, Object... os) {
		StringBuilder builder = new StringBuilder();
		
		if (showThreadId) {
	        	long threadId = Thread.currentThread().getId();
	        	builder.append("[").append(threadId).append("] ");
        	}

		if (provider != null) {
			String prefixMsg = provider.getLogPrefix();
			builder.append("[").append(prefixMsg).append("] ");
		}

		for (Object o : os) {
			if (o instanceof Double || o instanceof Float) {
				builder.append(decimalFormat.format(o)).append(" ");
			} else {
				builder.append(String.valueOf(o)).append(" ");
			}
		}
		return builder.toString().trim();
	}

	private static File getLogFolder(String folderName) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File folder = Environment.getExternalStoragePublicDirectory(folderName);
			// The result of mkdirs is ignored because it is false when the folder already exists;
			// existence is checked next instead.
			folder.mkdirs();
			if (folder.exists()) {
				return folder;
			} else {
				Log.e("Logger", "getLogFolder folder created but not found");
				return null;
			}
		} else {
			Log.e("Logger", "getLogFolder external storage not available");
			return null;
		}
	}


}
