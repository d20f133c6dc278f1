package com.ralrevio.connector.util.net;

import android.content.Context;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.net.AsyncDownload.AsyncDownloadError;
import com.ralrevio.connector.util.net.AsyncDownload.AsyncStartDownloadResult;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * AsyncFileDownload downloads the contents of the URL to the passed in File asynchronously.  
 * The Observer will be notified on the thread the AsyncFileDownload is created on and will be passed a completed download 
 * or a failure notification.   
 */
public class AsyncFileDownload {

	public interface Observer {

		/** Download progress has changed. */
		void onDownloadProgressChanged(AsyncFileDownload download, int progressPercent);

		/** The download has successfully completed */
		void onDownloadComplete(AsyncFileDownload download, File file);

		/** The download has failed. The reason why is given. */
		void onDownloadFailed(AsyncFileDownload download, AsyncDownloadError reason);
	}

	private final Logger log;

	/**
	 * Callbacks from AsyncDownload already arrive on its handler's thread and are posted again
	 * through this one.
	 */
	private final Handler handler = new Handler();

	private final String url;

	private final File file;

	private final Context context;

	private final Observer observer;

	private static class DownloadHolder {
		AsyncDownload download;
	}

	/**
	 * Lets cancel() read, under a lock, the download created in begin(). It is null before the
	 * first begin().
	 */
	private final DownloadHolder holder = new DownloadHolder();

	private final AsyncDownload.Observer downloadObserver = new AsyncDownload.Observer() {

		@Override
		public void onDownloadProgressChanged(final AsyncDownload download, final int progressPercent) {
			log.d("<< onDownloadProgressChanged", progressPercent);
			handler.post(new Runnable() {
				@Override
				public void run() {
					observer.onDownloadProgressChanged(AsyncFileDownload.this, progressPercent);
				}
			});
		}

		@Override
		public void onDownloadFailed(AsyncDownload download, final AsyncDownloadError reason) {
			log.d("<< onDownloadFailed", reason);
			// The file is removed on failure so no partially written download is left at this
			// path.
			file.delete();
			handler.post(new Runnable() {
				@Override
				public void run() {
					observer.onDownloadFailed(AsyncFileDownload.this, reason);
				}
			});
		}

		@Override
		public void onDownloadComplete(AsyncDownload download) {
			log.d("<< onDownloadComplete");
			handler.post(new Runnable() {
				@Override
				public void run() {
					observer.onDownloadComplete(AsyncFileDownload.this, file);
				}
			});
		}

		@Override
		public void onDownloadCancelComplete(AsyncDownload download) {
			log.d("<< onDownloadCancelComplete");
			// The file is deleted, but this Observer has no cancel callback, so nothing is posted.
			// A cancel from a download that a later begin() has replaced leaves the file alone.
			synchronized (holder) {
				if (holder.download != download)
					return;
				file.delete();
			}
		}
	};

	public AsyncFileDownload(String url, File file, Context context, Observer observer) {
		log = new Logger("AsyncFileDownload").setPrefix(url);
		this.url = url;
		this.file = file;
		this.context = context;
		this.observer = observer;
	}

	/**
	 * Starts the asynchronous download of the data immediately.  
	 * 
	 * @return SUCCESS if the download is started, otherwise a reason the download could not be started.
	 */
	public AsyncStartDownloadResult begin() {
		// Any existing file at the path is replaced, so each begin() starts from an empty file.
		if (file.exists()) {
			log.d("begin deleting", file);
			file.delete();
		}

		// create the file 
		try {
			// getParentFile() returns null for a bare file name, so the File needs a parent path.
			// The mkdirs result is ignored; a missing directory surfaces as an IOException from
			// createNewFile, mapped to FILE_ERROR.
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		catch (IOException e) {
			log.e("begin create file FAILED", e.getMessage());
			e.printStackTrace();
			return AsyncStartDownloadResult.FILE_ERROR;
		}

		// open the new file for writing 
		try {
			// AsyncDownload closes this stream when it finishes, which flushes the buffer.
			OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
			// Each begin() builds a new AsyncDownload, so DOWNLOAD_IN_PROGRESS is never returned
			// here. The holder keeps only the latest download for cancel().
			AsyncDownload download = new AsyncDownload(url, output, context, downloadObserver);
			synchronized (holder) {
				holder.download = download;
			}
			return download.begin();
		} 
		catch (FileNotFoundException e) {
			log.e("begin open output stream FAILED", e.getMessage());
			e.printStackTrace();
			return AsyncStartDownloadResult.FILE_ERROR;
		}
	}

	/**
	 * Cancels the download if it is currently in progress.
	 */
	public void cancel() {
		log.d("cancel");
		AsyncDownload download;
		synchronized (holder) {
			download = holder.download;
		}
		if (download != null)
			download.cancel();
	}

	public File getFile() {
		return file;
	}

	public String getUrl() {
		return url;
	}

}
