/*
 * Exposes the Windows WebAuthn functions for getting an assertion, freeing it, listing
 * authenticators, freeing that list, naming an error code and reading the API version as Java
 * static methods over the foreign function API. Each fixed-arity function has a private holder
 * class. The holder's static fields resolve the symbol through SYMBOL_LOOKUP and link a downcall
 * handle when the holder is first touched, so a missing export fails only when that function is
 * first used. The public wrappers optionally trace their arguments, then call the handle with
 * invokeExact and turn any exception from the call into an AssertionError. Header constants sit
 * beside the functions as ints, so callers can fill in structure versions and compare result
 * codes.
 */
package com.github.tallanex.warden.backend.windows.bindings;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Static bindings to the subset of the Windows WebAuthn API ({@code webauthn.h}, API v9) that the
 * Windows backend calls, through the foreign function API. Each native function gets a lazily
 * initialised holder class plus a typed invoker.
 */
public class WebAuthn {

    WebAuthn() {
        // Should not be called directly
    }

    /**
     * Read once when the class initialises. Boolean.getBoolean is true only when the system
     * property equals the string true, ignoring case, so tracing stays off unless it is set that
     * way before first use.
     */
    static final boolean TRACE_DOWNCALLS = Boolean.getBoolean("jextract.trace.downcalls");

    /**
     * Turns each argument into text with toString, joins them with commas and prints the result to
     * standard output, e.g. name(a, b). Each wrapper calls this before the native call, so the
     * line appears even when the call itself fails.
     */
    static void traceDowncall(String name, Object... args) {
         String traceArgs = Arrays.stream(args)
                       .map(Object::toString)
                       .collect(Collectors.joining(", "));
         System.out.printf("%s(%s)\n", name, traceArgs);
    }

    /**
     * {@code webauthn.dll} is loaded by {@code System.loadLibrary("webauthn")} in the
     * WindowsAuthenticator constructor, so its symbols are found through the class loader's
     * lookup; the linker's default libraries come after.
     */
    static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.loaderLookup()
            .or(Linker.nativeLinker().defaultLookup());

