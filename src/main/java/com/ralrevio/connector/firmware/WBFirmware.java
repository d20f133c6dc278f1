package com.ralrevio.connector.firmware;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a string array of *.wfb bootloader data.
 */
public class WBFirmware {
    private static final String TAG = "WBFirmware";
    private static final Logger L = new Logger(TAG);

    // The maximum number of bytes that can be transferred in a WFCP packet.
    public static final int WF_WFCP_MAX_PACKET_SIZE = 20;
    // The maximum code block size in bytes.
    static final int WF_WAHOO_BLUE_MAX_CODE_BLOCK_SIZE = 1024;
    // The initial capacity of the code block list.
    private static final int WF_WAHOO_BLUE_MAX_CODE_BLOCKS = 32;
    // The list of code blocks used to store the contents of the *.wfb when it is loaded.
    @NonNull private ArrayList<WBCodeBlock> codeBlocks =
            new ArrayList<>(WF_WAHOO_BLUE_MAX_CODE_BLOCKS);
    // The currently active code block, used when transmitting the firmware bytes to the target micro.
    @Nullable private WBCodeBlock currentCodeBlock = null;
    // The index of the code block currently being loaded when transmitting the
    // firmware bytes to the target micro.
    private int blockIndex = 0;
    // The checksum of the A image, as given in the *.wfb file.
    private int usChecksumA = 0x0000;
    // The checksum of the B image, as given in the *.wfb file.
    private int usChecksumB = 0x0000;
    /**
     * Set only from "a_full:" and "b_full:" lines, and sent in the end-of-transfer message only
     * when bootloadCommandVersion is below 2.
     */
    private int usChecksumA_Full, usChecksumB_Full;
    // The checksum of the Interrupt Vector Table (IVT), as given in the *.wfb file.
    private int usChecksumIVT = 0x0000;
    // The size of the A image data in bytes.
    private int usSizeA = 0x0000;
    // The size of the B image data in bytes.
    private int usSizeB = 0x0000;
    private int usSizeA_Full, usSizeB_Full;
    // The current packet sequence id for this code block, used when transmitting the firmware bytes to the target micro.
    // For each new code block, this is reset to zero.
    private char ucSequence;
    // A flag used to keep track of whether the end of transmission indication has been sent to the
    // target micro, when transmitting the firmware bytes.
    private boolean bEndTransferSent;
    // The version of the bootload command which will be used to format the end of transfer packet.
    private int bootloadCommandVersion = 0;
    // Indicates whether the file is encrypted or not.
    private boolean isEncrypted;

    /**
     * Attempt to load the data from an array of string lines.
     * @param strLines The array of string lines.
     * @return true if the loading was successful, otherwise false.
     */
    boolean loadFromLineArray(@NonNull List<String> strLines) {
        // An empty list is rejected before anything is parsed, so the object keeps no blocks.
        boolean result = strLines.size() > 0;

        if (!result) {
            return false;
        }

        // Parse each string line in the array.
        for (String line : strLines) {
            // Blank lines are skipped without ending the load.
            if (line.length() != 0) {
                if (!parseLine(line)) {
                    // If there is an error, bail out of the loop.
                    result = false;
                    break;
                }
            }
        }

        return result;
    }


    /**
     *
     * @return The percentage of code blocks that have been loaded to the target micro, 0 - 100.
     */
    public int blockPercent() {
        // Integer division, e.g. 3 of 8 blocks gives 37. Call this only once blocks are loaded,
        // because the divisor is the block count. Right after loading it reads 100, because
        // addBlock raises blockIndex for each block.
        return (blockIndex * 100) / codeBlocks.size();
    }

    /**
     *
     * @return The total number of byte in the program.
     */
    public int codeSize() {
        int result = 0;

        for (WBCodeBlock codeBlock : codeBlocks) {
            int thisBlockSize = codeBlock.length();
            result += thisBlockSize;
        }

        return result;
    }

    /**
     *
     * @return True if this object has data to load to the target micro otherwise false.
     */
    public boolean hasDataToSend() {
        // Stays true until the end-of-transfer packet is encoded. resetCodePointer makes it true
        // again.
        return codeBlocks.size() > 0 && !bEndTransferSent;
    }

