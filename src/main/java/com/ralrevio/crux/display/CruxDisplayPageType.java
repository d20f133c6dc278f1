/*
 * Maps each display page type to a numeric code and answers per-type questions: whether a page may
 * be deleted, disabled or edited, and how many fields it can show on a given device.
 * CruxDisplayPage writes getCode() when it encodes or exports a page, and fromCode turns that code
 * back into a constant when it decodes or imports one. The static block fills the code lookup
 * once, when the class loads. Each switch ends in a default that logs through Logger.assert_ and
 * returns false or 0, so a constant left out of a switch gets the most restrictive answer.
 */
package com.ralrevio.crux.display;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;

public enum CruxDisplayPageType {

	@SuppressWarnings("WeakerAccess")
	WORKOUT(0),
	LAP(1),
	CLIMB(2),
	MAP(3),
	KICKR(4),
	/**
	 * Codes do not follow declaration order, and no constant uses code 7, so a stored 7 cannot be
	 * turned back into a type.
	 */
	PLANNED_WORKOUT(15),

	ZOOM(5),
	GRAPH(6),
	SEGMENT(8),

	// bolt mini
	MINI_WORKOUT(9),
	MINI_LAP(10),
	MINI_CADENCE(11),
	MINI_HEARTRATE(12),
	MINI_CALORIES(13),
	MINI_CUSTOM(14),

	// rnnr
	RNNR_WORKOUT(16),
	RNNR_CADENCE(17),
	RNNR_LAP(18),
	RNNR_CLIMB(19),
	RNNR_HEARTRATE(20),
	RNNR_POWER(21),
	RNNR_CUSTOM(22);

	@NonNull
	public static final CruxDisplayPageType[] VALUES = values();

	@NonNull
	@SuppressWarnings("UseSparseArrays")
	private static SparseArray<CruxDisplayPageType> CODE_LOOKUP = new SparseArray<>();

	static {
		// Static initializers run in textual order, so VALUES and CODE_LOOKUP already exist here.
		// A repeated code throws AssertionError, which makes class initialization fail instead of
		// letting one code silently map to two types.
		for (CruxDisplayPageType val : VALUES) {
			if (CODE_LOOKUP.indexOfKey(val.code) >= 0) {
				throw new AssertionError("Non unique code");
			} else {
				CODE_LOOKUP.put(val.code, val);
			}
		}
	}

	private final int code;

	CruxDisplayPageType(int code) {
		this.code = code;
	}

	/**
	 * @return true if the page may be deleted.
	 */
	public boolean canDelete() {
		// Only ZOOM, MINI_CUSTOM and RNNR_CUSTOM return true. Every fixed page type is kept.
		switch (this) {
		case WORKOUT:
		case LAP:
		case CLIMB:
		case MAP:
		case KICKR:
		case GRAPH:
		case SEGMENT:
		case PLANNED_WORKOUT:
		case MINI_WORKOUT:
		case MINI_LAP:
		case MINI_CADENCE:
		case MINI_HEARTRATE:
		case MINI_CALORIES:
		case RNNR_WORKOUT:
		case RNNR_CADENCE:
		case RNNR_LAP:
		case RNNR_CLIMB:
		case RNNR_HEARTRATE:
		case RNNR_POWER:
			return false;

		case ZOOM:
		case MINI_CUSTOM:
		case RNNR_CUSTOM:
			return true;

		default:
			Logger.assert_(this);
			return false;
		}
	}

	/**
	 * @return true if the page may be disabled. Eg, if you want to hide this page.
	 */
	public boolean canDisable() {
		switch (this) {
		case CLIMB:
		case GRAPH:
		case LAP:
		case MAP:
		case WORKOUT:
		case MINI_LAP:
		case MINI_CADENCE:
		case MINI_WORKOUT:
		case MINI_HEARTRATE:
		case MINI_CALORIES:
		case RNNR_WORKOUT:
		case RNNR_CADENCE:
		case RNNR_LAP:
		case RNNR_CLIMB:
		case RNNR_HEARTRATE:
		case RNNR_POWER:
		case ZOOM:
		case MINI_CUSTOM:
		case RNNR_CUSTOM:
			return true;

		case KICKR:
		case SEGMENT:
		case PLANNED_WORKOUT:
			return false;

		default:
			Logger.assert_(this);
			return false;
		}
	}

	/**
	 * @return true if the page may be edited.
	 */
	public boolean canEdit() {
		switch (this) {
		case WORKOUT:
		case LAP:
		case CLIMB:
		case MAP:
		case KICKR:
		case GRAPH:
		case PLANNED_WORKOUT:
		case RNNR_WORKOUT:
		case RNNR_CADENCE:
		case RNNR_LAP:
		case RNNR_CLIMB:
		case RNNR_HEARTRATE:
		case RNNR_POWER:
		case ZOOM:
		case MINI_CUSTOM:
		case RNNR_CUSTOM:
			return true;

		case SEGMENT:
		case MINI_WORKOUT:
		case MINI_LAP:
		case MINI_CADENCE:
		case MINI_HEARTRATE:
		case MINI_CALORIES:
			return false;

		default:
			Logger.assert_(this);
			return false;
		}
	}

	/**
	 * @return the unique code for this {@link CruxDisplayPageType}
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @param deviceType The type of Bolt in use
	 * @return the max number of fields able to be displayed on this page type
	 */
	public int getMaxFields(@NonNull CruxBoltType deviceType) {
		// For example, WORKOUT gives 9 when isBolt() is true and 11 otherwise.
		// CruxDisplayPage.getDefnCountToDisplay takes the minimum of this and the page's field
		// count, so a 12-field WORKOUT page shows 9 or 11 fields. GRAPH returns 0, so none of its
		// fields are counted for display.
		switch (this) {
		case WORKOUT:
		case LAP:
		case ZOOM:
			if (deviceType.isBolt()) {
				return 9;
			} else {
				return 11;
			}

		case CLIMB:
			return 7;

		case MAP:
			if (deviceType.isBolt()) {
				return 4;
			} else {
				return 6;
			}

		case KICKR:
			return 4;

		case GRAPH:
			return 0;

		case SEGMENT:
			return 7;

		case PLANNED_WORKOUT:
			return 8;

		case MINI_WORKOUT:
		case MINI_LAP:
		case MINI_CADENCE:
		case MINI_HEARTRATE:
		case MINI_CALORIES:
			return 3;

		case RNNR_WORKOUT:
		case RNNR_CADENCE:
		case RNNR_LAP:
			return 5;
		case RNNR_CLIMB:
			return 2;

		case RNNR_HEARTRATE:
			return 2;

		case RNNR_POWER:
			return 5;

		case MINI_CUSTOM:
			return 3;
		case RNNR_CUSTOM:
			return 5;

		default:
			Logger.assert_(this);
			return 0;
		}
	}

	public boolean isClimb() {
		return (this == CLIMB);
	}

	public boolean isKickr() {
		return (this == KICKR);
	}

	public boolean isLap() {
		return (this == LAP);
	}

	public boolean isMap() {
		return (this == MAP);
	}
	
	public boolean isPlannedWorkout() {
		return (this == PLANNED_WORKOUT);
	}

	public boolean isSegment() {
		return (this == SEGMENT);
	}

	public boolean isWorkout() {
		return (this == WORKOUT);
	}

	@Nullable
	public static CruxDisplayPageType fromCode(int code) {
		// SparseArray.get returns null for an unregistered key such as 7. CruxDisplayPage.decode
		// then returns null, while fromJson throws.
		return CODE_LOOKUP.get(code);
	}

}
