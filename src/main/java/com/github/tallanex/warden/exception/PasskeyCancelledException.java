package com.github.tallanex.warden.exception;

/**
 * Thrown when the user, or the authenticator UI, cancels an in-progress
 * passkey operation.
 */
public final class PasskeyCancelledException extends PasskeyNotAllowedException {
    /**
     * Caught by any handler for PasskeyNotAllowedException, which this class extends.
     */
    public PasskeyCancelledException(String message) {
        super(message);
    }

    public PasskeyCancelledException(String message, Throwable cause) {
        super(message, cause);
    }
}
