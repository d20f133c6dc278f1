/*
 * Static helpers for Android screen work: converting between dp, sp and pixels, reading the
 * display's pixel size and orientation, and hiding the soft keyboard. Size queries read metrics
 * from the WindowManager's default display. The sp and px-to-dp conversions read the Context's
 * resource metrics instead. The dp-to-px results are kept in a static cache shared by all callers
 * and contexts.
 */
package com.ralrevio.common.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

public class Screen {
    /**
     * Maps a dp value to its pixel result. SparseIntArray.get returns 0 for a missing key, so 0
     * doubles as "not cached".
     */
    @NonNull private static SparseIntArray sDpToPx = new SparseIntArray();

    public static int dpToPx(@NonNull Context context, int dp) {
        int px = sDpToPx.get(dp);
        // A dp that converts to 0 pixels is never seen as cached, so it is recomputed on every
        // call.
        if (px != 0) return px;
        Resources r = context.getResources();
        assert r != null;
        // The int cast truncates, e.g. 3 dp at density 1.5 gives 4.5 and is stored as 4.
        px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        sDpToPx.put(dp, px);
        return px;
    }

    public static int getHeightPixels(@NonNull Context context) {
        // A fresh DisplayMetrics is filled on each call, so rotation or window changes show up
        // straight away.
        DisplayMetrics metrics = getDisplayMetricsFromWindowManager(context);
        return metrics.heightPixels;
    }

    public static Pair<Integer, Integer> getWidthHeight(@NonNull Context context) {
        DisplayMetrics metrics = getDisplayMetricsFromWindowManager(context);
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getWidthPixels(@NonNull Context context) {
        DisplayMetrics metrics = getDisplayMetricsFromWindowManager(context);
        return metrics.widthPixels;
    }

    public static boolean isLandscape(@NonNull Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        assert configuration != null;
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(@NonNull Context context) {
        // Any orientation other than landscape, including an undefined one, counts as portrait
        // here.
        return !isLandscape(context);
    }

    public static int pxToDp(@NonNull Context context, int px) {
        DisplayMetrics displayMetrics = getDisplayMetricsFromResources(context);
        // Uses the horizontal physical dpi over the 160 dpi baseline, e.g. xdpi 320 gives a ratio
        // of 2, so 100 px becomes 50 dp.
        return Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static float pxToSp(@NonNull Context context, int px) {
        float scaledDensity = getDisplayMetricsFromResources(context).scaledDensity;
        // Not rounded: with scaledDensity 2.0, 15 px gives 7.5 sp.
        return px / scaledDensity;
    }

    public static int spToPx(@NonNull Context context, int sp) {
        float scaledDensity = getDisplayMetricsFromResources(context).scaledDensity;
        float px = sp * scaledDensity;
        // Rounds to the nearest pixel: 14 sp at scaledDensity 1.5 is 21.0 px, so 21.
        return Math.round(px);
    }

    @NonNull
    private static DisplayMetrics getDisplayMetricsFromResources(@NonNull Context context) {
        return context.getResources().getDisplayMetrics();
    }

    @NonNull
    private static DisplayMetrics getDisplayMetricsFromWindowManager(@NonNull Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static void hideKeyboard(@NonNull Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so the call is skipped.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            assert imm != null;
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
