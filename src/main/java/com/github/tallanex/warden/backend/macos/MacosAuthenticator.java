package com.github.tallanex.warden.backend.macos;

import com.github.tallanex.warden.Authenticator;
import com.github.tallanex.warden.PasskeyAssertion;
import com.github.tallanex.warden.PasskeyRequest;
import com.github.tallanex.warden.backend.BaseAuthenticator;
import com.github.tallanex.warden.backend.macos.bindings.ObjC;
import com.github.tallanex.warden.exception.PasskeyCancelledException;
import com.github.tallanex.warden.exception.PasskeyException;
import com.github.tallanex.warden.exception.PasskeyFailedException;
import com.github.tallanex.warden.exception.PasskeyUnavailableException;
import com.github.tallanex.warden.hybrid.HybridBleScanner;
import com.github.tallanex.warden.util.Log;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;

import static java.lang.System.Logger.Level.DEBUG;
import static java.lang.System.Logger.Level.ERROR;
import static java.lang.System.Logger.Level.INFO;
import static java.lang.System.Logger.Level.TRACE;
import static java.lang.System.Logger.Level.WARNING;

/**
 * macOS backend that drives Apple's {@code AuthenticationServices} framework (the
 * {@code ASAuthorizationPlatformPublicKeyCredentialProvider}) to complete a WebAuthn assertion
 * through the user's iCloud Keychain passkey, and routes IOKit HID security keys to
 * {@link MacosSecurityKeys}. PRF outputs are not emitted by this backend.
 *
 * <p>The backend loads the framework over FFI, builds an assertion request from the supplied
 * request, and pumps the CoreFoundation run loop until the delegate reports a completion or the
 * timeout elapses.
 */
public final class MacosAuthenticator extends BaseAuthenticator {

    private static final System.Logger LOG = Log.get(MacosAuthenticator.class);

    private static final String AUTHENTICATION_SERVICES =
            "/System/Library/Frameworks/AuthenticationServices.framework/AuthenticationServices";

    private static final String APP_KIT =
            "/System/Library/Frameworks/AppKit.framework/AppKit";

    private static final String CORE_FOUNDATION =
            "/System/Library/Frameworks/CoreFoundation.framework/CoreFoundation";

    private static final String PROVIDER_CLASS =
            "ASAuthorizationPlatformPublicKeyCredentialProvider";

    /**
     * {@code ASAuthorizationError.canceled}. The user dismissed the platform prompt.
     */
    private static final long AS_AUTHORIZATION_ERROR_CANCELED = 1001L;

    /**
     * Handle for the platform passkey authenticator backed by the iCloud Keychain.
     */
    private static final String HANDLE_PLATFORM = "macos-platform";

    /**
     * {@code CFRunLoopRunInMode}: {@code int CFRunLoopRunInMode(CFStringRef mode, CFTimeInterval
     * seconds, Boolean returnAfterSourceHandled)}; returns a {@code CFRunLoopRunResult}.
     */
    private static final MethodHandle CF_RUN_LOOP_RUN_IN_MODE;

    /**
     * The {@code kCFRunLoopDefaultMode} constant used by {@link #CF_RUN_LOOP_RUN_IN_MODE}.
     */
    private static final MemorySegment K_CF_RUN_LOOP_DEFAULT_MODE;

    static {
        // The global arena keeps CoreFoundation loaded for the life of the process, which the
        // static method handle and mode constant depend on.
        SymbolLookup cf = SymbolLookup.libraryLookup(CORE_FOUNDATION, Arena.global());
        CF_RUN_LOOP_RUN_IN_MODE = Linker.nativeLinker().downcallHandle(
                cf.findOrThrow("CFRunLoopRunInMode"),
                FunctionDescriptor.of(ValueLayout.JAVA_INT,
                        ValueLayout.ADDRESS, ValueLayout.JAVA_DOUBLE, ValueLayout.JAVA_BOOLEAN));
        // The symbol address points at the variable that holds the CFStringRef, not at the string
        // itself, so the pointer-sized slot is widened and the stored pointer is read out once.
        K_CF_RUN_LOOP_DEFAULT_MODE = cf.findOrThrow("kCFRunLoopDefaultMode")
                .reinterpret(ValueLayout.ADDRESS.byteSize())
                .get(ValueLayout.ADDRESS, 0);
    }

