/*
 * Keeps one function name per display button position and moves it between setters, a JSON form
 * and a small numeric code. Callers pick a field through a DisplayButtonPositionEnum value.
 * getCode reduces the stored name to 1, 2 or 0, and toJson and fromJson read and write the same
 * six key names, so the output of toJson can be fed back to fromJson. JSON errors are logged and
 * turned into a null result instead of being thrown.
 */
package com.ralrevio.common.display;

import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayButtonCfg {

    private static final String TAG = "DisplayButtonCfg";
    private static final Logger L = new Logger(TAG);

    /**
     * Each field is null until set and is cleared to an empty string by clearButtons; the two
     * cases differ in the JSON output.
     */
    private String buttonSouthEastTouched;
    private String buttonNorthEastTouched;
    private String buttonNorthWestTouched;
    private String buttonSouthWestTouched;
    private String buttonFrontTouched;
    private String buttonScreenTouched;

    /**
     * A code outside the six positions throws AssertionError rather than returning null, so null
     * here means only that the position has no function yet.
     */
    @Nullable
    public String getButtonFunction(@DisplayButtonPosition.DisplayButtonPositionEnum int buttonPosition) {
        switch (buttonPosition) {
            case DisplayButtonPosition.SOUTH_EAST: return this.buttonSouthEastTouched;
            case DisplayButtonPosition.NORTH_EAST: return this.buttonNorthEastTouched;
            case DisplayButtonPosition.NORTH_WEST: return this.buttonNorthWestTouched;
            case DisplayButtonPosition.SOUTH_WEST: return this.buttonSouthWestTouched;
            case DisplayButtonPosition.FRONT: return this.buttonFrontTouched;
            case DisplayButtonPosition.SCREEN: return this.buttonScreenTouched;
            default: throw new AssertionError("Unexpected enum constant " + buttonPosition);
        }
    }
    
    /**
     * Matching is case-insensitive and ignores surrounding blanks, so " HardwarePageRight "
     * becomes "hardwarepageright" and gives 2. A null, empty or any other name gives 0, so 0
     * cannot tell an unset button from one with an unknown function.
     */
    public byte getCode(@DisplayButtonPosition.DisplayButtonPositionEnum int buttonPosition) {
        String func = getButtonFunction(buttonPosition);
        if (func != null) {
            func = func.toLowerCase(Locale.US).trim();
            if (func.equals("hardwarepageleft")) {
                return 1;
            } else if (func.equals("hardwarepageright")) {
                return 2;
            } else {
                return 0;
            }
        }
        return 0;
    }
    
    /**
     * Null is accepted and makes the position unset again; a code outside the six positions throws
     * AssertionError.
     */
    public void setButtonFunction(@DisplayButtonPosition.DisplayButtonPositionEnum int buttonPosition, @Nullable String buttonFunction) {
        switch (buttonPosition) {
            case DisplayButtonPosition.SOUTH_EAST: this.buttonSouthEastTouched = buttonFunction; break;
            case DisplayButtonPosition.NORTH_EAST: this.buttonNorthEastTouched = buttonFunction; break;
            case DisplayButtonPosition.NORTH_WEST: this.buttonNorthWestTouched = buttonFunction; break;
            case DisplayButtonPosition.SOUTH_WEST: this.buttonSouthWestTouched = buttonFunction; break;
            case DisplayButtonPosition.FRONT: this.buttonFrontTouched = buttonFunction; break;
            case DisplayButtonPosition.SCREEN: this.buttonScreenTouched = buttonFunction; break;
            default: throw new AssertionError("Unexpected enum constant " + buttonPosition);
        }
    }

    public JSONObject toJson() {
        // JSONObject.put with a null value leaves the key out, so unset buttons are absent from
        // the result, while cleared buttons appear with an empty string.
        try {
            JSONObject json = new JSONObject();
            json.put("buttonNorthEastTouched", this.buttonNorthEastTouched);
            json.put("buttonNorthWestTouched", this.buttonNorthWestTouched);
            json.put("buttonSouthEastTouched", this.buttonSouthEastTouched);
            json.put("buttonSouthWestTouched", this.buttonSouthWestTouched);
            json.put("buttonFrontTouched", this.buttonFrontTouched);
            json.put("buttonScreenTouched", this.buttonScreenTouched);
            return json;
            
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Accepts either a JSONObject with the six named keys or a JSONArray of objects that each
     * carry a key and an action; keys missing from the input leave that button null. Any
     * JSONException, including one from a non-object array element, makes the whole call return
     * null rather than a partly filled config.
     */
    public static DisplayButtonCfg fromJson(Object jsonObj) {
        try {
            DisplayButtonCfg displayButtonCfg = new DisplayButtonCfg();
            if (jsonObj instanceof JSONObject) {
                JSONObject json = (JSONObject)jsonObj; // Buttons as named fields
                if (json.has("buttonNorthEastTouched")) {
                    displayButtonCfg.buttonNorthEastTouched = json.getString("buttonNorthEastTouched"); 
                }
                if (json.has("buttonNorthWestTouched")) {
                    displayButtonCfg.buttonNorthWestTouched = json.getString("buttonNorthWestTouched"); 
                }
                if (json.has("buttonSouthEastTouched")) {
                    displayButtonCfg.buttonSouthEastTouched = json.getString("buttonSouthEastTouched"); 
                }
                if (json.has("buttonSouthWestTouched")) {
                    displayButtonCfg.buttonSouthWestTouched = json.getString("buttonSouthWestTouched"); 
                }
                if (json.has("buttonFrontTouched")) {
                    displayButtonCfg.buttonFrontTouched = json.getString("buttonFrontTouched"); 
                }
                if (json.has("buttonScreenTouched")) {
                    displayButtonCfg.buttonScreenTouched = json.getString("buttonScreenTouched"); 
                }
                
            } else if (jsonObj instanceof JSONArray) {
                JSONArray jarr = (JSONArray)jsonObj; // Buttons as a list of key/action pairs
                int length = jarr.length();
                // Array entries are applied in order, so if a key repeats, the last action wins.
                // An entry lacking key or action is skipped without a log.
                for (int i = 0; i < length; i++) {
                    JSONObject json_button = jarr.getJSONObject(i); // Get each button

                    if (json_button.has("key") && json_button.has("action")) {
                        String key = json_button.getString("key");
                        String action = json_button.getString("action");

                        if (key.equals("buttonNorthEastTouched")) {
                            displayButtonCfg.buttonNorthEastTouched = action; 
                        } else if (key.equals("buttonNorthWestTouched")) {
                            displayButtonCfg.buttonNorthWestTouched = action; 
                        } else if (key.equals("buttonSouthEastTouched")) {
                            displayButtonCfg.buttonSouthEastTouched = action; 
                        } else if (key.equals("buttonSouthWestTouched")) {
                            displayButtonCfg.buttonSouthWestTouched = action; 
                        } else if (key.equals("buttonFrontTouched")) {
                            displayButtonCfg.buttonFrontTouched = action; 
                        } else if (key.equals("buttonScreenTouched")) {
                            displayButtonCfg.buttonScreenTouched = action; 
                        } else {
                            // Unknown keys are logged and skipped, and the remaining entries are
                            // still read.
                            L.e("fromJson unrecognized button key", key);
                        }
                    }
                }
            } else {
                // Thrown so the catch below turns an unsupported input type into the same null
                // result as bad JSON.
                throw new JSONException("Unexpected DisplayButtonCfg json data " +jsonObj.getClass().getSimpleName());
            }
            return displayButtonCfg;
            
        } catch (JSONException e) {
            L.e("fromJson " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets every button to an empty string rather than null, so getCode returns 0 for each and
     * toJson then writes all six keys.
     */
    public void clearButtons() {
        L.i("clearButtons");
        this.buttonNorthEastTouched = ""; 
        this.buttonNorthWestTouched = ""; 
        this.buttonSouthEastTouched = ""; 
        this.buttonSouthWestTouched = "";
        this.buttonScreenTouched = "";
        this.buttonFrontTouched = "";
    }

}
