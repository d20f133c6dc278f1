/*
 * Subscribes one receiver to RSSI events from either an ANT+ common or legacy plugin connection,
 * and passes throttled readings to the subclass's onRssi. Connections of any other class are only
 * logged and get no subscription.
 */
package com.ralrevio.connector.conn.devices.ant;

import androidx.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.RateReducer;

import java.util.EnumSet;

public abstract class ANTReceiverRssi {

    @NonNull
    protected abstract Logger L();

    protected abstract void onRssi(int rssi);

    void registerForRssiUpdates(@NonNull final AntPluginPcc antPluginPcc) {
        // Both plugin kinds accept the same receiver instance, so readings from every connection
        // registered on this object share one throttle.
        if (antPluginPcc instanceof AntPlusCommonPcc) {
            L().d(">> PCC AntPlusCommonPcc subscribeRssiEvent ");
            AntPlusCommonPcc antPlusCommonPcc = (AntPlusCommonPcc) antPluginPcc;
            antPlusCommonPcc.subscribeRssiEvent(mRssiReceiver);

        } else if (antPluginPcc instanceof AntPlusLegacyCommonPcc) {
            L().d(">> PCC AntPlusLegacyCommonPcc subscribeRssiEvent");
            AntPlusLegacyCommonPcc antPlusLegacyCommonPcc = (AntPlusLegacyCommonPcc) antPluginPcc;
            antPlusLegacyCommonPcc.subscribeRssiEvent(mRssiReceiver);

        } else {
            L().e("registerForRssiUpdates unexpected class", antPluginPcc.getClass().getSimpleName());
        }
    }

    @NonNull
    private final AntPlusCommonPcc.IRssiReceiver mRssiReceiver = new AntPlusCommonPcc.IRssiReceiver() {
        @NonNull
        final RateReducer mRateReducerRssi = new RateReducer(5000);

        @Override
        public void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssi) {

            // Readings that arrive while the reducer built with 5000 reports too soon are dropped
            // without logging, so onRssi sees only some of them.
            if (mRateReducerRssi.tooSoon()) return;

            L().v("<< PCC onRssiData", rssi);

            onRssi(rssi);
        }
    };
}