    public static final ValueLayout.OfInt C_INT = ValueLayout.JAVA_INT;
    /**
     * A Windows {@code long} (and so a {@code DWORD}, {@code BOOL} or {@code HRESULT}) is 32 bits
     * even on 64-bit Windows.
     */
    public static final ValueLayout.OfInt C_LONG = ValueLayout.JAVA_INT;
    /**
     * A downcall returns each pointer as a segment sized by this target layout, a byte sequence of
     * Long.MAX_VALUE elements. A result such as the error-name string can therefore be read
     * directly, without first resizing the zero-length segment that a bare ADDRESS would give.
     */
    public static final AddressLayout C_POINTER = ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(java.lang.Long.MAX_VALUE, ValueLayout.JAVA_BYTE));

    /**
     * Each define is kept as a private int cast from the long literal, with an accessor method of
     * the same name that returns it.
     */
    private static final int WEBAUTHN_CLIENT_DATA_CURRENT_VERSION = (int)1L;

    /**
     * {@snippet lang=c :
     * #define WEBAUTHN_CLIENT_DATA_CURRENT_VERSION 1
     * }
     */
    public static int WEBAUTHN_CLIENT_DATA_CURRENT_VERSION() {
        return WEBAUTHN_CLIENT_DATA_CURRENT_VERSION;
    }
    private static final int WEBAUTHN_CREDENTIAL_CURRENT_VERSION = (int)1L;

    /**
     * {@snippet lang=c :
     * #define WEBAUTHN_CREDENTIAL_CURRENT_VERSION 1
     * }
     */
    public static int WEBAUTHN_CREDENTIAL_CURRENT_VERSION() {
        return WEBAUTHN_CREDENTIAL_CURRENT_VERSION;
    }
    /**
     * Version 4 and version 9 of the get-assertion options are exposed as separate values.
     */
    private static final int WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS_VERSION_4 = (int)4L;

    /**
     * {@snippet lang=c :
     * #define WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS_VERSION_4 4
     * }
     */
    public static int WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS_VERSION_4() {
        return WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS_VERSION_4;
    }
    private static final int WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS_CURRENT_VERSION = (int)9L;

    /**
     * {@snippet lang=c :
     * #define WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS_CURRENT_VERSION 9
     * }
     */
    public static int WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS_CURRENT_VERSION() {
        return WEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS_CURRENT_VERSION;
    }
    private static final int WEBAUTHN_USER_VERIFICATION_REQUIREMENT_REQUIRED = (int)1L;

    /**
     * {@snippet lang=c :
     * #define WEBAUTHN_USER_VERIFICATION_REQUIREMENT_REQUIRED 1
     * }
     */
    public static int WEBAUTHN_USER_VERIFICATION_REQUIREMENT_REQUIRED() {
        return WEBAUTHN_USER_VERIFICATION_REQUIREMENT_REQUIRED;
    }
    private static final int WEBAUTHN_USER_VERIFICATION_REQUIREMENT_PREFERRED = (int)2L;

    /**
     * {@snippet lang=c :
     * #define WEBAUTHN_USER_VERIFICATION_REQUIREMENT_PREFERRED 2
     * }
     */
    public static int WEBAUTHN_USER_VERIFICATION_REQUIREMENT_PREFERRED() {
        return WEBAUTHN_USER_VERIFICATION_REQUIREMENT_PREFERRED;
    }
    private static final int WEBAUTHN_USER_VERIFICATION_REQUIREMENT_DISCOURAGED = (int)3L;

    /**
     * {@snippet lang=c :
     * #define WEBAUTHN_USER_VERIFICATION_REQUIREMENT_DISCOURAGED 3
     * }
     */
    public static int WEBAUTHN_USER_VERIFICATION_REQUIREMENT_DISCOURAGED() {
        return WEBAUTHN_USER_VERIFICATION_REQUIREMENT_DISCOURAGED;
    }
    /**
     * Equals 1 << 20, a single bit.
     */
    private static final int WEBAUTHN_AUTHENTICATOR_HMAC_SECRET_VALUES_FLAG = (int)0x00100000L;

    /**
     * {@snippet lang=c :
     * #define WEBAUTHN_AUTHENTICATOR_HMAC_SECRET_VALUES_FLAG 0x00100000
     * }
     */
    public static int WEBAUTHN_AUTHENTICATOR_HMAC_SECRET_VALUES_FLAG() {
        return WEBAUTHN_AUTHENTICATOR_HMAC_SECRET_VALUES_FLAG;
    }
    /**
     * The cast keeps only the low 32 bits, so 0x80090027 becomes the negative int -2146893785.
     * That has the same sign and bits as an HRESULT returned through C_LONG, so it can be compared
     * with == against the wrapper results.
     */
    private static final int NTE_INVALID_PARAMETER = (int)0x80090027L;

    /**
     * {@snippet lang=c :
     * #define NTE_INVALID_PARAMETER _HRESULT_TYPEDEF_(0x80090027L)
     * }
     */
    public static int NTE_INVALID_PARAMETER() {
        return NTE_INVALID_PARAMETER;
    }

    /**
     * Being a nested class, its static fields are initialised only on first access, so the symbol
     * lookup and linking cost nothing until the function is first needed. The descriptor returns
     * an HRESULT as an int and takes five pointer arguments.
     */
    private static class WebAuthNAuthenticatorGetAssertion {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_LONG,
            C_POINTER,
            C_POINTER,
            C_POINTER,
            C_POINTER,
            C_POINTER
        );

        /**
         * findOrThrow throws NoSuchElementException if the export is absent. During class
         * initialisation that surfaces as ExceptionInInitializerError on first use, and any later
         * access gets NoClassDefFoundError.
         */
        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("WebAuthNAuthenticatorGetAssertion");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(WebAuthNAuthenticatorGetAssertion.ADDR, WebAuthNAuthenticatorGetAssertion.DESC);
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * HRESULT WebAuthNAuthenticatorGetAssertion(HWND hWnd, LPCWSTR pwszRpId, PCWEBAUTHN_CLIENT_DATA pWebAuthNClientData, PCWEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS pWebAuthNGetAssertionOptions, PWEBAUTHN_ASSERTION *ppWebAuthNAssertion)
     * }
     */
    public static MethodHandle WebAuthNAuthenticatorGetAssertion$handle() {
        return WebAuthNAuthenticatorGetAssertion.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * HRESULT WebAuthNAuthenticatorGetAssertion(HWND hWnd, LPCWSTR pwszRpId, PCWEBAUTHN_CLIENT_DATA pWebAuthNClientData, PCWEBAUTHN_AUTHENTICATOR_GET_ASSERTION_OPTIONS pWebAuthNGetAssertionOptions, PWEBAUTHN_ASSERTION *ppWebAuthNAssertion)
     * }
     */
    public static int WebAuthNAuthenticatorGetAssertion(MemorySegment hWnd, MemorySegment pwszRpId, MemorySegment pWebAuthNClientData, MemorySegment pWebAuthNGetAssertionOptions, MemorySegment ppWebAuthNAssertion) {
        // HANDLE is read outside the try, so a failure to initialise the holder propagates as its
        // own Error and is not wrapped in AssertionError.
        var mh$ = WebAuthNAuthenticatorGetAssertion.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("WebAuthNAuthenticatorGetAssertion", hWnd, pwszRpId, pWebAuthNClientData, pWebAuthNGetAssertionOptions, ppWebAuthNAssertion);
            }
            // invokeExact needs the call-site type to match the handle exactly: five MemorySegment
            // arguments and an int result, hence the cast. The native function stores the
            // assertion pointer into the memory that ppWebAuthNAssertion addresses, and that
            // pointer is what WebAuthNFreeAssertion later takes.
            return (int)mh$.invokeExact(hWnd, pwszRpId, pWebAuthNClientData, pWebAuthNGetAssertionOptions, ppWebAuthNAssertion);
        } catch (Throwable ex$) {
           // Any Throwable from the call becomes an unchecked AssertionError, including a
           // WrongMethodTypeException if the argument types drift from DESC, so callers never
           // handle checked exceptions.
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * The descriptor has no return value and one pointer argument, the assertion that
     * WebAuthNAuthenticatorGetAssertion stored.
     */
    private static class WebAuthNFreeAssertion {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("WebAuthNFreeAssertion");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(WebAuthNFreeAssertion.ADDR, WebAuthNFreeAssertion.DESC);
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void WebAuthNFreeAssertion(PWEBAUTHN_ASSERTION pWebAuthNAssertion)
     * }
     */
    public static MethodHandle WebAuthNFreeAssertion$handle() {
        return WebAuthNFreeAssertion.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * void WebAuthNFreeAssertion(PWEBAUTHN_ASSERTION pWebAuthNAssertion)
     * }
     */
    public static void WebAuthNFreeAssertion(MemorySegment pWebAuthNAssertion) {
        var mh$ = WebAuthNFreeAssertion.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("WebAuthNFreeAssertion", pWebAuthNAssertion);
            }
            // With a void descriptor the handle returns void, so the call is made as a plain
            // statement; casting or assigning its result would make invokeExact fail.
            mh$.invokeExact(pWebAuthNAssertion);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Returns an HRESULT and takes an options pointer plus a pointer-to-pointer that receives the
     * authenticator list.
     */
    private static class WebAuthNGetAuthenticatorList {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_LONG,
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("WebAuthNGetAuthenticatorList");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(WebAuthNGetAuthenticatorList.ADDR, WebAuthNGetAuthenticatorList.DESC);
    }

    /**
     * {@snippet lang=c :
     * HRESULT WebAuthNGetAuthenticatorList(PCWEBAUTHN_AUTHENTICATOR_DETAILS_OPTIONS pWebAuthNGetAuthenticatorListOptions, PWEBAUTHN_AUTHENTICATOR_DETAILS_LIST *ppAuthenticatorDetailsList)
     * }
     */
    public static int WebAuthNGetAuthenticatorList(MemorySegment pWebAuthNGetAuthenticatorListOptions, MemorySegment ppAuthenticatorDetailsList) {
        var mh$ = WebAuthNGetAuthenticatorList.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("WebAuthNGetAuthenticatorList", pWebAuthNGetAuthenticatorListOptions, ppAuthenticatorDetailsList);
            }
            // The list pointer written through ppAuthenticatorDetailsList is released with
            // WebAuthNFreeAuthenticatorList.
            return (int)mh$.invokeExact(pWebAuthNGetAuthenticatorListOptions, ppAuthenticatorDetailsList);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class WebAuthNFreeAuthenticatorList {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("WebAuthNFreeAuthenticatorList");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(WebAuthNFreeAuthenticatorList.ADDR, WebAuthNFreeAuthenticatorList.DESC);
    }

    /**
     * {@snippet lang=c :
     * void WebAuthNFreeAuthenticatorList(PWEBAUTHN_AUTHENTICATOR_DETAILS_LIST pAuthenticatorDetailsList)
     * }
     */
    public static void WebAuthNFreeAuthenticatorList(MemorySegment pAuthenticatorDetailsList) {
        var mh$ = WebAuthNFreeAuthenticatorList.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("WebAuthNFreeAuthenticatorList", pAuthenticatorDetailsList);
            }
            mh$.invokeExact(pAuthenticatorDetailsList);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Takes an HRESULT as a 32-bit int and returns a pointer to a wide-character name.
     */
    private static class WebAuthNGetErrorName {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_LONG
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("WebAuthNGetErrorName");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(WebAuthNGetErrorName.ADDR, WebAuthNGetErrorName.DESC);
    }

    /**
     * {@snippet lang=c :
     * PCWSTR WebAuthNGetErrorName(HRESULT hr)
     * }
     */
    public static MemorySegment WebAuthNGetErrorName(int hr) {
        var mh$ = WebAuthNGetErrorName.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("WebAuthNGetErrorName", hr);
            }
            // The returned segment carries C_POINTER's target layout, so it can be read directly.
            // The text is PCWSTR, UTF-16 on Windows, so it has to be read with a UTF-16LE charset
            // rather than the default UTF-8.
            return (MemorySegment)mh$.invokeExact(hr);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Variadic invoker class for:
     * {@snippet lang=c :
     * DWORD WebAuthNGetApiVersionNumber()
     * }
     * A function declared with an empty parameter list takes any arguments in C, so it gets an
     * invoker that is made for the layouts of the arguments passed.
     */
    public static class WebAuthNGetApiVersionNumber {
        /**
         * No fixed arguments and a 32-bit result; each invoker appends its own extra argument
         * layouts.
         */
        private static final FunctionDescriptor BASE_DESC = FunctionDescriptor.of(
                C_LONG
            );
        private static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("WebAuthNGetApiVersionNumber");

        private final MethodHandle handle;
        private final FunctionDescriptor descriptor;
        private final MethodHandle spreader;

        private WebAuthNGetApiVersionNumber(MethodHandle handle, FunctionDescriptor descriptor, MethodHandle spreader) {
            this.handle = handle;
            this.descriptor = descriptor;
            this.spreader = spreader;
        }

        /**
         * Variadic invoker factory for:
         * {@snippet lang=c :
         * DWORD WebAuthNGetApiVersionNumber()
         * }
         */
        public static WebAuthNGetApiVersionNumber makeInvoker(MemoryLayout... layouts) {
            // For example, makeInvoker() with no layouts gives a descriptor with only the int
            // result and a spreader taking an empty Object[], while makeInvoker(C_INT) adds one
            // int argument at variadic position 0. Each call links a new handle, so an invoker
            // should be kept and reused, not rebuilt for each call.
            FunctionDescriptor desc$ = BASE_DESC.appendArgumentLayouts(layouts);
            // The first variadic argument index equals the fixed argument count, which is zero
            // here.
            Linker.Option fva$ = Linker.Option.firstVariadicArg(BASE_DESC.argumentLayouts().size());
            var mh$ = Linker.nativeLinker().downcallHandle(ADDR, desc$, fva$);
            // The spreader takes one Object[] of exactly layouts.length elements, which is what
            // lets apply accept varargs.
            var spreader$ = mh$.asSpreader(Object[].class, layouts.length);
            return new WebAuthNGetApiVersionNumber(mh$, desc$, spreader$);
        }

        public int apply(Object... x0) {
            try {
                if (TRACE_DOWNCALLS) {
                    traceDowncall("WebAuthNGetApiVersionNumber", x0);
                }
                // An array of the wrong length, or with elements of the wrong type, fails inside
                // the spreader with IllegalArgumentException or ClassCastException.
                return (int)spreader.invokeExact(x0);
            } catch (IllegalArgumentException | ClassCastException ex$)  {
                throw ex$; // rethrow IAE from passing wrong number/type of args
            } catch (Throwable ex$) {
               throw new AssertionError("should not reach here", ex$);
            }
        }
    }
}
