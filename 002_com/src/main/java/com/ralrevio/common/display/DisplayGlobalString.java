/*
 * Holds a display string element, a constant flag plus a text value, and converts it to JSON or to
 * binary. fromJson builds an instance from JSON; both binary writers emit the source code and
 * binary key before the value, so the key must be set first.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayGlobalString extends DisplayObject {
    
    private static final Logger log = new Logger("DisplayGlobalString");
    
    /**
     * Written as the max-length byte for non-constant strings (constants write 0) and passed when
     * encoding updates.
     */
    private final byte maxLength = 18;
    private boolean constant;
    private String value;

    /**
     * Be sure to call setBinaryKey before calling this method.
     * 
     * @return [type:8][length:16][source:8][key:8][maxLength:8][dataLength:8][data]
     */
    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        
        ByteArrayOutputStream subStream = new ByteArrayOutputStream();
        subStream.write(getSource().getCode());
        subStream.write(getBinaryKey());
        subStream.write(constant ? 0 : maxLength);

        byte[] valueBytes = value.getBytes();
        // The byte count, from the platform default charset, is written as one byte ahead of the
        // bytes.
        subStream.write(valueBytes.length);
        subStream.write(valueBytes);
        
        dataStream.write(DisplayElementType.WF_DISPLAY_ELEMENT_GLOBAL_STRING.getCode());
        // For value "Hi" the sub-record is source, key, 18, 2, 'H', 'i', so the length field
        // counts 6 bytes and the record totals 9.
        dataStream.write(Encode.uint16_LE(subStream.size()));
        dataStream.write(subStream.toByteArray());

        return dataStream.toByteArray();
    }

    @Override
    public JSONObject toJson() {
    	try {
			JSONObject json = super.toJson();
	        json.put("constant", constant);
	        json.put("value", value);
	        return json;
        } catch (JSONException e) {
        	log.e("toJson " + e.getMessage());
	        e.printStackTrace();
	        return null;
        }
    }
    
    /**
     * Be sure to call setBinaryKey before calling this method.
     * 
     * @return Source, Key, then the encoded value update
     */
    public ByteArrayOutputStream updateData() throws Exception {
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        dataStream.write(getSource().getCode());
        dataStream.write(getBinaryKey());
        byte[] updateData = DisplayElementString.updateDataForString(value, maxLength);
        dataStream.write(updateData);
        return dataStream;
    }

    private void readFromJson(JSONObject json) {
        super.populateFromJson(json);
        // Missing "constant" means false; missing "value" becomes an empty string.
        constant = JsonHelper.bool(json, "constant", false);
        value = json.optString("value", "");
    }
    
    public static DisplayGlobalString fromJson(JSONObject json) {
        DisplayGlobalString out = new DisplayGlobalString();
        out.readFromJson(json);
        return out;
    }
}
