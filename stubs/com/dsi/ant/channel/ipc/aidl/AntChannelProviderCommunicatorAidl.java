// Stand-in for the ANT client library class of the same name: the client side of the ANT Radio
// Service's channel provider, over the IAntChannelProviderAidl interface. Acquiring a channel of a
// given adapter, or all channels for a continuous scan, is not offered by this stand-in's service:
// those requests end in UnsupportedFeatureException, as with an ANT Radio Service too old for them.
package com.dsi.ant.channel.ipc.aidl;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.channel.ipc.IAntChannelProviderCommunicator;

public final class AntChannelProviderCommunicatorAidl implements IAntChannelProviderCommunicator {

    private final IAntChannelProviderAidl provider;

    /**
     * @throws IllegalArgumentException the binder is not an ANT channel provider
     */
    public AntChannelProviderCommunicatorAidl(IBinder serviceBinder) {
        provider = IAntChannelProviderAidl.Stub.asInterface(serviceBinder);
        if (provider == null) {
            throw new IllegalArgumentException("The given service does not seem to be an ANT channel provider");
        }
    }

    @Override
    public IAntChannelCommunicator acquireChannel(Context context, int whichNetwork,
            Capabilities requiredCapabilities, Capabilities desiredCapabilities, Bundle error) throws RemoteException {
        return wrap(provider.acquireChannel(whichNetwork, requiredCapabilities, desiredCapabilities, error));
    }

    @Override
    public IAntChannelCommunicator acquireChannelOnPrivateNetwork(Context context, NetworkKey networkKey,
            Capabilities requiredCapabilities, Capabilities desiredCapabilities, Bundle error) throws RemoteException {
        return wrap(provider.acquireChannelKey(networkKey.getRawNetworkKey(), requiredCapabilities,
                desiredCapabilities, error));
    }

    @Override
    public IAntChannelCommunicator acquireChannelFromAdapter(Context context, AdapterInfo adapterInfo,
            int whichNetwork, Bundle error) throws UnsupportedFeatureException {
        throw new UnsupportedFeatureException("Acquiring a channel from a given adapter is not supported");
    }

    @Override
    public IAntChannelCommunicator acquireChannelOnPrivateNetworkFromAdapter(Context context,
            AdapterInfo adapterInfo, NetworkKey networkKey, Bundle error) throws UnsupportedFeatureException {
        throw new UnsupportedFeatureException("Acquiring a channel from a given adapter is not supported");
    }

    @Override
    public IAntChannelCommunicator[] acquireAllChannelsForContinuousScan(Context context, AdapterInfo adapterInfo,
            int whichNetwork, Bundle error) throws UnsupportedFeatureException {
        throw new UnsupportedFeatureException("Continuous scan is not supported");
    }

    @Override
    public IAntChannelCommunicator[] acquireAllChannelsForContinuousScan(Context context, AdapterInfo adapterInfo,
            NetworkKey networkKey, Bundle error) throws UnsupportedFeatureException {
        throw new UnsupportedFeatureException("Continuous scan is not supported");
    }

    @Override
    public int getNumChannelsAvailable(Capabilities requiredCapabilities) throws RemoteException {
        return provider.getNumChannelsAvailable(requiredCapabilities);
    }

    @Override
    public boolean isLegacyInterfaceInUse() throws RemoteException {
        return provider.isLegacyInterfaceInUse();
    }

    private static IAntChannelCommunicator wrap(IAntChannelAidl channel) {
        return channel == null ? null : new AntChannelCommunicatorAidl(channel);
    }
}
