/*
 * Runs the app side of the BOLT_CFG control point. Each send* method encodes a request, splitting
 * large payloads into parts no bigger than getMaxPacketSize, and queues it with
 * executeWriteCommand. processPacket handles decoded packets from the device: it caches the latest
 * values in one MustLock holder, puts multi-part blobs back together with receiver objects, and
 * passes results to listeners. All cached state is read and written only inside
 * synchronized(mustLock). Listener calls are posted through mCallbackHandler. The map tile pack
 * sync state moves from NOT_SYNCED to SYNC_IN_PROGRESS to SYNCED through sendMapAction and map
 * action responses, and goes back to NOT_SYNCED when the device disconnects.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import android.util.LongSparseArray;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.cfg.BBoltCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BCompCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BDisplayCfgCodec;
import com.ralrevio.connector.packets.bolt.cfg.BDisplayCfgResetPacket;
import com.ralrevio.connector.packets.bolt.cfg.BGetAllBoltOwnedCfgPacketV2;
import com.ralrevio.connector.packets.bolt.cfg.BGetPlanIdReq;
import com.ralrevio.connector.packets.bolt.cfg.BGetRouteInfoReq;
import com.ralrevio.connector.packets.bolt.cfg.BGetSensorCfgPacketV2;
import com.ralrevio.connector.packets.bolt.cfg.BMapActionCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BMapStatusCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BPartitionInfoCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BPlanIdCodec;
import com.ralrevio.connector.packets.bolt.cfg.BRouteInfoCodec;
import com.ralrevio.connector.packets.bolt.cfg.BSensorCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BUpgradeActionPacket;
import com.ralrevio.connector.packets.bolt.cfg.CruxBoltPrefsCodec;
import com.ralrevio.connector.util.Features;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeAction;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class BCfgHelper extends ControlPointHelper implements BoltCfg {

    /**
     * Holds every piece of mutable state this helper shares between the write path, the packet
     * path and the getters. Callers synchronize on the single mustLock instance before touching
     * any field, so a reader never sees a half-applied update.
     */
    private static class MustLock {

        /**
         * Latest non-null value reported for each BBoltCfg type. A later report for the same type
         * replaces the earlier one.
         */
        @NonNull
        final Map<BBoltCfg, Object> boltValues = new HashMap<>();

        /**
         * Latest non-null value reported for each BCompCfg type, filled only from BCompCfgPacketV1
         * packets.
         */
        @NonNull
        final Map<BCompCfg, Object> compValues = new HashMap<>();

        /**
         * Display config receivers that are still collecting parts, keyed by blob ID. An entry
         * exists from the sequence-0 part until the receiver calls done().
         */
        @NonNull
        final SparseArray<DisplayCfgReceiver> displayReceivers = new SparseArray<>();

        /**
         * Prefs receivers that are still collecting parts, keyed by blob ID. Each entry is removed
         * in CruxBoltPrefsReceiver.onComplete.
         */
        @NonNull
        final SparseArray<CruxBoltPrefsReceiver> cfgSetReceivers = new SparseArray<>();

        /**
         * Last status per tile pack ID. Entries are only added or replaced, never removed here, so
         * inactive packs stay listed with their last status.
         */
        @NonNull
        final LongSparseArray<BMapTilePackStatus> tilePackStatuses = new LongSparseArray<>();

        /**
         * Last partition info packet per partition. An EnumMap keeps one slot per enum constant,
         * and the free and total space getters read from it.
         */
        @NonNull
        final Map<BPartitionInfoCfg, BPartitionInfoCfgPacket> partitionInfos = new EnumMap<>(BPartitionInfoCfg.class);

        /**
         * Last plan ID decoded by mPlanIdReceiver. It is null both before any reply arrives and
         * after the device reports no plan.
         */
        @Nullable
        CruxPlanId planId;

        /**
         * Starts as NOT_SYNCED. It is changed by sendMapAction, by GET_ALL_STATUSES and
         * FINISHED_GET_ALL_STATUSES responses, and by onDeviceNotConnected.
         */
        @NonNull
        BMapTilePackSyncState tilePackSyncState = BMapTilePackSyncState.NOT_SYNCED;
    }

    /**
     * Puts one display config blob back together from its parts and hands the raw bytes to
     * listeners. Each outcome (blob, decode failure, out of sequence) ends in done(), which
     * removes the receiver from displayReceivers so that the same blob ID can begin a new
     * transfer.
     */
    private class DisplayCfgReceiver extends BlobReceiver {

        /**
         * Blob ID this receiver is registered under in displayReceivers. It is also the request ID
         * passed to listeners.
         */
        final int requestId;

        @NonNull
        private final Logger logger = new Logger("BCfgHelper-DisplayCfgReceiver");

        /**
         * processPacket creates receivers only with sequence 0, the first part of a new transfer.
         */
        public DisplayCfgReceiver(int requestId, int sequence) {
            super(sequence);
            this.requestId = requestId;
        }

        @Override
        @NonNull
        protected Logger L() {
            return logger;
        }

        /**
         * Forwards the reassembled bytes without decoding them, then unregisters itself. A later
         * part with this ID therefore has to start again at sequence 0.
         */
        @Override
        protected void onBlob(@NonNull IBlob blob) {
            byte[] data = blob.getData();
            notifyDisplayCfg(requestId, data);
            done();
        }

        @Override
        protected void onBlobDecodeFailed() {
            logger.e("onBlobDecodeFailed", requestId);
            done();
        }

        /**
         * An out-of-order part drops the whole transfer, and nothing is sent to listeners.
         */
        @Override
        protected void onOutOfSequence(IBlobPacket blobPacket, int expectedSeq) {
            logger.e("onOutOfSequence", requestId);
            done();
        }

        /**
         * Java monitors are reentrant, so this works even when it runs from addPacket while
         * processPacket already holds mustLock on the same thread.
         */
        void done() {
            synchronized (mustLock) {
                mustLock.displayReceivers.remove(requestId);
            }
        }
    }

    /**
     * Puts one prefs blob back together and decodes it as CruxBoltPrefs. Listeners get the decoded
     * object only when decoding succeeds.
     */
    private class CruxBoltPrefsReceiver extends StdBlobReceiver {

        /**
         * Blob ID from the first part. It is the key in cfgSetReceivers, so onComplete uses it to
         * unregister.
         */
        final int requestId;

        @NonNull
        private final Logger logger = new Logger("BCfgHelper-CruxBoltPrefsReceiver");

        public CruxBoltPrefsReceiver(int requestId) {
            super(BCfgPacket.OpCode.SEND_DISPLAY_CFG_REQ_V1.getCode(),
                    BCfgPacket.OpCode.SEND_DISPLAY_CFG_REQ_V1_LAST.getCode(), null);
            this.requestId = requestId;
        }

        @Override
        @NonNull
        protected Logger L() {
            return logger;
        }

        /**
         * The requestId parameter hides the field and is the value that reaches listeners. On a
         * decode failure it returns DECODING_ERROR and sends no notification.
         */
        @Override
        @Nullable
        protected StdBlobResult onBlob(int requestId, int seq, @NonNull IBlob blob) {
            byte[] data = blob.getData();

            CruxBoltPrefs cruxBoltPrefs = new CruxBoltPrefs();

            if (!cruxBoltPrefs.decode(data)) {
                logger.e("onBlob decode FAILED");
                return StdBlobResult.DECODING_ERROR;
            }

            notifyCruxBoltPrefs(requestId, cruxBoltPrefs);

            return StdBlobResult.SUCCESS;
        }

        /**
         * The super call comes first, then the receiver unregisters. After that, a part with the
         * same blob ID and sequence 0 starts a fresh receiver.
         */
        @Override
        protected void onComplete(int requestId, int seq, @NonNull StdBlobResult stdBlobResult) {
            super.onComplete(requestId, seq, stdBlobResult);

            synchronized (mustLock) {
                mustLock.cfgSetReceivers.remove(requestId);
            }
        }
    }

    @NonNull
    private static final Logger logger = new Logger("BCfgHelper");

    //- INSTANCE FIELDS -----------------------------------------------------------------------------------------------

    @NonNull
    private final BCfgHelper.MustLock mustLock = new MustLock();

    /**
     * Copy-on-write so that the posted Runnables can iterate while other threads add or remove
     * listeners, with no lock and no ConcurrentModificationException.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * One receiver shared by every route info transfer, unlike the per-ID display and prefs
     * receivers. Every BSendRouteInfoReqPart packet is fed to this same instance.
     */
    @NonNull
    private final StdBlobReceiver mRouteInfoReceiver = new StdBlobReceiver(
            BCfgPacket.OpCode.ROUTE_INFO_REQ.getCode(),
            BCfgPacket.OpCode.ROUTE_INFO_REQ_LAST.getCode(), null) {

        @NonNull
        private final Logger logger = new Logger("BCfgHelper-RouteInfoReceiver");

        @Override
        @NonNull
        protected Logger L() {
            return logger;
        }

        @Override
        @NonNull
        protected StdBlobResult onBlob(int requestId, int seq, @NonNull IBlob blob) {
            // The route info bytes are passed on raw, and this handler always returns SUCCESS.
            byte[] routeInfoBytes = blob.getData();

            notifyRouteInfo(requestId, routeInfoBytes);

            return StdBlobResult.SUCCESS;
        }
    };

    /**
     * One shared receiver for plan ID transfers. Each decoded ID is cached in mustLock.planId
     * before listeners are told, so getters that run after the notification see the new value.
     */
    @NonNull
    private final StdBlobReceiver mPlanIdReceiver = new StdBlobReceiver(
            BCfgPacket.OpCode.PLAN_ID_REQ.getCode(),
            BCfgPacket.OpCode.PLAN_ID_REQ_LAST.getCode(), null) {

        @NonNull
        private final Logger logger = new Logger("BCfgHelper-PlanIdReceiver");

        @Override
        @NonNull
        protected Logger L() {
            return logger;
        }

        @Override
        @NonNull
        protected StdBlobResult onBlob(int requestId, int seq, @NonNull IBlob blob) {
            byte[] planIdBytes = blob.getData();

            CruxPlanId planId;

            // A blob of a single 0x00 byte means no plan ID
            if (planIdBytes.length == 1 && planIdBytes[0] == 0) {
                planId = null;
            } else {
                // Any blob other than the single zero byte must decode as a CruxPlanId. A null
                // result is reported as DECODING_ERROR, and the cached plan ID is left unchanged.
                planId = CruxPlanId.decode(new Decoder(planIdBytes));
                if (planId == null) {
                    logger.e("onBlob CruxPlanId.decode FAILED");
                    return StdBlobResult.DECODING_ERROR;
                }
            }

            // A null plan ID is stored too, which clears any ID cached earlier.
            synchronized (mustLock) {
                mustLock.planId = planId;
            }

            notifyPlanId(requestId, planId);

            return StdBlobResult.SUCCESS;
        }
    };

    /**
     * Counter that gives each sendMapAction call its own command ID. incrementAndGet makes the
     * first ID 1.
     */
    @NonNull
    private final AtomicInteger mMapActionRequestId = new AtomicInteger(0);

    //- INTERFACE -----------------------------------------------------------------------------------------------------

    public BCfgHelper(@NonNull ControlPointHelper.Observer observer) {
        // Binds this helper to the BOLT_CFG characteristic type. The observer is handed to
        // ControlPointHelper.
        super(observer, BTLECharacteristic.Type.BOLT_CFG);
    }

    //- INTERFACE : BoltCfg -------------------------------------------------------------------------------------------

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    @NonNull
    public Set<Long> getActiveMapTilePackIds() {
        // Builds a new set under the lock and returns it, so the caller can use the result without
        // holding mustLock. It returns an empty set when no statuses are known or none are active.
        Set<Long> activeTilePackIds = new HashSet<>();

        synchronized (mustLock) {
            // keyAt walks the sparse array by index. Looking up each key's status again with get
            // returns the value for that same key.
            for (int i = 0, size = mustLock.tilePackStatuses.size(); i < size; ++i) {
                long tilePackId = mustLock.tilePackStatuses.keyAt(i);
                BMapTilePackStatus status = mustLock.tilePackStatuses.get(tilePackId);

                if (status != null && status.isActive()) {
                    activeTilePackIds.add(tilePackId);
                }
            }
        }

        return activeTilePackIds;
    }

    /**
     * Returns only what the device has already reported. It is null until a BBoltCfgPacketV1 for
     * this type arrives, so callers usually send sendGetBoltCfg_V1 first.
     */
    @Override
    @Nullable
    public Object getBoltCfg(@NonNull BBoltCfg type) {
        synchronized (mustLock) {
            return mustLock.boltValues.get(type);
        }
    }

    @Override
    @Nullable
    public Object getCompCfg(@NonNull BCompCfg type) {
        synchronized (mustLock) {
            return mustLock.compValues.get(type);
        }
    }

    /**
     * Null until a BPartitionInfoCfgPacket for this partition arrives. After that, it is the free
     * space from the most recent packet.
     */
    @Override
    @Nullable
    public Long getFreeSpaceBytes(@NonNull BPartitionInfoCfg partitionInfo) {
        synchronized (mustLock) {
            BPartitionInfoCfgPacket packet = mustLock.partitionInfos.get(partitionInfo);
            return packet != null ? packet.getFreeSpaceBytes() : null;
        }
    }

    /**
     * Null when no status for this tile pack ID has been received.
     */
    @Override
    public BMapTilePackStatus getMapTilePackStatus(long tilePackId) {
        synchronized (mustLock) {
            return mustLock.tilePackStatuses.get(tilePackId);
        }
    }

    @Override
    @NonNull
    public BMapTilePackSyncState getMapTilePackSyncState() {
        synchronized (mustLock) {
            return mustLock.tilePackSyncState;
        }
    }

    /**
     * Same cache as getFreeSpaceBytes. Free and total space for a partition always come from the
     * same packet.
     */
    @Override
    @Nullable
    public Long getTotalSpaceBytes(@NonNull BPartitionInfoCfg partitionInfo) {
        synchronized (mustLock) {
            BPartitionInfoCfgPacket packet = mustLock.partitionInfos.get(partitionInfo);
            return packet != null ? packet.getTotalSpaceBytes() : null;
        }
    }

    /**
     * Entry point for packets the device sends on this characteristic. The cast in each case
     * relies on the packet type matching its class, and types not listed fall through with no
     * effect.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        Packet.Type packetType = packet.getType();
        switch (packetType) {
            case BUpgradeActionPacket:
                BUpgradeActionPacket.Rsp bUpgradeActionPacketRsp = (BUpgradeActionPacket.Rsp) packet;
                notifyUpgradeActionRsp(bUpgradeActionPacketRsp.getUpgradeAction(),
                        bUpgradeActionPacketRsp.isSuccess());
                break;

            // Caches the whole packet before notifying, so the space getters already return the
            // new numbers when listeners run.
            case BPartitionInfoCfgPacket:
                BPartitionInfoCfgPacket bPartitionInfoCfgPacket = (BPartitionInfoCfgPacket) packet;
                BPartitionInfoCfg partition = bPartitionInfoCfgPacket.getPartition();
                synchronized (mustLock) {
                    mustLock.partitionInfos.put(partition, bPartitionInfoCfgPacket);
                }
                notifyPartitionInfoRsp(partition, bPartitionInfoCfgPacket.getFreeSpaceBytes(),
                        bPartitionInfoCfgPacket.getTotalSpaceBytes());
                break;

            case BMapActionCfgPacket:
                BMapActionCfgPacket.Rsp mapActionCfgPacketRsp = (BMapActionCfgPacket.Rsp) packet;
                BMapAction action = mapActionCfgPacketRsp.getAction();
                // Only the two status-listing actions change the sync state. Every action, these
                // two included, is then passed on to listeners through notifyMapActionRsp.
                switch (action) {
                    case GET_ALL_STATUSES:
                        synchronized (mustLock) {
                            mustLock.tilePackSyncState = BMapTilePackSyncState.SYNC_IN_PROGRESS;
                            notifyMapSyncStateChanged(mustLock.tilePackSyncState);
                        }
                        break;

                    case FINISHED_GET_ALL_STATUSES:
                        synchronized (mustLock) {
                            mustLock.tilePackSyncState = BMapTilePackSyncState.SYNCED;
                            notifyMapSyncStateChanged(mustLock.tilePackSyncState);
                        }
                        break;

                    default: // NOP
                        break;
                }
                notifyMapActionRsp(action, mapActionCfgPacketRsp.getTilePackId(), mapActionCfgPacketRsp.result());
                break;

            // Reading the previous status and storing the new one under one lock gives listeners a
            // matching before-and-after pair. prevStatus is null the first time a tile pack ID is
            // seen.
            case BMapStatusCfgPacket:
                BMapStatusCfgPacket cfgPacket = (BMapStatusCfgPacket) packet;
                BMapTilePackStatus status = cfgPacket.getStatus();
                BMapTilePackStatus prevStatus;
                synchronized (mustLock) {
                    long tilePackId = status.getTilePackId();
                    prevStatus = mustLock.tilePackStatuses.get(tilePackId);
                    mustLock.tilePackStatuses.put(tilePackId, status);
                }
                notifyMapTilePackStatusRsp(prevStatus, status);
                break;

            case BDisplayCfgResetPacket:
                BDisplayCfgResetPacket displayCfgResetPacket = (BDisplayCfgResetPacket) packet;
                notifyDisplayCfgReset(displayCfgResetPacket.getResult());
                break;

            // A packet with a null value is logged and dropped, so neither the cache nor listeners
            // ever see null.
            case BCompCfgPacketV1:
                BCompCfgPacket cCompCfgPacket = (BCompCfgPacket) packet;
                BCompCfg type = cCompCfgPacket.getCfgType();
                Object value = cCompCfgPacket.getValue();
                if (value != null) {
                    synchronized (mustLock) {
                        mustLock.compValues.put(type, value);
                    }
                    notifyCompCfg(type, value, cCompCfgPacket.getUpdateTime());
                } else {
                    logger.e("processPacket unexpected null value", type);
                }
                break;

            // Same rule as component config: only non-null values are cached and passed on.
            case BBoltCfgPacketV1:
                BBoltCfgPacket bBoltCfgPacket = (BBoltCfgPacket) packet;
                BBoltCfg cfgType = bBoltCfgPacket.getCfgType();
                Object boltValue = bBoltCfgPacket.getValue();
                if (boltValue != null) {
                    synchronized (mustLock) {
                        mustLock.boltValues.put(cfgType, boltValue);
                    }
                    notifyBoltCfg(cfgType, boltValue);
                } else {
                    logger.e("processPacket unexpected null value", cfgType);
                }
                break;

            // Sensor config values are passed on to listeners but not cached, so no getter returns
            // them.
            case BSensorCfgPacket:
                BSensorCfgPacket bSensorCfgPacket = (BSensorCfgPacket) packet;
                BSensorCfg sensorCfgType = bSensorCfgPacket.getCfgType();
                int sensorId = bSensorCfgPacket.getSensorId();
                Object sensorValue = bSensorCfgPacket.getValue();
                if (sensorValue != null) {
                    notifySensorCfg(sensorId, sensorCfgType, sensorValue);
                } else {
                    logger.e("processPacket unexpected null value", sensorCfgType);
                }
                break;

            // Display config travels both ways. SendPacketReq parts are blob data coming from the
            // device, and SendPacketRsp is the device's answer to a sendSetDisplayCfg_V1 transfer.
            case BDisplayCfgPacket: {
                if (packet instanceof BDisplayCfgCodec.SendPacketReq) {
                    BDisplayCfgCodec.SendPacketReq cmd = (BDisplayCfgCodec.SendPacketReq) packet;
                    synchronized (mustLock) {
                        // A part with no blob ID cannot be routed, so it is logged and dropped.
                        Integer id = cmd.getBlobId();
                        if (id != null) {
                            DisplayCfgReceiver bDisplayCfgReceiver = mustLock.displayReceivers.get(id);
                            if (bDisplayCfgReceiver != null) {
                                bDisplayCfgReceiver.addPacket(cmd);
                            } else {
                                // With no receiver for this ID, only sequence 0 may open a
                                // transfer. A stray later part (for example, sequence 3 after its
                                // receiver finished) is logged and dropped.
                                int sequence = cmd.getSequence();
                                if (sequence == 0) {
                                    bDisplayCfgReceiver = new DisplayCfgReceiver(id, sequence);
                                    mustLock.displayReceivers.put(id, bDisplayCfgReceiver);
                                    bDisplayCfgReceiver.addPacket(cmd);
                                } else {
                                    logger.e("processPacket", packetType, "new blob transfers must start with seq 0", sequence);
                                }
                            }
                        } else {
                            logger.e("processPacket", packetType, "missing blob ID");
                        }
                        // This returns from processPacket instead of breaking out of the switch.
                        // Either way, no more work follows for this case.
                        return;
                    }
                } else if (packet instanceof BDisplayCfgCodec.SendPacketRsp) {
                    BDisplayCfgCodec.SendPacketRsp rsp = (BDisplayCfgCodec.SendPacketRsp) packet;
                    StdBlobResultCode result = rsp.getResult();
                    // Only SUCCESS, DECODING_ERROR and OUT_OF_SEQUENCE reach listeners. Any other
                    // result code is ignored.
                    switch (result) {
                        case SUCCESS:
                        case DECODING_ERROR:
                        case OUT_OF_SEQUENCE:
                            notifySetDisplayCfgRsp(rsp.getRequestId(), result);
                            break;
                        default: // NOP
                            break;
                    }
                }
                break;
            }

            // Same reassembly scheme as display config. Prefs parts are routed by blob ID to
            // cfgSetReceivers, and a new transfer needs sequence 0.
            case CruxBoltPrefsPacket: {
                if (packet instanceof CruxBoltPrefsCodec.BlobPart) {
                    CruxBoltPrefsCodec.BlobPart cmd = (CruxBoltPrefsCodec.BlobPart) packet;
                    synchronized (mustLock) {
                        Integer id = cmd.getBlobId();
                        if (id != null) {
                            CruxBoltPrefsReceiver cruxBoltPrefsReceiver = mustLock.cfgSetReceivers.get(id);
                            if (cruxBoltPrefsReceiver != null) {
                                cruxBoltPrefsReceiver.addPacket(cmd);
                            } else {
                                int sequence = cmd.getSequence();
                                if (sequence == 0) {
                                    cruxBoltPrefsReceiver = new CruxBoltPrefsReceiver(id);
                                    mustLock.cfgSetReceivers.put(id, cruxBoltPrefsReceiver);
                                    cruxBoltPrefsReceiver.addPacket(cmd);
                                } else {
                                    logger.e("processPacket", packetType, "new blob transfers must start with seq 0", sequence);
                                }
                            }
                        } else {
                            logger.e("processPacket", packetType, "missing blob ID");
                        }
                        // Ends processPacket while still inside the lock. The lock is released as
                        // the method returns.
                        return;
                    }
                } else if (packet instanceof CruxBoltPrefsCodec.BlobRsp) {
                    CruxBoltPrefsCodec.BlobRsp rsp = (CruxBoltPrefsCodec.BlobRsp) packet;
                    StdBlobResultCode result = rsp.getResult();
                    // The same three result codes are forwarded to prefs listeners, and others are
                    // dropped.
                    switch (result) {
                        case SUCCESS:
                        case DECODING_ERROR:
                        case OUT_OF_SEQUENCE:
                            notifyCruxBoltPrefsRsp(rsp.getRequestId(), result);
                            break;
                        default: // NOP
                            break;
                    }
                }
                break;
            }

            // Every route info part goes to the single shared receiver, whatever its request ID.
            case BSendRouteInfoReqPart: {
                BRouteInfoCodec.ReqPart cmd = (BRouteInfoCodec.ReqPart) packet;
                mRouteInfoReceiver.addPacket(cmd);
                break;
            }

            case BSendRouteInfoRsp: {
                BRouteInfoCodec.Rsp rsp = (BRouteInfoCodec.Rsp) packet;
                // Listeners get an int result code. The code treats 255 as a missing result, and
                // it sends 255 for decoding and sequence errors as well. Other StdBlobResultCode
                // values produce no callback.
                switch (rsp.getStdBlobResultCode()) {
                    case SUCCESS:
                        int resultCode = rsp.getBRouteInfoResult();
                        if (resultCode != 255) {
                            notifySetRouteInfoRsp(rsp.getRequestId(), resultCode);
                        } else {
                            logger.e("processPacket", packetType, "unexpected missing result");
                            notifySetRouteInfoRsp(rsp.getRequestId(), 255);
                        }
                        break;
                    case DECODING_ERROR:
                    case OUT_OF_SEQUENCE:
                        notifySetRouteInfoRsp(rsp.getRequestId(), 255);
                        break;
                    default: // NOP
                        break;
                }
                break;
            }

            // Plan ID parts go to the single shared mPlanIdReceiver, which caches and announces
            // the decoded ID.
            case BSendPlanIdReqPart: {
                BPlanIdCodec.ReqPart cmd = (BPlanIdCodec.ReqPart) packet;
                mPlanIdReceiver.addPacket(cmd);
                break;
            }

            case BSendPlanIdRsp: {
                BPlanIdCodec.Rsp rsp = (BPlanIdCodec.Rsp) packet;
                switch (rsp.getStdBlobResultCode()) {
                    case SUCCESS:
                        // A SUCCESS reply without a result is reported as FAILED, so listeners
                        // always receive a non-null select-plan result.
                        CruxPlanManager.CruxPlanManagerSelectPlanResult result = rsp.getResult();
                        if (result != null) {
                            notifySetPlanIdRsp(rsp.getRequestId(), result);
                        } else {
                            logger.e("processPacket", packetType, "unexpected missing result");
                            notifySetPlanIdRsp(rsp.getRequestId(),
                                    CruxPlanManager.CruxPlanManagerSelectPlanResult.FAILED);
                        }

                        break;
                    // A transfer error is also reported as FAILED. Listeners cannot tell it apart
                    // from a plan selection that failed on the device.
                    case DECODING_ERROR:
                    case OUT_OF_SEQUENCE:
                        notifySetPlanIdRsp(rsp.getRequestId(), CruxPlanManager.CruxPlanManagerSelectPlanResult.FAILED);
                        break;
                    default: // NOP
                        break;
                }
                break;
            }
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Like the other send* methods, returns only whether the write was queued. The device's answer
     * comes back later through processPacket.
     */
    @Override
    public boolean sendDisplayCfgReset() {
        logger.i("sendResetDisplayCfg");

        // The reset request encodes to a single byte rather than an array.
        byte data = BDisplayCfgResetPacket.encodeReq();
        BTLEQueueResult res = executeWriteCommand(data, Packet.Type.BDisplayCfgResetPacket);
        return res.success();
    }

    @Override
    public boolean sendGetAllBoltOwnedCfg_V2(int requestId) {
        logger.i("sendGetAllBoltOwnedCfg_V2", requestId);
        byte[] req = BGetAllBoltOwnedCfgPacketV2.encodeReq(requestId);
        BTLEQueueResult res = executeWriteCommand(req, Packet.Type.BGetAllBoltOwnedCfgPacketV2);
        return res.success();
    }

    /**
     * Passing null as the value encodes a get request rather than a set.
     */
    @Override
    public boolean sendGetBoltCfg_V1(@NonNull BBoltCfg type) {
        logger.i("sendGetBoltCfg_V1", type);
        byte[] data = BBoltCfgPacket.encodeReqRsp(type, null);
        // The get uses the type code as a positive command ID, and sendSetBoltCfg_V1 uses its
        // negative. A get and a set of the same type therefore carry different IDs.
        int id = type.getCode();
        BTLEQueueResult r = executeWriteCommand(data, Packet.Type.BBoltCfgPacketV1, id);
        return r.success();
    }

    /**
     * Null value and null update time encode a get request for this component type.
     */
    @Override
    public boolean sendGetCompCfg_V1(@NonNull BCompCfg type) {
        logger.i("sendGetCompCfg_V1", type);
        byte[] data = BCompCfgPacket.encodeReqRspV1(type, null, null);
        int id = type.getCode();
        BTLEQueueResult r = executeWriteCommand(data, Packet.Type.BCompCfgPacketV1, id);
        return r.success();
    }

    /**
     * Asks for the display config. The reply arrives as SendPacketReq parts that processPacket
     * hands to a DisplayCfgReceiver.
     */
    @Override
    public boolean sendGetDisplayCfg_V1(int requestId) {
        logger.i("sendGetDisplayCfg_V1", requestId);

        byte[] req = BDisplayCfgCodec.encodeGetCfgReq(requestId);
        BTLEQueueResult res = executeWriteCommand(req, Packet.Type.BDisplayCfgPacket);
        return res.success();
    }

    /**
     * The reply is a BPartitionInfoCfgPacket, which processPacket caches per partition.
     */
    @Override
    public boolean sendGetPartitionInfo(@NonNull BPartitionInfoCfg partition) {
        logger.i("sendGetPartitionInfo", partition);
        byte[] data = BPartitionInfoCfgPacket.encodeReq(partition);
        BTLEQueueResult r = executeWriteCommand(data, Packet.Type.BPartitionInfoCfgPacket);
        return r.success();
    }

    /**
     * The requestId is encoded into the request for matching against the reply.
     */
    @Override
    public boolean sendGetPlanId(int requestId) {
        logger.i("sendGetPlanId", requestId);

        byte[] data = BGetPlanIdReq.encodeReq(requestId);
        BTLEQueueResult r = executeWriteCommand(data, Packet.Type.BGetPlanIdReq);
        return r.success();
    }

    @Override
    public boolean sendGetRouteInfo(int requestId) {
        logger.i("sendGetRouteInfo", requestId);

        byte[] data = BGetRouteInfoReq.encodeReq(requestId);
        BTLEQueueResult r = executeWriteCommand(data, Packet.Type.BGetRouteInfoReq);
        return r.success();
    }

    /**
     * Null value means get. The log tag differs from the method name.
     */
    @Override
    public boolean sendGetSensorCfg_V1(@NonNull BSensorCfg sensorCfg, int sensorId) {
        logger.i("sendGetDeviceCfg", sensorCfg);
        byte[] data = BSensorCfgPacket.encodeReqRspV1(sensorCfg, sensorId, null);
        // Combines sensor and config type into one ID. For example, sensorId 3 with code 5 gives 3
        // * 1000 + 5 = 3005. This stays unique per pair only while codes are below 1000.
        int id = (sensorId * 1000) + sensorCfg.getCode();
        BTLEQueueResult r = executeWriteCommand(data, Packet.Type.BSensorCfgPacket, id);
        return r.success();
    }

    /**
     * Unlike the V1 get, this sends no command ID beyond the request itself.
     */
    @Override
    public boolean sendGetSensorCfg_V2(int requestId, int sensorId) {
        logger.i("sendGetSensorCfg_V2", requestId);
        byte[] req = BGetSensorCfgPacketV2.encodeReq(requestId, sensorId);
        BTLEQueueResult res = executeWriteCommand(req, Packet.Type.BGetSensorCfgPacketV2);
        return res.success();
    }

    /**
     * When the action is GET_ALL_STATUSES, also moves the sync state based on whether the write
     * was queued.
     */
    @Override
    public boolean sendMapAction(@NonNull BMapAction action, long tilePackId) {
        logger.i("sendMapAction", action, tilePackId);

        byte[] data = BMapActionCfgPacket.encodeReq(action, tilePackId);
        // Each call gets a new ID from the counter, so two identical map actions in a row are
        // still queued as distinct commands.
        BTLEQueueResult r = executeWriteCommand(data, Packet.Type.BMapActionCfgPacket, mMapActionRequestId.incrementAndGet());
        boolean success = r.success();

        // A failed write returns the state to NOT_SYNCED right away. A queued write sets
        // SYNC_IN_PROGRESS before the device confirms, and the device's GET_ALL_STATUSES response
        // sets the same value again.
        if (action == BMapAction.GET_ALL_STATUSES) {
            synchronized (mustLock) {
                mustLock.tilePackSyncState = success ? BMapTilePackSyncState.SYNC_IN_PROGRESS
                        : BMapTilePackSyncState.NOT_SYNCED;
                notifyMapSyncStateChanged(mustLock.tilePackSyncState);
            }
        }

        return success;
    }

    @Override
    public boolean sendSetBoltCfg_V1(@NonNull BBoltCfg type, @NonNull Object value) {
        logger.i("sendSetBoltCfg_V1", type, value);
        byte[] data = BBoltCfgPacket.encodeReqRsp(type, value);
        // Set IDs are the negative of the get IDs. For example, a type code of 4 gives 4 for the
        // get and -4 for the set.
        int id = type.getCode() * -1;
        BTLEQueueResult r = executeWriteCommand(data, Packet.Type.BBoltCfgPacketV1, id);
        return r.success();
    }

    /**
     * The optional update time is encoded along with the value. The ID is the negative type code,
     * as for bolt config sets.
     */
    @Override
    public boolean sendSetCompCfg_V1(@NonNull BCompCfg type, @NonNull Object value,
                                     @Nullable TimeInstant updateTime) {
        logger.i("sendSetCompCfg_V1", type, value, updateTime);
        byte[] data = BCompCfgPacket.encodeReqRspV1(type, value, updateTime);
        int id = type.getCode() * -1;
        BTLEQueueResult r = executeWriteCommand(data, Packet.Type.BCompCfgPacketV1, id);
        return r.success();
    }

    @Override
    public boolean sendSetCruxBoltPrefs(int requestId, @NonNull CruxBoltPrefs cruxBoltPrefs) {
        logger.i("sendSetCruxBoltPrefs", requestId);

        // The encoder splits the prefs into parts that each fit in one packet. A null result means
        // encoding failed, and nothing is written.
        Array<byte[]> parts = CruxBoltPrefsCodec.encodeCruxBoltPrefsParts(requestId, cruxBoltPrefs, getMaxPacketSize());

        if (parts == null) {
            logger.e("sendSetCruxBoltPrefs encodeCruxBoltPrefsParts FAILED");
            return false;
        }

        // byteCount is used only for the verbose log at the end.
        int byteCount = 0;
        boolean ok = true;
        // Every part is queued even when an earlier one failed. ok ends up false if any part
        // failed.
        for (int i = 0, partCount = parts.size(); i < partCount; ++i) {
            byte[] part = parts.get(i);
            assert part != null;
            byteCount += part.length;

            // Each part gets its own ID. For example, requestId 7, part 2 gives 702. IDs stay
            // distinct per part while a message has fewer than 100 parts.
            int id = requestId * 100 + i;
            BTLEQueueResult res = executeWriteCommand(part, Packet.Type.CruxBoltPrefsPacket, id);
            ok &= res.success();
        }

        // Logs the total encoded size and the number of parts written.
        logger.v("sendSetCruxBoltPrefs", byteCount, "bytes over", parts.size(), "packets");
        return ok;
    }

    @Override
    public boolean sendSetDisplayCfg_V1(int requestId, @NonNull byte[] displayCfg) {
        logger.i("sendSetDisplayCfg_V1", requestId);

        // Splits the display config bytes into parts sized by getMaxPacketSize, using the
        // requestId. The device answers with a SendPacketRsp, which processPacket forwards to
        // notifySetDisplayCfgRsp.
        Array<byte[]> parts = BDisplayCfgCodec.encodeSendCfgReqPackets(requestId, displayCfg, getMaxPacketSize());

        boolean ok = true;
        for (int i = 0, size = parts.size(); i < size; ++i) {
            byte[] part = parts.get(i);
            assert part != null;

            // Same part-ID scheme as prefs: requestId * 100 plus the part index.
            int id = requestId * 100 + i;
            BTLEQueueResult res = executeWriteCommand(part, Packet.Type.BDisplayCfgPacket, id);
            ok &= res.success();
        }

        return ok;
    }

    /**
     * A null planId is passed through to the encoder as it is. The device's answer arrives as a
     * BSendPlanIdRsp.
     */
    @Override
    public boolean sendSetPlanId(int requestId, @Nullable CruxPlanId planId) {
        logger.i("sendSetPlanId", requestId, planId);

        // Split into parts that fit one packet. The loop then queues them in order.
        Array<byte[]> parts = BPlanIdCodec.encodeReqParts(requestId, planId, getMaxPacketSize());

        boolean ok = true;
        for (int i = 0, size = parts.size(); i < size; ++i) {
            byte[] part = parts.get(i);
            assert part != null;

            // Part IDs follow requestId * 100 + index. For example, requestId 12, part 0 gives
            // 1200.
            int id = requestId * 100 + i;
            BTLEQueueResult res = executeWriteCommand(part, Packet.Type.BSendPlanIdReqPart, id);
            ok &= res.success();
        }

        return ok;
    }

    /**
     * The route info bytes are sent as given. The answer comes back as a BSendRouteInfoRsp
     * carrying an int result code.
     */
    @Override
    public boolean sendSetRouteInfo(int requestId, @NonNull byte[] routeInfo) {
        logger.i("sendSetRouteInfo", requestId, routeInfo);

        Array<byte[]> parts = BRouteInfoCodec.encodeReqParts(requestId, routeInfo, getMaxPacketSize());

        boolean ok = true;
        for (int i = 0, size = parts.size(); i < size; ++i) {
            byte[] part = parts.get(i);
            assert part != null;

            // Same per-part ID scheme as the other multi-part sends.
            int id = requestId * 100 + i;
            BTLEQueueResult res = executeWriteCommand(part, Packet.Type.BSendRouteInfoReqPart, id);
            ok &= res.success();
        }

        return ok;
    }

    @Override
    public boolean sendSetSensorCfg_V1(int sensorId, @NonNull BSensorCfg sensorCfg,
                                       @NonNull Object value) {
        logger.i("sendSetDeviceCfg", sensorCfg, value);
        byte[] data = BSensorCfgPacket.encodeReqRspV1(sensorCfg, sensorId, value);
        // The negative of the get ID. For example, sensorId 3 with code 5 gives -3005, while the
        // matching get used 3005.
        int id = ((sensorId * 1000) + sensorCfg.getCode()) * -1;
        BTLEQueueResult r = executeWriteCommand(data, Packet.Type.BSensorCfgPacket, id);
        return r.success();
    }

    /**
     * upgradeAction is a raw int. CruxBoltUpgradeAction.toString turns it into readable text for
     * the log only.
     */
    @Override
    public boolean sendUpgradeAction(int upgradeAction) {
        logger.i("sendUpgradeAction", CruxBoltUpgradeAction.toString(upgradeAction));

        byte[] data = BUpgradeActionPacket.encodeReq(upgradeAction);
        BTLEQueueResult res = executeWriteCommand(data, Packet.Type.BUpgradeActionPacket);
        return res.success();
    }

    //- INTERFACE : ControlPointHelper -----------------------------------------------------------------------------

    @Override
    protected void clearListeners() {
        // Runnables already posted read the set when they run, so after this they call nobody.
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        // The BoltCfg capability is registered only when Features.isEnabled(16) is true.
        // Otherwise, the connection goes ahead without it and only an error is logged.
        if (Features.isEnabled(16)) {
            registerCapability(Capability.CapabilityType.BoltCfg);
        } else {
            logger.e("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();

        // Only the sync state is reset. Cached config values, tile pack statuses, partition infos
        // and the plan ID stay until new packets replace them.
        synchronized (mustLock) {
            mustLock.tilePackSyncState = BMapTilePackSyncState.NOT_SYNCED;
            notifyMapSyncStateChanged(mustLock.tilePackSyncState);
        }
    }

    //- INTERNALS -----------------------------------------------------------------------------------------------------

    private void notifyBoltCfg(@NonNull BBoltCfg type, @NonNull Object value) {
        logger.v("notifyBoltCfg", type, value);
        // Skips posting when no listeners are registered. Each notify method below follows the
        // same pattern: log, check for listeners, then post.
        if (mListeners.isEmpty()) return;

        // The listener calls are deferred to mCallbackHandler instead of running inline in
        // processPacket. mListeners is read when the Runnable runs, so a listener added in between
        // also gets the call.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onBoltCfg_V1(type, value);
                }
            }
        });
    }

    private void notifyCompCfg(@NonNull BCompCfg type, @NonNull Object value,
                               @Nullable TimeInstant updateTime) {
        logger.v("notifyCompCfg", type, value);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCompCfg_V1(type, value, updateTime);
                }
            }
        });
    }

    private void notifyCruxBoltPrefs(int requestId, @NonNull CruxBoltPrefs cruxBoltPrefs) {
        logger.v("notifyCruxBoltPrefs", requestId);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCruxBoltPrefs_V2(requestId, cruxBoltPrefs);
                }
            }
        });
    }

    private void notifyCruxBoltPrefsRsp(int requestId, @NonNull StdBlobResultCode result) {
        logger.v("notifyCruxBoltPrefsRsp", requestId, result);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCruxBoltPrefsRsp_V2(requestId, result);
                }
            }
        });
    }

    /**
     * data is the reassembled blob, passed to listeners as it is.
     */
    private void notifyDisplayCfg(int requestId, @NonNull byte[] data) {
        logger.v("notifyDisplayCfg", requestId, data.length);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCruxDisplayCfg_V1(requestId, data);
                }
            }
        });
    }

    private void notifyDisplayCfgReset(@NonNull StdBlobResultCode result) {
        logger.v("notifyDisplayCfgReset", result);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onDisplayCfgResetRsp(result);
                }
            }
        });
    }

    private void notifyMapActionRsp(@NonNull BMapAction action, long tilePackId,
                                    @NonNull Object result) {
        logger.v("notifyMapActionRsp", action, tilePackId, result);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onMapActionRsp(action, tilePackId, result);
                }
            }
        });
    }

    /**
     * Called while mustLock is held. It only posts the callback, so listeners run after the
     * caller's state change is in place.
     */
    private void notifyMapSyncStateChanged(@NonNull BMapTilePackSyncState state) {
        logger.v("notifyMapSyncStateChanged", state);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onMapTileSyncStateChanged(state);
                }
            }
        });
    }

    private void notifyMapTilePackStatusRsp(@Nullable BMapTilePackStatus prevStatus,
                                            @NonNull BMapTilePackStatus newStatus) {
        logger.v("notifyMapTilePackStatusRsp", newStatus);
        // prevStatus may be null when this is the first status seen for the tile pack.
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onMapTilePackStatus(prevStatus, newStatus);
                }
            }
        });
    }

    private void notifyPartitionInfoRsp(@NonNull BPartitionInfoCfg partition, long freeSpaceBytes,
                                        long totalSpaceBytes) {
        logger.v("notifyPartitionInfoRsp", partition, freeSpaceBytes, totalSpaceBytes);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPartitionInfoRsp(partition, freeSpaceBytes, totalSpaceBytes);
                }
            }
        });
    }

    private void notifyPlanId(int requestId, @Nullable CruxPlanId planId) {
        // planId may be null, which means the device reported no plan.
        logger.v("notifyPlanId", requestId, planId);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlanId(requestId, planId);
                }
            }
        });
    }

    private void notifyRouteInfo(int requestId, @NonNull byte[] data) {
        logger.v("notifyRouteInfo", requestId, data.length);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onRouteInfo(requestId, data);
                }
            }
        });
    }

    private void notifySensorCfg(int sensorId, @NonNull BSensorCfg type, @NonNull Object value) {
        logger.v("notifySensorCfg", type, value);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    // The listener takes the config type first and the sensor ID second, an order
                    // that differs from this method's parameters.
                    listener.onSensorCfg_V1(type, sensorId, value);
                }
            }
        });
    }

    private void notifySetDisplayCfgRsp(int requestId, @NonNull StdBlobResultCode result) {
        logger.v("notifySetDisplayCfgRsp", requestId, result);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSetDisplayCfgRsp_V1(requestId, result);
                }
            }
        });
    }

    private void notifySetPlanIdRsp(int requestId,
                                    @NonNull CruxPlanManager.CruxPlanManagerSelectPlanResult result) {
        logger.v("notifySetPlanIdRsp", requestId, result);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSetPlanIdRsp(requestId, result);
                }
            }
        });
    }

    private void notifySetRouteInfoRsp(int requestId, int resultCode) {
        // resultCode is 255 when the reply carried no result or the transfer failed.
        logger.v("notifySetRouteInfoRsp", requestId, resultCode);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSetRouteInfoRsp(requestId, resultCode);
                }
            }
        });
    }

    private void notifyUpgradeActionRsp(int upgradeAction, boolean success) {
        // upgradeAction is the raw int from BUpgradeActionPacket.Rsp, passed on unchanged along
        // with its success flag.
        logger.v("notifyUpgradeActionRsp", upgradeAction, success);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onUpgradeActionRsp(upgradeAction, success);
                }
            }
        });
    }
}
