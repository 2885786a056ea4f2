package com.github.tallanex.warden.exception;

/**
 * Thrown when the authenticator refuses to perform the requested
 * passkey operation in the current state.
 *
 * <p>Use {@link PasskeyNoCredentialException} when the operation
 * specifically lacks a credential to work with.
 */
public sealed class PasskeyNotAllowedException extends PasskeyException
        permits PasskeyCancelledException,
                PasskeyTimedOutException,
                PasskeyNoCredentialException {
    /**
     * Not final, but sealed to the three listed subtypes; it can still be thrown itself for
     * refusals none of them covers.
     */
    public PasskeyNotAllowedException(String message) {
        super(message);
    }

    public PasskeyNotAllowedException(String message, Throwable cause) {
        super(message, cause);
    }
}
