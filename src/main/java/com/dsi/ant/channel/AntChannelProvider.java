package com.dsi.ant.channel;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.channel.ipc.IAntChannelProviderCommunicator;
import com.dsi.ant.channel.ipc.aidl.AntChannelProviderCommunicatorAidl;

/**
 * AntChannelProvider provides an AntChannel to clients.
 */
public final class AntChannelProvider
{
   /**
    * Tag string for log output from this class.
    */
   private static final String logTag =
         AntChannelProvider.class.getSimpleName();
   
   /**
    * Intent broadcast from the ANT Channel Provider when its state changes.
    * Specific details of the transition may be provided in the intent's
    * extended items.
    */
   public static final String ACTION_CHANNEL_PROVIDER_STATE_CHANGED = 
         "com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED";
   
   /**
    * Bundle key whose value is an Integer representing the number of ANT
    * channels available for use from this service.
    */
   public static final String NUM_CHANNELS_AVAILABLE =
         "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE";
   
   /**
    * Bundle key whose value is an Integer representing the number of 
    * ANT channels that have become available for use from this service.
    */
   public static final String NEW_CHANNELS_AVAILABLE =
         "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NEW_CHANNELS_AVAILABLE";
   
   /**
    * Bundle key whose value is a Boolean representing whether or not the
    * legacy interface is currently in use.
    */
   public static final String LEGACY_INTERFACE_IN_USE =
         "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_LEGACY_INTERFACE_IN_USE";
   
   /**
    * Every request goes through this communicator. AntChannelProvider keeps no channel state of
    * its own, so one instance can serve any number of acquisitions.
    */
   private final IAntChannelProviderCommunicator communicator;
   
   /**
    * Constructor
    * @param serviceBinder The IBinder for the ANT channel provider
    */
   public AntChannelProvider(IBinder serviceBinder)
   {
      // Every later call is an IPC through this wrapper, so each public method can throw
      // RemoteException once the service is gone.
      communicator = new AntChannelProviderCommunicatorAidl(serviceBinder);
      if(communicator == null) {
         throw new IllegalArgumentException("The given service does not " +
                                            "seem to be an ANT channel pool.");
      }
   }
   
   /**
    * Acquire the next available ANT Channel
    * @param context Application context
    * @param preferredNetwork Desired ANT network to acquire a channel on
    * @return A channel in unassigned state
    * @throws ChannelNotAvailableException if no channels are available
    * @throws RemoteException 
    */
   public AntChannel acquireChannel(Context context, PredefinedNetwork preferredNetwork)
    throws ChannelNotAvailableException, RemoteException
   {
      // Delegates with neither required nor optional capabilities; both reach the service as null.
      return acquireChannel(context, preferredNetwork,
                            null, 
                            null);
   }
   
   /**
    * 
    * @param context Application context
    * @param preferredNetwork Desired ANT network to acquire a channel on
    * @param requiredCapabilities Capabilities which must be present for that
    *    channel to be acquired
    * @return A channel in unassigned state
    * @throws ChannelNotAvailableException if no channels are available
    * @throws RemoteException 
    * @throws IllegalArgumentException When an invalid network is requested
    */
   public AntChannel acquireChannel(Context context,
                                    PredefinedNetwork preferredNetwork,
                                    Capabilities requiredCapabilities)
   throws ChannelNotAvailableException, RemoteException
   {
      // Only the optional capabilities are left null here.
      return acquireChannel(context, preferredNetwork, 
                            requiredCapabilities, 
                            null);
   }
   
