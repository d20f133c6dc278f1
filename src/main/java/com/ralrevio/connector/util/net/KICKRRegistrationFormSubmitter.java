/*
 * Checks a serial number's registration with a GET through AsyncStringDownload and reads a JSON
 * reply. It also submits a registration through the shared form POST.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;
import android.net.Uri;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class KICKRRegistrationFormSubmitter extends GoogleDocsFormSubmitter {

	private static final Logger log = new Logger("KICKRRegistrationFormSubmitter");

	public interface CheckListener {
		void onCheckKickrRegistrationComplete(Boolean registered);
	}

	public static void checkKickrRegistration(Context context, String kickrSN, final CheckListener listener) {
		String url = "https://script.google.com/macros/s/REGISTRATION_CHECK_SCRIPT_ID/exec";
		// The Uri builder percent-encodes the serial number, so spaces or "&" in it cannot break
		// the query string.
		Uri uri = Uri.parse(url).buildUpon()
		.appendQueryParameter("serialNumber", kickrSN).build();
		String urlStr = uri.toString();
		// The callbacks arrive on the thread that calls this method, because the download's
		// Handlers bind to that thread's Looper; the calling thread therefore needs one.
		new AsyncStringDownload(urlStr, context, new AsyncStringDownload.Observer() {
			@Override
			public void onDownloadProgressChanged(AsyncStringDownload download, int progressPercent) {
			}
			@Override
			public void onDownloadComplete(AsyncStringDownload download, String content) {
				JSONObject jsonObject = JsonHelper.newJSONObject(content);
				if (jsonObject != null) {
					// The value under "email" is cast straight to Boolean, so a missing key gives
					// null.
					Boolean registered = (Boolean) JsonHelper.query(jsonObject, "email");
					log.i("onDownloadComplete registered=", registered);
					listener.onCheckKickrRegistrationComplete(registered);
				} else {
					log.e("onDownloadComplete failed to parse JSON", content);
				}
			}
			@Override
			public void onDownloadFailed(AsyncStringDownload download, AsyncDownload.AsyncDownloadError error) {
				log.e("onDownloadFailed", error);
				// A connection or server error reaches the listener as null, the same value a
				// missing key gives.
				listener.onCheckKickrRegistrationComplete(null);
			}
		}).begin();
	}

	/**
	 * Sends the serial number, email and full name as three form entries; the outcome is reported
	 * through the listener as in submit().
	 */
	public static void submitKickrRegistration(String kickrSN, String email, String fullName, SubmitListener listener) {
		Map<String, String> content = new HashMap<String, String>();
		content.put("entry.2044527626", kickrSN);
		content.put("entry.392787767", email);
		content.put("entry.1452696067", fullName);
		final String url = "https://docs.google.com/forms/d/REGISTRATION_FORM_ID/formResponse";
		submit(url, content, listener);
	}

}
