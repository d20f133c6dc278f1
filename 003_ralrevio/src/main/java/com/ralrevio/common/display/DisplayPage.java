/*
 * Holds one display page: its buttons, custom string pairs, flags, sound references and a list of
 * elements that may include groups. JSON is the round-trip form, read by fromJson and
 * populateFromJson and written by toJson. copy goes through JSON, so the fields toJson skips are
 * lost on copy: the bitmap, sound binary key, sound source, and the inherited binary key and
 * source. binaryRepresentationForVersion writes a short header, then each element with groups
 * flattened, so the header count matches the elements that follow.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayPage extends DisplayObject {

    private static final Logger L = new Logger("DisplayPage");

    private Bitmap mBitmap;

    private DisplayButtonCfg mButtons = new DisplayButtonCfg();

    @NonNull
    private Map<String, String> mCustom = new HashMap<>();

    /**
     * Top-level elements in JSON order; groups stay nested here and are flattened only by
     * getAllElements.
     */
    @NonNull
    private final List<DisplayElement> mElements = new ArrayList<>();

    private boolean mHidden;
    private String mComment;
    private int mPageIndex = 0;
    private String mSoundKey;
    private int mSoundBinaryKey;
    private boolean mIsEditable = true;


    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {

        ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
        List<DisplayElement> allElements = getAllElements();

        // Each write(int) keeps only the low 8 bits, so the binary key, element count and sound
        // fields must each fit in one byte.
        binaryData.write(1);

        binaryData.write(getBinaryKey());

        binaryData.write(mHidden ? 0x01 : 0x00);

        // Counts the flattened list that is written below, so a group adds its children instead of
        // itself.
        binaryData.write(allElements.size());

        // Sound source and sound binary key are present only from version 3 on; older versions get
        // a header without them.
        if (version >= 3) {
            binaryData.write(soundSource);
            binaryData.write(mSoundBinaryKey);
        }

        for (DisplayElement element : allElements) {
            byte[] elementBinary = element.binaryRepresentationForVersion(version);
            binaryData.write(elementBinary);
        }
        return binaryData.toByteArray();
    }

    public DisplayPage copy() {
        return DisplayPage.fromJson(this.toJson());
    }

    @NonNull
    public List<DisplayElement> findElementsWithUpdateKey(String updateKey) {
        List<DisplayElement> elementsWithKey = new ArrayList<>();
        for (DisplayElement element : getAllElements()) {
            if (updateKey.equals(element.getUpdateKey()))
                elementsWithKey.add(element);
        }
        return elementsWithKey;
    }

    @NonNull
    public List<DisplayElement> getAllElements() {
        List<DisplayElement> allElements = new ArrayList<>();
        for (DisplayElement element : mElements) {
            if (element instanceof DisplayElementGroup) {
                // Flatten group children
                allElements.addAll(((DisplayElementGroup) element).getElements());
            } else {
                // Add standalone element.
                allElements.add(element);
            }
        }
        return allElements;
    }

    /**
     * Return copy of elements in this page.
     */
    public List<DisplayElement> getElements() {
        return new ArrayList<DisplayElement>(mElements);
    }

    /**
     * @deprecated {@link #findElementsWithUpdateKey(String)}
     */
    @Deprecated
    public List<DisplayElement> getElementsForKey(String updateKey) {
        return findElementsWithUpdateKey(updateKey);
    }

    @NonNull
    public List<DisplayElementGroup> getGroups() {
        List<DisplayElementGroup> groups = new ArrayList<>();
        for (DisplayElement element : mElements) {
            if (element instanceof DisplayElementGroup) {
                groups.add((DisplayElementGroup) element);
            }
        }
        return groups;
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    @Nullable
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Nullable
    public String getComment() {
        return mComment;
    }

    @Nullable
    public DisplayButtonCfg getButtonCfg() {
        return mButtons;
    }

    @Nullable
    public String getCustom(String key) {
        return mCustom.get(key);
    }

    @Nullable
    public String getSoundKey() {
        return mSoundKey;
    }

    public boolean isEditable() {
        return mIsEditable;
    }

    public boolean isHidden() {
        return mHidden;
    }

    @Override
    public void populateFromJson(@NonNull JSONObject json) {
        super.populateFromJson(json);
        try {
            mButtons = DisplayJsonHelper.buttons(json);
            mCustom = DisplayJsonHelper.queryMap(json, "custom", mCustom);
            mHidden = JsonHelper.bool(json, "hidden", false);
            mComment = json.optString("comment", "");
            mPageIndex = json.optInt("pageIndex", 0);
            mSoundKey = json.optString("soundKey", "");
            mIsEditable = JsonHelper.bool(json, "canEdit", true);
            if (json.has("elements")) {
                JSONArray jarr_elements = json.getJSONArray("elements");
                final int length = jarr_elements.length();
                for (int i = 0; i < length; i++) {
                    JSONObject json_element = jarr_elements.getJSONObject(i);
                    DisplayElement element = DisplayElement.fromJson(json_element);
                    if (element != null) {
                        mElements.add(element);
                    } else {
                        L.e("populateFromJson failed to parse element index", i);
                    }
                }
            }
        } catch (JSONException e) {
            L.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    @NonNull
    public DisplayPage setBitmap(@Nullable Bitmap bitmap) {
        mBitmap = bitmap;
        return this;
    }

    @NonNull
    public DisplayPage setComment(String comment) {
        mComment = comment;
        return this;
    }

    @NonNull
    public DisplayPage setCustom(String key, String value) {
        // A null value deletes the entry instead of storing null, so getCustom returns null only
        // for absent keys.
        if (value != null) {
            mCustom.put(key, value);
        } else {
            mCustom.remove(key);
        }
        return this;
    }

    @NonNull
    public DisplayPage setHidden(boolean hidden) {
        mHidden = hidden;
        return this;
    }

    @NonNull
    public DisplayPage setSoundBinaryKey(int soundBinaryKey) {
        mSoundBinaryKey = soundBinaryKey;
        return this;
    }

    /**
     * Used only by the version 3 binary header and never written to JSON.
     */
    private int soundSource;

    @NonNull
    public DisplayPage setSoundSource(int soundSource) {
        this.soundSource = soundSource;
        return this;
    }

    @Override
    @Nullable
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();
            json.put("buttons", mButtons.toJson());
            json.put("custom", DisplayJsonHelper.mapToJson(mCustom));
            JSONArray jarr_elements = new JSONArray();
            for (DisplayElement element : mElements) {
                jarr_elements.put(element.toJson());
            }
            json.put("elements", jarr_elements);
            json.put("hidden", mHidden);
            json.put("comment", mComment);
            json.put("pageIndex", mPageIndex);
            json.put("soundKey", mSoundKey);
            json.put("canEdit", mIsEditable);
            return json;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Package-private setter for the page index that returns the page for chaining.
     */
    DisplayPage hydrate(int pageIndex) {
        mPageIndex = pageIndex;
        return this;
    }

    public static DisplayPage fromJson(@NonNull JSONObject json) {
        DisplayPage page = new DisplayPage();
        page.populateFromJson(json);
        return page;
    }

    /**
     * Returns null when the text is not a JSON object; failures inside the object are handled by
     * populateFromJson.
     */
    @Nullable
    public static DisplayPage fromJson(@NonNull String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            return fromJson(json);
        } catch (JSONException e) {
            L.e("fromJson (string) " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayPage [pageIndex=" + mPageIndex + "]";
    }

}
