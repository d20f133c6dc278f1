/*
 * Links a Bolt share control-point characteristic to client listeners. The send methods encode
 * request packets, queue them as write commands through executeWriteCommand, and return whether
 * queueing succeeded. Incoming packets reach processPacket, which switches on the packet type and
 * calls a notify method for each type it handles. Each notify method posts a callback for every
 * listener onto mCallbackHandler. Auth status responses are cached per site type under the ML
 * lock, so getAuthStatus returns the last reported value. Listeners sit in a copy-on-write set, so
 * a callback loop walks a snapshot even while listeners are added or removed at the same time.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltShare;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.share.BDeleteShareSitePacket;
import com.ralrevio.connector.packets.bolt.share.BGetShareSiteAuthStatusPacket;
import com.ralrevio.connector.packets.bolt.share.BSetRiderLocationPacket;
import com.ralrevio.connector.packets.bolt.share.BSetRiderNamePacket;
import com.ralrevio.connector.packets.bolt.share.BShareAuthDataCodec;
import com.ralrevio.connector.util.Features;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class BShareHelper extends ControlPointHelper implements BoltShare {

    private static final Logger logger = new Logger("BShareHelper");

    /**
     * Manages the callbacks to the client app.
     */
    private final CopyOnWriteArraySet<Listener> mListeners =
            new CopyOnWriteArraySet<>();

    // Used to synchronize access to the MustLock fields
    private final MustLock ML;

    /**
     * Groups every field that must be read or written only while synchronized on ML.
     */
    private static class MustLock {
        /**
         * Holds the latest status reported for each site type; each new response for that site
         * overwrites it. The shown code never removes entries.
         */
        @NonNull final Map<BShareSiteType, BAuthStatus> authStatus = new HashMap<>();
    }

    public BShareHelper(@NonNull Observer observer) {
        super(observer, BTLECharacteristic.Type.BOLT_SHARE);

        // Created before any packet can be processed, so processPacket and getAuthStatus always
        // have a lock object to synchronize on.
        ML = new MustLock();
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        // The set ignores duplicates, so adding the same listener twice still gives it one
        // callback per event.
        mListeners.add(listener);
    }

    @Override
    public BAuthStatus getAuthStatus(BShareSiteType siteType) {
        synchronized (ML) {
            // Returns null for a site type whose status response has not arrived yet.
            return ML.authStatus.get(siteType);
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {

        // Packet types not listed below fall through to the default case and are ignored.
        switch (packet.getType()) {

	        case BSetRiderNamePacket:
                BSetRiderNamePacket riderInfo = (BSetRiderNamePacket) packet;
                notifySetRiderInfo(riderInfo.getId(), riderInfo.getName(), riderInfo.getCount());
                break;

            case BSetRiderLocationPacket:
                BSetRiderLocationPacket riderLocationInfo = (BSetRiderLocationPacket) packet;
                notifySetRiderInfo(riderLocationInfo.getId(), riderLocationInfo.getLocationTime(),
                        riderLocationInfo.getLat(), riderLocationInfo.getLon());
                break;

            case BDeleteShareSitePacket:
                final BDeleteShareSitePacket deleteSharePacket = (BDeleteShareSitePacket) packet;
                final BShareSiteType sst = deleteSharePacket.getSiteType();
                notifyDeleteShareSite(sst);
                break;

            case BShareAuthDataPacket:
                // The cast depends on the type tag matching the concrete class; a mismatch would
                // throw ClassCastException.
                final BShareAuthDataCodec.Rsp setAuthDataPacket = (BShareAuthDataCodec.Rsp) packet;
                final BShareSiteType stResp = setAuthDataPacket.getSiteType();
                final BAuthResult result = setAuthDataPacket.getResult();
                // PACKET_RCVD results are not reported to listeners
                if (result != BAuthResult.PACKET_RCVD) {
                    notifySetAuthData(stResp, result);
                }
                break;

            case BGetShareSiteAuthStatusPacket:
                final BGetShareSiteAuthStatusPacket.Rsp authStatusPacket = (BGetShareSiteAuthStatusPacket.Rsp) packet;
                final BShareSiteType siteType = authStatusPacket.getSiteType();
                final BAuthStatus status = authStatusPacket.getStatus();

                // The cache is updated before the callback is posted, so a listener that calls
                // getAuthStatus from onAuthStatus sees the new value.
                synchronized (ML) {
                    ML.authStatus.put(siteType, status);
                }
                notifyAuthStatus(siteType, status);
                break;

            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        // Removing a listener that was never added does nothing.
        mListeners.remove(listener);
    }

    @Override
    public boolean sendClearAllRiderInfo() {
        logger.i("sendClearAllRiderInfo");
        // 0xffff (65535) is one above the largest id the per-rider methods accept, and
        // notifySetRiderInfo treats this id as "clear all" when the device echoes it back.
        int id = 0xffff;

        // An empty name and a count of 0 mark the request as a clear, not a set.
        byte[] data = BSetRiderNamePacket.encodeReqRsp(id, "", 0);

        // The id passed as the third argument tags the queued command so it can be told apart from
        // other writes of the same packet type.
        BTLEQueueResult r = executeWriteCommand(data, Packet.Type.BSetRiderNamePacket, id);

        return r.success();
    }

    @Override
    public boolean sendClearRiderInfo(int id) {
        logger.i("sendClearRiderInfo", id);

        if ((id < 0) || (id > 65534)) // NOTE THIS USES MAX SHORT ID!!!
            throw new IllegalArgumentException("id must be between 0 and 0xFFFE " + id);

        // On the echoed packet a count of 0 is reported as onClearRiderInfo for this id.
        byte[] data = BSetRiderNamePacket.encodeReqRsp(id, "", 0);

        BTLEQueueResult r = executeWriteCommand(data, Packet.Type.BSetRiderNamePacket, id);

        return r.success();
    }

    @Override
    public boolean sendDeleteShareSite(@NonNull BShareSiteType siteType) {
        logger.i("sendDeleteShareSite", siteType);

        byte[] data = BDeleteShareSitePacket.encodeReqRsp(siteType);

        BTLEQueueResult r = executeWriteCommand(data, Packet.Type.BDeleteShareSitePacket, siteType.getCode());

        return r.success();
    }

    @Override
    public boolean sendGetAllAuthStatus() {
        boolean ok = true;
        // The &= operator does not short-circuit, so a request is queued for every site type even
        // after one fails. The result is true only if all were queued, and it is also true if
        // VALUES is empty.
        for (BShareSiteType siteType : BShareSiteType.VALUES) {
            ok &= sendGetAuthStatus(siteType);
        }
        return ok;
    }

    @Override
    public boolean sendGetAuthStatus(@NonNull BShareSiteType siteType) {
        logger.i("sendGetAuthStatus", siteType);

        byte[] data = BGetShareSiteAuthStatusPacket.encodeReq(siteType);

        BTLEQueueResult r = executeWriteCommand(data, Packet.Type.BGetShareSiteAuthStatusPacket, siteType.getCode());

        return r.success();
    }

    @Override
    public boolean sendSetAuthDataTokens(@NonNull BShareSiteType siteType, @NonNull String accessToken, @Nullable String refreshToken) {
        logger.i("sendSetAuthDataTokens", siteType);

        // With a refresh token two strings are sent (access, then refresh); without one only the
        // access token is sent.
        if (refreshToken != null) {
            return sendSetAuthDataStrings(siteType, accessToken, refreshToken);
        } else {
            return sendSetAuthDataStrings(siteType, accessToken);
        }

    }

    @Override
    public boolean sendSetAuthDataBasic(@NonNull BShareSiteType siteType, @Nullable String username, @Nullable String password) {
        logger.i("sendSetAuthDataBasic", siteType);

        // Username and password are passed as two strings in that order.
        return sendSetAuthDataStrings(siteType, username, password);
    }

    @Override
    public boolean sendSetAuthDataWahooCloud(int userId, @NonNull String accessToken, boolean productionServer) {
        logger.i("sendSetAuthDataWahooCloud", userId);

        // The user id is sent as decimal text, for example 42 becomes "42". The third string is
        // "P" for the production server and "S" otherwise.
        return sendSetAuthDataStrings(BShareSiteType.WAHOOCLOUD, userId + "", accessToken, productionServer ? "P" : "S");
    }

    @Override
    public boolean sendSetRiderInfo(int id, @NonNull TimeInstant time, float lat, float lon) {
        logger.i("sendSetRiderInfo", id, time, lat, lon);

        // Ids stop at 0xFFFE so that 0xFFFF stays free for the clear-all request.
        if ((id < 0) || (id > 65534))
            throw new IllegalArgumentException("id must be between 0 and 0xFFFE " + id);

        // Both coordinates pass through Angle.fix180 and are narrowed back to float before
        // encoding.
        lat = (float) Angle.fix180(lat);
        lon = (float) Angle.fix180(lon);

        byte[] data = BSetRiderLocationPacket.encodeReqRsp(id, time, lat, lon);

        BTLEQueueResult r = executeWriteCommand(data, Packet.Type.BSetRiderLocationPacket, id);

        return r.success();
    }

    @Override
    public boolean sendSetRiderInfo(int id, @NonNull String name, int charge) {
        logger.i("sendSetRiderInfo", id, name, charge);

        if ((id < 0) || (id > 65534)) // NOTE THIS USES MAX SHORT ID!!!
            throw new IllegalArgumentException("id must be between 0 and 0xFFFE " + id);

        // The charge must fit in one unsigned byte (0 to 255). A charge of 0 is accepted, but the
        // echoed packet would be reported as onClearRiderInfo, not as a set.
        if (charge < 0 || charge > 0xFF)
            throw new IllegalArgumentException("count must be between 0 and 0xFF " + charge);

        byte[] data = BSetRiderNamePacket.encodeReqRsp(id, name, charge);

        BTLEQueueResult r = executeWriteCommand(data, Packet.Type.BSetRiderNamePacket, id);

        return r.success();
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        // The superclass runs its connect handling first; BoltShare is then registered only if
        // feature 16 is enabled, otherwise an error is logged and the capability stays
        // unregistered.
        super.onDeviceConnected();
            // 16 is the DEVICE_ELEMNT feature
            if (Features.isEnabled(16)) {
                registerCapability(Capability.CapabilityType.BoltShare);
        }
        else {
            logger.e("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    private void notifyAuthStatus(@NonNull final BShareSiteType sst, @NonNull final BAuthStatus status) {
        logger.v("notifyAuthStatus", sst, status);

        // Returning early avoids posting an empty runnable. A listener added after this check
        // misses the event, but the set is read inside run, so a listener added between the post
        // and run is still called.
        if (mListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onAuthStatus(sst, status);
                }
            }
        });
    }

    private void notifyDeleteShareSite(@NonNull final BShareSiteType siteType) {
        logger.v("notifyDeleteShareSite", siteType);

        if (mListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onDeleteShareSite(siteType);
                }
            }
        });
    }

    private void notifySetAuthData(@NonNull final BShareSiteType sst, @NonNull final BAuthResult result) {
        logger.ve(result.ok(), "notifySetAuthData", sst, result);

        if (mListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSetAuthData(sst, result);
                }
            }
        });
    }

    private void notifySetRiderInfo(final int id, @NonNull final TimeInstant time, final float lat, final float lon) {
        logger.v("notifySetRiderInfo", id, time, lat, lon);

        if (mListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSetRiderInfo(id, time, lat, lon);
                }
            }
        });
    }

    private void notifySetRiderInfo(final int id, @NonNull final String name, final int count) {
        logger.v("notifySetRiderInfo", id, name, count);

        if (mListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    // The order of checks decides the callback. For example, id 0xffff gives
                    // onClearAllRiderInfo whatever the count; id 5 with count 0 gives
                    // onClearRiderInfo(5); id 5 with count 3 gives onSetRiderInfo(5, name, 3).
                    if (id == 0xffff) {
                        listener.onClearAllRiderInfo();
                    } else if (count == 0) {
                        listener.onClearRiderInfo(id);
                    } else {
                        listener.onSetRiderInfo(id, name, count);
                    }
                }
            }
        });
    }

    private boolean sendSetAuthDataStrings(@NonNull BShareSiteType sst, @NonNull String...authStrings) {
        logger.i("sendSetAuthDataStrings", sst);

        // The codec splits the strings into byte parts, each sized for getMaxPacketSize(). A null
        // result means encoding failed and nothing is queued.
        final Array<byte[]> parts = BShareAuthDataCodec.encodeReqParts(sst, authStrings, getMaxPacketSize());
        if (parts != null) {
            boolean ok = true;
            // step through and send parts to device
            for (int i = 0, size = parts.size(); i < size; ++i) {
                final byte[] part = parts.get(i);
                // The assert is checked only when assertions are enabled, so a null part is not
                // caught by it otherwise.
                assert(part != null);
                // For example, site code 3 and part 2 give id 302. Ids stay unique per site only
                // while there are fewer than 100 parts.
                int id = sst.getCode() * 100 + i; // Modify id so that we can easily distinguish each of our parts
                final BTLEQueueResult res = executeWriteCommand(part, Packet.Type.BShareAuthDataPacket, id);
                // Every part is queued even after an earlier part fails; the result is true only
                // if all parts were queued.
                ok &= res.success();
            }
            return ok;
        } else {
            logger.e("sendSetAuthDataStrings encodeReqParts FAILED");
            return false;
        }
    }
}