    /**
     *
     * @return the address of the first byte of this firmware, or 0 if there are no bytes in this object.
     */
    public long ulBaseAddress() {
        long result = 0;
        if (codeBlocks.size() > 0) {
            // The start address of the first '@' line in file order.
            result = codeBlocks.get(0).getStartAddress();
        }
        return result;
    }


    /**
     * Add a new blank code block, starting at the given address. The current code block pointer
     * will be set to this new block.
     *
     * @param ulAddress The base address of this block of flash memory.
     * @return A WBCodeBlock
     */
    private WBCodeBlock addBlock(long ulAddress) {
        WBCodeBlock newBlock = new WBCodeBlock(ulAddress);
        codeBlocks.add(newBlock);
        // During loading blockIndex counts the blocks added. resetCodePointer sets it back to 0
        // before sending.
        blockIndex++;
        currentCodeBlock = newBlock;
        return currentCodeBlock;
    }

    /**
     * Add a byte to the current code block. If the block size limit is reached, then add a new
     * block, and the byte to the latest block.
     *
     * @param ucByte The byte to add to the firmware data.
     */
    private void addCodeByte(byte ucByte) {
        // Code bytes need an earlier '@' line. currentCodeBlock is set only by addBlock and
        // resetCodePointer.
        if (currentCodeBlock.hasRemainingCapacity()) {
            currentCodeBlock.addByte(ucByte);
        } else {
            // The next block starts 1024 bytes after this one, e.g. a full block at 0x1000
            // continues at 0x1400. The address run stays unbroken only if a full block holds
            // exactly that many bytes.
            long ulAddress = currentCodeBlock.getStartAddress() + WF_WAHOO_BLUE_MAX_CODE_BLOCK_SIZE;
            addBlock(ulAddress);
            currentCodeBlock.addByte(ucByte);
        }
    }

    /**
     * Extract the starting address from the given line, and format as a Long number.
     *
     * @param addressLine the address line.
     * @return the starting address of the current block.
     */
    private long parseAddress(@NonNull String addressLine) {
        // The address text has the format "@1002", ignore the "@" and treat the rest as hex data.
        String address = addressLine.substring(1, addressLine.length());
        // A value such as "@1002" gives 0x1002. A non-hex value throws, and fromFile turns that
        // into a null result.
        return Long.parseLong(address, 16);
    }

    /**
     * Parse a checksum line.
     *
     * @param checksumLine The checksum line in the *.wfb file, that is a line starting with ';'.
     * @return true if the line is correct, otherwise false.
     */
    private boolean parseChecksum(@NonNull String checksumLine) {
        boolean result = false;

        // Split the checksum line up at space characters.
        String[] strings = checksumLine.split(" ");
        // Needs at least ";", the code, and the LSB and MSB tokens, e.g. "; a: 34 12".
        if (strings.length > 3) {
            // Expect to see two, two-character hex strings to make up 2 bytes of checksum data.
            if (strings[2].length() == 2 && strings[3].length() == 2) {
                char ucLSB = (char) Integer.parseInt(strings[2], 16);
                char ucMSB = (char) ((char) Integer.parseInt(strings[3], 16) << 8);
                // Little-endian pair: "34 12" gives 0x34 | 0x1200 = 0x1234.
                int usChecksum = ucLSB | ucMSB;

                // Determine which type of checksum this line provides.
                String checksumCode = strings[1];
                if(checksumCode.equals("a:"))
                {
                    this.usChecksumA = usChecksum;

                    // The size pair is optional here. Without it the size keeps its earlier value,
                    // which is 0 at first.
                    if(strings.length > 5)
                    {
	                    if(strings[4].length() == 2 && strings[5].length() == 2)
		                {
			                ucLSB = (char) Integer.parseInt(strings[4], 16);
			                ucMSB = (char) ((char) Integer.parseInt(strings[5], 16) << 8);
			                this.usSizeA = ucLSB | ucMSB;
		                }
                    }
                    result = true;
                }
                else if(checksumCode.equals("b:"))
                {
                    this.usChecksumB = usChecksum;

	                if(strings.length > 5)
	                {
		                if(strings[4].length() == 2 && strings[5].length() == 2)
		                {
			                ucLSB = (char) Integer.parseInt(strings[4], 16);
			                ucMSB = (char) ((char) Integer.parseInt(strings[5], 16) << 8);
			                this.usSizeB = ucLSB | ucMSB;
		                }
	                }
                    result = true;
                }
                else if(checksumCode.equals("i:") || checksumCode.equals("v:"))
                {
                    // The IVT checksum goes into the end-of-transfer message under both command
                    // versions.
                    this.usChecksumIVT = usChecksum;
                    result = true;
                }
                else if(checksumCode.equals("a_enc:"))
                {
                    // Only the flag is kept. The parsed checksum bytes are dropped.
                    this.isEncrypted = true;
                    result = true;
                }
                else if(checksumCode.equals("b_enc:"))
                {
                    this.isEncrypted = true;
                    result = true;
                }
                else if(checksumCode.equals("a_full:"))
                {
                    this.usChecksumA_Full = usChecksum;
                    // Unlike "a:" and "b:", the size pair is read without checks. A line with
                    // fewer than six tokens throws, and fromFile returns null.
                    ucLSB = (char) Integer.parseInt(strings[4], 16);
                    ucMSB = (char) ((char) Integer.parseInt(strings[5], 16) << 8);
                    this.usSizeA_Full = ucLSB | ucMSB;

                    result = true;
                }
                else if(checksumCode.equals("b_full:"))
                {
                    this.usChecksumB_Full = usChecksum;
                    ucLSB = (char) Integer.parseInt(strings[4], 16);
                    ucMSB = (char) ((char) Integer.parseInt(strings[5], 16) << 8);
                    this.usSizeB_Full = ucLSB | ucMSB;

                    result = true;
                }
            }
        }

        // Unknown codes give false, but parseLine ignores this result.
        return result;
    }


