package com.ralrevio.crux.display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnCategory;
import com.ralrevio.crux.track.CruxDefnType;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A display page of a given {@link CruxDisplayPageType}, holding an ordered list of
 * CruxDefnTypes (the data fields shown on the page).
 */
public final class CruxDisplayPage {

	@NonNull
	private final static Logger L = new Logger("CruxDisplayPage");

	@NonNull
	private final CruxDisplayPageType mCruxDisplayPageType;

	private final int mId;

	private boolean mEnabled = true;

	@NonNull
	private final Array<CruxDefnType> mCruxDefnTypes = new Array<>();

	private final int mDefaultZoomLevel;

	@NonNull
	private String mTitle = "";

	/**
	 * A new page starts enabled, with an empty title and no fields.
	 */
	public CruxDisplayPage(@NonNull CruxDisplayPageType pageType, int id, int defaultZoomLevel) {
		mId = id;
		mCruxDisplayPageType = pageType;
		mDefaultZoomLevel = defaultZoomLevel;
	}

	/**
	 * Add a CruxDefnType to this CruxDisplayPage
	 *
	 * @param defn    the CruxDefn
	 * @param atIndex the index to add the CruxDefn at
	 * @return true if the CruxDefn was added
	 */
	public boolean addDefn(@NonNull CruxDefnType defn, int atIndex) {
		// Duplicates are refused, so adding keeps each CruxDefnType on the page at most once.
		if (mCruxDefnTypes.contains(defn)) {
			L.w("addDefn", defn, "already exists");
			return false;
		}

		// An index past the end appends; with 3 fields, atIndex 7 becomes 3.
		int index = Math.min(atIndex, mCruxDefnTypes.size());
		L.i("addDefn", defn, "to index", index);
		mCruxDefnTypes.add(index, defn);
		return true;
	}

	/**
	 * Add a CruxDefnType to this CruxDisplayPage
	 *
	 * @param defn the CruxDefn
	 * @return true if the CruxDefn was added
	 */
	public boolean addDefn(@NonNull CruxDefnType defn) {
		if (mCruxDefnTypes.contains(defn)) {
			L.w("addDefn", defn, "already exists");
			return false;
		}

		mCruxDefnTypes.add(defn);
		L.i("addDefn", defn, "size=", mCruxDefnTypes.size());
		return true;
	}

