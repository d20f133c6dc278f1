/*
 * Checks how checkStatus answers as ANT support and its service packages appear and disappear. The
 * steps share the package manager's state, so each assertion depends on the ones before it.
 */
package com.ralrevio.connector.util.ant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.ralrevio.connector.conn.stacks.ant.ANTTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ANTChecker tells ANT hardware and the two ANT services apart. */
@RunWith(RobolectricTestRunner.class)
public class ANTCheckerTest {

    @Test
    public void statusFollowsHardwareAndInstalledServices() {
        Application app = RuntimeEnvironment.getApplication();
        // A bare Robolectric application has neither the hardware nor the services, so the status
        // is NOT_SUPPORTED.
        assertEquals(ANTChecker.ANTStatus.NOT_SUPPORTED, ANTChecker.checkStatus(app));

        ANTTestHost.install();
        assertEquals(ANTChecker.ANTStatus.SUPPORTED, ANTChecker.checkStatus(app));
        // After ANTTestHost.install, the radio service reports version "50000".
        assertEquals("50000", ANTChecker.getAntServiceVersion(app));

        // ANT hardware and the radio service, but no ANT+ plugins service.
        shadowOf(app.getPackageManager()).removePackage(ANTChecker.PKG_ANTPLUS_SERVICE);
        // Hardware plus the radio service is not enough; the missing plugins service alone gives
        // MISSING_SERVICES.
        assertEquals(ANTChecker.ANTStatus.MISSING_SERVICES, ANTChecker.checkStatus(app));
        assertEquals("<Not Installed>", ANTChecker.getAntPlusServiceVersion(app));
    }
}
