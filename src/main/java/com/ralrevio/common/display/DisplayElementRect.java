/*
 * Rectangle element with an outline color code and a fill color code. Both are appended in that
 * order after the base element bytes and stored in JSON as "color" and "fillColor".
 */
package com.ralrevio.common.display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementRect extends DisplayElement {
	private final static Logger L = new Logger("DisplayElementRect");

	private static final String TYPE = "rect";

	/**
	 * populateFromJson passes the current value as fallback, so a missing key keeps it: 0 for
	 * color and 4 for fill on a new object.
	 */
	private int color = 0;

	private int fillColor = 4;

	@Nullable
	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception {
		ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
		binaryData.write(super.binaryRepresentationForVersion(version));
		// Each color code takes one byte, so only its low 8 bits are written.
		binaryData.write(getDisplayColor());
		binaryData.write(getFillDisplayColor());
		return binaryData.toByteArray();
	}

	@Override
	protected int getDisplayElementType() { return Type.RECT; }

	@Deprecated
	public String getColor() {
		return DisplayColor.getString(color);
	}

	public int getDisplayColor() {
		return color;
	}

	@Override
	public DisplayFrame getDisplayFrame() {
		// Builds a new DisplayFrame from the frame list on each call rather than returning the
		// stored frame.
		return new DisplayFrame(getFrame());
	}

	@Deprecated
	public String getFillColor() {
		return DisplayColor.getString(fillColor);
	}

	public int getFillDisplayColor() {
		return fillColor;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void populateFromJson(@NonNull JSONObject json) {
		super.populateFromJson(json);

		String colorStr = json.optString("color", "");
        color = DisplayColor.fromString(colorStr, color);

		String fillColorStr = json.optString("fillColor", "");
        fillColor = DisplayColor.fromString(fillColorStr, fillColor);
	}

	@Nullable
	public JSONObject toJson() {
		try {
			JSONObject json = super.toJson();
			json.put("color", color);
			json.put("fillColor", fillColor);
			return json;

		} catch (JSONException e) {
			L.e("toJson JSONException", e);
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String toString() {
		return "DisplayElementRect" + " ["
				+ TYPE + ", "
				+ "key=" + getKey() + ", "
				+ "color=" + color + ", "
				+ "fillColor=" + fillColor + "]";
	}

}
