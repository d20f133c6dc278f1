// Stand-in for the ANT client library interface of the same name: the commands an AntChannel
// sends to the ANT Radio Service. Each command writes a ServiceResult into its result Bundle.
package com.dsi.ant.channel.ipc;

import android.os.Bundle;
import android.os.RemoteException;

import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.HighPrioritySearchTimeout;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

public interface IAntChannelCommunicator {

    void assign(ChannelType channelType, ExtendedAssignment extendedAssignment, Bundle result) throws RemoteException;

    void unassign(Bundle result) throws RemoteException;

    void setId(ChannelId channelId, Bundle result) throws RemoteException;

    void setPeriod(int period32768unitsPerSecond, Bundle result) throws RemoteException;

    void setSearchPriority(int searchPriority, Bundle result) throws RemoteException;

    void setRfFrequency(int frequencyOffset, Bundle result) throws RemoteException;

    void addChannelId(ChannelId channelId, int listIndex, Bundle result) throws RemoteException;

    void configIdList(int listSize, boolean exclude, Bundle result) throws RemoteException;

    void setLowPrioritySearchTimeout(LowPrioritySearchTimeout timeout, Bundle result) throws RemoteException;

    void setHighPrioritySearchTimeout(HighPrioritySearchTimeout timeout, Bundle result) throws RemoteException;

    void configureFrequencyAgility(int frequency1, int frequency2, int frequency3, Bundle result) throws RemoteException;

    void setProximityThreshold(int searchThreshold, Bundle result) throws RemoteException;

    void open(Bundle result) throws RemoteException;

    void openRxScanMode(Bundle result) throws RemoteException;

    void close(Bundle result) throws RemoteException;

    /** The requested message, or null when the request failed. */
    AntMessageParcel requestMessage(MessageFromAntType messageType, Bundle result) throws RemoteException;

    void setBroadcastData(byte[] data, Bundle result) throws RemoteException;

    void startAcknowledgedTransfer(byte[] data, Bundle result) throws RemoteException;

    void burstTransfer(byte[] data, Bundle result) throws RemoteException;

    void setChannelTransmitPower(int power, Bundle result) throws RemoteException;

    void setLibConfig(LibConfig libConfig, Bundle result) throws RemoteException;

    void setEventBuffer(EventBufferSettings eventBufferSettings, Bundle result) throws RemoteException;

    void setChannelEventHandler(IAntChannelEventHandler handler) throws RemoteException;

    void clearChannelEventHandler() throws RemoteException;

    void setAdapterEventHandler(IAntAdapterEventHandler handler) throws RemoteException;

    void clearAdapterEventHandler() throws RemoteException;

    Capabilities getCapabilities() throws RemoteException;

    EventBufferSettings getEventBufferSettings() throws RemoteException;

    BurstState getBurstState() throws RemoteException;

    LibConfig getLibConfig() throws RemoteException;

    BackgroundScanState getBackgroundScanState() throws RemoteException;

    void releaseChannel() throws RemoteException;
}
