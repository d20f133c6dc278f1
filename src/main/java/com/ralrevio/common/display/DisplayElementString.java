/*
 * Text element whose value is either fixed or updated on the device by key. Versions 1 and 2 write
 * alignment, font with a bold bit, color, fixed scroll and delay bytes, then the text. Version 3
 * and any unknown version write a max length and a source byte in place of scroll and delay. Value
 * updates go through updateDataForString, which packs the text as a whole number, a decimal or raw
 * bytes. An element with no key is always treated as constant.
 */
package com.ralrevio.common.display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementString extends DisplayElement {
    private final static Logger L = new Logger("DisplayElementString");

    private static final String TYPE = "string";

    private static final int WF_DISPLAY_NORMAL_FONT = 0;
    /**
     * ORed into the font byte when bold, so font codes must stay below 0x80 to keep the bit apart;
     * font 3 in bold is sent as 0x83.
     */
    private static final int WF_DISPLAY_BOLD_FONT = 0x80;
    
    private static final int WF_DISPLAY_STRING_DELAY = 0;
    /**
     * Scroll and delay are only sent by the version 1 and 2 layout, always as these fixed values.
     */
    private static final int WF_DISPLAY_STRING_SCROLL = 105;

    private boolean mBold;

    private boolean mConstant;

    @DisplayAlignment.DisplayAlignmentEnum
    private int mAlign = 255;

    @DisplayFont.DisplayFontEnum
    private int mFont;

    @DisplayColor.DisplayColorEnum
    private int mColor;

    @NonNull
    private String mValue = "";

    /**
     * Stored as a byte because populateFromJson casts the JSON int: 200 is held as -56 and
     * getMaxLength returns -56, while the byte sent is still 0xC8.
     */
    private byte mMaxLength = 18;

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        switch (version) {
            // Versions 1 and 2 share one layout; any version other than 1 to 3 is logged and sent
            // in the version 3 layout.
            case 1:
            case 2:
                return binaryRepresentationForVersion1or2(version);
            case 3:
                return binaryRepresentationForVersion3(version);
            default:
                L.e("binaryRepresentationForVersion unexpected version", version, "using v3");
                return binaryRepresentationForVersion3(version);
        }
    }

    private byte[] binaryRepresentationForVersion1or2(int version) throws Exception {
        String key = getKey();
        // The key is changed before the base call because the base writes the binary key; the -1
        // stays on the element after this call.
        if (key == null || key.isEmpty() || isConstant()) {
            // constant strings carry no binary key
            setBinaryKey(-1);
        }

        ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
        binaryData.write(super.binaryRepresentationForVersion(version));

        // getBytes uses the platform default charset. The length goes out as one byte, so it is
        // exact only for texts up to 255 bytes; 300 bytes would show a length of 44.
        byte[] stringData = mValue.getBytes();

        binaryData.write(getAlignment());
        binaryData.write(getFont() | (isBold() ? WF_DISPLAY_BOLD_FONT : WF_DISPLAY_NORMAL_FONT));

        binaryData.write(getColor());
        binaryData.write(WF_DISPLAY_STRING_SCROLL);
        binaryData.write(WF_DISPLAY_STRING_DELAY);
        binaryData.write(stringData.length);
        binaryData.write(stringData);

        return binaryData.toByteArray();
    }

    private byte[] binaryRepresentationForVersion3(int version) throws Exception {
        String key = getKey();
        // Both setConstant(true) and the 255 key stay on the element afterwards, so later JSON
        // also reports it as constant.
        if (key == null || key.isEmpty() || isConstant()) {
            // constant strings carry no binary key
            setConstant(true);
            setBinaryKey(255);
        }

        ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
        binaryData.write(super.binaryRepresentationForVersion(version));

        byte[] stringData = mValue.getBytes();

        binaryData.write(getAlignment());
        binaryData.write(getFont() | (isBold() ? WF_DISPLAY_BOLD_FONT : WF_DISPLAY_NORMAL_FONT));

        binaryData.write(getColor());

        // max length is only sent for updatable strings
        binaryData.write(isConstant() ? 0 : mMaxLength);

        // Together with the max length byte, this fills the two slots that versions 1 and 2 use
        // for scroll and delay.
        binaryData.write(getSource());
        binaryData.write(stringData.length);
        binaryData.write(stringData);

        return binaryData.toByteArray();
    }

    @DisplayAlignment.DisplayAlignmentEnum
    public int getAlignment() {
        return mAlign;
    }

    @DisplayColor.DisplayColorEnum
    public int getColor() {
        return mColor;
    }

    @DisplayFont.DisplayFontEnum
    public int getFont() {
        return mFont;
    }

    public int getMaxLength() {
        return mMaxLength;
    }

    public String getType() {
        return TYPE;
    }

    @NonNull
    public String getValue() {
        return mValue;
    }

    public boolean isBold() {
        return mBold;
    }

    public boolean isConstant() {
        String key = getKey();
        // A null or empty key makes the element constant whatever the stored flag says; toJson
        // writes this result rather than the raw flag.
        if (key == null || key.isEmpty()) {
            return true;
        }
        return mConstant;
    }

    @Override
    public void populateFromJson(@NonNull JSONObject json) {
        super.populateFromJson(json);



        String alignStr = json.optString("align", "");
        mAlign = DisplayAlignment.fromString(alignStr);

        mBold = JsonHelper.bool(json, "bold", false);

        String colorStr = json.optString("color", "");
        mColor = DisplayColor.fromString(colorStr, 0);

        mConstant = JsonHelper.bool(json, "constant", false);

        String fontStr = json.optString("font", "");
          mFont = DisplayFont.fromString(fontStr);

        mValue = json.optString("value", "");

        // optInt defaults to 18, and the cast keeps only the low 8 bits.
        mMaxLength = (byte) json.optInt("maxLength", 18);
    }

    public DisplayElementString setAlign(int align) {
        mAlign = align;
        return this;
    }

    public DisplayElementString setBold(boolean bold) {
        mBold = bold;
        return this;
    }

    public DisplayElementString setConstant(boolean constant) {
        mConstant = constant;
        return this;
    }

    public DisplayElementString setFont(int font) {
        mFont = font;
        return this;
    }

    public DisplayElementString setValue(String value) {
        mValue = value;
        return this;
    }

    @Nullable
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();
            json.put("align", DisplayAlignment.getString(mAlign));
            json.put("bold", mBold);
            json.put("color", DisplayColor.getString(mColor));
            json.put("constant", isConstant());
            json.put("font", DisplayFont.getString(mFont));
            json.put("value", mValue);
            json.put("maxLength", mMaxLength);
            return json;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayElementString" + " ["
                + "type=" + TYPE + ", "
                + "key=" + getKey() + ", "
                + "bold=" + mBold + ", "
                + "constant=" + mConstant + ", "
                + "align=" + mAlign + ", "
                + "font=" + mFont + ", "
                + "color=" + mColor + ", "
                + "value=" + mValue
                + "]";
    }

    @Override
    public ByteArrayOutputStream updateDataForProperty(int property) throws Exception {
        switch (property) {
            // The message is the binary key followed by the encoded value; every other property
            // goes to the base class, which handles frame and hidden.
            case 0: { // value
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bos.write(getBinaryKey());
                bos.write(updateDataForString(mValue, mMaxLength));
                L.v("updateDataForProperty data=", Arrays.toString(bos.toByteArray()));
                return bos;
            }
            default:
                return super.updateDataForProperty(property);
        }
    }

    public static byte[] updateDataForString(@NonNull String value, byte maxLength) throws Exception {
        // Returns tag 10 with one byte for whole numbers 0 to 255, or tag 11 with whole and
        // fraction bytes for decimals. Anything else gets tag 0, one length byte and the text
        // bytes.
        Integer intRepresentation = null;
        Float floatRepresentation = null;

        // whole numbers are normalised to their parsed form; other text keeps its own form
        try {
            // "007" parses to 7 and the value text is normalised to "7", so it is sent as 10, 7.
            intRepresentation = Integer.parseInt(value);
            value = "" + intRepresentation;
        } catch (NumberFormatException e1) {
            try {
                // "2.50" is sent as the decimal 2.5.
                floatRepresentation = Float.parseFloat(value);
            } catch (NumberFormatException e2) {
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Whole numbers outside 0 to 255, such as 300 or -5, fit neither branch, because the
        // decimal parse only runs when the whole-number parse fails. They end as strings: 300
        // becomes 0, 3 and the text bytes of "300".
        if (intRepresentation != null && intRepresentation >= 0 && intRepresentation <= 255) {
            bos.write(10);
            bos.write(intRepresentation);
            L.v("updateDataForString WHOLE", value, intRepresentation);
        } else if (floatRepresentation != null) {
            // A null result, for example for 2.05 or a negative value, leaves the stream empty so
            // the string fallback below is used.
            int[] parts = getDecimal8Parts(floatRepresentation);
            if (parts != null) {
                bos.write(11);
                bos.write((byte)parts[0]);
                bos.write((byte)parts[1]);
                L.v("updateDataForString FRACTIONAL", value, Arrays.toString(parts));
            }
        }
        if (bos.size() == 0) {
            // fall back to string
            bos.write(0);
            byte[] v = value.getBytes();
            bos.write(v.length);
            bos.write(v);
            L.v("updateDataForString STRING", value, Arrays.toString(v));
        }
        return bos.toByteArray();
    }

    @Nullable
    private static int[] getDecimal8Parts(float value) {
        int[] parts = null;
        // Float.toString output is split at the dot: 3.0 gives 3 and 0, and 2.5 gives 2 and 5. NaN
        // has no dot, so parts stays null.
        String str = "" + value;
        String[] els = str.split("\\.");
        if (els.length == 2) {
            // This check also rejects exponent forms such as 1.0E10, whose fraction part reads
            // 0E10.
            if (els[1].length() > 1 && els[1].startsWith("0")) {
                // a leading zero in a multi-digit fraction would be lost
                return null;
            }
            try {
                parts = new int[2];
                parts[0] = Integer.parseInt(els[0]);
                // Negative values and whole parts above 255 do not fit one unsigned byte, so they
                // return null.
                if (value < 0 || parts[0] > 255) {
                    return null;
                }
                // The fraction digits are read as a plain integer, so 2.25 gives 25 and 1.256
                // gives 256, which is rejected.
                parts[1] = Integer.parseInt(els[1]);
                if (parts[1] < 0 || parts[1] > 255) {
                    return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return parts;
    }
    @Override
    protected int getDisplayElementType() { return Type.STRING; }
}
