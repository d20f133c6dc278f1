/*
 * Compresses a byte array with GZip and prefixes a 4-byte little-endian copy of the uncompressed
 * length; decompress skips those 4 bytes without reading their value and inflates the rest.
 */
package com.ralrevio.common.codecs;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Helpers used to compress data using GZip.
 */
public class GZipHelper {
	
    private static final Logger logger = new Logger("GZipHelper");

	/**
	 * Logs the failure and returns ifException instead of throwing.
	 */
	public static byte[] compress(byte[] in, byte[] ifException) {
		try {
			return compress(in);
		} catch (IOException e) {
		    logger.e("compress IOException", e);
			e.printStackTrace();
			return ifException;
		}
	}
	
	public static byte[] compress(byte[] in) throws IOException {
		// Encodes the input length as the header, e.g. 300 bytes gives 2C 01 00 00.
		byte[] prependLen = ByteBuffer.allocate(Integer.SIZE/8).order(ByteOrder.LITTLE_ENDIAN).putInt(in.length).array();
	    
	    ByteArrayOutputStream obj = new ByteArrayOutputStream(in.length);
	    GZIPOutputStream gzip = new GZIPOutputStream(obj);
	    gzip.write(in);
	    // Closing the GZip stream writes its trailer, so the buffer must not be read before this.
	    gzip.close();
	    obj.close();
	    
	    byte[] compressed = new byte[prependLen.length + obj.toByteArray().length];
	    
	    System.arraycopy(prependLen, 0, compressed, 0, prependLen.length);
	    System.arraycopy(obj.toByteArray(), 0, compressed, prependLen.length, obj.toByteArray().length);
	    
	    return compressed;
	}
	
	public static byte[] decompress(byte[] compressed) throws IOException {
		
	    // Four bytes or fewer leaves no GZip data after the header.
	    if (compressed.length <= 4) {
	        throw new IOException("Must be >4 bytes");
	    }
	    
		GZIPInputStream gunzip = new GZIPInputStream(new ByteArrayInputStream(compressed, 4, compressed.length-4));
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		int b = 0;
		// Copies one byte at a time until read returns -1 at end of stream.
		while (b != -1) {
			b = gunzip.read();
			if (b != -1) {
				out.write(b);
			}
		}
		
		gunzip.close();
		out.close();
		
		return out.toByteArray();
	}
}
