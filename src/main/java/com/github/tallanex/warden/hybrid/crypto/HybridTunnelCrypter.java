/*
 * Encrypts and decrypts tunnel messages with AES-GCM after the handshake, using one key per
 * direction. Each direction keeps its own sequence counter, which doubles as the nonce, so
 * messages must be decrypted in the order they were encrypted. Plaintexts are padded to a multiple
 * of 32 bytes before sealing and unpadded after opening.
 */
package com.github.tallanex.warden.hybrid.crypto;

import com.github.tallanex.warden.util.Log;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class HybridTunnelCrypter {
    private static final System.Logger LOG = Log.get(HybridTunnelCrypter.class);

    private static final int PADDING_GRANULARITY = 32;

    private static final VarHandle INT_BE = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.BIG_ENDIAN);

    private static final String AES = "AES";
    private static final String AES_GCM = "AES/GCM/NoPadding";
    private static final int GCM_TAG_BITS = 128;

    private final SecretKeySpec writeKey;
    private final SecretKeySpec readKey;
    /**
     * Cipher objects are reused and re-initialized with a new nonce for every message.
     */
    private final Cipher writeCipher;
    private final Cipher readCipher;

    private int writeSequence;
    private int readSequence;

    public HybridTunnelCrypter(byte[] writeKey, byte[] readKey) {
        this.writeKey = new SecretKeySpec(writeKey, AES);
        this.readKey = new SecretKeySpec(readKey, AES);
        try {
            this.writeCipher = Cipher.getInstance(AES_GCM);
            this.readCipher = Cipher.getInstance(AES_GCM);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("AES-256-GCM is unavailable", exception);
        }
    }

    public byte[] encrypt(byte[] message) {
        // The sequence is taken before encryption, so a failed call still advances it and the next
        // message uses the following nonce.
        var sequence = writeSequence++;
        try {
            writeCipher.init(Cipher.ENCRYPT_MODE, writeKey, new GCMParameterSpec(GCM_TAG_BITS, nonce(sequence)));
            // The output is the padded length plus 16 tag bytes; for example, a 10-byte message
            // becomes 32 + 16 = 48 bytes.
            var ciphertext = writeCipher.doFinal(pad(message));
            LOG.log(System.Logger.Level.TRACE, () -> "tunnel encrypt seq=" + sequence
                    + " plaintextLen=" + message.length + " -> ciphertextLen=" + ciphertext.length);
            return ciphertext;
        } catch (GeneralSecurityException exception) {
            LOG.log(System.Logger.Level.ERROR, "tunnel encrypt failed", exception);
            throw new IllegalStateException("AES-256-GCM seal failed", exception);
        }
    }

    public byte[] decrypt(byte[] ciphertext) {
        // As in encrypt, a rejected ciphertext still consumes its sequence number, so later
        // messages are checked against later nonces.
        var sequence = readSequence++;
        try {
            readCipher.init(Cipher.DECRYPT_MODE, readKey, new GCMParameterSpec(GCM_TAG_BITS, nonce(sequence)));
            var plaintext = unpad(readCipher.doFinal(ciphertext));
            LOG.log(System.Logger.Level.TRACE, () -> "tunnel decrypt seq=" + sequence
                    + " ciphertextLen=" + ciphertext.length + " -> plaintextLen=" + plaintext.length);
            return plaintext;
        } catch (GeneralSecurityException exception) {
            LOG.log(System.Logger.Level.ERROR, "tunnel decrypt failed (bad tag?)", exception);
            throw new IllegalStateException("AES-256-GCM open failed", exception);
        }
    }

    // Pads to a multiple of PADDING_GRANULARITY; the last byte holds the number of zero padding bytes
    private static byte[] pad(byte[] message) {
        // Reserves one byte for the count and rounds up: length 0 gives 32, length 31 gives 32,
        // and length 32 gives 64.
        var paddedSize = ((message.length + 1) + PADDING_GRANULARITY - 1) / PADDING_GRANULARITY * PADDING_GRANULARITY;
        var padded = new byte[paddedSize];
        System.arraycopy(message, 0, padded, 0, message.length);
        // The count is at most 31, so it fits in one byte; length 10 gives 32 - 10 - 1 = 21.
        padded[paddedSize - 1] = (byte) (paddedSize - message.length - 1);
        return padded;
    }

    private static byte[] unpad(byte[] padded) {
        // Masking reads the count as 0-255; an empty decrypted buffer, or a count larger than the
        // buffer allows, makes this access or the copy throw.
        var paddingLength = padded[padded.length - 1] & 0xFF;
        return Arrays.copyOf(padded, padded.length - paddingLength - 1);
    }

    private static byte[] nonce(int counter) {
        var nonce = new byte[12];
        // The counter fills bytes 8-11 big-endian after eight zero bytes, so sequence 258 ends in
        // 00 00 01 02.
        INT_BE.set(nonce, 8, counter);
        return nonce;
    }
}
