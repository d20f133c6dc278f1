/*
 * Reassembles incoming BLOB packets into whole blobs, one assembly per blob id, and reports each
 * outcome to the peer as a response packet. addPacket decodes raw packets, then finds or creates a
 * MyBlobReceiver for the packet's id in a map guarded by lock, and hands the packet to it. The
 * inner receiver calls the subclass's onBlob once a blob is complete, and it turns decode and
 * sequence errors into DECODING_ERROR or OUT_OF_SEQUENCE results. onComplete sends the final
 * response and drops the id from the map, so a later packet with the same id starts a fresh
 * assembly.
 */
package com.ralrevio.connector.packets.bolt.blob;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;

/**
 * A class to receive and assemble incoming BLOB packets.
 */
public abstract class StdBlobReceiver {

    @NonNull
    private static final Logger log = new Logger("StdBlobReceiver");

    @NonNull
    protected abstract Logger L();

    /**
     * Subclass hook for a complete blob whose id matched. Returning a result finishes the request,
     * while null sends no response and leaves the receiver registered until onComplete is called
     * for this id.
     */
    protected abstract @Nullable StdBlobResult onBlob(int requestId, int seq, @NonNull IBlob blob);

    /**
     * Sends the final response first, then removes the id, so any packet with this id arriving
     * afterwards creates a new receiver. Being protected, it lets a subclass finish a request
     * whose onBlob returned null.
     */
    protected void onComplete(int requestId, int seq, @NonNull StdBlobResult stdBlobResult) {
        checkSendRsp(requestId, seq, stdBlobResult);
        synchronized (lock) {
            lock.receivers.remove(requestId);
        }
    }

    /**
     * Responses are built only when the constructor was given a response opcode; with null, every
     * result is dropped without sending.
     */
    private void checkSendRsp(int requestId, int seq, @NonNull StdBlobResult result) {
        if (mRspOpCode != null) {
            byte[] rsp = encodeStdBlobRsp(mRspOpCode, requestId, seq, result.getStdBlobResultCode(),
                    result.getCustomBytes());
            sendRsp(rsp);
        }
    }

    /**
     * The default does nothing; a subclass overrides it to transmit the bytes produced by
     * encodeStdBlobRsp.
     */
    protected void sendRsp(@NonNull byte[] rsp) {
    } // override me

    // ///////////////////////////////////////////////////////////////////////////
    // MyBlobReceiver
    // ///////////////////////////////////////////////////////////////////////////

    private class MyBlobReceiver extends BlobReceiver {

        /**
         * Blob id this receiver was created for; a finished blob carrying any other id is
         * rejected.
         */
        final int requestId;

        MyBlobReceiver(int requestId) {
            this.requestId = requestId;
        }

        @Override
        protected @NonNull Logger L() {
            return StdBlobReceiver.this.L();
        }

        @Override
        protected void onAdd(IBlobPacket blobPacket, boolean isLast) {
            // Each non-last packet is acknowledged with PACKET_RCVD and its sequence. The last
            // packet gets no ack here, because its final result is sent on completion.
            if (!isLast) {
                checkSendRsp(requestId, getLastSeq(), StdBlobResult.PACKET_RCVD);
            }
        }

        @Override
        protected void onBlob(@NonNull IBlob blob) {
            final int seq = getLastSeq();
            try {
                final Integer requestId = blob.getBlobId();

                // A null id or a mismatched one ends this request with DECODING_ERROR instead of
                // calling the subclass. For example, a blob for id 7 reaching the receiver for id
                // 5 ends request 5.
                if ((requestId == null) || requestId != this.requestId) {
                    log.e("onBlob unexpected blob id", requestId, this.requestId);
                    onComplete(this.requestId, seq, StdBlobResult.DECODING_ERROR);
                    return;
                }

                // The subclass result, if any, becomes the final response. StdBlobReceiver.this is
                // needed to reach the outer onBlob, which this override shadows.
                final StdBlobResult stdBlobResult = StdBlobReceiver.this.onBlob(requestId, seq, blob);
                if (stdBlobResult != null) {
                    StdBlobReceiver.this.onComplete(requestId, seq, stdBlobResult);
                }
            }
            catch (Exception e) {
                L().e("onBlob Exception", e);
                e.printStackTrace();
                // Here requestId is the field, since the local declared inside the try is out of
                // scope. A subclass exception ends the request with DECODING_ERROR.
                onComplete(requestId, seq, StdBlobResult.DECODING_ERROR);
            }
        }

