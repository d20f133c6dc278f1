/*
 * Rebuilds ActivityControl.CalibrationData from stored JSON by reading its "class" key and handing
 * the whole string to the matching class's own deserialize. It also creates calibration data for a
 * built-in motion type through CalibrationDataXCount.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityControl;

import org.json.JSONException;
import org.json.JSONObject;

public class CalibrationDataFactory {

	private static final Logger log = new Logger("CalibrationDataFactory");

	public enum BuiltInXMotionType {
		AbdominalCrunches,
		ChairStepUps,
		RunningInPlace,
		JumpingJacks,
		ForLunges,
		PushUps,
		PushUpsWithRotation,
		Squats,
		TricepsDips,
		MountainClimbers,
		BoxSquat,
		WallPushUps,
		BentLegRaises,
		PlieSquats,
		DiamondPushUps,
		BearCrawls,
		Skipping,
		OneLegDeadLifts,
		WidePushUps,
		Plank,
		SidePlank,
		WallSit,
		BirdDog
	}
	
	/**
	 * Dispatches on the "class" key. "RunCalibrationData" matches what
	 * CalibrationDataRun.serialize writes. Returns null for an unknown class, a missing key or
	 * malformed JSON; a JSONException is never thrown to the caller.
	 */
	public static ActivityControl.CalibrationData deserialize(String data) {
		try {
			JSONObject json = new JSONObject(data);
			final String className = json.getString("class");
			
			if (className.equals("RunCalibrationData")) {
				// The original string, not the parsed object, is passed on, so each subclass
				// parses the JSON again itself.
				return CalibrationDataRun.deserialize(data);
			} else if (className.equals("CalibrationDataXCount")) {
				return CalibrationDataXCount.deserialize(data);
			} else {
				log.e("deserialize class not found");
				return null;
			}
			
		} catch (JSONException e) {
			log.e("deserialize JSONException", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	public static ActivityControl.CalibrationData createCalibrationData(BuiltInXMotionType xMotionType) {
		// Every built-in motion type goes through CalibrationDataXCount, so this method never
		// produces CalibrationDataRun.
		return CalibrationDataXCount.fromBuiltIn(xMotionType);
	}
	
}
