/*
 * Holds an ordered list of display pages and a page-ID counter, and guards both with the monitor
 * of a single MustLock object. Pages enter through addPage, which refuses any ID already in the
 * list, while new IDs come from nextPageId, which counts up and never reuses an ID. The whole set
 * can be written to and read from a compact binary form (encode/decode) and JSON
 * (toJson/fromJson), and copy makes a deep copy by sending it through the binary form. Static
 * factories build the default pages and the default configuration, and each new page takes its ID
 * from the counter of the configuration it will join.
 */
package com.ralrevio.crux.display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.track.CruxDefnType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CruxDisplayCfg {
    private static final Logger L = new Logger("CruxDisplayCfg");

    /**
     * Groups all mutable state so that one monitor guards both the page list and the counter;
     * every public method that reads or changes them synchronizes on mustLock.
     */
    private static class MustLock {
        @NonNull
        final Array<CruxDisplayPage> pages = new Array<>();

        /**
         * This is the next ID to hand out, not a count of pages. It is saved and restored as is,
         * so IDs stay unique after a round trip even when pages have been removed.
         */
        int nextPageId = 0;
    }

    @NonNull
    private final MustLock mustLock = new MustLock();

    // ======================================================================================
    // Page management
    // ======================================================================================

    /**
     * Add a 'default' page with the next available page ID
     *
     * @param pageType type of page
     */
    @NonNull
    public CruxDisplayPage addDefaultPage(@NonNull CruxDisplayPageType pageType) {
        // This takes an ID from the counter before adding, so the counter moves on even if addPage
        // refuses the page; the page is returned whether or not it was added.
        CruxDisplayPage pageCfg = getDefault(pageType, nextPageId());
        L.i("addDefaultPage", pageType, pageCfg);
        addPage(pageCfg);
        return pageCfg;
    }

    /**
     * @return true if pageCfg was added
     */
    public boolean addPage(@NonNull CruxDisplayPage pageCfg) {
        // The duplicate check and the add run under the same lock, so two threads cannot both add
        // a page with the same ID.
        synchronized (mustLock) {
            if (!exists(pageCfg.getId())) {
                mustLock.pages.add(pageCfg);
                return true;
            } else {
                L.e("addPage page ID exists", pageCfg);
                return false;
            }
        }
    }

    /**
     * @return true if pageCfg was added
     */
    public boolean addPage(int index, @NonNull CruxDisplayPage pageCfg) {
        // Same ID rule as the method above, but the page is inserted at the given position in the
        // list; the valid range of index is whatever Array.add accepts.
        synchronized (mustLock) {
            if (!exists(pageCfg.getId())) {
                mustLock.pages.add(index, pageCfg);
                return true;
            } else {
                L.e("addPage page ID exists", pageCfg);
                return false;
            }
        }
    }

    /**
     * Create a copy of this displayCfg
     *
     * @return copy of this displayCfg
     */
    @Nullable
    public CruxDisplayCfg copy() {
        // Deep copy by round trip: the whole configuration, including the counter, is encoded to
        // bytes and then decoded into new page objects, so the copy shares no page with this one.
        // It returns null if decoding throws.
        byte[] payload = this.encode();
        Decoder decoder = new Decoder(payload);
        try {
            return decode(decoder);
        } catch (Exception ex) {
            Logger.assert_("CruxDisplayCfg copy failed");
            ex.printStackTrace();
            return null;
        }
    }

    // ======================================================================================
    // Page navigation
    // ======================================================================================

    /**
     * @param pageType type of page
     * @return the first CruxDisplayPage with that pageType
     */
    @Nullable
    public CruxDisplayPage getPage(@NonNull CruxDisplayPageType pageType) {
        // A linear scan in list order, so with several pages of the same type the one nearest the
        // front wins.
        synchronized (mustLock) {
            for (CruxDisplayPage page : mustLock.pages) {
                if (page.getPageType() == pageType) {
                    return page;
                }
            }
            return null;
        }
    }


    /**
     * Get the CruxDisplayPage at index (not page id!)
     *
     * @param index index
     */
    @Nullable
    public CruxDisplayPage getPage(int index) {
        // This looks up a position in the list, not a page ID; once a page is removed or inserted,
        // every later page's index moves.
        synchronized (mustLock) {
            return mustLock.pages.get(index);
        }
    }


    public int getPageCount() {
        synchronized (mustLock) {
            return mustLock.pages.size();
        }
    }

    /**
     * Compares against each page's own ID, so the result does not change when pages move within
     * the list.
     */
    @Nullable
    public CruxDisplayPage getPageWithId(int pageId) {
        synchronized (mustLock) {
            for (CruxDisplayPage pageCfg : mustLock.pages) {
                if (pageCfg.getId() == pageId) {
                    return pageCfg;
                }
            }
            return null;
        }
    }

    /**
     * @return all enabled pages in this instance
     */
    @NonNull
    public ReadOnlyArray<CruxDisplayPage> getPages(boolean incKickr,
                                                   boolean incLap,
                                                   boolean incClimb,
                                                   boolean incMap,
                                                   boolean incSegment,
                                                   boolean incPlan) {
        // A page is left out if any category flag that its type reports is false, and it is also
        // left out if it is disabled. For example, with incMap false a map page is skipped even
        // when enabled. The result is a new array built under the lock, so later changes to the
        // list do not alter it.
        synchronized (mustLock) {
            Array<CruxDisplayPage> pages = new Array<>();
            for (CruxDisplayPage pageCfg : mustLock.pages) {
                CruxDisplayPageType pageType = pageCfg.getPageType();

                if (pageType.isKickr() && !incKickr) continue;
                if (pageType.isLap() && !incLap) continue;
                if (pageType.isClimb() && !incClimb) continue;
                if (pageType.isSegment() && !incSegment) continue;
                if (pageType.isMap() && !incMap) continue;
                if (pageType.isPlannedWorkout() && !incPlan) continue;

                if (pageCfg.isEnabled()) {
                    pages.add(pageCfg);
                }
            }

            return new ReadOnlyArray<>(pages);
        }
    }

    /**
     * @return all pages in this instance
     */
    @NonNull
    public ReadOnlyArray<CruxDisplayPage> getPages() {
        // The list is wrapped under the lock; whether ReadOnlyArray copies the elements or reads
        // through to the list is decided in that class.
        synchronized (mustLock) {
            return new ReadOnlyArray<>(mustLock.pages);
        }
    }


    /**
     * @param pageTypes the page types to look up
     * @return the first page of each given type that exists
     */
    @NonNull
    public Collection<CruxDisplayPage> getDisplayPagesWithType(@NonNull CruxDisplayPageType... pageTypes) {
        // Each type is resolved with getPage, one lock at a time, so only the first page of each
        // type is returned. A HashSet holds the result, so list order is lost and a type named
        // twice still gives one entry. Types with no page are logged and skipped.
        Set<CruxDisplayPage> pages = new HashSet<>();
        for (CruxDisplayPageType pageType : pageTypes) {
            CruxDisplayPage page = getPage(pageType);
            if (page != null) {
                pages.add(page);
            } else {
                L.e("getDisplayPages page", pageType, "null");
            }
        }
        return pages;
    }

    public void log(@NonNull String msg, @NonNull Logger logger) {
        logger.d("==========", msg, "==========");

        // The count is read once, and each page is then fetched by index with a separate call.
        int len = getPageCount();
        logger.d("Page Count:", len);

        for (int i = 0; i < len; i++) {
            CruxDisplayPage displayCfgPage = getPage(i);

            assert displayCfgPage != null;

            String pageTitle = displayCfgPage.getTitle();
            // A blank or whitespace-only title is logged as "<NoTitle>" so the line still shows a
            // readable label.
            if (pageTitle.trim().isEmpty()) pageTitle = "<NoTitle>";
            logger.d("  ", pageTitle, "id=", displayCfgPage.getId());
            logger.d("  ", displayCfgPage.getPageType());

            int defnCount = displayCfgPage.getDefnCount();
            logger.d("    Defn Count:", defnCount);
            logger.d("    Enabled   :", displayCfgPage.isEnabled());

            for (int j = 0; j < defnCount; j++) {
                logger.d("    ", displayCfgPage.getDefn(j));
            }
        }

        logger.d("=========================================");
    }

    /**
     * Returns the current value and then increments it, so a counter at 3 returns 3 and leaves 4.
     * Other methods of this class call it while they already hold mustLock, which works because
     * Java monitors are reentrant.
     */
    public int nextPageId() {
        synchronized (mustLock) {
            int pageId = mustLock.nextPageId;
            mustLock.nextPageId++;
            return pageId;
        }
    }

    /**
     * @param displayCfgPage page to remove
     * @return true if page removed
     */
    public boolean removePage(@NonNull CruxDisplayPage displayCfgPage) {
        synchronized (mustLock) {
            // Returns the result of Array.remove for the given object; the ID counter is not
            // changed, so the removed page's ID is not handed out again.
            return mustLock.pages.remove(displayCfgPage);
        }
    }


    /**
     * @param index index of page to remove
     * @return the removed page
     */
    @Nullable
    public CruxDisplayPage removePage(int index) {
        synchronized (mustLock) {
            // The index is a list position, as in getPage(int); the counter is not touched.
            CruxDisplayPage oldPageCfg = mustLock.pages.remove(index);
            return oldPageCfg;
        }
    }

    /**
     * Add a 'default' page of the given type, or remove all pages of that type
     *
     * @param pageType type of page
     * @param include  true to add, false to remove
     * @return 'true' if the pageArray was modified
     */
    public boolean setPageIncluded(@NonNull CruxDisplayPageType pageType, boolean include) {
        // The check, the add, and the removal all run under one lock, so no other thread can slip
        // in a page of this type in between.
        synchronized (mustLock) {
            boolean changed = false;

            if (include) {
                // Adding happens only when no page of this type exists, so a repeated call with
                // include true changes nothing and returns false.
                if (indexOf(pageType) == -1) {
                    CruxDisplayPage displayCfgPage = getDefault(pageType, nextPageId());
                    L.i("setPageIncluded adding page", displayCfgPage);
                    // The page is appended directly rather than through addPage; its ID comes
                    // straight from the counter.
                    mustLock.pages.add(displayCfgPage);
                    changed = true;
                }
            } else {
                // The iterator's remove is used so that pages can be dropped while looping; every
                // page of the type is removed, not just the first.
                for (Iterator<CruxDisplayPage> it = mustLock.pages.iterator(); it.hasNext(); ) {
                    CruxDisplayPage displayCfgPage = it.next();
                    assert displayCfgPage != null;
                    if (displayCfgPage.getPageType() == pageType) {
                        L.i("setPageIncluded removing page", displayCfgPage);
                        it.remove();
                        changed = true;
                    }
                }
            }

            return changed;
        }
    }

    /**
     * Returns the list position of the first page of the given type, or -1 when there is none;
     * setPageIncluded relies on -1 to decide whether to add.
     */
    public int indexOf(CruxDisplayPageType displayTypeHR) {
        synchronized (mustLock) {
            for (int i = 0, rows = mustLock.pages.size(); i < rows; i++) {
                CruxDisplayPage page = mustLock.pages.get(i);

                assert page != null;

                if (page.getPageType() == displayTypeHR) {
                    return i;
                }
            }
            return -1;
        }
    }

    // ======================================================================================
    // Serialization
    // ======================================================================================

    public void encode(@NonNull Encoder encoder) {
        // The layout is a format byte of 0, the counter as uint16, the page count as uint8, and
        // then each page in list order; decode reads the fields in exactly this order.
        encoder.uint8(0); // Format


        synchronized (mustLock) {
            // Written under the lock together with the pages, so the counter and the list come
            // from the same moment.
            encoder.uint16(mustLock.nextPageId);

            encoder.uint8(mustLock.pages.size());
            for (CruxDisplayPage page : mustLock.pages) {
                page.encode(encoder);
            }
        }

    }

    @NonNull
    public byte[] encode() {
        Encoder encoder = new Encoder();
        encode(encoder);
        return encoder.toByteArray();
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        // The JSON uses the keys "nextPageId" and "pages", the same keys fromJson reads; the page
        // array keeps list order.
        JSONObject jdisplayCfg = new JSONObject();
        JSONArray jpages = new JSONArray();

        synchronized (mustLock) {
            jdisplayCfg.put("nextPageId", mustLock.nextPageId);

            for (CruxDisplayPage page : mustLock.pages) {
                jpages.put(page.toJson());
            }

        }

        jdisplayCfg.put("pages", jpages);

        return jdisplayCfg;
    }

    // ======================================================================================
    // Object impl
    // ======================================================================================

    @Override
    public String toString() {
        return "CruxDisplayCfg [pages=" + mustLock.pages.size() + "]";
    }

    /**
     * Shared by both addPage overloads, which already hold the lock; the nested synchronized is
     * reentrant.
     */
    private boolean exists(int pageId) {
        synchronized (mustLock) {
            for (CruxDisplayPage displayCfgPage : mustLock.pages) {
                if (displayCfgPage.getId() == pageId) {
                    return true;
                }
            }
            return false;

        }
    }

    @Nullable
    public static CruxDisplayCfg decodeSafe(@NonNull Decoder decoder) {
        try {
            return decode(decoder);
        } catch (Exception ex) {
            L.e("decodeSafe Exception", ex);
            ex.printStackTrace();
            return null;
        }
    }

    @NonNull
    public static CruxDisplayCfg decode(@NonNull Decoder decoder) throws Exception {
        // Only format 0 is understood; any other first byte throws before anything more is read.
        int format = decoder.uint8();
        if (format == 0) {

            CruxDisplayCfg displayCfg = new CruxDisplayCfg();

            // The object is not yet returned to any caller, so the counter is written directly
            // without locking.
            displayCfg.mustLock.nextPageId = decoder.uint16();

            int rows = decoder.uint8();

            // Pages go through addPage, so a decoded page whose ID is already present is logged
            // and dropped, and a page that decodes to null is skipped; either way the loop still
            // runs the full count.
            for (int i = 0; i < rows; i++) {

                CruxDisplayPage displayCfgPage = CruxDisplayPage.decode(decoder);
                if (displayCfgPage != null) {
                    displayCfg.addPage(displayCfgPage);
                } else {
                    L.e("decode CruxDisplayPage decode FAILED", i);
                }
            }

            return displayCfg;
        } else {
            throw new Exception("Format not supported " + format);
        }
    }

    @NonNull
    public static CruxDisplayCfg fromJson(@NonNull JSONObject jdisplayCfg) throws JSONException {
        CruxDisplayCfg displayCfg = new CruxDisplayCfg();

        // getInt throws JSONException when the key is missing or is not a number, so a missing
        // counter rejects the whole input.
        displayCfg.mustLock.nextPageId = jdisplayCfg.getInt("nextPageId");

        {
            JSONArray jpages = jdisplayCfg.getJSONArray("pages");
            if (jpages != null) {
                int nPages = jpages.length();
                for (int i = 0; i < nPages; i++) {
                    JSONObject jpage = jpages.getJSONObject(i);
                    if (jpage == null) {
                        L.e("fromJson no page at", i);
                        continue;
                    }
                    // Pages are added through addPage, so duplicate IDs in the JSON are dropped
                    // after the first one.
                    CruxDisplayPage page = CruxDisplayPage.fromJson(jpage);
                    displayCfg.addPage(page);
                }
            }
        }

        // An input whose page array is empty, or whose pages all fail to add, is rejected rather
        // than returned as an empty configuration.
        if (displayCfg.getPageCount() == 0) {
            throw new JSONException("CruxDisplayCfg.fromJson no pages");
        }

        return displayCfg;
    }

    /**
     * CruxDisplayCfg cruxDisplayCfg = fromJson(packedJsonStr);
     *
     * @param packedJsonStr previously generated by a call to cruxDisplayCfg.toJson().toString();
     * @return cruxDisplayCfg from the packedJsonStr
     */
    @NonNull
    public static CruxDisplayCfg fromJson(String packedJsonStr) throws JSONException {
        // Parses the text and builds the object first, then adds a planned-workout page if none
        // was present; that page takes its ID from the restored counter. For example, a counter of
        // 7 gives the new page ID 7 and leaves the counter at 8.
        JSONObject jdisplayCfg = new JSONObject(packedJsonStr);
        CruxDisplayCfg cruxDisplayCfg = fromJson(jdisplayCfg);

        // Make sure the plan page is always added
        if (cruxDisplayCfg.getPage(CruxDisplayPageType.PLANNED_WORKOUT) == null) {
            cruxDisplayCfg.addDefaultPage(CruxDisplayPageType.PLANNED_WORKOUT);
        }

        return cruxDisplayCfg;
    }

    // ======================================================================================
    // Defaults
    // ======================================================================================

    @NonNull
    public static CruxDisplayCfg getDefault(boolean includeSegments) {
        // A new configuration starts with the counter at 0, so the six pages get IDs 0 through 5
        // in this order, and the segment page, when included, gets 6.
        CruxDisplayCfg cruxDisplayCfg = new CruxDisplayCfg();

        cruxDisplayCfg.addPage(createDefaultLapPage(cruxDisplayCfg.nextPageId()));

        cruxDisplayCfg.addPage(createDefaultWorkoutPage(cruxDisplayCfg.nextPageId()));

        cruxDisplayCfg.addPage(createDefaultClimbPAge(cruxDisplayCfg.nextPageId()));

        cruxDisplayCfg.addPage(createDefaultMapPage(cruxDisplayCfg.nextPageId()));

        cruxDisplayCfg.addPage(createDefaultKickrPage(cruxDisplayCfg.nextPageId()));

        cruxDisplayCfg.addPage(createDefaultPlannedWorkoutPage(cruxDisplayCfg.nextPageId()));

        if (includeSegments) {
            cruxDisplayCfg.addPage(createDefaultSegmentPage(cruxDisplayCfg.nextPageId()));
        }

        return cruxDisplayCfg;
    }

    @NonNull
    public static CruxDisplayPage getDefault(@NonNull CruxDisplayPageType pageType, int pageId) {
        // Types with a dedicated builder get their full set of defns. ZOOM, GRAPH, the MINI types
        // and the RNNR types get an empty page whose third constructor argument is 5, 4, 3 or 2
        // respectively.
        switch (pageType) {
            case WORKOUT:
                return createDefaultWorkoutPage(pageId);
            case KICKR:
                return createDefaultKickrPage(pageId);
            case LAP:
                return createDefaultLapPage(pageId);
            case MAP:
                return createDefaultMapPage(pageId);
            case CLIMB:
                return createDefaultClimbPAge(pageId);
            case PLANNED_WORKOUT:
                return createDefaultPlannedWorkoutPage(pageId);
            case SEGMENT:
                return createDefaultSegmentPage(pageId);

            case ZOOM:
                return new CruxDisplayPage(pageType, pageId, 5);
            case GRAPH:
                return new CruxDisplayPage(pageType, pageId, 4);

            case MINI_WORKOUT:
            case MINI_LAP:
            case MINI_CADENCE:
            case MINI_HEARTRATE:
            case MINI_CALORIES:
            case MINI_CUSTOM:
                return new CruxDisplayPage(pageType, pageId, 3);

            case RNNR_WORKOUT:
            case RNNR_CADENCE:
            case RNNR_LAP:
            case RNNR_CUSTOM:
            case RNNR_CLIMB:
            case RNNR_HEARTRATE:
            case RNNR_POWER:
                return new CruxDisplayPage(pageType, pageId, 2);

            default:
                // For any type not listed above, the name is passed to Logger.assert_ and a page
                // built with 5 as its third argument is still returned, so callers never get null.
                Logger.assert_(pageType.name());
                return new CruxDisplayPage(pageType, pageId, 5);
        }
    }

    // ======================================================================================
    // Lap Page
    // ======================================================================================

    @NonNull
    private static CruxDisplayPage createDefaultLapPage(int pageId) {
        // The LAP page is built with 5 as its third argument and eleven defns, added in this
        // order.
        CruxDisplayPage pageCfg = new CruxDisplayPage(CruxDisplayPageType.LAP, pageId, 5);

        pageCfg.addDefn(CruxDefnType.SPEED_CMP_LAP_AVG);
        pageCfg.addDefn(CruxDefnType.DISTANCE_LAP);
        pageCfg.addDefn(CruxDefnType.LAP_NUMBER);
        pageCfg.addDefn(CruxDefnType.DURATION_ACTIVE_LAP);
        pageCfg.addDefn(CruxDefnType.SPEED_LAP_AVG);
        pageCfg.addDefn(CruxDefnType.SPEED_LAST_LAP_AVG);
        pageCfg.addDefn(CruxDefnType.DURATION_ACTIVE_LAST);
        pageCfg.addDefn(CruxDefnType.SPEED_BEST_AVG);
        pageCfg.addDefn(CruxDefnType.DURATION_ACTIVE_BEST);
        pageCfg.addDefn(CruxDefnType.ASCENT_LAP);
        pageCfg.addDefn(CruxDefnType.DESCENT_LAP);

        return pageCfg;
    }

    // ======================================================================================
    // Kickr Page
    // ======================================================================================

    @NonNull
    private static CruxDisplayPage createDefaultKickrPage(int pageId) {
        // The KICKR page is built with 1 as its third argument and four defns.
        CruxDisplayPage pageCfg = new CruxDisplayPage(CruxDisplayPageType.KICKR, pageId, 1);

        pageCfg.addDefn(CruxDefnType.POWER_CMP_AVG);
        pageCfg.addDefn(CruxDefnType.DURATION_ACTIVE);
        pageCfg.addDefn(CruxDefnType.SPEED_CMP_AVG);
        pageCfg.addDefn(CruxDefnType.DISTANCE);

        return pageCfg;
    }

    // ======================================================================================
    // Map Page
    // ======================================================================================

    @NonNull
    private static CruxDisplayPage createDefaultMapPage(int pageId) {
        // The MAP page is built with 1 as its third argument and a single defn.
        CruxDisplayPage pageCfg = new CruxDisplayPage(CruxDisplayPageType.MAP, pageId, 1);

        pageCfg.addDefn(CruxDefnType.SPEED_CMP_AVG);

        return pageCfg;
    }

    // ======================================================================================
    // Workout Page
    // ======================================================================================

    @NonNull
    private static CruxDisplayPage createDefaultWorkoutPage(int pageId) {
        // The WORKOUT page is built with 5 as its third argument and eleven defns.
        CruxDisplayPage pageCfg = new CruxDisplayPage(CruxDisplayPageType.WORKOUT, pageId, 5);

        pageCfg.addDefn(CruxDefnType.SPEED_CMP_AVG);
        pageCfg.addDefn(CruxDefnType.DISTANCE);
        pageCfg.addDefn(CruxDefnType.TIME);
        pageCfg.addDefn(CruxDefnType.DURATION_ACTIVE);
        pageCfg.addDefn(CruxDefnType.SPEED_AVG);
        pageCfg.addDefn(CruxDefnType.SPEED_MAX);
        pageCfg.addDefn(CruxDefnType.ASCENT);
        pageCfg.addDefn(CruxDefnType.GRADE);
        pageCfg.addDefn(CruxDefnType.ELEVATION);
        pageCfg.addDefn(CruxDefnType.TEMPERATURE);
        pageCfg.addDefn(CruxDefnType.DESCENT);

        return pageCfg;
    }

    // ======================================================================================
    // Climb Page
    // ======================================================================================

    @NonNull
    private static CruxDisplayPage createDefaultClimbPAge(int pageId) {
        // The CLIMB page is built with 4 as its third argument and seven defns.
        CruxDisplayPage pageCfg = new CruxDisplayPage(CruxDisplayPageType.CLIMB, pageId, 4);

        pageCfg.addDefn(CruxDefnType.SPEED_CMP_AVG);
        pageCfg.addDefn(CruxDefnType.GRADE);
        pageCfg.addDefn(CruxDefnType.ASCENT);
        pageCfg.addDefn(CruxDefnType.DESCENT);
        pageCfg.addDefn(CruxDefnType.VERT_SPEED);
        pageCfg.addDefn(CruxDefnType.ELEVATION);
        pageCfg.addDefn(CruxDefnType.TEMPERATURE);

        return pageCfg;
    }

    // ======================================================================================
    // Segment Page
    // ======================================================================================

    @NonNull
    private static CruxDisplayPage createDefaultSegmentPage(int pageId) {
        // The SEGMENT page is built with 4 as its third argument and seven defns;
        // getDefault(boolean) adds it only when includeSegments is true.
        CruxDisplayPage segmentPage = new CruxDisplayPage(CruxDisplayPageType.SEGMENT, pageId, 4);

        segmentPage.addDefn(CruxDefnType.SEGMENT_DURATION_ACTIVE);
        segmentPage.addDefn(CruxDefnType.SEGMENT_AHEAD_BEHIND_TIME);
        segmentPage.addDefn(CruxDefnType.SEGMENT_DURATION_TARGET);
        segmentPage.addDefn(CruxDefnType.SEGMENT_DISTANCE_REMAINING);
        segmentPage.addDefn(CruxDefnType.SEGMENT_DURATION_ESTIMATED);
        segmentPage.addDefn(CruxDefnType.GRADE);
        segmentPage.addDefn(CruxDefnType.SPEED);

        return segmentPage;
    }

    // ======================================================================================
    // Planned Workout Page
    // ======================================================================================

    @NonNull
    private static CruxDisplayPage createDefaultPlannedWorkoutPage(int pageId) {
        // The PLANNED_WORKOUT page is built with 4 as its third argument and six defns;
        // fromJson(String) also uses it, through addDefaultPage, when parsed JSON has no such
        // page.
        CruxDisplayPage planPage = new CruxDisplayPage(CruxDisplayPageType.PLANNED_WORKOUT, pageId, 4);

        planPage.addDefn(CruxDefnType.PLAN_TARGET_POWER);
        planPage.addDefn(CruxDefnType.POWER_03S);
        planPage.addDefn(CruxDefnType.PLAN_INTERVAL_REMAINING);
        planPage.addDefn(CruxDefnType.PLAN_INTERVAL_COUNT);
        planPage.addDefn(CruxDefnType.PLAN_WORKOUT_REMAINING);
        planPage.addDefn(CruxDefnType.SPEED_CMP_AVG);

        return planPage;
    }
}