    /**
     * The delegate class synthesised on first use (guarded by the class monitor).
     */
    private static volatile MemorySegment delegateClass;

    /**
     * The in-flight ceremony published for the delegate. Set on the calling thread and read by the
     * delegate callbacks.
     */
    private static volatile Result current;

    /**
     * Creates the backend, loading the required frameworks and locating the provider class.
     *
     * @throws PasskeyUnavailableException if the AuthenticationServices framework or its provider
     *                                     class cannot be loaded
     */
    public MacosAuthenticator() throws PasskeyException {
        try {
            Arena arena = Arena.global();
            LOG.log(TRACE, () -> "dlopen(" + AUTHENTICATION_SERVICES + ")");
            ObjC.dlopen(arena, AUTHENTICATION_SERVICES);
            LOG.log(TRACE, () -> "dlopen(" + APP_KIT + ")");
            ObjC.dlopen(arena, APP_KIT);
            LOG.log(TRACE, () -> "objc_getClass(" + PROVIDER_CLASS + ")");
            // A zero address means the runtime has no class by that name after loading the
            // frameworks.
            if (ObjC.objc_getClass(PROVIDER_CLASS).address() == 0L) {
                LOG.log(WARNING, "AuthenticationServices passkey provider class is unavailable: " + PROVIDER_CLASS);
                throw new PasskeyUnavailableException("AuthenticationServices passkey provider is unavailable");
            }
            LOG.log(DEBUG, "macOS AuthenticationServices backend initialised");
        } catch (PasskeyException exception) {
            throw exception;
        } catch (Throwable throwable) {
            LOG.log(ERROR, "The macOS AuthenticationServices API is unavailable", throwable);
            throw new PasskeyUnavailableException("The macOS AuthenticationServices API is unavailable", throwable);
        }
    }