   /**
    * 
    * @param context Application context
    * @param preferredNetwork Desired ANT network to acquire a channel on
    * @param requiredCapabilities Capabilities which must be present for that
    *    channel to be acquired
    * @param optionalCapabilities Capabilities which are not 
    *    required but will influence channel choice
    * @return A channel in unassigned state
    * @throws ChannelNotAvailableException if no channels are available
    * @throws RemoteException 
    * @throws IllegalArgumentException When an invalid network is requested
    */
   public AntChannel acquireChannel(Context context,
                                    PredefinedNetwork preferredNetwork,
                                    Capabilities requiredCapabilities, 
                                    Capabilities optionalCapabilities)
    throws ChannelNotAvailableException, RemoteException
   {
      // Rejected here, before the service is contacted. A null network passes this check and fails
      // with NullPointerException at getRawValue below.
      if(PredefinedNetwork.INVALID == preferredNetwork) {
         throw new IllegalArgumentException("Invalid predefined network " +
                                             "requested");
      }
      
      //Perform the request
      Bundle bundle = new Bundle();
      // The bundle is an out-parameter. When no channel can be given, the service returns null and
      // puts the reason in the bundle under the key "error".
      IAntChannelCommunicator comms =
         communicator.acquireChannel(context, preferredNetwork.getRawValue(),
                                    requiredCapabilities, 
                                    optionalCapabilities,
                                    bundle);
      if(null == comms) {
         // The bundle needs this class loader to recreate the parcelled exception type. If the
         // bundle has no "error" entry, the throw itself raises NullPointerException.
         bundle.setClassLoader(ChannelNotAvailableException.class.getClassLoader());
         throw (ChannelNotAvailableException) bundle.getParcelable(
               "error");
      }
      // The default event buffer is applied before the caller sees the channel, so every acquire
      // overload hands back the same configuration.
      AntChannel newChannel = new AntChannel(comms);
      applyDefaultEventBuffer(newChannel);
      return newChannel;
   }
   
   /**
    * Sets the default event buffer only when the capabilities report event buffering; other
    * channels are returned unchanged. A RemoteException from either call still propagates, and the
    * acquired channel is then not returned to the caller.
    */
   private static void applyDefaultEventBuffer(
         AntChannel acquiredChannel) throws RemoteException
   {
      //Apply default event buffering configuration on acquire.
      //A failed command is ignored so the acquired channel is still returned.
      if (acquiredChannel.getCapabilities().hasEventBuffering())
      {
         try
         {
            acquiredChannel.setEventBufferToDefault();
         }
         catch (AntCommandFailedException e) {}
      }
   }

   /**
    * Requests an ANT Channel on the given private network.
    * @param context Application context
    * @param privateNetworkKey A Private Network Key to acquire a channel on
    * @return A channel in unassigned state
    * @throws ChannelNotAvailableException if no channels are available
    * @throws RemoteException
    * @throws UnsupportedFeatureException
    */
   public AntChannel acquireChannelOnPrivateNetwork(Context context, NetworkKey privateNetworkKey) 
    throws RemoteException, ChannelNotAvailableException, UnsupportedFeatureException
   {
      // Delegates with both capability sets null.
      return acquireChannelOnPrivateNetwork(context, privateNetworkKey, null, null);
   }

   /**
    * Requests an ANT Channel on the given private network with a set of
    * required capabilities.
    * @param context Application context
    * @param privateNetworkKey A Private Network Key to acquire a channel on
    * @param requiredCapabilities Capabilities which must be present for that
    * channel to be acquired
    * @return A channel in unassigned state
    * @throws ChannelNotAvailableException if no channels are available
    * @throws RemoteException
    */
   public AntChannel acquireChannelOnPrivateNetwork(Context context, NetworkKey privateNetworkKey,
         Capabilities requiredCapabilities) throws RemoteException, ChannelNotAvailableException,
         UnsupportedFeatureException
   {
      // Only the optional capabilities are left null.
      return acquireChannelOnPrivateNetwork(context, privateNetworkKey, requiredCapabilities, null);
   }

   /**
    * Requests an ANT Channel on the given private network with a set of
    * required and optional capabilities.
    * @param context Application context
    * @param privateNetworkKey A Private Network Key to acquire a channel on
    * @param requiredCapabilities Capabilities which must be present for that
    * channel to be acquired
    * @param optionalCapabilities Capabilities which are not required but will
    * influence channel choice
    * @return A channel in unassigned state
    * @throws ChannelNotAvailableException if no channels are available
    * @throws RemoteException
    */
   public AntChannel acquireChannelOnPrivateNetwork(Context context, NetworkKey privateNetworkKey,
         Capabilities requiredCapabilities, Capabilities optionalCapabilities)
         throws RemoteException, ChannelNotAvailableException, UnsupportedFeatureException
   {
      // Perform the request
      Bundle bundle = new Bundle();
      // Same out-parameter contract as the predefined-network path: a null result means the reason
      // is in the bundle under "error".
      IAntChannelCommunicator comms = communicator.acquireChannelOnPrivateNetwork(context,
            privateNetworkKey, requiredCapabilities, optionalCapabilities, bundle);

      if (null == comms)
      {
         // Needed so the bundle can rebuild the parcelled ChannelNotAvailableException.
         bundle.setClassLoader(ChannelNotAvailableException.class.getClassLoader());
         throw (ChannelNotAvailableException) bundle
               .getParcelable("error");
      }
      AntChannel newChannel = new AntChannel(comms);
      applyDefaultEventBuffer(newChannel);
      return newChannel;
   }

