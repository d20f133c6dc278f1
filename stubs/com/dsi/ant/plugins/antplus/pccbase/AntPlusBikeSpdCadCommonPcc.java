// Stand-in for the ANT+ plugin library class of the same name: base of the bike speed and the bike
// cadence Pccs, which serve separate sensors as well as the combined speed and cadence sensor.
package com.dsi.ant.plugins.antplus.pccbase;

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
}
