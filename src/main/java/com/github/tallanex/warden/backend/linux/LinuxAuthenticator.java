/*
 * Gives Linux no platform authenticator: both the combined and the per-authenticator assertion
 * throw PasskeyUnavailableException, and the list is empty. Hybrid assertions still work through
 * the inherited path, using a fresh BlueZ scanner each time.
 */
package com.github.tallanex.warden.backend.linux;

import com.github.tallanex.warden.Authenticator;
import com.github.tallanex.warden.PasskeyAssertion;
import com.github.tallanex.warden.PasskeyRequest;
import com.github.tallanex.warden.backend.BaseAuthenticator;
import com.github.tallanex.warden.exception.PasskeyException;
import com.github.tallanex.warden.exception.PasskeyUnavailableException;
import com.github.tallanex.warden.hybrid.HybridBleScanner;

import java.util.List;

/**
 * The Linux backend. Linux has no platform authenticator, so it lists none and offers only the
 * hybrid transport, scanning for the phone through BlueZ.
 */
public final class LinuxAuthenticator extends BaseAuthenticator {
    /**
     * One message shared by both refusing hooks, so either path tells the caller to use the hybrid
     * assertion.
     */
    private static final String NO_PLATFORM_AUTHENTICATOR =
            "Linux has no platform authenticator; use the hybrid (phone) assertion";

    @Override
    protected PasskeyAssertion combinedAssertion(PasskeyRequest request, byte[] clientDataJson)
            throws PasskeyException {
        throw new PasskeyUnavailableException(NO_PLATFORM_AUTHENTICATOR);
    }

    @Override
    protected PasskeyAssertion authenticatorAssertion(PasskeyRequest request,
                                                      byte[] clientDataJson,
                                                      Authenticator authenticator)
            throws PasskeyException {
        throw new PasskeyUnavailableException(NO_PLATFORM_AUTHENTICATOR);
    }

    @Override
    protected List<Authenticator> authenticators() {
        // Empty, so the example's "list" command prints "0 authenticator(s)" on Linux.
        return List.of();
    }

    @Override
    protected HybridBleScanner hybridBleScanner() {
        // A new scanner is built for every hybrid assertion, so no scanner state carries over
        // between assertions.
        return new LinuxBleScanner();
    }
}
