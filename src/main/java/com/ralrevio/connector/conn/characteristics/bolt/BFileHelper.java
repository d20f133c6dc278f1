/*
 * Manages file listings and file transfers with a connected device over one BLE characteristic,
 * turning caller requests into encoded write commands and incoming packets back into listener
 * callbacks. Queries and folder transfers first send a file-info request keyed by a one-byte
 * request id, and the decoded listing is either handed to listeners or expanded into per-file push
 * or pull transfers. File transfers wait in one queue, and at most one push, one pull and one
 * delete run at a time. A start request is sent, and its response sets up a streaming encoder for
 * pushes or an appending file writer for pulls. A stop response or a failure ends the transfer and
 * starts the next queued one. The queue, the maps, the id counter and the running-transfer slots
 * live in one lock object, and every access to them is synchronized on it.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import android.util.Pair;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltFile;
import com.ralrevio.connector.capabilities.bolt.BoltFileQuery;
import com.ralrevio.connector.capabilities.bolt.BoltFileTransfer;
import com.ralrevio.connector.capabilities.bolt.BoltFolderTransfer;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;
import com.ralrevio.connector.packets.bolt.file.BFileDataCodec;
import com.ralrevio.connector.packets.bolt.file.BFileEncoder;
import com.ralrevio.connector.packets.bolt.file.BFileGetInfosCodec;
import com.ralrevio.connector.packets.bolt.file.BFileInfosCodec;
import com.ralrevio.connector.packets.bolt.file.BFilePacket;
import com.ralrevio.connector.packets.bolt.file.BFileStartTransferCodec;
import com.ralrevio.connector.packets.bolt.file.BFileStopTransferPacket;
import com.ralrevio.connector.util.Features;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implementation of {@link Capability.CapabilityType#BoltFile}
 */
public class BFileHelper extends ControlPointHelper implements BoltFile {

    @NonNull
    private static final String TAG = "BFileHelper";

    /**
     * Listener callbacks iterate this copy-on-write set, so a listener may add or remove listeners
     * from inside a callback without disturbing the loop that is delivering it; adding the same
     * listener twice keeps a single entry.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    public BFileHelper(@NonNull Observer observer) {
        // Binds this helper to the BOLT_FILE characteristic, so the control-point base class
        // routes that characteristic's packets to processPacket and sends writes through it.
        super(observer, BTLECharacteristic.Type.BOLT_FILE);
    }

    //=========================
    // BoltFile implementation
    //=========================

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void cancelAllFileTransfers() {
        // Asks the device to stop every running and queued transfer, then reports each one to
        // listeners as CANCELLED. Unlike a disconnect, the link is still up, so the stop requests
        // are worth sending.
        endAllFileTransfers("cancelAllFileTransfers", true, BoltFileTransferResult.CANCELLED);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Dispatches by packet type. Get-infos and start responses are single packets handled
        // directly, while file-info parts and file data go into blob receivers that reassemble
        // multi-packet blobs before calling back.
        Packet.Type pt = packet.getType();
        switch (pt) {
            case BFileGetInfosRsp:
                onGetFileInfosRsp((BFileGetInfosCodec.BFileGetInfosRsp) packet);
                break;
            case BFileInfosPart:
                // File-info parts are handed to the receiver; the decoded listing reaches
                // onFileInfos only once the receiver reports a whole blob.
                mFileInfosReceiver.addPacket((BFileInfosCodec.BFileInfosPart) packet);
                break;
            case BFileStartTransferRsp:
                onStartTransferRsp((BFileStartTransferCodec.Rsp) packet);
                break;
            // Stop responses arrive under the same packet type that sendStopFileTransfer uses for
            // its request, so the packet is cast to the response form here.
            case BFileStopTransfer:
                onStopTransferRsp((BFileStopTransferPacket.Rsp) packet);
                break;
            case BFileDataPacket:
                // Incoming file data for a pull; mFileDataReceiver appends each reassembled blob
                // to the local file of the running transfer with the same request id.
                mFileDataReceiver.addPacket((BFileDataCodec.BFileDataPacket) packet);
                break;
            default:
                break;
        }
    }

    @Override
    public void registerFileTransfer(@NonNull String clientId, @NonNull BoltFileTransfer fileTransfer) {
        // A standalone transfer has no folder helper and starts at once if no transfer of its kind
        // is already running.
        registerFileTransfer(clientId, fileTransfer, null, true);
    }

    @Override
    public boolean registerFolderTransfer(@NonNull String clientId, @NonNull final BoltFolderTransfer folderTransfer) {
        // The return value only reports whether setup could begin. Push and two-way transfers
        // return true before their local query finishes, and later failures show up through
        // listener callbacks, not through this result.
        Log.i(TAG, "registerFolderTransfer", folderTransfer);

        boolean ok = true;
        // One request id for the whole folder transfer; it keys the get-infos request and the
        // folderTransfers map, while each file transfer later gets its own id.
        final int requestId = nextRequestId();
        final FolderTransferHelper folderTransferHelper = new FolderTransferHelper(clientId, requestId, folderTransfer);
        final BoltFileTransfer.BoltFileTransferType ftt = folderTransfer.getTransferType();
        switch (ftt) {
            case PUSH_DELTA:
            case PUSH: {
                final BoltFileQuery localQuery = folderTransfer.getSrcQuery();
                // Query for local file infos to push to remote
                Log.i(TAG, ">> BoltFileQuery queryAsync in registerFolderTransfer");
                // The local listing comes back asynchronously, so every push is registered inside
                // this callback rather than before the method returns.
                localQuery.queryAsync(new BoltFileQuery.QueryCallback() {
                    @Override
                    public void onComplete(@NonNull List<BoltFileInfo> localFileInfos) {
                        Log.i(TAG, "<< BoltFileQuery onComplete in registerFolderTransfer", localFileInfos.size());
                        String remoteBaseFolderPath = folderTransfer.getDstFolder().getPath() + "/";
                        // Appending "/" and collapsing doubled slashes gives each base path
                        // exactly one trailing slash; for example "/remote/" becomes "/remote//"
                        // and then "/remote/".
                        remoteBaseFolderPath = remoteBaseFolderPath.replaceAll("//", "/");
                        assert remoteBaseFolderPath != null;
                        String localBaseFolderPath = localQuery.getBaseFolderPath() + "/";
                        localBaseFolderPath = localBaseFolderPath.replaceAll("//", "/");
                        assert localBaseFolderPath != null;
                        for (BoltFileInfo fileInfo : localFileInfos) {
                            String localFilePath = fileInfo.getPath().replaceAll("//", "/");
                            assert localFilePath != null;
                            File localFile = new File(localFilePath);
                            // Maps a local path onto the remote tree by swapping the base folder
                            // prefix. With local base "/sdcard/logs/" and remote base "/remote/",
                            // the file "/sdcard/logs/a/b.bin" becomes "/remote/a/b.bin".
                            String remoteFilePath = localFilePath.replace(localBaseFolderPath, remoteBaseFolderPath);
                            assert remoteFilePath != null;
                            File remoteFile = new File(remoteFilePath);
                            BoltFileTransfer fileTransfer;
                            if (ftt == BoltFileTransfer.BoltFileTransferType.PUSH_DELTA) {
                                fileTransfer = BoltFileTransfer.pushDelta(localFile, remoteFile);
                            } else {
                                fileTransfer = BoltFileTransfer.push(localFile, remoteFile);
                            }
                            // Passing false queues without starting, so the folder's
                            // totalFileTransfers reaches its final count before any file can end
                            // and be counted as complete.
                            registerFileTransfer(clientId, fileTransfer, folderTransferHelper, false);
                        }
                        // With nothing local to push, the folder is reported complete at once,
                        // since no file transfer will ever end and trigger completion.
                        if (localFileInfos.isEmpty()) {
                            notifyFolderTransferComplete(clientId, folderTransfer);
                        }
                        // One start check after the whole batch is queued begins the first push.
                        checkStartNextTransfer("registerFolderTransfer");
                    }
                });
                break;
            }
            case PULL_DELTA:
            case PULL: {
                // First query for remote file infos to pull from device
                final BoltFileQuery remoteQuery = folderTransfer.getSrcQuery();
                // A pull needs the remote listing first. The folder helper is stored only if every
                // request part was queued, so a failed send leaves nothing behind and the caller
                // sees false.
                ok = sendGetFileInfos(requestId, remoteQuery);
                if (ok) {
                    synchronized (mustLock) {
                        Log.i(TAG, "registerFolderTransfer creating", folderTransferHelper);
                        mustLock.folderTransfers.put(requestId, folderTransferHelper);
                    }
                } else {
                    Log.e(TAG, "registerFolderTransfer sendGetFileInfos FAILED");
                }
                break;
            }
            case TWO_WAY_MD5: {
                // First query for local file infos, then for remote file infos
                final BoltFileQuery localQuery = folderTransfer.getSrcQuery();
                Log.i(TAG, ">> BoltFileQuery queryAsync in registerFolderTransfer");
                // Two-way sync first lists local files, then asks the device for the mirrored
                // remote folder. onFileInfos compares both lists once the remote listing arrives.
                localQuery.queryAsync(new BoltFileQuery.QueryCallback() {
                    @Override
                    public void onComplete(@NonNull List<BoltFileInfo> localFileInfos) {
                        Log.i(TAG, "<< BoltFileQuery onComplete in registerFolderTransfer", localFileInfos.size());
                        // Kept on the helper because the remote listing arrives later, in
                        // onFileInfos, where both sides are compared by relative path and MD5.
                        folderTransferHelper.localFileInfos = localFileInfos;
                        // The remote query repeats the local query's settings but is rooted at the
                        // destination folder, so both listings cover the same relative tree.
                        BoltFileQuery remoteQuery = localQuery.copy(folderTransfer.getDstFolder().getPath()); // mirror
                        boolean ok = sendGetFileInfos(requestId, remoteQuery);
                        if (ok) {
                            synchronized (mustLock) {
                                mustLock.folderTransfers.put(requestId, folderTransferHelper);
                            }
                        } else {
                            Log.e(TAG, "registerFolderTransfer sendGetFileInfos FAILED");
                            // The caller already got true from the outer method, so a send failure
                            // here can only be reported by marking the folder transfer complete.
                            notifyFolderTransferComplete(clientId, folderTransfer);
                        }
                    }
                });
                break;
            }
            case DELETE:
                // Folder deletes are rejected right away and the caller receives false.
                Log.e(TAG, "registerFolderTransfer", ftt, "not supported");
                ok = false;
                break;
            default:
                break;
        }
        return ok;
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        // Removing a listener that is not registered changes nothing.
        mListeners.remove(listener);
    }

    @Override
    public boolean sendGetFileInfos(@NonNull String clientId, @NonNull BoltFileQuery query) {
        // Public form of a listing request. The query helper is stored under the new id only after
        // all parts are queued, so the response can be matched back to the client that asked.
        int requestId = nextRequestId();
        boolean ok = sendGetFileInfos(requestId, query);
        synchronized (mustLock) {
            if (ok) {
                mustLock.queries.put(requestId, new BoltFileQueryHelper(clientId, query));
            } else {
                // On failure, any entry left under the same id by an earlier request is dropped;
                // ids repeat after 256 requests, so a stale entry could otherwise take this id's
                // response.
                mustLock.queries.remove(requestId);
            }
        }
        return ok;
    }

    /**
     * Sends a request to stop the transfer identified by requestId.
     *
     * @param requestId which identifies the transfer to stop
     * @return true if the stop request was queued successfully
     */
    public boolean sendStopFileTransfer(int requestId) {
        // The return value only says whether the stop request was queued. The transfer itself ends
        // when the device's stop response reaches onStopTransferRsp.
        Log.i(TAG, "sendStopFileTransfer", requestId);
        byte[] data = BFileStopTransferPacket.encodeReq(requestId);
        BTLEQueueResult r = executeWriteCommand(data, Packet.Type.BFileStopTransfer, requestId);
        return r.success();
    }

