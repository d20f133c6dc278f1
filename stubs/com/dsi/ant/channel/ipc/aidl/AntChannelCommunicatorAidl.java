// Stand-in for the ANT client library class of the same name: the client side of one ANT channel,
// passing each command to the IAntChannelAidl that the ANT Radio Service handed out. It parcels as
// that channel's binder.
package com.dsi.ant.channel.ipc.aidl;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.HighPrioritySearchTimeout;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

public final class AntChannelCommunicatorAidl implements IAntChannelCommunicator, Parcelable {

    private final IAntChannelAidl channel;

    public AntChannelCommunicatorAidl(IAntChannelAidl channel) {
        if (channel == null) {
            throw new IllegalArgumentException("No ANT channel");
        }
        this.channel = channel;
    }

    @Override
    public void assign(ChannelType channelType, ExtendedAssignment extendedAssignment, Bundle result) throws RemoteException {
        channel.assign(channelType, extendedAssignment, result);
    }

    @Override
    public void unassign(Bundle result) throws RemoteException {
        channel.unassign(result);
    }

    @Override
    public void setId(ChannelId channelId, Bundle result) throws RemoteException {
        channel.setId(channelId, result);
    }

    @Override
    public void setPeriod(int period32768unitsPerSecond, Bundle result) throws RemoteException {
        channel.setPeriod(period32768unitsPerSecond, result);
    }

    @Override
    public void setSearchPriority(int searchPriority, Bundle result) throws RemoteException {
        channel.setSearchPriority(searchPriority, result);
    }

    @Override
    public void setRfFrequency(int frequencyOffset, Bundle result) throws RemoteException {
        channel.setRfFrequency(frequencyOffset, result);
    }

    @Override
    public void addChannelId(ChannelId channelId, int listIndex, Bundle result) throws RemoteException {
        channel.addChannelId(channelId, listIndex, result);
    }

    @Override
    public void configIdList(int listSize, boolean exclude, Bundle result) throws RemoteException {
        channel.configIdList(listSize, exclude, result);
    }

    @Override
    public void setLowPrioritySearchTimeout(LowPrioritySearchTimeout timeout, Bundle result) throws RemoteException {
        channel.setLowPrioritySearchTimeout(timeout, result);
    }

    @Override
    public void setHighPrioritySearchTimeout(HighPrioritySearchTimeout timeout, Bundle result) throws RemoteException {
        channel.setHighPrioritySearchTimeout(timeout, result);
    }

    @Override
    public void configureFrequencyAgility(int frequency1, int frequency2, int frequency3, Bundle result) throws RemoteException {
        channel.configureFrequencyAgility(frequency1, frequency2, frequency3, result);
    }

    @Override
    public void setProximityThreshold(int searchThreshold, Bundle result) throws RemoteException {
        channel.setProximityThreshold(searchThreshold, result);
    }

    @Override
    public void open(Bundle result) throws RemoteException {
        channel.open(result);
    }

    @Override
    public void openRxScanMode(Bundle result) throws RemoteException {
        channel.openRxScanMode(result);
    }

    @Override
    public void close(Bundle result) throws RemoteException {
        channel.close(result);
    }

    @Override
    public AntMessageParcel requestMessage(MessageFromAntType messageType, Bundle result) throws RemoteException {
        return channel.requestMessage(messageType, result);
    }

    @Override
    public void setBroadcastData(byte[] data, Bundle result) throws RemoteException {
        channel.setBroadcastData(data, result);
    }

    @Override
    public void startAcknowledgedTransfer(byte[] data, Bundle result) throws RemoteException {
        channel.startAcknowledgedTransfer(data, result);
    }

    @Override
    public void burstTransfer(byte[] data, Bundle result) throws RemoteException {
        channel.burstTransfer(data, result);
    }

    @Override
    public void setChannelTransmitPower(int power, Bundle result) throws RemoteException {
        channel.setChannelTransmitPower(power, result);
    }

    @Override
    public void setLibConfig(LibConfig libConfig, Bundle result) throws RemoteException {
        channel.setLibConfig(libConfig, result);
    }

    @Override
    public void setEventBuffer(EventBufferSettings eventBufferSettings, Bundle result) throws RemoteException {
        channel.setEventBuffer(eventBufferSettings, result);
    }

    @Override
    public void setChannelEventHandler(IAntChannelEventHandler handler) throws RemoteException {
        channel.setChannelEventHandler(handler);
    }

    @Override
    public void clearChannelEventHandler() throws RemoteException {
        channel.clearChannelEventHandler();
    }

    @Override
    public void setAdapterEventHandler(IAntAdapterEventHandler handler) throws RemoteException {
        channel.setAdapterEventHandler(handler);
    }

    @Override
    public void clearAdapterEventHandler() throws RemoteException {
        channel.clearAdapterEventHandler();
    }

    @Override
    public Capabilities getCapabilities() throws RemoteException {
        return channel.getCapabilities();
    }

    @Override
    public EventBufferSettings getEventBufferSettings() throws RemoteException {
        return channel.getEventBufferSettings();
    }

    @Override
    public BurstState getBurstState() throws RemoteException {
        return channel.getBurstState();
    }

    @Override
    public LibConfig getLibConfig() throws RemoteException {
        return channel.getLibConfig();
    }

    @Override
    public BackgroundScanState getBackgroundScanState() throws RemoteException {
        return channel.getBackgroundScanState();
    }

    @Override
    public void releaseChannel() throws RemoteException {
        channel.releaseChannel();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(channel.asBinder());
    }

    public static final Parcelable.Creator<AntChannelCommunicatorAidl> CREATOR =
            new Parcelable.Creator<AntChannelCommunicatorAidl>() {
        @Override
        public AntChannelCommunicatorAidl createFromParcel(Parcel in) {
            return new AntChannelCommunicatorAidl(IAntChannelAidl.Stub.asInterface(in.readStrongBinder()));
        }

        @Override
        public AntChannelCommunicatorAidl[] newArray(int size) {
            return new AntChannelCommunicatorAidl[size];
        }
    };
}