    @Override
    protected PasskeyAssertion combinedAssertion(PasskeyRequest request, byte[] clientDataJson)
            throws PasskeyException {
        LOG.log(INFO, () -> "AuthenticationServices assertion ceremony starting for rpId=" + request.relyingPartyId());
        // Anything allocated from this confined arena is freed when the try block ends, which is
        // after the ceremony has finished or timed out.
        try (Arena arena = Arena.ofConfined()) {
            LOG.log(DEBUG, "Building ASAuthorizationPlatformPublicKeyCredential assertion request");
            LOG.log(TRACE, "msgSend: alloc/initWithRelyingPartyIdentifier: on ASAuthorizationPlatformPublicKeyCredentialProvider");
            MemorySegment provider = ObjC.msgSend(
                    ObjC.msgSend(ObjC.objc_getClass(PROVIDER_CLASS), ObjC.sel("alloc")),
                    ObjC.sel("initWithRelyingPartyIdentifier:"),
                    ObjC.nsString(arena, request.relyingPartyId()));
            LOG.log(TRACE, () -> "msgSend: nsData(challenge) length=" + request.challenge().length);
            MemorySegment challenge = ObjC.nsData(arena, request.challenge());
            MemorySegment assertionRequest = ObjC.msgSend(
                    provider, ObjC.sel("createCredentialAssertionRequestWithChallenge:"), challenge);
            LOG.log(TRACE, () -> "msgSend: setUserVerificationPreference:" + request.userVerification().wireValue());
            ObjC.msgSendVoid(assertionRequest, ObjC.sel("setUserVerificationPreference:"),
                    ObjC.nsString(arena, request.userVerification().wireValue()));
            // Must be applied before the request is wrapped in the controller's request array.
            applyAllowList(arena, request, assertionRequest);
            LOG.log(TRACE, "msgSend: building ASAuthorizationController with delegate");
            MemorySegment requests = ObjC.msgSend(ObjC.objc_getClass("NSArray"),
                    ObjC.sel("arrayWithObject:"), assertionRequest);
            MemorySegment controller = ObjC.msgSend(
                    ObjC.msgSend(ObjC.objc_getClass("ASAuthorizationController"), ObjC.sel("alloc")),
                    ObjC.sel("initWithAuthorizationRequests:"), requests);
            // One delegate object serves as both delegate and presentation context provider,
            // because the synthesised class implements the completion callbacks and the anchor
            // callback.
            MemorySegment delegate = ObjC.msgSend(
                    ObjC.msgSend(delegateClass(), ObjC.sel("alloc")), ObjC.sel("init"));
            ObjC.msgSendVoid(controller, ObjC.sel("setDelegate:"), delegate);
            ObjC.msgSendVoid(controller, ObjC.sel("setPresentationContextProvider:"), delegate);
            Result result = new Result();
            result.delegate = delegate.address();
            // Published before performRequests because the delegate callbacks read it while the
            // run loop is pumped. Clearing it in finally makes any callback that arrives after a
            // timeout or failure return without touching this result.
            current = result;
            try {
                LOG.log(TRACE, "msgSend: performRequests");
                ObjC.msgSendVoid(controller, ObjC.sel("performRequests"));
                pumpUntilDone(result, request);
            } finally {
                current = null;
            }
            // Checked in this order on purpose. A cancellation marks done without setting error,
            // so it must be caught before the done check. A ceremony that is not done means no
            // callback arrived before the deadline.
            if (result.canceled) {
                LOG.log(DEBUG, "AuthenticationServices ceremony cancelled by the user");
                throw new PasskeyCancelledException("the user cancelled the macOS passkey prompt");
            }
            if (result.error != null) {
                LOG.log(ERROR, "AuthenticationServices ceremony failed: " + result.error);
                throw new PasskeyFailedException("AuthenticationServices ceremony failed: " + result.error);
            }
            if (!result.done) {
                LOG.log(WARNING, "AuthenticationServices ceremony did not complete (no key window / Cocoa app)");
                throw new PasskeyFailedException(
                        "AuthenticationServices ceremony did not complete: a macOS platform passkey prompt "
                                + "must run inside a Cocoa app with a key window");
            }
            LOG.log(INFO, () -> "AuthenticationServices assertion completed (credentialId="
                    + (result.credentialId != null ? result.credentialId.length : 0) + " bytes)");
            return new PasskeyAssertion(
                    require(result.credentialId, "credentialID"),
                    require(result.authenticatorData, "rawAuthenticatorData"),
                    result.clientDataJson != null ? result.clientDataJson : clientDataJson,
                    require(result.signature, "signature"),
                    result.userHandle,
                    result.prfOutput);
        }
    }

    @Override
    protected HybridBleScanner hybridBleScanner() {
        return new MacosBleScanner();
    }

    @Override
    protected List<Authenticator> authenticators() {
        LOG.log(DEBUG, "Listing macOS authenticators (platform passkey + IOKit HID security keys)");
        var result = new ArrayList<Authenticator>();
        // The platform passkey is always listed first, even when no security keys are present.
        result.add(new Authenticator("iCloud Keychain passkey", HANDLE_PLATFORM));
        result.addAll(MacosSecurityKeys.enumerate());
        LOG.log(DEBUG, () -> "Enumerated " + result.size() + " macOS authenticator(s)");
        // Returns an unmodifiable copy.
        return List.copyOf(result);
    }

