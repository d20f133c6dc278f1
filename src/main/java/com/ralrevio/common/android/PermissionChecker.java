/*
 * Static checks, against a Context, that a permission is granted to the calling process or this
 * app: one permission, all of a list, or any of a list.
 */
package com.ralrevio.common.android;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {

    public static boolean has(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAll(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!has(context, permission)) {
                return false;
            }
        }

        // Empty input reaches here, so it counts as all granted.
        return true;
    }

    public static boolean hasAny(Context context, String... permissions) {
        for (String permission : permissions) {
            if (has(context, permission)) {
                return true;
            }
        }

        // Empty input yields false.
        return false;
    }
}
