// Stand-in for the ANT+ plugin library class of the same name: base of the plugin client classes
// (Pcc). A Pcc asks the ANT+ Plugins Service for access to one device and then receives the events
// it subscribed to. Here the service is played by AntPluginServiceStandIn.
package com.dsi.ant.plugins.antplus.pccbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AntPluginPcc {

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    public static final String PLUGINS_PACKAGE = "com.dsi.ant.plugins.antplus";

    /** The installed ANT+ Plugins Service's version code, as read when access was requested. */
    protected int reportedServiceVersion;

    final DeviceType pluginDeviceType;
    volatile int antDeviceNumber = -1;
    volatile DeviceState currentDeviceState = DeviceState.SEARCHING;
    volatile IDeviceStateChangeReceiver deviceStateChangeReceiver;
    private final Map<Class<?>, Object> subscribedReceivers = new ConcurrentHashMap<>();

    /** For a plugin of no ANT+ device type. */
    protected AntPluginPcc() {
        this(DeviceType.UNKNOWN);
    }

    protected AntPluginPcc(DeviceType pluginDeviceType) {
        this.pluginDeviceType = pluginDeviceType;
    }

    public DeviceState getCurrentDeviceState() {
        return currentDeviceState;
    }

    /** The device number of the connected device, -1 before access was granted. */
    public int getAntDeviceNumber() {
        return antDeviceNumber;
    }

    /** Ends the connection to the device: no event is delivered after this. */
    public void releaseAccess() {
        AntPluginServiceStandIn.get().release(this);
    }

    protected abstract Intent getServiceBindIntent();

    protected abstract int getRequiredServiceVersionForBind();

    protected abstract String getPluginPrintableName();

    /** An event message of the plugin service, dispatched on {@code arg1}. */
    protected abstract void handlePluginEvent(Message eventMsg);

    /** Sends a command to the plugin service; null when the plugin is not connected. */
    protected Message sendPluginCommand(Message cmdMsg) {
        return AntPluginServiceStandIn.get().handleCommand(this, cmdMsg);
    }

    /** Sends a request to the device; false when the plugin is not connected. */
    protected final boolean sendRequest(String request) {
        return AntPluginServiceStandIn.get().request(this, request);
    }

    /** Subscribes the receiver of one event type; null unsubscribes. */
    protected final <R> void subscribe(Class<R> receiverType, R receiver) {
        if (receiver == null) {
            subscribedReceivers.remove(receiverType);
        } else {
            subscribedReceivers.put(receiverType, receiver);
        }
    }

    final <R> R getSubscribedReceiver(Class<R> receiverType) {
        return receiverType.cast(subscribedReceivers.get(receiverType));
    }

    /** The installed ANT+ Plugins Service's version name, or null if it is not installed. */
    public static String getInstalledPluginsVersionString(Context context) {
        PackageInfo info = getPluginsPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    /** The installed ANT+ Plugins Service's version code, or -1 if it is not installed. */
    public static int getInstalledPluginsVersionNumber(Context context) {
        PackageInfo info = getPluginsPackageInfo(context);
        return info == null ? -1 : (int) info.getLongVersionCode();
    }

    /** Access to any device of the plugin's type (the service's own search replaces the search activity). */
    protected static <T extends AntPluginPcc> PccReleaseHandle<T> requestAccess_Helper_SearchActivity(
            Activity userActivity, Context bindToContext, boolean skipPreferredSearch, int searchProximityThreshold,
            T pcc, IPluginAccessResultReceiver<T> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        // userActivity, skipPreferredSearch and searchProximityThreshold go unused here, so no
        // selection dialog, preferred-device shortcut or proximity limit applies. The library
        // instead lets the user pick the device.
        return requestAccess(bindToContext, AntPluginServiceStandIn.ANY_DEVICE, pcc, resultReceiver, stateReceiver);
    }

    /** Access to the device with the given number, searching until it is found or the handle closed. */
    protected static <T extends AntPluginPcc> PccReleaseHandle<T> requestAccess_Helper_AsyncSearchByDevNumber(
            Context bindToContext, int antDeviceNumber, int searchProximityThreshold, T pcc,
            IPluginAccessResultReceiver<T> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        // searchProximityThreshold is dropped here. In the library it restricts the search to
        // devices within that proximity, with 0 meaning no limit.
        return requestAccess(bindToContext, antDeviceNumber, pcc, resultReceiver, stateReceiver);
    }

    protected static <T extends AntPluginPcc> AsyncScanController<T> requestAccess_Helper_AsyncScanController(
            Context bindToContext, int searchProximityThreshold, T pcc,
            AsyncScanController.IAsyncScanResultReceiver scanResultReceiver) {
        // bindToContext and searchProximityThreshold are ignored here, and no service version is
        // checked. In the library the scan binds to the Plugins Service and honours the proximity
        // threshold.
        return new AsyncScanController<>(pcc, scanResultReceiver);
    }

    private static <T extends AntPluginPcc> PccReleaseHandle<T> requestAccess(Context context, int deviceNumber,
            final T pcc, IPluginAccessResultReceiver<T> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        pcc.deviceStateChangeReceiver = stateReceiver;
        PccReleaseHandle<T> handle = new PccReleaseHandle<T>(resultReceiver, stateReceiver) {
            @Override
            protected void requestCancelled() {
                pcc.releaseAccess();
            }
        };
        pcc.reportedServiceVersion = getInstalledPluginsVersionNumber(context);
        if (pcc.reportedServiceVersion < 0 || pcc.reportedServiceVersion < pcc.getRequiredServiceVersionForBind()) {
            AntPluginServiceStandIn.postResult(handle, null, RequestAccessResult.DEPENDENCY_NOT_INSTALLED, DeviceState.DEAD);
        } else {
            AntPluginServiceStandIn.get().requestAccess(pcc, deviceNumber, handle);
        }
        return handle;
    }

    private static PackageInfo getPluginsPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(PLUGINS_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
