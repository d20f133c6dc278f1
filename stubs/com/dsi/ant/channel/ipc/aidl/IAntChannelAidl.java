// Stand-in for the ANT client library interface of the same name: one ANT channel as the ANT Radio
// Service serves it. The service side extends Stub. This stand-in carries channel calls within one
// process only: asInterface refuses a binder of another process.
package com.dsi.ant.channel.ipc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.dsi.ant.channel.ipc.IAntChannelCommunicator;

public interface IAntChannelAidl extends IInterface, IAntChannelCommunicator {

    abstract class Stub extends Binder implements IAntChannelAidl {

        private static final String DESCRIPTOR = "com.dsi.ant.channel.ipc.aidl.IAntChannelAidl";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAntChannelAidl asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAntChannelAidl) {
                return (IAntChannelAidl) iin;
            }
            // Generated AIDL code would wrap a binder from another process in a calling proxy;
            // this stub throws instead.
            throw new IllegalArgumentException("Not an ANT channel of this process: " + obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