	/**
	 * @param defnCategory the category to check for
	 * @return true if the page contains a defn in the category
	 */
	public boolean contains(@NonNull CruxDefnCategory defnCategory) {
		for (CruxDefnType defn : mCruxDefnTypes) {
			if (defnCategory.contains(defn)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @param defn the {@link CruxDefnType} to check
	 * @return true if this page contains it
	 */
	public boolean containsDefn(@NonNull CruxDefnType defn) {
		return mCruxDefnTypes.contains(defn);
	}

	/**
	 * Byte layout for format 0: format byte, id (2 bytes), type (1), zoom level (1), enabled,
	 * title with its length, 2 reserved bytes, field count (1), then 2 bytes per field code.
	 * decode reads in this same order and throws for any format other than 0.
	 */
	public void encode(@NonNull Encoder e) {
		int format = 0;
		e.uint8(format);

		// 2 bytes - the ID
		{
			e.uint16(mId);
		}

		// Content
		{
			e.uint8(mCruxDisplayPageType.getCode());
			e.uint8(mDefaultZoomLevel);
			e.bool(mEnabled);
			e.stringWithLen(mTitle);

			// Reserved, 2 bytes
			@SuppressWarnings("UnnecessaryLocalVariable")
			int reserved = 0xFFFF;
			e.uint16(reserved);
		}

		// List fields
		{
			// The count occupies a single byte.
			e.uint8(mCruxDefnTypes.size());

			for (CruxDefnType defn : mCruxDefnTypes) {
				e.uint16(defn.getCode());
			}
		}
	}

	/**
	 * @return the fields
	 */
	@NonNull
	public Array<CruxDefnType> getCruxDefnTypes() {
		return new Array<>(mCruxDefnTypes);
	}

	/**
	 * @return the fields
	 */
	@NonNull
	public Array<CruxDefn> getCruxDefns() {
		Array<CruxDefn> cruxDefns = new Array<>();
		for (CruxDefnType defn : mCruxDefnTypes) {
			cruxDefns.add(defn.getStdDefn());
		}
		return cruxDefns;
	}

	/**
	 * @return the page type
	 */
	@NonNull
	public CruxDisplayPageType getCruxDisplayPageType() {
		return mCruxDisplayPageType;
	}

	/**
	 * @return the default zoom level
	 */
	public int getDefaultZoomLevel() {
		return mDefaultZoomLevel;
	}

	/**
	 * @param index the index of the defn to return
	 * @return the CruxDefn or null
	 */
	@Nullable
	public CruxDefnType getDefn(int index) {
		return mCruxDefnTypes.get(index);
	}

	/**
	 * @return how many defns this page has
	 */
	public int getDefnCount() {
		return mCruxDefnTypes.size();
	}

	/**
	 * @param deviceType the type of device being used
	 * @return how many defns should be displayed (based on the page type)
	 */
	public int getDefnCountToDisplay(@NonNull CruxBoltType deviceType) {
		// Fields beyond the page type's limit are kept but not shown; 12 fields on a WORKOUT page
		// on a Bolt gives min(12, 9) = 9, and a GRAPH page always gives 0.
		return Math.min(mCruxDefnTypes.size(), getPageType().getMaxFields(deviceType));
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return mId;
	}

	@NonNull
	public final CruxDisplayPageType getPageType() {
		return mCruxDisplayPageType;
	}

	/**
	 * @return the title
	 */
	@NonNull
	public String getTitle() {
		return mTitle;
	}

	public void clearDefns() {
		mCruxDefnTypes.clear();
	}

	public void setTitle(@NonNull String title) {
		mTitle = title;
	}

	/**
	 * @param defn the CruxDefn
	 * @return the index of the CruxDefn or -1
	 */
	public int indexOfDefn(@NonNull CruxDefnType defn) {
		return mCruxDefnTypes.indexOf(defn);
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean enabled) {
		L.i("setEnabled", enabled);
		mEnabled = enabled;
	}

	/**
	 * Remove all instances of the specified category from this page.
	 *
	 * @return the number of Defns removed
	 */
	public int removeAll(CruxDefnCategory catToRemove) {
		L.i("removeAll", catToRemove);

		int removed = 0;

		// Removal goes through the iterator so the walk carries on over the remaining entries.
		for (Iterator<CruxDefnType> it = mCruxDefnTypes.iterator(); it.hasNext(); ) {
			CruxDefnType defn = it.next();

			//noinspection ConstantConditions
			assert (defn != null);

			CruxDefnCategory cat = CruxDefnCategory.fromDefn(defn);
			L.v("removeAll checking", defn, cat);

			// Categories are compared by identity.
			if (cat == catToRemove) {
				L.i("removeAll removing", defn);
				it.remove();
				removed++;
			}
		}

		return removed;
	}

	/**
	 * Remove index from this CruxDisplayPage
	 *
	 * @return the CruxDefn removed (or null)
	 */
	@Nullable
	public CruxDefnType removeDefn(int index) {
		CruxDefnType defn = mCruxDefnTypes.remove(index);

		L.i("removeDefn", defn, "from index", index);
		return defn;
	}

	/**
	 * Remove the CruxDefn
	 *
	 * @return the true if removed
	 */
	public boolean removeDefn(@NonNull CruxDefnType defn) {
		boolean ok = mCruxDefnTypes.remove(defn);

		L.i("removeDefn", defn, ok ? "OK" : "NOT FOUND");
		return ok;
	}

	/**
	 * Replace index with CruxDefn in this CruxDisplayPage
	 */
	public void replaceDefn(@NonNull CruxDefnType newCruxDefnType, int index) {
		// Removing and then inserting at the same index puts the new field in the old one's
		// position.
		CruxDefnType cruxDefnType = mCruxDefnTypes.remove(index);
		mCruxDefnTypes.add(index, newCruxDefnType);
		L.i("replaceDefn", cruxDefnType, "with", newCruxDefnType, "at index", index);
	}

	/**
	 * These keys must match the ones fromJson reads.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("type", mCruxDisplayPageType.getCode());
		json.put("id", mId);
		json.put("zoomLevel", mDefaultZoomLevel);
		json.put("enabled", mEnabled);
		json.put("title", mTitle);

		JSONArray jdefns = new JSONArray();
		for (CruxDefnType defn : mCruxDefnTypes) {
			jdefns.put(defn.getCode());
		}
		json.put("defns", jdefns);

		return json;
	}

	@Override
	public String toString() {
		return "CruxDisplayPage [" + mCruxDisplayPageType + " " + mId + " enabled=" + mEnabled + " defns=" + mCruxDefnTypes.size() + "]";
	}

	@Nullable
	public static CruxDisplayPage decode(@NonNull Decoder d) throws Exception {
		int format = d.uint8();

		if (format == 0) {

			// 2 bytes - the ID
			int id = d.uint16();

			// Content
			final int typeCode;
			final int zoomLevel;
			final boolean enabled;
			final String title;

			{
				typeCode = d.uint8();
				zoomLevel = d.uint8();
				enabled = d.bool();
				title = d.stringWithLen();

				// Reserved, 2 bytes
				d.uint16();
			}

			// List fields
			final Array<CruxDefnType> defns = new Array<>();

			{
				int listSize = d.uint8();

				for (int i = 0; i < listSize; ++i) {

					int defnCode = d.uint16();

					// Unknown field codes are logged and dropped, so the page decodes with fewer
					// fields; fromJson fails on them instead.
					CruxDefnType defn = CruxDefnType.fromCode(defnCode);
					if (defn != null) {
						defns.add(defn);
					} else {
						L.e("decode unexpected defnCode " + defnCode);
					}
				}
			}

			CruxDisplayPageType type = CruxDisplayPageType.fromCode(typeCode);
			if (type == null) {
				L.e("decode unexpected typeCode " + typeCode);
				return null;
			}

			// The whole record, field list included, has been read before the type check, so
			// returning null for an unknown type still leaves the decoder past this page.
			CruxDisplayPage page = new CruxDisplayPage(type, id, zoomLevel);
			page.mEnabled = enabled;
			page.mTitle = title;
			page.mCruxDefnTypes.addAll(defns);

			return page;

		} else {
			throw new Exception("Format not supported " + format);
		}
	}

	@NonNull
	public static CruxDisplayPage fromJson(@NonNull JSONObject json) throws JSONException {
		// Every key is required; org.json getters throw JSONException when a key is missing or has
		// the wrong type.
		int id = json.getInt("id");

		int typeCode = json.getInt("type");
		CruxDisplayPageType type = CruxDisplayPageType.fromCode(typeCode);
		if (type == null) {
			throw new JSONException("Unexpected typeCode " + typeCode);
		}

		int zoomLevel = json.getInt("zoomLevel");

		CruxDisplayPage page = new CruxDisplayPage(type, id, zoomLevel);

		page.mEnabled = json.getBoolean("enabled");

		String title = json.getString("title");
		page.mTitle = (title != null) ? title : "";

		JSONArray jdefns = json.getJSONArray("defns");
		if (jdefns != null) {
			for (int i = 0, ii = jdefns.length(); i < ii; ++i) {
				int defnCode = jdefns.getInt(i);
				CruxDefnType defn = CruxDefnType.fromCode(defnCode);
				if (defn != null) {
					page.mCruxDefnTypes.add(defn);
				} else {
					// One unknown field code fails the whole page, whereas decode skips it.
					throw new JSONException("Unexpected defnCode " + defnCode);
				}
			}
		}

		return page;
	}

}
