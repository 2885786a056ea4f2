package com.github.tallanex.warden.exception;

/**
 * Thrown when an authenticate operation has no credential to work with.
 */
public final class PasskeyNoCredentialException extends PasskeyNotAllowedException {
    /**
     * A handler for PasskeyNotAllowedException also catches this.
     */
    public PasskeyNoCredentialException(String message) {
        super(message);
    }

    public PasskeyNoCredentialException(String message, Throwable cause) {
        super(message, cause);
    }
}
