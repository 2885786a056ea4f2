/*
 * Builds and opens the 20-byte encrypted advert, and turns its tunnel-domain number into a
 * WebSocket URL. The EID key is split in two: bytes 0..31 key AES, and bytes 32..63 key an HMAC
 * whose first 4 bytes authenticate the 16-byte ciphertext. encrypt and decrypt use the same
 * plaintext layout in opposite directions, and connectUrl resolves the host through decodeDomain.
 * Every method is static and keeps no state between calls.
 */
package com.github.tallanex.warden.hybrid.qr;

import com.github.tallanex.warden.hybrid.crypto.HybridCrypto;
import com.github.tallanex.warden.util.Log;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * caBLEv2 encoded advert crypto: AES-256-ECB encryption, HMAC-SHA256-truncated authentication,
 * and the {@code cable.<hash-base32>.<tld>} mapping from a 16-bit tunnel-server domain.
 */
public final class HybridAdvert {

    private static final System.Logger LOG = Log.get(HybridAdvert.class);
    private static final VarHandle LONG_LE = MethodHandles.byteArrayViewVarHandle(
            long[].class,
            ByteOrder.LITTLE_ENDIAN
    );
    private static final HexFormat UPPER_HEX = HexFormat.of().withUpperCase();

    private static final String DERIVED_DOMAIN_PREFIX = "caBLEv2 tunnel server domain";
    private static final String BASE32 = "abcdefghijklmnopqrstuvwxyz234567";
    private static final String[] DERIVED_TLDS = {"com", "org", "net", "info"};

    // Domains 0 and 1 map to fixed, assigned hosts.
    private static final String[] ASSIGNED_DOMAINS = {"cable.ua5v.com", "cable.auth.com"};

    private static final String AES = "AES";
    private static final String AES_ECB = "AES/ECB/NoPadding";
    private static final String HMAC_SHA256 = "HmacSHA256";
    private static final String SHA_256 = "SHA-256";


    private HybridAdvert() {
        throw new AssertionError("No instances");
    }

    /**
     * Derives the key from the QR secret with no salt. encrypt and decrypt use its first 32 bytes
     * and its next 32 bytes separately.
     */
    public static byte[] eidKey(byte[] qrSecret) {
        var key = HybridCrypto.derive(qrSecret, null, HybridCrypto.DerivedValueType.EID_KEY,
                HybridCrypto.EID_KEY_SIZE);
        LOG.log(System.Logger.Level.TRACE, () -> "derived EID key (" + key.length + " bytes)");
        return key;
    }

