// Stand-in for the ANT+ plugin library class of the same name: access to an ANT+ stride-based speed
// and distance monitor (footpod) through the ANT+ Plugins Service (played by
// AntPluginServiceStandIn).
package com.dsi.ant.plugins.antplus.pcc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusStrideSdmPcc extends AntPlusCommonPcc {

    public interface IStrideCountReceiver {
        void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrides);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence);
    }

    public interface IInstantaneousSpeedReceiver {
        void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed);
    }

    public interface IDistanceReceiver {
        void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumulativeDistance);
    }

    private AntPlusStrideSdmPcc() {
        super(DeviceType.STRIDE_SDM);
    }

    public static PccReleaseHandle<AntPlusStrideSdmPcc> requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusStrideSdmPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        // The search proximity threshold is handed on, but AntPluginPcc's helper drops it, so a
        // footpod at any distance can match. The library limits its search by that threshold.
        return requestAccess_Helper_AsyncSearchByDevNumber(context, antDeviceNumber, searchProximityThreshold,
                new AntPlusStrideSdmPcc(), resultReceiver, stateReceiver);
    }

    public void subscribeStrideCountEvent(IStrideCountReceiver receiver) {
        subscribe(IStrideCountReceiver.class, receiver);
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        subscribe(IInstantaneousCadenceReceiver.class, receiver);
    }

    public void subscribeInstantaneousSpeedEvent(IInstantaneousSpeedReceiver receiver) {
        subscribe(IInstantaneousSpeedReceiver.class, receiver);
    }

    public void subscribeDistanceEvent(IDistanceReceiver receiver) {
        subscribe(IDistanceReceiver.class, receiver);
    }

    @Override
    protected Intent getServiceBindIntent() {
        return new Intent().setComponent(new ComponentName(PLUGINS_PACKAGE, "com.dsi.ant.plugins.antplus.stridesdm.StrideSdmService"));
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
        return "ANT+ Plugin: Stride SDM";
    }

    /** Events reach the subscribed receivers directly. */
    @Override
    protected void handlePluginEvent(Message eventMsg) {
    }
}
