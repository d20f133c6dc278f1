/*
 * Drives a Bluetooth LE display device over two control points: one carries display commands and
 * state, the other carries configuration transfers and live element updates. Incoming packets
 * reach processPacket. It updates the shared MustLock state and posts listener callbacks, and it
 * turns data-transfer responses into events for a small state machine (handleEvent and its
 * per-state handlers). That machine first offers the configuration hash and streams the whole
 * configuration only if the device rejects the hash. After loadConfig, setValue, setVisisble and
 * setPageHiddenProperty queue changes that a 200 ms poller drains in packets of at most 20 bytes.
 * Button bits from display-state packets feed per-button state machines that report single, double
 * and long presses, and all mutable state is read and written under the ML lock.
 */
package com.ralrevio.connector.conn.characteristics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.common.display.DisplaySound;
import com.ralrevio.common.display.DisplayUpdateType;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_DisplayStatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_AutoPageScrollPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_BacklightPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ColorInvertedPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ConfigVersionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_NotificationDisplayPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PlaySoundPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_SleepOnDisconnectPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_ConfigHashPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_EndTransferPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_InitDataTransferPacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArraySet;

public class RFLKT_Helper extends ControlPointHelper implements Rflkt {

    /**
     * Holds every field that more than one thread reads or writes. Each access in the outer class
     * is wrapped in synchronized (ML). Helpers that lock it again while a caller already holds it
     * work because Java monitors are reentrant.
     */
    private static class MustLock {

        /**
         * One PageQueue per page of the loaded configuration, in the order getPages() returns
         * them. It is rebuilt on each load and cleared on delete. sendNextPacketForPageQueue and
         * sendAllPacketsForPageQueue index it directly with a device page index, so list position
         * is treated as page index.
         */
        @NonNull
        final List<PageQueue> pageQueues = new ArrayList<>();

        /**
         * Auto-scroll delay last passed to sendSetAutoPageScrollDelay, where 0 means off.
         * onDeviceConnected reads it back and sends it again after each connection.
         */
        int autoPageScrollDelayMs = 0;

        /**
         * Page hide/show changes waiting for checkSendPageUpdates, in the order
         * setPageHiddenProperty recorded them. The same page can appear more than once.
         */
        final Queue<PageChangedQueueItem> pageChangedQueue = new LinkedList<>();

        int backlightPercent;

        /**
         * Versions from the last config-versions response. While it is null, preferredVersion
         * falls back to the product type.
         */
        int[] configVersions;

        boolean colorInverted;

        /**
         * Configuration from the last loadConfig call. It is set before its transfer starts and
         * kept when the transfer fails or exclusive mode is refused, and only a delete sets it
         * back to null.
         */
        DisplayConfiguration displayConfiguration;

        DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat;

        DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat;

        DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek;

        DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchfaceStyle;

        /**
         * Keyed by button bit position. initButtons fills it once, and processPacket and
         * isButtonPressed read it.
         */
        @SuppressLint("UseSparseArrays")
        @NonNull
        final Map<Integer, Button> buttons = new HashMap<>();

        /**
         * Result of the last load that ran through goto_READY; null until one finishes. BUSY and
         * CONFIG_ERROR are returned straight from loadConfig and never stored here.
         */
        LoadConfigResult lastLoadConfigResult = null;

        /**
         * Only setState writes this. READY is the only state in which a new load or delete is
         * carried out.
         */
        @NonNull
        State state = State.READY;

        /**
         * Page the device reports as shown, or -1 until the first display-state or page-index
         * packet arrives.
         */
        int pageIndex = -1;

        /**
         * Transfer cursor, non-null while a load is running; isLoading and getLoadProgressPercent
         * test it. It is cleared by goto_READY, by a refused exclusive mode and by delete.
         */
        LoadHelper loadHelper;

        /**
         * Set by initButtons from the product type. sendPlaySound returns false without writing
         * while it is false.
         */
        boolean supportsSounds;
    }

    /**
     * Cursor over one configuration transfer. The hash is offered in 16-byte chunks first. If the
     * device rejects it, both offsets go back to 0 and hash and data are streamed again, in that
     * order, inside data packets.
     */
    private static class LoadHelper {

        final byte[] data;

        int dataOffset = 0;

        /**
         * CRC-16 of the configuration data only, not the hash. It is computed once here and sent
         * in the end-transfer request.
         */
        final int dataCrc;

        final byte[] hash;

        int hashOffset = 0;

        /**
         * Hash length plus data length, used as the denominator for progress. totalBytesSent also
         * counts the two header bytes of every data packet, so it can pass this total.
         */
        final int totalBytesToLoad;

        int totalBytesSent = 0;

        /**
         * Written as the second byte of each data packet. It restarts at 0 with the first data
         * packet of a transfer and is cut to a byte when written, so it wraps after 255.
         */
        int packetSequence = 0;

        public LoadHelper(@NonNull byte[] data, @NonNull byte[] hash) {
            this.data = data;
            dataCrc = BTLEDataStream.computeCRC16(data);
            this.hash = hash;
            totalBytesToLoad = data.length + hash.length;
        }

        /**
         * Example: 100 data bytes and a 16-byte hash give a total of 116. After 40 bytes sent,
         * 4000 / 116 = 34 percent. The min keeps header overshoot from reporting more than 100.
         */
        public int getLoadProgressPercent() {
            return Math.min(100, (totalBytesSent * 100) / totalBytesToLoad);
        }
    }

    /**
     * READY is idle. SENDING_HASH lasts while hash chunks are offered, and WAIT_INIT_TRANSFER_RSP
     * follows a rejected hash. SENDING_DATA lasts while data packets are acknowledged one at a
     * time, and WAIT_END_TRANSFER_RSP follows the end-transfer request that carries the CRC.
     */
    private enum State {
        READY, SENDING_DATA, SENDING_HASH, WAIT_END_TRANSFER_RSP, WAIT_INIT_TRANSFER_RSP,
    }

    /**
     * The four *_rsp_rcvd events come from processPacket, timer_tick from mStateMachinePoller once
     * a second, and the two user_* events from loadConfig.
     */
    private enum Event {
        config_hash_rsp_rcvd, 
        data_packet_rsp_rcvd, 
        end_transfer_rsp_rcvd, 
        init_transfer_rsp_rcvd, 
        timer_tick, 
        user_delete_config, 
        user_load_config, 
    }
    
    /**
     * Turns pressed/released edges of one button into SINGLE, DOUBLE or LONG reports. A press held
     * for 2000 ms reports LONG while the button is still down. A release opens a 500 ms window in
     * which a second press reports DOUBLE, and SINGLE is reported when the window passes. The
     * poller is stopped whenever no timeout is pending.
     */
    private class Button {

        @NonNull
        ButtonState state = ButtonState.RELEASED_READY;

        final int position;

        final String logTag;

        final boolean setMeansPressed;

        /**
         * Ticks every 100 ms. The 2000 ms and 500 ms limits are compared with its getPollCountMs;
         * handlePress starts it and handleRelease restarts it.
         */
        @NonNull
        final RunPoller poller = RunPoller.main(100, "RFLKT_Helper.Button", new Runnable() {
            @Override
            public void run() {
                switch (state) {
                case PRESSED:
                    // Still held after 2000 ms, so LONG is reported now instead of waiting for the
                    // release.
                    if (poller.getPollCountMs() >= 2000) {
                        L.i(logTag, "timeout in", state);
                        // PRESSED_COMPLETE marks that this press was already reported, so the
                        // later release reports nothing more.
                        state = ButtonState.PRESSED_COMPLETE;
                        notifyButtonPressed(position, ButtonPressType.LONG);
                        poller.stop();
                    }
                    break;
                case RELEASED_WAITING_FOR_DOUBLE:
                    // No second press came within 500 ms of the release, so the first press counts
                    // as SINGLE.
                    if (poller.getPollCountMs() >= 500) {
                        L.i(logTag, "timeout in", state);
                        state = ButtonState.RELEASED_READY;
                        notifyButtonPressed(position, ButtonPressType.SINGLE);
                        poller.stop();
                    }
                    break;
                // Nothing is pending, so ticking stops.
                case RELEASED_READY:
                    poller.stop();
                    break;
                default:
                }
            }
        });

        Button(int position, boolean setMeansPressed) {
            this.position = position;
            this.logTag = "Button-" + position;
            this.setMeansPressed = setMeansPressed;
        }

        int getPosition() {
            return position;
        }

        /**
         * Maps the raw bit through setMeansPressed and acts only on a change, so repeated packets
         * with the same bit do nothing. Example: with setMeansPressed false, a 0 bit means
         * pressed. Returns whether the pressed state changed.
         */
        boolean update(boolean state) {
            boolean wasPressed = isPressed();

            boolean isPressed;
            if (setMeansPressed)
                isPressed = state;
            else
                isPressed = !state;

            if (isPressed != wasPressed) {
                if (isPressed)
                    handlePress();
                else
                    handleRelease();
                return true;
            } else {
                return false;
            }
        }

        /**
         * A press from RELEASED_READY starts the long-press timer. A press inside the double
         * window reports DOUBLE at once. Presses in any other state are ignored.
         */
        void handlePress() {
            L.i(logTag, "handlePress in", state);

            switch (state) {
            case RELEASED_READY:
                state = ButtonState.PRESSED;
                poller.start();
                break;
            case RELEASED_WAITING_FOR_DOUBLE:
                state = ButtonState.PRESSED_COMPLETE;
                // The second press of a double is consumed here; the state goes straight to
                // PRESSED_COMPLETE rather than PRESSED, so its release reports nothing more.
                notifyButtonPressed(position, ButtonPressType.DOUBLE);
                poller.stop();
                break;
            default:
                break;
            }
        }

