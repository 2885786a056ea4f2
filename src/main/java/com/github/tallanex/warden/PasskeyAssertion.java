package com.github.tallanex.warden;

/**
 * The result of a {@code webauthn.get} ceremony.
 *
 * @param credentialId      the asserted credential id
 * @param authenticatorData the authenticator data the signature covers
 * @param clientDataJson    the clientDataJSON whose hash the signature covers
 * @param signature         the assertion signature
 * @param userHandle        the user handle, or {@code null} if none was returned
 * @param prfOutput         the PRF output, or {@code null} if none was asked for or returned
 */
public record PasskeyAssertion(
        byte[] credentialId,
        byte[] authenticatorData,
        byte[] clientDataJson,
        byte[] signature,
        byte[] userHandle,
        byte[] prfOutput
) {
}
