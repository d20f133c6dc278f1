/*
 * Wraps one decoded part of a FIT sample transfer as a packet. decodeFitDataPacket parses the raw
 * part through BlobUtils, and BFitDataPacket holds the resulting blob packet, tags it with the
 * BFitDataPacket type and forwards every blob accessor to it.
 */
package com.ralrevio.connector.packets.bolt.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

public class BFitDataCodec {
    public static class BFitDataPacket extends BFitPacket implements IBlobPacket {

        @NonNull
        private final IBlobPacket blobPart;

        public BFitDataPacket(@NonNull IBlobPacket blobPart) {
            super(Packet.Type.BFitDataPacket);
            this.blobPart = blobPart;
        }

        @Override
        public Integer getBlobId() {
            return blobPart.getBlobId();
        }

        @NonNull
        @Override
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
            return "BFitDataCodec.RspPart [" + blobPart + "]";
        }

    }

    @Nullable
    public static BFitDataPacket decodeFitDataPacket(@NonNull Decoder d, boolean isLast) {
        // isLast comes from the opcode chosen in BFitPacket.create and is true only for
        // SAMPLE_LAST_PART; a null part from BlobUtils is returned as null rather than wrapped, so
        // callers must check.
        IBlobPacket blobPart = BlobUtils.decodePacketFromRaw(d, false, isLast);
        if (blobPart != null) {
            return new BFitDataPacket(blobPart);
        } else {
            return null;
        }
    }

}
