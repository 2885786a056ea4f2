package com.github.tallanex.warden.webauthn;

import com.github.tallanex.warden.PasskeyRequest;
import com.github.tallanex.warden.UserVerification;
import com.github.tallanex.warden.util.CborSink;
import com.github.tallanex.warden.util.CborSizer;
import com.github.tallanex.warden.util.CborWriter;
import com.github.tallanex.warden.util.Log;

/**
 * An {@code authenticatorGetAssertion} command.
 *
 * <p>Carries the relying party id, the client data hash, an optional {@code allowList} of the
 * request's allowed credentials, and the {@code options} map derived from the request's
 * {@link UserVerification}.</p>
 *
 * @param request        the ceremony being assembled
 * @param clientDataHash the SHA-256 of the clientDataJSON
 */
public record Ctap2GetAssertionRequest(PasskeyRequest request, byte[] clientDataHash) {
    private static final System.Logger LOG = Log.get(Ctap2GetAssertionRequest.class);

    // --- CBOR parameter map keys ---

    private static final int PARAM_RP_ID = 0x01;

    private static final int PARAM_CLIENT_DATA_HASH = 0x02;

    private static final int PARAM_ALLOW_LIST = 0x03;

    private static final int PARAM_OPTIONS = 0x05;

    private static final String KEY_ID = "id";

    private static final String KEY_TYPE = "type";

    private static final String TYPE_PUBLIC_KEY = "public-key";

    private static final String OPTION_USER_PRESENCE = "up";

    private static final String OPTION_USER_VERIFICATION = "uv";

    /**
     * Encodes this request as the command frame: the {@code getAssertion} command byte followed by
     * its CBOR parameter map.
     *
     * @return the complete command frame
     */
    public byte[] toByteArray() {
        var cbor = write();

        // One leading byte for the command identifier, then the CBOR map. An empty allow list
        // gives a 3-entry map, for example.
        var out = new byte[1 + cbor.size()];
        out[0] = Ctap2.GET_ASSERTION;
        // The CBOR starts right after the command byte at index 0.
        cbor.toByteArray(out, 1);
        return out;
    }

    /**
     * Sizes the command frame: one command byte followed by its CBOR parameter map. The CBOR is
     * priced by a sizing pass.
     *
     * @return the size of the command frame in bytes
     */
    public int byteSize() {
        // Runs only the sizing pass. It stays equal to toByteArray()'s length because write()
        // drives the same encode().
        var sizer = new CborSizer();
        encode(sizer);
        return 1 + sizer.size();
    }

    /**
     * Emits the getAssertion command into {@code out[offset]}: the command byte followed by its CBOR
     * parameter map in place. Byte-for-byte identical to {@link #toByteArray()}.
     *
     * @param out    the destination array
     * @param offset the offset of the command byte
     * @return the value returned by the CBOR writer for the parameter map
     */
    public int toByteArray(byte[] out, int offset) {
        // The caller must supply at least byteSize() bytes starting at offset; nothing here checks
        // the bounds.
        out[offset] = Ctap2.GET_ASSERTION;
        return write().toByteArray(out, offset + 1);
    }

    /**
     * Assembles the command's CBOR parameter map once into a {@link CborWriter}, sized by a
     * preceding {@link CborSizer} pass.
     *
     * @return the CBOR writer carrying the parameter map
     */
    private CborWriter write() {
        // The sizer and the writer must run the same encode() on the same request, or the writer's
        // buffer size will not match.
        var sizer = new CborSizer();
        encode(sizer);
        var cbor = new CborWriter(sizer.size());
        encode(cbor);
        // The +1 counts the command byte that the CBOR writer does not hold.
        LOG.log(System.Logger.Level.TRACE, () -> "getAssertion CBOR command is " + (1 + cbor.size()) + " byte(s)");
        return cbor;
    }

    /**
     * Emits the getAssertion CBOR parameter map into {@code sink}.
     *
     * <p>The same body drives both the {@link CborSizer} pass and the {@link CborWriter} pass.</p>
     *
     * @param sink the sink to emit into
     */
    private void encode(CborSink sink) {
        // Read once so the map header count and the allowList entry agree.
        var allowList = request.allowedCredentialIds();

        LOG.log(System.Logger.Level.DEBUG, () -> "Building getAssertion for rpId=" + request.relyingPartyId()
                + " with " + allowList.length + " allowed credential(s), uv=" + request.userVerification());

        // The header count must equal the pairs emitted: rpId, hash and options, plus allowList
        // when it is non-empty. Keys go out in ascending order 1, 2, 3, 5.
        sink.writeMapHeader(allowList.length > 0 ? 4 : 3)
                .writeUnsigned(PARAM_RP_ID)
                .writeText(request.relyingPartyId())
                .writeUnsigned(PARAM_CLIENT_DATA_HASH)
                .writeBytes(clientDataHash);

        // An empty list omits the parameter entirely instead of sending an empty array.
        if (allowList.length > 0) {
            sink.writeUnsigned(PARAM_ALLOW_LIST)
                    .writeArrayHeader(allowList.length);
            for (var id : allowList) {
                // Each descriptor holds exactly two pairs, "id" before "type", the shorter key
                // first.
                sink.writeMapHeader(2)
                        .writeText(KEY_ID)
                        .writeBytes(id)
                        .writeText(KEY_TYPE)
                        .writeText(TYPE_PUBLIC_KEY);
            }
        }

        sink.writeUnsigned(PARAM_OPTIONS);
        writeOptions(sink, request.userVerification());
    }

    /**
     * Writes the {@code options} map from the WebAuthn {@link UserVerification}.
     *
     * <p>{@code REQUIRED} asserts uv:true; {@code DISCOURAGED} asserts uv:false;
     * {@code PREFERRED} asserts only {@code up:true} and leaves uv off.</p>
     */
    private static void writeOptions(CborSink sink, UserVerification userVerification) {
        // The switch has no default, so a null userVerification throws NullPointerException. Each
        // header count matches the pairs written after it.
        switch (userVerification) {
            case REQUIRED -> sink.writeMapHeader(2)
                    .writeText(OPTION_USER_PRESENCE).writeBool(true)
                    .writeText(OPTION_USER_VERIFICATION).writeBool(true);
            case DISCOURAGED -> sink.writeMapHeader(2)
                    .writeText(OPTION_USER_PRESENCE).writeBool(true)
                    .writeText(OPTION_USER_VERIFICATION).writeBool(false);
            case PREFERRED -> sink.writeMapHeader(1)
                    .writeText(OPTION_USER_PRESENCE).writeBool(true);
        }
    }
}
