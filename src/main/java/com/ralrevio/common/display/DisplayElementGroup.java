/*
 * Container element that holds child elements parsed from its "elements" array, each built through
 * DisplayElement.fromJson. toJson writes the children back in order. It has no binary form of its
 * own: binaryRepresentationForVersion returns null and its type code is INVALID.
 */
package com.ralrevio.common.display;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementGroup extends DisplayElement {
    private final static Logger L = new Logger("DisplayElementGroup");

    private static final String TYPE = "group";

    private final List<DisplayElement> elements = new ArrayList<>();

    @Nullable
    public DisplayElement getElement(@NonNull String key) {
        // Linear search that returns the first child with the key, so a duplicate key hides later
        // children; returns null when none matches.
        for (DisplayElement element : elements) {
            if (element.getKey().equals(key)) {
                return element;
            }
        }

        return null;
    }

    public List<DisplayElement> getElements() {
        // Returns the backing list itself, so changes the caller makes alter the group's children.
        return elements;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void populateFromJson(@NonNull JSONObject json) {
        super.populateFromJson(json);

        try {
            // Children are appended without clearing the list, and hydrate is not called on them
            // here, so their parent links stay unset until it runs.
            if (json.has("elements")) {
                JSONArray jarr_elements = json.getJSONArray("elements");
                final int length = jarr_elements.length();

                for (int i = 0; i < length; i++) {
                    // getJSONObject throws for a non-object entry, which ends the loop through the
                    // catch but keeps the children already added; entries that parse to null are
                    // only logged and skipped.
                    JSONObject json_element = jarr_elements.getJSONObject(i);
                    DisplayElement element = DisplayElement.fromJson(json_element);
                    if (element != null) {
                        elements.add(element);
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

    @Nullable
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();

            JSONArray jarr_elements = new JSONArray();
            for (DisplayElement element : elements) {
                jarr_elements.put(element.toJson());
            }
            json.put("elements", jarr_elements);

            return json;

        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayElementGroup" + " ["
                + "type=" + TYPE + ", "
                + "elements=" + elements + ", "
                + "key=" + getKey() + ", "
                + "frame=" + getFrame()
                + "]";
    }

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws IOException {
        return null;
    }

    @Override
    @SuppressLint("WrongConstant")
    protected
    @DisplayElement.Type.TypeEnum
    int getDisplayElementType() { return Type.INVALID; }
}
