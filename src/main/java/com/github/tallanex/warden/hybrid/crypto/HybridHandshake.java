/*
 * Runs the initiator side of a one-round-trip handshake over HybridNoise. The constructor commits
 * the prologue, the initiator's static public key and the pre-shared key to the state.
 * buildInitialMessage sends an ephemeral key, and processResponse takes the responder's ephemeral
 * key, mixes in two ECDH results and returns tunnel keys. The calls must go in that order because
 * each step advances the shared hash and chaining key.
 */
package com.github.tallanex.warden.hybrid.crypto;

import com.github.tallanex.warden.util.Log;

import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

public final class HybridHandshake {
    private static final System.Logger LOG = Log.get(HybridHandshake.class);

    private static final String PROTOCOL_NAME = "Noise_KNpsk0_P256_AESGCM_SHA256";
    /**
     * The responder message is a 65-byte uncompressed point followed by a 16-byte GCM tag over an
     * empty payload, 81 bytes in all.
     */
    private static final int MESSAGE_SIZE = HybridCrypto.UNCOMPRESSED_PUBLIC_KEY_SIZE + 16;

    private static final byte[] EMPTY_PAYLOAD = new byte[0];
    private static final byte[] PROLOGUE = {0x01};

    private final HybridNoise noise;
    private final KeyPair identity;
    private final KeyPair ephemeral;

    public HybridHandshake(byte[] psk, KeyPair identity) {
        LOG.log(System.Logger.Level.DEBUG, "KNpsk0 handshake: initializing initiator state");
        LOG.log(System.Logger.Level.TRACE, () -> "KNpsk0 setup: protocol=" + PROTOCOL_NAME
                + ", prologue=" + PROLOGUE.length + " byte" + (PROLOGUE.length == 1 ? "" : "s")
                + ", pskLen=" + psk.length + " bytes");
        this.identity = identity;
        // The ephemeral key is made per instance, so one handshake object serves one session.
        this.ephemeral = HybridCrypto.generateIdentityKey();
        this.noise = new HybridNoise();
        noise.initialize(PROTOCOL_NAME);
        noise.mixHash(PROLOGUE);
        // The identity's public key enters the hash before any message is sent, so both sides must
        // already agree on it.
        noise.mixHash(HybridCrypto.uncompressed((ECPublicKey) identity.getPublic()));
        // The pre-shared key is mixed in before the first message, and it also sets the cipher key
        // that encrypts the empty payload in buildInitialMessage.
        noise.mixKeyAndHash(psk);
    }

    public byte[] buildInitialMessage() {
        LOG.log(System.Logger.Level.DEBUG, "KNpsk0 initiator: building initial handshake message (-> e, es)");
        var ephemeralPublic = HybridCrypto.uncompressed((ECPublicKey) ephemeral.getPublic());
        noise.mixHash(ephemeralPublic);
        // Mixing the ephemeral key into the chaining key as well as the hash makes every later key
        // depend on it; this also resets the Noise nonce to zero.
        noise.mixKey(ephemeralPublic);
        // With an empty payload the result is the 16-byte tag alone, so the message is 65 + 16 =
        // 81 bytes.
        var tag = noise.encryptAndHash(EMPTY_PAYLOAD);

        var message = new byte[ephemeralPublic.length + tag.length];
        System.arraycopy(ephemeralPublic, 0, message, 0, ephemeralPublic.length);
        System.arraycopy(tag, 0, message, ephemeralPublic.length, tag.length);
        LOG.log(System.Logger.Level.TRACE, () -> "KNpsk0 initial message built: "
                + message.length + " bytes (ephemeral=" + ephemeralPublic.length + " + tag)");
        return message;
    }

    public HybridTunnelCrypter processResponse(byte[] response) {
        LOG.log(System.Logger.Level.DEBUG, "KNpsk0 initiator: processing responder message (-> e, ee, se)");
        LOG.log(System.Logger.Level.TRACE, () -> "KNpsk0 response size: "
                + response.length + " bytes (expected " + MESSAGE_SIZE + ")");
        if (response.length != MESSAGE_SIZE) {
            LOG.log(System.Logger.Level.WARNING, () -> "KNpsk0: unexpected handshake response size: " + response.length);
            throw new IllegalArgumentException("unexpected handshake response size: " + response.length);
        }

        var peerPublic = Arrays.copyOfRange(response, 0, HybridCrypto.UNCOMPRESSED_PUBLIC_KEY_SIZE);
        var ciphertext = Arrays.copyOfRange(response, HybridCrypto.UNCOMPRESSED_PUBLIC_KEY_SIZE, response.length);
        var peerKey = HybridCrypto.decodePublicKey(peerPublic);

        noise.mixHash(peerPublic);
        noise.mixKey(peerPublic);
        // Ephemeral-ephemeral agreement comes first, then the initiator's static key with the
        // responder's ephemeral; swapping these two lines would derive different keys from the
        // responder's.
        noise.mixKey(HybridCrypto.ecdh(ephemeral.getPrivate(), peerKey));
        noise.mixKey(HybridCrypto.ecdh(identity.getPrivate(), peerKey));

        // Verifies the responder's tag; a mismatch throws IllegalStateException from HybridCrypto
        // and no crypter is returned.
        noise.decryptAndHash(ciphertext);

        var keys = noise.trafficKeys();
        LOG.log(System.Logger.Level.DEBUG, "KNpsk0 handshake complete: transport keys split, tunnel crypter ready");
        // The first derived key encrypts outgoing traffic and the second decrypts incoming
        // traffic.
        return new HybridTunnelCrypter(keys[0], keys[1]);
    }
}