    @Override
    protected PasskeyAssertion authenticatorAssertion(PasskeyRequest request, byte[] clientDataJson,
            Authenticator authenticator) throws PasskeyException {
        String handle = authenticator.handle();
        // The platform handle is matched exactly. Security-key handles are recognised only by
        // their "iokit:" prefix, and any other handle is rejected.
        if (HANDLE_PLATFORM.equals(handle)) {
            LOG.log(DEBUG, "Authenticator assertion routed to the AuthenticationServices platform path");
            return combinedAssertion(request, clientDataJson);
        }
        if (handle.startsWith(MacosSecurityKeys.HANDLE_PREFIX)) {
            LOG.log(DEBUG, () -> "Authenticator assertion routed to the IOKit security-key path (handle=" + handle + ")");
            return MacosSecurityKeys.assertAgainst(handle, request, clientDataJson);
        }
        LOG.log(WARNING, () -> "Unknown macOS authenticator handle: " + handle);
        throw new PasskeyUnavailableException("unknown macOS authenticator handle: " + handle);
    }

    /**
     * Restricts the request to the supplied allow list of credential IDs.
     *
     * @param arena            the arena owning copied memory
     * @param request          the request
     * @param assertionRequest the platform assertion request
     */
    private void applyAllowList(Arena arena, PasskeyRequest request, MemorySegment assertionRequest) {
        byte[][] allowList = request.allowedCredentialIds();
        // An empty allow list leaves allowedCredentials unset on the request.
        if (allowList.length == 0) {
            return;
        }
        LOG.log(TRACE, () -> "Applying allow list of " + allowList.length + " credential(s)");
        MemorySegment array = ObjC.msgSend(ObjC.objc_getClass("NSMutableArray"), ObjC.sel("array"));
        MemorySegment descriptorClass = ObjC.objc_getClass("ASAuthorizationPlatformPublicKeyCredentialDescriptor");
        for (byte[] id : allowList) {
            MemorySegment descriptor = ObjC.msgSend(
                    ObjC.msgSend(descriptorClass, ObjC.sel("alloc")),
                    ObjC.sel("initWithCredentialID:"), ObjC.nsData(arena, id));
            ObjC.msgSendVoid(array, ObjC.sel("addObject:"), descriptor);
        }
        ObjC.msgSendVoid(assertionRequest, ObjC.sel("setAllowedCredentials:"), array);
    }

    /**
     * Runs the CoreFoundation run loop until the ceremony completes or the timeout elapses. The
     * delegate callback invoked on the run loop sets {@link Result#done}.
     *
     * @param result  the completion holder
     * @param request the request (for the timeout)
     * @throws PasskeyException if pumping the run loop fails
     */
    private void pumpUntilDone(Result result, PasskeyRequest request) throws PasskeyException {
        LOG.log(TRACE, () -> "Pumping CoreFoundation run loop (timeout=" + request.timeout() + ")");
        // nanoTime is monotonic, so wall-clock changes cannot stretch or cut the timeout. A zero
        // timeout skips the loop entirely, and the caller then reports the ceremony as not
        // completed.
        long deadline = System.nanoTime() + request.timeout().toNanos();
        while (!result.done && System.nanoTime() < deadline) {
            try {
                // Runs the loop in 100 ms slices and returns after one handled source, so done and
                // the deadline are re-checked at least that often. The CFRunLoopRunResult is not
                // used because only done and the deadline end the loop. invokeExact needs the int
                // cast and assignment to match the descriptor's return type exactly.
                int ignored = (int) CF_RUN_LOOP_RUN_IN_MODE.invokeExact(K_CF_RUN_LOOP_DEFAULT_MODE, 0.1, true);
            } catch (Throwable throwable) {
                LOG.log(ERROR, "Failed to pump the AuthenticationServices run loop", throwable);
                throw new PasskeyFailedException("Failed to pump the AuthenticationServices run loop", throwable);
            }
        }
    }