    public static Decrypted decrypt(byte[] eidKey, byte[] advert) {
        LOG.log(System.Logger.Level.TRACE, () -> "decrypting advert: " + UPPER_HEX.formatHex(advert));
        // Checked first so the fixed offsets below stay in range: 16 ciphertext bytes followed by
        // a 4-byte tag.
        if (advert.length != HybridCrypto.ADVERT_SIZE) {
            throw new IllegalArgumentException("advert must be 20 bytes");
        }
        var ciphertext = Arrays.copyOfRange(advert, 0, 16);
        var tag = Arrays.copyOfRange(advert, 16, HybridCrypto.ADVERT_SIZE);
        var expectedTag = Arrays.copyOf(
                hmacSha256(Arrays.copyOfRange(eidKey, 32, 64), ciphertext),
                4
        );
        // The tag is verified before any decryption, and MessageDigest.isEqual compares without
        // returning early at the first differing byte.
        if (!MessageDigest.isEqual(tag, expectedTag)) {
            LOG.log(System.Logger.Level.TRACE, () -> "advert tag mismatch: expected="
                    + UPPER_HEX.formatHex(expectedTag) + " actual=" + UPPER_HEX.formatHex(tag));
            throw new IllegalArgumentException("advert authentication failed");
        }
        LOG.log(System.Logger.Level.TRACE, "advert authentication tag verified");
        var eid = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(eidKey, 0, 32), ciphertext);
        // encrypt leaves byte 0 at its zero default, so this rejects any block whose first byte
        // differs.
        if (eid[0] != 0) {
            throw new IllegalArgumentException("advert reserved byte was not zero");
        }
        // The plaintext layout is: byte 0 reserved, bytes 1..10 nonce, bytes 11..13 routing ID,
        // and bytes 14..15 the tunnel domain, little-endian.
        var nonce = Arrays.copyOfRange(eid, 1, 11);
        var routingId = Arrays.copyOfRange(eid, 11, 14);
        // Example: eid[14]=0x34 and eid[15]=0x12 give tunnelDomain 0x1234 (4660).
        var tunnelDomain = (eid[14] & 0xFF) | ((eid[15] & 0xFF) << 8);
        LOG.log(System.Logger.Level.TRACE, () -> "advert decrypted: tunnelDomain=" + tunnelDomain
                + " routingId=" + UPPER_HEX.formatHex(routingId)
                + " nonce=" + UPPER_HEX.formatHex(nonce));
        return new Decrypted(tunnelDomain, routingId, nonce, eid);
    }

    public static byte[] encrypt(byte[] eidKey, int tunnelDomain, byte[] routingId, byte[] nonce) {
        LOG.log(System.Logger.Level.TRACE, () -> "encrypting advert: tunnelDomain=" + tunnelDomain
                + " routingId=" + UPPER_HEX.formatHex(routingId)
                + " nonce=" + UPPER_HEX.formatHex(nonce));
        // Byte 0 stays zero from the array default, which decrypt requires. Only the low 16 bits
        // of tunnelDomain are stored, so 0x11234 is written as 0x34, 0x12.
        var eid = new byte[16];
        System.arraycopy(nonce, 0, eid, 1, HybridCrypto.NONCE_SIZE);
        System.arraycopy(routingId, 0, eid, 11, HybridCrypto.ROUTING_ID_SIZE);
        eid[14] = (byte) tunnelDomain;
        eid[15] = (byte) (tunnelDomain >>> 8);
        var ciphertext = aes(Cipher.ENCRYPT_MODE, Arrays.copyOfRange(eidKey, 0, 32), eid);
        var tag = Arrays.copyOf(hmacSha256(Arrays.copyOfRange(eidKey, 32, 64), ciphertext), 4);
        // copyOf extends the 16-byte ciphertext with zeros up to the advert size, and the next
        // line overwrites those last four bytes with the truncated tag.
        var advert = Arrays.copyOf(ciphertext, HybridCrypto.ADVERT_SIZE);
        System.arraycopy(tag, 0, advert, 16, 4);
        LOG.log(System.Logger.Level.TRACE, () -> "encrypted advert: " + UPPER_HEX.formatHex(advert));
        return advert;
    }

    public static String decodeDomain(int tunnelDomain) {
        if (tunnelDomain < ASSIGNED_DOMAINS.length) {
            return ASSIGNED_DOMAINS[tunnelDomain];
        }
        // 0 and 1 return the fixed hosts, 2 to 255 are rejected, and only 256 and above are
        // derived from a hash.
        if (tunnelDomain < 256) {
            throw new IllegalArgumentException("reserved tunnel-server domain " + tunnelDomain);
        }
        // The 31-byte input is the 28 ASCII bytes of the prefix, then the domain as little-endian
        // bytes at 28 and 29, then a zero byte at 30.
        var template = new byte[31];
        var prefix = DERIVED_DOMAIN_PREFIX.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(prefix, 0, template, 0, prefix.length);
        template[28] = (byte) tunnelDomain;
        template[29] = (byte) (tunnelDomain >>> 8);
        var digest = sha256(template);
        long result = (long) LONG_LE.get(digest, 0);
        // The low two bits pick one of the four TLDs, and the remaining 62 bits become the host
        // label.
        var tld = DERIVED_TLDS[(int) (result & 3)];
        result >>>= 2;
        var host = new StringBuilder("cable.");
        // Emits 5 bits per character, least significant first, and stops at zero, so the label is
        // at most 13 characters and high zero bits produce nothing. For example, a remaining 33
        // gives 'b' (33 & 31 = 1), then 'b' (33 >>> 5 = 1), then stops. The unsigned shift keeps
        // the loop finite.
        while (result != 0) {
            host.append(BASE32.charAt((int) (result & 31)));
            result >>>= 5;
        }
        return host.append('.').append(tld).toString();
    }

    public static String connectUrl(int tunnelDomain, byte[] routingId, byte[] tunnelId) {
        // Both IDs are written as uppercase hex, and a reserved domain fails here through
        // decodeDomain's exception.
        var url = "wss://" + decodeDomain(tunnelDomain) + "/cable/connect/"
                + UPPER_HEX.formatHex(routingId) + "/" + UPPER_HEX.formatHex(tunnelId);
        LOG.log(System.Logger.Level.TRACE, () -> "resolved connect URL: " + url);
        return url;
    }

    /**
     * With NoPadding, block must be a multiple of 16 bytes. Provider and key failures are rethrown
     * as an unchecked exception.
     */
    private static byte[] aes(int mode, byte[] key, byte[] block) {
        try {
            var cipher = Cipher.getInstance(AES_ECB);
            cipher.init(mode, new SecretKeySpec(key, AES));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("AES-256-ECB failed", exception);
        }
    }

    private static byte[] hmacSha256(byte[] key, byte[] data) {
        try {
            var mac = Mac.getInstance(HMAC_SHA256);
            mac.init(new SecretKeySpec(key, HMAC_SHA256));
            return mac.doFinal(data);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("HMAC-SHA256 is unavailable", exception);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance(SHA_256).digest(data);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    public record Decrypted(int tunnelDomain, byte[] routingId, byte[] nonce, byte[] plaintextEid) {

    }
}