   /**
    * Acquires a channel from a specific ANT adapter on a specific network.
    * @param context Application context
    * @param adapterInfo Adapter info of the adapter to acquire the channel from
    * @param desiredNetwork The ANT network to acquire the channel on
    * @return A channel on the given adapter and ANT network
    * @throws ChannelNotAvailableException if no channel can be acquired
    * @throws IllegalArgumentException When an invalid network is desired
    * @throws UnsupportedFeatureException
    * @throws RemoteException 
    */
   public AntChannel acquireChannelFromAdapter(Context context, AdapterInfo adapterInfo, 
         PredefinedNetwork desiredNetwork)
   throws ChannelNotAvailableException, RemoteException, UnsupportedFeatureException
   {
      // Checked before any IPC, as in acquireChannel.
      if(PredefinedNetwork.INVALID == desiredNetwork) {
         throw new IllegalArgumentException("Invalid predefined network " +
                                      "requested");
      }

      // Perform the request
      Bundle bundle = new Bundle();
      // Null comms again means the failure reason is in the bundle.
      IAntChannelCommunicator comms = communicator.acquireChannelFromAdapter(
            context, adapterInfo, desiredNetwork.getRawValue(), bundle);

      if (null == comms)
      {
         // Same class loader requirement as the other acquire paths.
         bundle.setClassLoader(ChannelNotAvailableException.class.getClassLoader());
         throw (ChannelNotAvailableException) bundle
               .getParcelable("error");
      }
      AntChannel newChannel = new AntChannel(comms);
      applyDefaultEventBuffer(newChannel);
      return newChannel;
   }
   
   /**
    * Acquires a channel from a specific ANT adapter on a specific private network.
    * @param context Application context
    * @param adapterInfo Adapter info of the adapter to acquire the channel from
    * @param desiredNetwork The private ANT network to acquire the channel on
    * @return A channel on the given adapter and ANT network
    * @throws ChannelNotAvailableException if no channel can be acquired
    * @throws UnsupportedFeatureException
    * @throws RemoteException 
    */
   public AntChannel acquireChannelOnPrivateNetworkFromAdapter(Context context, 
         AdapterInfo adapterInfo, NetworkKey desiredNetwork)
   throws ChannelNotAvailableException, RemoteException, UnsupportedFeatureException
   {
      Bundle bundle = new Bundle();
      // Same out-parameter contract as the other acquire methods.
      IAntChannelCommunicator comms =
         communicator.acquireChannelOnPrivateNetworkFromAdapter(
         context, adapterInfo, desiredNetwork, bundle);
     
      if(null == comms) {
         bundle.setClassLoader(ChannelNotAvailableException.class.getClassLoader());
         throw (ChannelNotAvailableException) bundle.getParcelable(
               "error");
      }
      AntChannel newChannel = new AntChannel(comms);
      applyDefaultEventBuffer(newChannel);
      return newChannel;
   }
   
