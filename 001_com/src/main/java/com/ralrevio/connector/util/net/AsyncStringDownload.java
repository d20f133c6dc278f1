package com.ralrevio.connector.util.net;

import android.content.Context;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.net.AsyncDownload.AsyncDownloadError;
import com.ralrevio.connector.util.net.AsyncDownload.AsyncStartDownloadResult;

import java.io.ByteArrayOutputStream;

/**
 * AsyncStringDownload downloads the contents of the URL as a String in the Observer callback asynchronously.  
 * The Observer will be notified on the thread the AsyncStringDownload is created on and will be passed a completed download 
 * or a failure notification.   
 */
public class AsyncStringDownload {

	public interface Observer {
		void onDownloadProgressChanged(AsyncStringDownload download, int progressPercent);
		void onDownloadComplete(AsyncStringDownload download, String content);
		void onDownloadFailed(AsyncStringDownload download, AsyncDownloadError error);
	}

	private final Logger log;

	private final Handler handler = new Handler();

	/**
	 * Created once in the constructor, so begin() succeeds only once; later calls return
	 * DOWNLOAD_IN_PROGRESS.
	 */
	private final AsyncDownload download;

	private final Observer observer;

	private final AsyncDownload.Observer downloadObserver = new AsyncDownload.Observer() {

		@Override
		public void onDownloadProgressChanged(final AsyncDownload download, final int progressPercent) {
			log.d("<< onDownloadProgressChanged", progressPercent);
			handler.post(new Runnable() {
				@Override
				public void run() {
					observer.onDownloadProgressChanged(AsyncStringDownload.this, progressPercent);
				}
			});
		}

		@Override
		public void onDownloadFailed(AsyncDownload download, final AsyncDownloadError error) {
			log.e("<< onDownloadFailed", error);
			handler.post(new Runnable() {
				@Override
				public void run() {
					observer.onDownloadFailed(AsyncStringDownload.this, error);
				}
			});
		}

		@Override
		public void onDownloadComplete(AsyncDownload download) {
			log.d("<< onDownloadComplete");
			// The cast holds because the constructor always passes a ByteArrayOutputStream.
			ByteArrayOutputStream output = (ByteArrayOutputStream) download.getOutputStream();
			// Decoded with the platform default charset, which is UTF-8 on Android.
			final String content = new String(output.toByteArray());
			handler.post(new Runnable() {
				@Override
				public void run() {
					observer.onDownloadComplete(AsyncStringDownload.this, content);
				}
			});
		}

		@Override
		public void onDownloadCancelComplete(AsyncDownload download) {
			// A cancel produces no call to this class's Observer.
			log.d("<< onDownloadCancelComplete");

		}
	};

	public AsyncStringDownload(String url, Context context, Observer observer) {
		log = new Logger("AsyncStringDownload").setPrefix(url);
		this.observer = observer;
		// Field initializers run before the constructor body, so downloadObserver is already
		// non-null here.
		this.download = new AsyncDownload(url, new ByteArrayOutputStream(), context, downloadObserver);
	}

	/**
	 * Starts the asynchronous download of the data immediately.  
	 * 
	 * @return SUCCESS if the download is started, otherwise a reason the download could not be started.
	 */
	public AsyncStartDownloadResult begin() {
		log.d("begin");
		return download.begin();
	}

	/**
	 * Cancels the download if it is currently in progress.
	 */
	public void cancel() {
		log.d("cancel");
		download.cancel();
	}

	public String getUrl() {
		return download.getUrl();
	}

}
