/*
 * Two static checksum helpers over a whole byte array: one gives a 16-bit CRC through Crc16, and
 * the other an MD5 digest.
 */
package com.ralrevio.connector.data;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Crc16;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksums of the data streamed to a BTLE device over its data transfer characteristics.
 */
public class BTLEDataStream {

    /**
     * @return the CRC16 (initial value 0xFFFF) of all the bytes, in 0..0xFFFF.
     */
    public static int computeCRC16(@NonNull byte[] data) {
        // Crc16 receives the whole array in one addBytes call, and finish returns the value.
        return new Crc16().addBytes(data).finish();
    }

    /**
     * @return the 16 byte MD5 digest of all the bytes.
     */
    @NonNull
    public static byte[] computeHash(@NonNull byte[] data) {
        try {
            // MD5 is one of the digests every Java platform must provide, so the catch is not
            // expected to run. It rethrows unchecked, so callers need no throws clause.
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