    /**
     * Parse a line containing program data.
     * Each line consists of bytes of program data, each expressed as two ascii hex characters.
     * The bytes are added to the current code block. When it is full, a new code block is started
     * at the following address, so code blocks are all continuous sequences of code.
     *
     * @param codeLine A line containing program data.
     * @return true if the parsing went okay, otherwise false.
     */
    private boolean parseCode(@NonNull String codeLine) {
        boolean result = false;

        // Split the string at ' ' characters.
        String[] hexStrings = codeLine.split(" ");
        // For a non-empty line, split returns at least one element, so this is true for every line
        // reaching here.
        if (hexStrings.length > 0) {
            result = true;
            for (String hexString : hexStrings) {
                // Tokens that are not two characters long, such as the empty ones from doubled
                // spaces, are skipped silently.
                if (hexString.length() == 2) {
                    // The cast keeps the low 8 bits, so "FF" is stored as -1.
                    byte ucByte = (byte) Integer.parseInt(hexString, 16);
                    addCodeByte(ucByte);
                }
            }
        }
        return result;
    }


    /**
     * Parse the given line, and act depending on its contents.
     *
     * @param line A single string line from the *.wfb file. This can indicate data line, an address line,
     *             a version line, a checksum line, or the end of file mark.
     * @return true if the given line is parsed OK, otherwise false.
     */
    private boolean parseLine(@NonNull String line) {
        boolean result;

        // Check the string length, otherwise we will have nothing to parse.
        result = line.length() > 0;

        if (!result) {
            return false;
        }

        char firstChar = line.charAt(0);
        switch (firstChar) {
            // Checksum or version line
            case ';':
                // Version lines also start with ';', so they must be tested before the checksum
                // branch.
                if (line.startsWith("; v:")) {
                    // A version line that gives a byte pair is read like a checksum line.
                    if (!parseVersion(line)) {
                        parseChecksum(line);
                    }
                } else {
                    parseChecksum(line);
                }
                // Comment lines are always accepted, whatever parseVersion or parseChecksum
                // returns.
                result = true;
                break;

            // Address line
            case '@':
                long ulAddress = parseAddress(line);
                // addBlock has already made the new block current, and the check below confirms
                // its start address.
                currentCodeBlock = addBlock(ulAddress);
                result = currentCodeBlock.getStartAddress() == ulAddress;
                break;

            // End of file
            case 'q':
                // 'q' does not stop the loop, so any lines after it are still parsed.
                result = true;
                break;

            default:
                // Any other leading character is treated as a line of hex bytes.
                result = parseCode(line);
                break;
        }

        return result;
    }

