package com.ralrevio.connector.util.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;

import com.ralrevio.common.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * AsyncDownload downloads the contents of the URL to the passed in OutputStream asynchronously.  
 * Optimally the OutputStream over which the data is written out should be a BufferedOutputStream. 
 * The Observer will be passed a completed download or a failure notification, posted to the thread the AsyncDownload is created on. 
 */
public class AsyncDownload {

	private final Logger log;

	public enum AsyncStartDownloadResult {
		SUCCESS,					// download started
		INVALID_URL_ERROR,			// the URL was invalid and could not be parsed 
		FILE_ERROR,					// the file could not be created 
		DOWNLOAD_IN_PROGRESS;		// there is a download in progress

		public boolean success() {
			return this == SUCCESS;
		}
	}

	public enum AsyncDownloadError {
		CONNECTION_ERROR, 			// some form of connection error (couldn't load host etc)
		SERVER_ERROR				// the download server returned a non 200 OK response code
	}

	public interface Observer {

		/** The download has be cancelled and is complete. */
		void onDownloadCancelComplete(AsyncDownload download);

		/** Download progress has changed. */
		void onDownloadProgressChanged(AsyncDownload download, int progressPercent);

		/** The download has successfully completed */
		void onDownloadComplete(AsyncDownload download);

		/** The download has failed. The reason why is given. */
		void onDownloadFailed(AsyncDownload download, AsyncDownloadError reason);
	}

	/**
	 * Created with no Looper argument, so it binds to the constructing thread's Looper; the
	 * instance must be built on a thread that has one, and every observer callback runs there.
	 */
	private final Handler handler = new Handler();

	private final String url;

	private final OutputStream outputStream;

	private final Observer observer;

	private final PowerManager.WakeLock wakeLock;

	/**
	 * Guarded by synchronizing on it. The flag is set once and never cleared, so one instance runs
	 * at most one download, which matches an AsyncTask that can be executed only once.
	 */
	private final DownloadState state = new DownloadState();

