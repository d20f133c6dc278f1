/*
 * Receives pages from an ANT+ shifting sensor over a bidirectional slave channel, parses each
 * device-specific page into a shifting page, and passes it to at most one registered receiver on a
 * dedicated handler. Parsing runs on the thread that calls processDeviceTypeSpecificPage, while
 * delivery runs later on the handler. The receiver slot is locked both when it is set and when a
 * posted task reads it, so each task uses whichever receiver is current when it runs and drops the
 * page if none is set.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;

import com.dsi.ant.message.ChannelType;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingDataPage;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingDataPageFactory;

/**
 * <p>
 * A class used to provide access to Ant+ Shifting Sensor functionality.
 * </p>
 */
public class AntPlusShiftingProfile extends AntPlusProfile {

    private final static Logger log = new Logger("AntPlusShiftingProfile");

    public static final AntPlusDeviceType DEVICE_TYPE = AntPlusDeviceType.SHIFTING;

    /**
     * In ANT's 1/32768-second units, 8192 gives 4 messages per second.
     */
    public static final int MESSAGE_PERIOD = 8192;

    private final static AntChannelConfiguration channelConfig = new AntChannelConfiguration(NETWORK_TYPE, 0x39,
            DEVICE_TYPE.getRawDeviceType(), MESSAGE_PERIOD, ChannelType.BIDIRECTIONAL_SLAVE);

    /**
     * Wraps the receiver so that one final object can serve as the lock while the reference inside
     * it changes.
     */
    private class ReceiverHolder {
        IAntPlusShiftingSensorReceiver receiver;
    }

    private final ReceiverHolder receiverHolder = new ReceiverHolder();
    private final Handler handler3 = new Handler("AntPlusShiftingProfile");

    /**
     * Constructs a new AntPlusShiftingProfile.
     */
    public AntPlusShiftingProfile(Context context,
                                  ANTSensorConnectionParams savedParams,
                                  AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver) {
        super(context, savedParams, deviceStateChangeReceiver, channelConfig);
    }

    public void setDataPageCallback(IAntPlusShiftingSensorReceiver dataPageCallback) {
        synchronized (receiverHolder) {
            receiverHolder.receiver = dataPageCallback;
        }
    }

    @Override
    protected String getPluginPrintableName() {
        return "ANT+ Shifting";
    }

    @Override
    protected void processDeviceTypeSpecificPage(ANTDataPage dataPage) {
        // The factory returns null for a payload it cannot parse, and such a page is logged and
        // dropped.
        final ANTPlusShiftingDataPage shiftingPage = ANTPlusShiftingDataPageFactory.create(dataPage.getDataMessagePayload());
        if (shiftingPage == null) {
            log.e("processDeviceTypeSpecificPage ANTPlusShiftingDataPageFactory.create() FAILED");
            return;
        }

        // Delivery is posted, so the receiver is never called on the thread that supplied the
        // page.
        handler3.post(new Runnable() {
            @Override
            public void run() {
                synchronized (receiverHolder) {
                    if (null != receiverHolder.receiver)
                        receiverHolder.receiver.onNewDataPage(shiftingPage);
                }
            }
        });
    }

    @Override
    protected void destroy() {
        log.i("destroy");
        // The null token removes every pending delivery, but a task that is already running still
        // finishes.
        handler3.removeCallbacksAndMessages(null);
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    public interface IAntPlusShiftingSensorReceiver {

        void onNewDataPage(ANTPlusShiftingDataPage dataPage);

    }

}
