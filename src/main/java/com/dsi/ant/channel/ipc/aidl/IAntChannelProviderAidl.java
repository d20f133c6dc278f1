/*
 * Carries channel-provider requests across a Binder boundary. Stub receives transactions in the
 * serving process and dispatches them to the abstract methods, while Proxy wraps a remote IBinder
 * and turns each method call into a transaction. Both sides agree on one descriptor string and one
 * integer code per method, and the parcel layout Proxy writes for a transaction must match, field
 * for field, what onTransact reads. Nullable Parcelable arguments and results travel as an int
 * presence flag (0 absent, 1 present) followed by the object's fields. Methods that take an
 * errorParams Bundle get it back from the server in the reply, copied into the caller's Bundle.
 */
package com.dsi.ant.channel.ipc.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.dsi.ant.channel.Capabilities;

public interface IAntChannelProviderAidl extends IInterface
{
    /**
     * Serving-side base: a subclass implements the five methods, and incoming transactions reach
     * them through onTransact.
     */
    public static abstract class Stub extends Binder implements IAntChannelProviderAidl
    {
        /**
         * Every Proxy call writes this string as the interface token, and enforceInterface in
         * onTransact checks it, so both sides must carry the identical string.
         */
        private static final String DESCRIPTOR = "com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl";
        /**
         * These codes identify the method in each transaction, so Proxy and Stub must use the same
         * number per method; renumbering breaks any peer built with the old values.
         */
        static final int TRANSACTION_acquireChannel = 1;
        static final int TRANSACTION_acquireChannelKey = 2;
        static final int TRANSACTION_getNumChannelsAvailable = 3;
        static final int TRANSACTION_isLegacyInterfaceInUse = 4;
        static final int TRANSACTION_handleMessage = 5;

        public Stub()
        {
            // Registers this object under the descriptor, so that queryLocalInterface in
            // asInterface finds it when the caller lives in the same process.
            attachInterface(this, "com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl");
        }

        /**
         * Returns null for a null binder. When the binder is local and implements this interface,
         * it returns that object itself, so calls skip parceling; otherwise it returns a new Proxy
         * that sends transactions to the remote object.
         */
        public static IAntChannelProviderAidl asInterface(IBinder obj)
        {
            if (obj == null)
                return null;
           
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IAntChannelProviderAidl))
                return (IAntChannelProviderAidl) iin;
           
