/*
 * Parses a text firmware image into address-tagged blocks of at most 1024 bytes, then replays
 * those blocks as packets of at most 20 bytes for a bootloader transfer. fromFile reads the lines,
 * and parseLine routes each one by its first character to header, address or data handling.
 * writeByte fills the current FirmwareBlock and opens a contiguous block when that one is full.
 * Adding a byte also advances the block's read position, so a freshly parsed image has nothing to
 * read until resetCodePointer rewinds every block. After that, repeated encodeDataPacket calls
 * move blockIndex and packetSequence through block start, data, block end and a final
 * end-of-transfer packet, whose layout depends on the version set through
 * setBootloadCommandVersion.
 */
package com.ralrevio.connector.firmware;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.firmware.FCP_Packet;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WBFirmware {
	
	private static final Logger log = new Logger("WBFirmware");

	/**
	 * A data packet spends two bytes on opcode and sequence, which leaves 18 bytes of payload per
	 * packet.
	 */
	public static final int WF_WFCP_MAX_PACKET_SIZE = 20;
	public static class WBFirmwareVersionDescriptor {
		public String firmwareName;
		public String firmwareVendor;
		public String firmwareVersion;
		public String firmwareVersionComment;
    	public boolean currentVersion = false;
    	public long firmwareFileCRC32;
	}
		
	private ArrayList<FirmwareBlock> blocks = new ArrayList<FirmwareBlock>(32);
	private FirmwareBlock currentBlock = null;
	
	/**
	 * While parsing, startBlock increments this once per block created; while sending, it is the
	 * index of the block being transmitted.
	 */
	private int blockIndex = 0;			///< Loading position in the data
	private int checksumA = 0x0000;		///< Little endian checksum for bank A.
	private int checksumB = 0x0000;		///< Little endian checksum for bank B.
	private int imageVersion = 0x0000;	///< Little endian version of the image file.
	
	private int extraChecksumA = 0x0000;	///< Extra little endian checksum for bank A.
	private int extraChecksumB = 0x0000;	///< Extra little endian checksum for bank B.

	private int fullAddressA;
	private int fullAddressB;
	private int fullChecksumA;
	private int fullChecksumB;
	/**
	 * Reset to 0 at each block start and incremented per data packet; only its low byte is sent,
	 * so a full 1024-byte block uses sequences 0 to 56 (56 payloads of 18 bytes plus one of 16).
	 */
	private char packetSequence;		 ///< Sequence number in the data block


	/**
	 * Set once the end-of-transfer packet has been built; after that hasDataToSend is false and
	 * encodeDataPacket produces nothing.
	 */
	private boolean endSent = false;

	/**
	 * Values of 2 or more select the checksum layout of the end-of-transfer packet; anything
	 * lower, including the initial 0 or a negative byte, selects the full address and checksum
	 * layout.
	 */
	private int bootloadVersion = 0;
	private boolean encrypted;
	
	private void writeByte(byte b) {
		// New block?
		if (!currentBlock.hasSpace())  {
			// The new block continues the address range, so data after "@8000" spills into a block
			// at 0x8400 once its 1024th byte is stored.
			currentBlock = startBlock(currentBlock.getStartAddress() + 1024);
		}
		currentBlock.addByte(b);
	}
	
	//
	// Parses the lines of a firmware file
	//
	
	boolean parseLines(List<String> lines) {
		// An empty list fails at once, blank lines are skipped, and parsing stops at the first
		// line that parseLine rejects.
		boolean isOK = lines.size() > 0;
		
		if (!isOK) {
			return isOK;
		}
		
		Iterator<String> li = lines.iterator();
		String line = null;
		while(li.hasNext()) {
			line = li.next();
			if (line.length()==0) continue;
			
			if (!parseLine(line)) {
				isOK = false;
				break;
			}
		}
		return isOK;
	}

	public int blockPercent() {
		// Example: with blockIndex 3 and 8 blocks this gives 300 / 8 = 37, because integer
		// division truncates.
		return  blockIndex * 100 / blocks.size();	
	}
		
	public int codeSize() {
		int sum = 0;
		for (FirmwareBlock block : blocks) {
			sum += block.size();
		}
		return sum;
	}
	
	public boolean hasDataToSend()	{
		// Only the end-of-transfer flag is checked here, not how many blocks or bytes are still
		// unsent.
		return ((blocks.size() > 0) && !endSent);
	}
	
	public long ulBaseAddress()	{
		long startAddress = 0x0000;
		if (blocks.size() > 0) {
			FirmwareBlock first_block = blocks.get(0);
			startAddress = first_block.getStartAddress();
		}
		return startAddress;
	}

	private FirmwareBlock startBlock(long startAddress) {
		FirmwareBlock block = new FirmwareBlock(startAddress);
		blocks.add(block);
		blockIndex++;
		currentBlock = block;
		
		return currentBlock;
	}
		
	private long parseAddress(String line) {
		long address = 0x0000;
		// Everything after the leading '@' is read as hexadecimal, so "@8000" gives 0x8000, and a
		// non-hex character throws NumberFormatException.
		String addressString = line.substring(1, line.length());
		address = Long.parseLong(addressString, 16);
		return address;
	}
	
	private boolean parseHeaderLine(String line) {
		boolean isOK = false;
		//Tokenise - quick and dirty
		String[] tokens = line.split(" ");
		// Header lines take the form "; key: LL HH ...", so tokens[1] is the key and tokens[2] and
		// tokens[3] are the low and high byte in hex. Every key, including the _enc ones, needs
		// these two two-character tokens, or isOK stays false.
		if (tokens.length > 3 && tokens[2].length() == 2  && tokens[3].length() == 2) {
			int checksumPair = 0;
			char low = (char)Integer.parseInt(tokens[2], 16);
			char high = (char)Integer.parseInt(tokens[3], 16);
			// Example: "; a: 34 12" gives low 0x34, high 0x12 and a pair of 0x1234.
			checksumPair = (char) (high << 8) | low;		
			if (tokens[1].equals("a:")) {				
				checksumA = checksumPair;
				// The optional second pair fills the extra checksum; without it, the earlier value
				// (0 at first) is kept.
				if (tokens.length > 5 && tokens[4].length() == 2 && tokens[5].length() == 2) {
					low = (char)Integer.parseInt(tokens[4], 16);
					high = (char)Integer.parseInt(tokens[5], 16);
					extraChecksumA = (char) (high << 8) | low;
				}
				isOK = true;
			} 
			else if (tokens[1].equals("b:")) {
				checksumB = checksumPair;
				if (tokens.length > 5 && tokens[4].length() == 2 && tokens[5].length() == 2) {
					low = (char)Integer.parseInt(tokens[4], 16);
					high = (char)Integer.parseInt(tokens[5], 16);
					extraChecksumB = (char) (high << 8) | low;
				}
				isOK = true;
			}
			else if (tokens[1].equals("i:") || tokens[1].equals("v:")) {
				// Both keys set the image version, so a "; v:" line that parseVersion does not
				// accept ends up here.
				imageVersion = checksumPair;
				isOK = true;				
			}
			else if (tokens[1].equals("a_enc:")) {
				encrypted = true;
				isOK = true;				
			}
			else if (tokens[1].equals("b_enc:")) {
				encrypted = true;
				isOK = true;				
			}
			else if (tokens[1].equals("a_full:")) {
				// For the _full keys, the first pair is stored as the address and the second pair
				// as the checksum.
				fullAddressA = checksumPair;
				// Tokens 4 and 5 are read without a length check, so a line with only one pair
				// throws ArrayIndexOutOfBoundsException, which fromFile catches.
				low = (char)Integer.parseInt(tokens[4], 16);
				high = (char)Integer.parseInt(tokens[5], 16);
				fullChecksumA = (char) (high << 8) | low;
				isOK = true;				
			}
			else if (tokens[1].equals("b_full:")) {
				fullAddressB = checksumPair;
				low = (char)Integer.parseInt(tokens[4], 16);
				high = (char)Integer.parseInt(tokens[5], 16);
				fullChecksumB = (char) (high << 8) | low;
				isOK = true;				
			}
		}
		
		return isOK;
	}
	
	private boolean parseDataBytes(String line) {
		boolean isOK = false;
		String[] tokens = line.split(" ");
		if (tokens.length > 0) {
			isOK = true;
			byte newByte = 0;
			for (String byteStr : tokens) {
				// Only two-character tokens are taken as hex bytes and others are skipped; a
				// two-character token that is not hex throws.
				if (byteStr.length()==2) {
					newByte = (byte)Integer.parseInt(byteStr, 16);
					writeByte(newByte);
				}
			}
		}
		return isOK;
	}

	private boolean parseLine(String line) {
		boolean isOK = line.length()>0;
		
		if (!isOK) return isOK;
			
		char lineType = line.charAt(0);
			
		switch(lineType) {
		case ';':
			// Headers or comments
			if (line.startsWith("; v:")) {
				// Firmware version					
				if (!parseVersion(line)) {
					parseHeaderLine(line);
				}
			}
			else {
				parseHeaderLine(line);
			}
			// Header and comment lines never fail parsing, even when no known key is found.
			isOK = true;
			break;
		case '@':
			// Address
			long address = parseAddress(line);
			// Each address line opens a new block, and the data lines after it fill that block.
			currentBlock = startBlock(address);
			isOK = currentBlock.getStartAddress() == address;
			break;
		case 'q':
			// Eof
			isOK = true;
			break;
		default:	
			// Should be data bytes
			isOK = parseDataBytes(line);
		}

		return isOK;
	}
	
	private boolean parseVersion(String line) {
		boolean isOK = false;
		//Tokenise - quick and dirty
		String[] tokens = line.split(" ");
		if (tokens.length > 2) {
			String[] versionTokens = tokens[2].split("\\.");
			int numVersionTokens = versionTokens.length;
			// Only a third token with at least four dot-separated parts counts as a version.
			if (numVersionTokens > 3) {
				isOK = true;
			}
		}
		return isOK;
	}

	public boolean resetCodePointer() {
		boolean isOK = blocks.size() > 0;
		if (!isOK) {
			return isOK;
		}

	 	// Parsing leaves each block's read position at its end, so this rewind is what makes the
	 	// data readable for sending.
	 	for (FirmwareBlock block : blocks) {
	 		block.reset();
	 	}
	
		currentBlock = blocks.get(0);
		blockIndex = 0;
		packetSequence = 0;
		endSent = false;
		
		return isOK;
	}
	
	public byte encodeDataPacket(ByteBuffer outBuffer) {
		byte transferType = FCP_Packet.FCP_OpCode.NULL.getCode();
		int bytesWritten = 0;
		byte[] data = new byte[WF_WFCP_MAX_PACKET_SIZE];
						
		// Checked in order: data still unread, block end not yet sent, another block to start, end
		// of transfer not yet sent, and otherwise nothing.
		if (currentBlock.hasRemaining()) {
			// There is still data to send in the current block.
			if (!currentBlock.isStartSent()) {
	            // Block header containing the start address of the block
	            log.v("encodeDataPacket block start", currentBlock.getStartAddress());
	            bytesWritten = currentBlock.writeStart(data);
	            packetSequence = 0;
	            transferType = FCP_Packet.FCP_OpCode.DATA_BLOCK_START.getCode();
			}
			else {
	            // Regular packet with a data segment
	            log.v("encodeDataPacket packet", (int) packetSequence);
	            data[0] = FCP_Packet.FCP_OpCode.DATA_PACKET.getCode();
	            data[1] = (byte) packetSequence++;
	            // Example: a 40-byte block goes out as payloads of 18, 18 and 4 bytes with
	            // sequences 0, 1 and 2, giving bytesWritten of 20, 20 and 6.
	            int size = 18;
	            int offset = 2;
	            bytesWritten = 2 + currentBlock.readInto(size, data, offset);
	            transferType = FCP_Packet.FCP_OpCode.DATA_PACKET.getCode();
			}
		} else if (!currentBlock.isEndSent()) {
            // Block footer containing the length of data in the block.
            log.v("encodeDataPacket end of block", blockIndex, currentBlock.size());
            // For the 40-byte block, the footer carries the size as 0x28, 0x00.
            bytesWritten = currentBlock.writeEnd(data);
            transferType = FCP_Packet.FCP_OpCode.DATA_BLOCK_END.getCode();
		} else if (blockIndex < (blocks.size() - 1)) {
			// The next block's start packet is built in this same call, so no call ever returns an
			// empty packet between two blocks.
			blockIndex++;
			currentBlock = blocks.get(blockIndex); 
			packetSequence = 0;
            log.v("encodeDataPacket new block", blockIndex, currentBlock.getStartAddress());
            bytesWritten = currentBlock.writeStart(data);
            packetSequence = 0;
            transferType = FCP_Packet.FCP_OpCode.DATA_BLOCK_START.getCode();
		} else if (!endSent) {
			log.v("encodeDataPacket end of transfer");
			bytesWritten = writeEndOfTransferMessage(data);
            endSent = true;
            // 11 bytes are one opcode byte plus five 16-bit values.
            bytesWritten = 11;
            transferType = FCP_Packet.FCP_OpCode.END_TRANSFER.getCode();
		} 
		else {
            // Nothing left to send.
            log.v("encodeDataPacket nothing to load", blocks.size(), blockIndex);
		}
		
		// Copy the packet into the output buffer
		if (bytesWritten > 0) {
			// All 20 bytes of data are copied whatever the packet length, so outBuffer needs 20
			// free bytes from its position. The position is then set absolutely to the packet
			// length, or to 0 when nothing was built.
			for (int i=0; i < data.length; i++) {
				outBuffer.put(data[i]);
			}
		}
		
		// Set the position to the number of bytes written.
		outBuffer.position(bytesWritten);
		
		// NULL is returned when there was nothing left to send.
		return transferType;
	}
	
	private int writeEndOfTransferMessage(byte[] destination) {
        log.v("encodeEndOfTransferMessage" + bootloadVersion + " csa: " + checksumA + ", csb: " + checksumB + ", civ: " + imageVersion);

        int count = 0;
        destination[count++] = FCP_Packet.FCP_OpCode.END_TRANSFER.getCode();
        // Each branch writes five values low byte first; image version is the third value in both
        // layouts.
        if(bootloadVersion >= 2) {
            destination[count++] = (byte)checksumA;
            destination[count++] = (byte)(checksumA >> 8);
            destination[count++] = (byte)checksumB;
            destination[count++] = (byte)(checksumB >> 8);
            destination[count++] = (byte)imageVersion;
            destination[count++] = (byte)(imageVersion >> 8);
            destination[count++] = (byte)extraChecksumA;
            destination[count++] = (byte)(extraChecksumA >> 8);
            destination[count++] = (byte)extraChecksumB;
            destination[count++] = (byte)(extraChecksumB >> 8);            
        }
        else {
            destination[count++] = (byte)fullAddressA;
            destination[count++] = (byte)(fullAddressA >> 8);
            destination[count++] = (byte)fullAddressB;
            destination[count++] = (byte)(fullAddressB >> 8);
            destination[count++] = (byte)imageVersion;
            destination[count++] = (byte)(imageVersion >> 8);
            destination[count++] = (byte)fullChecksumA;
            destination[count++] = (byte)(fullChecksumA >> 8);
            destination[count++] = (byte)fullChecksumB;
            destination[count++] = (byte)(fullChecksumB >> 8);
        }
        
        return count;
    }
	
	public byte getEncryptedByte() {
		// 1 once any a_enc or b_enc header has been parsed, otherwise 0.
		return (byte) (encrypted ? 1 : 0);
	}
	
	public boolean isEncrypted() {
		return encrypted;
	}
	
	public void setBootloadCommandVersion(byte bootloadCommandVersion) {
		log.d("setBootloadCommandVersion", bootloadCommandVersion);
		// Call this before the final packet is encoded, because writeEndOfTransferMessage reads it
		// at that point.
		bootloadVersion = bootloadCommandVersion;
	}

	/**
	 * Returns null if the file cannot be read, parsing fails or any exception occurs while parsing.
	 */
	public static WBFirmware fromFile(File file) {
		try {
			 ArrayList<String> lines = new ArrayList<String>();
		
			 FileHelper.Result result = FileHelper.readLines(file, lines);
			 if (result != FileHelper.Result.SUCCESS) {
				log.e("fromFile reading file FAILED", file, result);
				return null;
			 }
			 
			 WBFirmware firmware = new WBFirmware();
	
			// Parse failures return null here, and exceptions from malformed lines are caught
			// below and also yield null.
			if (!firmware.parseLines(lines)) {
				log.e("fromFile parsing file FAILED", file);
				return null;
			}
			
			return firmware;
		} catch (Exception e) {
			log.e("fromFile", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
}