	private final AsyncTask<URL, Void, Void> task = new AsyncTask<URL, Void, Void>() {

		@Override
		protected void onPreExecute() {
			log.d("onPreExecute");
			super.onPreExecute();
			// A partial wake lock keeps the CPU running while the screen is off. Exactly one of
			// onPostExecute or onCancelled releases it, keeping acquire and release paired.
			wakeLock.acquire();
			handler.post(new Runnable() {

				@Override
				public void run() {
					observer.onDownloadProgressChanged(AsyncDownload.this, 0);
				}
			});

		}

		@Override
		protected Void doInBackground(URL... urls) {
			log.d("doInBackground");

			InputStream input = null;
			HttpURLConnection connect = null;
			try {
				URL url = urls[0];
				connect = (HttpURLConnection) url.openConnection();
				connect.connect();

				// Cancellation is checked after each blocking step. CancelException jumps straight
				// to finally without posting a failure.
				if (isCancelled())
					throw new CancelException();

				int responseCode = connect.getResponseCode();

				if (isCancelled())
					throw new CancelException();

				// Any code other than 200, including other 2xx codes, is reported as SERVER_ERROR
				// and nothing is written. The return still runs finally, so both streams are
				// closed.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					String message = connect.getResponseMessage();
					log.e("doInBackground invalid response code", responseCode, message, url);
					handler.post(new Runnable() {

						@Override
						public void run() {
							observer.onDownloadFailed(AsyncDownload.this, AsyncDownloadError.SERVER_ERROR);
						}

					});
					return null;
				}

				reportProgress(0);

				// This is -1 when the length is unknown; then no progress beyond 0 is reported.
				int fileLength = connect.getContentLength();
				byte data[] = new byte[4096];
				long total = 0;
				int count;

				input = connect.getInputStream();

				while ((count = input.read(data)) != -1) {

					if (isCancelled())
						throw new CancelException();

					total += count;
					if (fileLength > 0) {
						// total is a long, so total * 100 cannot overflow. For example, 2048 of
						// 8192 bytes gives 25. One update is posted per read, so the same
						// percentage can repeat.
						int progress = (int) (total * 100 / fileLength);
						reportProgress(progress);
					}

					// Written after the cancellation check, so a chunk read after cancel() is
					// dropped.
					outputStream.write(data, 0, count);
				}

				if (isCancelled())
					throw new CancelException();

				log.d("doInBackground download complete");

				handler.post(new Runnable() {

					@Override
					public void run() {
						observer.onDownloadComplete(AsyncDownload.this);
					}

				});

			}
			catch (IOException e) {
				log.e("doInBackground", e.getMessage());
				e.printStackTrace();
				handler.post(new Runnable() {

					@Override
					public void run() {
						observer.onDownloadFailed(AsyncDownload.this, AsyncDownloadError.CONNECTION_ERROR);
					}

				});
			}
			catch (CancelException e) {
				log.w("doInBackground download cancelled");
			}
			finally {
				// The output stream is closed on every path, including failure and cancel, so it
				// cannot be reused after the download.
				log.d("doInBackground closing");
				try {
					if (input != null)
						input.close();
				}
				catch (IOException e) {
					log.e("doInBackground close input error", e.getMessage());
					e.printStackTrace();
				}

				try {
					if (outputStream != null)
						outputStream.close();
				}
				catch (IOException e) {
					log.e("doInBackground close output error", e.getMessage());
					e.printStackTrace();
				}

				if (connect != null) 
					connect.disconnect();
			}

			// Posted after the streams are closed, so a cancel observer can delete or reuse the
			// target.
			if (isCancelled()) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						observer.onDownloadCancelComplete(AsyncDownload.this);
					}

				});
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			log.d("onPostExecute");
			wakeLock.release();
		}

		// onPostExecute is not called for a cancelled task, so the wake lock is released here
		@Override
		protected void onCancelled() {
			wakeLock.release();
		}

		private void reportProgress(final int progress) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					observer.onDownloadProgressChanged(AsyncDownload.this, progress);
				}

			});
		}
	};

	/**
	 * A checked exception used only to leave the try block on cancel. It is kept apart from
	 * IOException so that no failure is reported.
	 */
	private static class CancelException extends Exception {

		private static final long serialVersionUID = 1L;
	}

	/** Internal state. */
	private final class DownloadState {
		boolean started = false;
	}

	/**
	 * Asynchronously downloads the contents of the passed in url and writes it out to the passed in OutputStream
	 * 
	 * @param url URL for the data to download.
	 * @param outputStream Stream to write the downloaded data to. For the most efficient use, this stream should be wrapped by a buffered stream.
	 * @param context Context is used to retrieve the PowerManager for the wake lock.
	 * @param observer Interface to notify of AsyncDownload state.
	 */
	public AsyncDownload(String url, OutputStream outputStream, Context context, Observer observer) {
		log = new Logger("AsyncDownload").setPrefix(url);
		this.url = url;
		this.outputStream = outputStream;
		this.observer = observer;
		PowerManager mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		this.wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
	}

	/**
	 * Starts the asynchronous download of the data immediately. Data will start to stream to the provided outputStream. 
	 * The Observer can only be notified of the success/fail/progress 
	 * of the download if the application is still running. If the application process is killed, no observer notification will ever be received. 
	 * 
	 * @return SUCCESS if the download is started, otherwise a reason the download could not be started.
	 */
	public AsyncStartDownloadResult begin() {
		URL myUrl = null;
		try {
			// The URL is parsed before the started check, so a malformed URL returns
			// INVALID_URL_ERROR even after a download has started.
			myUrl = new URL(url);
		} catch (MalformedURLException e) {
			log.e("begin", e.getMessage());
			e.printStackTrace();
			return AsyncStartDownloadResult.INVALID_URL_ERROR;
		}
		synchronized (state) {
			if (state.started) {
				log.e("begin already started");
				return AsyncStartDownloadResult.DOWNLOAD_IN_PROGRESS;
			} else {
				log.d("begin starting download", url);
				state.started = true;
				// Called inside the lock so two concurrent begin() calls cannot both execute.
				// Because started stays true, a finished download also answers
				// DOWNLOAD_IN_PROGRESS.
				task.execute(myUrl);
				return AsyncStartDownloadResult.SUCCESS;
			}
		}
	}

	/**
	 * Cancels the download if it is currently in progress. Observers will be informed that the download was cancelled.
	 */
	public void cancel() {
		log.d("cancel");
		// Passing true also interrupts the worker thread. The read loop stops at its next
		// isCancelled() check.
		task.cancel(true);
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public String getUrl() {
		return url;
	}

}