            return new Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Unpacks arguments in exactly the order Proxy wrote them, calls the implementation, then
         * writes a no-exception header followed by the results; returning true marks the code as
         * handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                case TRANSACTION_acquireChannel: {
                    // Checks the interface token written by Proxy before any argument is read, and
                    // throws SecurityException if it names a different interface.
                    data.enforceInterface(DESCRIPTOR);
                    int whichNetwork = data.readInt();
                    
                    Capabilities requiredCapabilities = null;
                    // A nonzero flag means the sender wrote a Capabilities object next; with 0 the
                    // argument stays null and nothing more is read for it.
                    if (0 != data.readInt())
                        requiredCapabilities = Capabilities.CREATOR.createFromParcel(data);
                
                    Capabilities desiredCapabilities = null;
                    if (0 != data.readInt())
                        desiredCapabilities = Capabilities.CREATOR.createFromParcel(data);
                
                    // The implementation receives this empty Bundle and may fill it with error
                    // details, which are sent back after the binder result.
                    Bundle errorParams = new Bundle();
                
                    IAntChannelAidl _result = acquireChannel(whichNetwork, requiredCapabilities, desiredCapabilities, errorParams);
                    reply.writeNoException();
                    // A null channel is written as a null binder, which Proxy turns back into null
                    // through IAntChannelAidl.Stub.asInterface.
                    reply.writeStrongBinder((_result != null ? _result.asBinder() : null));
                    // The presence flag and Bundle follow the binder so Proxy can read them in
                    // that order; the Bundle goes out whether or not the implementation added
                    // anything.
                    if (errorParams != null) {
                        reply.writeInt(1);
                        errorParams.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                
                    return true;
                }
                
                case TRANSACTION_acquireChannelKey: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the length-prefixed byte array written by writeByteArray; the rest of
                    // this case mirrors acquireChannel, with the key in place of the network
                    // number.
                    byte[] networkKey = data.createByteArray();

                    Capabilities requiredCapabilities = null;
                    if (0 != data.readInt())
                        requiredCapabilities = Capabilities.CREATOR.createFromParcel(data);
                
                    Capabilities desiredCapabilities = null;
                    if (0 != data.readInt())
                        desiredCapabilities = Capabilities.CREATOR.createFromParcel(data);
                
                    Bundle errorParams = new Bundle();
                
                    IAntChannelAidl _result = acquireChannelKey(networkKey, requiredCapabilities, desiredCapabilities, errorParams);
                    reply.writeNoException();
                    reply.writeStrongBinder((_result != null ? _result.asBinder() : null));
                    if (errorParams != null) {
                        reply.writeInt(1);
                        errorParams.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                
                    return true;
                }
                
                case TRANSACTION_getNumChannelsAvailable: {
                    data.enforceInterface(DESCRIPTOR);
                    
                    Capabilities requiredCapabilities = null;
                    if (0 != data.readInt())
                        requiredCapabilities = Capabilities.CREATOR.createFromParcel(data);
                
                    // Only the required capabilities are sent here, and the count comes back as a
                    // plain int with no presence flag.
                    int _result = getNumChannelsAvailable(requiredCapabilities);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                
                case TRANSACTION_isLegacyInterfaceInUse: {
                    data.enforceInterface(DESCRIPTOR);
                
                    boolean bIsLegacyInterfaceInUse = isLegacyInterfaceInUse();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false, and Proxy treats any
                    // nonzero value as true.
                    reply.writeInt(bIsLegacyInterfaceInUse ? 1 : 0);
                    return true;
                }
                
                case TRANSACTION_handleMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    
                    Message commandMessage = null;
                    if (0 != data.readInt())
                        commandMessage = Message.CREATOR.createFromParcel(data);
                
                    Bundle errorParams = new Bundle();
                
                    // The reply carries two flagged values: the result first, then the error
                    // Bundle. For a null result with an error Bundle, the reply holds the header,
                    // 0, 1, and then the Bundle's contents.
                    AntIpcResult responseMessage = handleMessage(commandMessage, errorParams);
                    reply.writeNoException();
                    if (responseMessage != null) {
                        reply.writeInt(1);
                        responseMessage.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    if (errorParams != null) {
                        reply.writeInt(1);
                        errorParams.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                }

                // Answers the standard descriptor query by writing the descriptor string, without
                // checking a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        
        /**
         * Client-side implementation over a remote binder. Each method obtains two Parcels, writes
         * the token and arguments, makes a blocking call, and reads the reply in the order
         * onTransact wrote it.
         */
        private static class Proxy implements IAntChannelProviderAidl
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            public IBinder asBinder()
            {
                // Returns the wrapped remote binder rather than this object, so passing a Proxy
                // along hands over the original binder.
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public IAntChannelAidl acquireChannel(int whichNetwork, Capabilities requiredCapabilities, Capabilities desiredCapabilities, Bundle errorParams) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IAntChannelAidl _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // Example layout for network 2 with no required and some desired capabilities:
                    // token, 2, 0, 1, then the desired Capabilities fields.
                    _data.writeInt(whichNetwork);
                    if (requiredCapabilities != null) {
                        _data.writeInt(1);
                        requiredCapabilities.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (desiredCapabilities != null) {
                        _data.writeInt(1);
                        desiredCapabilities.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    
                    // Flags of 0 make this a two-way call that waits until the server has filled
                    // _reply.
                    mRemote.transact(TRANSACTION_acquireChannel, _data, _reply, 0);
                    
                    // Rethrows any exception the server wrote in place of the no-exception header,
                    // before any result is read.
                    _reply.readException();
                    _result = IAntChannelAidl.Stub.asInterface(_reply.readStrongBinder());
                    // errorParams must be non-null, because it is filled in place from the reply
                    // whenever the server sent a Bundle.
                    if (0 != _reply.readInt()) {
                        // Read back the error params
                        errorParams.readFromParcel(_reply);
                    }
                } finally {
                    // Both Parcels go back to the pool even when transact or a read throws, and
                    // must not be used after this.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            public IAntChannelAidl acquireChannelKey(byte[] networkKey, Capabilities requiredCapabilities, Capabilities desiredCapabilities, Bundle errorParams) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IAntChannelAidl _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The key is written as a length followed by its bytes, which matches
                    // createByteArray on the serving side.
                    _data.writeByteArray(networkKey);
                    if (requiredCapabilities != null) {
                        _data.writeInt(1);
                        requiredCapabilities.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (desiredCapabilities != null) {
                        _data.writeInt(1);
                        desiredCapabilities.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_acquireChannelKey, _data, _reply, 0);
                    _reply.readException();
                    _result = IAntChannelAidl.Stub.asInterface(_reply.readStrongBinder());
                    if (0 != _reply.readInt()) {
                        // Read back the error params
                        errorParams.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            public int getNumChannelsAvailable(Capabilities requiredCapabilities) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (requiredCapabilities != null) {
                        _data.writeInt(1);
                        requiredCapabilities.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    
                    mRemote.transact(TRANSACTION_getNumChannelsAvailable, _data, _reply, 0);
                    
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            public boolean isLegacyInterfaceInUse() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    
                    mRemote.transact(TRANSACTION_isLegacyInterfaceInUse, _data, _reply, 0);
                    
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                
                return _result;
            }
            
            public AntIpcResult handleMessage(Message message, Bundle errorParams) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                AntIpcResult _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    if (message != null) {
                        _data.writeInt(1);
                        message.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    
                    mRemote.transact(TRANSACTION_handleMessage, _data, _reply, 0);
                    
                    _reply.readException();
                    // The response flag is read before the error flag because onTransact writes
                    // them in that order; reading them the other way round would misparse the
                    // reply.
                    if (0 != _reply.readInt()) {
                        // Read back the response
                        _result = AntIpcResult.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                    if (0 != _reply.readInt()) {
                        // Read back the error params
                        errorParams.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
    
    /**
     * Serving-side implementations return the acquired channel or null, and may record failure
     * details in errorParams for the caller to see.
     */
    public IAntChannelAidl acquireChannel(int whichNetwork, Capabilities requiredCapabilities, Capabilities desiredCapabilities, Bundle errorParams) throws RemoteException;
    
    public IAntChannelAidl acquireChannelKey(byte[] networkKey, Capabilities requiredCapabilities, Capabilities desiredCapabilities, Bundle errorParams) throws RemoteException;
    
    public int getNumChannelsAvailable(Capabilities requiredCapabilities) throws RemoteException;
    
    public boolean isLegacyInterfaceInUse() throws RemoteException;

    public AntIpcResult handleMessage(Message message, Bundle errorParams) throws RemoteException;
}
