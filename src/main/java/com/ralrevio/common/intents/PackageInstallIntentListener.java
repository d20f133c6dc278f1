/*
 * Narrows system package broadcasts to newly added packages. populateFilter asks for
 * ACTION_PACKAGE_ADDED with the package scheme, and onReceive takes the package name from the
 * intent's Uri and passes it to onPackageAdded, the one method subclasses override.
 */
package com.ralrevio.common.intents;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * A basic IntentListener that notifies of packages installed on the device.
 */
public class PackageInstallIntentListener extends GlobalIntentListener {

    /**
     * Does nothing by default, and is reached only with a non-null package name.
     */
    protected void onPackageAdded(@NonNull String packageName) {
    }

    @Override
    protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            // The package name is the scheme-specific part of "package:<name>".
            Uri data = intent.getData();
            // A missing Uri leaves packageName null, and the broadcast is then ignored.
            String packageName = (data != null) ? data.getSchemeSpecificPart() : null;
            if (packageName != null)
                onPackageAdded(packageName);
        }
    }

    @Override
    protected final void populateFilter(@NonNull IntentFilter filter) {
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: Uri, and a filter with no data scheme does not match
        // intents that have data, so without this line nothing would arrive.
        filter.addDataScheme("package");
    }
}
