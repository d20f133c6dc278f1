package com.dsi.ant.channel.ipc.aidl;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.dsi.ant.channel.AdapterInfo;

import java.util.Collection;

/**
 * Provides methods for querying ANT Adapters exposed by an ANT Adapter
 * Provider which communicates over AIDL.
 */
public class AntAdapterProviderCommunicatorAidl
{
   /** Log tag */
   private static final String TAG = AntChannelCommunicatorAidl.class.getSimpleName();
   /** Key for the ANT Message ADAPTER_INFO in this providers adapter provider handling service. Value stored as parcelableArrayList */
   public static final String KEY_ANT_MESSAGE_ADAPTERS_INFO =
      "com.dsi.ant.channel.adapterinfo";

   /** Enum to map command to integers in IPC. */
   enum AdapterProviderCommand
   {
      /** Identifier for an unknown command */
      UNKNOWN(-1),
      /** Identifier for Acquire adapter info command */
      ACQUIRE_ADAPTER_INFO(1);
      
      private static final AdapterProviderCommand[] cachedValues = AdapterProviderCommand.values();
      private final int code;
      private AdapterProviderCommand(int code)
      {
         this.code = code;
      }
      
      int getCode()
      {
         return code;
      }
   }

   /** Stub of ANT service's IPC interface */
   private IAntServiceGenericAidl service;

   /**
    * Create a new communicator for the provided binder
    * 
    * @param service The binder for the ANT Adapter Provider
    * @throws IllegalArgumentException if the given service is not of a type
    *             that communicates over AIDL
    */
   public AntAdapterProviderCommunicatorAidl(IBinder service)
   {
      this.service = IAntServiceGenericAidl.Stub.asInterface(service);

      // A null stub is turned into IllegalArgumentException here, so the other methods can use
      // service without checking it.
      if (this.service == null)
      {
         throw new IllegalArgumentException("The given service does not seem to be an ANT "
               + "Adapter Provider which communicates over AIDL.");
      }
   }

   /**
    * Gets the adapter info set from this ANT Adapter Provider
    * 
    * @param applicationContext Application Context for the caller
    * @return The stored adapter info
    * @throws RemoteException failure in receiving data from provider
    */
   public Collection<AdapterInfo> getAdaptersInfo(Context applicationContext) throws RemoteException
   {
      Bundle callerData = new Bundle();
      Message commandMessage = Message.obtain();
      // The integer code is sent, not the enum, because the IPC carries the command as an int.
      commandMessage.what = AdapterProviderCommand.ACQUIRE_ADAPTER_INFO.getCode();

      Bundle messageBundle = new Bundle();
      messageBundle.putInt("com.dsi.channel.data.versioncode", 41200);
      commandMessage.setData(messageBundle);  
      
      AntIpcResult result = service.sendCommand_adapterProvider(commandMessage, callerData);
      // Recycled only after sendCommand_adapterProvider returns, so commandMessage must not be
      // touched after this.
      commandMessage.recycle();
      
      Bundle returnData = result.getBundleReturned();
      // Set the class loader before reading so the AdapterInfo entries can be unparcelled; the
      // bundle's default loader may not find that class.
      returnData.setClassLoader(AdapterInfo.class.getClassLoader());
      // Yields null if the provider returned no list under this key.
      return returnData.getParcelableArrayList(KEY_ANT_MESSAGE_ADAPTERS_INFO);
   }
}
