package com.github.tallanex.warden;

import java.time.Duration;

/**
 * One {@code webauthn.get} ceremony as a caller asks for it.
 *
 * @param relyingPartyId       the relying party id
 * @param origin               the origin written into the clientDataJSON
 * @param challenge            the relying party's challenge
 * @param allowedCredentialIds the allowed credential ids; empty for a discoverable credential
 * @param userVerification     the user verification requirement
 * @param timeout              how long the ceremony may take
 * @param prfEvalFirst         the PRF {@code eval.first} input, or {@code null} for no PRF
 */
public record PasskeyRequest(
        String relyingPartyId,
        String origin,
        byte[] challenge,
        byte[][] allowedCredentialIds,
        UserVerification userVerification,
        Duration timeout,
        byte[] prfEvalFirst
) {
}