    /**
     * Returns the lazily synthesised Objective-C delegate class.
     *
     * @return the class pointer
     */
    private static MemorySegment delegateClass() {
        // Double-checked locking on the volatile field ensures the class is built at most once.
        // Building it twice would try to allocate and register the same Objective-C class name a
        // second time.
        MemorySegment cls = MacosAuthenticator.delegateClass;
        if (cls != null) {
            return cls;
        }
        synchronized (MacosAuthenticator.class) {
            if (MacosAuthenticator.delegateClass == null) {
                MacosAuthenticator.delegateClass = buildDelegateClass();
            }
            return MacosAuthenticator.delegateClass;
        }
    }

    /**
     * Creates and registers the delegate class, routing its three callbacks to static Java methods.
     *
     * @return the registered class
     * @throws IllegalStateException if a callback method cannot be resolved
     */
    private static MemorySegment buildDelegateClass() {
        LOG.log(TRACE, "Synthesising Objective-C delegate class WardenAuthorizationDelegate");
        // The upcall stubs are allocated in the global arena because the registered class, and so
        // its method implementations, stay alive for the whole process.
        Arena arena = Arena.global();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MemorySegment cls = ObjC.allocateClassPair(ObjC.objc_getClass("NSObject"), "WardenAuthorizationDelegate");
        // findStatic fails with a ReflectiveOperationException unless the names and MethodTypes
        // below match the private static callbacks exactly.
        try {
            // (self, _cmd, controller, authorization) -> void
            FunctionDescriptor voidCallback = FunctionDescriptor.ofVoid(
                    ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS);
            // (self, _cmd, controller) -> id
            FunctionDescriptor anchorCallback = FunctionDescriptor.of(
                    ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS);
            MemorySegment onSuccess = Linker.nativeLinker().upcallStub(
                    lookup.findStatic(MacosAuthenticator.class, "onSuccess",
                            MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, MemorySegment.class, MemorySegment.class)),
                    voidCallback, arena);
            MemorySegment onError = Linker.nativeLinker().upcallStub(
                    lookup.findStatic(MacosAuthenticator.class, "onError",
                            MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, MemorySegment.class, MemorySegment.class)),
                    voidCallback, arena);
            MemorySegment onAnchor = Linker.nativeLinker().upcallStub(
                    lookup.findStatic(MacosAuthenticator.class, "onAnchor",
                            MethodType.methodType(MemorySegment.class, MemorySegment.class, MemorySegment.class, MemorySegment.class)),
                    anchorCallback, arena);
            ObjC.addMethod(cls, ObjC.sel("authorizationController:didCompleteWithAuthorization:"), onSuccess, "v@:@@");
            ObjC.addMethod(cls, ObjC.sel("authorizationController:didCompleteWithError:"), onError, "v@:@@");
            ObjC.addMethod(cls, ObjC.sel("presentationAnchorForAuthorizationController:"), onAnchor, "@@:@");
            // Methods must be added before the class pair is registered.
            ObjC.registerClassPair(cls);
            LOG.log(DEBUG, "Registered AuthenticationServices delegate class WardenAuthorizationDelegate");
            return cls;
        } catch (ReflectiveOperationException exception) {
            LOG.log(ERROR, "Failed to build the AuthenticationServices delegate", exception);
            throw new IllegalStateException("Failed to build the AuthenticationServices delegate", exception);
        }
    }

    /**
     * Delegate callback invoked when the ceremony completes successfully. Copies the assertion
     * fields out of the returned credential and marks the ceremony done.
     *
     * @param self          the delegate instance
     * @param cmd           the selector
     * @param controller    the authorization controller
     * @param authorization the returned {@code ASAuthorization}
     */
    @SuppressWarnings({"unused", "resource"})
    private static void onSuccess(MemorySegment self, MemorySegment cmd,
                                  MemorySegment controller, MemorySegment authorization) {
        // Read once into a local so a concurrent clear cannot change it mid-callback. A null value
        // means no ceremony is in flight, and a callback to another ceremony's delegate belongs to
        // an earlier prompt; both are ignored.
        Result result = current;
        if (result == null || result.delegate != self.address()) {
            return;
        }
        LOG.log(DEBUG, "AuthenticationServices delegate: didCompleteWithAuthorization");
        try {
            MemorySegment credential = ObjC.msgSend(authorization, ObjC.sel("credential"));
            result.authenticatorData = ObjC.dataToBytes(ObjC.msgSend(credential, ObjC.sel("rawAuthenticatorData")));
            result.signature = ObjC.dataToBytes(ObjC.msgSend(credential, ObjC.sel("signature")));
            result.credentialId = ObjC.dataToBytes(ObjC.msgSend(credential, ObjC.sel("credentialID")));
            result.userHandle = ObjC.dataToBytes(ObjC.msgSend(credential, ObjC.sel("userID")));
            result.clientDataJson = ObjC.dataToBytes(ObjC.msgSend(credential, ObjC.sel("rawClientDataJSON")));
            LOG.log(TRACE, () -> "Read credential: credentialId="
                    + (result.credentialId != null ? result.credentialId.length : 0) + " bytes, authenticatorData="
                    + (result.authenticatorData != null ? result.authenticatorData.length : 0) + " bytes, signature "
                    + (result.signature != null ? "present" : "absent"));
        } catch (Throwable throwable) {
            LOG.log(WARNING, "Could not read the returned AuthenticationServices credential", throwable);
            result.error = "could not read the returned credential: " + throwable.getMessage();
        } finally {
            // Set in finally so the polling loop stops even if reading the credential throws.
            // Because done is written last and every field is volatile, a poller that sees done
            // also sees the fields written before it.
            result.done = true;
        }
    }

    /**
     * Delegate callback invoked when the ceremony fails or is cancelled.
     *
     * @param self       the delegate instance
     * @param cmd        the selector
     * @param controller the authorization controller
     * @param error      the {@code NSError}
     */
    @SuppressWarnings({"unused", "resource"})
    private static void onError(MemorySegment self, MemorySegment cmd,
                                MemorySegment controller, MemorySegment error) {
        Result result = current;
        if (result == null || result.delegate != self.address()) {
            return;
        }
        try {
            long code = ObjC.msgSendLong(error, ObjC.sel("code"));
            LOG.log(DEBUG, () -> "AuthenticationServices delegate: didCompleteWithError code=" + code);
            // The early return still reaches finally, so a cancellation ends the polling loop too.
            if (code == AS_AUTHORIZATION_ERROR_CANCELED) {
                LOG.log(DEBUG, "AuthenticationServices reported user cancellation");
                result.canceled = true;
                return;
            }
            String description = nsStringToJava(ObjC.msgSend(error, ObjC.sel("localizedDescription")));
            String reason = nsStringToJava(ObjC.msgSend(error, ObjC.sel("localizedFailureReason")));
            result.error = describeError(description, reason);
            LOG.log(WARNING, () -> "AuthenticationServices error: " + result.error);
        } catch (Throwable throwable) {
            LOG.log(WARNING, "Could not read the AuthenticationServices error", throwable);
            // Keeps error non-null so the caller reports a failure instead of a missing
            // credential.
            result.error = "unknown error";
        } finally {
            result.done = true;
        }
    }

    /**
     * Copies an {@code NSString} into a Java string via {@code -[NSString UTF8String]} read as a
     * NUL-terminated UTF-8 C string, or {@code null} for a nil pointer.
     *
     * @param nsString an {@code NSString} object, or a nil pointer
     * @return the Java string, or {@code null} when {@code nsString} is nil or {@code UTF8String} returns nil
     */
    @SuppressWarnings("resource")
    private static String nsStringToJava(MemorySegment nsString) {
        if (nsString == null || nsString.address() == 0L) {
            return null;
        }
        MemorySegment utf8 = ObjC.msgSend(nsString, ObjC.sel("UTF8String"));
        // The C string's length is unknown, so the segment is widened to the maximum size and
        // getString reads UTF-8 up to the terminating NUL.
        return utf8.address() == 0L ? null
                : utf8.reinterpret(Long.MAX_VALUE).getString(0);
    }

    /**
     * Folds the {@code localizedDescription} and the {@code localizedFailureReason} into one
     * human-readable string.
     *
     * @param description the {@code localizedDescription}, or {@code null}
     * @param reason      the {@code localizedFailureReason}, or {@code null}
     * @return the combined message, never {@code null}
     */
    private static String describeError(String description, String reason) {
        if (description == null && reason == null) {
            return "unknown error";
        }
        if (reason == null) {
            return description;
        }
        if (description == null) {
            return reason;
        }
        // For example, description "A" and reason "B" yield "A (B)".
        return description + " (" + reason + ")";
    }

    /**
     * Delegate callback returning the window that should anchor the platform sheet.
     *
     * @param self       the delegate instance
     * @param cmd        the selector
     * @param controller the authorization controller
     * @return the key window, else the main window, or {@link MemorySegment#NULL} if no Cocoa
     *         application is running
     */
    @SuppressWarnings("unused")
    private static MemorySegment onAnchor(MemorySegment self, MemorySegment cmd, MemorySegment controller) {
        LOG.log(TRACE, "AuthenticationServices delegate: presentationAnchorForAuthorizationController: resolving key window");
        try {
            MemorySegment application = ObjC.msgSend(ObjC.objc_getClass("NSApplication"), ObjC.sel("sharedApplication"));
            // With no shared application there is no window to anchor the sheet to.
            if (application.address() == 0L) {
                LOG.log(TRACE, "No shared NSApplication; returning NULL presentation anchor");
                return MemorySegment.NULL;
            }
            MemorySegment window = ObjC.msgSend(application, ObjC.sel("keyWindow"));
            if (window.address() == 0L) {
                // Falls back to the main window when no window is key. The result may still be a
                // nil pointer, which is returned unchanged.
                window = ObjC.msgSend(application, ObjC.sel("mainWindow"));
            }
            MemorySegment anchor = window;
            LOG.log(TRACE, () -> "Presentation anchor window address=0x" + Long.toHexString(anchor.address()));
            // A nil anchor leaves the prompt without a window. The ceremony then times out and is
            // reported as needing a Cocoa app with a key window.
            return window;
        } catch (Throwable throwable) {
            LOG.log(TRACE, "Failed to resolve presentation anchor; returning NULL", throwable);
            return MemorySegment.NULL;
        }
    }

    /**
     * Returns the value or throws if the call did not deliver it.
     *
     * @param value a possibly-null field
     * @param field the field name
     * @return the non-null value
     * @throws PasskeyException if the value is {@code null}
     */
    @SuppressWarnings("SameParameterValue")
    private static byte[] require(byte[] value, String field) throws PasskeyException {
        if (value == null) {
            LOG.log(ERROR, () -> "AuthenticationServices returned no " + field);
            throw new PasskeyFailedException("AuthenticationServices returned no " + field);
        }
        return value;
    }

    /**
     * Mutable holder the delegate callbacks populate and the run loop polls. The {@code prfOutput}
     * field is always {@code null} because this backend does not surface PRF outputs.
     */
    private static final class Result {

        /**
         * The address of this ceremony's delegate instance, which the callbacks receive as self.
         */
        private long delegate;

        /**
         * Volatile because the delegate callbacks write these fields and the polling loop reads
         * them.
         */
        private volatile boolean done;

        private volatile boolean canceled;

        private volatile String error;

        private volatile byte[] authenticatorData;

        private volatile byte[] signature;

        private volatile byte[] credentialId;

        private volatile byte[] userHandle;

        private volatile byte[] clientDataJson;

        /**
         * Always null because this backend does not surface PRF outputs.
         */
        private final byte[] prfOutput = null;
    }
}
