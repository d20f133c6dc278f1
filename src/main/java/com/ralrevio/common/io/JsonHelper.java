package com.ralrevio.common.io;

import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.util.Convert;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static JSON Helpers
 */
public class JsonHelper {

    @NonNull
    private static final Logger L = new Logger("JsonHelper");

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is only used inside
     * synchronized (ISO8601_FORMAT). The pattern's Z expects an offset with no colon, such as
     * +0000.
     */
    @NonNull
    private static final DateFormat ISO8601_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    ///////////////////////////////////////////////////////////////////////////
    //
    //      Generic
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Reads the provided stream and returns a JSONArray built from it.
     *
     * @param is
     * @param close if true will attempt to close the stream before returning
     * @return JSONArray or null if a problem
     */
    @Nullable
    public static JSONArray arrayFromStream(@Nullable InputStream is, boolean close) {
        String str = StreamHelper.fromStream(is, close);
        if (str == null) {
            L.e("fromStream StreamHelper.fromStream() return null");
            return null;
        }

        try {
            return new JSONArray(str);
        } catch (JSONException e) {
            L.e("fromStream JSONException", e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the value mapped by name if it exists and is a boolean.
     * <p/>
     * Ints where < 1 are treated as false
     */
    public static boolean bool(@NonNull JSONObject json, @NonNull String key, boolean def) {
        // Starts at def, so a missing key, JSON null, or any type other than Boolean or Integer
        // yields def. A Long or Double value is logged and falls back to def.
        boolean val = def;
        Object obj = json.opt(key);
        if (obj != null) {
            if (obj instanceof Boolean) {
                val = (Boolean) obj;
            } else if (obj instanceof Integer) {
                // Any positive Integer is true, and 0 or a negative Integer is false; for example,
                // 2 gives true and -1 gives false.
                val = ((Integer) obj) > 0;
            } else {
                L.es("Unexpected type for " + key + " " + obj.getClass().getSimpleName());
            }
        }
        return val;
    }

    @Nullable
    public static JSONObject copy(@NonNull JSONObject json) {
        try {
            // Round-trips through text, so the copy shares no nested objects with the source.
            // Returns null if that fails.
            return new JSONObject(json.toString());
        } catch (Exception e) {
            L.e("copy Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the file specified by the File object and returns a JSONObject built from it.
     *
     * @param file
     * @return JSONObject or null if a problem
     */
    @Nullable
    public static JSONObject fromFile(@NonNull File file) {
        try {
            FileInputStream fis = new FileInputStream(file);
            // Passing close=true closes fis inside fromStream. If the constructor throws, there is
            // no stream to close.
            return fromStream(fis, true);
        } catch (FileNotFoundException e) {
            L.e("fromStream FileNotFoundException", e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the provided stream and returns a JSONObject built from it.
     *
     * @param is
     * @param close if true will attempt to close the stream before returning
     * @return JSONObject or null if a problem
     */
    @Nullable
    public static JSONObject fromStream(@Nullable InputStream is, boolean close) {
        String str = StreamHelper.fromStream(is, close);
        if (str == null) {
            L.e("fromStream StreamHelper.fromStream() return null");
            return null;
        }

        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            L.e("fromStream JSONException", e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    @Nullable
    public static Object get(@NonNull JSONArray array, int index) {
        try {
            return array.get(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public static JsonObject getJsonObject(@NonNull JSONArray array, int index) {
        Object value = get(array, index);
        if (value instanceof JSONObject) {
            return new JsonObject((JSONObject) value);
        }
        return null;
    }

    /**
     * Determines if the provided JSON token represents a NULL value.
     *
     * @param value
     * @return true if non-null
     */
    public static boolean isNotNull(@Nullable Object value) {
        return !isNull(value);
    }

    /**
     * Determines if the provided JSON token represents a NULL value.
     *
     * @param value
     * @return true if null
     */
    public static boolean isNull(@Nullable Object value) {
        // Treats both Java null and JSONObject.NULL as null.
        return (value == null || JSONObject.NULL.equals(value));
    }

    /**
     * Reads the provided stream and returns a JSONObjectorArray built from it.
     *
     * @param is
     * @param close if true will attempt to close the stream before returning
     * @return JSONObjectorArray or null if a problem
     */
    @Nullable
    public static JsonObjectOrArray jsonFromStream(@Nullable InputStream is, boolean close) {
        String str = StreamHelper.fromStream(is, close);
        if (str == null) {
            L.e("fromStream StreamHelper.fromStream() return null");
            return null;
        }

        return JsonObjectOrArray.create(str);
    }

    /**
     * Returns a JSONObject built from the provided string or null if an error occurred.
     *
     * @param s
     * @return JSONObject
     */
    @Nullable
    public static JSONObject newJSONObject(@NonNull String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns the value mapped by name if it exists and is a boolean or a numeric value that is 0 or 1.
     * <p/>
     * Ints where > 1 are treated as true
     * <p/>
     * Returns null if the mapping doesn't exist.
     */
    @Nullable
    public static Boolean optBoolean(@NonNull JSONObject json, @NonNull String key) {
        Object value = json.opt(key);
        return toBoolean(value);
    }

    /**
     * Returns the value mapped by name if it exists and is a number or can be converted to one.
     * <p/>
     * Returns null if the mapping doesn't exist.
     */
    @Nullable
    public static Number optNumber(@NonNull JSONObject json, @NonNull String key) {
        Object value = json.opt(key);
        return toNumber(value);
    }

    /**
     * Returns the value mapped by name if it exists and is a string.
     * <p/>
     * Returns def if the mapping doesn't exist.
     */
    @NonNull
    public static String optString(@NonNull JSONObject json, @NonNull String key, @NonNull String def) {
        String value = optString(json, key);
        return value != null ? value : def;
    }

    /**
     * Returns the value mapped by name if it exists and is a string.
     * <p/>
     * Returns null if the mapping doesn't exist.
     */
    @Nullable
    public static String optString(@NonNull JSONObject json, @NonNull String key) {
        // A non-string value, such as a number, is not converted and gives null. An empty string
        // is returned as "", unlike queryString.
        Object value = json.opt(key);
        if (isNull(value)) {
            return null;
        }

        if (!(value instanceof String)) {
            return null;
        }

        return (String) value;
    }

    /**
     * Puts a value into the provided JSONObject - returns true if the value was changed in a
     * previous state.
     *
     * @param json
     * @param key
     * @param value
     * @return true if the value was changed
     */
    public static boolean put(@NonNull JSONObject json, @NonNull String key, @NonNull Object value) {
        try {
            // Read before the put so the return value can compare old and new values.
            Object prev = json.opt(key);
            json.put(key, value);
            // True when the key was absent or the old value is not equal(). Integer 1 and Double
            // 1.0 are not equal, so that change reports true.
            return (prev == null) || !prev.equals(value);
        } catch (JSONException e) {
            L.e("put JSONException", e);
            e.printStackTrace();
            // Also returns false when json.put rejects the value, for example a non-finite double.
            return false;
        }
    }

    /**
     * Allows fetching of json values by traversing the json hierarchy using colon delimiter.
     * <p/>
     * eg "outer":"inner":"value"
     *
     * @param j
     * @param q
     * @return
     */
    @Nullable
    public static Object query(@NonNull JSONObject j, @NonNull String q) {
        return query(j, q, false);
    }

    /**
     * Allows a bool value to be read from a {@link JSONObject}
     * <p/>
     * Returns null if the key doesn't exist or the value is not a boolean or an integer of 0 or 1
     */
    @Nullable
    public static Boolean queryBool(@NonNull JSONObject j, @NonNull String q) {
        Object raw = query(j, q);
        return toBoolean(raw);
    }

    /**
     * Allows a bool value to be read from a {@link JSONObject}
     * <p/>
     * Returns def if the key doesn't exist or the value is not a boolean or an integer of 0 or 1
     */
    public static boolean queryBool(@NonNull JSONObject j, @NonNull String q, boolean def) {
        Boolean val = queryBool(j, q);
        return (val != null ? val : def);
    }

    /**
     * @param j
     * @param q
     * @param def
     * @return def if no such item
     */
    public static double queryDouble(@NonNull JSONObject j, @NonNull String q, double def) {
        Double val = queryDouble(j, q);
        return val != null ? val : def;
    }

    /**
     * @param j
     * @param q
     * @return null if no such item
     */
    @Nullable
    public static Double queryDouble(@NonNull JSONObject j, @NonNull String q) {
        Number el = queryNumber(j, q);
        if (el != null)
            return el.doubleValue();
        return null;
    }

    @Nullable
    public static Date queryISO8601Date(@NonNull JSONObject j, @NonNull String q) {
        Object el = query(j, q);
        // Only string values are parsed; a date stored as a number gives null.
        if ((el == null) || !(el instanceof String))
            return null;

        try {
            // Rewrites a UTC "Z" as an explicit offset, then drops the character at index 22, the
            // colon of that offset. For example, "2015-03-04T05:06:07Z" becomes "...07+00:00",
            // then "2015-03-04T05:06:07+0000". This only lines up for text with whole seconds and
            // the offset starting at index 19.
            String fixedString = ((String) el).replace("Z", "+00:00");
            assert fixedString != null;
            // Text shorter than 23 characters throws here. That exception, and any parse failure,
            // is caught below and gives null.
            fixedString = fixedString.substring(0, 22) + fixedString.substring(23);

            synchronized (ISO8601_FORMAT) {
                return ISO8601_FORMAT.parse(fixedString);
            }

        } catch (Exception e) {
            L.e("queryISO8601Date Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param j
     * @param q
     * @param def
     * @return def if no such item
     */
    public static int queryInt(@NonNull JSONObject j, @NonNull String q, int def) {
        Number value = queryNumber(j, q);
        if (value != null) {
            return value.intValue();
        }
        return def;
    }

    /**
     * @param j
     * @param q
     * @return null if no such item
     */
    @Nullable
    public static Integer queryInt(@NonNull JSONObject j, @NonNull String q) {
        Number value = queryNumber(j, q);
        if (value != null) {
            return value.intValue();
        }
        return null;
    }

    /**
     * Allows fetching of json values by traversing the json hierarchy using colon delimiter.
     * <p/>
     * eg "outer":"inner":"value"
     * <p/>
     * Only works if the final step is a JSON array.
     *
     * @param j
     * @param q
     * @return null if no such item
     */
    @Nullable
    public static JSONArray queryJSONArray(@NonNull JSONObject j, @NonNull String q) {
        Object value = query(j, q);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        return null;
    }

    /**
     * Allows fetching of json values by traversing the json hierarchy using colon delimiter.
     * <p/>
     * eg "outer":"inner":"value"
     * <p/>
     * Only works if the final step is a JSON object.
     *
     * @param j
     * @param q
     * @return null if no such item
     */
    @Nullable
    public static JSONObject queryJSONObject(@NonNull JSONObject j, @NonNull String q) {
        Object val = query(j, q);
        if (val instanceof JSONObject) {
            return (JSONObject) val;
        }
        return null;
    }

    @Nullable
    public static JsonArray queryJsonArray(@NonNull JSONObject j, @NonNull String q) {
        JSONArray value = queryJSONArray(j, q);
        return (value != null) ? new JsonArray(value) : null;
    }

    @Nullable
    public static JsonObject queryJsonObject(@NonNull JSONObject j, @NonNull String q) {
        JSONObject value = queryJSONObject(j, q);
        return (value != null) ? new JsonObject(value) : null;
    }

    /**
     * @param j
     * @param q
     * @return null if no such item
     */
    @Nullable
    public static Long queryLong(@NonNull JSONObject j, @NonNull String q) {
        Number value = queryNumber(j, q);
        if (value != null) {
            return value.longValue();
        }
        return null;
    }

    /**
     * @param j
     * @param q
     * @param def
     * @return def if no such item
     */
    public static long queryLong(@NonNull JSONObject j, @NonNull String q, long def) {
        Number value = queryNumber(j, q);
        if (value != null) {
            return value.longValue();
        }
        return def;
    }

    /**
     * @param j
     * @param q
     * @return def if no such item
     */
    @NonNull
    public static Number queryNumber(@NonNull JSONObject j, @NonNull String q, @NonNull Number def) {
        Number value = queryNumber(j, q);

        if (value != null)
            return value;

        return def;
    }

    /**
     * @param j
     * @param q
     * @return null if no such item
     */
    @Nullable
    public static Number queryNumber(@NonNull JSONObject j, @NonNull String q) {
        Object value = query(j, q);
        return toNumber(value);
    }

    /**
     * @param j
     * @param q
     * @param def
     * @return def if no such item
     */
    @NonNull
    public static String queryString(@NonNull JSONObject j, @NonNull String q, @NonNull String def) {
        String value = queryString(j, q);
        return value != null ? value : def;
    }

    /**
     * @param j
     * @param q
     * @return null if no such item
     */
    @Nullable
    public static String queryString(@NonNull JSONObject j, @NonNull String q) {
        Object value = query(j, q);

        if (value instanceof String) {
            return (String) value;
        }
        return null;
    }

    /**
     * Reads the next token and returns the value as Boolean - if the value is not present or the
     * next token is not a boolean then the provided default is returned.
     *
     * @param json
     * @param def
     * @return
     * @throws IOException If a problem occurs reading the JSON
     */
    public static boolean readNextBoolean(@NonNull JsonReader json, boolean def) throws IOException {
        // The value is skipped when its type does not match, so the reader always stays positioned
        // after this value. A JSON null is skipped and gives def.
        if (json.peek() != JsonToken.BOOLEAN) {
            json.skipValue();
            return def;
        }

        return json.nextBoolean();
    }

    /**
     * Reads the next token and returns the value as Double - if the value is not present or the
     * next token is not a number then the provided default is returned.
     *
     * @param json
     * @param def
     * @return
     * @throws IOException If a problem occurs reading the JSON
     */
    public static double readNextDouble(@NonNull JsonReader json, double def) throws IOException {
        if (json.peek() != JsonToken.NUMBER) {
            json.skipValue();
            return def;
        }

        return json.nextDouble();
    }

    /**
     * Reads the next token and returns the value as Int - if the value is not present or the next
     * token is not a number then the provided default is returned.
     *
     * @param json
     * @param def
     * @return
     * @throws IOException If a problem occurs reading the JSON
     */
    public static int readNextInt(@NonNull JsonReader json, int def) throws IOException {
        if (json.peek() != JsonToken.NUMBER) {
            json.skipValue();
            return def;
        }

        // JsonReader.nextInt throws NumberFormatException, not IOException, for a number that is
        // not an exact int, such as 1.5.
        return json.nextInt();
    }

    /**
     * Reads the next token and returns the value as Long - if the value is not present or the next
     * token is not a number then the provided default is returned.
     *
     * @param json
     * @param def
     * @return
     * @throws IOException If a problem occurs reading the JSON
     */
    public static long readNextLong(@NonNull JsonReader json, long def) throws IOException {
        if (json.peek() != JsonToken.NUMBER) {
            json.skipValue();
            return def;
        }

        // As with nextInt, a fractional number such as 1.5 throws NumberFormatException.
        return json.nextLong();
    }

    /**
     * Reads the next token and returns the value as String - if the value is not present or the
     * next token is not a string or number then null is returned.
     *
     * @param json
     * @return
     * @throws IOException If a problem occurs reading the JSON
     */
    @Nullable
    public static String readNextString(@NonNull JsonReader json) throws IOException {
        JsonToken token = json.peek();
        // A NUMBER token is returned as its source text, so "1000" stays "1000", not "1000.0".
        if ((token == JsonToken.STRING) || (token == JsonToken.NUMBER)) {

            // Return value for both STRING and NUMBER tokens
            // If number return '1000' instead of '1000.0'
            return json.nextString();

        } else {
            json.skipValue();
            return null;
        }
    }

    /**
     * Allows fetching of json values by traversing the json hierarchy using colon delimiter.
     * <p/>
     * eg "outer":"inner":"value"
     * <p/>
     * Also removes the item from the correct underlying data structure
     *
     * @param j
     * @param q
     * @return
     */
    @Nullable
    public static Object remove(@NonNull JSONObject j, @NonNull String q) {
        return query(j, q, true);
    }

    /**
     * Returns the value if it exists and is a boolean or a numeric value that is 0 or 1.
     * <p/>
     * Ints where > 1 are treated as true
     * <p/>
     * Returns null if the mapping doesn't exist or can't be converted
     */
    @Nullable
    public static Boolean toBoolean(@Nullable Object value) {
        if (isNull(value)) {
            return null;
        }

        if (value instanceof Boolean) {
            return (Boolean) value;

        } else if (value instanceof Integer) {
            // Only Integer is accepted as a number, and any positive value is true. Long and
            // Double values give null.
            return (Integer) value > 0;
        }

        return null;
    }

    /**
     * Returns the value if it exists and is a number or a string that can be converted to one
     * <p/>
     * Returns null if the value does not exist or was not a number type
     */
    @Nullable
    public static Number toNumber(@Nullable Object value) {
        if (isNull(value)) {
            return null;
        }

        // Any Number subtype is returned as it stands. A string is handed to Convert.toNumber.
        if (value instanceof Number) {
            return (Number) value;

        } else if (value instanceof String) {
            return Convert.toNumber((String) value);
        }

        return null;
    }

    /**
     * Attempts to write the provided JSONArray or JSONObject to the specified file.
     *
     * @param jsonArray
     * @param file
     * @return
     */
    public static boolean writeToFile(@NonNull JSONArray jsonArray, @NonNull File file) {
        return writeToFileInternal(jsonArray, file);
    }

    /**
     * Attempts to write the provided JSONArray or JSONObject to the specified file.
     *
     * @param jsonObject
     * @param file
     * @return
     */
    public static boolean writeToFile(@NonNull JSONObject jsonObject, @NonNull File file) {
        return writeToFileInternal(jsonObject, file);
    }

    /**
     * Attempt to write the JSONArray or JSONObject using GZIP compression.
     *
     * @param json
     * @param file
     * @return
     */
    public static boolean writeToGZipFile(@NonNull Object json, @NonNull File file) {

        // Returns false for any other type, whereas writeToFileInternal throws for the same case.
        if (!(json instanceof JSONArray) && !(json instanceof JSONObject)) {
            L.e("writeToFile not a JSONArray or JSONObject");
            return false;
        }

        boolean success = false;
        Writer w = null;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            GZIPOutputStream os = new GZIPOutputStream(fos);
            // The writer wraps the gzip stream, which wraps the file stream, so closing w alone
            // closes all three. The gzip trailer is written only at that close.
            w = new OutputStreamWriter(os, "UTF-8");
            w.write(json.toString());
            // Set before close; a failure while closing clears it again.
            success = true;
        } catch (UnsupportedEncodingException e) {
            L.e("writeToGZipFile UnsupportedEncodingException", e.getMessage());
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            L.e("writeToGZipFile FileNotFoundException", e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            L.e("writeToGZipFile IOException", e.getMessage());
            e.printStackTrace();
        } finally {
            // Always remember to close no matter how you leave the try block
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                    L.e("writeToGZipFile IOException (close)", e);
                    e.printStackTrace();
                    success = false;
                }
            }
        }

        return success;
    }

    /**
     * Allows fetching of json values by traversing the json hierarchy using colon delimiter.
     * <p/>
     * eg "outer":"inner":"value"
     * <p/>
     * If remove is true the item is removed from the correct underlying data structure
     *
     * @param j
     * @param q
     * @param remove
     * @return
     */
    @Nullable
    private static Object query(@NonNull JSONObject j, @NonNull String q, boolean remove) {
        try {
            // Path segments are separated by ':'. String.split drops trailing empty segments, so
            // "a:b:" is read as "a:b".
            String[] keys = q.split(":");
            Object object = j;

            for (int i = 0; i < keys.length; i++) {
                boolean isLastKey = (i == keys.length - 1);
                String key = keys[i];

                // Each segment is a key while the current value is an object, and an index while
                // it is an array. Reaching a scalar before the path ends gives null.
                if (object instanceof JSONObject) {
                    JSONObject json = (JSONObject) object;
                    // JSONObject.get throws JSONException for a missing key, and that exception is
                    // turned into null below.
                    object = json.get(key);

                    // The value is read before removal, so remove() still returns what it took
                    // out. Only the last segment is ever removed.
                    if (isLastKey && remove) {
                        json.remove(key);
                    }

                } else if (object instanceof JSONArray) {
                    // A segment that is not an int under an array throws NumberFormatException,
                    // which is logged and gives null. An out-of-range index gives null through
                    // JSONException.
                    int jIndex = Integer.parseInt(key);
                    JSONArray jarr = (JSONArray) object;
                    object = jarr.get(jIndex);

                    if (isLastKey && remove) {
                        // JSONArray.remove exists only from KITKAT. Below that, the value is still
                        // returned but stays in the array.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            jarr.remove(jIndex);
                    }

                } else {
                    return null;
                }

            }

            // Empty strings count as missing, so the queryString defaults apply to "" as well.
            if ((object != null) && (object instanceof String) && (object.toString().isEmpty())) {
                return null;
            }

            // A JSON null gives Java null, never JSONObject.NULL.
            if (JSONObject.NULL.equals(object)) {
                return null;
            }

            return object;

        } catch (JSONException e) {
            return null;
        } catch (Exception e) {
            L.v("query", q, "FAILED", e);
            return null;
        }
    }

    /**
     * Attempts to write the provided JSONArray or JSONObject to the specified file.
     *
     * @param json
     * @param file
     * @return
     */
    private static boolean writeToFileInternal(@NonNull Object json, @NonNull File file) {
        // Throws IllegalArgumentException instead of returning false for anything that is not a
        // JSONObject or JSONArray.
        if (!(json instanceof JSONObject) && !(json instanceof JSONArray)) {
            throw new IllegalArgumentException(json.getClass().getSimpleName());
        }

        JsonWriter w = null;
        boolean ok;

        try {
            // Any file already at this path is replaced, and is deleted below if writing fails.
            w = new JsonWriter(new BufferedWriter(new FileWriter(file)));
            // A null name means the root value is written without a member name.
            writeToJsonWriter(w, null, json);
            ok = true;

        } catch (IOException e) {
            L.e("writeToFileInternal IOException", e);
            e.printStackTrace();
            ok = false;

        } catch (JSONException e) {
            L.e("writeToFileInternal JSONException", e);
            e.printStackTrace();
            ok = false;

        } finally {
            // Always remember to close no matter how you leave the try block
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                    L.e("writeToFileInternal (close)", e);
                    e.printStackTrace();
                    ok = false;
                }
            }
        }

        // Deletes the partial file so a failed write does not leave truncated JSON behind.
        if (!ok) {
            boolean delOk = file.delete();
            L.ie(delOk, "writeToFileInternal delete", ToString.ok(delOk));
        }

        return ok;
    }

    /**
     * Attempts to write the provided JSONArray or JSONObject
     *
     * @param w
     * @param name
     * @param obj
     * @throws IOException
     * @throws JSONException
     */
    private static void writeToJsonWriter(@NonNull JsonWriter w, @Nullable String name, @NonNull Object obj) throws IOException, JSONException {

        // Object members are written as a name followed by a value. Array elements and the root
        // value pass null.
        if (name != null) {
            w.name(name);
        }

        if (obj instanceof JSONObject) {
            JSONObject json = (JSONObject) obj;

            w.beginObject();
            // Members are written in the order keys() yields them.
            Iterator<String> keys = json.keys();
            if (keys != null) {
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object item = json.get(key);
                    // A JSON null is stored as JSONObject.NULL, not Java null, so it still passes
                    // this check and is written by the nullValue branch.
                    if (item != null) {
                        writeToJsonWriter(w, key, item);
                    }
                }
            }
            w.endObject();

        } else if (obj instanceof JSONArray) {
            JSONArray jarr = (JSONArray) obj;

            w.beginArray();
            int length = jarr.length();
            for (int i = 0; i < length; i++) {
                Object item = jarr.get(i);
                if (item != null) {
                    writeToJsonWriter(w, null, item);
                }
            }
            w.endArray();

        } else if (obj instanceof String) {
            w.value((String) obj);

        } else if (obj instanceof Integer) {
            // Integer is tested before Number so it goes through the long overload of
            // JsonWriter.value.
            w.value((Integer) obj);

        } else if (obj instanceof Number) {
            w.value((Number) obj);

        } else if (obj instanceof Boolean) {
            w.value(((Boolean) obj).booleanValue());

        } else {
            // Covers JSONObject.NULL and any other type not handled above.
            w.nullValue();
        }
    }

}
