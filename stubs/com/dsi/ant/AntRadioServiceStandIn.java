// Plain stand-in for the ANT Radio Service, the separate app (com.dsi.ant.service.socket) that owns
// the phone's ANT radio and that AntService binds to. It is no part of the ANT client library: it
// plays the service and one ANT adapter in this process, so that the project's own channel code
// runs without the app or a radio.
//
// Its binder (onBind) answers the channel provider and the adapter provider interfaces; a test
// registers it as the binding of AntService.ANT_RADIO_SERVICE (Robolectric's ShadowApplication) and
// makes the service's package known to the PackageManager. The test then plays the devices in
// range: broadcast() sends a device's data page to the open channels whose channel ID matches
// (0 fields match any), with the extended data (channel ID, RSSI, timestamp) the adapter-wide lib
// config asks for; channelEvent() sends a channel event; getSentData() lists what the host sent.
// Messages the test causes arrive on its own thread; events that follow a command (channel closed,
// transfer completed) arrive a moment later on the stand-in's radio thread.
package com.dsi.ant;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.SystemClock;

import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.ChannelNotAvailableReason;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.channel.ipc.ServiceResult;
import com.dsi.ant.channel.ipc.aidl.AntAdapterProviderCommunicatorAidl;
import com.dsi.ant.channel.ipc.aidl.AntIpcResult;
import com.dsi.ant.channel.ipc.aidl.IAntChannelAidl;
import com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl;
import com.dsi.ant.channel.ipc.aidl.IAntServiceGenericAidl;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.HighPrioritySearchTimeout;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.AcknowledgedDataMessageFromHost;
import com.dsi.ant.message.fromhost.BroadcastDataMessageFromHost;
import com.dsi.ant.message.fromhost.BurstTransferDataMessageFromHost;
import com.dsi.ant.message.fromhost.DataMessageFromHost;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AntRadioServiceStandIn extends Service {

    /** Network number of the ANT+ network. */
    public static final int NETWORK_ANT_PLUS = 1;
    public static final String VERSION_STRING = "ANTSTANDIN1";
    public static final long SERIAL_NUMBER = 0x12345678L;

    private static final int MAX_CHANNELS = 8;
    private static final int MAX_NETWORKS = 8;
    private static final int NETWORK_NUMBER_PRIVATE = 3;
    private static final int ADAPTER_PROVIDER_ACQUIRE_ADAPTER_INFO = 1;

    private final Capabilities capabilities = new Capabilities();
    private final List<StandInChannel> channels = new ArrayList<>();
    private final ExecutorService radioThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AntRadioServiceStandIn");
        thread.setDaemon(true);
        return thread;
    });
    private LibConfig libConfig = new LibConfig();
    private EventBufferSettings eventBufferSettings = EventBufferSettings.DISABLE_EVENT_BUFFER_SETTINGS;

    public AntRadioServiceStandIn() {
        capabilities.supportRssi(true);
        capabilities.supportRxMessageTimestamp(true);
        capabilities.supportEventBuffering(true);
        capabilities.supportBackgroundScanning(true);
    }

    private final IAntChannelProviderAidl.Stub channelProvider = new IAntChannelProviderAidl.Stub() {
        @Override
        public IAntChannelAidl acquireChannel(int whichNetwork, Capabilities requiredCapabilities,
                Capabilities desiredCapabilities, Bundle errorParams) {
            if (whichNetwork < 0 || whichNetwork > 2) {
                return refuse(ChannelNotAvailableReason.NETWORK_NOT_AVAILABLE, errorParams);
            }
            return acquire(whichNetwork, requiredCapabilities, errorParams);
        }

        @Override
        public IAntChannelAidl acquireChannelKey(byte[] networkKey, Capabilities requiredCapabilities,
                Capabilities desiredCapabilities, Bundle errorParams) {
            return acquire(new NetworkKey(networkKey), requiredCapabilities, errorParams);
        }

        @Override
        public int getNumChannelsAvailable(Capabilities requiredCapabilities) {
            synchronized (AntRadioServiceStandIn.this) {
                return capabilities.meets(requiredCapabilities) ? MAX_CHANNELS - channels.size() : 0;
            }
        }

        @Override
        public boolean isLegacyInterfaceInUse() {
            return false;
        }

        @Override
        public AntIpcResult handleMessage(Message message, Bundle errorParams) {
            return null;
        }
    };

    private final IAntServiceGenericAidl.Stub adapterProvider = new IAntServiceGenericAidl.Stub() {
        @Override
        public AntIpcResult sendCommand_adapterProvider(Message commandMessage, Bundle errorParams) {
            Bundle returned = new Bundle();
            if (commandMessage.what == ADAPTER_PROVIDER_ACQUIRE_ADAPTER_INFO) {
                ArrayList<AdapterInfo> adapters = new ArrayList<>();
                adapters.add(new AdapterInfo(VERSION_STRING, capabilities, true, false));
                returned.putParcelableArrayList(AntAdapterProviderCommunicatorAidl.KEY_ANT_MESSAGE_ADAPTERS_INFO, adapters);
            }
            return new AntIpcResult(returned);
        }
    };

    /** The service's binder: it answers both the channel and the adapter provider interface. */
    private final Binder binder = new Binder() {
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            IInterface provider = channelProvider.queryLocalInterface(descriptor);
            return provider != null ? provider : adapterProvider.queryLocalInterface(descriptor);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // =============================================================================================
    // What a test does

    /** A device on the ANT+ network sends one 8-byte page. */
    public int broadcast(ChannelId deviceId, int rssiDbm, byte[] payload) {
        return broadcast(NETWORK_ANT_PLUS, deviceId, rssiDbm, payload);
    }

    /**
     * A device on the given network (its number, or the NetworkKey of a private network) sends one
     * 8-byte page. Open channels whose channel ID matches receive it, and a searching channel starts
     * tracking the device.
     *
     * @return the number of channels that received the page
     */
    public int broadcast(Object network, ChannelId deviceId, int rssiDbm, byte[] payload) {
        if (payload.length != 8) {
            throw new IllegalArgumentException("A page has 8 bytes");
        }
        List<StandInChannel> receivers = new ArrayList<>();
        byte[] extended;
        synchronized (this) {
            for (StandInChannel channel : channels) {
                if (channel.isOpen() && channel.network.equals(network) && matches(channel.channelId, deviceId)) {
                    channel.state = ChannelState.TRACKING;
                    if (!channel.isBackground()) {
                        channel.channelId = deviceId;
                    }
                    receivers.add(channel);
                }
            }
            extended = encodeExtendedData(deviceId, rssiDbm);
        }
        for (StandInChannel channel : receivers) {
            byte[] content = new byte[9 + extended.length];
            content[0] = (byte) channel.number;
            System.arraycopy(payload, 0, content, 1, 8);
            System.arraycopy(extended, 0, content, 9, extended.length);
            channel.deliver(MessageFromAntType.BROADCAST_DATA, content);
        }
        return receivers.size();
    }

    /**
     * Sends a channel event to the open channels tracking (or searching for) the device, with the
     * event's effect on their state: RX_FAIL_GO_TO_SEARCH makes them search again, CHANNEL_CLOSED
     * closes them.
     *
     * @return the number of channels that received the event
     */
    public int channelEvent(ChannelId deviceId, EventCode eventCode) {
        List<StandInChannel> receivers = new ArrayList<>();
        synchronized (this) {
            for (StandInChannel channel : channels) {
                if (channel.isOpen() && matches(channel.channelId, deviceId)) {
                    if (eventCode == EventCode.RX_FAIL_GO_TO_SEARCH) {
                        channel.state = ChannelState.SEARCHING;
                    } else if (eventCode == EventCode.CHANNEL_CLOSED) {
                        channel.state = ChannelState.ASSIGNED;
                    }
                    receivers.add(channel);
                }
            }
        }
        for (StandInChannel channel : receivers) {
            channel.deliverEvent(eventCode);
        }
        return receivers.size();
    }

    /** The data the host sent on the channels whose channel ID matches {@code deviceId}, oldest first. */
    public synchronized List<DataMessageFromHost> getSentData(ChannelId deviceId) {
        List<DataMessageFromHost> sent = new ArrayList<>();
        for (StandInChannel channel : channels) {
            if (matches(channel.channelId, deviceId)) {
                sent.addAll(channel.sentData);
            }
        }
        return sent;
    }

    /** The channels acquired and not yet released. */
    public synchronized int getChannelCount() {
        return channels.size();
    }

    // =============================================================================================

    /** A 0 field of either ID is a wildcard. */
    private static boolean matches(ChannelId a, ChannelId b) {
        return (a.getDeviceNumber() == 0 || b.getDeviceNumber() == 0 || a.getDeviceNumber() == b.getDeviceNumber())
                && (a.getDeviceType() == 0 || b.getDeviceType() == 0 || a.getDeviceType() == b.getDeviceType())
                && (a.getTransmissionType() == 0 || b.getTransmissionType() == 0
                        || a.getTransmissionType() == b.getTransmissionType());
    }

    /** The flag byte and the parts the lib config asks for, or nothing. */
    private byte[] encodeExtendedData(ChannelId deviceId, int rssiDbm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int flags = (libConfig.getEnableChannelIdOutput() ? ExtendedData.BITMASK_CHANNEL_ID : 0)
                | (libConfig.getEnableRssiOutput() ? ExtendedData.BITMASK_RSSI : 0)
                | (libConfig.getEnableRxTimestampOutput() ? ExtendedData.BITMASK_TIMESTAMP : 0);
        if (flags == 0) {
            return new byte[0];
        }
        out.write(flags);
        if (libConfig.getEnableChannelIdOutput()) {
            out.write(deviceId.getMessageContent(), 0, ChannelId.SIZE_CHANNEL_ID);
        }
        if (libConfig.getEnableRssiOutput()) {
            out.write(0x20); // measurement type dBm
            out.write(rssiDbm);
            out.write(-96); // threshold
        }
        if (libConfig.getEnableRxTimestampOutput()) {
            byte[] timestamp = new byte[2];
            MessageUtils.placeInArray(SystemClock.uptimeMillis() * 32768 / 1000, timestamp, 2, 0);
            out.write(timestamp, 0, 2);
        }
        return out.toByteArray();
    }

    private synchronized IAntChannelAidl acquire(Object network, Capabilities required, Bundle errorParams) {
        if (!capabilities.meets(required)) {
            return refuse(ChannelNotAvailableReason.NO_ADAPTERS_EXIST, errorParams);
        }
        if (channels.size() >= MAX_CHANNELS) {
            return refuse(ChannelNotAvailableReason.ALL_CHANNELS_IN_USE, errorParams);
        }
        int number = 0;
        while (isChannelNumberInUse(number)) {
            number++;
        }
        StandInChannel channel = new StandInChannel(number, network);
        channels.add(channel);
        return channel;
    }

    private boolean isChannelNumberInUse(int number) {
        for (StandInChannel channel : channels) {
            if (channel.number == number) {
                return true;
            }
        }
        return false;
    }

    private static IAntChannelAidl refuse(ChannelNotAvailableReason reason, Bundle errorParams) {
        errorParams.putParcelable("error", new ChannelNotAvailableException(reason));
        return null;
    }

    private synchronized BackgroundScanState backgroundScanState() {
        boolean configured = false;
        boolean inProgress = false;
        for (StandInChannel channel : channels) {
            if (channel.isBackground()) {
                configured = true;
                inProgress |= channel.isOpen();
            }
        }
        return new BackgroundScanState(configured, inProgress);
    }

    private synchronized List<IAntAdapterEventHandler> adapterEventHandlers() {
        List<IAntAdapterEventHandler> handlers = new ArrayList<>();
        for (StandInChannel channel : channels) {
            if (channel.adapterEventHandler != null) {
                handlers.add(channel.adapterEventHandler);
            }
        }
        return handlers;
    }

    // =============================================================================================

    /** One channel of the stand-in's adapter. Each command writes its ServiceResult. */
    private final class StandInChannel extends IAntChannelAidl.Stub {

        final int number;
        final Object network;
        ChannelState state = ChannelState.UNASSIGNED;
        ChannelType channelType = ChannelType.BIDIRECTIONAL_SLAVE;
        ExtendedAssignment extendedAssignment = new ExtendedAssignment();
        ChannelId channelId = new ChannelId(0, 0, 0);
        boolean released;
        IAntChannelEventHandler channelEventHandler;
        IAntAdapterEventHandler adapterEventHandler;
        final List<DataMessageFromHost> sentData = new ArrayList<>();

        StandInChannel(int number, Object network) {
            this.number = number;
            this.network = network;
        }

        boolean isOpen() {
            return state == ChannelState.SEARCHING || state == ChannelState.TRACKING;
        }

        boolean isBackground() {
            return state != ChannelState.UNASSIGNED && extendedAssignment.isBackgroundScanningEnabled();
        }

        void deliver(MessageFromAntType type, byte[] content) {
            IAntChannelEventHandler handler;
            synchronized (AntRadioServiceStandIn.this) {
                handler = released ? null : channelEventHandler;
            }
            if (handler != null) {
                handler.onReceiveMessage(type, new AntMessageParcel(type.getMessageId(), content));
            }
        }

        void deliverEvent(EventCode eventCode) {
            deliver(MessageFromAntType.CHANNEL_EVENT, new byte[] {(byte) number, 0x01, (byte) eventCode.getRawValue()});
        }

        void deliverEventLater(final EventCode eventCode) {
            radioThread.execute(new Runnable() {
                @Override
                public void run() {
                    deliverEvent(eventCode);
                }
            });
        }

        /**
         * Writes the result of a command that needs the channel in one of the given states: no
         * channel after release, a CHANNEL_IN_WRONG_STATE response in another state.
         */
        private boolean check(MessageFromHostType command, Bundle result, ChannelState... allowed) {
            if (released) {
                ServiceResult.NO_CHANNEL_RESULT.writeTo(result);
                return false;
            }
            if (!Arrays.asList(allowed).contains(state)) {
                respond(command, ResponseCode.CHANNEL_IN_WRONG_STATE, result);
                return false;
            }
            ServiceResult.SUCCESS_RESULT.writeTo(result);
            return true;
        }

        private boolean checkAssigned(MessageFromHostType command, Bundle result) {
            return check(command, result, ChannelState.ASSIGNED, ChannelState.SEARCHING, ChannelState.TRACKING);
        }

        private void respond(MessageFromHostType command, ResponseCode code, Bundle result) {
            byte[] content = {(byte) number, (byte) command.getMessageId(), (byte) code.getRawValue()};
            new ServiceResult(new AntMessageParcel(MessageFromAntType.CHANNEL_RESPONSE.getMessageId(), content))
                    .writeTo(result);
        }

        @Override
        public void assign(ChannelType channelType, ExtendedAssignment extendedAssignment, Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                if (check(MessageFromHostType.ASSIGN_CHANNEL, result, ChannelState.UNASSIGNED)) {
                    this.channelType = channelType;
                    this.extendedAssignment = extendedAssignment;
                    state = ChannelState.ASSIGNED;
                }
            }
        }

        @Override
        public void unassign(Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                if (check(MessageFromHostType.UNASSIGN_CHANNEL, result, ChannelState.ASSIGNED)) {
                    state = ChannelState.UNASSIGNED;
                }
            }
        }

        @Override
        public void setId(ChannelId channelId, Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                if (checkAssigned(MessageFromHostType.CHANNEL_ID, result)) {
                    this.channelId = channelId;
                }
            }
        }

        @Override
        public void setPeriod(int period32768unitsPerSecond, Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                // The period is checked against the channel state and then discarded, unlike an
                // ANT radio, which uses it to set how often the channel sends or expects messages;
                // here a page arrives whenever the test calls broadcast().
                checkAssigned(MessageFromHostType.CHANNEL_PERIOD, result);
            }
        }

        @Override
        public void setSearchPriority(int searchPriority, Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                checkAssigned(MessageFromHostType.CHANNEL_SEARCH_PRIORITY, result);
            }
        }

        @Override
        public void setRfFrequency(int frequencyOffset, Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                // The RF frequency is not kept either, so broadcast() reaches channels on any
                // frequency, whereas on an ANT radio a channel only hears devices on its own
                // frequency.
                checkAssigned(MessageFromHostType.CHANNEL_RF_FREQUENCY, result);
            }
        }

        @Override
        public void addChannelId(ChannelId channelId, int listIndex, Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                // The inclusion/exclusion list is not stored (here or in configIdList), so
                // broadcast() matches on channel ID alone, while an ANT radio applies the list
                // during search.
                checkAssigned(MessageFromHostType.ADD_CHANNEL_ID_TO_LIST, result);
            }
        }

        @Override
        public void configIdList(int listSize, boolean exclude, Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                checkAssigned(MessageFromHostType.CONFIG_ID_LIST, result);
            }
        }

        @Override
        public void setLowPrioritySearchTimeout(LowPrioritySearchTimeout timeout, Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                // Search timeouts are ignored by both setters, so a channel stays SEARCHING until
                // the test sends an event, unlike an ANT radio, which ends the search after the
                // timeout with a search timeout event and closes the channel.
                checkAssigned(MessageFromHostType.LOW_PRIORITY_SEARCH_TIMEOUT, result);
            }
        }

        @Override
        public void setHighPrioritySearchTimeout(HighPrioritySearchTimeout timeout, Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                checkAssigned(MessageFromHostType.SEARCH_TIMEOUT, result);
            }
        }

        @Override
        public void configureFrequencyAgility(int frequency1, int frequency2, int frequency3, Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                checkAssigned(MessageFromHostType.FREQUENCY_AGILITY, result);
            }
        }

        @Override
        public void setProximityThreshold(int searchThreshold, Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                checkAssigned(MessageFromHostType.PROXIMITY_SEARCH, result);
            }
        }

        @Override
        public void open(Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                if (check(MessageFromHostType.OPEN_CHANNEL, result, ChannelState.ASSIGNED)) {
                    state = ChannelState.SEARCHING;
                }
            }
        }

        @Override
        public void openRxScanMode(Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                if (check(MessageFromHostType.OPEN_RX_SCAN_MODE, result, ChannelState.ASSIGNED)) {
                    state = ChannelState.SEARCHING;
                }
            }
        }

        @Override
        public void close(Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                if (!check(MessageFromHostType.CLOSE_CHANNEL, result, ChannelState.SEARCHING, ChannelState.TRACKING)) {
                    return;
                }
                state = ChannelState.ASSIGNED;
            }
            deliverEventLater(EventCode.CHANNEL_CLOSED);
        }

        @Override
        public AntMessageParcel requestMessage(MessageFromAntType messageType, Bundle result) {
            byte[] content;
            synchronized (AntRadioServiceStandIn.this) {
                if (released) {
                    ServiceResult.NO_CHANNEL_RESULT.writeTo(result);
                    return null;
                }
                switch (messageType) {
                    case CHANNEL_STATUS:
                        int networkNumber = network instanceof Integer ? (Integer) network : NETWORK_NUMBER_PRIVATE;
                        content = new byte[] {(byte) number, (byte) ((channelType.getRawValue() & 0xF0)
                                | (networkNumber << 2) | Math.max(state.getRawValue(), 0))};
                        break;
                    case CHANNEL_ID:
                        content = new byte[5];
                        content[0] = (byte) number;
                        System.arraycopy(channelId.getMessageContent(), 0, content, 1, 4);
                        break;
                    case ANT_VERSION:
                        content = (VERSION_STRING + "\0").getBytes(StandardCharsets.US_ASCII);
                        break;
                    case CAPABILITIES:
                        content = new byte[] {MAX_CHANNELS, MAX_NETWORKS, 0, 0, 0, 0, 0, 0};
                        break;
                    case SERIAL_NUMBER:
                        content = new byte[4];
                        MessageUtils.placeInArray(SERIAL_NUMBER, content, 4, 0);
                        break;
                    default:
                        new ServiceResult(AntCommandFailureReason.INVALID_REQUEST).writeTo(result);
                        return null;
                }
                ServiceResult.SUCCESS_RESULT.writeTo(result);
            }
            return new AntMessageParcel(messageType.getMessageId(), content);
        }

        @Override
        public void setBroadcastData(byte[] data, Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                if (checkAssigned(MessageFromHostType.BROADCAST_DATA, result)) {
                    sentData.add(new BroadcastDataMessageFromHost(data));
                }
            }
        }

        /** Sent and acknowledged while tracking; failed while searching. */
        @Override
        public void startAcknowledgedTransfer(byte[] data, Bundle result) {
            boolean tracking;
            synchronized (AntRadioServiceStandIn.this) {
                if (released || !isOpen()) {
                    if (!released) {
                        respond(MessageFromHostType.ACKNOWLEDGED_DATA, ResponseCode.CHANNEL_NOT_OPENED, result);
                    } else {
                        ServiceResult.NO_CHANNEL_RESULT.writeTo(result);
                    }
                    return;
                }
                ServiceResult.SUCCESS_RESULT.writeTo(result);
                tracking = state == ChannelState.TRACKING;
                if (tracking) {
                    sentData.add(new AcknowledgedDataMessageFromHost(data));
                }
            }
            deliverEventLater(tracking ? EventCode.TRANSFER_TX_COMPLETED : EventCode.TRANSFER_TX_FAILED);
        }

        /** Sent as 8-byte burst packets: sequence numbers 0, 1, 2, 3, 1, ..., the last one flagged. */
        @Override
        public void burstTransfer(byte[] data, Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                if (!check(MessageFromHostType.BURST_TRANSFER_DATA, result, ChannelState.TRACKING)) {
                    return;
                }
                int packets = (data.length + 7) / 8;
                for (int i = 0; i < packets; i++) {
                    int sequence = (i == 0 ? 0 : (i - 1) % 3 + 1) | (i == packets - 1 ? 0x04 : 0);
                    byte[] packet = Arrays.copyOfRange(data, i * 8, i * 8 + 8);
                    sentData.add(new BurstTransferDataMessageFromHost(sequence << 5, packet));
                }
            }
            deliverEventLater(EventCode.TRANSFER_TX_COMPLETED);
        }

        @Override
        public void setChannelTransmitPower(int power, Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                checkAssigned(MessageFromHostType.SET_CHANNEL_TRANSMIT_POWER, result);
            }
        }

        /** Adapter-wide: every channel's adapter event handler hears the change. */
        @Override
        public void setLibConfig(LibConfig libConfig, Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                if (released) {
                    ServiceResult.NO_CHANNEL_RESULT.writeTo(result);
                    return;
                }
                AntRadioServiceStandIn.this.libConfig = libConfig;
                ServiceResult.SUCCESS_RESULT.writeTo(result);
            }
            for (IAntAdapterEventHandler handler : adapterEventHandlers()) {
                handler.onLibConfigChange(libConfig);
            }
        }

        @Override
        public void setEventBuffer(EventBufferSettings eventBufferSettings, Bundle result) {
            synchronized (AntRadioServiceStandIn.this) {
                if (released) {
                    ServiceResult.NO_CHANNEL_RESULT.writeTo(result);
                    return;
                }
                // The settings are only stored and handed back by getEventBufferSettings; events
                // and data are still delivered at once, while an ANT radio holds them back as the
                // buffer settings ask.
                AntRadioServiceStandIn.this.eventBufferSettings = eventBufferSettings;
                ServiceResult.SUCCESS_RESULT.writeTo(result);
            }
        }

        @Override
        public void setChannelEventHandler(IAntChannelEventHandler handler) {
            synchronized (AntRadioServiceStandIn.this) {
                channelEventHandler = handler;
            }
        }

        @Override
        public void clearChannelEventHandler() {
            setChannelEventHandler(null);
        }

        @Override
        public void setAdapterEventHandler(IAntAdapterEventHandler handler) {
            synchronized (AntRadioServiceStandIn.this) {
                adapterEventHandler = handler;
            }
        }

        @Override
        public void clearAdapterEventHandler() {
            setAdapterEventHandler(null);
        }

        @Override
        public Capabilities getCapabilities() {
            return capabilities;
        }

        @Override
        public EventBufferSettings getEventBufferSettings() {
            synchronized (AntRadioServiceStandIn.this) {
                return eventBufferSettings;
            }
        }

        @Override
        public BurstState getBurstState() {
            // Always reports no burst in progress, whatever burstTransfer has been doing, unlike
            // an ANT radio, whose burst state follows the transfers.
            return new BurstState(false, false, 8 * 1024);
        }

        @Override
        public LibConfig getLibConfig() {
            synchronized (AntRadioServiceStandIn.this) {
                return libConfig;
            }
        }

        @Override
        public BackgroundScanState getBackgroundScanState() {
            return backgroundScanState();
        }

        @Override
        public void releaseChannel() {
            synchronized (AntRadioServiceStandIn.this) {
                released = true;
                state = ChannelState.UNASSIGNED;
                channels.remove(this);
            }
        }
    }
}
