/*
 * Sends form data to web endpoints on background threads and hands the outcome to a listener on
 * the main thread. submit() runs a SubmitTask that POSTs the map as a URL-encoded body and reports
 * true only for status 200. query() runs a QueryTask that appends the same encoding to the URL,
 * sends a GET, and reports a tri-state Boolean read from the response text. Each call builds a
 * fresh task and HTTP client, so no state is shared between requests except the logger. Subclasses
 * supply the URLs and field maps.
 */
package com.ralrevio.connector.util.net;

import android.os.AsyncTask;

import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public abstract class GoogleDocsFormSubmitter {

	private static final Logger log = new Logger("GoogleDocsFormSubmitter");

	public interface SubmitListener {
		void onSubmitComplete(boolean ok);
	}

	public interface QueryListener {
		void onQueryComplete(Boolean registered);
	}

	/**
	 * Pairs follow the map's iteration order, so a HashMap gives no fixed field order; an empty
	 * map yields an empty list, and so an empty body or an empty query string.
	 */
	private static List<NameValuePair> toNameValuePairs(Map<String, String> content) {
		List<NameValuePair> args = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : content.entrySet()) {
			args.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return args;
	}

	/**
	 * An AsyncTask runs only once, so submit() builds a new instance for each request.
	 */
	private static class SubmitTask extends AsyncTask<Void, Void, Boolean> {

		private final String url;

		private final Map<String, String> content;

		private final SubmitListener listener;

		public SubmitTask(String url, Map<String, String> content, SubmitListener listener) {
			this.url = url;
			this.content = content;
			this.listener = listener;
		}

		/**
		 * Every exception, including encoding and network failures, is caught and logged, so a
		 * failed request reports false instead of throwing. Only a status of exactly 200 yields
		 * true.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			log.i("SubmitTask doInBackground", content);
			boolean ok = false;

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("content-type", "application/x-www-form-urlencoded");

			try {
				// The entity is encoded as "utf-8", the same as the encoding used for query
				// strings.
				httppost.setEntity(new UrlEncodedFormEntity(toNameValuePairs(content), "utf-8"));
				HttpResponse response = httpclient.execute(httppost);
				final int statusCode = response.getStatusLine().getStatusCode();
				final String reasonPhrase = response.getStatusLine().getReasonPhrase();
				if (statusCode != 200) {
					log.e("SubmitTask doInBackground statusCode=", statusCode, reasonPhrase);
				} else {
					ok = true;
					log.i("SubmitTask doInBackground statusCode=", statusCode, reasonPhrase);
				}
			} catch (Exception e) {
				log.e("SubmitTask doInBackground Exception", e.getMessage());
				e.printStackTrace();
			}

			return Boolean.valueOf(ok);
		}

		/**
		 * Runs on the main thread after doInBackground; with a null listener the result is
		 * dropped.
		 */
		@Override
		protected void onPostExecute(Boolean ok) {
			if (listener != null) {
				listener.onSubmitComplete(ok.booleanValue());
			}
		}

	}

	private static class QueryTask extends AsyncTask<Void, Void, Boolean> {

		private final String url;

		private final Map<String, String> content;

		private final QueryListener listener;

		public QueryTask(String url, Map<String, String> content, QueryListener listener) {
			this.url = url;
			this.content = content;
			this.listener = listener;
		}

		/**
		 * Returns null when the request throws ClientProtocolException or IOException, false for a
		 * non-200 status or a body with a "0" serial number, and true otherwise.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			log.v("QueryTask doInBackground");

			Boolean registered = null;

			BasicHttpParams parameters = new BasicHttpParams();
			// Both the connect and read timeouts are 30000 ms, so a stalled server ends in an
			// IOException and a null result.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(parameters, timeoutConnection);
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(parameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(parameters);

			String param = URLEncodedUtils.format(toNameValuePairs(content), "utf-8");
			String url2 = url;
			if (!url2.endsWith("?")) {
				url2 += "?";
			}
			url2 += param;
			log.v("QueryTask doInBackground url=", url2);

			HttpGet httpget = new HttpGet(url2);

			try {
				HttpResponse response = httpclient.execute(httpget);
				final int statusCode = response.getStatusLine().getStatusCode();
				final String reasonPhrase = response.getStatusLine().getReasonPhrase();

				if (statusCode != 200) {
					registered = false;
					log.e("QueryTask doInBackground statusCode=", statusCode, reasonPhrase);
				} else {
					log.i("SubmitTask doInBackground statusCode=", statusCode, reasonPhrase);
					final InputStream content = response.getEntity().getContent();
					final String responseString = readStream(content);
					log.i("QueryTask doInBackground responseString", responseString);

					// a serial number of "0" in the response means the lookup failed
					final String lower = responseString.toLowerCase(Locale.US);
					// The body is lowercased first, so the key matches in any case.
					// {"serialNumber":"0"} gives false, while {"serialNumber":"012"} gives true,
					// because the quote must follow the 0. A space after the colon also gives
					// true.
					if (lower.contains("\"serialnumber\":\"0\"")) {
						registered = false;
					} else {
						registered = true;
					}
				}
			} catch (ClientProtocolException e) {
				log.e("QueryTask doInBackground ClientProtocolException", e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				log.e("QueryTask doInBackground IOException", e.getMessage());
				e.printStackTrace();
			}

			return registered;
		}

		/**
		 * A null result is passed through unchanged, so listeners must handle null as well as true
		 * and false.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (listener != null) {
				listener.onQueryComplete(result);
			}
		}

	}

	/**
	 * Lines are joined with no separator, and a read error returns the text read up to that point.
	 */
	private static String readStream(InputStream is) {
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String line;
		StringBuilder response = new StringBuilder();
		try {
			while ((line = rd.readLine()) != null) {
				response.append(line);
			}
		} catch (IOException e) {
			log.e("readStream IOException", e.getMessage());
			e.printStackTrace();
		}
		return response.toString();
	}

	/**
	 * AsyncTask.execute must be called on the main thread; the call returns at once and the
	 * listener fires later.
	 */
	protected static void submit(String url, Map<String, String> content, SubmitListener listener) {
		log.i("submit", content);
		new SubmitTask(url, content, listener).execute();
	}

	protected static void query(String url, Map<String, String> content, QueryListener listener) {
		log.i("query", content);
		new QueryTask(url, content, listener).execute();
	}

}
