/*
 * A named global string with a constant flag, stored in JSON as key, constant and value. It is
 * sent in two binary shapes: a full element record from binaryRepresentationForVersion and a
 * shorter update record from updateData.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayGlobalString extends DisplayObject {

    private static final String TAG = "DisplayGlobalString";
    private static final Logger L = new Logger(TAG);

    private boolean constant;
    private String value;
    private final byte maxLength = 18;

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
        ByteArrayOutputStream elementData = new ByteArrayOutputStream();

        elementData.write(getSource());

        int elementKey = getBinaryKey();
        elementData.write(elementKey);

        int constantValue = constant ? 0x00 : maxLength;
        elementData.write(constantValue);

        // getBytes uses the default charset, so the length counts bytes rather than characters,
        // and write(int) keeps only its low 8 bits.
        byte[] stringData = value.getBytes();
        elementData.write(stringData.length);
        elementData.write(stringData);

        // Global string element type
        binaryData.write(9);

        byte[] length = Encode.uint16_LE(elementData.size());
        binaryData.write(length);
        binaryData.write(elementData.toByteArray());

        return binaryData.toByteArray();
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();
            json.put("constant", constant);
            json.put("value", value);
            return json;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the source and binary key, then the text as formatted by
     * DisplayElementString.updateDataForString with the 18 limit, and returns the stream itself.
     */
    public ByteArrayOutputStream updateData() throws Exception {
        ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
        binaryData.write(getSource());
        binaryData.write(getBinaryKey());
        binaryData.write(DisplayElementString.updateDataForString(value, maxLength));
        return binaryData;
    }

    private void populateWithJson(JSONObject json) {
        super.populateFromJson(json);
        constant = JsonHelper.bool(json, "constant", false);
        value = json.optString("value", "");
    }

    public static DisplayGlobalString fromJson(JSONObject json) {
        DisplayGlobalString displayGlobalString = new DisplayGlobalString();
        displayGlobalString.populateWithJson(json);
        return displayGlobalString;
    }
}
