/*
 * Provides a typed key-value preference store whose data lives in a native object reached through
 * JNI, with each public method passing the native handle mCppObj and an int key to a matching
 * native method. Nullable getters first call the matching has* check and then read with a zero or
 * false default, so a missing key gives null rather than a default. Time instants, time periods
 * and uint16 lists are turned into int32 or byte-array entries on write and rebuilt on read. The
 * constructor creates the native object before any other call, and onDestroyCppObj releases it. A
 * dirty flag, readable and settable from Java, marks unsaved changes.
 */
package com.ralrevio.crux.utility;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Java wrapper of the C++ Prefs class.
 */
public class CruxPrefs extends CruxObject {
	
	/**
	 * Wraps an existing native prefs pointer: create_cpp_obj builds a native object from cObj, and
	 * the returned handle is registered through initCppObj so that later calls can use mCppObj.
	 */
	public CruxPrefs(long cObj) {
		super();
		initCppObj(create_cpp_obj(cObj));
	}

	@Nullable public Boolean getBool(int key) {
		// The presence check comes first because getBool(key, false) alone cannot tell a stored
		// false from a missing key.
		if (!hasBool(key)) return null;
		return getBool(key, false);
	}
	
	public boolean getBool(int key, boolean def) {
		return get_bool_def(mCppObj, key, def);
	}
	
	@Nullable public byte[] getBytes(int key) {
		byte[] rval = get_bytes(mCppObj, key);
		// A zero-length stored array is treated the same as a missing key, so both give null.
		if (rval != null && rval.length > 0) return rval;
		return null;
	}
	
	public float getFloat(int key, float def) {
		return get_float_def(mCppObj, key, def);
	}
	
	@Nullable public Float getFloat(int key) {
		// As with getBool, presence is checked first, so a stored 0 gives 0.0f and a missing key
		// gives null.
		if (!hasFloat(key)) return null;
		return getFloat(key, 0);
	}
	
	public int getInt16(int key, int def) {
		return get_int16_def(mCppObj, key, def);
	}
	
	@Nullable public Integer getInt16(int key) {
		if (!hasInt16(key)) return null;
		return getInt16(key, 0);
	}
	
	public int getInt32(int key, int def) {
		return get_int32_def(mCppObj, key, def);
	}
	
	@Nullable public Integer getInt32(int key) {
		if (!hasInt32(key)) return null;
		return getInt32(key, 0);
	}
	
	public int getInt8(int key, int def) {
		return get_int8_def(mCppObj, key, def);
	}
	
	@Nullable public Integer getInt8(int key) {
		if (!hasInt8(key)) return null;
		return getInt8(key, 0);
	}

	/**
	 * Gets a set (Java) of pref keys associated with values stored within this class.
	 * @return Empty Set if no keys are available.
	 */
	@NonNull
	public Set<Integer> getKeys() {
		// The native call may return null, which gives an empty set; duplicate keys in the array
		// collapse to one entry in the HashSet.
		int[] keysArray = get_keys(mCppObj);
		Set<Integer> keysSet = new HashSet<Integer>();
		if (keysArray != null) {
			for (int key : keysArray) {
				keysSet.add(key);
			}
		}
		return keysSet;
	}

	/**
	 * Returns the raw native handle so other native wrappers can reach this prefs object directly.
	 */
	public long getPtr() {
		return mCppObj;
	}
	
	@Nullable public String getStr(int key) {
		// Reading with an empty default means a stored empty string and a missing key both come
		// back as null.
		String rval = getStrDef(key, "");
		return TextUtils.isEmpty(rval) ? null : rval;
	}
	
	@NonNull public String getStrDef(int key, @NonNull String def) {
		return get_string_def(mCppObj, key, def);
	}
	
	@Nullable public TimeInstant getTimeInstant(int key) {
		// Time instants are written with putTimeInstant as int32 entries, so presence is checked
		// with hasInt32 and the seconds are read through the unsigned 32-bit accessor.
		if (!hasInt32(key))	return null;
		int secSinceRef = getUint32(key, 0);
		return TimeInstant.fromSecondsSinceRef(secSinceRef);
	}
	
