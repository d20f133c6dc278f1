/*
 * Runs the launcher against Robolectric's application and package manager, first with no matching
 * app installed, then after registering a launcher activity for the package the store link names.
 * Each time, the started activity is read from the application's shadow, so the order of launches
 * and reads matters.
 */
package com.ralrevio.connector.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ralrevio.connector.conn.connections.params.ProductType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher opens the store page, or the utility app once it is installed. */
@RunWith(RobolectricTestRunner.class)
public class UtilityLauncherTest {

    @Test
    public void opensStorePageUntilTheUtilityIsInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        ProductType product = ProductType.GENERIC_FITNESS_EQUIPMENT;

        assertEquals(WahooUtilityLauncher.WahooUtilityLaunchResult.GOOGLE_PLAY_OPENED,
                WahooUtilityLauncher.launch(app, product, null));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The package is taken from the store link's id parameter, so the test never hard-codes
        // it.
        String pkg = Uri.parse(store.getDataString()).getQueryParameter("id");

        // Install that package with a launcher activity: the app itself is opened now.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        // Registering this resolve info makes the launcher intent for that package resolvable.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);

        assertEquals(WahooUtilityLauncher.WahooUtilityLaunchResult.WAHOO_UTILITY_OPENED,
                WahooUtilityLauncher.launch(app, product, null));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(pkg, opened.getComponent().getPackageName());
        // Null confirms the second launch started only one activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void storePageStartsInANewTaskFromTheApplicationContext() {
        Application app = RuntimeEnvironment.getApplication();
        WahooUtilityLauncher.launch(app, ProductType.GENERIC_FITNESS_EQUIPMENT, null);
        Intent store = shadowOf(app).getNextStartedActivity();
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; without
        // it, Android throws at startActivity.
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
