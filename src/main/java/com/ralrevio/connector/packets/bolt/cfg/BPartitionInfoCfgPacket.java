/*
 * Asks for the size of one storage partition. A request holds only the partition code; a response
 * adds free and total space in bytes, each sent as an unsigned 32-bit value. The one-argument
 * constructor, used for requests, sets both sizes to zero, so the size getters on a decoded
 * request always return 0.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.packets.Packet;

public class BPartitionInfoCfgPacket extends BCfgPacket {

    @NonNull
    private static final Logger L = new Logger("BStorageInfoCfgPacket");

    @NonNull
    private final BoltCfg.BPartitionInfoCfg mPartition;
    /**
     * Read as a uint32, so at most 4294967295 bytes can be reported.
     */
    private final long mTotalSpaceBytes;
    private final long mFreeSpaceBytes;

    private BPartitionInfoCfgPacket(@NonNull BoltCfg.BPartitionInfoCfg partition) {
        // Requests carry no sizes, so both default to zero.
        this(partition, 0, 0);
    }

    /**
     * Takes free space before total space, the same order as on the wire.
     */
    private BPartitionInfoCfgPacket(@NonNull BoltCfg.BPartitionInfoCfg partition, long freeSpace, long totalSpace) {
        super(Packet.Type.BPartitionInfoCfgPacket);
        this.mPartition = partition;
        this.mFreeSpaceBytes = freeSpace;
        this.mTotalSpaceBytes = totalSpace;
    }

    public long getFreeSpaceBytes() {
        return mFreeSpaceBytes;
    }

    @NonNull
    public BoltCfg.BPartitionInfoCfg getPartition() {
        return mPartition;
    }

    public long getTotalSpaceBytes() {
        return mTotalSpaceBytes;
    }

    @Override
    public String toString() {
        // Integer division by 1,000,000 gives decimal megabytes rounded down, so 2,500,000 bytes
        // prints as 2.
        return "BPartitionInfoCfgPacket [" + mPartition + " totalMb=" + (mTotalSpaceBytes/(1000*1000)) + "freeMb=" + (mFreeSpaceBytes/(1000*1000)) + ']';
    }

    //-------------------------------------------------------------------

    @Nullable
    public static BPartitionInfoCfgPacket decodeReq(@NonNull Decoder d) {
        try {
            final int partitionCode = d.uint8();
            // An unknown partition code gives null here, so the packet is dropped and null is
            // returned.
            BoltCfg.BPartitionInfoCfg partition = BoltCfg.BPartitionInfoCfg.fromCode(partitionCode);
            if (partition == null) {
                L.e("decodeRsp invalid partitionCode", partitionCode);
                return null;
            }
            return new BPartitionInfoCfgPacket(partition);
        } catch (Exception e) {
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static BPartitionInfoCfgPacket decodeRsp(@NonNull Decoder d) {
        try {
            final int partitionCode = d.uint8();
            BoltCfg.BPartitionInfoCfg partition = BoltCfg.BPartitionInfoCfg.fromCode(partitionCode);
            if (partition == null) {
                L.e("decodeRsp invalid partitionCode", partitionCode);
                return null;
            }
            // Free space comes before total space on the wire; swapping these two reads would swap
            // the two figures.
            long freeSpace = d.uint32();
            long totalSpace = d.uint32();
            return new BPartitionInfoCfgPacket(partition, freeSpace, totalSpace);
        } catch (Exception e) {
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    //-------------------------------------------------------------------


    public static byte[] encodeReq(@NonNull BoltCfg.BPartitionInfoCfg partition) {
        // A request is two bytes: the opcode and the partition code.
        Encoder e = new Encoder();
        e.uint8(BCfgPacket.OpCode.GET_PARTITION_INFO_CFG.getCode());
        e.uint8(partition.getCode());
        return e.toByteArray();
    }

    public static byte[] encodeRsp(@NonNull BoltCfg.BPartitionInfoCfg partition, long freeSpaceBytes, long totalSpaceBytes) {
        Encoder e = new Encoder();
        e.uint8(BCfgPacket.OpCode.GET_PARTITION_INFO_CFG.getCode());
        e.uint8(partition.getCode());
        // Negative sizes are set to 0 before encoding, so -1 is sent as 0.
        e.uint32(Math.max(freeSpaceBytes, 0));
        e.uint32(Math.max(totalSpaceBytes, 0));
        return e.toByteArray();
    }
}