    /**
     * Check a version line.
     *
     * @param versionLine The version line in the *.wfb file, that is a line starting with '; v:'.
     * @return true if the line is in the expected format, otherwise false.
     */
    private boolean parseVersion(@NonNull String versionLine) {
        boolean result = false;
        String[] strings = versionLine.split(" ");
        if (strings.length > 2) {
            String versionString = strings[2];
            strings = versionString.split("\\.");

            if (strings.length > 3) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Reset the program bytes pointer in each code block to zero, and the internal data used when sending
     * the program bytes to the target micro. The firmware is then in a position to be sent.
     *
     * This should be called before each loading operation.
     *
     * @return true if all code blocks got reset okay, otherwise false.
     */
    public boolean resetCodePointer() {
        boolean result = codeBlocks.size() > 0;
        // With no blocks nothing is changed, and currentCodeBlock may stay null.
        if (!result) {
            return false;
        }

        // Set the pointer back to the start of each code block.
        for (WBCodeBlock block : codeBlocks) {
            block.resetCodePointer();
        }

        // Sending restarts at the first block with a fresh sequence, and hasDataToSend becomes
        // true again.
        currentCodeBlock = codeBlocks.get(0);
        blockIndex = 0;
        ucSequence = 0;
        bEndTransferSent = false;

        return true;
    }

    /**
     * Construct a packet of data to send to the target micro, or indicate the end of a block of data
     * or the end of the transfer using the correct control bytes.
     *
     * @param packetData The packet to be constructed.
     * @return The packet control byte, or zero if no packet was constructed.
     */
    public byte encodeDataPacket(ByteBuffer packetData) {
        // Each call sends the next step of this order: block start (4), data packets (5), block
        // end (6), then the next block's start, and finally end of transfer (7). After that every
        // call returns 0. resetCodePointer must run first so that currentCodeBlock is set.
        byte retVal = 0;
        int bytesToCopy = 0;

        // Create a byte array to hold up to one packet of data.
        byte[] aucBuffer = new byte[WF_WFCP_MAX_PACKET_SIZE];

        // The assert only has an effect when assertions are enabled at run time.
        assert currentCodeBlock != null;
        if (currentCodeBlock.hasRemainingBytes()) {
            if (!currentCodeBlock.isStartSent()) {
                // If there is no packet control data sent for the current code block, load the start ID and block
                // start address.
                L.v("encodeDataPacket block start", currentCodeBlock.getStartAddress());
                bytesToCopy = currentCodeBlock.encodeStartPacket(aucBuffer);
                ucSequence = 0;
                retVal = 4;
            } else {
                // Copy the code data to the packet, and increment the packet id.
                L.v("encodeDataPacket packet", (int) ucSequence);
                // Offset within the packet where byte are to be placed, the first two
                // bytes are used for transferring control data.
                int nOffset = 2;

                // Set the packet start byte.
                aucBuffer[0] = 5;
                // The sequence restarts at 0 for each block. The byte cast wraps it after 255.
                aucBuffer[1] = (byte) ucSequence++;

                // Copy the code data to the buffer.
                nOffset += currentCodeBlock.copyBytes(WF_WFCP_MAX_PACKET_SIZE - nOffset, aucBuffer, nOffset);

                retVal = 5;

                bytesToCopy = nOffset;
            }
        } else if (!currentCodeBlock.isEndSent()) {
            // Assemble an end-of-block indicator message.
            L.v("encodeDataPacket end of block", blockIndex, currentCodeBlock.length());
            bytesToCopy = currentCodeBlock.encodeEndPacket(aucBuffer);
            retVal = 6;
        }
        else {
            // There is not more data to be transmitted in the current code block.
            if (blockIndex < (codeBlocks.size() - 1)) {
                // There is a further block of data to be transmitted, get ready to send another
                // block start packet.
                blockIndex++;
                currentCodeBlock = codeBlocks.get(blockIndex);
                ucSequence = 0;

                L.v("encodeDataPacket new block", blockIndex, currentCodeBlock.getStartAddress());
                bytesToCopy = currentCodeBlock.encodeStartPacket(aucBuffer);
                ucSequence = 0;
                retVal = 4;
            } else if (!bEndTransferSent) {
                // There is not more data to be transmitted overall.
                L.v("encodeDataPacket end of transfer");
                bytesToCopy = encodeEndOfTransferMessage(aucBuffer);
                bEndTransferSent = true;
                retVal = 7;
                // Matches the 11 that encodeEndOfTransferMessage returns.
                bytesToCopy = 11;
            } else {
                L.v("encodeDataPacket nothing to load", codeBlocks.size(), blockIndex);
            }
        }

        // All 20 buffer bytes are written from the current position, so packetData needs 20 bytes
        // remaining. The position is then set to the used length, and callers read the packet
        // length from it. With nothing to send it becomes 0.
        if (bytesToCopy > 0) {
            for (int i = 0; i < aucBuffer.length; i++) {
                packetData.put(aucBuffer[i]);
            }
        }
        packetData.position(bytesToCopy);
        return retVal;
    }


    /**
     * @return the size of the end-of-transfer message.
     */
    private int encodeEndOfTransferMessage(byte[] buffer) {
        L.v("encodeEndOfTransferMessage" + bootloadCommandVersion + " csa: " + usChecksumA + ", csb: " + usChecksumB
                + ", civ: " + usChecksumIVT);
        // Layout: control byte 7, then three checksums and two sizes, each 16 bits with the LSB
        // first: 1 + 5 × 2 = 11.
        int bytesToCopy = 11;

        buffer[0] = 7;
        // Version 2 and above sends the "a:"/"b:" values. Lower versions, including the default 0,
        // send the "a_full:"/"b_full:" values.
        if(bootloadCommandVersion >= 2)
        {
            // Load the two checksums and the IVT checksum, LSB then MSB.
            buffer[1] = (byte) usChecksumA;
            buffer[2] = (byte) (usChecksumA >> 8);
            buffer[3] = (byte) usChecksumB;
            buffer[4] = (byte) (usChecksumB >> 8);
            buffer[5] = (byte) usChecksumIVT;
            buffer[6] = (byte) (usChecksumIVT >> 8);

            buffer[7] = (byte) usSizeA;
            buffer[8] = (byte) (usSizeA >> 8);
            buffer[9] = (byte) usSizeB;
            buffer[10] = (byte) (usSizeB >> 8);
        }
        else
        {
            // Load the two checksums and the IVT checksum, LSB then MSB.
            buffer[1] = (byte) usChecksumA_Full;
            buffer[2] = (byte) (usChecksumA_Full >> 8);
            buffer[3] = (byte) usChecksumB_Full;
            buffer[4] = (byte) (usChecksumB_Full >> 8);
            buffer[5] = (byte) usChecksumIVT;
            buffer[6] = (byte) (usChecksumIVT >> 8);

            buffer[7] = (byte) usSizeA_Full;
            buffer[8] = (byte) (usSizeA_Full >> 8);
            buffer[9] = (byte) usSizeB_Full;
            buffer[10] = (byte) (usSizeB_Full >> 8);
        }
        return bytesToCopy;
    }

    public byte getEncryptedByte()
    {
        // 1 if any "a_enc:" or "b_enc:" line was read, otherwise 0.
        return (byte) (this.isEncrypted ? 1 : 0);
    }

    public boolean isEncrypted()
    {
        return this.isEncrypted;
    }

    /**
     * Set the version of the command protocol to be used.
     *
     * @param bootloadCommandVersion the bootload command version
     */
    public void setBootloadCommandVersion(byte bootloadCommandVersion) {
        L.d("setBootloadCommandVersion", bootloadCommandVersion);
        // The byte is sign-extended, so a negative value selects the below-2 layout.
        this.bootloadCommandVersion = bootloadCommandVersion;
    }

    /**
     * Static helper function for creating a new WBFirmware from a *.wfb file.
     *
     * @param file the wfb file
     * @return a new WBFirmware instance, or null if the file could not be read or parsed.
     */
    @Nullable
    public static WBFirmware fromFile(@NonNull File file) {
        try {
            List<String> lines = new ArrayList<>();
            FileHelper.Result result = FileHelper.readLines(file, lines);

            if (result != FileHelper.Result.SUCCESS) {
                L.e("fromFile reading file FAILED", file, result);
                return null;
            }

            WBFirmware firmware = new WBFirmware();
            if (!firmware.loadFromLineArray(lines)) {
                L.e("fromFile parsing file FAILED", file);
                return null;
            }
            return firmware;
        } catch (Exception e) {
            L.e("fromFile", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

}
