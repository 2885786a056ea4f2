package com.github.tallanex.warden.exception;

/**
 * Thrown when a passkey operation exceeds its deadline.
 */
public final class PasskeyTimedOutException extends PasskeyNotAllowedException {
    /**
     * A handler for PasskeyNotAllowedException also catches this.
     */
    public PasskeyTimedOutException(String message) {
        super(message);
    }

    public PasskeyTimedOutException(String message, Throwable cause) {
        super(message, cause);
    }
}
