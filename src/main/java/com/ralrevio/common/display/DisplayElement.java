/*
 * Holds the state shared by every display element (frame, hidden flag, editability, custom string
 * map and parent links) and turns it into JSON or device bytes. The static fromJson picks a
 * concrete subclass from the "type" field and lets populateFromJson fill it. After that, hydrate
 * attaches the config index and the parent page and group. Subclasses call the base
 * binaryRepresentationForVersion and updateDataForProperty first and append their own bytes.
 * isEditable and getUpdateKey read the parent links that hydrate sets.
 */
package com.ralrevio.common.display;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DisplayElement extends DisplayObject {
    private final static Logger L = new Logger("DisplayElement");

    /**
     * Integer codes written as the first byte of an element's binary form by
     * binaryRepresentationForVersion.
     */
    public static class Type {
        @Retention(RetentionPolicy.SOURCE)
        @IntDef(value = {
                TIMER,
                STRING,
                RECT,
                BITMAP,
                PAGE,
                INVALID,
        })
        public @interface TypeEnum {
        }

        public static final int INVALID = 0xff;

        public static final int PAGE = 1;
        public static final int RECT = 3;
        public static final int STRING = 4;
        public static final int TIMER = 5;
        public static final int BITMAP = 6;

        @TypeEnum
        public static int fromString(@Nullable String type) {
            // Only rect, string and bitmap are recognised, ignoring case; page, timer, group and
            // any other text return INVALID.
            if (type == null) return INVALID;
            else if (type.equalsIgnoreCase("rect")) return RECT;
            else if (type.equalsIgnoreCase("string")) return STRING;
            else if (type.equalsIgnoreCase("bitmap")) return BITMAP;
            else return INVALID;
        }

    }

    // Populated
    private DisplayFrame mFrame;

    private boolean mHidden;

    private int mCfgIndex;

    // Hydrated
    private DisplayElementGroup mParentGroup = null;

    private DisplayPage mParentPage = null;

    @NonNull
    private Map<String, String> mCustom = new HashMap<>();

    /**
     * Null means no canEdit value was read, so isEditable falls back to the parents.
     */
    private Boolean mIsEditable = null;

    public int getCfgIndex() {
        return mCfgIndex;
    }

    /**
     * Writes the element type, binary key, hidden flag and frame bytes.
     */
    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        // Each ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the type, key, flag
        // and each frame value take one byte apiece; a frame value of 300 is written as 44. mFrame
        // must already be set, or the loop throws NullPointerException.
        ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
        int type = getDisplayElementType();
        binaryData.write(type);
        binaryData.write(getBinaryKey());
        binaryData.write(mHidden ? 1 : 0);
        for (Integer i : mFrame.asList()) {
            binaryData.write((byte) i.intValue());
        }
        return binaryData.toByteArray();
    }

    public boolean contains(int x, int y) {
        return getDisplayFrame().contains(x, y);
    }

    public DisplayFrame getDisplayFrame() {
        return mFrame;
    }

    public List<Integer> getFrame() {
        return mFrame.asList();
    }

    public DisplayElementGroup getParentGroup() {
        return mParentGroup;
    }

    public DisplayPage getParentPage() {
        return mParentPage;
    }

    public abstract String getType();

    /**
     * @return the path to this element. For example, battery or value.battery.
     */
    @NonNull
    public String getUpdateKey() {
        // Only the immediate group's own key is prefixed, not its update key, so the path has at
        // most two parts.
        if (mParentGroup != null) {
            return mParentGroup.getKey() + "." + getKey();
        } else {
            return getKey();
        }
    }

    public boolean isVisible() {
        return !mHidden;
    }

    public boolean isHidden() {
        return mHidden;
    }

    @Override
    public void populateFromJson(@NonNull JSONObject json) {
        super.populateFromJson(json);
        // Frame
        JSONArray jframe = json.optJSONArray("frame");
        // A missing "frame" leaves any earlier frame in place rather than clearing it.
        if (jframe != null) {
            mFrame = DisplayFrame.fromJson(jframe);
        }
        mHidden = JsonHelper.bool(json, "hidden", false);
        // canEdit is only stored when present, so an absent key keeps mIsEditable null and
        // editability is inherited.
        if (json.has("canEdit")) {
            mIsEditable = JsonHelper.bool(json, "canEdit", true);
        }
        // The current map is passed as the fallback argument, so the element's map is the fallback
        // when "custom" is absent.
        mCustom = DisplayJsonUtil.optMap(json, "custom", mCustom);
    }

    public void setFrame(@NonNull List<Integer> newFrame) {
        mFrame = new DisplayFrame(newFrame);
    }

    public DisplayElement setVisible(boolean visible) {
        mHidden = !visible;
        return this;
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    @Nullable
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();
            if (mFrame != null) {
                json.put("frame", mFrame.toJson());
            }
            json.put("hidden", mHidden);
            // Written only when explicitly set, so an inherited editability is not fixed into the
            // saved JSON.
            if (mIsEditable != null) {
                json.put("canEdit", mIsEditable);
            }
            json.put("type", getType());
            json.put("custom", DisplayJsonUtil.mapToJson(mCustom));
            return json;
        } catch (JSONException e) {
            L.e("fromJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public ByteArrayOutputStream updateDataForProperty(@DisplayUpdateType.DisplayUpdateTypeEnum int property) throws Exception {
        // The update message is the binary key, the property code, then the value bytes. Code 1
        // sends the frame at one byte per value, code 9 sends the hidden flag as 0 or 1, and every
        // other code returns null.
        switch (property) {
            case 1: { // frame
                L.i("updateDataForProperty", property);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bos.write(getBinaryKey());
                bos.write(property);
                for (Integer i : mFrame.asList()) {
                    bos.write((byte) i.intValue());
                }
                return bos;
            }
            case 9: { // hidden
                L.i("updateDataForProperty", property);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bos.write(getBinaryKey());
                bos.write(property);
                bos.write(mHidden ? 1 : 0);
                return bos;
            }
            default:
                return null;
        }
    }

    @DisplayElement.Type.TypeEnum
    protected abstract int getDisplayElementType();

    /**
     * Links the element to its place in a parsed layout; until this runs, isEditable and
     * getUpdateKey see no parents and getCfgIndex returns 0.
     */
    protected void hydrate(int cfgIndex, DisplayPage parentPage,
                           DisplayElementGroup parentGroup) {
        mCfgIndex = cfgIndex;
        mParentPage = parentPage;
        mParentGroup = parentGroup;
    }

    /**
     * Converts JSON to a DisplayElement.
     */
    @Nullable
    public static DisplayElement fromJson(@NonNull JSONObject json) {
        try {
            // getString throws when "type" is absent, and the catch turns that into a null result.
            // An unknown type is logged and also returns null without populating anything. The
            // "group" case builds a DisplayElementGroup, whose populateFromJson calls back here
            // for each child.
            final String type = json.getString("type");
            DisplayElement displayElement = null;
            switch (type) {
                case "rect":
                    displayElement = new DisplayElementRect();
                    break;
                case "string":
                    displayElement = new DisplayElementString();
                    break;
                case "bitmap":
                    displayElement = new DisplayElementBitmap();
                    break;
                case "group":
                    displayElement = new DisplayElementGroup();
                    break;
                default:
                    L.e("fromJson unexpected class", type);
                    break;
            }
            if (displayElement != null) {
                displayElement.populateFromJson(json);
            }
            return displayElement;
        } catch (JSONException e) {
            L.e("fromJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public String getCustom(String key) {
        return mCustom.get(key);
    }

    public boolean isEditable() {
        // Lookup order is the element's own canEdit, then its group, then its page, else true. For
        // example, an element without canEdit inside a group with canEdit false is not editable
        // even when its page allows editing.
        if (mIsEditable != null) return mIsEditable;
        if (mParentGroup != null) return mParentGroup.isEditable();
        if (mParentPage != null) return mParentPage.isEditable();
        return true;
    }

}
