/*
 * Serializes the hybrid QR fields to a CBOR map and parses them back. Encoding runs the one
 * private encode routine twice. The first pass goes to a sizer to learn the exact length, and the
 * second goes to a writer allocated at that length, so both passes must see the same calls.
 * Decoding reads the map entries in whatever order they arrive and rebuilds the record.
 */
package com.github.tallanex.warden.hybrid.qr;

import com.github.tallanex.warden.util.CborReader;
import com.github.tallanex.warden.util.CborSink;
import com.github.tallanex.warden.util.CborSizer;
import com.github.tallanex.warden.util.CborWriter;

/**
 * The hybrid QR payload encoded as a CBOR map with integer keys {@code 0..5}.
 */
public record Fido2QrPayload(
        byte[] publicKey,
        byte[] secret,
        int knownDomains,
        long timestampSeconds,
        boolean supportsLinking,
        String requestType
) {
    private static final int KEY_PUBLIC_KEY = 0;
    private static final int KEY_SECRET = 1;
    private static final int KEY_KNOWN_DOMAINS = 2;
    private static final int KEY_TIMESTAMP = 3;
    private static final int KEY_SUPPORTS_LINKING = 4;
    private static final int KEY_REQUEST_TYPE = 5;
    /**
     * Must equal the number of key/value pairs that encode writes, because the map header
     * announces this count before any entry.
     */
    private static final int ENTRY_COUNT = 6;

    public byte[] toByteArray() {
        var writer = new CborWriter(byteSize());
        encode(writer);
        return writer.toByteArray();
    }

    public int byteSize() {
        var sizer = new CborSizer();
        encode(sizer);
        return sizer.size();
    }

    /**
     * Serializes into a fresh writer sized by byteSize, then hands the bytes to that writer's copy
     * into target at offset; the return value is whatever that copy reports.
     */
    public int toByteArray(byte[] target, int offset) {
        var writer = new CborWriter(byteSize());
        encode(writer);
        return writer.toByteArray(target, offset);
    }

    private void encode(CborSink sink) {
        // Keys go out in ascending order 0 to 5, each followed by its value. Adding or changing a
        // field here also changes byteSize, since byteSize replays this same routine.
        sink.writeMapHeader(ENTRY_COUNT)
                .writeUnsigned(KEY_PUBLIC_KEY).writeBytes(publicKey)
                .writeUnsigned(KEY_SECRET).writeBytes(secret)
                .writeUnsigned(KEY_KNOWN_DOMAINS).writeUnsigned(knownDomains)
                .writeUnsigned(KEY_TIMESTAMP).writeUnsigned(timestampSeconds)
                .writeUnsigned(KEY_SUPPORTS_LINKING).writeBool(supportsLinking)
                .writeUnsigned(KEY_REQUEST_TYPE).writeText(requestType);
    }

    public static Fido2QrPayload decode(byte[] value) {
        return decode(value, 0);
    }

    public static Fido2QrPayload decode(byte[] source, int offset) {
        return read(new CborReader(source, offset));
    }

    private static Fido2QrPayload read(CborReader reader) {
        byte[] publicKey = null;
        byte[] secret = null;
        var knownDomains = 0;
        long timestampSeconds = 0;
        var supportsLinking = false;
        String requestType = null;
        // A missing key leaves its default (null arrays and text, zero numbers, false), an unknown
        // key is skipped whole, and a repeated key overwrites the earlier value, so the returned
        // record is not checked for completeness.
        var pairs = reader.readMapHeader();
        for (var i = 0; i < pairs; i++) {
            var key = (int) reader.readUnsigned();
            switch (key) {
                case KEY_PUBLIC_KEY -> publicKey = reader.readByteString();
                case KEY_SECRET -> secret = reader.readByteString();
                case KEY_KNOWN_DOMAINS -> knownDomains = (int) reader.readUnsigned();
                case KEY_TIMESTAMP -> timestampSeconds = reader.readUnsigned();
                case KEY_SUPPORTS_LINKING -> supportsLinking = reader.readBoolean();
                case KEY_REQUEST_TYPE -> requestType = reader.readTextString();
                default -> reader.skipValue();
            }
        }
        return new Fido2QrPayload(
                publicKey,
                secret,
                knownDomains,
                timestampSeconds,
                supportsLinking,
                requestType
        );
    }
}
