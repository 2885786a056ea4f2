package com.github.tallanex.warden.backend.windows;

import com.github.tallanex.warden.Authenticator;
import com.github.tallanex.warden.PasskeyAssertion;
import com.github.tallanex.warden.PasskeyRequest;
import com.github.tallanex.warden.UserVerification;
import com.github.tallanex.warden.backend.BaseAuthenticator;
import com.github.tallanex.warden.backend.windows.bindings.WebAuthn;
import com.github.tallanex.warden.backend.windows.bindings._WEBAUTHN_ASSERTION;
import com.github.tallanex.warden.backend.windows.bindings._WEBAUTHN_AUTHENTICATOR_DETAILS;
import com.github.tallanex.warden.backend.windows.bindings._WEBAUTHN_AUTHENTICATOR_DETAILS_LIST;
import com.github.tallanex.warden.backend.windows.bindings._WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS;
import com.github.tallanex.warden.backend.windows.bindings._WEBAUTHN_CLIENT_DATA;
import com.github.tallanex.warden.backend.windows.bindings._WEBAUTHN_CREDENTIAL;
import com.github.tallanex.warden.backend.windows.bindings._WEBAUTHN_CREDENTIALS;
import com.github.tallanex.warden.backend.windows.bindings._WEBAUTHN_HMAC_SECRET_SALT;
import com.github.tallanex.warden.backend.windows.bindings._WEBAUTHN_HMAC_SECRET_SALT_VALUES;
import com.github.tallanex.warden.exception.PasskeyConstraintException;
import com.github.tallanex.warden.exception.PasskeyException;
import com.github.tallanex.warden.exception.PasskeyFailedException;
import com.github.tallanex.warden.exception.PasskeyNotAllowedException;
import com.github.tallanex.warden.exception.PasskeyUnavailableException;
import com.github.tallanex.warden.hybrid.HybridBleScanner;
import com.github.tallanex.warden.util.Log;
import com.github.tallanex.warden.webauthn.ClientData;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The Windows {@link Authenticator} backed by the native Windows WebAuthn API
 * ({@code webauthn.dll}), invoked through the Foreign Function &amp; Memory API
 * using the generated bindings in
 * {@link com.github.tallanex.warden.backend.windows.bindings.WebAuthn}.
 *
 * <p>This class marshals a {@link PasskeyRequest} into the generated structs,
 * calls {@code WebAuthNAuthenticatorGetAssertion}, maps the
 * {@code WEBAUTHN_ASSERTION} result back to a {@link PasskeyAssertion}, and frees
 * the native result.
 *
 * <p>{@link #authenticators()} always offers the combined Windows security prompt
 * and, when the WebAuthn API is at least v9, also the individual authenticators
 * reported by {@code WebAuthNGetAuthenticatorList}. Choosing one of those pins the
 * assertion to that authenticator's id.
 *
 * <p>The prompt is anchored to the parent window resolved by
 * {@link #defaultParentWindow()}: the foreground window, falling back to the top
 * of the Z-order, or {@code NULL}.
 */
public final class WindowsAuthenticator extends BaseAuthenticator {
    private static final System.Logger LOG = Log.get(WindowsAuthenticator.class);

    private static final int S_OK = 0;
    /**
     * The handle of the synthetic entry offered by {@link #authenticators()}: it
     * drives the combined Windows passkey prompt and selects no particular
     * authenticator.
     */
    private static final String HANDLE_OS_PROMPT = "windows-os-prompt";
    /**
     * The handle prefix of an individual Windows authenticator enumerated from the
     * native API. The suffix is the base64url (unpadded) encoding of that
     * authenticator's id, which is passed back as {@code pbAuthenticatorId} to pin
     * an assertion to that authenticator.
     */
    private static final String HANDLE_AUTHENTICATOR_PREFIX = "winauth:";
    /** The WebAuthn API version required to enumerate and target individual authenticators. */
    private static final int WEBAUTHN_API_VERSION_9 = 9;
    private static final String NOT_ALLOWED_ERROR = "NotAllowedError";
    private static final String CONSTRAINT_ERROR = "ConstraintError";

    /**
     * The label that prefixes the PRF (hmac-secret) salt:
     * {@code salt = SHA-256("WebAuthn PRF" || 0x00 || eval.first)}.
     */
    private static final byte[] PRF_LABEL = "WebAuthn PRF".getBytes(StandardCharsets.UTF_8);

    /**
     * Loads the Windows WebAuthn native library and resolves its assertion entry
     * points, so a missing API is reported eagerly.
     *
     * @throws PasskeyException if {@code webauthn.dll} or a required export is unavailable
     */
    public WindowsAuthenticator() throws PasskeyException {
        try {
            LOG.log(System.Logger.Level.TRACE,
                    "loading webauthn.dll and resolving the assertion downcall handles");
            System.loadLibrary("webauthn");
            // Touching both downcall handles here makes a missing export fail in the constructor,
            // where it is reported as unavailable, rather than during the first assertion.
            WebAuthn.WebAuthNAuthenticatorGetAssertion$handle();
            WebAuthn.WebAuthNFreeAssertion$handle();
            LOG.log(System.Logger.Level.DEBUG, "Windows WebAuthn backend initialised");
        } catch (Throwable e) {
            LOG.log(System.Logger.Level.ERROR,
                    "The Windows WebAuthn API is unavailable", e);
            throw new PasskeyUnavailableException("The Windows WebAuthn API is unavailable", e);
        }
    }

    @Override
    protected PasskeyAssertion combinedAssertion(PasskeyRequest request, byte[] clientDataJson)
            throws PasskeyException {
        // A null authenticator id leaves the options unpinned, so Windows shows its combined
        // picker.
        return assertion(request, clientDataJson, null);
    }

    @Override
    protected HybridBleScanner hybridBleScanner() {
        return new WindowsBleScanner();
    }

    @Override
    protected List<Authenticator> authenticators() {
        var result = new ArrayList<Authenticator>();
        // The combined OS prompt is always offered.
        result.add(new Authenticator("Windows security prompt", HANDLE_OS_PROMPT));
        if (apiVersion() >= WEBAUTHN_API_VERSION_9) {
            LOG.log(System.Logger.Level.DEBUG,
                    "WebAuthn API v9 available; enumerating individual authenticators");
            result.addAll(enumerateAuthenticators());
        } else {
            LOG.log(System.Logger.Level.DEBUG,
                    "WebAuthn API below v9; offering only the OS prompt entry");
        }
        LOG.log(System.Logger.Level.DEBUG,
                () -> "offering " + result.size() + " Windows authenticator(s)");
        // The returned list is unmodifiable, with the OS prompt entry always first.
        return List.copyOf(result);
    }

    @Override
    protected PasskeyAssertion authenticatorAssertion(PasskeyRequest request,
                                                      byte[] clientDataJson,
                                                      Authenticator authenticator)
            throws PasskeyException {
        var handle = authenticator.handle();
        LOG.log(System.Logger.Level.DEBUG,
                () -> "assertion targeting authenticator handle=" + handle);
        // The OS prompt handle is checked first, as it does not carry the authenticator prefix.
        if (HANDLE_OS_PROMPT.equals(handle)) {
            return combinedAssertion(request, clientDataJson);
        }
        if (handle.startsWith(HANDLE_AUTHENTICATOR_PREFIX)) {
            // The API version is queried again on every targeted assertion, so a handle obtained
            // elsewhere cannot bypass the v9 requirement.
            if (apiVersion() < WEBAUTHN_API_VERSION_9) {
                // Targeting a specific authenticator needs WebAuthn API v9.
                final var unavailable = new PasskeyUnavailableException(
                        "targeting a specific Windows authenticator requires "
                        + "Windows 11 24H2 (WebAuthn API v9)");
                LOG.log(System.Logger.Level.ERROR,
                        "cannot target a specific authenticator on this Windows build", unavailable);
                throw unavailable;
            }
            return assertion(request, clientDataJson,
                    decodeAuthenticatorId(handle));
        }
        final var unknown = new PasskeyUnavailableException(
                "unknown Windows authenticator handle: " + handle);
        LOG.log(System.Logger.Level.ERROR, "unknown Windows authenticator handle", unknown);
        throw unknown;
    }

    /**
     * Runs one native platform assertion. When {@code authenticatorId} is
     * {@code null} the combined OS picker is shown; otherwise the options are
     * pinned to that authenticator id.
     *
     * @param authenticatorId the authenticator id to pin, or {@code null} for the combined picker
     */
    private PasskeyAssertion assertion(PasskeyRequest request,
                                       byte[] clientDataJson,
                                       byte[] authenticatorId)
            throws PasskeyException {
        LOG.log(System.Logger.Level.DEBUG,
                () -> "running WebAuthn assertion for rpId=" + request.relyingPartyId()
                        + (authenticatorId == null ? " (combined OS picker)" : " (targeted authenticator)"));
        // Every marshalled struct and string lives in this arena and stays valid until the native
        // call returns; the assertion Windows allocates is outside the arena and is freed
        // separately.
        try (var arena = Arena.ofConfined()) {
            // Windows takes wide strings, so the relying party id is encoded as NUL-terminated
            // UTF-16LE.
            var rpId = arena.allocateFrom(request.relyingPartyId(), StandardCharsets.UTF_16LE);
            var clientData = buildClientData(arena, clientDataJson);
            var prfEvalFirst = request.prfEvalFirst();
            var options = buildOptions(arena, request, prfEvalFirst);
            if (authenticatorId != null) {
                // The authenticator id fields exist only in the current options version.
                LOG.log(System.Logger.Level.TRACE,
                        () -> "pinning assertion options to authenticator id ("
                                + authenticatorId.length + " bytes)");
                // This must run after buildOptions, because it overrides the v4 version picked
                // there when no PRF input is given; an id pinned on a v4 struct would sit in
                // fields Windows does not read.
                _WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS.dwVersion(options,
                        WebAuthn.WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS_CURRENT_VERSION());
                _WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS.cbAuthenticatorId(options, authenticatorId.length);
                _WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS.pbAuthenticatorId(options,
                        bytes(arena, authenticatorId));
            }
            var hWnd = defaultParentWindow();
            // Out-parameter slot that receives the pointer to the native assertion.
            var ppAssertion = arena.allocate(ValueLayout.ADDRESS);
            LOG.log(System.Logger.Level.TRACE,
                    () -> "WebAuthNAuthenticatorGetAssertion(hWnd=0x"
                            + Long.toHexString(hWnd.address()) + ")");
            var hr = WebAuthn.WebAuthNAuthenticatorGetAssertion(hWnd, rpId, clientData, options, ppAssertion);
            LOG.log(System.Logger.Level.TRACE,
                    () -> "WebAuthNAuthenticatorGetAssertion returned 0x" + Integer.toHexString(hr));
            if (hr != S_OK) {
                var error = assertionError(hr, hWnd);
                LOG.log(System.Logger.Level.DEBUG,
                        () -> "assertion failed: " + errorName(hr) + " (0x" + Integer.toHexString(hr) + ")");
                LOG.log(System.Logger.Level.ERROR, "WebAuthNAuthenticatorGetAssertion failed", error);
                throw error;
            }
            var pAssertion = ppAssertion.get(ValueLayout.ADDRESS, 0);
            if (pAssertion.address() == 0L) {
                final var missing = new PasskeyFailedException("WebAuthNAuthenticatorGetAssertion returned no assertion");
                LOG.log(System.Logger.Level.ERROR, "WebAuthNAuthenticatorGetAssertion returned no assertion", missing);
                throw missing;
            }
            // The free is entered only after the null check above, so WebAuthNFreeAssertion is
            // never passed a null pointer.
            try {
                // The pointer written by the call has zero length in Java; sizing it to the struct
                // is required before any field can be read.
                var typedAssertion = pAssertion.reinterpret(_WEBAUTHN_ASSERTION.layout().byteSize());
                var mapped = mapAssertion(typedAssertion, clientDataJson, prfEvalFirst != null);
                LOG.log(System.Logger.Level.DEBUG, "Windows assertion completed successfully");
                return mapped;
            } finally {
                LOG.log(System.Logger.Level.TRACE, "WebAuthNFreeAssertion");
                // Freeing in finally releases the native assertion even when mapping throws; this
                // is safe because read() copies every field into Java arrays before the free.
                WebAuthn.WebAuthNFreeAssertion(pAssertion);
            }
        }
    }

    /**
     * Enumerates the WebAuthn authenticators Windows exposes on this machine via
     * the native {@code WebAuthNGetAuthenticatorList} API (called with no options),
     * turning each one that has an id into a named, targetable {@link Authenticator}.
     *
     * <p>Any failure yields an empty list so enumeration degrades to the OS prompt
     * alone rather than throwing.
     */
    private static List<Authenticator> enumerateAuthenticators() {
        try (var arena = Arena.ofConfined()) {
            var ppList = arena.allocate(ValueLayout.ADDRESS);
            LOG.log(System.Logger.Level.TRACE, "WebAuthNGetAuthenticatorList");
            // NULL options asks for the list with default settings.
            var listHr = WebAuthn.WebAuthNGetAuthenticatorList(MemorySegment.NULL, ppList);
            if (listHr != S_OK) {
                LOG.log(System.Logger.Level.DEBUG,
                        () -> "WebAuthNGetAuthenticatorList returned 0x" + Integer.toHexString(listHr)
                                + "; no enumerable authenticators");
                return List.of();
            }
            var pList = ppList.get(ValueLayout.ADDRESS, 0);
            if (pList.address() == 0L) {
                return List.of();
            }
            try {
                var list = pList.reinterpret(_WEBAUTHN_AUTHENTICATOR_DETAILS_LIST.layout().byteSize());
                var count = _WEBAUTHN_AUTHENTICATOR_DETAILS_LIST.cAuthenticatorDetails(list);
                var ppDetails = _WEBAUTHN_AUTHENTICATOR_DETAILS_LIST.ppAuthenticatorDetails(list);
                if (count <= 0 || ppDetails.address() == 0L) {
                    return List.of();
                }
                LOG.log(System.Logger.Level.DEBUG,
                        () -> "WebAuthNGetAuthenticatorList reported " + count + " authenticator(s)");
                // The details are an array of count pointers; with 8-byte pointers, 3
                // authenticators span 24 bytes.
                var details = ppDetails.reinterpret(count * ValueLayout.ADDRESS.byteSize());
                var authenticators = new ArrayList<Authenticator>();
                for (var i = 0; i < count; i++) {
                    var pDetail = details.getAtIndex(ValueLayout.ADDRESS, i);
                    if (pDetail.address() == 0L) {
                        continue;
                    }
                    var detail = pDetail.reinterpret(_WEBAUTHN_AUTHENTICATOR_DETAILS.layout().byteSize());
                    var id = read(
                            _WEBAUTHN_AUTHENTICATOR_DETAILS.pbAuthenticatorId(detail),
                            _WEBAUTHN_AUTHENTICATOR_DETAILS.cbAuthenticatorId(detail));
                    // Without an id the authenticator cannot be targeted, so skip it.
                    if (id == null) {
                        continue;
                    }
                    var name = wideString(_WEBAUTHN_AUTHENTICATOR_DETAILS.pwszAuthenticatorName(detail));
                    LOG.log(System.Logger.Level.TRACE,
                            () -> "enumerated authenticator '"
                                    + (name == null || name.isBlank() ? "Windows authenticator" : name)
                                    + "' with id (" + id.length + " bytes)");
                    authenticators.add(new Authenticator(
                            name == null || name.isBlank() ? "Windows authenticator" : name,
                            HANDLE_AUTHENTICATOR_PREFIX + Base64.getUrlEncoder().withoutPadding()
                                    .encodeToString(id)));
                }
                LOG.log(System.Logger.Level.DEBUG,
                        () -> "enumerated " + authenticators.size() + " targetable Windows authenticator(s)");
                return List.copyOf(authenticators);
            } finally {
                LOG.log(System.Logger.Level.TRACE, "WebAuthNFreeAuthenticatorList");
                // The list is freed only after the names have been copied into Java strings and
                // the ids into Java arrays, so nothing returned points into it.
                WebAuthn.WebAuthNFreeAuthenticatorList(pList);
            }
        } catch (Throwable e) {
            // Degrade to the OS prompt alone, never throw.
            LOG.log(System.Logger.Level.DEBUG,
                    "authenticator enumeration failed; falling back to the OS prompt only", e);
            return List.of();
        }
    }

    /** Calls {@code WebAuthNGetApiVersionNumber()}; returns {@code 0} when unavailable. */
    private static int apiVersion() {
        try {
            // Any failure, including a missing export, yields 0, so authenticators() then offers
            // only the OS prompt and targeting a specific authenticator throws.
            var apiVersion = WebAuthn.WebAuthNGetApiVersionNumber.makeInvoker().apply();
            LOG.log(System.Logger.Level.DEBUG, () -> "WebAuthn API version = " + apiVersion);
            return apiVersion;
        } catch (Throwable e) {
            LOG.log(System.Logger.Level.TRACE,
                    "WebAuthNGetApiVersionNumber unavailable; assuming API version 0", e);
            return 0;
        }
    }

    private static byte[] decodeAuthenticatorId(String handle) throws PasskeyException {
        try {
            // Only the text after the prefix is decoded; malformed base64url throws
            // IllegalArgumentException, reported as a failed passkey operation.
            return Base64.getUrlDecoder()
                    .decode(handle.substring(HANDLE_AUTHENTICATOR_PREFIX.length()));
        } catch (IllegalArgumentException e) {
            throw new PasskeyFailedException("invalid Windows authenticator handle: " + handle);
        }
    }

    /** Reads a NUL-terminated wide ({@code UTF-16LE}) string at {@code pointer}. */
    private static String wideString(MemorySegment pointer) {
        if (pointer.address() == 0L) {
            return null;
        }
        // The string length is unknown, so the segment is widened to the maximum and getString
        // reads up to the two-byte UTF-16 NUL terminator.
        return pointer.reinterpret(Long.MAX_VALUE)
                .getString(0, StandardCharsets.UTF_16LE);
    }

    /** Maps a non-{@code S_OK} assertion HRESULT to the most appropriate passkey exception. */
    private static PasskeyException assertionError(int hr, MemorySegment hWnd) {
        var name = errorName(hr);
        var detail = name + " (0x" + Integer.toHexString(hr) + ")";
        // These names come from WebAuthNGetErrorName; "UnknownError" matches neither branch and
        // ends as PasskeyFailedException.
        if (NOT_ALLOWED_ERROR.equals(name)) {
            return new PasskeyNotAllowedException("Windows passkey ceremony was not allowed: " + detail);
        }
        if (CONSTRAINT_ERROR.equals(name)) {
            return new PasskeyConstraintException(
                    "Windows could not satisfy the requested user verification: " + detail);
        }
        var message = "WebAuthNAuthenticatorGetAssertion failed: " + detail;
        // An invalid-parameter failure with no parent window is explained as a missing anchor window.
        if (hr == WebAuthn.NTE_INVALID_PARAMETER() && hWnd.address() == 0L) {
            message += "; Windows could not resolve a parent window (no foreground or"
                    + " top-level window is available to anchor the prompt)";
        }
        return new PasskeyFailedException(message);
    }

    private MemorySegment buildClientData(Arena arena, byte[] clientDataJson) {
        var clientData = _WEBAUTHN_CLIENT_DATA.allocate(arena);
        _WEBAUTHN_CLIENT_DATA.dwVersion(clientData, WebAuthn.WEBAUTHN_CLIENT_DATA_CURRENT_VERSION());
        _WEBAUTHN_CLIENT_DATA.cbClientDataJSON(clientData, clientDataJson.length);
        _WEBAUTHN_CLIENT_DATA.pbClientDataJSON(clientData, bytes(arena, clientDataJson));
        // Tells Windows which hash to apply to the client data JSON; the value is a NUL-terminated
        // UTF-16LE string.
        _WEBAUTHN_CLIENT_DATA.pwszHashAlgId(clientData, arena.allocateFrom("SHA-256", StandardCharsets.UTF_16LE));
        return clientData;
    }

    private MemorySegment buildOptions(Arena arena, PasskeyRequest request, byte[] prfEvalFirst) {
        var options = _WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS.allocate(arena);
        // Use the current options version when a PRF input is supplied, otherwise v4.
        var version = prfEvalFirst != null
                ? WebAuthn.WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS_CURRENT_VERSION()
                : WebAuthn.WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS_VERSION_4();
        _WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS.dwVersion(options, version);
        _WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS.dwTimeoutMilliseconds(options, timeoutMillis(request));
        _WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS.dwUserVerificationRequirement(options,
                userVerification(request.userVerification()));
        var allowList = request.allowedCredentialIds();
        // An empty allow list leaves the zero-initialized CredentialList as zero entries and a
        // NULL pointer, so no credential filter is sent.
        if (allowList.length > 0) {
            var credentials = arena.allocate(_WEBAUTHN_CREDENTIAL.layout(), allowList.length);
            // One "public-key" type string is shared by every entry, since all entries use the
            // same type.
            var type = arena.allocateFrom("public-key", StandardCharsets.UTF_16LE);
            for (var i = 0; i < allowList.length; i++) {
                var credential = _WEBAUTHN_CREDENTIAL.asSlice(credentials, i);
                var id = allowList[i];
                _WEBAUTHN_CREDENTIAL.dwVersion(credential, WebAuthn.WEBAUTHN_CREDENTIAL_CURRENT_VERSION());
                _WEBAUTHN_CREDENTIAL.cbId(credential, id.length);
                _WEBAUTHN_CREDENTIAL.pbId(credential, bytes(arena, id));
                _WEBAUTHN_CREDENTIAL.pwszCredentialType(credential, type);
            }
            var credentialList = _WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS.CredentialList(options);
            _WEBAUTHN_CREDENTIALS.cCredentials(credentialList, allowList.length);
            _WEBAUTHN_CREDENTIALS.pCredentials(credentialList, credentials);
        }
        if (prfEvalFirst != null) {
            // Request the hmac-secret extension with a single global salt derived
            // from the PRF input: SHA-256("WebAuthn PRF" || 0x00 || eval.first).
            var salt = prfSalt(prfEvalFirst);
            var saltValue = _WEBAUTHN_HMAC_SECRET_SALT.allocate(arena);
            _WEBAUTHN_HMAC_SECRET_SALT.cbFirst(saltValue, salt.length);
            _WEBAUTHN_HMAC_SECRET_SALT.pbFirst(saltValue, bytes(arena, salt));
            // The single salt is set as the global salt, so it applies to whichever credential is
            // used.
            var saltValues = _WEBAUTHN_HMAC_SECRET_SALT_VALUES.allocate(arena);
            _WEBAUTHN_HMAC_SECRET_SALT_VALUES.pGlobalHmacSalt(saltValues, saltValue);
            _WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS.pHmacSecretSaltValues(options, saltValues);
            // The salt is already derived, so Windows must pass it on as a raw hmac-secret salt
            // rather than derive it again from what it would take as a PRF input.
            _WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS.dwFlags(options,
                    WebAuthn.WEBAUTHN_AUTHENTICATOR_HMAC_SECRET_VALUES_FLAG());
        }
        return options;
    }

    private PasskeyAssertion mapAssertion(MemorySegment assertion,
                                          byte[] clientDataJson,
                                          boolean prfRequested) {
        var authenticatorData = read(
                _WEBAUTHN_ASSERTION.pbAuthenticatorData(assertion),
                _WEBAUTHN_ASSERTION.cbAuthenticatorData(assertion));
        var signature = read(
                _WEBAUTHN_ASSERTION.pbSignature(assertion),
                _WEBAUTHN_ASSERTION.cbSignature(assertion));
        var credential = _WEBAUTHN_ASSERTION.Credential(assertion);
        var credentialId = read(
                _WEBAUTHN_CREDENTIAL.pbId(credential),
                _WEBAUTHN_CREDENTIAL.cbId(credential));
        var userHandle = read(
                _WEBAUTHN_ASSERTION.pbUserId(assertion),
                _WEBAUTHN_ASSERTION.cbUserId(assertion));
        // Read the hmac-secret output only when it was requested and the
        // assertion struct carries it (dwVersion >= 3).
        byte[] prfOutput = null;
        // Older assertion structs end before pHmacSecret, so the field is read only when dwVersion
        // is at least 3; otherwise the PRF output stays null.
        if (prfRequested && _WEBAUTHN_ASSERTION.dwVersion(assertion) >= 3) {
            var pHmacSecret = _WEBAUTHN_ASSERTION.pHmacSecret(assertion);
            if (pHmacSecret.address() != 0L) {
                // The hmac-secret output reuses the salt struct shape, with pbFirst and cbFirst
                // holding the output bytes instead of a salt.
                var hmacSecret = pHmacSecret.reinterpret(
                        _WEBAUTHN_HMAC_SECRET_SALT.layout().byteSize());
                prfOutput = read(
                        _WEBAUTHN_HMAC_SECRET_SALT.pbFirst(hmacSecret),
                        _WEBAUTHN_HMAC_SECRET_SALT.cbFirst(hmacSecret));
            }
        }
        LOG.log(System.Logger.Level.TRACE,
                () -> "mapped WEBAUTHN_ASSERTION: credential-id "
                        + (credentialId == null ? 0 : credentialId.length) + " bytes, authenticatorData "
                        + (authenticatorData == null ? 0 : authenticatorData.length) + " bytes, prfRequested="
                        + prfRequested);
        // An absent user handle is passed on as null.
        return new PasskeyAssertion(credentialId, authenticatorData, clientDataJson, signature,
                userHandle == null || userHandle.length == 0 ? null : userHandle, prfOutput);
    }

    private static int userVerification(UserVerification userVerification) {
        return switch (userVerification) {
            case REQUIRED -> WebAuthn.WEBAUTHN_USER_VERIFICATION_REQUIREMENT_REQUIRED();
            case PREFERRED -> WebAuthn.WEBAUTHN_USER_VERIFICATION_REQUIREMENT_PREFERRED();
            case DISCOURAGED -> WebAuthn.WEBAUTHN_USER_VERIFICATION_REQUIREMENT_DISCOURAGED();
        };
    }

    private static int timeoutMillis(PasskeyRequest request) {
        var millis = request.timeout().toMillis();
        // Windows takes a 32-bit millisecond timeout, so longer durations are clamped; for example
        // 3,000,000,000 ms becomes 2,147,483,647 ms, about 24.8 days.
        return millis > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) millis;
    }

    /**
     * Computes the hmac-secret salt from a PRF {@code eval.first}:
     * {@code SHA-256("WebAuthn PRF" || 0x00 || first)}.
     */
    private static byte[] prfSalt(byte[] prfEvalFirst) {
        // The label is 12 bytes, so a 32-byte eval.first gives a 45-byte input: label, one zero
        // byte, then the PRF input.
        byte[] salted = new byte[PRF_LABEL.length + 1 + prfEvalFirst.length];
        System.arraycopy(PRF_LABEL, 0, salted, 0, PRF_LABEL.length);
        // The zero separator between label and input is written explicitly rather than relying on
        // array zeroing.
        salted[PRF_LABEL.length] = 0;
        System.arraycopy(prfEvalFirst, 0, salted, PRF_LABEL.length + 1, prfEvalFirst.length);
        return ClientData.sha256(salted);
    }

    /**
     * Allocates a temporary native segment holding {@code value} as raw bytes.
     */
    private static MemorySegment bytes(Arena arena, byte[] value) {
        return arena.allocateFrom(ValueLayout.JAVA_BYTE, value);
    }

    private static byte[] read(MemorySegment pointer, int length) {
        // A NULL pointer or a non-positive length gives null rather than an empty array, so
        // callers test for null only.
        if (pointer.address() == 0L || length <= 0) {
            return null;
        }
        // toArray copies the bytes, so the result stays valid after the native structure is freed.
        return pointer.reinterpret(length).toArray(ValueLayout.JAVA_BYTE);
    }

    /** Resolves the human-readable name of a WebAuthn HRESULT, for diagnostics only. */
    private static String errorName(int hr) {
        try {
            var name = WebAuthn.WebAuthNGetErrorName(hr);
            if (name.address() == 0L) {
                return "UnknownError";
            }
            // Same unbounded read as wideString: the name ends at its UTF-16 NUL terminator.
            return name.reinterpret(Long.MAX_VALUE)
                    .getString(0, StandardCharsets.UTF_16LE);
        } catch (Throwable e) {
            return "UnknownError";
        }
    }

    /** Resolved lazily so a host where {@code user32} is absent still constructs. */
    private static volatile boolean user32Resolved;
    /**
     * Volatile because defaultParentWindow reads these handles without holding the lock that
     * writes them.
     */
    private static volatile MethodHandle getForegroundWindow;
    private static volatile MethodHandle getTopWindow;

    /**
     * The default parent window the WebAuthn UI is anchored to, in order:
     * <ol>
     *   <li>The foreground window via {@code GetForegroundWindow}.</li>
     *   <li>The top of the Z-order via {@code GetTopWindow(NULL)}.</li>
     *   <li>{@code NULL} when neither resolves.</li>
     * </ol>
     */
    private static MemorySegment defaultParentWindow() {
        // Resolution happens before either handle is read; after a failed resolution both stay
        // null and the prompt anchors to NULL.
        ensureUser32();
        try {
            if (getForegroundWindow != null) {
                // invokeExact needs the exact return type, so the cast to MemorySegment must match
                // the ADDRESS result in the descriptor.
                var foreground = (MemorySegment) getForegroundWindow.invokeExact();
                if (foreground.address() != 0L) {
                    LOG.log(System.Logger.Level.TRACE,
                            () -> "anchoring prompt to the foreground window 0x"
                                    + Long.toHexString(foreground.address()));
                    return foreground;
                }
            }
            if (getTopWindow != null) {
                // GetTopWindow(NULL) returns the window at the top of the Z-order.
                var top = (MemorySegment) getTopWindow.invokeExact(MemorySegment.NULL);
                if (top.address() != 0L) {
                    LOG.log(System.Logger.Level.TRACE,
                            () -> "anchoring prompt to the top-level window 0x"
                                    + Long.toHexString(top.address()));
                    return top;
                }
            }
        } catch (Throwable e) {
            // Fall through to NULL (no parent window).
        }
        LOG.log(System.Logger.Level.TRACE, "no parent window resolved; anchoring the prompt to NULL");
        return MemorySegment.NULL;
    }

    /**
     * Resolves the {@code user32} {@code GetForegroundWindow} and
     * {@code GetTopWindow} downcalls once. If {@code user32} cannot be loaded the
     * handles stay {@code null} and the parent window falls back to {@code NULL}.
     */
    private static synchronized void ensureUser32() {
        // The method is synchronized, so resolution runs at most once even when several threads
        // request a parent window together.
        if (user32Resolved) {
            return;
        }
        try {
            // The global arena keeps User32 loaded for as long as the cached handles may be
            // called.
            var user32 = SymbolLookup.libraryLookup("User32", Arena.global());
            var linker = Linker.nativeLinker();
            getForegroundWindow = linker.downcallHandle(
                    user32.findOrThrow("GetForegroundWindow"),
                    FunctionDescriptor.of(ValueLayout.ADDRESS));
            getTopWindow = linker.downcallHandle(
                    user32.findOrThrow("GetTopWindow"),
                    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS));
            LOG.log(System.Logger.Level.TRACE, "resolved user32 GetForegroundWindow/GetTopWindow");
        } catch (Throwable e) {
            // Leave the handles unresolved and fall back to a NULL parent.
            LOG.log(System.Logger.Level.TRACE,
                    "user32 unavailable; the prompt parent window falls back to NULL", e);
        }
        // Set even after a failure, so a host without User32 does not retry the lookup on every
        // assertion.
        user32Resolved = true;
    }
}
