/*
 * Turns a sound display object into JSON and into a binary record with a length prefix. tones()
 * parses the text in value into (frequency, duration) pairs, using the comma form when a comma is
 * present and the older space-only form otherwise. binaryRepresentationForVersion then writes the
 * inherited source and binary key, the pair count and each pair, and places that payload behind
 * the byte 8 and its length. value must be filled by populateFromJson or fromJson before
 * serialising, because tones() reads it directly.
 */
package com.ralrevio.common.display;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplaySound extends DisplayObject {

    private static final String TAG = "DisplaySound";
    private static final Logger L = new Logger(TAG);

    /**
     * Raw tone text from the "value" JSON field, or an empty string when that field is missing.
     */
    private String value;

    /**
     * The version argument is not read, so every version gives the same bytes. The payload is
     * built in its own stream so its length can be written ahead of it.
     */
    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        final ByteArrayOutputStream binaryData = new ByteArrayOutputStream();

        final ByteArrayOutputStream toneData = new ByteArrayOutputStream();

        final List<Pair<Integer, Integer>> tones = tones();

        final int count = tones.size();
        toneData.write(getSource());
        toneData.write(getBinaryKey());
        toneData.write(Encode.uint16_LE(count));
        for (Pair<Integer, Integer> tone : tones) {
            toneData.write(Encode.uint16_LE(tone.first));
            toneData.write(Encode.uint16_LE(tone.second));
        }

        binaryData.write(8);
        byte[] data = toneData.toByteArray();

        // The length is taken once the payload is complete, so it covers the source, key, count
        // and every pair exactly as written.
        binaryData.write(Encode.uint16_LE(data.length));
        binaryData.write(data);

        return binaryData.toByteArray();
    }

    @Override
    public void populateFromJson(@NonNull JSONObject json) {
        super.populateFromJson(json);
        value = json.optString("value", "");
    }

    @Override
    public JSONObject toJson() {
        // Returns null instead of throwing when the JSON cannot be built, so callers must check
        // for null.
        try {
            final JSONObject json = super.toJson();
            json.put("value", value);
            return json;
        } catch (JSONException e) {

            L.e("toJson" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplaySound [value=" + value + ", getBinaryKey()=" + getBinaryKey() + ", getKey()="
                + getKey() + "]";
    }

    /**
     * Runs the same steps as populateFromJson; fromJson calls this one.
     */
    private void populateWithJson(JSONObject json) {
        super.populateFromJson(json);
        value = json.optString("value", "");
    }

    /**
     * @return list of frequencies and durations
     */
    private List<Pair<Integer, Integer>> tones() {

        if (!value.contains(",")) {
            L.d("tones need to use tonesOld");
            return tonesOld();
        }

        L.d("tones using new method");
        final List<Pair<Integer, Integer>> tones = new ArrayList<>();

        // The regex "/s" matches a literal slash followed by s, so each such pair becomes "0"; for
        // example "46.105130/s" becomes "46.1051300".
        String ivalue = value.replaceAll("/s", "0");
        ivalue = ivalue.trim();

        // "460063 100, 380 100, 0 0, 0 0, 0 0, 310 100"
        final String[] notes = ivalue.split(",");

        for (String note : notes) {

            note = note.trim(); // note = "460063 100";

            final String[] parts = note.split(" "); // parts = {"460063", "100"}
            // An entry must split into exactly two pieces on single spaces, otherwise it is
            // dropped. "380  100" (two spaces) gives three pieces and is dropped.
            if (parts.length != 2) {
                continue;
            }

            final String freqObject = parts[0];

            int displaySoundNote = DisplaySoundNote.fromString(freqObject);

            int freq = (int) DisplaySoundNote.getFreq(displaySoundNote);
            // When the note lookup yields 0, the text is read as a plain integer instead. Text
            // that is neither a note nor an integer gives frequency 0 rather than an error.
            if (freq == 0) {

                // if displaySoundNote returns a 0 - try getting numerical value

                try {
                    freq = Integer.valueOf(freqObject);
                } catch (Exception e) {
                    freq = 0;
                }
            }

            int duration;
            try {
                duration = Integer.valueOf(parts[1]);
            } catch (Exception e) {
                duration = 0;
            }

            final Pair<Integer, Integer> pair = new Pair<>(freq, duration);
            tones.add(pair);
        }

        return tones;
    }

    private List<Pair<Integer, Integer>> tonesOld() {
        final List<Pair<Integer, Integer>> tones = new ArrayList<>();

        String ivalue = value.replaceAll("/s", "0");

        // "460063 100 380 100 46.105130/s 444 100 232"
        final String[] parts = ivalue.split(" ");
        // The pieces must come in an even count. "380 100 444 100" gives (380,100),(444,100). An
        // odd count, including an empty value (since "" splits to one piece), logs an error and
        // returns an empty list, so the record then carries a count of 0.
        if (parts.length % 2 == 0) {
            for (int i = 0; i < parts.length; i += 2) {

                final String freqObject = parts[i];

                int displaySoundNote = DisplaySoundNote.fromString(freqObject);

                int freq = (int) DisplaySoundNote.getFreq(displaySoundNote);
                if (freq == 0) {

                    // if displaySoundNote returns a 0 - try getting numerical value

                    try {
                        freq = Integer.valueOf(freqObject);
                    } catch (Exception e) {
                        freq = 0;
                    }
                }

                int duration;
                try {
                    duration = Integer.valueOf(parts[i + 1]);
                } catch (Exception e) {
                    duration = 0;
                }


                final Pair<Integer, Integer> pair = new Pair<>(freq, duration);
                tones.add(pair);
            }

        } else {
            L.e("tonesOld error decoding tones");
        }

        return tones;
    }

    public static DisplaySound fromJson(JSONObject json) {
        DisplaySound displaySound = new DisplaySound();
        displaySound.populateWithJson(json);
        return displaySound;
    }

}
