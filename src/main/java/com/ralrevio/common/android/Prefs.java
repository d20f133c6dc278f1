/*
 * Wraps one named SharedPreferences file. It adds typed getters with defaults, plus byte arrays,
 * integer lists and integer sets stored as JSON array strings or string sets. Each writer compares
 * against the stored value first and only calls apply when something differs, returning whether it
 * wrote, so callers can react to real changes. Writes go through asynchronous apply, except
 * clearAllAndDelete, which commits and then deletes the backing .xml and .bak files found via
 * getPrefsFolder. The static getAll scans the shared_prefs folder and opens one Prefs for each
 * file name matching a regex.
 */
package com.ralrevio.common.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.util.Convert;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A simple wrapper for shared prefs that makes certain types easy to work with.
 */
@SuppressWarnings("WeakerAccess")
public class Prefs {
    @NonNull
    private static final Logger L = new Logger("Prefs");
    
    /**
     * Opened in the constructor. The same instance is handed out by getPrefs.
     */
    @NonNull
    private final SharedPreferences prefs;
    
    @NonNull
    private final String name;
    
    /**
     * Kept so getFile can locate the backing files on disk.
     */
    @NonNull
    private final Context context;
    
    public Prefs(@NonNull Context context, @NonNull String name) {
        this.context = context;
        this.name = name;
        
        final long t0 = TimePeriod.upTimeMs();
        // Mode 0 is MODE_PRIVATE. The log line below reports the record count and how long opening
        // took.
        this.prefs = context.getSharedPreferences(name, 0);
        
        L.v("Prefs", name, prefs.getAll().size(), "records took", TimePeriod.upTimeElapsedMs(t0), "ms");
    }

    public boolean clearAll() {
        // Returns false without writing when the file already has no entries.
        final boolean changed = prefs.getAll().size() > 0;
        if (changed) {
            prefs.edit().clear().apply();
        }
        return changed;
    }
    
    @SuppressLint("ApplySharedPref")
    public boolean clearAllAndDelete() {
        // The result reports whether entries existed before the clear, not whether the file
        // deletions succeeded.
        final boolean changed = prefs.getAll().size() > 0;
        
        // commit runs synchronously, so the clear has finished before the files below are deleted.
        if (changed) {
            prefs.edit().clear().commit(); // Clear in mem and on disk
        }
        
        // getFile(true) is the .xml file and getFile(false) the .bak file. Each is null when
        // missing, and its deletion is then skipped.
        File xml = getFile(true);
        if (xml != null) {
            boolean ok = xml.delete();
            L.ve(ok, "clearAllAndDelete delete", xml, ToString.ok(ok));
        }
        
        File bak = getFile(false);
        if (bak != null) {
            boolean ok = bak.delete();
            L.ve(ok, "clearAllAndDelete delete", bak, ToString.ok(ok));
        }
        
        return changed;
    }
    
    public boolean contains(String key) {
        return prefs.contains(key);
    }
    
