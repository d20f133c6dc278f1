/*
 * Static entry point to the ANT radio service, holding at most one ANTServiceBinder in an atomic
 * reference. bind creates the binder on its first call and reuses it afterwards. unbind asks the
 * binder to unbind and then drops the reference. Adapter queries and channel requests are passed
 * to the binder, and give an empty list or null when there is none. getHardwareState combines
 * ANTChecker's platform check with the number of adapters the binder reports.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.util.ant.ANTChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

/*
 * Factory class for binding ANT to the ANTService and using it.
 */
public class ANTService {

    @NonNull
    private final static Logger L = new Logger("ANTService");

    @SuppressLint("StaticFieldLeak")
    private final static AtomicReference<ANTServiceBinder> sANTServiceBinder = new AtomicReference<>();

    /**
     * Logs an error and does nothing if no binder exists. Otherwise it unbinds first and then
     * clears the reference, so the next bind creates a new binder.
     */
    public static void unbind() {
        ANTServiceBinder antServiceBinderWRP = sANTServiceBinder.get();
        if (antServiceBinderWRP == null) {
            L.e("unbind not bound");
            return;
        }

        L.i("unbind");

        antServiceBinderWRP.unbind();
        sANTServiceBinder.set(null);
    }

    /**
     * Unlike unbind, this keeps the binder in the reference, so a later bind reuses the same
     * binder.
     */
    public static synchronized void handleEventUnbound() {
        ANTServiceBinder antServiceBinderWRP = sANTServiceBinder.get();
        if (antServiceBinderWRP == null)
            return;

        antServiceBinderWRP.handleEventUnbound();
    }

    /**
     * A binder that exists but has no service yet, for example while binding is still in progress,
     * counts as not bound.
     */
    public static boolean isBound() {
        ANTServiceBinder antServiceBinderWRP = sANTServiceBinder.get();
        if (antServiceBinderWRP == null)
            return false;

        return antServiceBinderWRP.getAntService() != null;
    }

    /**
     * Only the call that creates the binder supplies its context. Later calls reuse the stored
     * binder and ask it to bind again.
     */
    public static void bind(@NonNull Context context) {
        L.i("bind");

        ANTServiceBinder antServiceBinderWRP = sANTServiceBinder.get();
        if (antServiceBinderWRP == null) {
            antServiceBinderWRP = new ANTServiceBinder(context);
            sANTServiceBinder.set(antServiceBinderWRP);
        }
        antServiceBinderWRP.bind();
    }

    /**
     * Returns an empty list rather than null when unbound, so callers such as getHardwareState can
     * check its size directly.
     */
    @NonNull
    public static synchronized Collection<AdapterInfo> getAdaptersInfo() {
        ANTServiceBinder antServiceBinderWRP = sANTServiceBinder.get();
        if (antServiceBinderWRP == null) {
            L.w("getAdaptersInfo not bound (yet)");
            return new ArrayList<>();
        }
        return antServiceBinderWRP.getAdaptersInfo();
    }

    /**
     * Returns null when no binder has been created; otherwise the binder decides the result.
     */
    @Nullable
    public static ANTChannel acquireChannel(@NonNull Context context, @NonNull ANTChannelCfg antChannelCfg, @NonNull IAntAdapterEventHandler adapterEventReceiver, @NonNull IAntChannelEventHandler channelEventReceiver) {
        ANTServiceBinder antServiceBinderWRP = sANTServiceBinder.get();
        if (antServiceBinderWRP == null) {
            L.i("acquireChannel not bound");
            return null;
        }
        return antServiceBinderWRP.acquireChannel(context, antChannelCfg, adapterEventReceiver, channelEventReceiver);
    }

    @NonNull
    /* package */static HardwareConnectorEnums.HardwareConnectorState getHardwareState(@NonNull Context context) {
        ANTChecker.ANTStatus antStatus = ANTChecker.checkStatus(context);
        switch (antStatus) {
        case NOT_SUPPORTED:
            return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
        case SUPPORTED:
            Collection<AdapterInfo> adaptersInfo = ANTService.getAdaptersInfo();
            if (adaptersInfo.size() > 0)
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
            else
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_ENABLED;
        case MISSING_SERVICES:
            return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_ENABLED;
        default:
            // Unreachable while every ANTStatus value has a case. It logs the status and treats
            // the hardware as unsupported.
            L.assert_(antStatus);
            return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
        }
    }
}
