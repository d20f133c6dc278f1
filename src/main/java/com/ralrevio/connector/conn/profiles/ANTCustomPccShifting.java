/*
 * Shifting profile: the channel is configured through ANTChannelCfg.createShifting, and each
 * device-type-specific page is parsed by ANTPlusShiftingDataPageFactory and forwarded to a Parent
 * subtype.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.antplus.shifting.ANTDataPageShifting;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingDataPageFactory;

public class ANTCustomPccShifting extends ANTCustomPcc {

    public interface Parent extends ANTCustomPcc.Parent {
        void onANTDataPageShifting(@NonNull ANTDataPageShifting page);
    }

    @NonNull
    private static final Logger L = new Logger("ANTCustomPccShifting");

    public ANTCustomPccShifting(@NonNull Context context,
                                @NonNull ANTSensorConnectionParams connectionParams,
                                @NonNull IDeviceStateChangeReceiver deviceStateChangeReceiver,
                                @NonNull Parent parent) {
        super(parent, connectionParams, deviceStateChangeReceiver, ANTChannelCfg.createShifting(connectionParams));
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    @NonNull
    protected Parent getParent() {
        // The constructor only accepts this Parent type, so the cast holds.
        return (Parent) super.getParent();
    }

    @Override
    protected String getPluginPrintableName() {
        return "ANT+ Shifting";
    }

    @Override
    protected void onANTDataPageDeviceTypeSpecific(@NonNull byte[] payload) {
        ANTDataPageShifting page = ANTPlusShiftingDataPageFactory.create(payload);
        // A null page means the factory built no page from the payload. The failure is logged and
        // nothing is forwarded.
        if (page == null) {
            L.e("onANTDataPageDeviceTypeSpecific create FAILED");
        } else {
            getParent().onANTDataPageShifting(page);
        }
    }
}
