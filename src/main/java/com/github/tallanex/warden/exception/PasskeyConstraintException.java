package com.github.tallanex.warden.exception;

/**
 * Thrown when a passkey operation cannot satisfy a constraint of the request
 * or the authenticator.
 */
public final class PasskeyConstraintException extends PasskeyException {
    /**
     * Sits directly under PasskeyException, outside the not-allowed branch.
     */
    public PasskeyConstraintException(String message) {
        super(message);
    }

    public PasskeyConstraintException(String message, Throwable cause) {
        super(message, cause);
    }
}
