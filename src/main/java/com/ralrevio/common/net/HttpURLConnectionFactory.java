/*
 * Opens an HttpURLConnection for a URL after first resolving its host through
 * HostResolver.resolveHost, which blocks, retries failed lookups and asserts it runs on a worker
 * thread, so both create methods must be called off the main thread.
 */
package com.ralrevio.common.net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpURLConnectionFactory {

	@NonNull 
	public static HttpURLConnection create(@NonNull URL url) throws IOException {
		return create(url, null);
	}

	@NonNull 
	public static HttpURLConnection create(@NonNull URL url, @Nullable String requestMethod) throws IOException {
		String host = url.getHost();
		assert host != null;
		
		// Resolve the host name up front (with retries) before opening the connection
		HostResolver.resolveHost(host);
		
		URLConnection connection = url.openConnection();
		if (!(connection instanceof HttpURLConnection)) {
			// URLs whose scheme does not yield an HTTP connection are rejected with IOException
			// instead of failing on the cast.
			throw new IOException("Unexpected class " + connection);
		}
		
		HttpURLConnection urlConnection = (HttpURLConnection) connection;
    	if (requestMethod != null) {
    		urlConnection.setRequestMethod(requestMethod);
    	}
		
		return urlConnection;
	}

}
