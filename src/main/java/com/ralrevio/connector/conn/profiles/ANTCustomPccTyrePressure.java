/*
 * Decodes 8-byte ANT tyre pressure payloads into packets and hands each one to the parent. A
 * single Decoder is reset with each payload and read while holding the mustLock monitor; payloads
 * of any other length are rejected before decoding.
 */
package com.ralrevio.connector.conn.profiles;

import androidx.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.tyrepressure.ANTTyrePressurePacket;

/**
 * This pcc will connect to an ANT tyre pressure sensor.
 */
public class ANTCustomPccTyrePressure extends ANTCustomPcc {

    /**
     * Holds the reusable decoder, which may only be used inside synchronized (mustLock).
     */
    private static class MustLock {

        /**
         * Starts on an empty buffer; every use first resets it to the incoming payload.
         */
        @NonNull
        final Decoder decoder = new Decoder(new byte[0]);
    }

    @NonNull
    private static final Logger L = new Logger("ANTCustomPccTyrePressure");

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    protected String getPluginPrintableName() {
        return "ANTCustomPccTyrePressure";
    }

    @NonNull
    private final MustLock mustLock = new MustLock();


    //////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    //////////////////////////////////////////////////////////////////////////////////////////

    public ANTCustomPccTyrePressure(@NonNull ANTCustomPcc.Parent parent, @NonNull ANTSensorConnectionParams cp,
            @NonNull AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver) {
        super(parent, cp, deviceStateChangeReceiver, ANTChannelCfg.createTyrePressure(cp));
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // ANTCustomPcc
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onANTDataPageDeviceTypeSpecific(@NonNull byte[] payloadBytes) {
        // Only 8-byte payloads are decoded; other lengths are logged and dropped.
        if (payloadBytes.length != 8) {
            L.e("onANTDataPageDeviceTypeSpecific invalid length", payloadBytes.length);
            return;
        }

        Packet packet;
        synchronized (mustLock) {
            // Reset and create run under one lock so no other call can swap the decoder's bytes
            // mid-decode.
            mustLock.decoder.reset(payloadBytes);
            packet = ANTTyrePressurePacket.create(mustLock.decoder);
        }

        // A null packet means the bytes were not recognised; they are logged in readable form and
        // nothing is forwarded.
        if (packet == null) {
            L.w("onANTDataPageDeviceTypeSpecific decode FAILED", ToString.obj(payloadBytes));
        } else {
            getParent().onPacket(packet);
        }
    }
}
