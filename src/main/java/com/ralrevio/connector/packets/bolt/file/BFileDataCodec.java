/*
 * Wraps one decoded blob part as a file-data packet: decodeFileDataPacket has BlobUtils parse the
 * raw bytes, and BFileDataPacket tags the result with the BFileDataPacket packet type while
 * forwarding the blob id, data, sequence and last flag to that part.
 */
package com.ralrevio.connector.packets.bolt.file;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

public class BFileDataCodec {
    public static class BFileDataPacket extends BFilePacket implements IBlobPacket {

        @NonNull
        private final IBlobPacket blobPart;

        /**
         * The wrapped part is the only state; every IBlobPacket accessor below reads through to
         * it.
         */
        public BFileDataPacket(@NonNull IBlobPacket blobPart) {
            super(Packet.Type.BFileDataPacket);
            this.blobPart = blobPart;
        }

        @Override
        public Integer getBlobId() {
            return blobPart.getBlobId();
        }

        @Override
        @NonNull
        public byte[] getData() {
            return blobPart.getData();
        }

        @Override
        public int getSequence() {
            return blobPart.getSequence();
        }

        @Override
        public boolean isLast() {
            return blobPart.isLast();
        }

        @Override
        public String toString() {
            return "BFileDataCodec.RspPart [" + blobPart + "]";
        }

    }

    @Nullable
    public static BFileDataPacket decodeFileDataPacket(@NonNull Decoder d, boolean isLast) {
        // A null result from the blob decoder becomes null here, so callers must check for a
        // missing packet rather than catch an exception.
        final IBlobPacket blobPart = BlobUtils.decodePacketFromRaw(d, true, isLast);

        if (blobPart != null) {
            return new BFileDataPacket(blobPart);
        }

        return null;
    }
}
