/*
 * Holds the settings for opening one ANT channel as an immutable value that can only be built
 * through its static factories. The two discovery factories use an all-zero ChannelId, which the
 * comments mark as any device and searching. They take proximity from the caller, set the
 * background flag and give no low-priority search timeout. The per-sensor factories copy the
 * device number and transmission type from the connection params and fix a device type. They use
 * proximity 0, no background flag and a ten-second low-priority timeout. Every factory uses
 * RADIO_FREQUENCY_ANT and a bidirectional slave channel; the message period and network type
 * depend on the factory.
 */
package com.ralrevio.connector.conn.stacks.ant;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;

/**
 * Parameters used to create a ANT channel
 */
public class ANTChannelCfg {

    /**
     * The value is an offset from 2400 MHz: 2400 + 57 = 2457 MHz.
     */
    public static final int RADIO_FREQUENCY_ANT = 57; // 2457 MHz is the typical ANT+ radio frequency

    /**
     * The period counts ticks of a 32768 Hz clock, so 8192 ticks gives 0.25 s between messages.
     */
    public static final int MESSAGE_PERIOD_ANT = 8192; // 32768 / 8192 == 4 Hz

    /**
     * Used only by createShim and createShimDiscovery, together with the non-ANT_PLUS network
     * type.
     */
    public static final int MESSAGE_PERIOD_SHIM = 8198;


    @NonNull
    private final ANTNetworkType mANTNetworkType;

    private final int mFrequency;
    @NonNull
    private final ChannelId mChannelId;
    private final int mMessagePeriod;
    @NonNull
    private final ChannelType mChannelType;
    /**
     * Comes from the caller in the discovery factories and is 0 in every per-sensor factory.
     */
    private final int mProximity;
    private final boolean mIsBackground;
    /**
     * Null only for the discovery factories; every per-sensor factory sets TEN_SECONDS.
     */
    @Nullable
    private final LowPrioritySearchTimeout mLowPrioritySearchTimeout;

    /**
     * Private, so every instance comes from a factory below; the values are stored as given and
     * not checked.
     */
    private ANTChannelCfg(@NonNull ANTNetworkType antNetworkType, int frequency, @NonNull ChannelId channelId,
            int messagePeriod, @NonNull ChannelType channelType, int proximity, boolean isBackground,
            @Nullable LowPrioritySearchTimeout lowPrioritySearchTimeout) {

        mANTNetworkType = antNetworkType;
        mFrequency = frequency;
        mChannelId = channelId;
        mMessagePeriod = messagePeriod;
        mChannelType = channelType;
        mProximity = proximity;
        mIsBackground = isBackground;
        mLowPrioritySearchTimeout = lowPrioritySearchTimeout;
    }

    @NonNull
    public ANTNetworkType getANTNetworkType() {
        return mANTNetworkType;
    }

    @NonNull
    public ChannelId getChannelId() {
        return mChannelId;
    }

    @NonNull
    public ChannelType getChannelType() {
        return mChannelType;
    }

    public int getFrequency() {
        return mFrequency;
    }

    @Nullable
    public LowPrioritySearchTimeout getLowPrioritySearchTimeout() {
        return mLowPrioritySearchTimeout;
    }

    public int getMessagePeriod() {
        return mMessagePeriod;
    }

    public int getProximity() {
        return mProximity;
    }

    public boolean isBackground() {
        return mIsBackground;
    }

    @Override
    public String toString() {
        return "ANTChannelCfg [" + mANTNetworkType + " f=" + mFrequency + " ch=" + mChannelId + " per=" + mMessagePeriod
                + " " + mChannelType + " prox=" + mProximity + " bg=" + mIsBackground + " "
                + mLowPrioritySearchTimeout + ']';
    }

    /**
     * Proximity is passed through unchanged; the all-zero ChannelId lets the background channel
     * match any device.
     */
    @NonNull
    public static ANTChannelCfg createAntPlusDiscovery(int proximity) {
        final int deviceType = 0; // Any device
        final int deviceNumber = 0; // Searching
        final int transmissionType = 0; // Searching

        // ChannelId takes device number first, then device type, then transmission type, which
        // differs from the order of the locals above; keep this order in any new factory.
        ChannelId channelId = new ChannelId(deviceNumber, deviceType, transmissionType);

        return new ANTChannelCfg(ANTNetworkType.ANT_PLUS, RADIO_FREQUENCY_ANT, channelId, MESSAGE_PERIOD_ANT, ChannelType.BIDIRECTIONAL_SLAVE, proximity, true, null);
    }