        /**
         * Releasing a plain press opens the double-press window. Releasing after LONG or DOUBLE
         * was already reported only returns to RELEASED_READY, with no report.
         */
        void handleRelease() {
            L.i(logTag, "handleRelease in", state);

            switch (state) {
            case PRESSED:
                state = ButtonState.RELEASED_WAITING_FOR_DOUBLE;
                poller.restart();
                break;
            case PRESSED_COMPLETE:
                state = ButtonState.RELEASED_READY;
                break;
            default:
            }
        }

        /**
         * PRESSED_COMPLETE still counts as pressed, so update() sees the following release as a
         * change and handleRelease can reset the state.
         */
        boolean isPressed() {
            return state == ButtonState.PRESSED || state == ButtonState.PRESSED_COMPLETE;
        }
    }

    private enum ButtonState {
        PRESSED, PRESSED_COMPLETE, RELEASED_READY, RELEASED_WAITING_FOR_DOUBLE,
    }

    @NonNull
    private static final Logger L = new Logger("RFLKT_Helper");

    /**
     * Owner id passed to both requestExclusiveMode and releaseExclusiveMode, so the release
     * matches the claim made in handleEvent_READY.
     */
    private static final String EXCLUSIVE_MODE_ID = "RFLKT_Helper";
    
    /** The max continuous packet payload size */
    private static final int WF_DT_MAX_PACKET_PAYLOAD = 18;

    /** The max packet size for all packets */
    private static final int WF_DT_MAX_PACKET_SIZE = 20;

    /**
     * Each of these four 10 s limits is checked against mStateMachinePoller's count in its own
     * state. The count starts again on every state change and, in SENDING_DATA, on every
     * acknowledged packet.
     */
    private static final long HASH_PACKET_TIMOUT_MS = 10000;

    private static final long INIT_TRANSFER_TIMOUT_MS = 10000;

    private static final long DATA_PACKET_TIMOUT_MS = 10000;

    private static final long END_TRANSFER_TIMOUT_MS = 10000;

    @NonNull
    private final BTLECharacteristic.Type dcpCh;

    @NonNull
    private final BTLECharacteristic.Type dtcpCh;

    @NonNull
    private final RFLKT_Helper.MustLock ML = new RFLKT_Helper.MustLock();

    /**
     * Copy-on-write, so listeners can be added or removed while a posted callback is iterating the
     * set.
     */
    @NonNull
    private final CopyOnWriteArraySet<Rflkt.Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Ticks once a second while the state is not READY and turns each tick into a timer_tick
     * event. setState starts and stops it.
     */
    @NonNull
    private final RunPoller mStateMachinePoller = RunPoller
            .main(1000, "RFLKT_Helper.SM", new Runnable() {
                @Override
                public void run() {
                    handleEvent(RFLKT_Helper.Event.timer_tick);
                }
            });

    /**
     * Drains pending changes every 200 ms. Element updates go first, and page hide/show packets
     * only once no page queue has anything left. It stops itself when both are empty, and
     * setProperty and setPageHiddenProperty start it again.
     */
    @NonNull
    private final RunPoller mUpdateElementPoller = RunPoller.main(
            200, "RFLKT_Helper.UpdateElement", new Runnable() {
                @Override
                public void run() {
                    boolean moreNeeded = sendNextPacketForPageQueue();
                    if( !moreNeeded) {
                        moreNeeded = checkSendPageUpdates();
                        if( ! moreNeeded) {
                            L.v("onPoll no more element updates. Stop polling");
                            mUpdateElementPoller.stop();
                        }
                    }
                }
            });

    /**
     * Phone-side auto-scroll for product types that can't scroll by themselves. It runs at the
     * requested delay and moves to the next visible page on each tick.
     */
    @NonNull
    private final RunPoller mAutoScrollPoller = RunPoller.main(1000, "RFLKT_Helper.AutoScroll",
            new Runnable() {
                @Override
                public void run() {
                    sendShowNextPage();
                }
            });

    @NonNull
    private final Context mContext;

