/*
 * Muscle-oxygen profile: the channel is configured through ANTChannelCfg.createMoxy, and
 * device-type-specific pages are throttled, parsed into ANTDataPageMoxy and passed to a Parent
 * subtype.
 */
package com.ralrevio.connector.conn.profiles;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTDataPageMoxy;

public class ANTCustomPccMoxy extends ANTCustomPcc {

    /**
     * The constructor requires this subtype, which is why the cast in getParent holds.
     */
    static public interface Parent extends ANTCustomPcc.Parent {
        void onANTDataPageMoxy(@NonNull ANTDataPageMoxy page);
    }

    /**
     * lastMoxyMeasurement is the uptime in milliseconds of the last accepted page, and 0 means
     * none has been accepted yet.
     */
    private static class State {
        long lastMoxyMeasurement = 0;
    }

    @NonNull
    private final State state = new State();

    @NonNull
    private static final Logger L = new Logger("ANTCustomPccMoxy");

    public ANTCustomPccMoxy(@NonNull ANTSensorConnectionParams cp,
                          @NonNull IDeviceStateChangeReceiver deviceStateChangeReceiver,
                          @NonNull Parent parent) {
        super(parent, cp, deviceStateChangeReceiver, ANTChannelCfg.createMoxy(cp));
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @NonNull
    @Override
    protected Parent getParent() {
        return (Parent) super.getParent();
    }

    @Override
    protected String getPluginPrintableName() {
        return "ANT+ Muscle Oxygen";
    }

    @Override
    protected void onANTDataPageDeviceTypeSpecific(@NonNull byte[] payload) {

        // Drop pages that arrive within 2 seconds of the last accepted one
        synchronized (state) {
            if (state.lastMoxyMeasurement != 0) {
                // With a page accepted at uptime 10000, a page at 11500 (1500 elapsed) is dropped
                // and a page at 12500 is accepted. Dropped pages do not move the window.
                if (TimePeriod.upTimeElapsedMs(state.lastMoxyMeasurement) <= 2000) {
                    return;
                }
            }
            // The time is stored before parsing, so a page that fails to parse still starts a new
            // window.
            state.lastMoxyMeasurement = TimePeriod.upTimeMs();
        }

        ANTDataPageMoxy page = ANTDataPageMoxy.create(payload);
        if (page == null) {
            L.e("onANTDataPageDeviceTypeSpecific create FAILED");
        } else {
            getParent().onANTDataPageMoxy(page);
        }
    }
}
