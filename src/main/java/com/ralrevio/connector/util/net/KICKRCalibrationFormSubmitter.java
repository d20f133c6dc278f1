/*
 * Builds the calibration form's field map and posts it through submit(), or looks up a serial
 * number's calibration record through query(), with results delivered to the given listener.
 */
package com.ralrevio.connector.util.net;

import java.util.HashMap;
import java.util.Map;

public class KICKRCalibrationFormSubmitter extends GoogleDocsFormSubmitter {

	/**
	 * Numbers become text through string concatenation, so slope 1.5 is sent as "1.5" and antId
	 * 12345 as "12345". The serial number fills three entries, and two entries are sent empty.
	 */
	public static void submitKickrCalibrationData(String kickrSN, 
			long antId, double slope,
			double tempSlope, int dPot, SubmitListener listener) {
		Map<String, String> content = new HashMap<String, String>();
		final String FORM_SUBMITTED = "1";
		final String MODULE_TYPE = "KICKR";
		content.put("entry.1128208027", FORM_SUBMITTED);
		content.put("entry.730256351", MODULE_TYPE);/* Module Type: */
		content.put("entry.977887563", kickrSN);
		content.put("entry.2112411844", kickrSN);
		content.put("entry.1266506830", "" + antId);/* ANT ID: */
		content.put("entry.409517289", "" + slope);/* Calibration Info: */
		content.put("entry.1832162659", "" + tempSlope);/* TC Info: */
		content.put("entry.1512750984", "" + dPot);/* Current dPot: */
		content.put("entry.1909251138", "");
		content.put("entry.1582478047", "");
		content.put("entry.1296404266", kickrSN);
		final String url = "https://docs.google.com/a/vendor.example/forms/d/CALIBRATION_FORM_ID/formResponse";
		submit(url, content, listener);
	}

	/**
	 * The listener receives null on a network failure, false for a "0" serial number or a non-200
	 * status, and true otherwise.
	 */
	public static void queryKickrCalibrationData(String kickrSN, QueryListener listener) {
		Map<String, String> content = new HashMap<String, String>();
		content.put("serialNumber", kickrSN);
		String url = "https://script.google.com/macros/s/CALIBRATION_QUERY_SCRIPT_ID/exec";
		query(url, content, listener);
	}

}
