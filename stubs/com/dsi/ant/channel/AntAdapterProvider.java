// Stand-in for the ANT client library class of the same name: lists the ANT adapters of the ANT
// Radio Service, through the service's adapter provider interface.
package com.dsi.ant.channel;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.dsi.ant.channel.ipc.aidl.AntAdapterProviderCommunicatorAidl;

import java.util.Collection;

public final class AntAdapterProvider {

    private final AntAdapterProviderCommunicatorAidl communicator;

    public AntAdapterProvider(IBinder serviceBinder) {
        communicator = new AntAdapterProviderCommunicatorAidl(serviceBinder);
    }

    /**
     * @throws ChannelNotAvailableException no channel (and so no adapter) can be had from the service
     */
    public Collection<AdapterInfo> getAdaptersInfo(Context context) throws RemoteException, ChannelNotAvailableException {
        return communicator.getAdaptersInfo(context);
    }
}
