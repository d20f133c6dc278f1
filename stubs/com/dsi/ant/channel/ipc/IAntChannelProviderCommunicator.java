// Stand-in for the ANT client library interface of the same name: the channel requests an
// AntChannelProvider sends to the ANT Radio Service. An acquire returns null and puts a
// ChannelNotAvailableException under "error" in {@code error} when no channel can be had.
package com.dsi.ant.channel.ipc;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.channel.UnsupportedFeatureException;

public interface IAntChannelProviderCommunicator {

    IAntChannelCommunicator acquireChannel(Context context, int whichNetwork, Capabilities requiredCapabilities,
            Capabilities desiredCapabilities, Bundle error) throws RemoteException;

    IAntChannelCommunicator acquireChannelOnPrivateNetwork(Context context, NetworkKey networkKey,
            Capabilities requiredCapabilities, Capabilities desiredCapabilities, Bundle error)
            throws RemoteException, UnsupportedFeatureException;

    IAntChannelCommunicator acquireChannelFromAdapter(Context context, AdapterInfo adapterInfo, int whichNetwork,
            Bundle error) throws RemoteException, UnsupportedFeatureException;

    IAntChannelCommunicator acquireChannelOnPrivateNetworkFromAdapter(Context context, AdapterInfo adapterInfo,
            NetworkKey networkKey, Bundle error) throws RemoteException, UnsupportedFeatureException;

    IAntChannelCommunicator[] acquireAllChannelsForContinuousScan(Context context, AdapterInfo adapterInfo,
            int whichNetwork, Bundle error) throws RemoteException, UnsupportedFeatureException;

    IAntChannelCommunicator[] acquireAllChannelsForContinuousScan(Context context, AdapterInfo adapterInfo,
            NetworkKey networkKey, Bundle error) throws RemoteException, UnsupportedFeatureException;

    int getNumChannelsAvailable(Capabilities requiredCapabilities) throws RemoteException;

    boolean isLegacyInterfaceInUse() throws RemoteException;
}