    //==========================
    // ControlPointHelper
    //==========================

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        // Base-class connection handling runs first; the BoltFile capability is then registered
        // only when the feature check below passes.
        super.onDeviceConnected();

        if (Features.isEnabled(16)) { // DEVICE_ELEMNT
            registerCapability(Capability.CapabilityType.BoltFile);
        } else {
            Log.e(TAG, "onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @Override
    protected void onDeviceNotConnected() {
        Log.w(TAG, "onDeviceNotConnected");
        // Without a link no stop request could reach the device, so transfers are only reported as
        // COMMS_FAIL and cleared.
        endAllFileTransfers("onDeviceNotConnected", false, BoltFileTransferResult.COMMS_FAIL);
    }

    //========================
    // Transfer File Sync/Async
    //========================

    /**
     * Starts the next queued push, pull and delete transfer wherever none of that kind is running
     */
    private void checkStartNextTransfer(@NonNull String TAG) {
        // For each of the push, pull and delete slots that is empty, scans the queue in insertion
        // order for the first transfer of that kind and sends its start request. For example, with
        // queue [pull A, push B, pull C] and nothing running, B starts as the push and A as the
        // pull, and C waits. Any failed start ends every transfer with COMMS_FAIL.
        TAG += " checkStartNextTransfer";
        synchronized (mustLock) {
            boolean ok;

            FileTransferHelper fileTransferInfo;

            // A push is already running, so this slot keeps the transfer it has; only one push
            // runs at a time.
            if (mustLock.currentPushFileTransfer == null) {
                Iterator<FileTransferHelper> it = mustLock.fileTransfers.iterator();
                while (it.hasNext()) {
                    fileTransferInfo = it.next();
                    assert fileTransferInfo != null;

                    BoltFileTransfer.BoltFileTransferType fileTransfer = fileTransferInfo.fileTransfer.getType();

                    if (fileTransfer == BoltFileTransfer.BoltFileTransferType.PUSH ||
                        fileTransfer == BoltFileTransfer.BoltFileTransferType.PUSH_DELTA) {
                        mustLock.currentPushFileTransfer = fileTransferInfo;
                        // The slot is set before the send so that a start response can find this
                        // transfer through getCurrentTransfer.
                        ok = sendStartTransfer(TAG, mustLock.currentPushFileTransfer);
                        Log.ve(BFileHelper.TAG, ok, TAG, "sendStartTransfer", mustLock.currentPushFileTransfer, ToString.ok(ok));
                        if (ok) {
                            // Only after its start request is queued does the transfer leave the
                            // waiting queue; it is now held only in the current slot.
                            it.remove();
                        } else {
                            // The return is needed because endAllFileTransfers clears the queue
                            // this iterator is walking.
                            endAllFileTransfers(TAG, false, BoltFileTransferResult.COMMS_FAIL);
                            return; // STOP
                        }
                        // Stops after the first match, so only one push is started per call.
                        break;
                    }
                }
            }

            // Same scan for pull and pull-delta transfers, independent of whether a push was just
            // started.
            if (mustLock.currentPullFileTransfer == null) {
                Iterator<FileTransferHelper> it = mustLock.fileTransfers.iterator();
                while (it.hasNext()) {
                    fileTransferInfo = it.next();
                    assert fileTransferInfo != null;

                    BoltFileTransfer.BoltFileTransferType fileTransfer = fileTransferInfo.fileTransfer.getType();
                    if (fileTransfer == BoltFileTransfer.BoltFileTransferType.PULL ||
                        fileTransfer == BoltFileTransfer.BoltFileTransferType.PULL_DELTA) {
                        mustLock.currentPullFileTransfer = fileTransferInfo;
                        ok = sendStartTransfer(TAG, mustLock.currentPullFileTransfer);
                        Log.ve(BFileHelper.TAG, ok, TAG, "sendStartTransfer", mustLock.currentPullFileTransfer, ToString.ok(ok));
                        if (ok) {
                            it.remove();
                        } else {
                            endAllFileTransfers(TAG, false, BoltFileTransferResult.COMMS_FAIL);
                            return; // STOP
                        }
                        break;
                    }
                }
            }

            // Delete transfers get their own slot, so a delete can run next to a push and a pull.
            if (mustLock.currentDeleteFileTransfer == null) {
                Iterator<FileTransferHelper> it = mustLock.fileTransfers.iterator();
                while (it.hasNext()) {
                    fileTransferInfo = it.next();
                    assert fileTransferInfo != null;

                    BoltFileTransfer.BoltFileTransferType fileTransfer = fileTransferInfo.fileTransfer.getType();
                    if (fileTransfer == BoltFileTransfer.BoltFileTransferType.DELETE) {
                        mustLock.currentDeleteFileTransfer = fileTransferInfo;
                        ok = sendStartTransfer(TAG, mustLock.currentDeleteFileTransfer);
                        Log.ve(BFileHelper.TAG, ok, TAG, "sendStartTransfer", mustLock.currentDeleteFileTransfer, ToString.ok(ok));
                        if (ok) {
                            it.remove();
                        } else {
                            endAllFileTransfers(TAG, false, BoltFileTransferResult.COMMS_FAIL);
                            return; // STOP
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * @param sendStop if true the device will be asked to stop each transfer
     */
    private void endAllFileTransfers(@NonNull String TAG, boolean sendStop, @NonNull BoltFileTransferResult result) {
        // Gathers the running and queued transfers under the lock, resets all slots and the queue,
        // then sends stops and notifies outside the lock. Every transfer is reported with the same
        // result.
        TAG += " endAllFileTransfers";
        Log.d(BFileHelper.TAG, TAG, result);

        // Drops file-data packets still waiting in the device's command queue, so no more push
        // data goes out for transfers that are being ended.
        int removed = getCpObserver().getBtleDevice().clearCmdsWithPacketType(Packet.Type.BFileDataPacket);
        Log.d(BFileHelper.TAG, TAG, removed, "packets removed");

        Array<FileTransferHelper> transfers = new Array<>();

        synchronized (mustLock) {
            if (mustLock.currentPushFileTransfer != null) {
                Log.v(BFileHelper.TAG, TAG, "cancel push");
                transfers.add(mustLock.currentPushFileTransfer);
            }

            if (mustLock.currentPullFileTransfer != null) {
                Log.v(BFileHelper.TAG, TAG, "cancel pull");
                transfers.add(mustLock.currentPullFileTransfer);
            }

            if (mustLock.currentDeleteFileTransfer != null) {
                Log.v(BFileHelper.TAG, TAG, "cancel delete");
                transfers.add(mustLock.currentDeleteFileTransfer);
            }

            Log.v(BFileHelper.TAG, TAG, "cancel", mustLock.fileTransfers.size(), "queued");
            // Queued transfers are reported too, even though they never started, so every
            // registered transfer gets exactly one completion callback from here.
            transfers.addAll(mustLock.fileTransfers);

            // The push encoder is stopped along with its slot so it does not keep producing data
            // packets for a transfer that has ended.
            mustLock.currentPushFileTransfer = null;
            if (mustLock.currentPushFileEncoder != null) {
                mustLock.currentPushFileEncoder.stop();
                mustLock.currentPushFileEncoder = null;
            }
            mustLock.currentPullFileTransfer = null;
            mustLock.currentDeleteFileTransfer = null;
            mustLock.fileTransfers.clear();
        }

        // Listener callbacks run after the lock is released. A listener that registers a new
        // transfer from a callback therefore finds an empty queue rather than blocking.
        for (FileTransferHelper transfer : transfers) {
            if (sendStop) sendStopFileTransfer(transfer.requestId);
            notifyFileTransferComplete(transfer, result);
        }
    }

    /**
     * Ends one transfer, either running or unknown. It sends a stop if asked, frees the transfer's
     * slot, reports the result, updates the folder's progress, and then starts whatever is queued
     * next.
     */
    private void endTransfer(@NonNull String TAG, int requestId, boolean sendStop, @NonNull BoltFileTransferResult result) {
        TAG += " endTransfer";
        Log.i(BFileHelper.TAG, TAG, requestId, result, "sendStop=" + sendStop);

        // The stop request goes out even if no running transfer matches requestId, so the device
        // is asked to drop a transfer this side no longer tracks.
        if (sendStop) sendStopFileTransfer(requestId);

        // Removing from the slot here also stops a push encoder, so the next transfer of that kind
        // can start below.
        FileTransferHelper fileTransferInfo = getCurrentTransfer(requestId, true);
        if (fileTransferInfo != null) {
            notifyFileTransferComplete(fileTransferInfo, result);

            FolderTransferHelper folderTransferInfo = fileTransferInfo.folderTransferInfo;
            if (folderTransferInfo != null) {
                // Every ended file counts toward the folder, whatever its result, so failed and
                // cancelled files still move the folder toward completion.
                folderTransferInfo.completeFileTransfers++;
                if (folderTransferInfo.totalFileTransfers > 0) {
                    // Integer percent of files finished. For example, 3 of 8 complete gives 300 /
                    // 8 = 37.
                    int percentComplete = 100 * folderTransferInfo.completeFileTransfers / folderTransferInfo.totalFileTransfers;
                    notifyFolderTransferProgress(folderTransferInfo.clientId, folderTransferInfo.folderTransfer, percentComplete);
                    // Completion fires only on the call where the counts become equal. Because all
                    // files are registered before any start, this cannot happen early.
                    if (folderTransferInfo.completeFileTransfers == folderTransferInfo.totalFileTransfers) {
                        notifyFolderTransferComplete(folderTransferInfo.clientId, folderTransferInfo.folderTransfer);
                    }
                } else {
                    Log.e(BFileHelper.TAG, TAG, "invalid totalFileTransfers 0");
                }
            }
        } else {
            Log.e(BFileHelper.TAG, TAG, "transferInfo not found");
        }

        // Runs even when the transfer was not found, so a freed slot is never left idle while work
        // is queued.
        checkStartNextTransfer(TAG);
    }

    @Nullable
    private FileTransferHelper getCurrentTransfer(int requestId, boolean remove) {
        synchronized (mustLock) {
            FileTransferHelper tmp;
            if (mustLock.currentPushFileTransfer != null && mustLock.currentPushFileTransfer.requestId == requestId) {
                tmp = mustLock.currentPushFileTransfer;
                if (remove) {
                    mustLock.currentPushFileTransfer = null;
                    if (mustLock.currentPushFileEncoder != null) {
                        mustLock.currentPushFileEncoder.stop();
                        mustLock.currentPushFileEncoder = null;
                    }
                }
                return tmp;
            }

            if (mustLock.currentPullFileTransfer != null && mustLock.currentPullFileTransfer.requestId == requestId) {
                tmp = mustLock.currentPullFileTransfer;
                if (remove) {
                    mustLock.currentPullFileTransfer = null;
                }
                return tmp;
            }

            if (mustLock.currentDeleteFileTransfer != null && mustLock.currentDeleteFileTransfer.requestId == requestId) {
                tmp = mustLock.currentDeleteFileTransfer;
                if (remove) {
                    mustLock.currentDeleteFileTransfer = null;
                }
                return tmp;
            }

            return null;
        }
    }

    //==========================
    // Notifications
    //==========================

    private int nextRequestId() {
        synchronized (mustLock) {
            // Hands out ids 0 to 255 in turn: a counter value of 255 returns 255, and 256 masks to
            // 0. The mask also keeps the result in that range after the int counter overflows.
            return mustLock.requestId++ & 0xFF;
        }
    }

    /**
     * A null list tells listeners the query failed; an empty list means it succeeded with no
     * matches.
     */
    private void notifyFileInfos(@NonNull BoltFileQueryHelper query, @Nullable Collection<BoltFileInfo> fileInfos) {
        Log.v(TAG, "notifyFileInfos", query, (fileInfos != null) ? fileInfos.size() : "FAIL");
        for (Listener listener : mListeners) {
            listener.onFileInfos(query.clientId, query.query, fileInfos);
        }
    }

    /**
     * Standalone transfers pass a null folder transfer to listeners.
     */
    private void notifyFileTransferComplete(@NonNull FileTransferHelper fileTransferInfo, @NonNull BoltFileTransferResult result) {
        BoltFolderTransfer folderTransfer = fileTransferInfo.getFolderTransfer();
        BoltFileTransfer fileTransfer = fileTransferInfo.fileTransfer;
        notifyFileTransferComplete(fileTransferInfo.clientId, folderTransfer, fileTransfer, result);
    }

    /**
     * Used directly for files that never got a FileTransferHelper, such as rejected or skipped
     * files in a folder.
     */
    private void notifyFileTransferComplete(@NonNull String clientId, @Nullable BoltFolderTransfer folderTransfer,
                                            @NonNull BoltFileTransfer fileTransfer, @NonNull BoltFileTransferResult result) {
        Log.v(TAG, "notifyFileTransferComplete", fileTransfer, result);
        for (Listener listener : mListeners) {
            listener.onFileTransferComplete(clientId, fileTransfer, folderTransfer, result);
        }
    }

    /**
     * Callers pass percentages computed from byte counts or from the encoder's progress.
     */
    private void notifyFileTransferProgress(@NonNull FileTransferHelper fileTransferInfo, int percentComplete) {
        Log.v(TAG, "notifyFileTransferProgress", percentComplete);
        BoltFolderTransfer folderTransfer = fileTransferInfo.getFolderTransfer();
        String clientId = fileTransferInfo.clientId;
        BoltFileTransfer fileTransfer = fileTransferInfo.fileTransfer;
        for (Listener listener : mListeners) {
            listener.onFileTransferProgress(clientId, fileTransfer, folderTransfer, percentComplete);
        }
    }

    /**
     * Called on success, on failure and when there is nothing to do; listeners cannot tell these
     * apart from this callback alone.
     */
    private void notifyFolderTransferComplete(@NonNull final String clientId, @NonNull BoltFolderTransfer transfer) {
        Log.v(TAG, "notifyFolderTransferComplete", transfer);
        for (Listener listener : mListeners) {
            listener.onFolderTransferComplete(clientId, transfer);
        }
    }

    private void notifyFolderTransferProgress(@NonNull final String clientId, @NonNull BoltFolderTransfer folderTransfer, int percentComplete) {
        Log.v(TAG, "notifyFolderTransferProgress", percentComplete);
        for (Listener listener : mListeners) {
            listener.onFolderTransferProgress(clientId, folderTransfer, percentComplete);
        }
    }

    //=========================
    // File Infos Blob Receiver
    //=========================

    @NonNull
    protected final StdBlobReceiver mFileInfosReceiver = new StdBlobReceiver(BFilePacket.OpCode.FILE_INFOS.getCode(), BFilePacket.OpCode.FILE_INFOS_LAST.getCode(), null) {

        @NonNull
        final Logger log = new Logger(TAG + "-FileInfosReceiver");

        @Override
        protected @NonNull Logger L() {
            return log;
        }

        // Called with each reassembled file-info blob. A listing that cannot be decoded returns
        // DECODING_ERROR to the receiver; otherwise the listing is routed by request id.
        @Override
        protected @NonNull StdBlobResult onBlob(int requestId, int seq, @NonNull IBlob blob) {
            final String TAG = "onBlob (FileInfos)";
            Collection<BoltFileInfo> remoteFileInfos = BFileInfosCodec.decodeFileInfos(blob);

            if (remoteFileInfos == null) {
                Log.e(BFileHelper.TAG, TAG, "decodeFileInfos FAILED");
                return StdBlobResult.DECODING_ERROR;
            }

            Log.i(BFileHelper.TAG, TAG, remoteFileInfos.size(), "fileInfos returned");
            // onFileInfos always returns SUCCESS, so after a successful decode the receiver treats
            // the blob as accepted even if the id matched nothing.
            return onFileInfos(requestId, remoteFileInfos);
        }

        @Override
        protected void onComplete(final int requestId, int seq, final @NonNull StdBlobResult stdBlobResult) {
            // The base receiver's completion handling runs first. Only the failure case is handled
            // here, because success was already processed in onBlob.
            super.onComplete(requestId, seq, stdBlobResult);

            final String TAG = "onComplete (FileInfos)";

            if (stdBlobResult.success()) {
                Log.i(BFileHelper.TAG, TAG, requestId, stdBlobResult);
            } else {
                Log.e(BFileHelper.TAG, TAG, requestId, stdBlobResult);
                // The id is looked up as a plain query first and then as a folder transfer, so a
                // failure is reported to whichever request is still waiting on it.
                BoltFileQueryHelper query = removeQuery(TAG, requestId);
                if (query != null) {
                    Log.e(BFileHelper.TAG, TAG, "failed request was a query");
                    notifyFileInfos(query, null);
                } else {
                    // A failed folder listing is reported as folder completion, the only
                    // folder-level outcome listeners receive.
                    FolderTransferHelper folderTransferInfo = removeFolderTransfer(TAG, requestId);
                    if (folderTransferInfo != null) {
                        Log.i(BFileHelper.TAG, TAG, "failed request was a folderTransfer");
                        notifyFolderTransferComplete(folderTransferInfo.clientId, folderTransferInfo.folderTransfer);
                    } else {
                        Log.e(BFileHelper.TAG, TAG, "failed request was a neither a query/folderTransfer", requestId);
                    }
                }
            }
        }
    };

    /**
     * Routes a decoded remote listing by request id. A plain query gets the list passed to its
     * listeners. A folder transfer expands the list into queued file transfers according to its
     * transfer type and then starts the next transfer.
     */
    @NonNull
    private StdBlobResult onFileInfos(int requestId, @NonNull Collection<BoltFileInfo> remoteFileInfos) {
        final String TAG = "onFileInfos";
        // Removing the entry means a later failure callback for the same id finds nothing and does
        // not report twice.
        BoltFileQueryHelper query = removeQuery(TAG, requestId);
        if (query != null) {
            Log.i(BFileHelper.TAG, TAG, "successful request was a query");
            notifyFileInfos(query, remoteFileInfos);

        } else {
            FolderTransferHelper folderTransferInfo = removeFolderTransfer(TAG, requestId);
            if (folderTransferInfo != null) {
                Log.i(BFileHelper.TAG, TAG, "successful request was a folderTransfer");

                String clientId = folderTransferInfo.clientId;
                BoltFolderTransfer folderTransfer = folderTransferInfo.folderTransfer;

                // An empty list with no local files to push gives a folder with nothing to do, so
                // completion is reported at once.
                if (remoteFileInfos.isEmpty() && (folderTransferInfo.localFileInfos == null || folderTransferInfo.localFileInfos.isEmpty())) {
                    Log.w(BFileHelper.TAG, TAG, "no fileInfos matched for folderTransfer");
                    notifyFolderTransferComplete(clientId, folderTransfer);
                } else {
                    // Pulled files are placed under the folder transfer's destination folder.
                    File targetFolder = folderTransfer.getDstFolder();
                    BoltFileTransfer.BoltFileTransferType ftt = folderTransfer.getTransferType();
                    switch (ftt) {
                        case PULL: {
                            int queued = 0;

                            for (BoltFileInfo remoteFileInfo : remoteFileInfos) {
                                File remoteFile = new File(remoteFileInfo.getPath());
                                BoltFileTransfer fileTransfer = BoltFileTransfer.pull(remoteFile, targetFolder);
                                File localFile = fileTransfer.getLocalFile();
                                // Canonical-path check: a remote path such as "../x" that would
                                // resolve outside the target folder is reported FAILED on its own.
                                // It is not counted in the folder total.
                                if (localFile != null && !isInFolder(localFile, targetFolder)) {
                                    Log.e(BFileHelper.TAG, TAG, "local file outside target folder", remoteFileInfo);
                                    notifyFileTransferComplete(clientId, folderTransfer, fileTransfer, BoltFileTransferResult.FAILED);
                                    continue;
                                }
                                registerFileTransfer(clientId, fileTransfer, folderTransferInfo, false);
                                queued++;
                            }

                            // When every file was rejected, no transfer will end and trigger
                            // completion, so the folder is completed here.
                            if (queued == 0) {
                                notifyFolderTransferComplete(clientId, folderTransfer);
                            }
                            break;
                        }

                        case PULL_DELTA: {
                            int queued = 0;

                            for (BoltFileInfo remoteFileInfo : remoteFileInfos) {
                                File remoteFile = new File(remoteFileInfo.getPath());
                                BoltFileTransfer fileTransfer = BoltFileTransfer.pullDelta(remoteFile, targetFolder);
                                File localFile = fileTransfer.getLocalFile();
                                if (localFile == null) {
                                    Logger.assert_("unexpected null local file");
                                    continue;
                                }
                                if (!isInFolder(localFile, targetFolder)) {
                                    Log.e(BFileHelper.TAG, TAG, "local file outside target folder", remoteFileInfo);
                                    notifyFileTransferComplete(clientId, folderTransfer, fileTransfer, BoltFileTransferResult.FAILED);
                                    continue;
                                }
                                // A missing local file counts as size 0. For example, remote 5000
                                // bytes and local 3000 queues a pull, and sendStartTransfer then
                                // asks for data from offset 3000.
                                long localSize = localFile.isFile() ? localFile.length() : 0;
                                long remoteSize = remoteFileInfo.getSize();
                                if (remoteSize > localSize) {
                                    registerFileTransfer(clientId, fileTransfer, folderTransferInfo, false);
                                    queued++;
                                } else {
                                    Log.v(BFileHelper.TAG, "onFileInfos skipping", remoteFileInfo, "remoteSize=" + remoteSize, "localSize=" + localSize);
                                    // When the local file is as large as or larger than the remote
                                    // one, nothing is pulled and the file is reported
                                    // ALREADY_TRANSFERRED.
                                    notifyFileTransferComplete(clientId, folderTransfer, fileTransfer, BoltFileTransferResult.ALREADY_TRANSFERRED);
                                }
                            }

                            if (queued == 0) {
                                Log.v(BFileHelper.TAG, TAG, "all", remoteFileInfos.size(), "remoteFileInfos were skipped");
                                notifyFolderTransferComplete(clientId, folderTransfer);
                            }

                            break;
                        }

                        case TWO_WAY_MD5: {
                            // The local listing is set by registerFolderTransfer before the remote
                            // request is sent; if it is absent, no transfer is queued and the blob
                            // is still accepted.
                            if (folderTransferInfo.localFileInfos == null) {
                                Logger.assert_("localFileInfos null");
                                return StdBlobResult.SUCCESS;
                            }

                            String localBaseBath = folderTransfer.getSrcQuery().getBaseFolderPath();
                            File localBaseFolder = new File(localBaseBath);

                            String remoteBaseBath = folderTransfer.getDstFolder().getPath();
                            File remoteBaseFolder = new File(remoteBaseBath);

                            // Keyed by path relative to each side's base folder, so a local and a
                            // remote file at the same relative path meet in one entry.
                            Map<String, Pair<BoltFileTransfer, BoltFileInfo>> transfers = new HashMap<>();

                            // Enqueue pulls
                            for (BoltFileInfo remoteFileInfo : remoteFileInfos) {
                                String relPath = getRelativePath(remoteFileInfo, remoteBaseBath);
                                BoltFileTransfer pull = BoltFileTransfer.pull(remoteFileInfo.getFile(), localBaseFolder);
                                File pullLocalFile = pull.getLocalFile();
                                // Same containment check as for plain pulls, with the local base
                                // folder as the target.
                                if (pullLocalFile != null && !isInFolder(pullLocalFile, localBaseFolder)) {
                                    Log.e(BFileHelper.TAG, TAG, "local file outside target folder", remoteFileInfo);
                                    notifyFileTransferComplete(clientId, folderTransfer, pull, BoltFileTransferResult.FAILED);
                                    continue;
                                }
                                Pair<BoltFileTransfer, BoltFileInfo> pullInfo = new Pair<>(pull, remoteFileInfo);
                                transfers.put(relPath, pullInfo);
                            }

                            // Enqueue pushes, replacing pulls of the same path

                            for (BoltFileInfo localFileInfo : folderTransferInfo.localFileInfos) {
                                String relPath = getRelativePath(localFileInfo, localBaseBath);
                                File localFile = localFileInfo.getFile();
                                File remoteFile = new File(remoteBaseFolder, localFile.getName());
                                BoltFileTransfer push = BoltFileTransfer.push(localFile, remoteFile);
                                Pair<BoltFileTransfer, BoltFileInfo> pushInfo = new Pair<>(push, localFileInfo);
                                // Map.put returns the pull stored for the same relative path, if
                                // any; pushes for paths that exist only locally return null and
                                // are queued as they are.
                                Pair<BoltFileTransfer, BoltFileInfo> pullInfo = transfers.put(relPath, pushInfo);

                                if (pullInfo != null) {
                                    BoltFileInfo remoteFileInfo = pullInfo.second;
                                    assert remoteFileInfo != null;

                                    String localMd5 = localFileInfo.getMd5();
                                    String serverMd5 = remoteFileInfo.getMd5();

                                    // When either side lacks an MD5 the two copies cannot be
                                    // compared, so neither a push nor a pull is queued for that
                                    // path.
                                    if (serverMd5 == null || localMd5 == null) {
                                        Log.e(BFileHelper.TAG, TAG, relPath, "missing md5 local=" + localMd5, "server=" + serverMd5);
                                        transfers.remove(relPath);
                                    } else {
                                        // Equal MD5s mean both copies already match, so that path
                                        // needs no transfer.
                                        if (serverMd5.equals(localMd5)) {
                                            Log.i(BFileHelper.TAG, TAG, relPath, "md5 match", serverMd5);
                                            transfers.remove(relPath);
                                        } else {
                                            // Update times decide the direction. Remote 2000 ms
                                            // against local 1000 ms restores the pull. A tie or a
                                            // newer local copy keeps the push.
                                            if (remoteFileInfo.getUpdateTime().asMs() > localFileInfo.getUpdateTime().asMs()) {
                                                Log.e(BFileHelper.TAG, TAG, relPath, "md5 mismatch local=" + localMd5 + " server=" + serverMd5, "remote is newer");
                                                transfers.put(relPath, pullInfo); // push -> pull REPLACE
                                            } else {
                                                Log.e(BFileHelper.TAG, TAG, relPath, "md5 mismatch local=" + localMd5 + " server=" + serverMd5, "local is newer"); // keep push
                                            }
                                        }
                                    }
                                }
                            }

                            // Execute remaining transfers
                            Collection<Pair<BoltFileTransfer, BoltFileInfo>> values = transfers.values();
                            for (Pair<BoltFileTransfer, BoltFileInfo> transfer : values) {
                                assert transfer.first != null;
                                // Each remaining pull or push counts toward the folder total,
                                // registered without starting, like the other folder types.
                                registerFileTransfer(clientId, transfer.first, folderTransferInfo, false);
                            }
                            // When every path matched or was dropped, the folder is completed here
                            // because no transfer will end and trigger it.
                            if (values.isEmpty()) {
                                notifyFolderTransferComplete(clientId, folderTransfer);
                            }
                            break;
                        }
                        // Push folders are built in registerFolderTransfer from the local query
                        // and send no remote listing request, so a listing for them is only
                        // logged.
                        case PUSH:
                        case PUSH_DELTA:
                            Log.e(BFileHelper.TAG, TAG, "unexpected transferType", ftt);
                            break;
                        case DELETE:
                            Log.e(BFileHelper.TAG, "NOT SUPPORTED");
                            break;
                        default:
                            break;
                    }
                }

                // One start check after the whole folder batch is queued.
                checkStartNextTransfer(TAG);
            } else {
                Log.e(BFileHelper.TAG, TAG, "successful was nether a query/folderTransfer", requestId);
            }
        }
        return StdBlobResult.SUCCESS;
    }

    /**
     * Only a failed acknowledgement is acted on. On success the listing itself arrives later as
     * FileInfosPart packets and is handled by mFileInfosReceiver.
     */
    private void onGetFileInfosRsp(@NonNull BFileGetInfosCodec.BFileGetInfosRsp rsp) {
        final String TAG = "onGetFileInfosRsp";
        StdBlobResultCode stdBlobResultCode = rsp.getStdBlobResultCode();
        if (stdBlobResultCode.failed()) {
            Log.e(BFileHelper.TAG, TAG, rsp);
            int requestId = rsp.getRequestId();
            // Same routing as the receiver's failure path: a query gets a null list, and a folder
            // transfer is reported complete.
            BoltFileQueryHelper query = removeQuery(TAG, requestId);
            if (query != null) {
                Log.e(BFileHelper.TAG, TAG, "query failed", requestId, query);
                notifyFileInfos(query, null);
            } else {
                FolderTransferHelper folderTransfer = removeFolderTransfer(TAG, requestId);
                if (folderTransfer != null) {
                    Log.e(BFileHelper.TAG, TAG, "folderTransfer failed", folderTransfer);
                    notifyFolderTransferComplete(folderTransfer.clientId, folderTransfer.folderTransfer);
                } else {
                    Log.e(BFileHelper.TAG, TAG, "query/folderTransfer not found", requestId);
                }
            }
        } else {
            Log.i(BFileHelper.TAG, TAG, rsp);
        }
    }

    /**
     * Queues one file transfer with a fresh request id and counts it toward its folder. The id is
     * taken under the same lock, so queue order matches id order.
     */
    private void registerFileTransfer(@NonNull String clientId, @NonNull BoltFileTransfer fileTransfer,
                                      @Nullable FolderTransferHelper folderTransferInfo, boolean sendStart) {
        final String TAG = "registerFileTransfer";
        synchronized (mustLock) {
            FileTransferHelper fileTransferInfo = new FileTransferHelper(clientId, nextRequestId(), fileTransfer, folderTransferInfo);
            Log.i(BFileHelper.TAG, TAG, fileTransferInfo);
            mustLock.fileTransfers.add(fileTransferInfo);
            if (folderTransferInfo != null) {
                // Counting at registration lets endTransfer compare finished files against the
                // total.
                folderTransferInfo.totalFileTransfers++;
            }
        }
        // Folder callers pass false and start once after the batch; standalone callers start at
        // once.
        if (sendStart) {
            checkStartNextTransfer(TAG);
        }
    }

    /**
     * The lookup and removal happen in one locked step, so when two paths handle the same id, only
     * one of them receives the query helper.
     */
    @Nullable
    private BoltFileQueryHelper removeQuery(@NonNull String TAG, int requestId) {
        TAG += " removeQuery";
        BoltFileQueryHelper query;

        synchronized (mustLock) {
            query = mustLock.queries.get(requestId);
            if (query != null) {
                Log.i(BFileHelper.TAG, TAG, "removing", requestId);
                mustLock.queries.remove(requestId);
            }
        }

        return query;
    }

    /**
     * Same single-claim removal as removeQuery, for folder transfers.
     */
    @Nullable
    private FolderTransferHelper removeFolderTransfer(@NonNull String TAG, int requestId) {
        TAG += " removeFolderTransfer";
        FolderTransferHelper folderTransferInfo;

        synchronized (mustLock) {
            folderTransferInfo = mustLock.folderTransfers.get(requestId);
            if (folderTransferInfo != null) {
                Log.i(BFileHelper.TAG, TAG, "removing", requestId);
                mustLock.folderTransfers.remove(requestId);
            }
        }

        return folderTransferInfo;
    }

    /**
     * Encodes the query into as many request parts as the current maximum packet size needs. Every
     * part is queued even after one fails, and the result is false if any part failed to queue.
     */
    private boolean sendGetFileInfos(int requestId, @NonNull BoltFileQuery query) {
        Log.i(BFileHelper.TAG, "sendGetFileInfos", requestId, query);
        int maxPacketSize = getMaxPacketSize();
        List<byte[]> parts = BFileGetInfosCodec.encodeGetFileInfosReqParts(requestId, query, maxPacketSize);
        boolean ok = true;
        for (int i = 0, z = parts.size(); i < z; i++) {
            byte[] part = parts.get(i);
            // Each part gets its own command id derived from the request id, for example request 7
            // with parts 0 and 1 gives 7000 and 7001.
            int id = (requestId * 1000) + i;
            assert part != null;
            BTLEQueueResult r = executeWriteCommand(part, Packet.Type.BFileGetInfosReqPart, id);
            ok &= r.success();
        }
        return ok;
    }

    //=================
    // Start Transfer
    //=================

    private void onStartTransferRsp(@NonNull BFileStartTransferCodec.Rsp rsp) {
        // Handles the device's acknowledgement of a start request. Sequence and decoding errors
        // end the transfer with a stop request. Success goes on to the per-result handling, and
        // any other code leaves the transfer running.
        final String TAG = "onStartTransferRsp";
        Log.i(BFileHelper.TAG, TAG, rsp);

        StdBlobRsp stdBlobRsp = rsp.getStdBlobRsp();
        int requestId = stdBlobRsp.getRequestId();
        StdBlobResultCode stdBlobResultCode = stdBlobRsp.getStdBlobResultCode();
        switch (stdBlobResultCode) {
            case OUT_OF_SEQUENCE:
            case DECODING_ERROR:
                endTransfer(TAG, requestId, true, BoltFileTransferResult.FAILED);
                break;
            case SUCCESS:
                onStartTransferRspValid(rsp);
                break;
            default:
                // Ignore
                break;
        }
    }

    /**
     * Prepares a transfer once the device accepts its start request. It records whether the data
     * is compressed and the size the device reports, clears stale local data for a full pull,
     * starts the push encoder for pushes, and finishes deletes at once.
     */
    private void onStartTransferRspSuccess(@NonNull BFileStartTransferCodec.Rsp rsp) {
        final String TAG = "onStartTransferRspSuccess";

        int requestId = rsp.getStdBlobRsp().getRequestId();
        // The transfer stays in its slot, because data, progress and the stop response still need
        // to find it by id.
        FileTransferHelper transferInfo = getCurrentTransfer(requestId, false);
        if (transferInfo == null) {
            Log.e(BFileHelper.TAG, TAG, "transferInfo not found", requestId);
            endTransfer(TAG, requestId, true, BoltFileTransferResult.FAILED);
            return;
        }

        BoltFileTransfer fileTransfer = transferInfo.fileTransfer;
        File localFile = fileTransfer.getLocalFile();
        BoltFileTransfer.BoltFileTransferType fileTransferMode = fileTransfer.getType();

        // Set before anything else because both the pull data receiver and the push encoder read
        // this flag, and the encoder takes it in its constructor.
        transferInfo.zip = rsp.zip();

        switch (fileTransferMode) {

            case PULL:
                if (localFile == null) {
                    Logger.assert_("unexpected null local file");
                    break;
                }
                transferInfo.bytesTotal = rsp.getSize();
                // A full pull appends incoming data to the local file, so an existing file is
                // deleted first; otherwise the new bytes would land after the old content.
                if (localFile.isFile()) {
                    if (localFile.delete()) {
                        Log.i(BFileHelper.TAG, TAG, "delete OK", localFile);
                    } else {
                        Log.e(BFileHelper.TAG, TAG, "delete FAILED", localFile);
                        // When the old file cannot be deleted, the transfer ends and the device is
                        // asked to stop sending.
                        endTransfer(TAG, requestId, true, BoltFileTransferResult.FAILED);
                    }
                }
                break;

            case PULL_DELTA:
                if (localFile == null) {
                    Logger.assert_("unexpected null local file");
                    break;
                }
                // A delta pull keeps the existing file. The device sends data from the offset
                // given in the start request, equal to the local size, and it is appended after
                // the existing bytes.
                transferInfo.bytesTotal = rsp.getSize();
                break;

            case PUSH_DELTA:
            case PUSH: {
                if (localFile == null) {
                    Logger.assert_("unexpected null local file");
                    break;
                }
                synchronized (mustLock) {
                    // Only one encoder can run. If another push still holds it, this response is
                    // only logged and the transfer stays in the push slot.
                    if (mustLock.currentPushFileEncoder == null) {
                        long remoteFileSize = rsp.getSize();
                        long localFileSize = localFile.length();
                        long offset;
                        int maxPacketSize = getMaxPacketSize();
                        try {
                            if (fileTransferMode == BoltFileTransfer.BoltFileTransferType.PUSH_DELTA) {
                                // Delta push: only the bytes the remote lacks are sent, from its
                                // size on, e.g. local 10000 and remote 4000 gives offset 4000 and
                                // bytesTotal 6000. Zero means the remote is already complete; a
                                // negative value means the remote is larger, and both end the
                                // transfer.
                                offset = remoteFileSize;
                                transferInfo.bytesTotal = localFileSize - remoteFileSize;
                            } else {
                                offset = 0;
                                transferInfo.bytesTotal = localFileSize;
                            }

                            if (transferInfo.bytesTotal > 0) {
                                Log.i(BFileHelper.TAG, TAG + " start pushing", transferInfo.bytesTotal);
                                // bytesTotal and zip are set above before construction, since the
                                // encoder reads both from the helper in its constructor.
                                mustLock.currentPushFileEncoder = new MyPushEncoder(requestId, localFile, offset, maxPacketSize, transferInfo);
                                mustLock.currentPushFileEncoder.start();
                            } else if (transferInfo.bytesTotal == 0) {
                                Log.i(BFileHelper.TAG, TAG + " bytesTotal 0 nothing to do");
                                endTransfer(TAG, requestId, false, BoltFileTransferResult.SUCCESS);
                            } else {
                                Log.e(BFileHelper.TAG, TAG + " invalid bytesTotal", transferInfo.bytesTotal);
                                endTransfer(TAG, requestId, false, BoltFileTransferResult.FAILED);
                            }
                        } catch (IOException e) {
                            // Reached when the encoder cannot be set up, presumably because the
                            // local file could not be opened; the transfer ends as FAILED.
                            Log.e(BFileHelper.TAG, TAG + " IOException", e);
                            e.printStackTrace();
                            endTransfer(TAG, requestId, false, BoltFileTransferResult.FAILED);
                        }

                    } else {
                        Log.e(BFileHelper.TAG, TAG + " already busy pushing something");
                    }
                }
                break;
            }

            case DELETE: {
                // Deletes carry no data, so the start response alone decides the result.
                BFileStartTransferCodec.BFileStartTransferResult result = rsp.getResult();
                if (result == null) {
                    Log.e(BFileHelper.TAG, TAG, "no result");
                    endTransfer(TAG, requestId, false, BoltFileTransferResult.FAILED);
                } else {
                    boolean success = result.success();
                    Log.ie(BFileHelper.TAG, success, TAG, result);
                    if (success) {
                        endTransfer(TAG, requestId, false, BoltFileTransferResult.SUCCESS);
                    } else {
                        endTransfer(TAG, requestId, false, BoltFileTransferResult.FAILED);
                    }
                }
                break;
            }

            case TWO_WAY_MD5:
                Logger.assert_("Unexpected");
                break;
        }
    }

    /**
     * Acts on the operation result inside a successful start response. BUSY leaves the transfer in
     * its slot without retrying, OFFSET_AT_END counts as success, SUCCESS moves on to setup, and
     * any other result fails without a stop request.
     */
    private void onStartTransferRspValid(@NonNull BFileStartTransferCodec.Rsp rsp) {
        final String TAG = "onStartTransferRspValid";
        int requestId = rsp.getStdBlobRsp().getRequestId();

        BFileStartTransferCodec.BFileStartTransferResult result = rsp.getResult();
        if (result == null) {
            Log.e(BFileHelper.TAG, TAG, "result not found", rsp);
            endTransfer(TAG, requestId, true, BoltFileTransferResult.FAILED);
        } else {
            Log.i(BFileHelper.TAG, TAG, requestId, result);
            switch (result) {
                case BUSY:
                    // Ignore
                    break;
                // The device reports the requested offset is already at the end of the file, for
                // example a delta transfer where both copies have the same size, so nothing
                // remains to transfer.
                case OFFSET_AT_END:
                    endTransfer(TAG, requestId, false, BoltFileTransferResult.SUCCESS);
                    break;
                case SUCCESS:
                    onStartTransferRspSuccess(rsp);
                    break;
                default:
                    endTransfer(TAG, requestId, false, BoltFileTransferResult.FAILED);
                    break;
            }
        }
    }

    //=================
    // Blob Data
    //=================

    @NonNull
    private final StdBlobReceiver mFileDataReceiver = new StdBlobReceiver(BFilePacket.OpCode.FILE_DATA.getCode(), BFilePacket.OpCode.FILE_DATA_LAST.getCode(), null) {

        @NonNull
        final Logger log = new Logger(TAG + "-FileDataReceiver");

        @Override
        protected @NonNull Logger L() {
            return log;
        }

        // Called for each reassembled data blob of a pull. It appends the blob to the running
        // transfer's local file, decompressing it if the start response asked for that, and adds
        // the written byte count. Any error returns DECODING_ERROR so the receiver reports
        // failure.
        @Override
        protected @NonNull StdBlobResult onBlob(int requestId, int seq, @NonNull IBlob blob) {
            final String TAG = "onBlob (FileData)";

            FileTransferHelper transferInfo = getCurrentTransfer(requestId, false);
            if (transferInfo == null) {
                Log.e(BFileHelper.TAG, TAG, "transferInfo not found", requestId);
                return StdBlobResult.DECODING_ERROR;
            }

            // bytesTotal is still 0 until onStartTransferRspSuccess records the size from the
            // start response, so data that arrives before a non-zero size is recorded is refused.
            if (transferInfo.bytesTotal == 0) {
                Log.e(BFileHelper.TAG, TAG, "transferInfo not initialized", requestId);
                return StdBlobResult.DECODING_ERROR;
            }

            BoltFileTransfer fileTransfer = transferInfo.fileTransfer;
            File localFile = fileTransfer.getLocalFile();
            if (localFile == null) {
                Logger.assert_("unexpected null local file");
                return StdBlobResult.DECODING_ERROR;
            }
            FileOutputStream os = null;

            try {
                // Missing parent folders are created before the first write; after a failed
                // mkdirs, opening the stream throws and the blob is refused.
                if (!localFile.isFile()) {
                    File parentFile = localFile.getParentFile();
                    if (parentFile != null && !parentFile.isDirectory()) {
                        boolean ok = parentFile.mkdirs();  // Create this/these folder(s)
                        Log.ie(BFileHelper.TAG, ok, TAG, "mkdirs", ToString.ok(ok), parentFile);
                    }
                }

                // Opened in append mode for each blob and closed in finally, so each blob lands
                // after the previous one and no handle stays open between blobs.
                os = new FileOutputStream(localFile, true);
                byte[] bytes = blob.getData();

                // When compression is on, each blob is decompressed on its own, so every blob must
                // be a complete GZip stream.
                if (transferInfo.zip) {
                    bytes = GZipHelper.decompress(bytes);
                }

                os.write(bytes);

                // Counts decompressed bytes, the same units as the file size, which is what the
                // progress percentage is computed against.
                transferInfo.bytesTransferred += bytes.length;

                return StdBlobResult.SUCCESS;

            } catch (FileNotFoundException e) {
                Log.e(BFileHelper.TAG, TAG, "FileNotFoundException", e);
                e.printStackTrace();
                return StdBlobResult.DECODING_ERROR;

            } catch (IOException e) {
                Log.e(BFileHelper.TAG, TAG, "IOException", e);
                e.printStackTrace();
                return StdBlobResult.DECODING_ERROR;

            } finally {
                if (os != null)
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.e(BFileHelper.TAG, TAG, "IOException (close)", e);
                        e.printStackTrace();
                    }
            }
        }

        // Called by the receiver after each blob. Success only reports progress; the transfer ends
        // when the device's stop response arrives. Failure ends the transfer and asks the device
        // to stop.
        @Override
        protected void onComplete(final int requestId, int seq, final @NonNull StdBlobResult stdBlobResult) {
            super.onComplete(requestId, seq, stdBlobResult);

            final String TAG = "onComplete (FileData)";
            Log.ve(BFileHelper.TAG, stdBlobResult.success(), "onComplete", requestId, stdBlobResult.getStdBlobResultCode());

            FileTransferHelper transferInfo = getCurrentTransfer(requestId, false);
            if (transferInfo == null) {
                Log.e(BFileHelper.TAG, TAG, "transferInfo not found", requestId);
                BoltFileTransferResult result = BoltFileTransferResult.FAILED;
                endTransfer(TAG, requestId, true, result);
            } else {
                if (stdBlobResult.success()) {
                    // Computed in long arithmetic because bytesTransferred is long. For example,
                    // 3000 of 12000 bytes gives 300000 / 12000 = 25.
                    int percentComplete = (int) (100 * transferInfo.bytesTransferred / transferInfo.bytesTotal);
                    notifyFileTransferProgress(transferInfo, percentComplete);
                } else {
                    BoltFileTransferResult result = BoltFileTransferResult.FAILED;
                    endTransfer(TAG, requestId, true, result);
                }
            }
        }
    };

    //=================
    // Stop Transfer
    //=================

    private void onStopTransferRsp(@NonNull BFileStopTransferPacket.Rsp rsp) {
        final String TAG = "onStopTransferRsp";
        Log.i(BFileHelper.TAG, TAG, rsp);

        // Maps the device's stop result onto a listener result without sending another stop, since
        // the device has already stopped. Other results are ignored and leave the transfer in its
        // slot.
        int requestId = rsp.getRequestId();
        switch (rsp.getResult()) {
            case CANCELLED:
                endTransfer(TAG, requestId, false, BoltFileTransferResult.CANCELLED);
                break;
            case COMPLETE:
                endTransfer(TAG, requestId, false, BoltFileTransferResult.SUCCESS);
                break;
            case FILE_READ_ERROR:
                endTransfer(TAG, requestId, false, BoltFileTransferResult.FAILED);
                break;
            default:
                break;
        }
    }

    //=================
    // Transfer State
    //=================

    @NonNull
    private final MustLock mustLock = new MustLock();

    /**
     * Holds all shared transfer state. In the code shown, every field here is read and written
     * only inside synchronized blocks on this object, from callers, packet handlers and the
     * encoder's callbacks alike.
     */
    private static class MustLock {

        /**
         * Transfers waiting to start, in registration order. A started transfer is removed from
         * here and held in one of the current slots.
         */
        @NonNull
        final Array<FileTransferHelper> fileTransfers = new Array<>();

        /**
         * Folder transfers waiting for their remote listing. An entry is removed as soon as the
         * listing or its failure is handled.
         */
        @NonNull
        final SparseArray<FolderTransferHelper> folderTransfers = new SparseArray<>(); // Key = requestId

        @NonNull
        final SparseArray<BoltFileQueryHelper> queries = new SparseArray<>(); // Key = requestId

        /**
         * Raw counter behind nextRequestId; only its low eight bits are used as ids.
         */
        int requestId = 0;

        /**
         * At most one transfer of each kind runs; a null slot means that kind is idle and
         * checkStartNextTransfer may fill it.
         */
        @Nullable
        FileTransferHelper currentPushFileTransfer;

        @Nullable
        FileTransferHelper currentPullFileTransfer;

        @Nullable
        FileTransferHelper currentDeleteFileTransfer;

        /**
         * Streams the running push. It is stopped and cleared together with the push slot, or
         * clears itself when it finishes.
         */
        @Nullable
        BFileEncoder currentPushFileEncoder;
    }

    /**
     * Ties an outstanding listing request to the client that asked for it, so the response can be
     * passed back with that client id.
     */
    private static class BoltFileQueryHelper {

        @NonNull
        final String clientId;

        @NonNull
        final BoltFileQuery query;

        BoltFileQueryHelper(@NonNull String clientId, @NonNull BoltFileQuery query) {
            this.clientId = clientId;
            this.query = query;
        }

        @Override
        public String toString() {
            return "BoltFileQueryHelper [" + clientId + " " + query.getBaseFolderPath() + ']';
        }
    }

    /**
     * Tracks one folder transfer from its listing request until all of its file transfers have
     * ended. The counters grow as files are registered and as they end, and they are compared in
     * endTransfer.
     */
    private static class FolderTransferHelper {

        /**
         * Set only by the two-way path in registerFolderTransfer; push folders use their listing
         * at once, and pull folders leave this null.
         */
        @Nullable
        List<BoltFileInfo> localFileInfos; // If folderTransfer is TWO_WAY_MD5

        final int requestId;

        @NonNull
        final BoltFolderTransfer folderTransfer;

        @NonNull
        final String clientId;

        /**
         * Number of file transfers queued for this folder; files rejected or skipped in
         * onFileInfos are not counted.
         */
        int totalFileTransfers = 0;

        /**
         * Counts ended transfers of any result; reaching totalFileTransfers fires folder
         * completion.
         */
        int completeFileTransfers = 0;

        FolderTransferHelper(@NonNull String clientId, int requestId, @NonNull BoltFolderTransfer folderTransfer) {
            this.clientId = clientId;
            this.requestId = requestId;
            this.folderTransfer = folderTransfer;
        }

        @Override
        public String toString() {
            return "FolderTransferHelper [" + requestId + " " + folderTransfer + ']';
        }
    }

    /**
     * Per-file transfer state: its request id, the owning client, the optional folder, and byte
     * counts and compression filled in once the start response arrives.
     */
    private static class FileTransferHelper {

        final int requestId;

        @NonNull
        final BoltFileTransfer fileTransfer;

        @Nullable
        final FolderTransferHelper folderTransferInfo; // null for a standalone transfer

        @NonNull
        final String clientId;

        /**
         * For pulls, the size from the start response. For pushes, the bytes left to send: the
         * local size, or local minus remote size for a delta push.
         */
        long bytesTotal = 0; // Unknown before RSP

        long bytesTransferred = 0;

        /**
         * Taken from the start response, not from the request, which always asks for compression.
         */
        boolean zip;

        FileTransferHelper(@NonNull String clientId, int requestId, @NonNull BoltFileTransfer fileTransfer, @Nullable FolderTransferHelper folderTransferInfo) {
            this.clientId = clientId;
            this.requestId = requestId;
            this.fileTransfer = fileTransfer;
            this.folderTransferInfo = folderTransferInfo;
        }

        @Override
        public String toString() {
            return "FileTransferHelper [" + requestId + " request=" + fileTransfer + ']';
        }

        @Nullable
        BoltFolderTransfer getFolderTransfer() {
            return (folderTransferInfo != null) ? folderTransferInfo.folderTransfer : null;
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved before the prefix check.
     * The separator is appended so folder "/data/a" matches "/data/a/x" but not "/data/ab/x". An
     * IO error counts as outside.
     */
    private static boolean isInFolder(@NonNull File file, @NonNull File folder) {
        try {
            String folderPath = folder.getCanonicalPath();
            if (!folderPath.endsWith(File.separator)) {
                folderPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            Log.e(TAG, "isInFolder IOException", e);
            return false;
        }
    }

    /**
     * Strips the base folder from a file path after forcing a leading slash on the path and
     * slashes on both ends of the base. For example, path "a/b/c.txt" with base "a" becomes
     * "/a/b/c.txt" and "/a/", giving "b/c.txt". A path outside the base gives null.
     */
    @Nullable
    private static String getRelativePath(@NonNull BoltFileInfo fileInfo, @NonNull String basePath) {
        String path = fileInfo.getPath();
        path = "/" + path; // Just to make sure path starts with leading slash
        path = path.replaceAll("//", "/");
        assert path != null;
        basePath = "/" + basePath + "/";
        basePath = basePath.replaceAll("//", "/");
        assert basePath != null;
        if (path.startsWith(basePath)) {
            return path.replaceAll("^" + basePath, "");
        }
        return null;
    }

    /**
     * Builds and queues the start request for one transfer. Each type chooses the operation and
     * starting offset, the request is split into parts that fit the current maximum packet size,
     * and the result is true only if every part was queued.
     */
    private boolean sendStartTransfer(@NonNull String TAG, @NonNull FileTransferHelper fileTransferInfo) {
        TAG += " sendStartTransfer";

        int maxPacketSize = getMaxPacketSize();

        int requestId = fileTransferInfo.requestId;

        BoltFileTransfer fileTransfer = fileTransferInfo.fileTransfer;
        String remotePath = fileTransfer.getRemotePath();

        BoltFileTransfer.BoltFileTransferType transferType = fileTransfer.getType();
        long offset = 0;
        BFileStartTransferCodec.BFileOperation operation = BFileStartTransferCodec.BFileOperation.NONE;
        switch (transferType) {
            case PULL:
                offset = 0;
                operation = BFileStartTransferCodec.BFileOperation.PULL;
                break;
            case PULL_DELTA:
                // A delta pull resumes after the bytes already present locally; the data receiver
                // then appends from that point.
                offset = fileTransfer.getLocalFileSize();
                operation = BFileStartTransferCodec.BFileOperation.PULL;
                break;
            case PUSH:
                offset = 0;
                operation = BFileStartTransferCodec.BFileOperation.PUSH;
                break;
            case PUSH_DELTA:
                // The local size is sent here for delta pushes, and the actual push offset is then
                // set from the size the device reports in its response.
                offset = fileTransfer.getLocalFileSize();
                operation = BFileStartTransferCodec.BFileOperation.PUSH;
                break;
            case DELETE:
                offset = 0;
                operation = BFileStartTransferCodec.BFileOperation.DELETE;
                break;
            // Two-way transfers are expanded into pushes and pulls in onFileInfos and never reach
            // the queue themselves, so no operation is chosen here.
            case TWO_WAY_MD5:
                Logger.assert_("Unexpected transferType", transferType);
                break;
        }

        // Compression is always requested; the device's answer, stored in FileTransferHelper.zip,
        // decides whether data is actually compressed.
        boolean zip = true;

        Log.v(BFileHelper.TAG, TAG, requestId, "offset=" + offset, "operation=" + operation);

        List<byte[]> parts = BFileStartTransferCodec.encodeReqParts(fileTransferInfo.requestId, remotePath, offset, operation, zip, maxPacketSize);
        boolean ok = true;
        for (int i = 0, z = parts.size(); i < z; i++) {
            byte[] part = parts.get(i);
            // Same part-id scheme as the listing request: request id times 1000 plus the part
            // index.
            int id = (fileTransferInfo.requestId * 1000) + i;
            assert part != null;
            BTLEQueueResult r = executeWriteCommand(part, Packet.Type.BFileStartTransferReqPart, id);
            ok &= r.success();
        }
        if (!ok) Log.e(BFileHelper.TAG, TAG, "executeWriteCommand FAILED");
        return ok;
    }

    /**
     * Encoder that streams a pushed file as data packets for one transfer, reporting progress per
     * blob and asking the device to stop when it finishes.
     */
    private class MyPushEncoder extends BFileEncoder {

        @NonNull
        final Logger logger = new Logger(TAG + "-MyPushEncoder");

        @NonNull
        final FileTransferHelper fileTransferHelper;

        MyPushEncoder(int requestId,
                      @NonNull File file,
                      long fileOffset,
                      int maxPacketSize,
                      @NonNull FileTransferHelper fileTransferHelper) throws IOException {
            // Reads bytesTotal and zip from the helper, so both must be set before this encoder is
            // constructed.
            super(requestId, file, fileOffset, fileTransferHelper.bytesTotal, maxPacketSize, fileTransferHelper.zip);
            this.fileTransferHelper = fileTransferHelper;
        }

        @Override
        protected @NonNull Logger L() {
            return logger;
        }

        /**
         * Called when the encoder finishes. It asks the device to stop and frees the encoder slot;
         * the transfer itself ends when the device's stop response arrives.
         */
        @Override
        protected void onComplete(@NonNull BoltFileStopFileTransferResult result) {
            Log.i(BFileHelper.TAG, "onComplete", result);
            // The stop request tells the device the push has finished; its response maps to
            // SUCCESS, CANCELLED or FAILED in onStopTransferRsp.
            sendStopFileTransfer(getRequestId());
            synchronized (mustLock) {
                if (mustLock.currentPushFileEncoder == null) {
                    Log.i(BFileHelper.TAG, "onComplete task already cleared");
                } else if (mustLock.currentPushFileEncoder.equals(this)) {
                    Log.i(BFileHelper.TAG, "onComplete clearing task");
                    mustLock.currentPushFileEncoder = null;
                } else {
                    Log.e(BFileHelper.TAG, "onComplete cannot clear task, not me");
                }
            }
        }

        /**
         * Called for each data packet. The first packet of each blob waits until the previous
         * blob's packets have left the device's write queue, polling every 250 ms, and reports
         * progress once per blob.
         */
        @Override
        protected void onPacket(@NonNull byte[] packet, int indexInBlob, int indexInFile) {
            Log.v(BFileHelper.TAG, "onPacket", indexInBlob, indexInFile);

            if (indexInBlob == 0) {

                // Throttle blob packet send by waiting for all blob packets from previous blob to be sent
                while (BFileHelper.this.isPacketTypeQueued(Packet.Type.BFileDataPacket)) {
                    try {
                        Log.v(BFileHelper.TAG, "onPacket sleeping");
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                    }
                }

                Log.v(BFileHelper.TAG, "onPacket sending");
                // Progress is reported once per blob, before its first packet is queued, using the
                // encoder's own percentage.
                notifyFileTransferProgress(fileTransferHelper, getProgressPercent());
            }

            // The packet's index in the file serves as its command id; these data packets are what
            // endAllFileTransfers removes from the queue.
            executeWriteCommand(packet, Packet.Type.BFileDataPacket, indexInFile);
        }
    }

}