        @Override
        protected final void onBlobDecodeFailed() {
            onComplete(requestId, getLastSeq(), StdBlobResult.DECODING_ERROR);
        }

        @Override
        protected final void onOutOfSequence(IBlobPacket blobPacket, int expectedSeq) {
            onComplete(requestId, getLastSeq(), StdBlobResult.OUT_OF_SEQUENCE);
        }

    }

    // ///////////////////////////////////////////////////////////////////////////
    // MustLock
    // ///////////////////////////////////////////////////////////////////////////

    private static class MustLock {
        /**
         * Keyed by blob id; it is read and written only while holding the enclosing MustLock
         * instance.
         */
        @NonNull
        final SparseArray<MyBlobReceiver> receivers = new SparseArray<>();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // StdBlobReceiver
    // ///////////////////////////////////////////////////////////////////////////

    private final MustLock lock = new MustLock();

    private final int mOpCode; // first BLOB data packet
    private final int mOpCodeLast; // last BLOB data packet
    /**
     * Opcode prefixed to every response; null disables all responses.
     */
    private final @Nullable Integer mRspOpCode;

    protected StdBlobReceiver(int opCode, int opCodeLast, @Nullable Integer rspOpCode) {
        mOpCode = opCode;
        mOpCodeLast = opCodeLast;
        mRspOpCode = rspOpCode;
    }

    public boolean addPacket(int opCode, @NonNull Decoder d) {
        // Only the last-packet opcode is singled out; any other opcode is decoded as a non-last
        // packet.
        final boolean last = opCode == mOpCodeLast;
        final IBlobPacket p = BlobUtils.decodePacketFromRaw(d, true, last);
        if (p == null) {
            L().e("addPacket decodePacketFromRaw FAILED");
            return false;
        }

        return addPacket(p);
    }

    public boolean addPacket(@NonNull IBlobPacket p) {
        final Integer id = p.getBlobId();
        if (id == null) {
            L().e("addPacket id null");
            return false;
        }

        MyBlobReceiver receiver;
        // Lookup and insert happen under one lock, so two packets for a new id cannot create two
        // receivers. The packet itself is added outside the lock.
        synchronized (lock) {
            receiver = lock.receivers.get(id);
            if (receiver == null) {
                final MyBlobReceiver newReceiver = new MyBlobReceiver(id);
                lock.receivers.put(id, newReceiver);
                receiver = newReceiver;
            }
        }

        receiver.addPacket(p);
        return true;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // STD_BLOB_RSP
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * @param d - E.g. {0x00, 0x01, 0x03, ...}
     */
    public static @Nullable StdBlobRsp decodeStdBlobRsp(@NonNull Decoder d) {
        try {
            // Reads the same field order that encodeStdBlobRsp writes, minus the opcode byte,
            // which this method does not read.
            int requestId = d.uint8();
            int sequence = d.uint8();
            int stdBlobResultCodeCode = d.uint8();

            // Codes outside 0 to 3 map to no enum value and make the whole response invalid.
            StdBlobResultCode stdBlobResultCode = StdBlobResultCode.fromCode(stdBlobResultCodeCode);
            if (stdBlobResultCode == null) {
                log.e("decodeStdBlobRsp invalid stdBlobResultCodeCode", stdBlobResultCodeCode);
                return null;
            }

            byte[] customBytes = d.copyRemaining();

            return new StdBlobRsp(requestId, sequence, stdBlobResultCode, customBytes);
        }
        catch (Exception e) {
            // Any exception thrown while reading yields null rather than propagating.
            log.e("decodeStdBlobRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    // [opCode] [requestId] [sequence] [stdBlobResultCode] [customBytes ...]
    private static @NonNull byte[] encodeStdBlobRsp(int opCode, int requestId, int sequence,
            @NonNull StdBlobResultCode stdBlobResultCode, @NonNull byte[] customBytes) {

        // Example: requestId 5 and sequence 2 with PACKET_RCVD and no custom bytes give four
        // bytes: the opcode, 5, 2 and 1.
        Encoder e = new Encoder();
        e.uint8(opCode);

        e.uint8(requestId);
        e.uint8(sequence);
        e.uint8(stdBlobResultCode.getCode());

        e.bytes(customBytes);

        return e.toByteArray();
    }

}
