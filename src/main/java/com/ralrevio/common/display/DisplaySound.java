package com.ralrevio.common.display;

import android.util.Pair;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sound record built from a text value of frequency and length pairs.
 */
public class DisplaySound extends DisplayObject {

	@SuppressWarnings("hiding")
	private static final String							TAG			= "DisplaySound";

	@SuppressWarnings("hiding")
	private static final Logger L			= new Logger(TAG);

	// region Chacha data

    /** sequence of numbers and spaces that represent tones and lengths. */
	private String value;

	// endregion

	// region THIS method needs to call super.xyz()

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        // Layout: type byte 8, uint16 LE body length, then the body. The body is source byte, key
        // byte, uint16 count, then uint16 frequency and uint16 length per tone. Example: two tones
        // give a 12-byte body and a 15-byte record.
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        ByteArrayOutputStream toneData = new ByteArrayOutputStream();
        List<Pair<Integer, Integer>> tones = tones();
        int count = tones.size();    // number of tone/length pairs
        toneData.write(getSource());
        toneData.write(getBinaryKey());    // key -- no flags
        toneData.write(Encode.uint16_LE(count));

        for (Pair<Integer, Integer> tone : tones) {
            toneData.write(Encode.uint16_LE(tone.first));
            toneData.write(Encode.uint16_LE(tone.second));
        }

        data.write(8);    // sound record type
        byte[] tmp = toneData.toByteArray();
        data.write(Encode.uint16_LE(tmp.length));
        data.write(tmp);

        return data.toByteArray();
    }

	@SuppressWarnings("boxing")
    @Override
	public void populateFromJson(@NonNull JSONObject json) {
		super.populateFromJson(json); // RETAIN
		// A missing "value" gives an empty string.
		value		= json.optString("value", "");
	}

	/**
	 *	Force convert into a JSON object.
	 */
	@Override
	public JSONObject toJson() {
		try {
			JSONObject json = super.toJson(); // RETAIN
			json.put("value", value);
			return json;
		} catch (JSONException e) {
			L.e("toJson" + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	// endregion

	@Override
	public String toString() {
		return "DisplaySound [value=" + value + ", getBinaryKey()=" + getBinaryKey() + ", getKey()=" + getKey() + "]";
	}

	/**
	 * Used by fromJson. Does the same as populateFromJson.
	 */
	private void populateWithJson(JSONObject json) {
		super.populateFromJson(json); // RETAIN
		value		= json.optString("value", "");
	}

	/**
	 *	Create a list of tones, and lengths.<br>
	 *	E.g. <code>[<br>
	 *				 {FREQ = 440 DUR = 100},<br>
	 *				 {FREQ =   0 DUR = 100},<br>
	 *				 {FREQ = 880 DUR = 100},<br>
	 *        	   ]</code><br>
	 *	@return ArrayList<Pair<Integer, Integer>>
	 */
	private List<Pair<Integer, Integer>> tones() {
		// A comma anywhere selects the comma format of "frequency length" entries. Otherwise the
		// value is read as space-separated tokens alternating frequency and length.
		if (!value.contains(",")) {
			L.d("tones need to use tonesOld");
			return tonesOld();
		}
		L.d("tones using new method");
		List<Pair<Integer, Integer>> tones = new ArrayList<>();
        String processedValue = value.replaceAll("/s", "0").trim();     // remove possible spaces
        String[] components = processedValue.split(",");      // split on commas
		for (String toneString : components) {
			toneString = toneString.trim();
			String[] parts = toneString.split(" ");
			// An entry must split into exactly two parts on single spaces. Any other entry is
			// dropped without a log.
			if (parts.length == 2) {
				String freqObject = parts[0];
                Tone displaySoundNote = Tone.fromName(freqObject);
                int frequency = (int) displaySoundNote.getFrequency();
				// Zero from the note lookup means the text is not a note name, so it is parsed as
				// an integer. Unparseable text gives frequency 0.
				if (frequency == 0) {
                    try {
                        frequency =  Integer.valueOf(freqObject);
                    } catch (Exception ex) {
                        frequency = 0;
					}
				}
				int length;
				try {
					// An unparseable length becomes 0 rather than dropping the tone.
					length = Integer.valueOf(parts[1]);
				} catch (Exception e) {
					length = 0;
				}
				Pair<Integer, Integer> tone = new Pair<>(frequency, length);
				tones.add(tone);
			}
		}
        return tones;
	}

	private List<Pair<Integer, Integer>> tonesOld() {
        List<Pair<Integer, Integer>> tones = new ArrayList<>();
        String processedValue = value.replaceAll("/s", "0");		// replace /s with 0
        String[] components = processedValue.split(" ");			// split on spaces

		// An odd token count rejects the whole value and returns an empty list, so the record
		// carries count 0. Double spaces produce empty tokens that shift the pairing.
		if (components.length % 2 == 0) {
			for (int i = 0; i < components.length; i += 2) {
				String freqObject = components[i];

                // first, check if freqObject is a note name
                Tone displaySoundNote = Tone.fromName(freqObject);
                int frequency = (int) displaySoundNote.getFrequency();

				// if not a note name, freqObject is an integer
				if (frequency == 0) {
					try {
                        frequency =  Integer.valueOf(freqObject);
                    } catch (Exception ex) {
                        frequency = 0;
					}
				}
				
				// now get the length
				int length;
				try {
					length = Integer.valueOf(components[i + 1]);
				} catch (Exception ex) {
					length = 0;
				}

                Pair<Integer, Integer> tone = new Pair<>(frequency, length);
                tones.add(tone);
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
