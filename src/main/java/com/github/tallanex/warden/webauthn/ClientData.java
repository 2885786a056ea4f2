package com.github.tallanex.warden.webauthn;

import com.github.tallanex.warden.util.JsonSink;
import com.github.tallanex.warden.util.JsonSizer;
import com.github.tallanex.warden.util.JsonWriter;
import com.github.tallanex.warden.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;

/**
 * The collected client data of a WebAuthn {@code webauthn.get} ceremony.
 *
 * <p>Assembles the clientDataJSON in a fixed member order:</p>
 *
 * <pre>{@code
 * {
 *   "type": "webauthn.get",
 *   "challenge": "<base64url, no padding>",
 *   "origin": "<origin>",
 *   "crossOrigin": false
 * }
 * }</pre>
 */
public final class ClientData {
    private static final System.Logger LOG = Log.get(ClientData.class);

    /// The challenge encoding: base64url without padding.
    private static final Base64.Encoder BASE64URL = Base64.getUrlEncoder().withoutPadding();

    private static final String SHA_256 = "SHA-256";

    private ClientData() {
        throw new AssertionError("No instances");
    }

    /**
     * Builds the clientDataJSON for an {@code webauthn.get} ceremony.
     *
     * <p>Sized-then-write: a {@link JsonSizer} prices the document, a {@link JsonWriter} fills the
     * exact heap array.</p>
     *
     * @param challenge the challenge bytes; base64url-encoded without padding
     * @param origin    the origin member
     * @return the clientDataJSON as bytes
     */
    public static byte[] build(byte[] challenge, String origin) {
        // Encoded once so the sizing pass and the writing pass see the same string; an empty
        // challenge gives an empty member.
        var encodedChallenge = BASE64URL.encodeToString(challenge);

        // Two passes over one emitter: the sizer prices the document, then the writer fills an
        // array of exactly that size. Both calls must get the same arguments, or the sized array
        // will not match the bytes written.
        var sizer = new JsonSizer();
        encode(sizer, encodedChallenge, origin);
        var json = new JsonWriter(sizer.size());
        encode(json, encodedChallenge, origin);
        // The supplier builds the string only when TRACE is enabled.
        LOG.log(System.Logger.Level.TRACE, () -> "Built clientDataJSON: " + json);
        return json.toByteArray();
    }

    /**
     * Emits the clientDataJSON members in their fixed order.
     *
     * <p>The same emitter drives both the {@link JsonSizer} pass and the {@link JsonWriter}
     * pass.</p>
     *
     * @param json             the sink to emit into
     * @param encodedChallenge the base64url-encoded challenge
     * @param origin           the origin member
     */
    private static void encode(JsonSink json, String encodedChallenge, String origin) {
        json.beginObject()
                .field("type", "webauthn.get")
                .field("challenge", encodedChallenge)
                .field("origin", origin)
                .field("crossOrigin", false)
            .endObject();
    }

    /**
     * Hashes clientDataJSON with SHA-256 (the WebAuthn {@code clientDataHash}).
     *
     * @param data the clientDataJSON bytes
     * @return the SHA-256 digest
     */
    public static byte[] sha256(byte[] data) {
        try {
            // A fresh MessageDigest per call, so no state is shared between callers; the result is
            // always 32 bytes.
            var digest = MessageDigest.getInstance(SHA_256).digest(data);
            LOG.log(System.Logger.Level.TRACE, () -> "SHA-256 of clientDataJSON (" + digest.length + " bytes): " + HexFormat.of().formatHex(digest));
            return digest;
        } catch (NoSuchAlgorithmException exception) {
            // Java SE requires every platform to provide SHA-256, so this is reached only on a
            // nonconforming runtime.
            throw new IllegalStateException(SHA_256 + " is unavailable", exception);
        }
    }
}
