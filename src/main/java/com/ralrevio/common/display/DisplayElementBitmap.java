/*
 * Bitmap element whose image is kept as a base64 string together with a transparent color code.
 * Its binary form appends the transparent color, a length written by Encode.uint16_LE and the
 * decoded image bytes to the base element bytes. It is marked hidden in that output while no image
 * is set. JSON carries the image under "value" and the color under "transparentColor".
 */
package com.ralrevio.common.display;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementBitmap extends DisplayElement {
    private final static Logger L = new Logger("DisplayElementBitmap");

    private static final String TYPE = "bitmap";

    /**
     * populateFromJson passes this same 4 as the fallback to DisplayColor.fromString.
     */
    private int transparentColor = 4;

    private String imageBase64;

    /**
     * @return the decoded image value, or null if it is missing or its length is not a multiple of 4
     */
    public byte[] encodeBitmapString() {
        // Android's Base64.decode can still throw IllegalArgumentException when a value of the
        // right length holds invalid characters.
        if (imageBase64 == null || imageBase64.length() % 4 != 0) {
            return null;
        }
        return Base64.decode(imageBase64, Base64.DEFAULT);
    }

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        // hidden while there is no image data, restored afterwards
        boolean wasHidden = isHidden();
        // A null or empty value forces the hidden flag to true before the base class writes it, so
        // the hidden byte in the output reflects the missing image; the element's own flag is put
        // back at the end.
        if (imageBase64 == null || imageBase64.isEmpty()) {
            setHidden(true);
        }

        ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
        binaryData.write(super.binaryRepresentationForVersion(version));
        // Stays empty when the value cannot be decoded, giving a zero length and no image bytes.
        byte[] data = new byte[]{};
        if (hasValidBitsPerPixel()) {
            byte[] encoded = encodeBitmapString();
            if (encoded != null) {
                data = encoded;
            }
        }
        binaryData.write(getTransparentDisplayColor());
        binaryData.write(Encode.uint16_LE(data.length));
        binaryData.write(data);
        setHidden(wasHidden);
        return binaryData.toByteArray();
    }

    @Deprecated
    public String getTransparentColor() {
        return DisplayColor.getString(transparentColor);
    }

    public int getTransparentDisplayColor() {
        return transparentColor;
    }

    public String getType() {
        return TYPE;
    }

    public String getValue() {
        return imageBase64;
    }

    @Override
    public void populateFromJson(@NonNull JSONObject json) {
        super.populateFromJson(json);

        String transparentColorStr = json.optString("transparentColor", "");
        transparentColor = DisplayColor.fromString(transparentColorStr, 4);

        // A missing "value" becomes an empty string, which makes binaryRepresentationForVersion
        // mark the element hidden.
        imageBase64 = json.optString("value", "");
    }

    public void setValue(String value) {
        imageBase64 = value;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();
            // The color is written as its integer code, not as a name.
            json.put("transparentColor", transparentColor);
            json.put("value", imageBase64);

            return json;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayElementBitmap [type=" + TYPE
                + ", key=" + getKey()
                + ", value=" + imageBase64
                + ", transparentColor=" + transparentColor
                + "]";
    }

    private int bitsPerPixel() {
        // Returns the whole number of bits per pixel, or 0 when there is no data or the bit count
        // is not an exact multiple of the adjusted pixel count.
        int bits = 0;

        byte[] data = imageData();

        DisplayFrame frame = getDisplayFrame();
        long totalPixels = frame.getWidth() * frame.getHeight();

        totalPixels += (totalPixels % 8);

        long totalBits = data.length * 8L;
        if (totalBits > 0) {
            long mod = totalBits % totalPixels;
            if (mod == 0) {
                bits = (int) (totalBits / totalPixels);
            }
        }
        return bits;
    }

    private byte[] imageData() {
        return wf_dataWithBase64Encoding(imageBase64);
    }

    private static byte[] wf_dataWithBase64Encoding(String base64Encoding)
    {
        if (base64Encoding.length() % 4 != 0) {
            return null;
        }

        // decodes the value wrapped in a plist envelope
        String plist = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><data>%s</data></plist>", base64Encoding);
        return Base64.decode(plist, Base64.DEFAULT);
    }

    private boolean hasValidBitsPerPixel() {
        // every bitmap is accepted
        return true;
    }

    @Override
    protected int getDisplayElementType() {
        return Type.BITMAP;
    }


}
