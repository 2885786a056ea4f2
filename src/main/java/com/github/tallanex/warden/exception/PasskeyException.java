package com.github.tallanex.warden.exception;

/**
 * Root of the passkey exception hierarchy.
 *
 * <p>Direct subclasses:
 * <ul>
 *   <li>{@link PasskeyNotAllowedException} - the operation was refused, with
 *       the more specific {@link PasskeyCancelledException},
 *       {@link PasskeyNoCredentialException} and
 *       {@link PasskeyTimedOutException}.</li>
 *   <li>{@link PasskeyConstraintException} - a constraint of the operation
 *       could not be satisfied.</li>
 *   <li>{@link PasskeyFailedException} - any other call-level failure.</li>
 *   <li>{@link PasskeyUnavailableException} - no passkey backend can be
 *       reached.</li>
 * </ul>
 */
public abstract sealed class PasskeyException extends Exception
        permits PasskeyNotAllowedException,
                PasskeyConstraintException,
                PasskeyFailedException,
                PasskeyUnavailableException {
    /**
     * Package-private constructors and the sealed permits list together mean only the listed types
     * can extend this, so a switch over them can be exhaustive.
     */
    PasskeyException(String message) {
        super(message);
    }

    PasskeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
