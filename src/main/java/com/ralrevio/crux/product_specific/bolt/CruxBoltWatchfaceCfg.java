/*
 * Holds a native watchface configuration: its type, visibility settings, display count,
 * notification badge and an ordered list of widgets. decode and encode move it to and from bytes;
 * encode runs clean before encoding and decode runs it after a successful decode, so duplicate
 * widget types are removed and missing ones added disabled. Widgets are exposed as Java wrappers
 * over native pointers, cached in mWidgets. decode, encode and move reset that cache because they
 * can change the native list, while the plain getters and setters pass straight through to native.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Set;

public class CruxBoltWatchfaceCfg extends CruxObject {

    public static class CruxBoltWatchfaceType {
        public static final int ANALOG_UTILITY = 0;
        public static final int ANALOG_SIMPLE = 1;
        public static final int DIGITAL_UTILITY = 2;
        public static final int DIGITAL_SIMPLE = 3;

        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBoltWatchfaceTypeEnum {
        }
    }

    public static class CruxBoltWatchfaceVisibility {
        public static final int NEVER = 0;
        public static final int BUTTON = 1;
        public static final int ALWAYS = 2;

        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBoltWatchfaceVisibilityEnum {
        }
    }

    @Deprecated // Use TAG
    @NonNull private static final Logger L = new Logger("CruxBoltWatchfaceCfg");

    @NonNull private static final String TAG = "CruxBoltWatchfaceCfg";

    /**
     * Cache for getWidgets; null means it is rebuilt from native on next access.
     */
    @Nullable private Array<CruxBoltWatchfaceWidget> mWidgets = null;

    public CruxBoltWatchfaceCfg(boolean initToDefault) {
        initCppObj(create_cpp_obj(initToDefault));
    }

    public boolean decode(@NonNull byte[] data) {
        boolean decoded = decode(mCppObj, data, data.length);
        // clean runs only after a successful decode, but the cache is reset either way.
        if (decoded) { clean(); }
        mWidgets = null;
        return decoded;
    }

    @Nullable
    public byte[] encode() {
        // clean can remove and add native widgets, so the cache is reset before anything reads it
        // again.
        clean(); // Remove duplicate widgets if necessary
        mWidgets = null;
        encode(mCppObj);

        // The encoded bytes come back through the response at index 0 rather than from the native
        // call, whose result is void.
        CruxResponse cruxResponse = getCruxResponse(0);
        if (cruxResponse == null) {
            Log.e(TAG, "encode no CruxResponse");
            return null;
        }

        CruxResponseArray cruxResponseArray = cruxResponse.getArray("");
        if (cruxResponseArray == null) {
            Log.e(TAG, "encode no CruxResponseArray");
            return null;
        }

        return cruxResponseArray.asByteArray();
    }

    public int getDisplayCount() {
        return get_display_count(mCppObj);
    }

    public int getVisibilityDate() {
        return get_date_visibility(mCppObj);
    }

    public int getVisibilitySeconds() {
        return get_seconds_visibility(mCppObj);
    }

    public int getVisibilityWidgets() {
        return get_widget_visibility(mCppObj);
    }

    public int getWatchfaceType() {
        return get_type(mCppObj);
    }

    /**
     * @return null IFF not found
     */
    @Nullable
    public CruxBoltWatchfaceWidget getWidget(int widgetType) {
        // Goes through the cache, so the first call builds it; the lookup returns the first widget
        // whose type matches.
        Array<CruxBoltWatchfaceWidget> widgets = getWidgets();

        CruxBoltWatchfaceWidget cruxWidget = findWidget(widgets, widgetType);

        if (cruxWidget != null) {
            return cruxWidget;
        }

        Log.e(TAG, "getWidget widgetType not found", widgetType);
        return null;
    }

    /**
     * Built lazily from the native list and kept until decode, encode or move clears it. The returned
     * Array is the cache itself.
     */
    @NonNull
    public Array<CruxBoltWatchfaceWidget> getWidgets() {
        if (mWidgets == null) {
            mWidgets = new Array<>();
            // Each entry wraps the native pointer at that index; the wrappers stay in the cache
            // until it is reset, and callers holding older wrappers keep them.
            int widgetCount = get_widget_count(mCppObj);

            Log.v(TAG, "getWidgets", widgetCount);

            for (int i = 0; i < widgetCount; i++) {
                long widgetPtr = get_widget(mCppObj, i);
                CruxBoltWatchfaceWidget w = new CruxBoltWatchfaceWidget(widgetPtr);
                mWidgets.add(w);
                String ws = CruxBoltWatchfaceWidget.CruxBoltWatchfaceWidgetType.toString(w.getWidgetType());
                Log.v(TAG, "getWidgets", i, ws);
            }
        }

        return mWidgets;
    }

    public boolean isNotifBadgeVisible() {
        return is_notif_badge_visible(mCppObj);
    }

    public void setNotifBadgeVisible(boolean notifBadgeVisible) {
        set_notif_badge_visible(mCppObj, notifBadgeVisible);
    }

    public void move(int fromIndex, int toIndex) {
        // Positions change, so cached wrappers no longer match native order and the cache is
        // dropped.
        move(mCppObj, fromIndex, toIndex);
        mWidgets = null;
    }

    /**
     * These setters return whatever the native call reports and do not touch the widget cache.
     */
    public boolean setDisplayCount(int count) {
        return set_display_count(mCppObj, count);
    }

    public boolean setVisibilityDate(int visibility) {
        return set_date_visibility(mCppObj, visibility);
    }

    public boolean setVisibilitySeconds(int visibility) {
        return set_seconds_visibility(mCppObj, visibility);
    }

    public boolean setVisibilityWidgets(int visibility) {
        return set_widget_visibility(mCppObj, visibility);
    }

    public boolean setWatchfaceType(int watchfaceType) {
        return set_type(mCppObj, watchfaceType);
    }

    public void setWidgetsPerPage(int widgetsPerPage) {
        set_widgets_per_page(mCppObj, widgetsPerPage);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    private native long add_widget_default(long cppObj, int widgetType, boolean enabled);

    /**
     * Keeps the first widget of each type. A pass walks the list recording types, and on the first
     * repeat it removes that entry, empties the set and restarts, since removal shifts later
     * indexes. Example: types [1,2,1,3,2] lose index 2 in pass one giving [1,2,3,2], lose index 3
     * in pass two giving [1,2,3], and pass three finds no repeat.
     */
    private void clean() { // removes duplicate widgets and adds any missing widget types
        Set<Integer> widgetTypes = new HashSet<>();

        boolean tryAgain = true;

        while (tryAgain) {
            tryAgain = false;
            int widgetCount = get_widget_count(mCppObj);

            for (int i = 0; i < widgetCount; i++) {
                long widgetPtr = get_widget(mCppObj, i);
                CruxBoltWatchfaceWidget w = new CruxBoltWatchfaceWidget(widgetPtr);

                int widgetType = w.getWidgetType();
                String widgetTypeS = CruxBoltWatchfaceWidget.CruxBoltWatchfaceWidgetType.toString(widgetType);
                Log.v(TAG, "clean checking widgetType", widgetTypeS, "at", i);

                if (widgetTypes.contains(widgetType)) {
                    Log.w(TAG, "clean duplicate widgetType", widgetTypeS, "at", i);
                    removeWidgetAt(i);
                    // The set must be rebuilt from index 0, otherwise types seen before the
                    // removal would be counted twice in the rescan.
                    widgetTypes.clear();
                    tryAgain = true;
                    break;
                } else {
                    widgetTypes.add(widgetType);
                }
            }
        }

        // After the last pass the set holds every type still present; each type in VALUES not
        // among them is added once, disabled. NONE and NEXT are not in VALUES and are never added.
        // Continuing the example, 4, 5 and 6 would be added.
        for (int widgetType : CruxBoltWatchfaceWidget.CruxBoltWatchfaceWidgetType.VALUES) {
            if (!widgetTypes.contains(widgetType)) {
                String widgetTypeS = CruxBoltWatchfaceWidget.CruxBoltWatchfaceWidgetType.toString(widgetType);
                Log.w(TAG, "clean adding missing widgetType", widgetTypeS);
                // The returned native pointer is not used; the caller resets the cache afterwards.
                add_widget_default(mCppObj, widgetType, false);
            }
        }
    }

    private native long create_cpp_obj(boolean initToDefault);

    private native boolean decode(long cppObj, @NonNull byte[] data, int dataSize);

    private native void destroy_cpp_obj(long cppObj);

    private native void encode(long cppObj);

    private native int get_date_visibility(long cppObj);

    private native int get_display_count(long cppObj);

    private native int get_seconds_visibility(long cppObj);

    private native int get_type(long cppObj);

    private native long get_widget(long cppObj, int pos);

    private native int get_widget_count(long cppObj);

    private native int get_widget_visibility(long cppObj);

    private native boolean is_notif_badge_visible(long cppObj);

    private native void move(long cppObj, int fromIndex, int toIndex);

    private void removeWidgetAt(int i) {
        remove_widget_at(mCppObj, i);
    }

    private native void remove_widget_at(long cppObj, int i);

    private native boolean set_date_visibility(long cppObj, int visibility);

    private native boolean set_display_count(long cppObj, int count);

    private native void set_notif_badge_visible(long cppObj, boolean notifBadgeVisible);

    private native boolean set_seconds_visibility(long cppObj, int visibility);

    private native boolean set_type(long cppObj, int watchfaceType);

    private native boolean set_widget_visibility(long cppObj, int visibility);

    private native void set_widgets_per_page(long cppObj, int widgetsPerPage);

    @Nullable
    private static CruxBoltWatchfaceWidget findWidget(@NonNull Array<CruxBoltWatchfaceWidget> widgets,
                                                      int widgetType) {
        // Linear scan in list order, so if duplicates exist the earliest one wins.
        for (CruxBoltWatchfaceWidget cruxWidget : widgets) {
            if (cruxWidget.getWidgetType() == widgetType) {
                return cruxWidget;
            }
        }
        return null;
    }
}