    @NonNull
    public static ANTChannelCfg createFE(@NonNull ANTSensorConnectionParams cp) {
        // The byte cast leaves values below 0x80 unchanged, so 0x11 stays 17; a value of 0x80 or
        // more would turn negative.
        final int deviceType = (byte) 0x11;
        final int deviceNumber = cp.getDeviceNumber();
        final int transmissionType = cp.getTransmissionType();

        ChannelId channelId = new ChannelId(deviceNumber, deviceType, transmissionType);

        return new ANTChannelCfg(ANTNetworkType.ANT_PLUS, RADIO_FREQUENCY_ANT, channelId, MESSAGE_PERIOD_ANT, ChannelType.BIDIRECTIONAL_SLAVE, 0, false, LowPrioritySearchTimeout.TEN_SECONDS);
    }

    /**
     * Same pattern as createFE with a different device type; it always returns a new instance.
     */
    public static ANTChannelCfg createTyrePressure(@NonNull ANTSensorConnectionParams cp) {
        final int deviceType = (byte) 0x30;
        final int deviceNumber = cp.getDeviceNumber();
        final int transmissionType = cp.getTransmissionType();

        ChannelId channelId = new ChannelId(deviceNumber, deviceType, transmissionType);

        return new ANTChannelCfg(ANTNetworkType.ANT_PLUS, RADIO_FREQUENCY_ANT, channelId, MESSAGE_PERIOD_ANT, ChannelType.BIDIRECTIONAL_SLAVE, 0, false, LowPrioritySearchTimeout.TEN_SECONDS);
    }

    @NonNull
    public static ANTChannelCfg createMoxy(@NonNull ANTSensorConnectionParams cp) {
        final int deviceType = 0x1F;
        final int deviceNumber = cp.getDeviceNumber();
        final int transmissionType = cp.getTransmissionType();

        ChannelId channelId = new ChannelId(deviceNumber, deviceType, transmissionType);

        return new ANTChannelCfg(ANTNetworkType.ANT_PLUS, RADIO_FREQUENCY_ANT, channelId, MESSAGE_PERIOD_ANT, ChannelType.BIDIRECTIONAL_SLAVE, 0, false, LowPrioritySearchTimeout.TEN_SECONDS);
    }

    @NonNull
    public static ANTChannelCfg createShifting(@NonNull ANTSensorConnectionParams cp) {
        final int deviceType = 0x22;
        final int deviceNumber = cp.getDeviceNumber();
        final int transmissionType = cp.getTransmissionType();

        ChannelId channelId = new ChannelId(deviceNumber, deviceType, transmissionType);

        return new ANTChannelCfg(ANTNetworkType.ANT_PLUS, RADIO_FREQUENCY_ANT, channelId, MESSAGE_PERIOD_ANT, ChannelType.BIDIRECTIONAL_SLAVE, 0, false, LowPrioritySearchTimeout.TEN_SECONDS);
    }

    /**
     * Device type 1 is paired with the non-ANT_PLUS network type and MESSAGE_PERIOD_SHIM instead
     * of the ANT_PLUS values.
     */
    @NonNull
    public static ANTChannelCfg createShim(@NonNull ANTSensorConnectionParams cp) {
        final int deviceType = 1;
        final int deviceNumber = cp.getDeviceNumber();
        final int transmissionType = cp.getTransmissionType();

        ChannelId channelId = new ChannelId(deviceNumber, deviceType, transmissionType);

        return new ANTChannelCfg(ANTNetworkType.SHIMANO, RADIO_FREQUENCY_ANT, channelId, MESSAGE_PERIOD_SHIM, ChannelType.BIDIRECTIONAL_SLAVE, 0, false, LowPrioritySearchTimeout.TEN_SECONDS);
    }

    /**
     * Mirrors createAntPlusDiscovery, but uses the other network type and MESSAGE_PERIOD_SHIM.
     */
    @NonNull
    public static ANTChannelCfg createShimDiscovery(int proximity) {
        final int deviceType = 0; // Any device
        final int deviceNumber = 0; // Searching
        final int transmissionType = 0; // Searching

        ChannelId channelId = new ChannelId(deviceNumber, deviceType, transmissionType);

        return new ANTChannelCfg(ANTNetworkType.SHIMANO, RADIO_FREQUENCY_ANT, channelId, MESSAGE_PERIOD_SHIM, ChannelType.BIDIRECTIONAL_SLAVE, proximity, true, null);
    }

}
