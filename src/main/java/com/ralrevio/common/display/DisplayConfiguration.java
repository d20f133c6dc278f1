/*
 * Holds one display configuration: an ordered list of pages, global strings and sounds, button
 * codes, an id, a name and a custom string map. It is loaded from JSON (string, stream, file or
 * raw resource) and written back to JSON or to a versioned binary payload. Every method that
 * changes the page list or a page's hidden flag ends with hydrate, which reorders the pages so
 * visible ones come before hidden ones, rebuilds the visiblePages cache and renumbers pages and
 * elements. Binary output assigns binary keys first, then encodes the header, the pages and, for
 * version 3, the global sections.
 */
package com.ralrevio.common.display;

import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to represent a full Wahoo Display screen/button configuration
 *
 * The user may set a custom data store based on key values in {@link #setCustom(String, String)}.
 *
 */
public class DisplayConfiguration {

    private static final Logger L = new Logger("DisplayConfiguration");

    private static final int WF_DISPLAY_INVALID_KEY = 0xFF;

    /**
     * Replaced as a whole by populateFromJson; its codes for button masks 1, 2, 4, 8 (and 16 in
     * version 3) are written into the binary header.
     */
    private @NonNull
    DisplayButtonCfg buttons = new DisplayButtonCfg();
    /**
     * May be null; getId maps null to an empty string, so the binary id field then has length 0,
     * but toJson and toString use the raw field.
     */
    private String id;
    private @NonNull String name = "";
    /**
     * setCustom deletes a key instead of storing a null value, so no entry in this map is null.
     */
    private Map<String, String> custom = new HashMap<>();
    /**
     * Master page order; after each hydrate every visible page precedes every hidden one, keeping
     * their relative order within each group.
     */
    private @NonNull
    final List<DisplayPage> pages = new ArrayList<>();
    /**
     * Global sounds and strings filled only from JSON; in version 3 they get global binary keys
     * and are written as their own sections after the pages.
     */
    private final List<DisplayObject> sounds = new ArrayList<>();
    private final List<DisplayObject> strings = new ArrayList<>();

    /**
     * Cache rebuilt only by hydrate, so it goes stale if pages or hidden flags change without
     * going through this class.
     */
    private final List<DisplayPage> visiblePages = new ArrayList<>();

    public DisplayConfiguration() {
    }

    public DisplayConfiguration(String id) {
        this.id = id;
    }

    /**
     * Duplicates are detected with List.contains, so equals decides. The page is appended and
     * hydrate then moves it before any hidden pages: with [V1, H1], adding visible V2 gives [V1,
     * V2, H1].
     */
    public void addPage(DisplayPage page) {
        L.d("addPage");

        if (pages.contains(page)) {
            throw new AssertionError("Page already exists. Duplicates not permitted");
        }
        pages.add(page);
        hydrate();
    }

    /**
     * Keys are reassigned on every call, just before encoding, so they match the current page
     * order. An unknown version falls back to the version 3 layout but still passes the requested
     * number through, and that number becomes the payload's first byte (version 5 writes 5).
     */
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        L.i("binaryRepresentationForVersion", version);

        switch (version) {
            case 1:
            case 2:
                assignBinaryKeysForVersion1or2();
                return binaryRepresentationForVersion1or2(version);
            case 3:
                assignBinaryKeysForVersion3orHigher();
                return binaryRepresentationForVersion3(version);
            default:
                L.e("binaryRepresentationForVersion unrecognized version", version, "Using version3");
                assignBinaryKeysForVersion3orHigher();
                return binaryRepresentationForVersion3(version);
        }
    }

    /**
     * hydrate on the empty list also empties visiblePages.
     */
    public void clearPages() {
        L.d("clearPages");

        pages.clear();
        hydrate();
    }

    /**
     * Iterates the visiblePages cache while removing from pages, a different list, so no
     * ConcurrentModificationException; afterwards only hidden pages remain.
     */
    public void clearVisiblePages() {
        L.d("clearVisiblePages");

        for (DisplayPage page : getVisiblePages()) {
            pages.remove(page);
        }
        hydrate();
    }

    /**
     * Concatenates each page's matches in page order; the result is a new list and is empty when
     * nothing matches.
     */
    public List<DisplayElement> findElementsWithUpdateKey(String updateKey) {
        List<DisplayElement> elements = new ArrayList<>();

        for (DisplayPage page : pages) {
            elements.addAll(page.findElementsWithUpdateKey(updateKey));
        }
        return elements;
    }

    public @NonNull
    DisplayButtonCfg getButtonCfg() {
        return buttons;
    }

    /**
     * Fetch the value for a user field.
     */
    public String getCustom(String key) {
        return custom.get(key);
    }

    /**
     * Returns the first global sound with this key. Otherwise it builds a new system-source sound
     * whose binary key comes from DisplaySystemSoundKey.fromString; that sound is not added to the
     * sounds list.
     */
    public DisplaySound getDisplaySound(String key) {
        for (DisplayObject object : sounds) {
            if (object.getKey().equals(key)) {
                return (DisplaySound) object;
            }
        }

        Integer systemSound = DisplaySystemSoundKey.fromString(key);

        DisplaySound sound = new DisplaySound();
        sound.setSource(1);
        sound.setBinaryKey(systemSound);
        return sound;
    }

    @Deprecated
    public List<DisplayElement> getElementsForKey(String updateKey) {
        return findElementsWithUpdateKey(updateKey);
    }

    /**
     * Builds a new list on each call, in page order; since hydrate puts hidden pages last, this is
     * the tail of pages.
     */
    public List<DisplayPage> getHiddenPages() {
        final List<DisplayPage> hiddenPages = new ArrayList<>();
        for (DisplayPage page : pages) {
            if (page.isHidden()) {
                hiddenPages.add(page);
            }
        }
        return hiddenPages;
    }

    /**
     * Get the unique identifier for this configuration.
     */
    public @NonNull
    String getId() {
        return id != null ? id : "";
    }

    /**
     * Get the human-readable name.
     */
    public @NonNull
    String getName() {
        return name;
    }

    /**
     * An out-of-range index is logged and yields null instead of throwing; setPageHidden relies on
     * this null.
     */
    public DisplayPage getPage(int index) {
        try {
            return pages.get(index);
        } catch (IndexOutOfBoundsException e) {
            L.e("getPage", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Linear search; returns the first page whose key equals the argument, or null.
     */
    public DisplayPage getPage(String key) {
        for (DisplayPage page : pages) {
            if (page.getKey().equals(key)) {
                return page;
            }
        }
        return null;
    }

    /**
     * Get the number of pages in this configuration.
     */
    public int getPageCount() {
        return pages.size();
    }

    /**
     * Fetch all pages in this configuration.
     *
     * All modifications should be done via
     * {@link #addPage(DisplayPage)},
     * {@link #insertPage(DisplayPage, int)},
     * {@link #removePage(DisplayPage)},
     * and
     * {@link #movePage(DisplayPage, int)}
     */
    public @NonNull
    List<DisplayPage> getPages() {
        // The live list, not a copy, so direct edits skip hydrate and leave visiblePages and
        // indexes stale.
        return pages;
    }

    /**
     * Get a sorted list of visible pages from a list of mixed visible and hidden pages
     * The sort order (position) (in terms of visible pages) is maintained
     */
    public @NonNull
    List<DisplayPage> getVisiblePages() {
        // The live cache, not a copy, so callers see it change after the next hydrate.
        return visiblePages;
    }

    /**
     * The index applies before hydrate re-sorts. With [V1, H1], inserting visible V2 at 2 gives
     * [V1, H1, V2], then hydrate gives [V1, V2, H1]. An index beyond the size throws
     * IndexOutOfBoundsException.
     */
    public void insertPage(DisplayPage page, int index) {
        L.d("insertPage", index);

        if (pages.contains(page)) {
            throw new AssertionError("Page already exists. Duplicates not permitted");
        }
        pages.add(index, page);
        hydrate();
    }

    /**
     * newIndex counts positions after the page is removed. With visible [A, B, C], moving A to 2
     * yields [B, C, A]. A visible page moved among hidden ones is pulled back to the end of the
     * visible block by hydrate.
     */
    public boolean movePage(DisplayPage page, int newIndex) {
        L.d("movePage", page, newIndex);

        if (pages.contains(page)) {
            pages.remove(page);
            pages.add(newIndex, page);
            hydrate();
            return true;
        } else {
            L.e("movePage page not found", page);
            return false;
        }
    }

    /**
     * Pages, strings and sounds are appended to the existing lists, not replaced, while id and
     * name fall back to an empty string when absent. A JSONException stops parsing at that point
     * and is only logged: items already added stay, and hydrate does not run.
     */
    public void populateFromJson(JSONObject json) {

        try {
            this.buttons = DisplayJsonUtil.parseButtonCfg(json);

            this.id = json.optString("id", "");
            this.name = json.optString("name", "");
            this.custom = DisplayJsonUtil.optMap(json, "custom", this.custom);

            if (json.has("pages")) {
                JSONArray jarr = json.getJSONArray("pages");

                for (int i = 0, length = jarr.length(); i < length; ++i) {
                    DisplayPage page = DisplayPage.fromJson(jarr.getJSONObject(i));
                    // A null page is turned into a JSONException so the whole load stops instead
                    // of storing null.
                    if (page == null) {
                        throw new JSONException("fromJson DisplayPage.fromJson FAILED");
                    }
                    pages.add(page);
                }
            }

            if (json.has("strings")) {
                JSONArray jarr = json.getJSONArray("strings");
                for (int i = 0, length = jarr.length(); i < length; ++i) {
                    DisplayGlobalString str = DisplayGlobalString.fromJson(jarr.getJSONObject(i));
                    strings.add(str);
                }
            }

            if (json.has("sounds")) {
                JSONArray jarr = json.getJSONArray("sounds");
                for (int i = 0, length = jarr.length(); i < length; ++i) {
                    DisplaySound sound = DisplaySound.fromJson(jarr.getJSONObject(i));
                    sounds.add(sound);
                }
            }
            // Runs once after all pages are added, so loaded pages are sorted and numbered
            // together.
            hydrate();

        } catch (JSONException e) {
            L.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Removal uses equals; if the page is absent the list is unchanged, but hydrate still runs.
     */
    public void removePage(DisplayPage page) {
        L.d("removePage", page.getPageIndex());

        pages.remove(page);
        hydrate();
    }

    /**
     * Uses the index overload of List.remove, so the index follows the hydrated order and
     * out-of-range values throw.
     */
    public void removePage(int index) {
        L.d("removePage", index);

        pages.remove(index);
        hydrate();
    }

    /**
     * A null value deletes the key. Returns this so calls can be chained.
     */
    public DisplayConfiguration setCustom(String key, String value) {
        if (value != null) {
            custom.put(key, value);
        } else {
            custom.remove(key);
        }
        return this;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Set a human-readable name.
     */
    public DisplayConfiguration setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * The index refers to the current hydrated order. hydrate runs only when the flag actually
     * changes, and true is returned even when it was already set. Hiding index 0 of [V0, V1, H2]
     * gives [V1, V0, H2], because the hidden pages keep their prior order.
     */
    public boolean setPageHidden(int index, boolean hidden) {
        DisplayPage page = getPage(index);
        if (page != null) {
            if (page.isHidden() != hidden) {
                page.setHidden(hidden);
                hydrate();
            }
            return true;
        } else {
            L.e("setPageHidden page not found", index);
            return false;
        }
    }

    /**
     * The arrays follow the in-memory order, so pages come out visible first. On a JSONException
     * this returns null.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("buttons", buttons.toJson());
            json.put("id", id);
            json.put("name", name);

            JSONArray jarr = new JSONArray();
            for (DisplayPage displayPage : pages) {
                jarr.put(displayPage.toJson());
            }
            json.put("pages", jarr);

            jarr = new JSONArray();
            for (DisplayObject string : strings) {
                jarr.put(string.toJson());
            }
            json.put("strings", jarr);

            jarr = new JSONArray();
            for (DisplayObject sound : sounds) {
                jarr.put(sound.toJson());
            }
            json.put("sounds", jarr);

            JSONObject json_custom = new JSONObject();
            for (Map.Entry<String, String> entry : custom.entrySet()) {
                json_custom.put(entry.getKey(), entry.getValue());
            }
            json.put("custom", json_custom);

            return json;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public String toJsonStr() {
        return toJson().toString();
    }

    /**
     * Only strings and sounds are allowed; the other sections throw AssertionError. Each element
     * with a positive system key gets source 1 and that key. Every other element gets source 2 and
     * a global key, numbered from 1 with one key per distinct element key. For non-system strings
     * "a", "b", "a" this gives 1, 2, 1, and the returned map is {a=1, b=2}.
     */
    private Map<String, Integer> assignBinaryKeysForSection(DisplaySection section) {
        List<DisplayObject> elements = null;
        switch (section) {
            case WF_DISPLAY_SECTION_STRINGS:
                elements = strings;
                break;
            case WF_DISPLAY_SECTION_SOUNDS:
                elements = sounds;
                break;
            case WF_DISPLAY_SECTION_PAGES:
            case WF_DISPLAY_SECTION_BUTTONS:
            case WF_DISPLAY_SECTION_BITMAPS:
                throw new AssertionError(section.name());
            default:
        }

        final Map<String, Integer> globalKeys = new HashMap<>();
        int binaryKey = 1; // binaryKey 0 is reserved for system elements

        for (DisplayObject element : elements) {
            Integer tempBinaryKey = null;

            switch (section) {
                case WF_DISPLAY_SECTION_STRINGS:
                    tempBinaryKey = DisplaySystemStringKey.fromString(element.getKey());
                    break;
                case WF_DISPLAY_SECTION_SOUNDS:
                    tempBinaryKey = DisplaySystemSoundKey.fromString(element.getKey());
                    break;
                case WF_DISPLAY_SECTION_PAGES:
                case WF_DISPLAY_SECTION_BUTTONS:
                case WF_DISPLAY_SECTION_BITMAPS:
                    throw new AssertionError(section.name());
                default:
            }

            // Unboxes the lookup result, so this relies on fromString returning a non-null
            // Integer, with 0 or less meaning not a system key.
            if (tempBinaryKey > 0) {
                // this is a system value
                element.setSource(1); // wfSystemKey
                element.setBinaryKey(tempBinaryKey);
            } else {
                tempBinaryKey = globalKeys.get(element.getKey());
                if (tempBinaryKey != null) {
                    // this global is used elsewhere
                    element.setSource(2); // wfGlobalKey
                    element.setBinaryKey(tempBinaryKey);
                } else {
                    // this global hasn't been seen yet
                    element.setSource(2); // wfGlobalKey
                    element.setBinaryKey(binaryKey++);
                    globalKeys.put(element.getKey(), element.getBinaryKey());
                }
            }
        }
        return globalKeys;
    }

    /**
     * Page keys count from 0 in page order, and element keys restart at 0 on each page across
     * getAllElements. The counters are bytes, so past 127 they wrap to negative values.
     */
    private void assignBinaryKeysForVersion1or2() {
        byte pageBinaryKey = 0;

        for (DisplayPage page : pages) {
            page.setBinaryKey(pageBinaryKey++);

            byte elementBinaryKey = 0;
            for (DisplayElement element : page.getAllElements()) {
                element.setBinaryKey(elementBinaryKey++);
            }
        }
    }

    /**
     * The string and sound sections are keyed first because the page and element steps below look
     * up their maps. A page sound resolves to a system key, then to a global key, and otherwise to
     * 255 for both source and key.
     */
    private void assignBinaryKeysForVersion3orHigher() {

        final Map<String, Integer> globalStringKeys = assignBinaryKeysForSection(DisplaySection.WF_DISPLAY_SECTION_STRINGS);
        final Map<String, Integer> globalSoundKeys = assignBinaryKeysForSection(DisplaySection.WF_DISPLAY_SECTION_SOUNDS);
        int pageBinaryKey = 0;

        for (DisplayPage page : pages) {
            page.setBinaryKey(pageBinaryKey++);

            Integer displaySystemSoundKey = DisplaySystemSoundKey.fromString(page.getSoundKey());

            // A zero result means the sound key is not a system sound.
            if (displaySystemSoundKey != 0) {
                // this is a system value
                page.setSoundSource(1); // wfSystemKey
                page.setSoundBinaryKey(displaySystemSoundKey);
            } else {
                Integer tempBinaryKey = globalSoundKeys.get(page.getSoundKey());

                if (tempBinaryKey != null) {
                    // this global is used elsewhere
                    page.setSoundSource(2); // wfGlobalKey
                    page.setSoundBinaryKey(tempBinaryKey);
                } else {
                    // unknown sound, not added to the global list
                    page.setSoundSource(255); // wfInvalidKey
                    page.setSoundBinaryKey(255); // wfInvalidKey
                }
            }

            // page-scoped element keys restart at 0 for each page
            int elementBinaryKey = 0;
            List<DisplayElement> allElements = page.getAllElements();
            for (DisplayElement element : allElements) {
                // first see if this is a system notification
                int displaySystemStringKey = DisplaySystemStringKey.fromString(element.getKey());
                if (displaySystemStringKey != 0) {
                    Integer tempBinaryKey = displaySystemStringKey;
                    // this is a system value
                    element.setSource(1); // wfSystemKey
                    element.setBinaryKey(tempBinaryKey);
                    continue;
                }

                Integer tempBinaryKey = null;
                // Only DisplayElementString elements can bind to a global string key. Take a page
                // with a system notification, a string "title" with global key 1 and another
                // element: they get (1, its system key), (2, 1) and (0, 0). The page counter
                // advances only for source 0.
                if (element instanceof DisplayElementString) {
                    tempBinaryKey = globalStringKeys.get(element.getKey());
                }

                if (tempBinaryKey != null) {
                    // this global is used elsewhere
                    element.setSource(2); // wfGlobalKey
                    element.setBinaryKey(tempBinaryKey);
                } else {
                    element.setSource(0); // wfPageKey
                    element.setBinaryKey(elementBinaryKey++);
                }
            }
        }
    }

    /**
     * Only strings and sounds have data, so other sections, and empty lists, return an empty array
     * with no header. Elements whose encoding is null are skipped and not counted. The header is
     * the section code, the element data's byte length and the count, both through
     * Encode.uint16_LE. Two strings of 5 and 7 bytes give length 12 and count 2.
     */
    private byte[] binaryRepresenstationForSection(DisplaySection section, int version) throws Exception {
        List<DisplayObject> elements = null;

        switch (section) {
            case WF_DISPLAY_SECTION_STRINGS:
                elements = strings;
                break;
            case WF_DISPLAY_SECTION_SOUNDS:
                elements = sounds;
                break;
            case WF_DISPLAY_SECTION_BUTTONS:
            case WF_DISPLAY_SECTION_PAGES:
            case WF_DISPLAY_SECTION_BITMAPS:
            default:
        }

        final ByteArrayOutputStream binaryData = new ByteArrayOutputStream();

        if (elements != null && !elements.isEmpty()) {

            int count = 0;
            ByteArrayOutputStream elementsData = new ByteArrayOutputStream();

            for (DisplayObject element : elements) {
                byte[] elementData = element.binaryRepresentationForVersion(version);

                if (elementData != null) {
                    count += 1;
                    elementsData.write(elementData);
                }
            }

            binaryData.write(section.getCode());
            binaryData.write(Encode.uint16_LE(elementsData.size()));
            binaryData.write(Encode.uint16_LE(count));
            binaryData.write(elementsData.toByteArray());
        }

        return binaryData.toByteArray();
    }

    /**
     * Begins with a constant 1 rather than the version, then the id length and id bytes in the
     * platform default charset, button count 4 with four codes, the page count and each page's
     * encoding. write(int) keeps only the low 8 bits, so lengths or counts above 255 wrap.
     */
    private byte[] binaryRepresentationForVersion1or2(int version) throws Exception {
        byte[] configIDData = getId().getBytes();
        final ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
        binaryData.write(1);
        binaryData.write(configIDData.length);
        binaryData.write(configIDData);
        int btnCount = 4;
        binaryData.write(btnCount);
        binaryData.write(buttons.getCode(1));
        binaryData.write(buttons.getCode(2));
        binaryData.write(buttons.getCode(4));
        binaryData.write(buttons.getCode(8));
        binaryData.write(pages.size());
        for (DisplayPage page : pages) {
            binaryData.write(page.binaryRepresentationForVersion(version));
        }
        return binaryData.toByteArray();
    }

    /**
     * Layout: version byte, id length and bytes, a 6-byte button block (count 5, then the codes
     * for masks 1, 2, 4, 8, 16), page count, the pages, then the strings, sounds and bitmaps
     * sections. The bitmaps section is always empty here, so it adds no bytes.
     */
    private byte[] binaryRepresentationForVersion3(int version) throws Exception {
        L.d("binaryRepresentationForVersion3");

        // first, make the payload
        final ByteArrayOutputStream payloadData = new ByteArrayOutputStream();
        payloadData.write(version);

        // first add the config ID
        byte[] configIDData = getId().getBytes();
        payloadData.write(configIDData.length);
        payloadData.write(configIDData);

        // then add the config buttons
        byte[] buttonData = new byte[6];
        buttonData[0] = 5;
        buttonData[1] = buttons.getCode(1);
        buttonData[2] = buttons.getCode(2);
        buttonData[3] = buttons.getCode(4);
        buttonData[4] = buttons.getCode(8);
        buttonData[5] = buttons.getCode(16);
        payloadData.write(buttonData);

        // write our page count
        payloadData.write(pages.size());
        // byteToHexString shows the count as a byte, so 200 pages would log C8.
        L.i("binaryRepresentationForVersion3 PAGE#", byteToHexString((byte) pages.size()));

        // write our pages
        for (DisplayPage page : pages) {
            byte[] pageData = page.binaryRepresentationForVersion(version);
            payloadData.write(pageData);
        }

        // write our strings section
        byte[] sectionData = binaryRepresenstationForSection(DisplaySection.WF_DISPLAY_SECTION_STRINGS, version);
        payloadData.write(sectionData);

        // write our sounds section
        byte[] sectionData1 = binaryRepresenstationForSection(DisplaySection.WF_DISPLAY_SECTION_SOUNDS, version);
        payloadData.write(sectionData1);

        // write our bitmaps section
        byte[] sectionData2 = binaryRepresenstationForSection(DisplaySection.WF_DISPLAY_SECTION_BITMAPS, version);
        payloadData.write(sectionData2);

        return payloadData.toByteArray();
    }

    /**
     * Stable partition, then renumbering. page.hydrate receives the page's post-sort position.
     * cfgIndex runs across the whole configuration, depth-first over top-level elements and one
     * level of group children. Page 0 holding a and group g{b, c}, then page 1 holding d, gives
     * a=0, g=1, b=2, c=3, d=4.
     */
    private void hydrate() {
        L.v("hydrate");
        if (pages == null) {
            return;
        }
        // sort the configuration pages such that visible pages occur first, then hidden pages
        // ... in the proper order
        // first remove our "visible" pages:
        visiblePages.clear();
        List<DisplayPage> hidden = new ArrayList<>();

        for (DisplayPage page : pages) {
            if (page.isHidden()) {
                hidden.add(page);
            } else {
                visiblePages.add(page);
            }
        }

        // Rebuilt in place because pages is final and callers may hold the list returned by
        // getPages.
        pages.clear();
        pages.addAll(visiblePages);
        pages.addAll(hidden);
        int cfgIndex = 0;


        for (int pageIndex = 0, size = pages.size(); pageIndex < size; ++pageIndex) {
            DisplayPage page = pages.get(pageIndex);
            page.hydrate(pageIndex);
            for (DisplayElement pageEl : page.getElements()) {
                pageEl.hydrate(cfgIndex++, page, null);

                if (pageEl instanceof DisplayElementGroup) {
                    DisplayElementGroup pageGrp = (DisplayElementGroup) pageEl;
                    for (DisplayElement grpEl : pageGrp.getElements()) {
                        grpEl.hydrate(cfgIndex++, page, pageGrp);
                    }
                }
            }
        }
    }

    /**
     * A missing file is logged and yields null; otherwise parsing is left to fromStream.
     */
    public static DisplayConfiguration fromFile(File file) {
        L.d("fromFile");

        try {
            InputStream is = new FileInputStream(file);
            return fromStream(is);
        } catch (FileNotFoundException e) {
            L.e("fromFile", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Always returns a new object, even when populateFromJson stopped partway on a JSON error.
     */
    public static DisplayConfiguration fromJson(JSONObject json) {
        DisplayConfiguration displayConfiguration = new DisplayConfiguration();
        displayConfiguration.populateFromJson(json);
        return displayConfiguration;
    }

    /**
     * Text that is not a JSON object yields null.
     */
    public static DisplayConfiguration fromJson(String jsonStr) {
        L.d("fromJsonString");

        try {
            JSONObject json = new JSONObject(jsonStr);
            return fromJson(json);
        } catch (JSONException e) {
            L.e("fromJsonString " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The stream is closed after parsing, and errors on close are ignored.
     */
    @Nullable
    public static DisplayConfiguration fromRawResource(@NonNull Resources resources, int id) {
        InputStream stream = resources.openRawResource(id);
        if (stream == null) {
            return null;
        }
        DisplayConfiguration config = fromStream(stream);
        try {
            stream.close();
        } catch (IOException ignored) {
        }
        return config;
    }

    /**
     * readLine drops line terminators and the lines are joined with nothing between them; outside
     * string values these breaks are only JSON whitespace. The stream is not closed here, so the
     * caller must close it.
     */
    @Nullable
    public static DisplayConfiguration fromStream(@NonNull InputStream stream) {
        L.d("fromSteam");

        try {
            InputStreamReader isr = new InputStreamReader(stream);
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return fromJson(sb.toString());
        } catch (IOException e) {
            L.e("fromStream " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    private static String bytesToHexString(byte[] b) {
        if (b != null) {
            StringBuilder sb = new StringBuilder();
            for (byte bb : b) {
                sb.append(byteToHexString(bb)).append(" ");
            }
            return sb.toString();
        } else {
            return "null";
        }
    }

    /**
     * For a negative byte, %02X prints the unsigned value, so -1 prints FF.
     */
    private static @NonNull
    String byteToHexString(byte b) {
        return String.format("%02X", b);
    }

    @Override
    public String toString() {
        // Uses the raw id field, so an unset id prints as null.
        return "DisplayConfiguration [id=" + id + ", pages=" + pages.size() + "]";
    }

}
