/*
 * Defines a one-method Binder interface that sends a Message command and gets back an AntIpcResult
 * plus an error Bundle. Stub unpacks transactions on the serving side and Proxy packs them on the
 * calling side. Proxy writes a descriptor token, a presence flag and the Message; onTransact reads
 * them in that order and writes back the result and the error Bundle, each behind its own presence
 * flag.
 */
package com.dsi.ant.channel.ipc.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IAntServiceGenericAidl extends IInterface
{
    public static abstract class Stub extends Binder implements IAntServiceGenericAidl
    {
        private static final String DESCRIPTOR = "com.dsi.ant.channel.ipc.aidl.IAntServiceGenericAidl";
        /**
         * This is the only method code, so both sides must agree on it; any other code falls
         * through to Binder's default handling.
         */
        static final int TRANSACTION_sendCommand_adapterProvider = 1;

        public Stub()
        {
            // Lets asInterface return this object directly to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAntServiceGenericAidl asInterface(IBinder obj)
        {
            if (obj == null)
                return null;
           
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IAntServiceGenericAidl))
                return (IAntServiceGenericAidl) iin;
           
            return new Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                case TRANSACTION_sendCommand_adapterProvider: {
                    // Rejects the transaction with SecurityException when the token names another
                    // interface.
                    data.enforceInterface(DESCRIPTOR);
                    
                    Message commandMessage = null;
                    if (0 != data.readInt())
                        commandMessage = Message.CREATOR.createFromParcel(data);
                
                    // A new empty Bundle is handed to the implementation to collect error details,
                    // then sent back whether or not it was filled.
                    Bundle errorParams = new Bundle();
                
                    AntIpcResult responseMessage = sendCommand_adapterProvider(commandMessage, errorParams);
                    
                    reply.writeNoException();
                    if (responseMessage != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value, which
                        // lets a Parcelable release resources it no longer needs once it is
                        // written.
                        responseMessage.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    if (errorParams != null) {
                        reply.writeInt(1);
                        errorParams.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                }

                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            
            return super.onTransact(code, data, reply, flags);
        }
        
        private static class Proxy implements IAntServiceGenericAidl
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            
            /**
             * Blocks until the server replies. errorParams must be non-null because it is filled
             * in place when the reply carries a Bundle, and the result is null when the server
             * produced none.
             */
            public AntIpcResult sendCommand_adapterProvider(Message message, Bundle errorParams) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                AntIpcResult result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    
                    if (message != null) {
                        data.writeInt(1);
                        message.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    
                    mRemote.transact(TRANSACTION_sendCommand_adapterProvider, data, reply, 0);
                    
                    reply.readException();
                    if (0 != reply.readInt()) {
                        result = AntIpcResult.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                    // Read after the result flag, matching the order in which onTransact writes
                    // them.
                    if (0 != reply.readInt())
                        errorParams.readFromParcel(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
    
    /**
     * Implementations return the response to commandMessage, or null, and may add error details to
     * errorParams.
     */
    public AntIpcResult sendCommand_adapterProvider(Message commandMessage, Bundle errorParams) throws RemoteException;
}
