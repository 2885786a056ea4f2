package com.github.tallanex.warden.hybrid.qr;

import com.github.tallanex.warden.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * Encoder for the FIDO2/CTAP2 hybrid-transport QR code.
 *
 * <p>The QR content is the URI {@code FIDO:/} followed by a series of 17-digit chunks (or shorter,
 * for the trailing chunk), each carrying up to 7 raw CBOR payload bytes encoded in base-10.
 */
public final class Fido2Qr {

    /**
     * Trace output records only lengths and flags, never the key or secret bytes.
     */
    private static final System.Logger LOG = Log.get(Fido2Qr.class);

    // QR content prefix, followed by the digit chunks.
    private static final String PREFIX = "FIDO:/";

    // get-assertion, the request type used for QR-initiated transactions.
    private static final String REQUEST_TYPE_GET_ASSERTION = "ga";

    // Digit count of a trailing partial chunk, indexed by its byte length (0..6). A full 7-byte
    // chunk uses FULL_CHUNK_DIGITS instead.
    private static final int[] PARTIAL_CHUNK_DIGITS = {0, 3, 5, 8, 10, 13, 15};
    private static final int FULL_CHUNK_BYTES = 7;
    private static final int FULL_CHUNK_DIGITS = 17;

    private Fido2Qr() {
        throw new AssertionError("No instances");
    }

    /**
     * Builds a FIDO:/ QR string for a get-assertion request.
     *
     * @param publicKey the compressed public key of the ephemeral key
     * @param qrSecret the QR secret
     * @param knownDomainCount the number of known tunnel-server domains
     * @param unixTimeSeconds Unix timestamp at which the QR is generated
     * @param supportsLinking whether linking is supported
     * @return the full QR string starting with {@code FIDO:/}
     */
    public static String buildGetAssertionQr(byte[] publicKey, byte[] qrSecret,
                                             int knownDomainCount, long unixTimeSeconds,
                                             boolean supportsLinking) {
        LOG.log(System.Logger.Level.TRACE, () -> "building get-assertion QR: publicKey="
                + publicKey.length + " bytes, knownDomains=" + knownDomainCount
                + ", supportsLinking=" + supportsLinking);
        var payload = new Fido2QrPayload(
                publicKey,
                qrSecret,
                knownDomainCount,
                unixTimeSeconds,
                supportsLinking,
                REQUEST_TYPE_GET_ASSERTION
        );
        // The QR carries the CBOR encoding of the payload, rendered in base-10 digits.
        return encodeDigits(payload.toByteArray());
    }

    /**
     * Encodes a raw byte array as the digit-form QR payload: {@code FIDO:/} followed by base-10
     * chunks. Each 7-byte block is read as a little-endian unsigned integer and emitted zero-padded
     * to 17 digits; the trailing partial block is rendered at the digit count given by
     * {@code PARTIAL_CHUNK_DIGITS}.
     */
    public static String encodeDigits(byte[] content) {
        // The output size is computed up front so the buffer is exact. For example, 20 bytes gives
        // 6 prefix chars, 2 full chunks of 17 digits and a 6-byte tail of 15 digits, 55 in total.
        // Empty content yields just the prefix.
        int totalDigits = PREFIX.length()
                + (content.length / FULL_CHUNK_BYTES) * FULL_CHUNK_DIGITS
                + PARTIAL_CHUNK_DIGITS[content.length % FULL_CHUNK_BYTES];
        var out = new byte[totalDigits];
        var pos = 0;
        for (var i = 0; i < PREFIX.length(); i++) {
            out[pos++] = (byte) PREFIX.charAt(i);
        }
        for (var offset = 0; offset < content.length; offset += FULL_CHUNK_BYTES) {
            var chunkSize = Math.min(FULL_CHUNK_BYTES, content.length - offset);
            // The chunk bytes are little-endian on the wire.
            var chunk = 0L;
            // Walking from the last byte down puts content[offset] in the lowest 8 bits, which
            // reads the chunk as little-endian.
            for (var i = chunkSize - 1; i >= 0; i--) {
                chunk = (chunk << 8) | (content[offset + i] & 0xFFL);
            }
            var digits = chunkSize == FULL_CHUNK_BYTES
                    ? FULL_CHUNK_DIGITS
                    : PARTIAL_CHUNK_DIGITS[chunkSize];
            // At most 7 bytes are packed, so the value stays below 2^56 and never exceeds the
            // chosen width. 2^56-1 has 17 digits, and a 6-byte maximum, 2^48-1, has 15.
            var num = Long.toUnsignedString(chunk);
            // Zero-padding to a fixed width per chunk size lets a reader split the digits back
            // into chunks by count alone.
            for (var pad = digits - num.length(); pad > 0; pad--) {
                out[pos++] = '0';
            }
            for (var i = 0; i < num.length(); i++) {
                out[pos++] = (byte) num.charAt(i);
            }
        }
        LOG.log(System.Logger.Level.TRACE, () -> "encoded "
                + content.length + " bytes into " + totalDigits + " QR digits");
        // Every byte written is an ASCII digit or a prefix character.
        return new String(out, StandardCharsets.US_ASCII);
    }
}
