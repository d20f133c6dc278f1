// Stand-in for the ANT client library class of the same name: binds to the ANT Radio Service (the
// app com.dsi.ant.service.socket) and hands out its channel and adapter providers. The service's
// binder answers both provider interfaces. Version-dependent features follow the installed service
// package's version code, read when binding.
package com.dsi.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.dsi.ant.channel.AntAdapterProvider;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.UnsupportedFeatureException;

public final class AntService {

    public static final String ANT_SERVICE_PACKAGE = "com.dsi.ant.service.socket";
    public static final ComponentName ANT_RADIO_SERVICE =
            new ComponentName(ANT_SERVICE_PACKAGE, "com.dsi.ant.service.AntRadioService");

    /** Oldest service version with adapter-wide configuration (lib config, event buffer). */
    static final int VERSION_ADAPTER_WIDE_CONFIG = 40500;
    /** Oldest service version with the adapter provider. */
    static final int VERSION_ADAPTER_PROVIDER = 40700;

    private static volatile int sVersionCode = 0;

    private final IBinder binder;

    /** Wraps the binder {@link ServiceConnection#onServiceConnected} received. */
    public AntService(IBinder binder) {
        this.binder = binder;
    }

    public static boolean bindService(Context context, ServiceConnection connection) {
        getVersionCode(context);
        Intent intent = new Intent().setComponent(ANT_RADIO_SERVICE);
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public AntChannelProvider getChannelProvider() throws RemoteException {
        checkAlive();
        return new AntChannelProvider(binder);
    }

    public AntAdapterProvider getAdapterProvider() throws RemoteException, UnsupportedFeatureException {
        checkAlive();
        if (sVersionCode < VERSION_ADAPTER_PROVIDER) {
            throw new UnsupportedFeatureException("The installed ANT Radio Service has no adapter provider");
        }
        return new AntAdapterProvider(binder);
    }

    /**
     * The installed service's version code, 0 if it is not installed. Without a context, the value
     * last read is returned.
     */
    public static int getVersionCode(Context context) {
        if (context != null) {
            PackageInfo info = getPackageInfo(context);
            sVersionCode = info == null ? 0 : (int) info.getLongVersionCode();
        }
        return sVersionCode;
    }

    /** The installed service's version name, or null if it is not installed. */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static boolean hasAdapterWideConfigurationSupport() {
        return sVersionCode >= VERSION_ADAPTER_WIDE_CONFIG;
    }

    private void checkAlive() throws RemoteException {
        if (binder == null || !binder.isBinderAlive()) {
            throw new DeadObjectException();
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(ANT_SERVICE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