    /**
     * Throws unless the first characteristic is the display control point and the second the
     * data-transfer control point. Buttons are set up from the product type the observer already
     * knows, and the state machine starts in READY.
     */
    public RFLKT_Helper(@NonNull ControlPointHelper.Observer observer,
            @NonNull BTLECharacteristic.Type dcpCh, @NonNull BTLECharacteristic.Type dtcpCh, @NonNull Context context) {
        super(observer, dcpCh);

        if (!dcpCh.equals(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT)) {
            throw new AssertionError("Unexpected characteristic " + dcpCh);
        }
        
        if (!dtcpCh.equals(BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT)) {
            throw new AssertionError("Unexpected characteristic " + dtcpCh);
        }
        
        this.dcpCh = dcpCh;
        this.dtcpCh = dtcpCh;
        this.mContext = context;
        
        initButtons(observer.getProductType());
        
        setState(State.READY);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public int getAutoPageScrollDelay() {
        synchronized (ML) {
            return ML.autoPageScrollDelayMs;
        }
    }

    @Override
    public int getBacklightPercent() {
        synchronized (ML) {
            return ML.backlightPercent;
        }
    }

    /**
     * Returns a copy so callers can't change the stored versions, or null until the device has
     * reported them.
     */
    @Override
    public int[] getConfigVersions() {
        synchronized (ML) {
            if (ML.configVersions == null) {
                return null;
            }
            return Arrays.copyOf(ML.configVersions, ML.configVersions.length);
        }
    }

    @Override
    @Deprecated
    public Calendar getDate() {
        return null;
    }

    @Override
    public DCPR_DateDisplayOptionsPacket.DisplayDateFormat getDateFormat() {
        synchronized (ML) {
            return ML.dateFormat;
        }
    }

    @Nullable
    @Override
    public DisplayConfiguration getDisplayConfiguration() {
        synchronized (ML) {
            return ML.displayConfiguration;
        }
    }

    @Override
    public LoadConfigResult getLastLoadConfigResult() {
        synchronized (ML) {
            return ML.lastLoadConfigResult;
        }
    }
    
    /**
     * Returns -1 while no load is running, otherwise 0 to 100 from the transfer cursor.
     */
    @Override
    public int getLoadProgressPercent() {
        synchronized (ML) {
            if (ML.loadHelper != null) {
                return ML.loadHelper.getLoadProgressPercent();
            } else {
                return -1;
            }
        }
    }

    /**
     * Null until a configuration is loaded and the device has reported a page index.
     */
    @Override
    public DisplayPage getPage() {
        synchronized (ML) {
            if (ML.displayConfiguration != null && ML.pageIndex >= 0) {
                return ML.displayConfiguration.getPage(ML.pageIndex);
            }
            return null;
        }
    }

    @Override
    public int getPageIndex() {
        synchronized (ML) {
            return ML.pageIndex;
        }
    }

    @Override
    public DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek getStartDayOfWeek() {
        synchronized (ML) {
            return ML.startDayOfWeek;
        }
    }

    @Override
    public DCPR_DateDisplayOptionsPacket.DisplayTimeFormat getTimeFormat() {
        synchronized (ML) {
            return ML.timeFormat;
        }
    }

    @Override
    public DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle getWatchfaceStyle() {
        synchronized (ML) {
            return ML.watchfaceStyle;
        }
    }

    /**
     * Returns false for a position with no Button, for example 16 on product types that get only
     * four buttons.
     */
    @Override
    public boolean isButtonPressed(@DisplayButtonPosition.DisplayButtonPositionEnum int buttonPosition) {
        synchronized (ML) {
            final RFLKT_Helper.Button button = ML.buttons.get(buttonPosition);
            if (button != null) {
                return button.isPressed();
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean isColorInverted() {
        synchronized (ML) {
            return ML.colorInverted;
        }
    }
    
    @Override
    public boolean isLoading() {
        synchronized (ML) {
            return ML.loadHelper != null;
        }        
    }

    /**
     * A non-null config starts a load and null deletes the stored one. Outside READY, both return
     * LOAD_ALREADY_IN_PROGRESS. SUCCESS from a load only means the hash exchange has started; the
     * final outcome comes through the listener and getLastLoadConfigResult.
     */
    @Override
    public LoadConfigResult loadConfig(DisplayConfiguration config) {
        L.d("loadConfig", config != null ? "load" : "delete");
        if (config != null) {
            return handleEvent(Event.user_load_config, config);
        } else {
            return handleEvent(Event.user_delete_config);
        }
    }

    /**
     * Asks for the config versions, which preferredVersion needs for the next load. Then sets the
     * device clock to the phone's current time, asks for the page index, and sends the stored
     * auto-scroll delay again so a value set earlier survives reconnects.
     */
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        registerCapability(Capability.CapabilityType.Rflkt);

        sendGetConfigVersions();
        sendSetDate(Calendar.getInstance());
        sendGetPageIndex();

        int delayMs = getAutoPageScrollDelay();
        sendSetAutoPageScrollDelay(delayMs);
    }

    /**
     * Display packets update ML under the lock and notify listeners. Data-transfer responses are
     * turned into state-machine events afterwards, outside that block, because each handler takes
     * the lock itself. No packet type appears in both switches.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        
        // Handle packets sent via DISPLAY_CONTROL_POINT (DCP)
        synchronized (ML) {
            switch (packet.getType()) {

            // initButtons only fills an empty map, so the device name sets up the buttons only
            // when the observer's product type did not.
            case DeviceNamePacket:
                DeviceNamePacket deviceNamePacket = (DeviceNamePacket) packet;
                ProductType productType = ProductType.fromName(deviceNamePacket.getDeviceName());
                initButtons(productType);
                break;
            // Here the page index is reported only when it changed. Then each known button takes
            // its bit from this packet and decides for itself whether it is a new edge.
            case DCP_DisplayStatePacket:
                DCP_DisplayStatePacket displayStatePacket = (DCP_DisplayStatePacket) packet;

                int pageIndex = displayStatePacket.getPageIndex();
                if (ML.pageIndex != pageIndex) {
                    ML.pageIndex = pageIndex;
                    notifyPageIndexReceived(pageIndex);
                }

                for (Button button : ML.buttons.values()) {
                    int buttonPos = button.getPosition();
                    boolean state = displayStatePacket.getButtonState(buttonPos);
                    button.update(state);
                }
                break;
            case DCPR_BacklightPacket:
                DCPR_BacklightPacket backlightPacket = (DCPR_BacklightPacket) packet;
                if (backlightPacket.successfull()) {
                    int backlightPercent = backlightPacket.getBacklightPercent();
                    ML.backlightPercent = backlightPercent;
                    notifyBacklightPercentReceived(backlightPercent);
                } else {
                    L.e("processPacket invalid packet", packet);
                }
                break;
            case DCPR_ColorInvertedPacket:
                DCPR_ColorInvertedPacket invertedPacket = (DCPR_ColorInvertedPacket) packet;
                if (invertedPacket.successfull()) {
                    boolean inverted = invertedPacket.isInverted();
                    ML.colorInverted = inverted;
                    notifyColorInvertedReceived(inverted);
                } else {
                    L.e("processPacket invalid packet", packet);
                }
                break;
            // Unlike the display-state case, a page-index response notifies listeners even when
            // the index is unchanged.
            case DCPR_PageIndexPacket:
                DCPR_PageIndexPacket pageIndexPacket = (DCPR_PageIndexPacket) packet;
                if (pageIndexPacket.successfull()) {
                    pageIndex = pageIndexPacket.getPageIndex();
                    ML.pageIndex = pageIndex;
                    notifyPageIndexReceived(pageIndex);
                } else {
                    L.e("processPacket invalid packet", packet);
                }
                break;
            case DCPR_DateDisplayOptionsPacket:
                DCPR_DateDisplayOptionsPacket dateDisplayOptionsPacket = (DCPR_DateDisplayOptionsPacket) packet;
                if (dateDisplayOptionsPacket.successfull()) {
                    final DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat = dateDisplayOptionsPacket.getDateFormat();
                    ML.dateFormat = dateFormat;
                    final DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat = dateDisplayOptionsPacket.getTimeFormat();
                    ML.timeFormat = timeFormat;
                    final DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek = dateDisplayOptionsPacket.getStartDayOfWeek();
                    ML.startDayOfWeek = startDayOfWeek;
                    final DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchfaceStyle = dateDisplayOptionsPacket.getWatchfaceStyle();
                    ML.watchfaceStyle = watchfaceStyle;
                    notifyDisplayOptionsReceived(dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
                } else {
                    L.e("processPacket invalid packet", packet);
                }
                break;
            case DCPR_ConfigVersionsPacket:
                DCPR_ConfigVersionsPacket configVersionsPacket = (DCPR_ConfigVersionsPacket) packet;
                if (configVersionsPacket.successfull()) {
                    int[] versions = configVersionsPacket.getVersions();
                    ML.configVersions = versions;
                    notifyConfigVersionsReceived(versions);
                } else {
                    L.e("processPacket invalid packet", packet);
                }
                break;
            // Only success is reported. The delay itself is the one stored in ML when the request
            // was made.
            case DCPR_AutoPageScrollPacket:
                DCPR_AutoPageScrollPacket autoPageScrollPacket = (DCPR_AutoPageScrollPacket) packet;
                if (autoPageScrollPacket.successfull()) {
                    notifyAutoPageScrollRecieved();
                } else {
                    L.e("processPacket invalid packet", packet);
                }
                break;
            case DCPR_SleepOnDisconnectPacket:
                DCPR_SleepOnDisconnectPacket sleepOnDisconnectPacket = (DCPR_SleepOnDisconnectPacket) packet;
                if (sleepOnDisconnectPacket.successfull()) {
                    L.i("processPacket OK", packet);
                } else {
                    L.e("processPacket invalid packet", packet);
                }
                break;
            // Logged at info or error level depending on success; no listener is told.
            case DCPR_PlaySoundPacket:
                DCPR_PlaySoundPacket playSoundPacket = (DCPR_PlaySoundPacket) packet;
                L.ie(playSoundPacket.successfull(), packet);
                break;
            case DCPR_NotificationDisplayPacket:
                DCPR_NotificationDisplayPacket notificationsPacket = (DCPR_NotificationDisplayPacket) packet;
                if (notificationsPacket.successfull()) {
                    boolean enabled = notificationsPacket.isEnabled();
                    notifyNotificationDisplayReceived(enabled);
                } else {
                    L.e("processPacket invalid packet", packet);
                }
                break;
            default:
            }
        }
        

        // Handle packets sent via DATA_TRANSFER_CONTROL_POINT (DTCP)
        switch (packet.getType()) {
        // No lock is held from here on. handleEvent picks the handler for the current state, and
        // that handler logs and drops responses it doesn't expect.
        case DTCPR_ConfigHashPacket:
            DTCPR_ConfigHashPacket configHashPacket = (DTCPR_ConfigHashPacket) packet;
            handleEvent(Event.config_hash_rsp_rcvd, configHashPacket);
            break;
        case DTCPR_InitDataTransferPacket:
            final DTCPR_InitDataTransferPacket initDataTransferPacket = (DTCPR_InitDataTransferPacket) packet;
            handleEvent(Event.init_transfer_rsp_rcvd, initDataTransferPacket);
            break;
        case DTCPR_EndTransferPacket:
            final DTCPR_EndTransferPacket endTransferPacket = (DTCPR_EndTransferPacket) packet;
            handleEvent(Event.end_transfer_rsp_rcvd, endTransferPacket);
            break;
        case DTCP_PacketResponsePacket:
            handleEvent(Event.data_packet_rsp_rcvd);
            break;
        default:
            break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * This and the other get requests report only whether the write succeeded. The value arrives
     * later through processPacket and the matching listener callback.
     */
    @Override
    public boolean sendGetBacklightPercent() {
        L.d("sendGetBacklightPercent");
        return executeWriteCommand(dcpCh, DCPR_BacklightPacket.encodeGetRequest(), //
                Packet.Type.DCPR_BacklightPacket).success();
    }

    @Override
    public boolean sendGetColorInverted() {
        L.d("sendGetColorInverted");
        return executeWriteCommand(dcpCh, DCPR_ColorInvertedPacket.encodeGetRequest(), //
                Packet.Type.DCPR_ColorInvertedPacket).success();
    }

    public boolean sendGetConfigVersions() {
        L.d("sendGetConfigVersions");
        return executeWriteCommand(dcpCh, DCPR_ConfigVersionsPacket.encodeRequest(), //
                Packet.Type.DCPR_ConfigVersionsPacket).success();
    }

    @Override
    public boolean sendGetDate() {
        L.d("sendGetDate");
        return executeWriteCommand(dcpCh, DCPR_DatePacket.encodeGetRequest(), //
                Packet.Type.DCPR_DatePacket).success();
    }

    @Override
    public boolean sendGetDisplayOptions() {
        L.d("sendGetDisplayOptions");
        return executeWriteCommand(dcpCh, DCPR_DateDisplayOptionsPacket.encodeGetRequest(), //
                Packet.Type.DCPR_DateDisplayOptionsPacket).success();
    }

    @Override
    public boolean sendGetPageIndex() {
        L.d("sendGetPageIndex");
        return executeWriteCommand(dcpCh, DCPR_PageIndexPacket.encodeGetRequest(), //
                Packet.Type.DCPR_PageIndexPacket).success();
    }

    @Override
    public boolean sendGetNotificationDisplay() {
        L.d("sendGetNotificationDisplay");
        return executeWriteCommand(dcpCh, DCPR_NotificationDisplayPacket.encodeGetRequest(), //
                Packet.Type.DCPR_NotificationDisplayPacket).success();
    }

    /**
     * Plays the sound once (repeat 0), looked up by key in the loaded configuration. Returns false
     * without writing when sounds aren't supported for the product type, no configuration is
     * loaded, or the key is unknown.
     */
    @Override
    public boolean sendPlaySound(String key) {
        synchronized (ML) {
            if (!ML.supportsSounds)
                return false;
        }
            
        L.d("sendPlaySound", key);
        final DisplayConfiguration cfg = getDisplayConfiguration();
        if (cfg != null) {
            final DisplaySound sound = cfg.getDisplaySound(key);
            if (sound != null) {
                int binaryKey = sound.getBinaryKey();
                int sourceKey = sound.getSource();
                int repeat = 0;
                return executeWriteCommand(dcpCh,
                        DCPR_PlaySoundPacket.encodeRequest(binaryKey, sourceKey, repeat), //
                        Packet.Type.DCPR_PlaySoundPacket).success();
            } else {
                L.e("sendPlaySound DisplaySound not found", key);
                return false;
            }
        } else {
            L.e("sendPlaySound DisplayConfiguration null");
            return false;
        }
    }

    /**
     * Accepts 0 to 0xFFFF and stores the delay before anything else. For the product types listed,
     * the device scrolls itself and receives the delay. For all others the phone scrolls with
     * mAutoScrollPoller and true is returned without any write.
     */
    @Override
    public boolean sendSetAutoPageScrollDelay(int delayMs) {
        if (delayMs < 0 || delayMs > 0xFFFF) {
            throw new IllegalArgumentException("delayMs must be between 0 and 0xFFFF");
        }
        boolean autoScrollSupported;
        switch (getObserver().getProductType()) {
            case MAGELLAN_BOISE:
            case MAGELLAN_ECHO:
            case TIMEX_M054:
                autoScrollSupported = true;
                break;
            default:
                autoScrollSupported = false;
        }
        
        synchronized (ML) {
            ML.autoPageScrollDelayMs = delayMs;
        }
        
        L.i("sendSetAutoPageScrollDelay autoScrollSupported", autoScrollSupported, delayMs);

        if (autoScrollSupported) {
            byte[] data = DCPR_AutoPageScrollPacket.encodeRequest(delayMs);
            return executeWriteCommand(dcpCh, data, Packet.Type.DCPR_AutoPageScrollPacket).success();
        } else {
            // Phone-side scroll: 0 stops it. Any other value makes sendShowNextPage run every
            // delayMs milliseconds.
            if (delayMs == 0) {
                mAutoScrollPoller.stop();
            } else {
                mAutoScrollPoller.setPollTimeMs(delayMs);
                mAutoScrollPoller.restart(false);                
            }
            return true;
        }        
        
    }

    @Override
    public boolean sendSetBacklightPercent(int percent) {
        L.d("sendSetBacklightPercent", percent);
        return executeWriteCommand(dcpCh, DCPR_BacklightPacket.encodeSetRequest(percent), //
                Packet.Type.DCPR_BacklightPacket).success();
    }

    @Override
    public boolean sendSetColorInverted(boolean inverted) {
        L.d("sendSetColorInverted", inverted);
        return executeWriteCommand(dcpCh, DCPR_ColorInvertedPacket.encodeSetRequest(inverted), //
                Packet.Type.DCPR_ColorInvertedPacket).success();
    }

    @Override
    public boolean sendSetDate(Calendar date) {
        L.d("sendSetDate", date);
        return executeWriteCommand(dcpCh, DCPR_DatePacket.encodeSetRequest(date), //
                Packet.Type.DCPR_DatePacket).success();
    }

    @Override
    public boolean sendSetDisplayOptions(DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat,
            DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat,
            DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek,
            DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchfaceStyle) {
        L.d("sendSetDisplayOptions", dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
        return executeWriteCommand(
                dcpCh,
                DCPR_DateDisplayOptionsPacket.encodeSetRequest(dateFormat, timeFormat, startDayOfWeek,
                        watchfaceStyle), //
                Packet.Type.DCPR_DateDisplayOptionsPacket).success();
    }

    /**
     * Flushes every pending element update of the target page before switching, so the page
     * appears with its latest values. An out-of-range index is only logged, and the switch is
     * still sent.
     */
    @Override
    public boolean sendSetPageIndex(int pageIndex) {
        L.d("sendSetPageIndex", pageIndex);
        sendAllPacketsForPageQueue(pageIndex);
        return executeWriteCommand(dcpCh, DCPR_PageIndexPacket.encodeSetRequest(pageIndex), //
                Packet.Type.DCPR_PageIndexPacket).success();
    }

    /**
     * Same flush as the single-argument version; timeoutSeconds is passed through to the
     * page-index request.
     */
    @Override
    public boolean sendSetPageIndex(int pageIndex, int timeoutSeconds) {
        L.d("sendSetPageIndex", pageIndex, timeoutSeconds);
        sendAllPacketsForPageQueue(pageIndex);
        return executeWriteCommand(dcpCh, DCPR_PageIndexPacket.encodeSetRequest(pageIndex, timeoutSeconds), //
                Packet.Type.DCPR_PageIndexPacket).success();
    }

    /**
     * Encoding uses the loaded configuration under the lock. When the encoder returns null,
     * nothing is written and false is returned.
     */
    @Override
    public boolean sendSetNotificationDisplay(boolean enable) {
        L.d("sendSetNotificationDisplay", enable);
        byte[] data;
        synchronized (ML) {
            data = DCPR_NotificationDisplayPacket.encodeSetRequest(enable, ML.displayConfiguration);
        }
        if (data == null) {
            return false;
        }
        return executeWriteCommand(dcpCh, data, Packet.Type.DCPR_NotificationDisplayPacket).success();
    }

    /**
     * Used only after a successful load, always with false.
     */
    private boolean sendSetSleepOnDisconnect(boolean sleepOnDisconnect) {
        L.es("sendSetSleepOnDisconnect", sleepOnDisconnect);
        return executeWriteCommand(dcpCh, DCPR_SleepOnDisconnectPacket.encodeRequest(sleepOnDisconnect), //
                Packet.Type.DCPR_SleepOnDisconnectPacket).success();
    }

    /**
     * Moves to the next visible page, wrapping from the last to the first. Example: visible pages
     * with indexes 0, 2 and 5 and shown page 5 sends page 0. Needs at least two visible pages and
     * the shown page among them; otherwise returns false without writing. The auto-scroll poller
     * also calls it.
     */
    @Override
    public boolean sendShowNextPage() {
        final DisplayPage page = getPage();

        if (page == null) {
            L.e("sendShowNextPage getPage() returned null");
            return false;
        }

        final List<DisplayPage> visiblePages = getDisplayConfiguration().getVisiblePages();

        if (visiblePages.size() > 1) {
            int visibleIndex = visiblePages.indexOf(page);
            if (0 <= visibleIndex && visibleIndex < visiblePages.size() - 1) {
                return sendSetPageIndex(visiblePages.get(visibleIndex + 1).getPageIndex());
            } else if (visibleIndex == visiblePages.size() - 1) {
                return sendSetPageIndex(visiblePages.get(0).getPageIndex());
            } else {
                L.e("sendShowNextPage invalid visible page index", visibleIndex);
                return false;
            }
        } else {
            L.i("sendShowNextPage not enough visible pages");
            return false;
        }
    }

    /**
     * Mirror of sendShowNextPage: steps back and wraps from the first visible page to the last.
     * Example: visible pages 0, 2 and 5 with page 0 shown sends page 5.
     */
    @Override
    public boolean sendShowPreviousPage() {
        final DisplayPage page = getPage();

        if (page == null) {
            L.e("sendShowPreviousPage getPage() returned null");
            return false;
        }

        final List<DisplayPage> visiblePages = getDisplayConfiguration().getVisiblePages();

        if (visiblePages.size() > 1) {
            int visibleIndex = visiblePages.indexOf(page);
            if (visibleIndex > 0) {
                return sendSetPageIndex(visiblePages.get(visibleIndex - 1).getPageIndex());
            } else if (visibleIndex == 0) {
                return sendSetPageIndex(visiblePages.get(visiblePages.size() - 1).getPageIndex());
            } else {
                L.e("sendShowPreviousPage invalid visible page index", visibleIndex);
                return false;
            }
        } else {
            L.i("sendShowPreviousPage not enough visible pages");
            return false;
        }
    }

    
    /**
     * Visibility goes through update type 9, the type PageQueue gives to every element that has an
     * update key.
     */
    @Override
    public boolean setVisisble(String updateKey, boolean visible) {
        if (updateKey == null || updateKey.isEmpty())
            throw new IllegalArgumentException("setProperty updateKey cannot be null nor empty");
        return setProperty(updateKey, 9, visible);
    }
    
    /**
     * Accepts at most 14 ASCII characters. The Unicode minus sign U+2212 is the one non-ASCII
     * character allowed, and it becomes '-' before the check; the length check comes first but the
     * swap keeps the length. The value then goes through update type 0.
     */
    @Override
    public boolean setValue(String updateKey, String value) {
        if (updateKey == null || updateKey.isEmpty())
            throw new IllegalArgumentException("setProperty updateKey cannot be null nor empty");

        // The element value: up to 14 characters, ASCII only
        if (value == null) {
            throw new IllegalArgumentException("setProperty value cannot be null " + updateKey);
        }
        
        if (value.length() > 14) {
            throw new IllegalArgumentException("setProperty value can't be more than 14 chars " + updateKey + " " + value);
        }

        value = value.replace("\u2212", "-"); // Unicode minus sign to ASCII hyphen
        if ( ! value.matches("\\A\\p{ASCII}*\\z") ) {
            throw new IllegalArgumentException("setProperty value can only include ASCII chars " + updateKey + " " + value);            
        }
                
        return setProperty(updateKey, 0, value);
    }
    
    /**
     * Applies the value to every item with this key and type across all pages, and requeues each
     * item that changed. Returns whether any page had the key, even when the value was already the
     * same. Throws if no configuration is loaded.
     */
    private boolean setProperty(String updateKey, int type, Object value) {
        L.v("setProperty", type, updateKey, value);
        boolean ok = false;

        synchronized (ML) {
            if (ML.displayConfiguration == null) {
                throw new IllegalStateException("Must call loadConfig() before setProperty()");
            }
            
            boolean found = false;
            boolean changed = false;
            for (PageQueue pageQueue : ML.pageQueues) {
                Boolean result = pageQueue.setProperty(updateKey, type, value);
                if (result != null) {
                    found = true;
                    if (result)
                        changed = true;
                }
            }
            
            // When the poller is already running, it picks up the requeued items on its next tick.
            if (changed && !mUpdateElementPoller.isPolling()) {
                mUpdateElementPoller.start(true);
            } else if (!found) {
                L.e("setProperty element not found", updateKey);
            }
            
            ok = found;
        }

        return ok;
    }

    /**
     * Marks the page hidden or shown in the configuration and queues a two-byte change for
     * checkSendPageUpdates. An unknown page index is logged, nothing is queued, and false is
     * returned.
     */
    @Override
    public boolean setPageHiddenProperty(int pageIndex, boolean hidden) {
        L.v("setPageHiddenProperty", pageIndex, hidden);
        boolean ok = false;

        synchronized (ML) {
            if (ML.displayConfiguration == null) {
                throw new IllegalStateException("Must call loadConfig() before setProperty()");
            }
            
            boolean found = ML.displayConfiguration.setPageHidden(pageIndex, hidden);
            if(found) {
                ML.pageChangedQueue.add(new PageChangedQueueItem(pageIndex, hidden));
            }           
            if (found && !mUpdateElementPoller.isPolling()) {
                mUpdateElementPoller.start(true);
            } else if (!found) {
                L.e("setPageHiddenProperty page not found", pageIndex);
            }

            ok = found;
        }

        return ok;
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * Stops phone-side auto-scroll so it sends no page requests while disconnected. The stored
     * delay stays in ML, and onDeviceConnected sends it again, which restarts the poller when
     * needed.
     */
    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();
        L.i("onDeviceNotConnected stopping autoscroll");
        mAutoScrollPoller.stop();
    }

    /**
     * Picks the page queue to send from: the active page first, then the pages next to it, alternating forward and
     * backward.
     */
    private boolean sendNextPacketForPageQueue() {
        PageQueue pageQueue = null;
        synchronized (ML) {
            int pageIndex = ML.pageIndex, pageIndex0;
            int pageCount = ML.pageQueues.size();
        
            // An unknown page index starts the search at page 0. An index past the last queue is
            // clamped to the last one. With no queues the loop below never runs and null is passed
            // on.
            if (pageIndex < 0) {
                L.i("pageIndex unknown using index 0");
                pageIndex = 0;
            } else if (pageIndex >= pageCount) {
                L.e("sendNextPacketForPageQueue IndexOutOfBounds pageIndex=", pageIndex,
                        "pageCount=", pageCount);
                pageIndex = pageCount - 1;
            }
            pageIndex0 = pageIndex;
            
            PageQueue tmpPageQueue = null;
            // The search order from start p is p, p+1, p-1, p+2, p-2 and so on, wrapping modulo
            // the page count. Each round first rechecks the index left by the previous round's
            // backward step. Example: 5 pages and p = 3 are tried as 3, 4, 2, 0, 1.
            for (int i = 0; i < pageCount; i++) {
                tmpPageQueue = ML.pageQueues.get(pageIndex);
                if (tmpPageQueue.hasQueuedItems()) {
                    pageQueue = tmpPageQueue;
                    break;
                } else {
                    pageIndex = pageIndex0 + i;
                    if( pageIndex >= pageCount) {
                        pageIndex -= pageCount;
                    }
                    tmpPageQueue = ML.pageQueues.get(pageIndex);
                    if (tmpPageQueue.hasQueuedItems()) {
                        pageQueue = tmpPageQueue;
                        break;
                    } else {
                        pageIndex = pageIndex0 - i;
                        if( pageIndex < 0) {
                            pageIndex += pageCount;
                        }
                        tmpPageQueue = ML.pageQueues.get(pageIndex);
                        if (tmpPageQueue.hasQueuedItems()) {
                            pageQueue = tmpPageQueue;
                            break;
                        }
                    }
                }
            }
        }

        return sendNextPacketForPageQueue(pageQueue);
    }

    /**
     * Packs as many queued items of one page as fit in one 20-byte packet: command byte 11, page
     * index, item count, then each item's bytes in queue order. Example: items of 6, 6 and 7
     * bytes; the first two use 12 of the 17 free bytes, and the 7-byte item waits for the next
     * packet. Returns false only when nothing was dequeued. After dequeuing it returns true
     * whatever the write result, and the dequeued items are not requeued.
     */
    private boolean sendNextPacketForPageQueue(PageQueue pageQueue) {

        if (pageQueue == null)
            return false;

        List<ByteArrayOutputStream> elementUpdates = new ArrayList<>();
        int updatePacketBytesRemaining = WF_DT_MAX_PACKET_SIZE - 3; // Subtract command byte, page index and item count
        while (pageQueue.hasQueuedItems()) {
            final PageQueueItem item = pageQueue.peek();
            final ByteArrayOutputStream elementData = item.getUpdateData();
            if (updatePacketBytesRemaining >= elementData.size()) {
                pageQueue.pop();
                elementUpdates.add(elementData);
                updatePacketBytesRemaining -= elementData.size();
            } else if (updatePacketBytesRemaining == WF_DT_MAX_PACKET_SIZE - 3) {
                throw new AssertionError(
                        "PageQueueItem too big " + item + " " + Arrays.toString(elementData.toByteArray()));
            } else {
                break;
            }
        }

        if (elementUpdates.isEmpty()) {
            L.v("sendNextPacketForPageQueue nothing to send");
            return false;
        }

        final int pageIndex = pageQueue.getPageIndex();

        L.v("sendNextPacketForPageQueue sending", elementUpdates.size(), "items for page", pageIndex);
        
        Encoder e = new Encoder();
        e.uint8(11);
        e.uint8(pageIndex);
        e.uint8(elementUpdates.size());

        for (ByteArrayOutputStream elementUpdate : elementUpdates) {
            e.bytes(elementUpdate.toByteArray());
        }

        final byte[] dataBytes = e.toByteArray();

        BTLEQueueResult res = executeWriteCommand(dtcpCh, dataBytes, Packet.Type.DTCP_ElementUpdatePacket);
        if( ! res.success()) {
            L.e("sendNextPacketForPageQueue executeWriteCommand FAILED", res);            
        }
        
        return true;
    }

    /**
     * Same packing for page hide/show changes. Each change is two bytes, page index then hidden
     * flag, so up to 8 fit in the 17 bytes after the header. Changes are removed under the lock
     * and sent outside it by sendPageUpdates. Returns whether anything was sent.
     */
    private boolean checkSendPageUpdates() {
        
        List<ByteArrayOutputStream> pageDataList = new ArrayList<>();
        
        synchronized (ML) {
            int updatePacketBytesRemaining = WF_DT_MAX_PACKET_SIZE - 3;
            
            while( !ML.pageChangedQueue.isEmpty()) {

                final ByteArrayOutputStream pageData = ML.pageChangedQueue.peek().getData();
                if (updatePacketBytesRemaining >= pageData.size()) {
                    ML.pageChangedQueue.remove();
                    pageDataList.add(pageData);
                    updatePacketBytesRemaining -= pageData.size();
                } else if (updatePacketBytesRemaining == WF_DT_MAX_PACKET_SIZE - 3) {
                    throw new AssertionError(
                            "PageQueueItem too big " + Arrays.toString(pageData.toByteArray()));
                } else {
                    break;
                }
            }

        }

        if ( pageDataList.size() > 0) {
            
            L.v("SendPageUpdates sending", pageDataList.size());
            
            sendPageUpdates(pageDataList);
            return true;
        } else {
            L.w("SendPageUpdates nothing to send");
            return false;
        }
    }

    /**
     * Fills cmdPacket with the next transfer packet and returns its type. While data remains, it
     * writes byte 5 and a sequence byte, then up to 18 hash bytes not yet sent, then data into
     * what is left of the 20 bytes. Example: a 16-byte hash and 100 data bytes give a first packet
     * of 2 + 16 + 2 bytes, then packets of 2 + 18 data bytes. Needs loadHelper to be non-null.
     */
    private Packet.Type encodeDataPacket(ByteBuffer cmdPacket) {

        synchronized (ML) {

            final byte[] data = ML.loadHelper.data;
            final byte[] hash = ML.loadHelper.hash;

            final ByteBuffer payload = ByteBuffer.allocate(WF_DT_MAX_PACKET_SIZE);

            int bytesLeft = data.length - ML.loadHelper.dataOffset;

            final Packet.Type packetType;

            if (bytesLeft > 0) {
                L.d("encodeDataPacket. bytesLeft=" + bytesLeft);
                packetType = Packet.Type.DTCPR_DataPacket;
                // Both offsets at 0 mark the first data packet after the hash was rejected, so the
                // sequence starts over.
                if (ML.loadHelper.dataOffset == 0 && ML.loadHelper.hashOffset == 0) {
                    ML.loadHelper.packetSequence = 0;
                }
                payload.put((byte) 5);
                payload.put((byte) (ML.loadHelper.packetSequence++));

                // The hash goes out again in front of the data because the rejected-hash path set
                // hashOffset back to 0.
                if (ML.loadHelper.hashOffset < hash.length) {
                    L.d("encode hash packet");
                    final int length = Math.min(WF_DT_MAX_PACKET_PAYLOAD, hash.length - ML.loadHelper.hashOffset);
                    for (int i = 0; i < length; i++) {
                        payload.put(hash[ML.loadHelper.hashOffset + i]);
                    }
                    ML.loadHelper.hashOffset += length;
                }

                int payloadLeft = payload.remaining();
                if (payloadLeft > 0) {
                    final int length = Math.min(payloadLeft, bytesLeft);
                    for (int i = 0; i < length; i++) {
                        payload.put(data[ML.loadHelper.dataOffset + i]);
                    }
                    ML.loadHelper.dataOffset += length;
                }
            } else {
                L.d("encodeDataPacket no bytes left");
                // When all data has been sent, the packet becomes the end-transfer request
                // carrying the CRC of the data.
                final byte[] endData = DTCPR_EndTransferPacket.encodeRequest(ML.loadHelper.dataCrc);
                for (byte b : endData) {
                    cmdPacket.put(b);
                }
                packetType = Packet.Type.DTCPR_EndTransferPacket;
            }

            // In the end-transfer branch nothing was put into payload, so its position is 0 and
            // nothing is copied.
            if (payload.hasArray()) {
                final int length = payload.position();
                for (int i = 0; i < length; i++) {
                    cmdPacket.put(payload.get(i));
                }
            }

            return packetType;
        }
    }

    @NonNull
    private State getState() {
        synchronized (ML) {
            return ML.state;
        }
    }

    /**
     * Ends a load attempt whatever the outcome. It drops the transfer cursor, records and reports
     * the result, stops the timeout poller by entering READY, then releases exclusive mode.
     * Callers send any follow-up requests only after this returns.
     */
    private void goto_READY(LoadConfigResult result, String logMsg) {
        L.de(result.success(), "goto_READY", result, logMsg);

        synchronized (ML) {
            ML.loadHelper = null;
        }
        notifyLoadComplete(result);
        setState(State.READY);

        L.i("releaseExclusiveMode");
        releaseExclusiveMode(EXCLUSIVE_MODE_ID);
    }

    // Dispatches the event to the handler of the current state
    @Nullable
    private LoadConfigResult handleEvent(@NonNull Event event, @NonNull Object ... args) {

        // Only user_* events produce a result: the READY handler's outcome, or
        // LOAD_ALREADY_IN_PROGRESS in any other state. Responses and ticks return null. Ticks are
        // not logged because one arrives every second during a load.
        final State state = getState();

        if (event != Event.timer_tick) {
            L.v("handleEvent", event, "in", state);
        }

        switch (state) {
        case READY:
            return handleEvent_READY(event, args);
        case SENDING_HASH:
            return handleEvent_SENDING_HASH(event, args);
        case SENDING_DATA:
            return handleEvent_SENDING_DATA(event);
        case WAIT_INIT_TRANSFER_RSP:
            return handleEvent_WAIT_INIT_TRANSFER_RSP(event, args);
        case WAIT_END_TRANSFER_RSP:
            return handleEvent_WAIT_END_TRANSFER_RSP(event);
        default:
            throw new AssertionError("Unexpected enum constant " + state);
        }
    }

    /**
     * The only state that carries out a load or delete. A load replaces the configuration and page
     * queues at once, so setValue works right away. It builds the binary form for the preferred
     * version and its hash, then claims exclusive use of the control points before offering the
     * first 16 hash bytes. Returns SUCCESS once the exchange has started, BUSY if exclusive mode
     * is refused, and CONFIG_ERROR if building the data throws.
     */
    @NonNull
    private LoadConfigResult handleEvent_READY(@NonNull Event event, @NonNull Object[] args) {
        synchronized (ML) {
            switch (event) {

            case user_load_config:
                ML.displayConfiguration = (DisplayConfiguration) args[0];
                
                // loadConfig sends this event only with a non-null config.
                if (ML.displayConfiguration == null) {
                    throw new AssertionError();
                }

                // Fresh queues put the current value of every non-constant string element in line
                // to be sent; see PageQueue.
                ML.pageQueues.clear();
                for (DisplayPage displayPage : ML.displayConfiguration.getPages()) {
                    ML.pageQueues.add(new PageQueue(displayPage));
                }

                // The versions come from the last config-versions response, which
                // onDeviceConnected requests.
                int preferredVersion = preferredVersion(ML.configVersions, getObserver().getProductType());
                try {
                    byte[] data = ML.displayConfiguration.binaryRepresentationForVersion(preferredVersion);
                    final byte[] hash = BTLEDataStream.computeHash(data);
                    ML.loadHelper = new LoadHelper(data, hash);
                    
                    boolean exclusiveModeOk;
                    // One product type also needs its connection control point claimed for the
                    // transfer.
                    if (getObserver().getProductType() == ProductType.TIMEX_M054) {
                        exclusiveModeOk = requestExclusiveMode(EXCLUSIVE_MODE_ID, //
                                BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT, //
                                BTLECharacteristic.Type.DISPLAY_CONTROL_POINT, //
                                BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT //
                        );
                    } else {
                        exclusiveModeOk = requestExclusiveMode(EXCLUSIVE_MODE_ID, //
                                BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT, //
                                BTLECharacteristic.Type.DISPLAY_CONTROL_POINT //
                        );
                    }
                    if (exclusiveModeOk) {
                        L.i("requestExclusiveMode OK");
                        sendNextHashPacket();
                        // The first chunk is written before the state changes, so the timeout
                        // count starts right after it.
                        setState(State.SENDING_HASH);
                        return LoadConfigResult.SUCCESS;
                    } else {
                        L.e("requestExclusiveMode FAILED");   
                        // A refusal leaves the state in READY and drops the cursor, but the new
                        // configuration and page queues stay in place.
                        ML.loadHelper = null; 
                        return LoadConfigResult.BUSY;                        
                    }                    
                } catch (Exception e) {
                    L.e(e.getMessage());
                    e.printStackTrace();
                }
                return LoadConfigResult.CONFIG_ERROR;

            // The configuration is forgotten locally before command 12 is written, so it stays
            // cleared when the write fails and CONNECTION_ERROR is returned.
            case user_delete_config:
                ML.displayConfiguration = null;
                ML.pageQueues.clear();
                ML.loadHelper = null;
                boolean ok = executeWriteCommand(dtcpCh, (byte) 12,
                        Packet.Type.DTCP_DeleteConfigPacket).success();
                if (ok) {
                    return LoadConfigResult.SUCCESS;
                } else {
                    return LoadConfigResult.CONNECTION_ERROR;
                }

            // With no load running, responses and ticks are logged and dropped.
            case config_hash_rsp_rcvd:
            case init_transfer_rsp_rcvd:
            case data_packet_rsp_rcvd:
            case end_transfer_rsp_rcvd:
            case timer_tick:
                L.e("Unexpected event", event, "in state", getState());
                return null;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * Offers the hash 16 bytes at a time, one chunk per positive response. A positive response to
     * the last chunk means the device already holds this configuration, so the load succeeds
     * without sending data. A negative response at any chunk starts a full transfer. The timer is
     * not restarted between chunks, so the 10 s limit covers the whole hash exchange.
     */
    @Nullable
    private LoadConfigResult handleEvent_SENDING_HASH(@NonNull Event event, @NonNull Object[] args) {

        synchronized (ML) {

            switch (event) {
            case user_load_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case user_delete_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case data_packet_rsp_rcvd:
            case init_transfer_rsp_rcvd:
            case end_transfer_rsp_rcvd:
                L.e("Unexpected event", event, "in state", getState());
                break;
            case timer_tick:
                final long stateTimeMs = mStateMachinePoller.getPollCountMs();
                if (stateTimeMs % 5000 == 0) {
                    L.i("Still ", getState());
                }

                if (stateTimeMs >= HASH_PACKET_TIMOUT_MS) {
                    goto_READY(LoadConfigResult.TIMEOUT, "hash packet response timout");
                }
                break;
            case config_hash_rsp_rcvd:
                DTCPR_ConfigHashPacket configHashPacket = (DTCPR_ConfigHashPacket) args[0];
                if (configHashPacket.successful()) {
                    L.d("DTCPR_ConfigHashPacket OK");

                    // hashOffset equal to the hash length means every chunk has been confirmed.
                    if (ML.loadHelper.hashOffset == ML.loadHelper.hash.length) {

                        goto_READY(LoadConfigResult.SUCCESS, "Hash check match");

                        // Sent after goto_READY, so exclusive mode has already been released.
                        sendGetPageIndex();
                        sendSetSleepOnDisconnect(false);

                    } else {
                        sendNextHashPacket();
                    }

                } else {
                    L.d("DTCPR_ConfigHashPacket NOK");

                    // Hash no match so reset to send all data from the beginning
                    ML.loadHelper.dataOffset = 0;
                    ML.loadHelper.hashOffset = 0;

                    // The init request is built from the whole data. Its write result is not
                    // checked here; if no response comes, the 10 s limit of the next state ends
                    // the load.
                    final byte[] data = DTCPR_InitDataTransferPacket.encodeRequest(ML.loadHelper.data);
                    executeWriteCommand(dtcpCh, data, Packet.Type.DTCPR_InitDataTransferPacket);
                    setState(State.WAIT_INIT_TRANSFER_RSP);
                }
                return null;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
            }
            return null;
        }
    }

    /**
     * Waits for the device to accept the transfer, then sends the first data packet and enters
     * SENDING_DATA. A rejecting response ends the load with DEVICE_ERROR, except on API level 18
     * or lower, where the response status is ignored.
     */
    @Nullable
    private LoadConfigResult handleEvent_WAIT_INIT_TRANSFER_RSP(@NonNull Event event,
            @NonNull Object[] args) {
        synchronized (ML) {
            switch (event) {
            case user_load_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case user_delete_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case config_hash_rsp_rcvd:
            case data_packet_rsp_rcvd:
            case end_transfer_rsp_rcvd:
                L.e("Unexpected event", event, "in state", getState());
                break;
            case timer_tick:
                final long stateTimeMs = mStateMachinePoller.getPollCountMs();

                if (stateTimeMs % 5000 == 0) {
                    L.i("Still ", getState());
                }

                if (stateTimeMs >= INIT_TRANSFER_TIMOUT_MS) {
                    goto_READY(LoadConfigResult.TIMEOUT, "init transfer response timout");
                }
                break;
            case init_transfer_rsp_rcvd:
                final DTCPR_InitDataTransferPacket initDataTransferPacket = (DTCPR_InitDataTransferPacket) args[0];
                
                final boolean android18orOlder = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2;
                
                if ( ! android18orOlder && !initDataTransferPacket.successful()) {
                    goto_READY(LoadConfigResult.DEVICE_ERROR, "DTCPR_InitDataTransferPacket FAILED");
                } else {
                    Boolean result = sendNextDataPacket();
                    if (result != null) {
                        if (result) {
                            setState(State.SENDING_DATA);
                        } else {                    
                            // Only empty configuration data would make the first packet an
                            // end-transfer request, so that case is raised as fatal.
                            throw new AssertionError("Only data packet should have been sent");
                        }
                    } else {
                        goto_READY(LoadConfigResult.CONNECTION_ERROR, "sendNextDataPacket FAILED");
                    }
                }
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
            }
            return null;
        }
    }

    /**
     * Stop-and-wait: each data-packet acknowledgement triggers exactly one next packet. When the
     * data runs out, the end-transfer request is sent and the machine waits for its response. A
     * failed write ends the load with CONNECTION_ERROR.
     */
    private LoadConfigResult handleEvent_SENDING_DATA(Event event) {
        synchronized (ML) {
            switch (event) {
            case user_load_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case user_delete_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case config_hash_rsp_rcvd:
            case init_transfer_rsp_rcvd:
            case end_transfer_rsp_rcvd:
                L.e("Unexpected event", event, "in state", getState());
                break;
            case timer_tick:

                final long stateTimeMs = mStateMachinePoller.getPollCountMs();

                if (stateTimeMs % 5000 == 0) {
                    L.i("Still ", getState());
                }

                if (stateTimeMs >= DATA_PACKET_TIMOUT_MS) {
                    goto_READY(LoadConfigResult.TIMEOUT, "data packet response timout");
                }
                break;
            case data_packet_rsp_rcvd:
                Boolean result = sendNextDataPacket();
                if (result != null) {
                    if (result) {
                        // Restarting here makes the 10 s limit apply to each packet, not to the
                        // whole transfer. Without it, any transfer taking over 10 s would time out
                        // partway.
                        mStateMachinePoller.restart();
                    } else {
                        // A false result means the end-transfer request with the CRC was just
                        // written.
                        setState(State.WAIT_END_TRANSFER_RSP);
                    }
                } else {
                    goto_READY(LoadConfigResult.CONNECTION_ERROR, "sendNextDataPacket FAILED");
                }
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
            }
        }
        return null;
    }
    
    /**
     * Last step: the end-transfer response ends the load as SUCCESS without its content being
     * checked. Then the page index is requested and sleep-on-disconnect is turned off, as after a
     * hash match.
     */
    private LoadConfigResult handleEvent_WAIT_END_TRANSFER_RSP(Event event) {
        synchronized (ML) {
            switch (event) {
            case user_load_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case user_delete_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case config_hash_rsp_rcvd:
            case init_transfer_rsp_rcvd:
            case data_packet_rsp_rcvd:
                L.e("Unexpected event", event, "in state", getState());
                break;
            case timer_tick:
                final long stateTimeMs = mStateMachinePoller.getPollCountMs();

                if (stateTimeMs % 5000 == 0) {
                    L.i("Still ", getState());
                }

                if (stateTimeMs >= END_TRANSFER_TIMOUT_MS) {
                    goto_READY(LoadConfigResult.TIMEOUT, "end transfer response timout");
                }
                break;

            case end_transfer_rsp_rcvd:

                goto_READY(LoadConfigResult.SUCCESS, "Transfer complete");

                sendGetPageIndex();
                sendSetSleepOnDisconnect(false);
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
            }
        }
        return null;
    }

    /**
     * Sets up the button map once, from the first known product type; calls with a non-empty map
     * do nothing. Keys are bit values 1, 2, 4, 8, and 16 for some product types. One product type
     * treats a set bit as pressed and the others a cleared bit, and sound support is decided here
     * too. An unknown type leaves the map empty, so a later device-name packet can still fill it.
     */
    private void initButtons(ProductType productType) {
        synchronized (ML) {
            if (ML.buttons.size() == 0) {
                if (productType == ProductType.WAHOO_RFLKT || productType == ProductType.WAHOO_RFLKT_PLUS) {
                    L.i("initButtons", productType);
                    ML.buttons.put(1, new Button(1, false));
                    ML.buttons.put(2, new Button(2, false));
                    ML.buttons.put(4, new Button(4, false));
                    ML.buttons.put(8, new Button(8, false));
                    ML.supportsSounds = false;
                } else if (productType == ProductType.MAGELLAN_ECHO || productType == ProductType.MAGELLAN_BOISE) {
                    L.i("initButtons", productType);
                    ML.buttons.put(1, new Button(1, false));
                    ML.buttons.put(2, new Button(2, false));
                    ML.buttons.put(4, new Button(4, false));
                    ML.buttons.put(8, new Button(8, false));
                    ML.buttons.put(16, new Button(16, false));
                    ML.supportsSounds = true;
                } else if (productType == ProductType.TIMEX_M054) {
                    L.i("initButtons", productType);
                    ML.buttons.put(1, new Button(1, true));
                    ML.buttons.put(2, new Button(2, true));
                    ML.buttons.put(4, new Button(4, true));
                    ML.buttons.put(8, new Button(8, true));
                    ML.supportsSounds = true;
                } else {
                    L.e("initButtons unexpected display device", productType);
                }
            }
        }
    }

    /**
     * Each notify method here logs and returns early when there are no listeners. Otherwise it
     * posts one Runnable to mCallbackHandler that calls each listener, so callbacks run later on
     * that handler's thread.
     */
    private void notifyAutoPageScrollRecieved() {
        L.v("notifyAutoPageScrollRecieved");

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onAutoPageScrollRecieved();
                }
            }
        });
    }

    private void notifyBacklightPercentReceived(final int backlightPercent) {
        L.v("notifyBacklightPercentReceived", backlightPercent);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onBacklightPercentReceived(backlightPercent);
                }
            }
        });
    }

    private void notifyButtonPressed(final int buttonPosition, final ButtonPressType buttonPressType) {
        L.v("notifyButtonPressed", buttonPosition, buttonPressType);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onButtonPressed(buttonPosition, buttonPressType);
                }
            }
        });
    }

    private void notifyColorInvertedReceived(final boolean inverted) {
        L.v("notifyColorInvertedReceived", inverted);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onColorInvertedReceived(inverted);
                }
            }
        });
    }

    private void notifyNotificationDisplayReceived(final boolean enabled) {
        L.v("notifyNotificationDisplayReceived", enabled);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onNotificationDisplayReceived(enabled);
                }
            }
        });
    }

    /**
     * Each listener gets its own copy, so a listener that changes the array affects neither the
     * next listener nor the array stored in ML.
     */
    private void notifyConfigVersionsReceived(final int[] versions) {
        L.v("notifyConfigVersionsReceived", Arrays.toString(versions));

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onConfigVersionsReceived(Arrays.copyOf(versions, versions.length));
                }
            }
        });
    }

    private void notifyDisplayOptionsReceived(final DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat,
            final DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat,
            final DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek,
            final DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchfaceStyle) {

        L.v("notifyDisplayOptionsReceived", dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onDisplayOptionsReceived(dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
                }
            }
        });
    }

    /**
     * Records the result before the listener check, so getLastLoadConfigResult sees it even with
     * no listener. The analytics report comes after that check, so it is made only when a listener
     * is registered. SUCCESS goes to onLoadComplete and any other result to onLoadFailed.
     */
    private void notifyLoadComplete(final LoadConfigResult result) {
        L.i("notifyLoadComplete", result);

        synchronized (ML) {
            ML.lastLoadConfigResult = result;
        }
        
        if (mListeners.isEmpty())
            return;

        GoogleAnalytics.rflktLoadResult(mContext, getObserver().getProductType(), result);
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result.success()) {
                    for (Listener listener : mListeners) {
                        listener.onLoadComplete();
                    }
                } else {
                    for (Listener listener : mListeners) {
                        listener.onLoadFailed(result);
                    }
                }
            }
        });
    }

    private void notifyLoadProgressChanged(final int percent) {        
        L.i("notifyLoadProgressChanged", percent);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onLoadProgressChanged(percent);
                }
            }
        });
    }

    private void notifyPageIndexReceived(final int pageIndex) {
        L.v("notifyPageIndexReceived", pageIndex);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPageIndexReceived(pageIndex);
                }
            }
        });
    }
    
    /**
     * Writes command byte 13, the change count, then each two-byte page change.
     * OutputStream.write(byte[]) declares IOException, which the in-memory stream doesn't actually
     * throw; a catch would end the send with false.
     */
    private boolean sendPageUpdates(List<ByteArrayOutputStream> pageDataList) {
        L.v("sendPageUpdates ", pageDataList.size());
        
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(13);
        data.write((byte) (pageDataList.size()));
        
        for (ByteArrayOutputStream elementData : pageDataList) {
            try {
                data.write(elementData.toByteArray());
            } catch (IOException e) {
                L.e("sendPageUpdates", e.getMessage());
                return false;
            }
        }
                
        final byte[] dataBytes = data.toByteArray();

        return executeWriteCommand(dtcpCh, dataBytes, Packet.Type.DTCP_PacketResponsePacket).success();
    }
    
    /**
     * Three outcomes: true after a data packet was written and progress reported, false after the
     * end-transfer request was written, null when either write failed. Callers turn null into
     * CONNECTION_ERROR.
     */
    @Nullable
    private Boolean sendNextDataPacket() {
        L.d("sendNextDataPacket");

        ByteBuffer commandPacket = ByteBuffer.allocate(WF_DT_MAX_PACKET_SIZE);
        Packet.Type type = encodeDataPacket(commandPacket);
        L.d("sendNextDataPacket sending", type);
        switch (type) {
        case DTCPR_DataPacket:
            final boolean ok = executeWriteCommand(dtcpCh, commandPacket.array(), type).success();
            if (ok) {
                final int progress;
                synchronized (ML) {
                    // Counts every byte put in the packet, the two header bytes included, so the
                    // running total can pass totalBytesToLoad before the end; the percentage is
                    // capped at 100.
                    ML.loadHelper.totalBytesSent += commandPacket.position();
                    progress = ML.loadHelper.getLoadProgressPercent();
                }
                notifyLoadProgressChanged(Math.min(progress, 100));
                return true;
            } else {
                L.e("sendNextDataPacket failed to send DTCPR_DataPacket");
                return null;
            }
        case DTCPR_EndTransferPacket:
            if (executeWriteCommand(dtcpCh, commandPacket.array(), type).success()) {
                return false;
            } else {
                L.e("sendNextDataPacket failed to send DTCPR_EndTransferPacket");
                return null;
            }
        default:
            throw new AssertionError();
        }
    }

    /**
     * Writes command 10, then a flag of 0 for the first chunk and 1 for later ones, then the next
     * 16 hash bytes, filling the 18-byte buffer exactly. The hash length must be a multiple of 16
     * and a chunk must remain. Example: a 32-byte hash goes out as two chunks, each answered
     * before the next.
     */
    private boolean sendNextHashPacket() {
        L.d("sendNextHashPacket");
        
        synchronized (ML) {

            if (ML.displayConfiguration == null) {
                throw new AssertionError("sendNextHashPacket displayConfiguration null");
            }

            if (ML.loadHelper.hashOffset == ML.loadHelper.hash.length) {
                throw new AssertionError("sendNextHashPacket hash finished");
            }

            ByteBuffer commandPacket = ByteBuffer.allocate(WF_DT_MAX_PACKET_PAYLOAD);
            commandPacket.put((byte) 10);
            commandPacket.put((byte) (ML.loadHelper.hashOffset == 0 ? 0 : 1));

            int length = 16;
            for (int i = 0; i < length; i++) {
                commandPacket.put(ML.loadHelper.hash[ML.loadHelper.hashOffset + i]);
            }
            ML.loadHelper.hashOffset += length;
            return executeWriteCommand(dtcpCh, commandPacket.array(), Packet.Type.DTCPR_ConfigHashPacket)
                    .success();
        }
    }

    /**
     * Changes the state under the lock, then outside it logs and restarts the timeout poller for a
     * new non-READY state or stops it on READY. Setting the current state again does nothing, so
     * the count is not reset.
     */
    private void setState(State state) {
        
        final State oldState;
        boolean changed = false;
        
        synchronized (ML) {
            oldState = ML.state;
            if (ML.state != state) {
                changed = true;
                ML.state = state;
            }
        }
        
        if (changed) {
            L.i("setState", oldState, ">>", state);
            L.setPrefix(state.toString());
            
            if (state == State.READY) {
                mStateMachinePoller.stop();
            } else {
                mStateMachinePoller.restart();
            }
        }
    }

    /**
     * Takes the highest version the device reported, accepting only 1 to 3. With no report, an
     * empty array (the maximum stays Integer.MIN_VALUE), or a maximum outside that range, the
     * product type decides: 3 for some types and 1 for all others. Example: [1, 3] gives 3, while
     * [4] falls back to the product type.
     */
    private static int preferredVersion(int[] configVersions, ProductType productType) {

        int preferredVersion = -1;

        if (configVersions != null) {
            preferredVersion = Integer.MIN_VALUE;
            for (int version : configVersions) {
                if (version > preferredVersion) {
                    preferredVersion = version;
                }
            }
        }

        if (preferredVersion < 1 || preferredVersion > 3) {
            L.i("preferredVersion supported config versions unknown or invalid. Using device name to determine version", preferredVersion);
            
            if (productType == ProductType.WAHOO_RFLKT || productType == ProductType.WAHOO_RFLKT_PLUS
                    || productType == ProductType.TIMEX_M054) {
                preferredVersion = 1;
            } else if (productType == ProductType.MAGELLAN_ECHO || productType == ProductType.MAGELLAN_BOISE) {
                preferredVersion = 3;
            } else {
                preferredVersion = 1;
            }
        }
        return preferredVersion;
    }

    @SuppressWarnings("unused")
    private static void sendToLogCat(String logPrefix, byte[] b) {
        StringBuilder sb = new StringBuilder();

        long count = 0;
        for (byte bb : b) {
            sb.append(Convert.byteToHexString(bb)).append(" ");
            if (++count == 8) {
                L.i(logPrefix, sb.toString().trim());
                count = 0;
                sb = new StringBuilder();
            }
        }
        L.i(logPrefix, sb.toString().trim());
    }

    /**
     * Stops the update poller, then drops every queued element update; pending page hide/show
     * changes are kept. Elements keep the values already set, so setting the same value again
     * reports no change and is not requeued.
     */
    public void clearUpdateQueue() {
        L.i("clearUpdateQueue");

        mUpdateElementPoller.stop();

        synchronized (ML) {
            for (PageQueue pageQueue : ML.pageQueues) {
                pageQueue.clearUpdateQueue();
            }
        }
    }

    /**
     * While holding ML, sends packets for one page back to back until its queue is empty, so the
     * page has its latest values before the page switch is written.
     */
    private void sendAllPacketsForPageQueue(int pageIndex) {
        synchronized (ML) {
            final PageQueue pageQueue = pageIndex >= 0 && pageIndex < ML.pageQueues.size()
                    ? ML.pageQueues.get(pageIndex) : null;
            if( pageQueue != null) {
                while(sendNextPacketForPageQueue(pageQueue)) {
                    L.i("sendAllPacketsForPageQueue sendNextPacketForPageQueue OK");
                }
            } else {
                L.e("sendAllPacketsForPageQueue no page queue found", pageIndex);                
            }
        }
    }

    /**
     * Queues the element updates of one page.
     */
    private static class PageQueue {

        @NonNull
        private final String logTag;

        /**
         * Items waiting to be sent, in the order they changed. An item is held here at most once
         * until popped, because setProperty checks contains first.
         */
        @NonNull
        private final Queue<PageQueueItem> queue = new LinkedList<>();

        /**
         * Every updatable item of the page, queued or not; setProperty searches this list.
         */
        @NonNull
        private final List<PageQueueItem> allItems = new ArrayList<>();

        private final int pageIndex;

        /**
         * Elements without an update key get no items. Each non-constant string element gets a
         * type-0 item queued at once, so its initial value goes out after a load. Every keyed
         * element, strings included, gets a type-9 item that is queued only once its visibility
         * changes.
         */
        PageQueue(@NonNull DisplayPage displayPage) {
            pageIndex = displayPage.getPageIndex();
            logTag = "PageQueue-" + displayPage.getPageIndex();
            for (DisplayElement pageEl : displayPage.getAllElements()) {
                String updateKey = pageEl.getUpdateKey();
                if (updateKey == null || updateKey.isEmpty())
                    continue;
                if (pageEl instanceof DisplayElementString) {
                    DisplayElementString pageStr = (DisplayElementString) pageEl;
                    if (!pageStr.isConstant()) {
                        PageQueueItem pqi = new PageQueueItem(pageStr, 0);
                        allItems.add(pqi);
                        queue.add(pqi);
                    }
                }
                allItems.add(new PageQueueItem(pageEl, 9));
            }
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public boolean hasQueuedItems() {
            return queue.size() > 0;
        }

        @Nullable
        public PageQueueItem peek() {
            return queue.peek();
        }

        @Nullable
        public PageQueueItem pop() {
            PageQueueItem item = queue.remove();
            L.v(logTag, "pop", item);
            return item;
        }

        /**
         * @return
         *            <ul>
         *            <li><code>null</code> not found
         *            <li><code>true</code> property changed
         *            <li><code>false</code> no change
         *            </ul>
         */
        @Nullable
        Boolean setProperty(@NonNull String updateKey, int type, @NonNull Object value) {

            boolean found = false;
            boolean changed = false;

            // Every matching item is updated, not only the first.
            for (PageQueueItem item : allItems) {

                if (item.matches(updateKey, type)) {
                    found = true;
                    if (item.setProperty(type, value)) {
                        changed = true;
                        L.v(logTag, "setProperty", type, updateKey, value);
                        // contains() uses PageQueueItem.equals, which compares config index and
                        // update type, so an item already waiting is not queued twice. It still
                        // sends the newest value, because its bytes are built only when it is
                        // sent.
                        if (!queue.contains(item)) {
                            queue.add(item);
                        }
                    }
                }
            }

            if (found && changed) {
                return true;
            } else if (found) {
                return false;
            } else {
                return null;
            }
        }

        public void clearUpdateQueue() {
            queue.clear();
        }

        @Override
        public String toString() {
            return logTag;
        }

    }

    /**
     * One updatable property of one element. The bytes to send are built from the element's
     * current state only when the item is sent.
     */
    private static class PageQueueItem {
        final int updateType;

        @NonNull
        final DisplayElement element;

        /**
         * Cached config index used by equals and hashCode, so items for the same element and type
         * compare equal.
         */
        final int elementCfgIndex;

        PageQueueItem(@NonNull DisplayElement element, int updateType) {
            this.updateType = updateType;
            this.element = element;
            this.elementCfgIndex = element.getCfgIndex();
        }

        /**
         * Returns null when the element throws while building data for this type; the message is
         * logged.
         */
        @Nullable
        ByteArrayOutputStream getUpdateData() {
            try {
                return element.updateDataForProperty(updateType);
            } catch (Exception e) {
                L.e("getUpdateData", e.getMessage());
                return null;
            }
        }

        @NonNull
        String getUpdateKey() {
            return element.getUpdateKey();
        }
        
        boolean matches(String updateKey, int updateType) {
            return element.getUpdateKey().equals(updateKey) && this.updateType == updateType;
        }

        @Override
        public final int hashCode() {
            final int prime = 31;

            int result = 1;
            result = prime * result + elementCfgIndex;
            result = prime * result;

            return result;
        }

        /**
         * Two items are equal when they have the same config index and update type; neither the
         * element reference nor the key is compared.
         */
        @Override
        public final boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;

            PageQueueItem other = (PageQueueItem) obj;
            if (elementCfgIndex != other.elementCfgIndex)
                return false;
            if (updateType != other.updateType)
                return false;
            return true;
        }

        /**
         * Sets the property.
         * 
         * @return true if the new value differs from the old value.
         */
        boolean setProperty(int type, @NonNull Object value) {
            // Type 0 applies only to string elements; a string value for any other element is
            // logged and reported as unchanged. Type 9 sets visibility. Any other type is raised
            // as an error.
            switch (type) {
            case 0:
                if (element instanceof DisplayElementString) {
                    String str = (String) value;
                    DisplayElementString elementStr = (DisplayElementString) element;
                    boolean changed = !elementStr.getValue().equals(str);
                    if (changed) {
                        elementStr.setValue(str);
                    }
                    return changed;
                } else {
                    L.e("setProperty trying to set string value for a non string element");
                    return false;
                }
            case 9:
                Boolean visible = (Boolean) value;
                boolean changed = element.isVisible() != visible.booleanValue();
                if (changed) {
                    element.setVisible(visible);
                }
                return changed;
            }

            throw new AssertionError(DisplayUpdateType.toString(type));
        }
        
        @Override
        public String toString() {
            return "PageQueueItem [updateType=" + updateType + ", getUpdateKey()=" + getUpdateKey() + "]";
        }
    }
    
    /**
     * One page hide/show change. getData yields the two bytes that sendPageUpdates packs after its
     * header, and write(int) keeps only the low 8 bits of the page index.
     */
    private static class PageChangedQueueItem {

        private final int pageIndex;
        private final boolean hidden;

        public PageChangedQueueItem(int pageIndex, boolean hidden) {
            this.pageIndex = pageIndex;
            this.hidden = hidden;
        }

        public ByteArrayOutputStream getData() {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(pageIndex);
            bos.write(hidden ? 1 : 0);
            return bos;
        }
    }
}
