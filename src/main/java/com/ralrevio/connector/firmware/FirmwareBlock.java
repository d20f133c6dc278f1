package com.ralrevio.connector.firmware;

import com.ralrevio.connector.packets.firmware.FCP_Packet;

import java.util.ArrayList;

/**
 * This class manages a block of firmware data with a destination start address.
 */
class FirmwareBlock {

    private final long startAddress;	///< Destination start address
    /**
     * The 1024-byte capacity matches the step writeByte() uses for the next block address.
     */
    private final ArrayList<Byte> data = new ArrayList<Byte>(1024);
    private int readPos = 0;		///< The next position to read bytes from.
    
    private boolean startSent;	///< Is the start of data mark already sent?
    private boolean endSent;	///< Has the end of data mark been sent?

    FirmwareBlock(long startAddress) {
        this.startAddress = startAddress;
    }

    /**
     * Check if there are any remaining bytes to read.
     *
     * @return true if there is any data not already read
     */
    boolean hasRemaining() {
        return remainingBytes() > 0;
    }

    /**
     * @return the number of remaining bytes not yet read
     */
    private int remainingBytes() {
        // An empty block reports nothing remaining.
        return (data.size() > 0) ? (data.size() - readPos) : 0;
    }

    /**
     * The number of free bytes for storing data in the block
     *
     * @return the number of bytes that can be stored in the block
     */
    private int freeSpace() {
        return 1024 - size();
    }

    /**
     * Check if adding more byes to this block is allowed
     *
     * @return true if more data can be added
     */
    boolean hasSpace() {
        return freeSpace() > 0;
    }

    /**
     * @return the number of byes in this block already
     */
    int size() {
        return data.size();
    }

    /**
     * Adds a byte of data to the block.
     *
     * @param b Byte to add
     * @return true if the block had space and the byte was added
     */
    boolean addByte(byte b) {
        // readPos moves with the data, so a loaded block reads as fully consumed until reset().
        boolean success = hasSpace();
        if (success) {
            data.add(b);
            readPos++;
        }

        return success;
    }

    /**
     * Read the next bytes in the block into a target buffer.
     * Copies as many bytes as possible from the block buffer to the
     * given target buffer.
     *
     * @param target         Output buffer
     * @param targetPos      Write position in the output buffer
     * @param maxSizeToCopy  Maximum number of bytes to write
     * @return       Number of bytes actually copied.
     */
    int readInto(int maxSizeToCopy, byte[] target, int targetPos) {
        int remainingBytes = remainingBytes();
        // E.g. with 16 bytes left and a limit of 18, 16 are copied; with none left, nothing is
        // copied.
        int copySize = (remainingBytes > maxSizeToCopy) ? maxSizeToCopy : remainingBytes;

        if (copySize > 0) {
            // Copy bytes until all bytes are copied.
            for (int i=0; i < copySize; i++) {
                target[targetPos + i] = data.get(readPos++);
            }
        }

        return copySize;
    }

    /**
     * Write the block start opcode followed by the 4 byte start address into the given buffer.
     * Intended for block initialisation when the data is first read.
     *
     * @param target The output buffer
     * @return The number of bytes written
     */
    int writeStart(byte[] target) {
        // Only the low 32 bits of the address are sent, little endian, e.g. 0x8000 as 00 80 00 00.
        int bytesWritten = 5;
        target[0] = (byte) FCP_Packet.FCP_OpCode.DATA_BLOCK_START;
        target[1] = (byte)startAddress;
        target[2] = (byte)(startAddress >> 8);
        target[3] = (byte)(startAddress >> 16);
        target[4] = (byte)(startAddress >> 24);
        startSent = true;

        return bytesWritten;
    }

    /**
     * Write the data size to the buffer as two little-endian bytes
     * Intended to close the block when all data is read. This message
     * is the opposite of writeStart()
     *
     * @param target The output buffer
     * @return The number of bytes written
     */
    int writeEnd(byte[] target) {
        int bytesWritten = 3;
        int blockSize = size();
        target[0] = (byte) FCP_Packet.FCP_OpCode.DATA_BLOCK_END;
        // Size is at most 1024, so it fits two bytes, e.g. 1024 as 00 04.
        target[1] = (byte)blockSize;
        target[2] = (byte)(blockSize >> 8);
        endSent = true;

        return bytesWritten;
    }

    /**
     * Rewind the read position and clear the sent marks to prepare for another
     * firmware transfer.
     */
    void reset() {
        // The data is kept; only the read position and sent marks are cleared.
        readPos = 0;
        startSent = false;
        endSent = false;
    }

    boolean isEndSent() {
        return endSent;
    }

    boolean isStartSent() {
        return startSent;
    }

    long getStartAddress() {
        return startAddress;
    }
}
