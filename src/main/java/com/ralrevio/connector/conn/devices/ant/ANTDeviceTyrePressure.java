/*
 * Connects a tyre pressure sensor through ANTCustomPccTyrePressure while reusing the
 * ANTDeviceCustom flow. The PCC gets this device's context and handler through an anonymous
 * Parent, and hands each Packet it produces back to processPacket. init adds a TyrePressureHelper
 * built on the shared helper observer. requestAccess starts the PCC and then reports the access
 * result on the device thread.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.TyrePressureHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPcc;
import com.ralrevio.connector.conn.profiles.ANTCustomPccTyrePressure;
import com.ralrevio.connector.packets.Packet;

public class ANTDeviceTyrePressure extends ANTDeviceCustom {

    @NonNull
    private static final Logger L = new Logger("ANTDeviceTyrePressure");

    @NonNull
    private final ANTCustomPccTyrePressure mANTCustomPccTyrePressure;

    @NonNull
    private final ANTCustomPcc.Parent mANTCustomPccFEParent = new ANTCustomPcc.Parent() {
        @Override
        @NonNull
        public Context getContext() {
            return ANTDeviceTyrePressure.this.getContext();
        }

        @Override
        @NonNull
        public Handler getThread() {
            return ANTDeviceTyrePressure.this.getThread();
        }

        @Override
        public void onPacket(@NonNull Packet p) {
            ANTDeviceTyrePressure.this.processPacket(p);
        }
    };

    protected ANTDeviceTyrePressure(@NonNull Context context,
                                 @NonNull ANTSensorConnectionParams cp,
                                 @NonNull BaseDevice.Observer observer) {
        super(context, cp, observer);

        // Instance field initializers run once super(...) has returned, so mANTCustomPccFEParent
        // is already set when it is handed over here; mDeviceStateChangeReceiver comes from the
        // superclass.
        mANTCustomPccTyrePressure = new ANTCustomPccTyrePressure(mANTCustomPccFEParent, cp, mDeviceStateChangeReceiver);
    }

    @Override
    public void init() {
        super.init();

        final CharacteristicHelper.Observer helperObserver = getHelperObserver();

        registerHelper(new TyrePressureHelper(helperObserver));
    }

    @Override
    public String toString() {
        return "ANTDeviceTyrePressure []";
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }


    @Override
    protected void requestAccess(@NonNull Context context) {
        mANTCustomPccTyrePressure.requestAccess();

        L.i(">> Thread onRequestAccessResult in requestAccess");
        // The result is delivered later on mThread rather than from inside requestAccess, and it
        // is always SUCCESS. The device state is read when the runnable runs, not when it is
        // posted, so it reflects whatever the PCC reached in between.
        mThread.post(new Runnable() {
            @Override
            public void run() {
                L.i("<< Thread onRequestAccessResult in requestAccess");
                DeviceState initialDeviceState = ANTDeviceTyrePressure.this.mANTCustomPccTyrePressure.getCurrentDeviceState();
                onRequestAccessResult(mANTCustomPccTyrePressure, RequestAccessResult.SUCCESS, initialDeviceState);
            }
        });
    }
}
