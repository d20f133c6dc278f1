/*
 * Holds the three coefficients of a fitted quadratic curve for running calibration and moves them
 * between a byte layout and a JSON string. Instances come from fromCurveParams, fromData or
 * deserialize, and each stores the coefficients as float, so double curve parameters lose
 * precision.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.util.QuadraticCurveFitter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class CalibrationDataRun implements ActivityControl.CalibrationData {
	
    private static final Logger log = new Logger("RunCalibrationData");

	private final float coefficientA;
	private final float coefficientB;
	private final float coefficientC;
	
	private CalibrationDataRun(float coefficientA, float coefficientB, float coefficientC) {
		this.coefficientA = coefficientA;
		this.coefficientB = coefficientB;
		this.coefficientC = coefficientC;
	}
	
	public float getA() {
		return coefficientA;
	}

	public ActivityType getActivityType() {
		return ActivityType.RUNNING;
	}

	public float getB() {
		return coefficientB;
	}
	
	public float getC() {
		return coefficientC;
	}

	/**
	 * Only index 0 has data: one type byte of 1 followed by A, B and C as 4-byte little-endian
	 * floats, 13 bytes in all; any other index returns null.
	 */
	public byte[] getData(int index) {
		switch (index) {
		case 0:
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				
				out.write(1); // type code, only 1 (GROUND_CONTACT_TIME_CODE) is supported
				out.write(Encode.float4_LE(coefficientA));
				out.write(Encode.float4_LE(coefficientB));
				out.write(Encode.float4_LE(coefficientC));

				return out.toByteArray();
			} catch (Exception e) {
				log.e("getData", e.getMessage());
				e.printStackTrace();
				return null;
			}
		default:
			return null;
		}
	}
	
	@Override
	public String toString() {
		return "RunningCalibration [mA=" + coefficientA + ", mB=" + coefficientB + ", mC=" + coefficientC + "]";
	}
	
	//===============================================================================================
	
	public static CalibrationDataRun fromCurveParams(QuadraticCurveFitter.CurveParams curveParams) {
		return new CalibrationDataRun((float) curveParams.getA(), (float) curveParams.getB(), (float) curveParams.getC());		
	}
	
	/* package */ static CalibrationDataRun fromData(byte[] data) {
		try {
			Decoder decoder = new Decoder(data);
			
			// The first byte must be 1, matching getData; any other code, or any exception while
			// decoding, yields null rather than a partial object.
			final int type = decoder.uint8();
			
			if (type == 1) {
				final float a = decoder.float4();
				final float b = decoder.float4();
				final float c = decoder.float4();
				
				return new CalibrationDataRun(a, b, c);
			} else {
				log.e("fromData unexpected type code", type, "only GROUND_CONTACT_TIME_CODE supported", 1);
				return null;
			}
			
		} catch (Exception e) {
			log.e("fromData", e.getMessage(), Arrays.toString(data));
			e.printStackTrace();
			return null;
		}
	}
	
	public String serialize() {
		try {
			JSONObject json = new JSONObject();
			json.put("class", "RunCalibrationData");
			json.put("a", coefficientA);
			json.put("b", coefficientB);
			json.put("c", coefficientC);
			return json.toString();
		} catch (JSONException e) {
			// Android's JSONObject.put rejects NaN or infinite numbers, so a non-finite
			// coefficient ends here as an AssertionError.
			throw new AssertionError(e.getMessage());
		}
	}
	
	public static ActivityControl.CalibrationData deserialize(String data) {
		try {
			JSONObject json = new JSONObject(data);
			double a = json.getDouble("a");
			double b = json.getDouble("b");
			double c = json.getDouble("c");
			// The "class" entry written by serialize is not checked; the doubles pass through
			// fromCurveParams with 0 as the fourth CurveParams argument, which this class does not
			// keep.
			return CalibrationDataRun.fromCurveParams(new QuadraticCurveFitter.CurveParams(a, b, c, 0));
		} catch (JSONException e) {
			log.e("fromJson JSONException", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}


}