    @NonNull
    public Map<String, ?> getAll() {
        Map<String, ?> all = prefs.getAll();
        if (all == null)
            return new HashMap<>();
        return all;
    }
    
    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }
    
    @NonNull
    public byte[] getByteArray(@NonNull String key, @NonNull byte[] def) {
        // def is returned both when the key is absent and when the stored string is not a valid
        // JSON array.
        byte[] val = getByteArray(key); 
        return (val != null) ? val : def;
    }
    
    @Nullable
    public byte[] getByteArray(@NonNull String key) {
        // putByteArray stores bytes as a JSON array string, for example {1, -1} as "[1,-1]". Each
        // element is read back as an Integer and narrowed with byteValue, so -1 returns as the
        // byte 0xFF.
        String jarrStr = prefs.getString(key, null);
        if (jarrStr == null)
            return null;
        
        // Malformed JSON is caught and gives null rather than a partial array.
        try {
            JSONArray jarr = new JSONArray(jarrStr);
            int length = jarr.length();
            byte bytes[] = new byte[length];
            for (int i = 0; i < length; i++) {
                Integer integer = (Integer) jarr.get(i);
                assert (integer != null);
                bytes[i] = integer.byteValue();
            }
            return bytes;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    public int getCount() {
        return prefs.getAll().size();
    }
    
    public float getFloat(String key, float def) {
        return prefs.getFloat(key, def);
    }
    
    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }
    
    @Nullable
    public List<Integer> getIntegerList(@NonNull String key) {
        // Reads the same JSON array string format that putIntegerList writes. An absent key or
        // malformed JSON gives null.
        String jarrStr = prefs.getString(key, null);
        if (jarrStr == null)
            return null;
        
        try {
            JSONArray jarr = new JSONArray(jarrStr);
            int length = jarr.length();
            List<Integer> values = new ArrayList<>();
            for (int i=0; i<length; i++) {
                Integer integer = (Integer) jarr.get(i);
                assert (integer != null);
                values.add(integer);
            }
            return values;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    @NonNull
    public List<Integer> getIntegerListNonNull(@NonNull String key) {
        final List<Integer> list = getIntegerList(key);
        // An absent key and a parse failure both give a new empty list.
        return (list != null) ? list : new ArrayList<>();
    }
    
    @NonNull
    public Set<Integer> getIntegerSet(@NonNull String key) {
        // putIntegerSet stores integer sets as string sets of decimal text. Entries that
        // Convert.toInt rejects are logged and left out, so the result can be smaller than the
        // stored set.
        Set<String> strSet = prefs.getStringSet(key, null);
        if (strSet == null)
            return new HashSet<>();
        
        Set<Integer> intSet = new HashSet<>();
        for (String string : strSet) {
            Integer i = Convert.toInt(string);
            if (i != null) {
                intSet.add(i);
            } else {
                L.e("getIntegerSet not an int", string);
            }
        }
        return intSet;
    }
    
    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }
    
    @NonNull
    public SharedPreferences getPrefs() {
        // Writes made directly on this object skip the change checks of the put methods.
        return prefs;
    }

    @NonNull
    public String getString(@NonNull String key, @NonNull String def) {
        return prefs.getString(key, def);
    }
    
    @Nullable
    public String getString(@NonNull String key) {
        return prefs.getString(key, null);
    }
    
    @NonNull
    public Set<String> getStringSet(@NonNull String key) {
        Set<String> stringSet = prefs.getStringSet(key, null);
        // A copy is returned, so callers may modify it without touching the stored set.
        if (stringSet != null)
            return new HashSet<>(stringSet);
        else
            return new HashSet<>();
    }
    
    @NonNull
    public Set<String> keySet() {
        // Returns a copy of the keys, so callers may modify it freely.
        return new HashSet<>(prefs.getAll().keySet());
    }

    public boolean putBoolean(@NonNull String key, boolean val) {
        // The contains check is needed because a missing key reads as the default false. Without
        // it, putBoolean(key, false) on an absent key would report no change and write nothing.
        final boolean changed = !contains(key) || getBoolean(key, false) != val;
        if (changed) {
            prefs.edit().putBoolean(key, val).apply();
        }
        return changed;
    }
    
    public boolean putByteArray(@NonNull String key, @NonNull byte[] bytes) {
        // Each signed byte becomes a JSON number, so 0xFF is stored as -1. The resulting string
        // then goes through putString's change check.
        JSONArray jarr = new JSONArray();
        for (byte b : bytes) {
            jarr.put(b);
        }
        String jarrStr = jarr.toString();
        assert (jarrStr != null);
        return putString(key, jarrStr);
    }
    
    public boolean putFloat(@NonNull String key, float val) {
        
        // NaN never equals itself, so the comparison below would count it as changed on every
        // call. It is refused and false is returned.
        if (Float.isNaN(val)) {
            L.e("putFloat cannot store NaN in prefs", key);
            return false;
        }

        // As in putBoolean, an absent key counts as a change even when val equals the default 0.
        final boolean changed = !contains(key) || getFloat(key, 0) != val;
        if (changed) {
            prefs.edit().putFloat(key, val).apply();
        }
        return changed;
    }
    
    public boolean putInt(@NonNull String key, int val) {
        // The contains check keeps putInt(key, 0) on an absent key from being mistaken for no
        // change.
        final boolean changed = !contains(key) || getInt(key, 0) != val;
        if (changed) {
            prefs.edit().putInt(key, val).apply();
        }
        return changed;
    }
    
    public boolean putIntegerList(@NonNull String key, @NonNull List<Integer> values) {
        JSONArray jarr = new JSONArray();
        for (Integer value : values) {
            // Each Integer is unboxed before being added, giving a string such as "[3,5]" that
            // getIntegerList reads back.
            jarr.put((int) value);
        }
        String jarrStr = jarr.toString();
        assert (jarrStr != null);
        return putString(key, jarrStr);
    }
    
    public boolean putIntegerSet(@NonNull String key, @NonNull Set<Integer> value) {
        HashSet<String> stringVersions = new HashSet<>();
        for (Integer i : value) {
            // Example: {7, 12} is stored as the string set {"7", "12"}, which getIntegerSet parses
            // back.
            stringVersions.add(i + "");
        }
        return putStringSet(key, stringVersions);
    }
    
    public boolean putLong(@NonNull String key, long val) {
        final boolean changed = !contains(key) || getLong(key, 0L) != val;
        if (changed) {
            prefs.edit().putLong(key, val).apply();
        }
        return changed;
    }
    
    public boolean putString(@NonNull String key, @NonNull String val) {
        // Compares with equals, so writing "" over a stored "" reports no change.
        final boolean changed = !contains(key) || !getString(key, "").equals(val);
        if (changed) {
            prefs.edit().putString(key, val).apply();
        }
        return changed;
    }
    
    public boolean putStringSet(@NonNull String key, @NonNull Set<String> strings) {
        final Set<String> existingStrings = getStringSet(key);
        // The sets count as equal only when their sizes match and each contains the other. Any
        // difference causes a rewrite of the whole set.
        boolean changed = existingStrings.size() != strings.size();
        
        if (!changed) {
            if (!strings.containsAll(existingStrings)) {
                changed = true;
            }
        }
        
        if (!changed) {
            if (!existingStrings.containsAll(strings)) {
                changed = true;
            }
        }

        if (changed) {
            prefs.edit().putStringSet(key, strings).apply();
        }
        return changed;
    }
    
    public boolean remove(@NonNull String key) {
        // Returns whether the key existed, and writes only in that case.
        final boolean changed = contains(key);
        if (changed) {
            prefs.edit().remove(key).apply();
        }
        return changed;
    }
    
    /**
     * Add the string to the set of strings denoted by key.
     * 
     * @return true if the set was changed.
     */
    public boolean setAdd(@NonNull String key, @NonNull String val) {
        Set<String> set = prefs.getStringSet(key, null);
        if (set == null) {
            set = new HashSet<>();
        } else {
            // The set returned by SharedPreferences must not be modified in place
            set = new HashSet<>(set);
        }
        
        final boolean changed = set.add(val);
        if (changed) {
            prefs.edit().putStringSet(key, set).apply();
        }
        return changed;
    }
    
    /**
     * Clear all the items in the string set denoted by key.
     * 
     * @return true if the set was changed.
     */
    public boolean setClear(@NonNull String key) {
        final Set<String> set = prefs.getStringSet(key, null);
        // An empty stored set is left in place and reported as unchanged. A non-empty one is
        // removed entirely, so setContains then returns false and setGet an empty set.
        final boolean changed = (set != null && set.size() > 0);
        if (changed) {
            prefs.edit().remove(key).apply();
        }
        return changed;
    }
    
    /**
     * @return true if the string set denoted by key contains the string.
     */
    public boolean setContains(@NonNull String key, @NonNull String val) {
        final Set<String> set = prefs.getStringSet(key, null);
        if (set != null) {
            return set.contains(val);
        }
        return false;
    }
    
    /**
     * @return a non-null set, either actual or empty.
     */
    @NonNull
    public Set<String> setGet(@NonNull String key) {
        // Unlike getStringSet, this returns the stored set without copying it, so callers must not
        // modify it.
        final Set<String> set = prefs.getStringSet(key, null);
        if (set != null) {
            return set;
        }
        return new HashSet<>();
    }

    /**
     * Remove a string from a set.
     * 
     * @return true if the set was changed.
     */
    public boolean setRemove(@NonNull String key, @NonNull String val) {
        Set<String> set = prefs.getStringSet(key, null);
        if (set == null) {
            return false;
        }
        // The set returned by SharedPreferences must not be modified in place
        set = new HashSet<>(set);
        
        // Writes only when val was actually present. An absent key or a missing value gives false.
        final boolean changed = set.remove(val);
        if (changed) {
            prefs.edit().putStringSet(key, set).apply();
        }
        return changed;
    }

    @Override
    public String toString() {
        return "Prefs [" + name + ']';
    }

    @Nullable
    private File getFile(boolean xml) {

        File folder = getPrefsFolder(context);
        if (folder == null) {
            L.e("getFile no prefs folder");
            return null;
        }

        // Example: a Prefs named "settings" maps to settings.xml when xml is true and to
        // settings.bak otherwise. The result is null when that path is not a regular file.
        String filename = name + ((xml) ? ".xml" : ".bak");
        File file = new File(folder, filename);
        if (!file.isFile()) {
            L.v("getFile no file", file);
            return null;
        }

        return file;
    }

    @NonNull
    public static Array<Prefs> getAll(@NonNull final Context context, 
                                      @NonNull final String nameRegex) {

        File sharedPrefsDir = getPrefsFolder(context);
        if (sharedPrefsDir == null) {
            L.e("getAll no shared_prefs dir");
            return new Array<>();
        }

        final Array<Prefs> prefs = new Array<>();
        
        // Called with a depth argument of 1. Only names ending in .xml are considered, .bak and
        // other files are skipped, and directory callbacks do nothing.
        FileHelper.listFilesRecursive(sharedPrefsDir, 1, new FileHelper.ListFilesRecursiveListener() {
            @Override
            public void onFile(@NonNull File file) {
                
                String name = file.getName();
                if (!name.endsWith(".xml")) {
                    L.v("getAll ignoring", name);
                    return;
                }
                
                // The suffix is stripped before matching, and String.matches needs the whole name
                // to match. Example: "settings.xml" becomes "settings", which matches "sett.*" but
                // not "sett".
                name = name.replaceAll(".xml$", "");
                assert name != null;
                if (name.matches(nameRegex)) {
                    L.v("getAll match", name);
                    // Each match opens its own Prefs, loading that file through
                    // getSharedPreferences.
                    prefs.add(new Prefs(context, name));
                }
            }

            @Override
            public void onDir(@NonNull File dir) {}
        });
        
        return prefs;
    }

    @Nullable
    private static File getPrefsFolder(@NonNull final Context context) {
        File filesDir = context.getFilesDir(); // Use the file dir to figure out where the shared prefs are stored
        if (filesDir == null || !filesDir.isDirectory()) {
            L.e("getPrefsFolder no files dir");
            return null;
        }

        // shared_prefs is taken to be a sibling of the files directory, under its parent. Null is
        // returned if any of the three directories is missing.
        File privateDir = filesDir.getParentFile();
        if (privateDir == null || !privateDir.isDirectory()) {
            L.e("getPrefsFolder no private dir");
            return null;
        }

        File sharedPrefsDir = new File(privateDir, "shared_prefs");
        if (!sharedPrefsDir.isDirectory()) {
            L.e("getPrefsFolder no shared_prefs dir");
            return null;
        }

        return sharedPrefsDir;
    }
    
}
