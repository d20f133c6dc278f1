/*
 * Wraps PackageManager lookups by package name and opens the app store page for a package.
 */
package com.ralrevio.connector.util.ant;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Utility class for android application packaging services.
 * 
 */
class PackageUtils {

    static boolean isPackageInstalled(Context ctx, String componentId) {
        return null != getPackageInfo2(ctx, componentId);
    }

    /**
     * Returns null instead of throwing when the package is not found, which is what the install
     * and version checks rely on.
     */
    private static PackageInfo getPackageInfo2(Context ctx, String componentId) {
        PackageInfo rv = null;
        try {
            rv = ctx.getPackageManager().getPackageInfo(componentId, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return rv;
    }

    static String getVersionName(Context ctx, String componentId) {
        String rv = "<Not Installed>";
        PackageInfo packInfo = getPackageInfo2(ctx, componentId);
        if (null != packInfo) {
            rv = packInfo.versionName;
        }
        return rv;
    }

    static void openStore(Context ctx, String componentId) {
        String urlString = "market://details?id=" + componentId;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        // The new-task flag allows starting the activity from a non-Activity context; if no app
        // handles market links, startActivity throws to the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
