/*
 * Serializes primitives, strings, flag bytes and time values into one growing in-memory byte
 * buffer, appending each value in call order. Every writer passes its value to a static Encode
 * helper or to another writer here, so a record is just these pieces joined together. Callers read
 * the size with length and the finished bytes with toByteArray; nothing here clears the buffer, so
 * one instance builds one record.
 */
package com.ralrevio.common.codecs;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;

public class Encoder {
	
	
	/**
	 * Holds every byte written so far and only grows; length and toByteArray both read it.
	 */
	@NonNull private final ByteArrayOutputStream bos = new ByteArrayOutputStream();
	
	public Encoder() {
	}
	
	public void bool(boolean value) {
		uint8(value ? 1 : 0);
	}

	public void bytes(@NonNull byte[] bytes) {
		// ByteArrayOutputStream does not really fail on write, so the declared IOException becomes
		// an AssertionError and callers see no checked exception.
		try {
			bos.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void double_(double value) {
		// Writes the raw IEEE 754 bits as eight bytes, so -0.0 keeps its sign and every NaN
		// collapses to one canonical pattern.
		sint64(Double.doubleToLongBits(value));
	}

	public void flags(boolean f0, boolean f1, boolean f2, boolean f3,
			boolean f4, boolean f5, boolean f6, boolean f7) {
		// Each flag goes to Encode.bit with its index 0 to 7, and the folded int is written as a
		// single byte by uint8.
		int flags = 0;
		flags = Encode.bit(flags, 0, f0);
		flags = Encode.bit(flags, 1, f1);
		flags = Encode.bit(flags, 2, f2);
		flags = Encode.bit(flags, 3, f3);
		flags = Encode.bit(flags, 4, f4);
		flags = Encode.bit(flags, 5, f5);
		flags = Encode.bit(flags, 6, f6);
		flags = Encode.bit(flags, 7, f7);
		uint8(flags);
	}

	public void float4(float value) {
		byte[] b = Encode.float4_LE(value);
		bytes(b);
	}
	
	public void format(int value) {
		uint8(value);
	}

	public void int8(int value) {
		try {
			bos.write(Encode.int8(value));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public int length() {
		return bos.size();
	}
	
	public void long_(long value) {
		sint64(value);
	}
	
	public void sint16(int value) {
		try {
			bos.write(Encode.sint16_LE(value));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void sint16_latch(int value) {
		sint16(Encode.latch_sint16(value));
	}

	public void sint32(long value) {
		try {
			bos.write(Encode.sint32_LE(value));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void sint32_latch(long value) {
		sint32(Encode.latch_sint32(value));
	}
	
	public void sint64(long value) {
		try {
			bos.write(Encode.sint64_LE(value));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void sint8_latch(int value) {
		int8(Encode.latch_sint8(value));
	}

	public void stringWithLen(@NonNull String value) {
		// The layout is one length byte and then the string's bytes. Strings longer than 255
		// characters are refused before anything is written, which leaves the buffer unchanged.
		if (value.length() > 255) {
			throw new IllegalArgumentException("Max string len is 255");
		}
		final byte[] bytes = value.getBytes();
		uint8(bytes.length);
		try {
			bos.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}
	
	public void stringWithNull(@NonNull String str) {
		// The layout is the string's bytes and then one zero terminator, with no length prefix.
		bytes(str.getBytes());
		uint8(0);
	}
	
	public void timeInstantMs48(@NonNull TimeInstant time) {
		uint48(time.asMs());
	}

	public void timeInstantSec32(@NonNull TimeInstant time) {
		// Seconds are floored, so 10.9 s encodes as 10. Values above 0xFFFFFFFF cannot fit in four
		// bytes and are rejected before writing.
		final long sec = (long) Math.floor(time.asSecondsSinceRef());
		if (sec > 0xFFFFFFFFL)  {
			throw new AssertionError("Cannot encode dates after 21060702_0628 (UTC): " + time);
		}
		uint32(sec);
	}
	
	public void timePeriodSec24(@NonNull TimePeriod time) {
		// Floors to whole seconds and refuses anything above 0xFFFFFF (16,777,215 s, about 194
		// days), the largest value that three bytes hold. Past that check, the int cast cannot
		// overflow.
		final long lsec = (long) Math.floor(time.asSeconds());
		if (lsec > 0x00FFFFFF)  {
			throw new AssertionError("Cannot encode times greater than 0xFFFFFF seconds: " + time);
		}
		final int isec = (int) lsec;
		uint24(isec);
	}
	
	@NonNull
	public byte[] toByteArray() {
		byte[] bytes = bos.toByteArray();
		assert(bytes != null);
		return bytes;	
	}
	
	@Override
	public String toString() {
		return "Encoder [" + bos.size() + ']';
	}
	
	public void uint16(int value) {
		try {
			bos.write(Encode.uint16_LE(value));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void uint16_latch(int value) {
		uint16(Encode.latch_uint16(value));
	}

	@NonNull
	public Encoder uint16_listWithLen(@NonNull Collection<Integer> uint16s) {
		// The element count goes ahead of the elements as a uint16. Like uint16_listNoLen, it
		// returns this, so calls can be chained.
		uint16(uint16s.size());
		return uint16_listNoLen(uint16s);
	}
	
	@NonNull
	public Encoder uint16_listNoLen(@NonNull Collection<Integer> uint16s) {
		for (Integer uint16 : uint16s)
			uint16(uint16);
		return this;
	}
	
	public void uint24(int value) {
		try {
			bos.write(Encode.uint24_LE(value));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}
	
	public void uint32(long value) {
		try {
			bos.write(Encode.uint32_LE(value));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}
	
	public void uint32_latch(long value) {
		uint32(Encode.latch_uint32(value));
	}

	public void uint48(long value) {
		try {
			bos.write(Encode.uint48_LE(value));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void uint8(int value) {
		try {
			bos.write(Encode.uint8(value));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}
	
	public void uint8_latch(int value) {
		uint8(Encode.latch_uint8(value));
	}
}
