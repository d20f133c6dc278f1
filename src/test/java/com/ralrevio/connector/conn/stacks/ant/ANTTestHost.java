package com.ralrevio.connector.conn.stacks.ant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.dsi.ant.AntRadioServiceStandIn;
import com.dsi.ant.AntService;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginServiceStandIn;

import org.robolectric.RuntimeEnvironment;

/**
 * Makes Robolectric's phone an ANT phone: a built-in ANT adapter, the ANT Radio Service and the
 * ANT+ Plugins Service installed, and the stand-ins of both services behind them.
 */
public final class ANTTestHost {

    private ANTTestHost() {}

    /** @return the radio stand-in, whose devices the test then plays */
    public static AntRadioServiceStandIn install() {
        Application app = RuntimeEnvironment.getApplication();
        installPackage(app, AntService.ANT_SERVICE_PACKAGE, 50000);
        installPackage(app, AntPluginPcc.PLUGINS_PACKAGE, 30000);

        // Queries for the SERVICE_INFO intent get one service entry, whose metadata names a
        // built-in adapter.
        ResolveInfo antServiceInfo = new ResolveInfo();
        antServiceInfo.serviceInfo = new ServiceInfo();
        antServiceInfo.serviceInfo.packageName = AntService.ANT_SERVICE_PACKAGE;
        antServiceInfo.serviceInfo.name = AntService.ANT_RADIO_SERVICE.getClassName();
        antServiceInfo.serviceInfo.metaData = new Bundle();
        antServiceInfo.serviceInfo.metaData.putString("ANT_AdapterType", "built-in");
        shadowOf(app.getPackageManager())
                .addResolveInfoForIntent(new Intent("com.dsi.ant.intent.request.SERVICE_INFO"), antServiceInfo);

        AntRadioServiceStandIn radio = new AntRadioServiceStandIn();
        shadowOf(app).setComponentNameAndServiceForBindService(AntService.ANT_RADIO_SERVICE, radio.onBind(null));
        AntPluginServiceStandIn.get().reset();
        return radio;
    }

    /**
     * The version code is stored both as the versionName text and as the long version code; 50000
     * gives versionName "50000". The package is marked enabled.
     */
    private static void installPackage(Application app, String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = String.valueOf(versionCode);
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