   /**
    * Acquires all channels for continuous scan on a single ANT adapter.
    * @param appContext Application context
    * @param adapterInfo Adapter info of the adapter to acquire channels from
    * @param desiredNetwork The ANT network to acquire channels on
    * @param disableRxOnlyMode Whether the scan channel is assigned as a
    * bidirectional slave instead of a receive-only slave
    * @return A {@link AntContinuousScanController} for controlling continuous scanning
    * @throws UnsupportedFeatureException
    * @throws RemoteException Thrown if a remote procedure call fails.
    * @throws AntCommandFailedException Thrown if a command sent to the ANT chip
    * fails.
    * @throws ChannelNotAvailableException Thrown if a channel cannot be acquired.
    */
   public AntContinuousScanController acquireContinuousScanController(Context appContext, 
         AdapterInfo adapterInfo, PredefinedNetwork desiredNetwork, boolean disableRxOnlyMode)
   throws RemoteException, UnsupportedFeatureException, ChannelNotAvailableException,
   AntCommandFailedException
   {
      Bundle bundle = new Bundle();
      // One call acquires the channels for the scan on this adapter. On failure the service
      // returns null and fills the "error" entry.
      IAntChannelCommunicator[] comms =
         communicator.acquireAllChannelsForContinuousScan(appContext, adapterInfo, 
               desiredNetwork.getRawValue(), bundle);
      
      if (null == comms) {
         bundle.setClassLoader(ChannelNotAvailableException.class.getClassLoader());
         throw (ChannelNotAvailableException) bundle.getParcelable(
               "error");
      }
      // The controller takes ownership of the whole array. Its constructor configures the first
      // channel and releases all of them if setup fails, so nothing is released here.
      return new AntContinuousScanController(comms, adapterInfo, disableRxOnlyMode);
   }
   
   /**
    * Acquires all channels for continuous scan on a single ANT adapter.
    * @param appContext Application context
    * @param adapterInfo Adapter info of the adapter to acquire channels from
    * @param desiredNetwork The private ANT network to acquire channels on
    * @param disableRxOnlyMode Whether the scan channel is assigned as a
    * bidirectional slave instead of a receive-only slave
    * @return A {@link AntContinuousScanController} for controlling continuous scanning
    * @throws UnsupportedFeatureException
    * @throws RemoteException Thrown if a remote procedure call fails.
    * @throws AntCommandFailedException Thrown if a command sent to the ANT chip
    * fails.
    * @throws ChannelNotAvailableException Thrown if a channel cannot be acquired.
    */
   public AntContinuousScanController acquireContinuousScanController(Context appContext, 
         AdapterInfo adapterInfo, NetworkKey desiredNetwork, boolean disableRxOnlyMode)
   throws RemoteException, UnsupportedFeatureException, ChannelNotAvailableException,
   AntCommandFailedException
   {
      Bundle bundle = new Bundle();
      // Same contract as the predefined-network overload, with the key passed through as is.
      IAntChannelCommunicator[] comms =
         communicator.acquireAllChannelsForContinuousScan(appContext, adapterInfo, 
               desiredNetwork, bundle);
      
      if (null == comms) {
         bundle.setClassLoader(ChannelNotAvailableException.class.getClassLoader());
         throw (ChannelNotAvailableException) bundle.getParcelable(
               "error");
      }
      // Ownership of every channel in the array passes to the controller.
      return new AntContinuousScanController(comms, adapterInfo, disableRxOnlyMode);
   }
   
   /**
    * Returns the number of ANT channels available
    * @param desiredCapabilities Capabilities which must be present in an ANT
    *    channel
    * @return The number channels available which support the requested 
    * capabilities
    * @throws RemoteException 
    */
   
   public int getNumChannelsAvailable(Capabilities desiredCapabilities) throws RemoteException
   {
      // Null means no required capabilities, which is how the no-argument overload uses it.
      return communicator.getNumChannelsAvailable(desiredCapabilities);
   }
   
   /**
    * Returns the number of ANT channels available on any network.  Convenience
    * method for {@link getNumChannelsAvailable(Capabilities)}, with no 
    * required capabilities.
    * @return The number channels available
    * @throws RemoteException 
    */
   public int getNumChannelsAvailable() throws RemoteException
   {
      // Null asks for the count with no capability filter.
      return getNumChannelsAvailable(null);
   }
   
   /**
    * Returns whether or not the ANT Library Service legacy interface is 
    * currently in use.
    * @throws RemoteException 
    */
   public boolean isLegacyInterfaceInUse() throws RemoteException
   {
      // Answered by the service on every call; the value is not cached here.
      return communicator.isLegacyInterfaceInUse();
   }
}
