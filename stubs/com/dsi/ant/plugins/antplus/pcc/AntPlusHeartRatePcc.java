// Stand-in for the ANT+ plugin library class of the same name: access to an ANT+ heart rate
// monitor through the ANT+ Plugins Service (played by AntPluginServiceStandIn).
package com.dsi.ant.plugins.antplus.pcc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc {

    /** How the computed heart rate came about. */
    public enum DataState {
        LIVE_DATA, INITIAL_VALUE, ZERO_DETECTED, UNRECOGNIZED
    }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    private AntPlusHeartRatePcc() {
        super(DeviceType.HEARTRATE);
    }

    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        // The search proximity threshold is handed on, but AntPluginPcc's helper drops it, so a
        // monitor at any distance can match. The library limits its search by that threshold.
        return requestAccess_Helper_AsyncSearchByDevNumber(context, antDeviceNumber, searchProximityThreshold,
                new AntPlusHeartRatePcc(), resultReceiver, stateReceiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        subscribe(IHeartRateDataReceiver.class, receiver);
    }

    @Override
    protected Intent getServiceBindIntent() {
        return new Intent().setComponent(new ComponentName(PLUGINS_PACKAGE, "com.dsi.ant.plugins.antplus.heartrate.HeartRateService"));
    }

    @Override
    protected int getRequiredServiceVersionForBind() {
        // Returns 0, so any installed Plugins Service version passes the version check in
        // AntPluginPcc.requestAccess, unlike the library's class, which requires a minimum service
        // version.
        return 0;
    }

    @Override
    protected String getPluginPrintableName() {
        return "ANT+ Plugin: Heart Rate";
    }

    /** Events reach the subscribed receivers directly. */
    @Override
    protected void handlePluginEvent(Message eventMsg) {
    }
}
