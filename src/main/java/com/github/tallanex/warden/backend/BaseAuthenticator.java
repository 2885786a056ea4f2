package com.github.tallanex.warden.backend;

import com.github.tallanex.warden.Authenticator;
import com.github.tallanex.warden.HybridAssertion;
import com.github.tallanex.warden.HybridAssertionListener;
import com.github.tallanex.warden.PasskeyAssertion;
import com.github.tallanex.warden.PasskeyRequest;
import com.github.tallanex.warden.exception.PasskeyException;
import com.github.tallanex.warden.hybrid.HybridBleScanner;
import com.github.tallanex.warden.hybrid.HybridCoordinator;
import com.github.tallanex.warden.util.Log;
import com.github.tallanex.warden.webauthn.ClientData;

import java.util.List;

/**
 * The calls a caller makes on a host backend. Each call builds the clientDataJSON once and hands
 * it to the backend's hook, which gets the assertion through the host's own machinery.
 */
public abstract class BaseAuthenticator {
    private static final System.Logger LOG = Log.get(BaseAuthenticator.class);

    protected BaseAuthenticator() {
    }

    /**
     * Gets an assertion through the host's combined passkey prompt.
     */
    protected abstract PasskeyAssertion combinedAssertion(PasskeyRequest request, byte[] clientDataJson)
            throws PasskeyException;

    /**
     * Gets an assertion from one authenticator that {@link #authenticators()} listed.
     */
    protected abstract PasskeyAssertion authenticatorAssertion(PasskeyRequest request,
                                                               byte[] clientDataJson,
                                                               Authenticator authenticator)
            throws PasskeyException;

    /**
     * The authenticators the host offers.
     */
    protected abstract List<Authenticator> authenticators();

    /**
     * The scanner that waits for the phone's hybrid advertisement on this host.
     */
    protected abstract HybridBleScanner hybridBleScanner();

    public List<Authenticator> listAuthenticators() {
        return authenticators();
    }

    public PasskeyAssertion getAssertion(PasskeyRequest request) throws PasskeyException {
        LOG.log(System.Logger.Level.DEBUG, () -> "combined assertion for rpId=" + request.relyingPartyId());
        return combinedAssertion(request, ClientData.build(request.challenge(), request.origin()));
    }

    public PasskeyAssertion getAssertion(PasskeyRequest request, Authenticator authenticator)
            throws PasskeyException {
        LOG.log(System.Logger.Level.DEBUG, () -> "assertion for rpId=" + request.relyingPartyId()
                + " from authenticator " + authenticator.handle());
        return authenticatorAssertion(request, ClientData.build(request.challenge(), request.origin()),
                authenticator);
    }

    /**
     * Starts a hybrid (caBLE) assertion; the listener receives its QR code and its outcome.
     * Closing the returned assertion cancels it.
     */
    public HybridAssertion getHybridAssertion(PasskeyRequest request, HybridAssertionListener listener) {
        LOG.log(System.Logger.Level.DEBUG, () -> "hybrid assertion for rpId=" + request.relyingPartyId());
        var coordinator = new HybridCoordinator(request,
                ClientData.build(request.challenge(), request.origin()), listener, hybridBleScanner());
        coordinator.start();
        return coordinator;
    }
}
