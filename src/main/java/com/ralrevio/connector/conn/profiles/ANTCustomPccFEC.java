/*
 * FE-C profile: the channel is configured through ANTChannelCfg.createFE, and each
 * device-type-specific page is decoded into an FECPacket and passed to the parent's onPacket,
 * while common pages stay with the base class.
 */
package com.ralrevio.connector.conn.profiles;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.fec.FECPacket;

public class ANTCustomPccFEC extends ANTCustomPcc {

    @NonNull
    private static final Logger L = new Logger("ANTCustomPccFEC");

    public ANTCustomPccFEC(@NonNull Parent parent, @NonNull ANTSensorConnectionParams cp,
                           @NonNull IDeviceStateChangeReceiver deviceStateChangeReceiver) {
        super(parent, cp, deviceStateChangeReceiver, ANTChannelCfg.createFE(cp));
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected String getPluginPrintableName() {
        return "ANTCustomPccFEC";
    }

    @Override
    protected void onANTDataPageDeviceTypeSpecific(@NonNull byte[] payload) {
        // Only 8-byte payloads are decoded. A 9-byte payload, for example, is logged with its
        // length and dropped.
        if (payload.length != 8) {
            L.e("onANTDataPageDeviceTypeSpecific invalid length", payload.length);
            return;
        }

        Decoder d = new Decoder(payload);
        Packet p = FECPacket.create(d);

        // A null packet means FECPacket could not decode the page; it is logged and nothing
        // reaches the parent.
        if (p == null) {
            L.w("onANTDataPageDeviceTypeSpecific decode FAILED", ToString.obj(payload));
            return;
        }

        getParent().onPacket(p);
    }

    @Override
    public String toString() {
        return "ANTCustomPccFEC []";
    }

}
