/*
 * Collects up to 1024 code bytes for one flash block and encodes them as bootloader packets: a
 * start packet with the target address, data chunks copied out in pieces, and an end packet with
 * the block length. The add and copy steps share one index, so the caller fills the block with
 * addByte, calls resetCodePointer to rewind it, sends the start packet, copies chunks until
 * hasRemainingBytes is false, then sends the end packet. The two flags record that progress, and
 * resetCodePointer clears them so the block can be sent again.
 */
package com.ralrevio.connector.firmware;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Class to manage administration of writing the code blocks to the peripheral
 *
 */

//----------------- Constants for Bootloader ------------------------------
class WBCodeBlock {

    /**
     * The block length goes into the two-byte end packet, so this limit must stay below 65536.
     */
    private final static int CODE_MAX_SIZE = 0x400;    // 1024 bytes
    private final static int START_SIZE = 5;           // message size, packet type plus 4 bytes for the start address
    private final static int END_SIZE = 3;             // message size, packet type plus 2 bytes for the block length

    private final ArrayList<Byte> code = new ArrayList<Byte>(CODE_MAX_SIZE);    // Array of bytes to be written to the flash block
    /**
     * Shared by addByte, which moves it to the end of the list, and copyBytes, which reads from
     * it. It must be rewound with resetCodePointer between filling and copying.
     */
    private int codeIndex = 0;                      // Pointer to the next byte to be encoded
    private final long ulStartAddress;              // Address to write the block to e.g. 0x80000000
    private boolean bStartSent;               // True if the start packet has been sent
    private boolean bEndSent;                 // True if the end packet has been sent

    /**
     * Class constructor
     */
    WBCodeBlock(long ulAddress) {
        ulStartAddress = ulAddress;
    }

    /**
     * Returns true if there are more bytes that can be encoded and sent
     *
     * @return True if there are more bytes that can be encoded and sent. False if not
     */
    boolean hasRemainingBytes() {
        int remaining_bytes = remainingBytes();
        return remaining_bytes > 0;
    }

    /**
     * Returns the number of remaining code bytes
     *
     * @return Integer number of remaining bytes
     */
    private int remainingBytes() {
        // An empty block reports zero remaining bytes, whatever the index.
        int result = 0;
        if (code.size() > 0) {
            result = code.size() - codeIndex;
        }
        return result;
    }

    /**
     * Returns true if there is still space to add more bytes to the block
     *
     * @return True if the block can take more bytes
     */
    boolean hasRemainingCapacity() {
        int capacity = remainingCapacity();
        return capacity > 0;
    }

    /**
     * Returns the number of unused code byte currently in the block
     *
     * @return Integer number of available bytes
     */
    private int remainingCapacity() {
        // Ranges from 1024 for an empty block down to 0 when full.
        return CODE_MAX_SIZE - this.length();
    }

    /**
     * Returns the number of used code byte currently in the block
     *
     * @return Integer number of used bytes
     */
    int length() {
        return code.size();
    }

    /**
     * Method adds a provided byte value to the code array
     *
     * @param ucByte Byte value to be added to the block
     * @return True if the byte was added successfully, false if the block is full
     */
    boolean addByte(byte ucByte) {
        // Once the block is full, further bytes are refused rather than dropped silently, so the
        // caller can start a new block with the byte that failed.
        boolean result = this.hasRemainingCapacity();
        if (result) {
            code.add(ucByte);
            // Moving the index here leaves nothing to copy until resetCodePointer runs; after 10
            // adds, remainingBytes is 10 - 10 = 0.
            codeIndex++;
        }
        return result;
    }

    /**
     * Copy the incoming number of bytes of code to the array at the index provided
     *
     * @param ucCount      number of bytes to copt to the data array
     * @param data         reference to the array to receive the code bytes
     * @param copyToStartIndex  index to copy the data to
     * @return integer number of bytes copied
     */
    int copyBytes(int ucCount, @NonNull byte[] data, int copyToStartIndex){
        int result;
        // With 300 bytes left and a request for 20, 20 are copied; with 12 left, only 12 are
        // copied. A request of zero or less copies nothing.
        int remaining_bytes = this.remainingBytes();
        if (remaining_bytes > ucCount) {
            result = ucCount;
        }
        else {
            result = remaining_bytes;
        }

        if (result > 0){
            for (int j=0; j<result; j++) {
                // The destination must hold copyToStartIndex + result bytes. Each copy moves the
                // shared index forward, so successive calls return the block in order.
                data[j+copyToStartIndex] = this.code.get(this.codeIndex++);
            }
        }
        return result;
    }

    /**
     * This method populates the data array, assumned to be part of a large array, with
     * an encoded DFU packet.
     *
     * @param data reference of the array into which the encoded DFU packet is to be stored.
     * @return Integer size of the data packet.
     */
    int encodeStartPacket(@NonNull byte[] data) {
        // The destination array must be at least 5 bytes long.
        data[0] = 4;    // set address command

        // The address is stored least significant byte first, so 0x08001000 becomes 00 10 00 08 in
        // bytes 1 to 4.
        data[1] = (byte) (ulStartAddress);
        data[2] = (byte) ((ulStartAddress) >> 8);
        data[3] = (byte) ((ulStartAddress) >> 16);
        data[4] = (byte) ((ulStartAddress) >> 24);

        bStartSent = true;

        return START_SIZE;
    }

    /**
     * This method populates a array with the end packet for the block
     *
     * @return Integer size of the data packet.
     */
    int encodeEndPacket(@NonNull byte[] data) {
        int result;
        int packet_size = END_SIZE;
        // Counts every byte in the block, not just those copied so far.
        int actual_bytes = this.length();

        data[0] = 6;    // flash command

        // Least significant byte first; a full 1024-byte block gives 0x00 then 0x04. The array
        // must be at least 3 bytes long.
        data[1] = (byte) (actual_bytes);
        data[2] = (byte) ((actual_bytes) >> 8);

        result = packet_size;

        bEndSent = true;

        return result;
    }
    
    /**
     * Reset state of the block
     */
    void resetCodePointer() {
        // Leaves the stored bytes in place, so the same block can be sent again from its start
        // packet.
        this.codeIndex = 0;
        this.bStartSent = false;
        this.bEndSent = false;
    }

    /**
     * Check the state of the block
     * @return True if the Block's end packet has been sent, else false
     */
    boolean isEndSent() {
        return this.bEndSent;
    }

    /**
     * Check the state of the block
     * @return True if the Block's start packet has been sent, else false
     */
    boolean isStartSent() {
        return this.bStartSent;
    }

    /**
     * Check the code's start address of the code in this block
     * @return Long number of the block's start address.
     */
    long getStartAddress() {
        return this.ulStartAddress;
    }
}
