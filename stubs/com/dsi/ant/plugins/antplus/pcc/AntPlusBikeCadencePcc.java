// Stand-in for the ANT+ plugin library class of the same name: access to an ANT+ bike cadence
// sensor, or the cadence of a combined speed and cadence sensor, through the ANT+ Plugins Service
// (played by AntPluginServiceStandIn).
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeCadencePcc extends AntPlusBikeSpdCadCommonPcc {

    public interface IRawCadenceDataReceiver {
        /**
         * @param timestampOfLastEvent time of the last crank revolution event, in seconds
         * @param cumulativeRevolutions crank revolutions counted so far
         */
        void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent,
                long cumulativeRevolutions);
    }

    private AntPlusBikeCadencePcc(boolean isSpdCadCombinedSensor) {
        super(DeviceType.BIKE_CADENCE, isSpdCadCombinedSensor);
    }

    public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, boolean isSpdCadCombinedSensor,
            IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return requestAccess_Helper_AsyncSearchByDevNumber(context, antDeviceNumber, searchProximityThreshold,
                new AntPlusBikeCadencePcc(isSpdCadCombinedSensor), resultReceiver, stateReceiver);
    }

    public void subscribeRawCadenceDataEvent(IRawCadenceDataReceiver receiver) {
        subscribe(IRawCadenceDataReceiver.class, receiver);
    }

    @Override
    protected String getPluginPrintableName() {
        return "ANT+ Plugin: Bike Cadence";
    }
}
