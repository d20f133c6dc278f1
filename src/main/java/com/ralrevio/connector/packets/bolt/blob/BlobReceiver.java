package com.ralrevio.connector.packets.bolt.blob;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;

/**
 * Useful utility class for building BLOB responses from the received BLOB packets.
 */
public abstract class BlobReceiver {

    /**
     * Collects packets in sequence order until one marked last, then joins them into one blob.
     * Sequence numbers wrap 255 to 0.
     */
    @NonNull
    protected abstract Logger L();

    private final Array<IBlobPacket> blobPackets = new Array<>();

    private int expSeq = 0;

    /**
     * -1 means nothing received since construction or reset.
     */
    private int lastSeq = -1;

    public BlobReceiver() {
    }

    public BlobReceiver(int expSeq) {
        if (expSeq > 255)
            throw new IllegalArgumentException("Invalid expSeq " + expSeq);
        this.expSeq = expSeq;
    }

    public void addPacket(@NonNull IBlobPacket BBlobPacket) {
        final int actSeq = BBlobPacket.getSequence();

        // Checked before the sequence test, so resending the last packet changes no state. lastSeq
        // is also set for out-of-sequence packets, so a repeat of one is reported as a duplicate.
        if (actSeq == lastSeq) {
            L().w("addPacket duplicate sequence rcvd", actSeq);
            onDuplicate(BBlobPacket);
            return;
        }

        if (expSeq == actSeq) {
            lastSeq = actSeq;
            blobPackets.add(BBlobPacket);
            expSeq++;
            // Wraps to one byte, e.g. 255 becomes 0.
            expSeq &= 0xFF;

            final boolean isLast = BBlobPacket.isLast();
            onAdd(BBlobPacket, isLast);
            if (isLast) {
                final IBlob blob = BlobUtils.decodeBlobFromPackets(blobPackets);
                // Cleared whether or not decoding works. expSeq is not reset, so the next blob
                // must continue the count unless reset is called.
                blobPackets.clear();

                if (blob != null) {
                    L().v("addPacket decodeBlobFromPackets OK");
                    onBlob(blob);
                }
                else {
                    L().e("addPacket decodeBlobFromPackets FAILED");
                    onBlobDecodeFailed();
                }
            }
        }
        else {
            // The packet is not stored and expSeq stays unchanged. Packets already collected are
            // kept, so the expected packet can still follow.
            lastSeq = actSeq;
            L().e("addPacket out-of-sequence expSeq=" + expSeq, "actSeq=" + actSeq);
            onOutOfSequence(BBlobPacket, expSeq);
        }
    }

    /**
     * Returned BBlobPacket sequence last received. -1 if none / new BBlobPacket sequencing.
     */
    public int getLastSeq() {
        return lastSeq;
    }

    /**
     * Clear the receiver of all received packets and reset the expected packet sequence.
     */
    public void reset() {
        blobPackets.clear();
        expSeq = 0;
        lastSeq = -1;
    }

    // ////////////////////////////////////////////////////////////
    // Inheritor callbacks
    // ///////////////////////////////////////////////////////////

    /**
     * Called when the specified packet is added. NOT called if invalid/out of sequence/duplicate.
     * Sometimes onBlob will also be called or onBlobDecodeFailed.
     */
    @SuppressWarnings("EmptyMethod")
    protected void onAdd(IBlobPacket BBlobPacket, boolean isLast) {

    }

    /**
     * Packet is a duplicate of the last BBlobPacket rcvd.
     */
    @SuppressWarnings("EmptyMethod")
    protected void onDuplicate(@NonNull IBlobPacket BBlobPacket) {

    }

    /**
     * Packet is not in sequence.
     */
    protected abstract void onOutOfSequence(IBlobPacket BBlobPacket, int expectedSequence);

    /**
     * Called when the last frame has been added and a complete BLOB has been decoded.
     * 
     * @param blob the received BLOB.
     */
    protected abstract void onBlob(@NonNull IBlob blob);

    /**
     * Called when the last frame has been added the BLOB could not be decoded.
     */
    protected abstract void onBlobDecodeFailed();

}
