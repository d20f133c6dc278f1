/*
 * Reads a byte array sequentially through a cursor, mPosition, which each typed read advances by
 * its width. Fixed-width numbers are decoded by Decode, so every multi-byte value is
 * little-endian, with the first byte read as the least significant. The copy methods, last, utf8
 * and the static flags ignore the cursor, and reset rewinds it and can swap in new data. The
 * indexed readers throw ArrayIndexOutOfBoundsException when they reach past the end, while bytes
 * zero-fills when it starts inside the data.
 */
package com.ralrevio.common.codecs;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class Decoder {

	public static class UnexpectedFormatError extends Exception {
		public UnexpectedFormatError(int format) {
			super("Unexpected format " + format);
		}
	}

	public static class EnumDecodingError extends Exception {
		public EnumDecodingError(String enumName, int code) {
			super("Failed to decode " + enumName + " from code " + code);
		}
	}
	
	/**
	 * Shared by all Decoder instances; the constructor logs a warning on every 100th construction.
	 */
	private static final @NonNull AtomicLong INSTANCE_COUNTER = new AtomicLong(0);
	private static final @NonNull String TAG = "Decoder";

	@NonNull
	private byte[] mData;

	private int mPosition = 0;

	public Decoder(@NonNull byte[] data) {
		this.mData = data;
		long count = INSTANCE_COUNTER.incrementAndGet();
		if ((count % 100) == 0) {
			Log.w(TAG, TAG, count, "instances");
		}
	}

	public boolean bool() {
		// Consumes one byte; only the value 1 reads as true, so 2 or 255 read as false.
		return uint8() == 1;
	}

	/**
	 * Decodes and returns the next length bytes
	 */
	@NonNull
	public byte[] bytes(int length) {
		if (length < 0) {
			throw new IllegalArgumentException("Invalid length " + length);
		}
		// copyOfRange zero-fills beyond the array's end, so a length running past the data returns
		// padded bytes and leaves mPosition beyond mData.length, which makes remaining() negative.
		byte[] bytes = Arrays.copyOfRange(mData, mPosition, mPosition + length);
		mPosition += length;
		return bytes;
	}
	
	/**
	 * @return remaining bytes after opcode (data byte 0)
	 */
	@Deprecated
	public byte[] copyCmdRsp() {
		return Arrays.copyOfRange(mData, 1, mData.length);
	}
	
	/**
	 * Return a subset of the underline storage
	 */
	@NonNull
	public byte[] copyRange(int startIndex, int length) {
		return Arrays.copyOfRange(mData, startIndex, startIndex + length);
	}

	/**
	 * Return any remaining data without updating the current position
	 */
	@NonNull
	public byte[] copyRemaining() {
		return Arrays.copyOfRange(mData, mPosition, mData.length);
	}
	
	@Deprecated
	@NonNull
	public byte[] data() {
		return mData;
	}

	public double double_() {
		// Eight little-endian bytes are taken as the raw IEEE 754 bit pattern.
		return Double.longBitsToDouble(sint64());
	}

	@Deprecated
	public byte first() {
		return mData[0];
	}

	/**
	 * Returns eight boolean values starting at lsb
	 */
	@NonNull
	public boolean[] flags() {
		int flags = uint8();
		return Decode.flags(new byte[] {(byte) flags});
	}

	public float float4() {
		byte[] bytes = bytes(4);
		return Decode.float4_LE(bytes);
	}
	
	public int format(@NonNull int ... supportedFormats) throws UnexpectedFormatError {
		// The format byte is consumed even when it is rejected, and an empty supportedFormats list
		// always throws.
		int format = uint8();
		for (int supportedFormat : supportedFormats) {
			if (format == supportedFormat) {
				return format;
			}
		}
		throw new UnexpectedFormatError(format);
	}

	public byte last() {
		return mData[mData.length - 1];
	}

	public long long_() {
		return sint64();
	}

	public int position() {
		return mPosition;
	}

	/**
	 * @return any remaining bytes
	 */
	public int remaining() {
		return mData.length - mPosition;
	}

	/**
	 * Change the underling data and set the position reset to 0.
	 */
	public void reset(@NonNull byte[] data) {
		this.mData = data;
		mPosition = 0;
	}

	/**
	 * Set position back to 0 
	 */
	public void reset() {
		mPosition = 0;
	}

	public int sint16() {
		// Java evaluates arguments left to right, so the first mPosition++ supplies byte0, the
		// least significant byte; a read past the end throws after the cursor has already moved.
		return Decode.sint16(mData[mPosition++], mData[mPosition++]);
	}

	public int sint24() {
		return Decode.sint24(mData[mPosition++], mData[mPosition++], mData[mPosition++]);
	}
	
	public int sint32() {
		return Decode.sint32(mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++]);
	}

	public long sint64() {
		return Decode.sint64(mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++]);
	}

	public int sint8() {
		return Decode.sint8(mData[mPosition++]);
	}

	@NonNull
	public String stringWithLen() {
		// One length byte (0 to 255) is followed by that many bytes, decoded with the platform
		// default charset.
		int len = uint8();
		byte[] bytes = bytes(len);
		return new String(bytes);
	}
	
	/**
	 * Decode string up to and excluding the next null byte.
	 * Position is incremented past the null byte.
	 * If no null byte is encountered then string decoded to end of data.
	 */
	@NonNull
	public String stringWithNull() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		int i=mPosition;
		for (;i<mData.length; i++) {
			byte b = mData[i];
			if (b == 0) {
				break;
			} else {
				bos.write(b);
			}
		}
		// Example: data {'a','b',0,'c'} read from position 0 returns "ab" and leaves the position
		// at 3; without a null byte the position ends at mData.length.
		mPosition = i < mData.length ? i + 1 : i; // skip null
		
		byte[] data = bos.toByteArray();
		assert data != null;
		return new String(data);
	}

	@NonNull
	public TimeInstant timeInstantMs48() {
		return TimeInstant.fromMs(uint48());
	}

	@NonNull
	public TimeInstant timeInstantSec32() {
		// Four unsigned bytes are read into a long, so values above Integer.MAX_VALUE stay
		// positive.
		long sec = uint32();
		return TimeInstant.fromSecondsSinceRef(sec);
	}

	@NonNull
	public TimePeriod timePeriodSec24() {
		int sec = uint24();
		return TimePeriod.fromSeconds(sec);
	}

	@Override
	public String toString() {
		return "Decoder [len=" + mData.length + " pos=" + mPosition + ']';
	}

	public int uint16() {
		return Decode.uint16(mData[mPosition++], mData[mPosition++]);
	}

	@NonNull
	public List<Integer> uint16_listNoLen(int len) {
		List<Integer> uint16s = new ArrayList<>();
		for (int i = 0; i < len; i++) {
			uint16s.add(uint16());
		}
		return uint16s;
	}

	@NonNull
	public List<Integer> uint16_listWithLen() {
		// A two-byte unsigned count comes first, then that many uint16 values in order; a count of
		// 0 gives an empty list.
		int len = uint16();
		return uint16_listNoLen(len);
	}

	public int uint24() {
		return Decode.uint24(mData[mPosition++], mData[mPosition++], mData[mPosition++]);
	}
	
	public long uint32() {
		return Decode.uint32(mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++]);
	}

	public long uint48() {
		return Decode.uint48(mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++], mData[mPosition++]);
	}

	public int uint8() {
		return Decode.uint8(mData[mPosition++]);
	}
	
	@NonNull
	public String utf8() {
		// Decodes the whole buffer from index 0 with the default charset, regardless of mPosition.
		return new String(mData);
	}
	
	@NonNull
	public static boolean[] flags(@NonNull byte[] data) {
		boolean[] booleans = new boolean[data.length * 8];
		int i = 0;
		for (byte d : data) {
			booleans[i++] = (d & Decode.BIT0) > 0;
			booleans[i++] = (d & Decode.BIT1) > 0;
			booleans[i++] = (d & Decode.BIT2) > 0;
			booleans[i++] = (d & Decode.BIT3) > 0;
			booleans[i++] = (d & Decode.BIT4) > 0;
			booleans[i++] = (d & Decode.BIT5) > 0;
			booleans[i++] = (d & Decode.BIT6) > 0;
			booleans[i++] = (d & Decode.BIT7) > 0;
		}
		return booleans;
	}
}