	@Nullable public TimePeriod getTimePeriod(int key) {
		// Stored in the same way as time instants: presence is checked with hasInt32 and the
		// seconds are read as unsigned 32-bit.
		if (!hasInt32(key))	return null;
		int seconds = getUint32(key, 0);
		return TimePeriod.fromSeconds(seconds);
	}
	
	public int getUint16(int key, int def) {
		return get_uint16_def(mCppObj, key, def);
	}
	
	@Nullable public Integer getUint16(int key) {
		// Unsigned and signed 16-bit values share one presence check, hasInt16.
		if (!hasInt16(key))
			return null;
		
		return getUint16(key, 0);
	}

	/**
	 * Get a list of uint16s. NOTE: This is expected to be stored as one bytes array, so
	 * if the data was stored any other way, it will probably fail.
	 * @param key Key the data is stored under.
	 * @return null if key doesn't exist or is empty.
	 */
	@Nullable public Collection<Integer> getUint16List(int key) {
		byte[] bytes = getBytes(key);
		if (bytes == null) {
			return null;
		}

		// Each uint16 takes two bytes and integer division drops an odd trailing byte, so a 5-byte
		// array gives a count of 2 and only the first four bytes are decoded.
		int uint16Count = bytes.length / 2;
		Decoder decoder = new Decoder(bytes);
		return decoder.uint16_listNoLen(uint16Count);
	}

	@Nullable public Integer getUint32(int key) {
		if (!hasInt32(key))
			return null;
		
		return getUint32(key, 0);
	}
	
	public int getUint32(int key, int def) {
		return get_uint32_def(mCppObj, key, def);
	}
	
	public int getUint8(int key, int def) {
		return get_uint8_def(mCppObj, key, def);
	}
	
	@Nullable public Integer getUint8(int key) {
		// Like getUint16, this uses the signed presence check, here hasInt8.
		if (!hasInt8(key))
			return null;
		
		return getUint8(key, 0);
	}
	
	public int getUpdateTime(int key) {
		// Returns the native value for the key with no presence check of its own; callers can call
		// hasUpdateTime first.
		return get_update_time(mCppObj, key);
	}
	
	public boolean hasBool        (int key) {return has_bool(mCppObj, key);}
	
	public boolean hasFloat       (int key) {return has_float(mCppObj, key);}
	
	public boolean hasInt16       (int key) {return has_int16(mCppObj, key);}
	
	public boolean hasInt32       (int key) {return has_int32(mCppObj, key);}
	
	public boolean hasInt8        (int key) {return has_int8(mCppObj, key);}
	
	public boolean hasStr         (int key) {return has_string(mCppObj, key);}
	
	public boolean hasUpdateTime(int key) {
		return has_update_time(mCppObj, key);
	}

	
	/**
	 * @return Dirty means changes have occurred to the preferences and the file wasn't saved.
	 */
	public boolean isDirty() {
		return is_dirty(mCppObj);
	}
	
	/**
	 * Manually sets the dirty flag, e.g. to non-dirty after a save is complete.
	 * @param value True if dirty, false if not.
	 */
	public void setDirty(boolean value) {
		// Only the flag changes; nothing is saved by this call.
		set_dirty(mCppObj, value);
	}
	
	public boolean putBool    (int key, boolean value) {return put_bool(mCppObj, key, value);}
	public boolean putBytes   (int key, @NonNull byte[] bytes) {
		// The array length is passed along explicitly with the array to the native store.
		return put_bytes(mCppObj, key, bytes, bytes.length);
	}

	public boolean putFloat  (int key, float value) {return put_float(mCppObj, key, value);}
	
	public boolean putInt16   (int key, int value) {return put_int16(mCppObj, key, value);}
	
	public boolean putInt32   (int key, int value) {return put_int32(mCppObj, key, value);}
	
	public boolean putInt8    (int key, int value) {return put_int8(mCppObj, key, value);}
	
	public boolean putStr     (int key, @NonNull String value) {return put_string(mCppObj, key, value);}

