/*
 * Immutable holder for the five settings an ANT channel is opened with: network type, radio
 * frequency, device type, message period and channel type. AntCustomProfile hands one to its
 * sensor link as the search configuration for the first connection.
 */
package com.ralrevio.connector.conn.profiles;

import com.dsi.ant.message.ChannelType;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;

/**
 * The parameters that need to be set for an ANT channel
 *
 */
public class AntChannelConfiguration {
    
    private final ANTNetworkType networkType;
    private final int frequency;
    private final int deviceType;
    private final int messagePeriod;
    private final ChannelType channelType;
    
    /**
     * Stores the arguments as given, with no range checks; the network argument is read back
     * through getNetwork.
     */
    public AntChannelConfiguration(ANTNetworkType network, int frequency, int deviceType, int messagePeriod, ChannelType channelType) {
        super();
        this.networkType = network;
        this.frequency = frequency;
        this.deviceType = deviceType;
        this.messagePeriod = messagePeriod;
        this.channelType = channelType;
    }

    public ANTNetworkType getNetwork() {
        return networkType;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getMessagePeriod() {
        return messagePeriod;
    }

    public ChannelType getChannelType() {
        return channelType;
    }
}
