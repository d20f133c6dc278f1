// Stand-in for the ANT+ plugin library class of the same name: base of the bike speed and the bike
// cadence Pccs, which serve separate sensors as well as the combined speed and cadence sensor.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

public abstract class AntPlusBikeSpdCadCommonPcc extends AntPlusLegacyCommonPcc {

    /** Set when the Pcc is for the combined speed and cadence sensor. */
    protected final boolean isSpeedAndCadenceCombinedSensor;

    protected AntPlusBikeSpdCadCommonPcc(DeviceType separateSensorType, boolean isSpeedAndCadenceCombinedSensor) {
        super(isSpeedAndCadenceCombinedSensor ? DeviceType.BIKE_SPDCAD : separateSensorType);
        this.isSpeedAndCadenceCombinedSensor = isSpeedAndCadenceCombinedSensor;
    }

    public boolean isSpeedAndCadenceCombinedSensor() {
        return isSpeedAndCadenceCombinedSensor;
    }

    @Override
    protected Intent getServiceBindIntent() {
        return new Intent().setComponent(new ComponentName(PLUGINS_PACKAGE, "com.dsi.ant.plugins.antplus.bikespdcad.BikeSpdCadService"));
    }

    @Override
    protected int getRequiredServiceVersionForBind() {
        return 0;
    }

    /** Events reach the subscribed receivers directly. */
    @Override
    protected void handlePluginEvent(Message eventMsg) {
    }
}
