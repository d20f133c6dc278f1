/*
 * Sends phone notification events such as calls and messages to a device over a notification
 * control point and reports the device's replies. Each send goes through sendNotifEvent, which
 * splits the event into parts sized to the maximum packet size and writes each part as its own
 * command. processPacket forwards event responses, except PACKET_RCVD ones, to listeners via
 * mCallbackHandler. The capability is registered on connect only when feature 16 is enabled.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltNotif;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.notif.BNotifEventCodec;
import com.ralrevio.connector.packets.bolt.notif.BNotifPacket;
import com.ralrevio.connector.util.Features;

import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class BNotifHelper extends ControlPointHelper implements BoltNotif {

    public BNotifHelper(@NonNull Observer observer,
            @NonNull BTLECharacteristic.Type characteristic) {
        super(observer, characteristic);
    }

    //-------------------------------------------------------------------------------------
    // Member Data
    //-------------------------------------------------------------------------------------

    @NonNull
    private final CopyOnWriteArraySet<BoltNotif.Listener> mListeners = new CopyOnWriteArraySet<>();

    //-------------------------------------------------------------------------------------
    // CharacteristicHelper
    //-------------------------------------------------------------------------------------


    @Override
    public void processPacket(@NonNull Packet packet) {
        // Only BNotifEventPacket responses are handled; other packet types fall through untouched.
        switch (packet.getType()) {
            case BNotifEventPacket:
                BNotifEventCodec.Rsp notifEventRsp = (BNotifEventCodec.Rsp) packet;

                final BNotifEventResult res = notifEventRsp.getResult();
                // PACKET_RCVD replies are dropped here, so only other results reach listeners.
                if (res != BNotifEventResult.PACKET_RCVD) {
                    notifyNotifEventRsp(notifEventRsp.getEventId(), notifEventRsp.getResult());
                }
                break;
        }
    }

    private void notifyNotifEventRsp(final int id, @NonNull final BNotifEventResult result) {
        L.ve(result.ok(), "notifyNotifEventRsp", id, result);
        if (mListeners.isEmpty()) {
            return;
        }
        // Delivery is posted to mCallbackHandler, so listeners run off the packet thread and see
        // the set as it is when the runnable runs.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onNotifRsp(id, result);
                }
            }
        });
    }

    @NonNull
    private static final Logger L = new Logger("BNotifHelper");

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        // 16 is the DEVICE_ELEMNT feature
        if (Features.isEnabled(16)) {
            registerCapability(Capability.CapabilityType.BoltNotif);
        } else {
            L.e("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    private boolean sendNotifEvent(@NonNull BoltNotif.BRemoteNotifEvent eventType, int eventId, @Nullable String msg) {
        L.i("sendNotifEvent", eventType, eventId, msg);

        // A null message is sent as an empty string, which is what the call answered, ended and
        // missed events pass.
        if (msg == null) {
            msg = "";
        }

        boolean ok = true;
        final Array<byte[]> parts = BNotifEventCodec.encodeReqParts(eventType, eventId, msg, getMaxPacketSize());
        final int size = parts.size();
        for (int i = 0; i < size; i++) {
            byte[] part = parts.get(i);
            assert (part != null);
            // Each part gets its own request id, for example event 7 split into three parts uses
            // 7000, 7001 and 7002.
            final int reqId = eventId * 1000 + i;

            final BTLEQueueResult res = executeWriteCommand(part, Packet.Type.BNotifEventPacket, reqId);
            // A failed write does not stop the loop, so the remaining parts are still written; the
            // result is true only if every part succeeded, or when there were no parts.
            ok &= res.success();
        }

        return ok;
    }

    @Override
    public boolean sendCallIncoming(int notifId, String from) {
        return sendNotifEvent(BoltNotif.BRemoteNotifEvent.CALL_INCOMING, notifId, from);
    }

    @Override
    public boolean sendCallAnswered(int notifId) {
        return sendNotifEvent(BoltNotif.BRemoteNotifEvent.CALL_ANSWERED, notifId, null);
    }

    @Override
    public boolean sendCallEnded(int notifId) {
        return sendNotifEvent(BoltNotif.BRemoteNotifEvent.CALL_ENDED, notifId, null);
    }

    @Override
    public boolean sendCallMissed(int notifId) {
        return sendNotifEvent(BoltNotif.BRemoteNotifEvent.CALL_MISSED, notifId, null);
    }

    @Override
    public boolean sendMsgReceived(int notifId, String from, String body) {
        // The message is packed as a JSON object with from and body keys and sent as the SMS
        // event's text; a JSON error returns false without writing anything.
        try {
            JSONObject json = new JSONObject();
            json.put("from", from);
            json.put("body", body);
            return sendNotifEvent(BoltNotif.BRemoteNotifEvent.SMS, notifId, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void connectAncs() {
        // Writes the CONNECT_ANCS opcode directly as a command with no request id and ignores the
        // queue result.
        executeWriteCommand(BNotifPacket.OpCode.CONNECT_ANCS.getCode(), Packet.Type.BNotifEventPacket);
    }
}
