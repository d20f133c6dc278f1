/*
 * Connects to an ANT+ weight scale through the ANT+ plugin, using the same request flow as
 * AntPlusStrideSpeedDistanceMonitor. The access result is forwarded to the base class without
 * subscribing to any events, so this class itself produces no packets.
 */
package com.ralrevio.connector.conn.devices.antplus.sensor;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.conn.stacks.ant.AntSettings;

public class AntPlusWeightScale extends AntPlusSensor {

    @NonNull
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusWeightScalePcc> accessResultReceiver =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusWeightScalePcc>() {

                @Override
                public void onResultReceived(AntPlusWeightScalePcc pcc, RequestAccessResult resultCode,
                                             DeviceState initialDeviceState) {
                    // No event subscription follows here, unlike in the stride sensor.
                    AntPlusWeightScale.this.onConnectionResultReceived(pcc, resultCode, initialDeviceState);
                }
            };

    public AntPlusWeightScale(@NonNull Context context,
                              @NonNull ANTSensorConnectionParams connectionParams,
                              GenericDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    @Override
    protected void requestAccess(@NonNull Context context) {
        // Uses the scale's device number and the proximity threshold from AntSettings; the result
        // arrives later at accessResultReceiver.
        AntPlusWeightScalePcc.requestAccess(context, getDeviceNumber(),
                AntSettings.getSearchProximityThreshold(context), accessResultReceiver, getDeviceStateChangeReceiver());
    }

    /**
     * Casts the base class's lookup for this plugin type to the weight scale handle.
     */
    @Nullable
    public AntPlusWeightScalePcc getAntPlusApi() {
        return (AntPlusWeightScalePcc) getAntPlusApi(AntPlusWeightScalePcc.class);
    }
}
