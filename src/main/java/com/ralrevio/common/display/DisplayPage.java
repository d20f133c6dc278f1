/*
 * Models one display page: its top-level elements, some of them groups, plus button settings,
 * custom string pairs, flags and sound references. populateFromJson and toJson move the page to
 * and from JSON, and copy chains the two. binaryRepresentationForVersion flattens groups into
 * their members and writes a short header followed by each element's own bytes. The bitmap, sound
 * source and sound binary key live only in memory and are set through their setters.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

	@SuppressWarnings("hiding")
	private static final Logger L = new Logger("DisplayPage");

    /**
     * Held only in memory; neither the JSON nor the binary form includes it, so copy drops it.
     */
    private @Nullable Bitmap				mBitmap;
    private @NonNull  DisplayButtonCfg		mButtons		= new DisplayButtonCfg();
    private @NonNull  Map<String, String>	mCustom			= new HashMap<>();
    /**
     * Filled only by populateFromJson, which appends and never clears, so a second call on the
     * same page adds the elements again.
     */
    private @NonNull  final List<DisplayElement> mElements	= new ArrayList<>();

    private           int					mPageIndex		= 0;

    private @Nullable String				mComment;
    private           boolean				mHidden;
    /**
     * Sound source and sound binary key reach only the version 3 binary header; unlike mSoundKey,
     * they are not in the JSON.
     */
    private           int					mSoundBinaryKey;
    private @Nullable String				mSoundKey;
    private           int					soundSource;

	private boolean mIsEditable = true;

    public DisplayPage() {

	}

	// region public methods

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        // Header bytes go through ByteArrayOutputStream.write(int), which keeps only the low 8
        // bits; e.g. 300 flattened elements are written as 300 & 0xFF = 44.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        List<DisplayElement> all_elems = getAllElements();

        // page type marker
        baos.write(1);

        // write the key for the page
        baos.write(getBinaryKey());

        // write the visibility state of the page
        baos.write(mHidden ? 1 : 0);

        // write the length of the display page
        baos.write(all_elems.size());       // number of elements in this page

        // Versions below 3 omit the two sound bytes, so the header is 4 bytes instead of 6.
        if (version >= 3) {// Protocol v3
            baos.write(soundSource);
            baos.write(mSoundBinaryKey);
        }

        // Element records are appended back to back in flattened order, with no separator or
        // length added by the page itself.
        for (DisplayElement displayElement : all_elems) {
            DisplayElement element = displayElement;
            byte[] elementBinary = element.binaryRepresentationForVersion(version);
            baos.write(elementBinary);
        }

        return baos.toByteArray();
    }

	public DisplayPage copy() {
		// The round trip through JSON rebuilds the elements, but the bitmap, binary key, source
		// and sound binary values are not in the JSON, so the copy has defaults for them.
		return fromJson(toJson());
	}

    @NonNull
    public List<DisplayElement> findElementsWithUpdateKey(String key) {
        List<DisplayElement> elementsWithKey = new ArrayList<>();

        for (DisplayElement element : getAllElements())
            if (key.equals(element.getUpdateKey()))
                elementsWithKey.add(element);

        return elementsWithKey;
    }


	/**
	 *	Get a list of all display elements on this page.<br>
	 *	This means all the ungrouped elements, plus all the elements that are in
	 *	a group.
	 *	@return ArrayList<DisplayElement>
	 */
	@NonNull
	public List<DisplayElement> getAllElements() {
		// Each group entry is replaced in place by its members, so the groups themselves are
		// absent and the order follows the top-level list.
		List<DisplayElement> allElements = new ArrayList<>();
		for (DisplayElement element : mElements) {

            if (element instanceof DisplayElementGroup)
                allElements.addAll(((DisplayElementGroup) element).getElements());
			else
				allElements.add(element);

        }
		return allElements;
	}

	@Nullable
	public Bitmap getBitmap() {
		return mBitmap;
	}

	@Nullable
	public DisplayButtonCfg getButtonCfg() {
		return mButtons;
	}

	@Nullable
	public String getComment() {
		return mComment;
	}

	@Nullable
	public String getCustom(String key) {
		return mCustom.get(key);
	}

	/**
	 *	Get a copy of the top-level elements on this page.
	 *	@return ArrayList<DisplayElement>
	 */
	public List<DisplayElement> getElements() {
        // The list is new but its elements are shared, so changing an element changes the page.
        return new ArrayList<>(mElements);
	}

    /**
     * @deprecated Use {@link #findElementsWithUpdateKey(String)}
     */
    @Deprecated
	public List<DisplayElement> getElementsForKey(String key) {
        return findElementsWithUpdateKey(key);
	}

	/**
	 *	Get the current groups on this page.
	 *	@return ArrayList<DisplayElementGroup>
	 */
	@NonNull
	public List<DisplayElementGroup> getGroups() {
        List<DisplayElementGroup> groups = new ArrayList<>();

        for (DisplayElement element : mElements)
            if (element instanceof DisplayElementGroup)
                groups.add((DisplayElementGroup)element);

        return groups;
	}

	/**
	 *	The index of this page into the page list.<br>
	 *	This is the index used if sending/replacing this page on a supported head unit.
	 */
    public int getPageIndex() {
        return mPageIndex;
    }

	/**
	 * @see DisplaySound#populateFromJson(JSONObject json)
	 */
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
			// Missing fields fall back to defaults; comment and soundKey become empty strings, not
			// null.
			mButtons	= DisplayJsonUtil.parseButtonCfg(json);
			mCustom		= DisplayJsonUtil.optMap(json, "custom", mCustom);

			mHidden     = JsonHelper.bool(json, "hidden", false);
			mComment	= json.optString("comment", "");

            mPageIndex  = json.optInt("pageIndex", 0);
            mSoundKey	= json.optString("soundKey", "");

			mIsEditable = JsonHelper.bool(json, "canEdit", true);

			// An element that DisplayElement.fromJson cannot build is logged by index and skipped.
			// A JSONException instead stops the loop, keeping the fields and elements read so far.
			if (json.has("elements")) {
                JSONArray jarr_elements = json.getJSONArray("elements");
                int length = jarr_elements.length();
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
	public DisplayPage setComment(String mComment) {
		this.mComment = mComment;
		return this;
	}

	@NonNull
	public DisplayPage setCustom(String key, String value) {
		// A null value removes the key rather than storing null.
		if (value != null) {
			mCustom.put(key, value);
		} else {
			mCustom.remove(key);
		}
		return this;
	}

	@NonNull
	public DisplayPage setHidden(boolean hidden) {
		this.mHidden = hidden;
		return this;
	}

	@NonNull
	public DisplayPage setSoundBinaryKey(int soundBinaryKey) {
		this.mSoundBinaryKey = soundBinaryKey;
		return this;
	}

	@NonNull
	public DisplayPage setSoundSource(int soundSource) {
		this.soundSource = soundSource;
		return this;
	}



	/**
	 *	Force convert into a JSON object.
	 */
	@Override
	@Nullable
	public JSONObject toJson() {
		try {
			JSONObject json = super.toJson();

			json.put("buttons", mButtons.toJson());
			json.put("custom", DisplayJsonUtil.mapToJson(mCustom));

			JSONArray jarr_elements = new JSONArray();
            for (DisplayElement element : mElements)
                jarr_elements.put(element.toJson());
			json.put("elements", jarr_elements);

			json.put("hidden", mHidden);
			// JSONObject.put with a null value removes the name, so a null comment or sound key is
			// simply absent and reads back as an empty string.
			json.put("comment", mComment);
			json.put("pageIndex", mPageIndex);
			json.put("soundKey", mSoundKey);
			json.put("canEdit", mIsEditable);

			return json;
		} catch (JSONException e) {
			L.e("toJson " + e.getMessage());
			e.printStackTrace();
		}
		// Callers get null when any put fails.
		return null;
	}

	// endregion

	/**
	 *	Set the page index of this page.
	 *	@param newPageIndex
	 */
	@NonNull
	DisplayPage hydrate(int newPageIndex) {
		// Package-private; only the index changes, and the same page is returned for chaining.
		this.mPageIndex = newPageIndex;
		return this;
	}

    @NonNull
	public static DisplayPage fromJson(@NonNull JSONObject json) {
        DisplayPage newPage = new DisplayPage();

        // set all the data from the JSON
        newPage.populateFromJson(json);

        return newPage;
    }

    @Nullable
	public static DisplayPage fromJson(@NonNull String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			return fromJson(json);
		} catch (JSONException e) {
			L.e("fromJson (string) " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString() {
		return "DisplayPage [pageIndex=" + mPageIndex + "]";
	}
}