	public void putTimeInstant(int key, @NonNull TimeInstant timeInstant) {
		// The cast to int drops any fractional part, so 12.9 seconds since the reference is stored
		// as 12, and the success result of putInt32 is discarded.
		putInt32(key, (int)timeInstant.asSecondsSinceRef());
	}
	
	public void putTimePeriod(int key, @NonNull TimePeriod timePeriod) {
		// Stored as whole seconds in an int32 entry, the same layout that getTimePeriod reads
		// back.
		putInt32(key, (int)timePeriod.asSeconds());		
	}

	public void putUint16List(int key, @NonNull Collection<Integer> uint16s) {
		// No length prefix is written, so getUint16List works out the count from the byte length:
		// three values stored as six bytes read back as three.
		byte[] bytes = new Encoder().uint16_listNoLen(uint16s).toByteArray();
		putBytes(key, bytes);
	}

	/**
	 * Stores the given update time (seconds since ref) for a pref.
	 * @param key Unique key this is stored under.
	 * @param updateTime The timestamp to store.
	 * @return True if successful
	 */
	public boolean putUpdateTime(int key, @NonNull TimeInstant updateTime) {
		// The update time is stored through its own native call, separate from the key's value,
		// and is read back with getUpdateTime.
		return put_update_time(mCppObj, key, (int)updateTime.asSecondsSinceRef());
	}

    @Override
	@NonNull
	protected Logger L() {
		// A new Logger tagged "CruxPrefs" is created on every call.
		return new Logger("CruxPrefs");
	}

	@Override
	protected void onDestroyCppObj(long mCppObj) {
		// Frees the native object made by create_cpp_obj in the constructor.
		destroy_cpp_obj(mCppObj);
	}

	private native long create_cpp_obj(long prefsPtr);
	private native void destroy_cpp_obj(long mCppObj);
	private int getSecSinceRef() {
		double time = TimeInstant.now().asSecondsSinceRef();
		return (int)time;
	}

	/**
	 * Each native getter returns def when it finds no value for the key, which the public nullable
	 * getters rely on after their presence checks.
	 */
	private native boolean get_bool_def     (long mCppObj, int key, boolean def);
	private native byte[]  get_bytes        (long mCppObj, int key);
	private native float   get_float_def    (long mCppObj, int key, float def);
	private native int     get_int16_def    (long mCppObj, int key, int def);
	private native int     get_int32_def    (long mCppObj, int key, int def);
	private native int     get_int8_def     (long mCppObj, int key, int def);

	private native int[] get_keys(long value);
	@NonNull private native String  get_string_def (long mCppObj, int key, String def);
	private native int     get_uint16_def   (long mCppObj, int key, int def);
	private native int     get_uint32_def   (long mCppObj, int key, int def);
	private native int     get_uint8_def    (long mCppObj, int key, int def);
	private native int    get_update_time  (long mCppObj, int key);

	private native boolean has_bool        (long mCppObj, int key);
	private native boolean has_float       (long mCppObj, int key);
	private native boolean has_int16       (long mCppObj, int key);
	private native boolean has_int32       (long mCppObj, int key);
	private native boolean has_int8        (long mCppObj, int key);
	private native boolean has_string      (long mCppObj, int key);
	private native boolean has_update_time(long mCppObj, int key);

	private native boolean is_dirty(long mCppObj);
	private native void set_dirty(long mCppObj, boolean value);

	/**
	 * Each native put returns a success flag, which the bool, bytes, number and string wrappers
	 * pass back to the caller.
	 */
	private native boolean put_bool    (long prefsPtr, int key, boolean value);
	private native boolean put_bytes   (long mCppObj, int key, byte[] value, int bytesLen);
	private native boolean put_float   (long prefsPtr, int key, float value);
	private native boolean put_int16   (long prefsPtr, int key, int value);
	private native boolean put_int32   (long prefsPtr, int key, int value);
	private native boolean put_int8    (long prefsPtr, int key, int value);
	private native boolean put_string  (long prefsPtr, int key, String value);
	private native boolean put_update_time(long mCppObj, int key, int secondsSinceRef);
}
