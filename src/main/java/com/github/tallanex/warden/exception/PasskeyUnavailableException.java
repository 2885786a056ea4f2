package com.github.tallanex.warden.exception;

/**
 * Thrown when no passkey backend can be reached for the current host.
 */
public final class PasskeyUnavailableException extends PasskeyException {
    /**
     * Sits directly under PasskeyException, outside the not-allowed branch.
     */
    public PasskeyUnavailableException(String message) {
        super(message);
    }

    public PasskeyUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
