// Stand-in for the ANT+ plugin library class of the same name: access to an ANT+ weight scale
// through the ANT+ Plugins Service (played by AntPluginServiceStandIn).
package com.dsi.ant.plugins.antplus.pcc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

public class AntPlusWeightScalePcc extends AntPlusCommonPcc {

    private AntPlusWeightScalePcc() {
        super(DeviceType.WEIGHT_SCALE);
    }

    public static PccReleaseHandle<AntPlusWeightScalePcc> requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusWeightScalePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return requestAccess_Helper_AsyncSearchByDevNumber(context, antDeviceNumber, searchProximityThreshold,
                new AntPlusWeightScalePcc(), resultReceiver, stateReceiver);
    }

    @Override
    protected Intent getServiceBindIntent() {
        return new Intent().setComponent(new ComponentName(PLUGINS_PACKAGE, "com.dsi.ant.plugins.antplus.weightscale.WeightScaleService"));
    }

    @Override
    protected int getRequiredServiceVersionForBind() {
        return 0;
    }

    @Override
    protected String getPluginPrintableName() {
        return "ANT+ Plugin: Weight Scale";
    }

    /** Events reach the subscribed receivers directly. */
    @Override
    protected void handlePluginEvent(Message eventMsg) {
    }
}
