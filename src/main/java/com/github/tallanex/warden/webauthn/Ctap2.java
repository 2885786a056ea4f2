package com.github.tallanex.warden.webauthn;

import com.github.tallanex.warden.exception.PasskeyCancelledException;
import com.github.tallanex.warden.exception.PasskeyConstraintException;
import com.github.tallanex.warden.exception.PasskeyException;
import com.github.tallanex.warden.exception.PasskeyFailedException;
import com.github.tallanex.warden.exception.PasskeyNoCredentialException;
import com.github.tallanex.warden.exception.PasskeyTimedOutException;
import com.github.tallanex.warden.util.Log;

/**
 * The CTAP2 subset this library uses: the {@code getAssertion} command identifier, the status
 * codes it maps, and the client-side error mapping.
 *
 * <p>Any non-zero status is surfaced through {@link #error(int)}.</p>
 */
public final class Ctap2 {
    private static final System.Logger LOG = Log.get(Ctap2.class);

    private Ctap2() {
        throw new AssertionError("No instances");
    }

    // --- Command identifiers ---

    /// The {@code authenticatorGetAssertion} command identifier.
    public static final int GET_ASSERTION = 0x02;

    // --- Status codes ---

    private static final int ERR_OPERATION_DENIED = 0x27;

    private static final int ERR_KEEPALIVE_CANCEL = 0x2d;

    private static final int ERR_NO_CREDENTIALS = 0x2e;

    private static final int ERR_USER_ACTION_TIMEOUT = 0x2f;

    private static final int ERR_PIN_INVALID = 0x31;

    private static final int ERR_PIN_BLOCKED = 0x32;

    private static final int ERR_PIN_AUTH_BLOCKED = 0x34;

    private static final int ERR_PIN_REQUIRED = 0x36;

    private static final int ERR_ACTION_TIMEOUT = 0x3a;

    private static final int ERR_UV_INVALID = 0x3c;

    private static final int ERR_UV_BLOCKED = 0x3f;

    /**
     * Maps a non-zero CTAP2 status code to the library's exception hierarchy.
     *
     * @param status the status byte the authenticator returned
     * @return the matching {@link PasskeyException}
     */
    public static PasskeyException error(int status) {
        // The status is lower-case hex without padding, so 0x2e logs as "0x2e" and 0x02 as "0x2".
        LOG.log(System.Logger.Level.TRACE, () -> "Mapping non-zero CTAP status byte 0x" + Integer.toHexString(status));

        var message = "the authenticator returned CTAP error 0x" + Integer.toHexString(status);
        return switch (status) {
            // An explicit denial and a cancel during keepalive both surface as a user
            // cancellation.
            case ERR_OPERATION_DENIED, ERR_KEEPALIVE_CANCEL -> new PasskeyCancelledException(message);
            case ERR_NO_CREDENTIALS -> new PasskeyNoCredentialException(message);
            // A PIN or user-verification failure is a failed constraint, whether the entry was
            // wrong, blocked or missing.
            case ERR_UV_INVALID, ERR_UV_BLOCKED,
                 ERR_PIN_INVALID, ERR_PIN_BLOCKED, ERR_PIN_AUTH_BLOCKED, ERR_PIN_REQUIRED -> new PasskeyConstraintException(message);
            // Both the authenticator's action timeout and its user-action timeout count as a
            // timeout.
            case ERR_ACTION_TIMEOUT, ERR_USER_ACTION_TIMEOUT -> new PasskeyTimedOutException(message);
            // Any unlisted code ends up here, including 0 if a caller passes it.
            default -> new PasskeyFailedException(message);
        };
    }
}
