package com.github.tallanex.warden.exception;

/**
 * Thrown when the backend rejects the operation for any call-level reason
 * that is not covered by a more specific {@link PasskeyException} subclass,
 * such as a transport failure or an internal error.
 */
public final class PasskeyFailedException extends PasskeyException {
    /**
     * Also used to wrap unchecked and I/O errors, with the original kept as cause.
     */
    public PasskeyFailedException(String message) {
        super(message);
    }

    public PasskeyFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
