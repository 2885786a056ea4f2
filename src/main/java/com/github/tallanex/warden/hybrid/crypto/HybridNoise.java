/*
 * Holds the symmetric state of a Noise-style handshake: a chaining key, a running hash, and an
 * optional cipher key with its nonce counter. initialize must run first. mixHash folds data into
 * the hash, while mixKey and mixKeyAndHash update the chaining key through HybridCrypto.hkdf and
 * install a fresh cipher key. The encrypt and decrypt methods use that key with the hash as
 * additional data, and trafficKeys derives the two transport keys at the end.
 */
package com.github.tallanex.warden.hybrid.crypto;

import com.github.tallanex.warden.util.Log;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class HybridNoise {
    private static final System.Logger LOG = Log.get(HybridNoise.class);

    private static final byte[] EMPTY = new byte[0];
    private static final VarHandle INT_BE = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.BIG_ENDIAN);
    private static final String SHA_256 = "SHA-256";

    /**
     * One digest instance is reused; digest() resets it, so each mixHash starts from a clean
     * state.
     */
    private final MessageDigest sha256;

    private byte[] chainingKey;
    private byte[] hash;
    private byte[] cipherKey;
    private int nonce;

    public HybridNoise() {
        this.sha256 = sha256();
    }

    public void initialize(String protocolName) {
        LOG.log(System.Logger.Level.TRACE, () -> "noise.initialize protocol=" + protocolName);
        // The ASCII name is zero-padded to 32 bytes; a name longer than 32 bytes makes arraycopy
        // throw.
        var name = protocolName.getBytes(StandardCharsets.US_ASCII);
        this.chainingKey = new byte[32];
        System.arraycopy(name, 0, chainingKey, 0, name.length);
        // The hash starts as a copy, so later updates to either array do not alias the other.
        this.hash = chainingKey.clone();
        // There is no cipher key until the first mixKey or mixKeyAndHash; calling encryptAndHash
        // or decryptAndHash before then fails when a SecretKeySpec is built from null.
        this.cipherKey = null;
        this.nonce = 0;
    }

    public void mixHash(byte[] data) {
        LOG.log(System.Logger.Level.TRACE, () -> "noise.mixHash dataLen=" + data.length);
        sha256.update(hash);
        sha256.update(data);
        this.hash = sha256.digest();
    }

    public void mixKey(byte[] ikm) {
        LOG.log(System.Logger.Level.TRACE, () -> "noise.mixKey ikmLen=" + ikm.length + " -> chainingKey+cipherKey (32+32)");
        // The chaining key is the HKDF salt and the info is empty; the 64 output bytes split into
        // the new chaining key and the new cipher key.
        var output = HybridCrypto.hkdf(chainingKey, ikm, EMPTY, 64);
        this.chainingKey = Arrays.copyOfRange(output, 0, 32);
        initializeKey(Arrays.copyOfRange(output, 32, 64));
    }

    public void mixKeyAndHash(byte[] ikm) {
        LOG.log(System.Logger.Level.TRACE, () -> "noise.mixKeyAndHash (PSK) ikmLen=" + ikm.length + " -> chainingKey+hash+cipherKey (32+32+32)");
        // The 96 bytes split three ways: the next chaining key, a value mixed into the hash, and
        // the new cipher key.
        var output = HybridCrypto.hkdf(chainingKey, ikm, EMPTY, 96);
        this.chainingKey = Arrays.copyOfRange(output, 0, 32);
        mixHash(Arrays.copyOfRange(output, 32, 64));
        initializeKey(Arrays.copyOfRange(output, 64, 96));
    }

    public byte[] encryptAndHash(byte[] plaintext) {
        // The nonce is post-incremented, so the first message after a key change uses counter 0;
        // the current hash is the additional data, and the ciphertext is then hashed to bind it
        // into the transcript.
        var ciphertext = HybridCrypto.seal(cipherKey, noiseNonce(nonce++), plaintext, hash);
        mixHash(ciphertext);
        LOG.log(System.Logger.Level.TRACE, () -> "noise.encryptAndHash plaintextLen=" + plaintext.length + " -> ciphertextLen=" + ciphertext.length);
        return ciphertext;
    }

    public byte[] decryptAndHash(byte[] ciphertext) {
        // Must see the same hash and nonce as the sender's encryptAndHash; the hash is updated
        // with the ciphertext, not the plaintext, so both sides stay equal.
        var plaintext = HybridCrypto.open(cipherKey, noiseNonce(nonce++), ciphertext, hash);
        mixHash(ciphertext);
        LOG.log(System.Logger.Level.TRACE, () -> "noise.decryptAndHash ciphertextLen=" + ciphertext.length + " -> plaintextLen=" + plaintext.length);
        return plaintext;
    }

    public byte[][] trafficKeys() {
        LOG.log(System.Logger.Level.DEBUG, "noise.split -> 2 transport keys (32 bytes each)");
        // Empty input keying material with the chaining key as salt; the two halves become the
        // transport keys.
        var output = HybridCrypto.hkdf(chainingKey, EMPTY, EMPTY, 64);
        return new byte[][] {
                Arrays.copyOfRange(output, 0, 32),
                Arrays.copyOfRange(output, 32, 64)
        };
    }

    private void initializeKey(byte[] key) {
        this.cipherKey = key;
        this.nonce = 0;
    }

    private static byte[] noiseNonce(int counter) {
        // The counter occupies bytes 0-3 big-endian and the rest stay zero, so counter 1 gives 00
        // 00 00 01 followed by eight zero bytes.
        var nonce = new byte[12];
        INT_BE.set(nonce, 0, counter);
        return nonce;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance(SHA_256);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
