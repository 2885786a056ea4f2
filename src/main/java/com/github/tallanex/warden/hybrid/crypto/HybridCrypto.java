/*
 * Static P-256 and AES-GCM helpers that the handshake and Noise state build on: key-pair
 * generation, SEC1 point encoding and decoding, ECDH, HKDF-SHA256 derivation, and AES-GCM seal and
 * open. Each method gets a fresh JCA engine per call, so the class holds no mutable state and its
 * methods can be called in any order. Provider failures surface as IllegalStateException.
 * Malformed peer points surface as IllegalArgumentException from decodePublicKey.
 */
package com.github.tallanex.warden.hybrid.crypto;

import com.github.tallanex.warden.util.Log;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.math.BigInteger;
import java.nio.ByteOrder;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KDF;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.HKDFParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class HybridCrypto {
    private static final System.Logger LOG = Log.get(HybridCrypto.class);

    /**
     * Reads and writes an int as four little-endian bytes at an offset in a byte array; derive
     * uses it to build the HKDF info.
     */
    private static final VarHandle INT_LE = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);

    /**
     * Byte lengths of fixed-size values; 33 and 65 are the SEC1 compressed and uncompressed P-256
     * point sizes, one prefix byte plus 32 bytes per coordinate.
     */
    public static final int QR_SECRET_SIZE = 16;
    public static final int NONCE_SIZE = 10;
    public static final int EID_KEY_SIZE = 64;
    public static final int PSK_SIZE = 32;
    public static final int TUNNEL_ID_SIZE = 16;
    public static final int ROUTING_ID_SIZE = 3;
    public static final int ADVERT_SIZE = 20;
    public static final int COMPRESSED_PUBLIC_KEY_SIZE = 33;
    public static final int UNCOMPRESSED_PUBLIC_KEY_SIZE = 65;

    private static final String EC = "EC";
    private static final String CURVE = "secp256r1";
    private static final String ECDH = "ECDH";
    private static final String AES = "AES";
    private static final String AES_GCM = "AES/GCM/NoPadding";
    private static final String HKDF = "HKDF-SHA256";
    private static final int GCM_TAG_BITS = 128;

    /**
     * Selects which value derive produces; the numeric value, not the ordinal, is what enters the
     * HKDF info, so renumbering a constant changes every derived output.
     */
    public enum DerivedValueType {
        EID_KEY(1),
        TUNNEL_ID(2),
        PSK(3);

        private final int value;

        DerivedValueType(int value) {
            this.value = value;
        }
    }

    private HybridCrypto() {
        // Throwing rather than leaving the body empty makes even reflective instantiation fail.
        throw new AssertionError("No instances");
    }

    /**
     * The handshake also uses this to create its one-time ephemeral key, since both are plain
     * P-256 pairs; a missing curve is a setup error, hence the unchecked exception.
     */
    public static KeyPair generateIdentityKey() {
        try {
            var generator = KeyPairGenerator.getInstance(EC);
            generator.initialize(new ECGenParameterSpec(CURVE));
            var keyPair = generator.generateKeyPair();
            LOG.log(System.Logger.Level.TRACE, "generateIdentityKey -> new P-256 key pair");
            return keyPair;
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("P-256 is unavailable", exception);
        }
    }

    public static byte[] compress(ECPublicKey key) {
        var point = key.getW();
        var out = new byte[COMPRESSED_PUBLIC_KEY_SIZE];
        // The SEC1 prefix encodes the parity of y, 0x02 when y is even and 0x03 when odd, so a
        // decoder can recover y from x.
        out[0] = (byte) (point.getAffineY().testBit(0) ? 0x03 : 0x02);
        // BigInteger bytes vary in length, so x is forced to exactly 32 bytes before it is placed
        // after the prefix.
        var x = fixedLength(point.getAffineX(), 32);
        System.arraycopy(x, 0, out, 1, 32);
        LOG.log(System.Logger.Level.TRACE, () -> "compress -> " + out.length + "-byte SEC1 compressed point");
        return out;
    }

    public static byte[] uncompressed(ECPublicKey key) {
        var point = key.getW();
        var out = new byte[UNCOMPRESSED_PUBLIC_KEY_SIZE];
        // The layout is 0x04, then x, then y, each 32 bytes big-endian; decodePublicKey expects
        // exactly this form.
        out[0] = 0x04;
        System.arraycopy(fixedLength(point.getAffineX(), 32), 0, out, 1, 32);
        System.arraycopy(fixedLength(point.getAffineY(), 32), 0, out, 33, 32);
        LOG.log(System.Logger.Level.TRACE, () -> "uncompressed -> " + out.length + "-byte SEC1 uncompressed point");
        return out;
    }

    public static byte[] derive(byte[] secret, byte[] nonce, DerivedValueType type, int length) {
        var info = new byte[4];
        // The info is the type's value as four little-endian bytes, so PSK (3) gives 03 00 00 00;
        // the nonce acts as the HKDF salt and the secret as the input keying material.
        INT_LE.set(info, 0, type.value);
        LOG.log(System.Logger.Level.TRACE, () -> "derive type=" + type
                + " saltLen=" + (nonce == null ? 0 : nonce.length)
                + " infoLen=" + info.length + " -> " + length + " bytes");
        return hkdf(nonce, secret, info, length);
    }

    public static byte[] hkdf(byte[] salt, byte[] ikm, byte[] info, int length) {
        LOG.log(System.Logger.Level.TRACE, () -> "hkdf saltLen=" + (salt == null ? 0 : salt.length)
                + " ikmLen=" + ikm.length + " infoLen=" + info.length + " -> " + length + " bytes");
        try {
            var kdf = KDF.getInstance(HKDF);
            var params = HKDFParameterSpec.ofExtract()
                    .addIKM(ikm);
            // A null or zero-length salt is left out, so the KDF falls back to its default salt
            // instead of being handed an empty array.
            if (salt != null && salt.length != 0) {
                params = params.addSalt(salt);
            }
            // Extract then expand: the pseudorandom key from the extract step is expanded with
            // info to length bytes, and HKDF-SHA256 caps the output at 255 * 32 = 8160 bytes.
            var expand = params.thenExpand(info, length);
            return kdf.deriveData(expand);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("HKDF-SHA256 is unavailable", exception);
        }
    }

    public static ECPublicKey decodePublicKey(byte[] uncompressed) {
        LOG.log(System.Logger.Level.TRACE, () -> "decodePublicKey inLen=" + uncompressed.length);
        // Only the 65-byte uncompressed form is accepted; a 33-byte compressed point or any other
        // prefix is rejected before any coordinate is parsed.
        if (uncompressed.length != UNCOMPRESSED_PUBLIC_KEY_SIZE || uncompressed[0] != 0x04) {
            LOG.log(System.Logger.Level.WARNING, () -> "decodePublicKey: not an uncompressed P-256 point (inLen=" + uncompressed.length + ")");
            throw new IllegalArgumentException("expected an uncompressed P-256 point");
        }
        // Signum 1 makes the coordinates unsigned, so a leading byte of 0x80 or higher is not read
        // as negative.
        var x = new BigInteger(1, Arrays.copyOfRange(uncompressed, 1, 33));
        var y = new BigInteger(1, Arrays.copyOfRange(uncompressed, 33, UNCOMPRESSED_PUBLIC_KEY_SIZE));
        try {
            // The key is built against the named P-256 parameters; any GeneralSecurityException
            // raised here is reported as bad input rather than a provider problem.
            var spec = new ECPublicKeySpec(new ECPoint(x, y), ecParameters());
            return (ECPublicKey) KeyFactory.getInstance(EC).generatePublic(spec);
        } catch (GeneralSecurityException exception) {
            LOG.log(System.Logger.Level.WARNING, "decodePublicKey: invalid P-256 point", exception);
            throw new IllegalArgumentException("invalid P-256 point", exception);
        }
    }

    /**
     * Resolves the secp256r1 curve definition by name on every call, for use in ECPublicKeySpec.
     */
    private static ECParameterSpec ecParameters() {
        try {
            var parameters = AlgorithmParameters.getInstance(EC);
            parameters.init(new ECGenParameterSpec(CURVE));
            return parameters.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("P-256 parameters are unavailable", exception);
        }
    }

    public static byte[] ecdh(PrivateKey privateKey, ECPublicKey peer) {
        try {
            var agreement = KeyAgreement.getInstance(ECDH);
            agreement.init(privateKey);
            agreement.doPhase(peer, true);
            // The raw agreement output is returned unhashed; the handshake passes it to
            // HybridNoise.mixKey, which runs it through HKDF.
            var shared = agreement.generateSecret();
            LOG.log(System.Logger.Level.TRACE, () -> "ecdh -> " + shared.length + "-byte shared secret");
            return shared;
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("ECDH is unavailable", exception);
        }
    }

    public static byte[] seal(byte[] key, byte[] nonce, byte[] plaintext, byte[] additionalData) {
        return gcm(Cipher.ENCRYPT_MODE, key, nonce, plaintext, additionalData);
    }

    public static byte[] open(byte[] key, byte[] nonce, byte[] ciphertext, byte[] additionalData) {
        return gcm(Cipher.DECRYPT_MODE, key, nonce, ciphertext, additionalData);
    }

    private static byte[] gcm(int mode, byte[] key, byte[] nonce, byte[] input, byte[] additionalData) {
        try {
            var cipher = Cipher.getInstance(AES_GCM);
            // A fresh Cipher per call keeps calls independent; the 128-bit tag makes seal output
            // 16 bytes longer than its input, and open input must carry those 16 bytes.
            cipher.init(mode, new SecretKeySpec(key, AES), new GCMParameterSpec(GCM_TAG_BITS, nonce));
            // Additional data is authenticated but not encrypted; null skips it, and open must be
            // given the same value that seal was given.
            if (additionalData != null) {
                cipher.updateAAD(additionalData);
            }
            var output = cipher.doFinal(input);
            LOG.log(System.Logger.Level.TRACE, () -> (mode == Cipher.ENCRYPT_MODE ? "AES-GCM seal" : "AES-GCM open")
                    + " inLen=" + input.length + " nonceLen=" + nonce.length
                    + " aadLen=" + (additionalData == null ? 0 : additionalData.length)
                    + " -> " + output.length + " bytes");
            return output;
        } catch (GeneralSecurityException exception) {
            LOG.log(System.Logger.Level.ERROR, mode == Cipher.ENCRYPT_MODE
                    ? "AES-GCM seal failed" : "AES-GCM open failed (bad tag?)", exception);
            // On open, a tag mismatch caused by a wrong key, nonce, ciphertext or additional data
            // also lands here, so callers see IllegalStateException both for provider faults and
            // for rejected ciphertext.
            throw new IllegalStateException("AES-256-GCM failed", exception);
        }
    }

    // Left-pads or truncates the big-endian two's complement bytes to exactly length bytes
    static byte[] fixedLength(BigInteger value, int length) {
        // toByteArray adds a leading 0x00 sign byte when the top bit is set, giving 33 bytes for a
        // coordinate such as 0x80..., and gives fewer than 32 bytes when leading bytes are zero.
        var bytes = value.toByteArray();
        if (bytes.length == length) {
            return bytes;
        }
        var out = new byte[length];
        if (bytes.length > length) {
            // Keeps the low-order bytes, which drops that sign byte: a 33-byte array is copied
            // from index 1.
            System.arraycopy(bytes, bytes.length - length, out, 0, length);
        } else {
            // Right-aligns the value: a 31-byte array is copied to offset 1, leaving one zero byte
            // in front.
            System.arraycopy(bytes, 0, out, length - bytes.length, bytes.length);
        }
        return out;
    }
}
