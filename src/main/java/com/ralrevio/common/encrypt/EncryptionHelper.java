/*
 * Creates 256-bit AES keys, turns strings into uppercase hex ciphertext, and turns that hex back
 * into strings. It also keeps one key in an app-private file so the key lasts across restarts.
 * encrypt and decrypt both use AES/ECB/PKCS5Padding and the platform default charset, so text
 * comes back intact only when both calls get the same key, usually the one from
 * getPersistentSecretKey. bytesToHex and hexToBytes convert between the cipher's raw bytes and the
 * string form callers hold.
 */
package com.ralrevio.common.encrypt;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionHelper {

    /**
     * Each call returns a new random key that is never written anywhere, so anything encrypted
     * with it can be decrypted only while the caller keeps the object.
     */
    @NonNull
    public static SecretKey createSecretKey() {
        try {
            SecureRandom secureRandom = new SecureRandom();
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            assert keyGenerator != null;

            // The size is in bits, so the generated key is 32 bytes.
            keyGenerator.init(256, secureRandom);
            SecretKey secretKey = keyGenerator.generateKey();
            assert secretKey != null;
            return secretKey;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when no AES KeyGenerator exists, so the method never returns normally
        // without a key and callers need no null check.
        throw new AssertionError();
    }

    @NonNull
    public static String decrypt(@NonNull SecretKey secretKey, @NonNull String cipherText)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        assert cipher != null;
        cipher.init(Cipher.DECRYPT_MODE, secretKey);

        // The hex must come from encrypt under the same key; with any other key the padding check
        // normally fails and doFinal throws BadPaddingException.
        byte[] decryptedBytes = cipher.doFinal(hexToBytes(cipherText));
        assert decryptedBytes != null;

        // Uses the platform default charset, matching the getBytes call in encrypt.
        return new String(decryptedBytes);
    }

    public static String encrypt(@NonNull SecretKey secretKey, @NonNull String clearText) throws
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        byte[] clearBytes = clearText.getBytes();

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        assert cipher != null;
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

        // PKCS5 padding always adds 1 to 16 bytes, so 5 bytes of text become 16 bytes (32 hex
        // characters), and 16 bytes become 32 bytes (64 hex characters).
        byte[] bufEncrypted = cipher.doFinal(clearBytes);
        assert bufEncrypted != null;
        return bytesToHex(bufEncrypted);
    }

    // Ensures there is one saved secret key in the app files.
    public static SecretKey getPersistentSecretKey(@NonNull Context context, @NonNull String filename)
            throws NoSuchAlgorithmException, IOException {
        // Get key from file if one exists
        try {
            // Only FileNotFoundException leads to key creation; any other IOException while
            // reading goes to the caller.
            FileInputStream fis = context.openFileInput(filename);
            assert fis != null;
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int reads;
            final byte[] buffer = new byte[1024];

            // Copies the whole file in 1 KB chunks, so a saved 32-byte key arrives in a single
            // read.
            while ((reads = fis.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, reads);
            }

            fis.close();
            byte[] data = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();

            // The file's raw bytes become the key material, so the file's length decides which AES
            // key size the cipher uses.
            return new SecretKeySpec(data, "AES");

        } catch (FileNotFoundException e) {
            // Does not exist, so create one
            SecureRandom secureRandom = new SecureRandom();
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            assert keyGenerator != null;

            keyGenerator.init(256, secureRandom);
            SecretKey secretKey = keyGenerator.generateKey();
            assert secretKey != null;

            // MODE_PRIVATE replaces any existing file and keeps it readable only by this app.
            int mode = Context.MODE_PRIVATE;
            FileOutputStream fos = context.openFileOutput(filename, mode);
            assert fos != null;
            // Writes the raw encoded bytes, which is the exact form the read branch wraps in a
            // SecretKeySpec.
            byte[] keyBytes = secretKey.getEncoded();
            assert keyBytes != null;
            fos.write(keyBytes);
            fos.close();

            // Returns the generated key object directly instead of reading the file back.
            return secretKey;
        }
    }

    @SuppressWarnings("WeakerAccess")
    private static String bytesToHex(@NonNull byte[] bytes) {
        // Every byte becomes exactly two characters, so this capacity is never exceeded.
        StringBuilder bldr = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking turns the signed byte into 0..255; for example, byte -1 becomes 255, which
            // prints as "ff".
            final int v = (b & 0xff);
            // toHexString drops leading zeros, so values below 16 are padded by hand: 10 becomes
            // "0a".
            if (v < 16) {
                bldr.append('0');
            }
            bldr.append(Integer.toHexString(v));
        }
        return bldr.toString().toUpperCase();
    }

    @SuppressWarnings("WeakerAccess")
    private static byte[] hexToBytes(@NonNull String cipherText) {
        // length / 2 rounds down, so a final odd character is never read.
        byte[] bytes = new byte[cipherText.length() / 2];

        for (int i = 0; i < bytes.length; i++) {
            int index = 2 * i;
            String hexDigit = cipherText.substring(index, index + 2);
            // parseInt gives 0..255, and the cast folds values over 127 back into negative bytes
            // ("FF" becomes -1); it accepts either letter case, and any non-hex pair throws
            // NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hexDigit, 16);
        }

        return bytes;
    }
}
