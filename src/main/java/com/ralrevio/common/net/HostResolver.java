package com.ralrevio.common.net;

import android.os.AsyncTask;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class HostResolver {
	
	private static final Logger L = new Logger("HostResolver");
	
	/**
	 * Maps a host name to the uptime in ms of its last successful lookup. Failures are never
	 * stored, so a failing host is retried on every call. All access is guarded by this map's own
	 * lock.
	 */
	@NonNull private static final Map<String, Long> sCache = new HashMap<String, Long>();
	
	public interface ResolveListener {
		void onComplete();
	}
	
	/**
	 * If the host has recently been resolved then don't bother resolving it again
	 * @return true if the host was resolved within the last 20 seconds, false otherwise
	 */
	private static boolean isRecentlyResolved(@NonNull String host) {
		synchronized (sCache) {
			Long lastResolveTimeMs = sCache.get(host);
			return lastResolveTimeMs != null && !TimePeriod.upTimeHasElapsed(lastResolveTimeMs, 20000);
		}
	}
	
	/**
	 * Blocking method that will resolve a host name (trying up to 5 times if it fails)
	 * hopefully once this call completes HttpUrlConnection calls will never block on the name
	 * resolution process.
	 */
	@WorkerThread
	public static void resolveHost(@NonNull String host) {
		ThreadChecker.assertWorker();
		
		if (isRecentlyResolved(host)) {
			L.v("resolveHost", host, "resolved recently");
			return;
		}
		
		// The condition increments first, so the body sees i = 1 to 5 and logs attempt numbers
		// counted from 1.
		for (int i = 0; i++ < 5; ) {
			try {
				InetAddress address = InetAddress.getByName(host);
				
				if (i == 1) {
					L.v("resolveHost", host, "resolved to", address, "on first attempt");
				}
				else {
					L.w("resolveHost", host, "resolved to", address, "on attempt", i);
				}
				
				synchronized (sCache) {
					sCache.put(host, TimePeriod.upTimeMs());
				}

				return;
			} catch (UnknownHostException e) {
				L.w("resolveHost UnknownHostException", host, "resolution failed on attempt", i);
				// Waits one second after every failure, the last included. Five failures therefore
				// take at least five seconds, then the method returns without an exception.
				try { Thread.sleep(1000); } catch (InterruptedException e1) { e1.printStackTrace(); }
			}
		}
	}
	
	public static void resolveHostSafe(@NonNull final String host, @NonNull final ResolveListener listener) {
		// A recent hit calls the listener synchronously, before this method returns.
		if (isRecentlyResolved(host)) {
			L.v("resolveHost", host, "resolved recently");
			listener.onComplete();
			return;
		}
		
		Looper looper = Looper.myLooper();
		if (looper == null) {
			L.e("resolveHostSafe no looper");
			HostResolver.resolveHost(host);
			listener.onComplete();
		}
		else if (looper.equals(Looper.getMainLooper())) {
			// On the main thread the lookup runs on the AsyncTask pool, and the listener is called
			// back on the main thread in onPostExecute.
			new AsyncTask<Void, Void, Void>() {
				@Override protected Void doInBackground(Void... params) {
					HostResolver.resolveHost(host);
					return null;
				}
				@Override protected void onPostExecute(Void aVoid) {
					listener.onComplete();
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			// Any other looper thread resolves in place, blocking, and calls the listener before
			// returning.
			HostResolver.resolveHost(host);
			listener.onComplete();
		}
	}

}
