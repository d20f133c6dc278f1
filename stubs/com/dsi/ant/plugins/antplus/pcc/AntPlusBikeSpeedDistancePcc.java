// Stand-in for the ANT+ plugin library class of the same name: access to an ANT+ bike speed sensor,
// or the speed of a combined speed and cadence sensor, through the ANT+ Plugins Service (played by
// AntPluginServiceStandIn).
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeSpeedDistancePcc extends AntPlusBikeSpdCadCommonPcc {

    public interface IRawSpeedAndDistanceDataReceiver {
        /**
         * @param timestampOfLastEvent time of the last wheel revolution event, in seconds
         * @param cumulativeRevolutions wheel revolutions counted so far
         */
        void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal timestampOfLastEvent, long cumulativeRevolutions);
    }

    private AntPlusBikeSpeedDistancePcc(boolean isSpdCadCombinedSensor) {
        super(DeviceType.BIKE_SPD, isSpdCadCombinedSensor);
    }

    public static PccReleaseHandle<AntPlusBikeSpeedDistancePcc> requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, boolean isSpdCadCombinedSensor,
            IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        // The search proximity threshold is passed on, but AntPluginPcc's helper ignores it,
        // whereas the library limits the search by that threshold.
        return requestAccess_Helper_AsyncSearchByDevNumber(context, antDeviceNumber, searchProximityThreshold,
                new AntPlusBikeSpeedDistancePcc(isSpdCadCombinedSensor), resultReceiver, stateReceiver);
    }

    public void subscribeRawSpeedAndDistanceDataEvent(IRawSpeedAndDistanceDataReceiver receiver) {
        subscribe(IRawSpeedAndDistanceDataReceiver.class, receiver);
    }

    @Override
    protected String getPluginPrintableName() {
        return "ANT+ Plugin: Bike Speed";
    }
}
