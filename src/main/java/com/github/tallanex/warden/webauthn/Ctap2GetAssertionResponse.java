package com.github.tallanex.warden.webauthn;

import com.github.tallanex.warden.PasskeyAssertion;
import com.github.tallanex.warden.PasskeyRequest;
import com.github.tallanex.warden.exception.PasskeyException;
import com.github.tallanex.warden.exception.PasskeyFailedException;
import com.github.tallanex.warden.util.CborReader;
import com.github.tallanex.warden.util.Log;

/**
 * A parsed {@code authenticatorGetAssertion} response: the credential {@code id}, the
 * {@code authData}, the {@code signature}, and the optional {@code user}.
 *
 * @param credentialId      the asserted credential id, or {@code null} if the authenticator
 *                          omitted it
 * @param authenticatorData the raw {@code authenticatorData} bytes
 * @param signature         the assertion signature
 * @param userHandle        the user handle, or {@code null} if not returned
 */
public record Ctap2GetAssertionResponse(
        byte[] credentialId,
        byte[] authenticatorData,
        byte[] signature,
        byte[] userHandle
) {
    private static final System.Logger LOG = Log.get(Ctap2GetAssertionResponse.class);

    // --- CBOR response map keys used by getAssertion ---

    private static final int PARAM_CREDENTIAL = 0x01;

    private static final int PARAM_AUTH_DATA = 0x02;

    private static final int PARAM_SIGNATURE = 0x03;

    private static final int PARAM_USER = 0x04;

    private static final String KEY_ID = "id";

    /**
     * Parses a {@code getAssertion} response payload.
     *
     * @param cbor the CBOR map carried by a successful {@code getAssertion} response
     * @return the parsed assertion's fields
     * @throws PasskeyException if the payload is not a valid getAssertion response
     */
    public static Ctap2GetAssertionResponse decode(byte[] cbor) throws PasskeyException {
        // Treats the whole array, from index 0, as the response map.
        return decode(cbor, 0);
    }

    /**
     * Parses a {@code getAssertion} response payload starting at {@code from[offset]}.
     *
     * @param from   the backing bytes
     * @param offset the offset of the CBOR response map
     * @return the parsed assertion's fields
     * @throws PasskeyException if the payload is not a valid getAssertion response
     */
    public static Ctap2GetAssertionResponse decode(byte[] from, int offset) throws PasskeyException {
        // Counts every byte from offset to the end, including any that follow the map.
        LOG.log(System.Logger.Level.DEBUG, () -> "Parsing getAssertion response from " + (from.length - offset) + " CBOR byte(s)");
        // Reader failures such as truncation or an unexpected type become PasskeyFailedException,
        // so callers see only PasskeyException.
        try {
            return read(new CborReader(from, offset));
        } catch (RuntimeException malformed) {
            throw new PasskeyFailedException("malformed getAssertion response", malformed);
        }
    }

    /**
     * Promotes the parsed response, together with the clientDataJSON that produced it, into a
     * {@link PasskeyAssertion}, defaulting the credential id to {@code request}'s first allowed
     * credential when the authenticator omitted it.
     *
     * @param request        the ceremony that was asserted (for the credential id fallback)
     * @param clientDataJson the clientDataJSON bytes the signature is checked against
     * @return the resolved assertion
     * @throws PasskeyException if the response has no credential id, authData or signature
     */
    public PasskeyAssertion toAssertion(PasskeyRequest request, byte[] clientDataJson) throws PasskeyException {
        var allowList = request.allowedCredentialIds();
        var credential = credentialId;
        // The fallback applies only when the id was omitted. With several allowed ids, the first
        // one is used.
        if (credential == null && allowList.length > 0) {
            credential = allowList[0];
        }
        // The id was omitted and there is no allow list to fall back on.
        if (credential == null) {
            throw new PasskeyFailedException("the authenticator returned no credential id");
        }
        // Checked after the id, so a response missing everything reports the missing id first.
        if (authenticatorData == null || signature == null) {
            throw new PasskeyFailedException("the authenticator returned an incomplete assertion");
        }
        // userHandle may be null here.
        var assertion = new PasskeyAssertion(credential, authenticatorData, clientDataJson, signature, userHandle, null);
        LOG.log(System.Logger.Level.DEBUG, () -> "Parsed assertion for rpId=" + request.relyingPartyId() + ": " + assertion);
        return assertion;
    }

    /**
     * Reads the {@code getAssertion} response's CBOR map from {@code cbor}, skipping unknown keys.
     *
     * @param cbor the response's CBOR map
     * @return the parsed fields
     */
    private static Ctap2GetAssertionResponse read(CborReader cbor) {
        // null marks a member the response did not carry; toAssertion() decides which absences are
        // errors.
        byte[] credentialId = null;
        byte[] authenticatorData = null;
        byte[] signature = null;
        byte[] userHandle = null;
        var entries = cbor.readMapHeader();
        for (var i = 0; i < entries; i++) {
            // A repeated key overwrites the earlier value.
            var key = (int) cbor.readUnsigned();
            switch (key) {
                case PARAM_CREDENTIAL -> credentialId = readId(cbor);
                case PARAM_AUTH_DATA -> authenticatorData = cbor.readByteString();
                case PARAM_SIGNATURE -> signature = cbor.readByteString();
                // The user map's "id" is taken as the user handle.
                case PARAM_USER -> userHandle = readId(cbor);
                // Unknown keys are skipped, so extra response members do not break parsing.
                default -> cbor.skipValue();
            }
        }
        return new Ctap2GetAssertionResponse(credentialId, authenticatorData, signature, userHandle);
    }

    /**
     * Reads a credential descriptor or user map and extracts its {@code id} byte string.
     *
     * @param cbor a CBOR map carrying a {@code id} byte string alongside other members
     * @return the {@code id} bytes, or {@code null} if absent
     */
    private static byte[] readId(CborReader cbor) {
        byte[] id = null;
        var entries = cbor.readMapHeader();
        for (var i = 0; i < entries; i++) {
            // Keys are read as text strings; a non-text key fails in the reader and becomes a
            // malformed-response error in decode().
            var key = cbor.readTextString();
            if (key.equals(KEY_ID)) {
                // If "id" repeats, the last one wins; if it is absent, null is returned.
                id = cbor.readByteString();
            } else {
                cbor.skipValue();
            }
        }
        return id;
    }
}
