/*
 * Runs one Warden passkey call from the command line and prints its result. The arguments become a
 * PasskeyRequest, the first positional word picks a host backend, and the second picks the
 * command: list the backend's authenticators, get an assertion from the combined prompt or from
 * one named authenticator, or run a hybrid phone assertion. For the hybrid command, listener
 * callbacks that arrive on the worker thread are handed to the main thread through a future. A
 * PasskeyException ends the process with status 1 after printing its class and message.
 */
package com.github.tallanex.warden.example;

import com.github.tallanex.warden.Authenticator;
import com.github.tallanex.warden.HybridAssertionListener;
import com.github.tallanex.warden.PasskeyAssertion;
import com.github.tallanex.warden.PasskeyRequest;
import com.github.tallanex.warden.UserVerification;
import com.github.tallanex.warden.backend.BaseAuthenticator;
import com.github.tallanex.warden.backend.linux.LinuxAuthenticator;
import com.github.tallanex.warden.backend.macos.MacosAuthenticator;
import com.github.tallanex.warden.backend.windows.WindowsAuthenticator;
import com.github.tallanex.warden.exception.PasskeyException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Drives Warden's public calls from the command line:
 *
 * <pre>
 * WardenExample BACKEND COMMAND [options]
 *   BACKEND  linux | windows | macos
 *   COMMAND  list | assert [HANDLE] | hybrid
 *   --rp ID            relying party id (example.com)
 *   --origin ORIGIN    origin (https://example.com)
 *   --challenge B64URL challenge (32 random bytes)
 *   --allow B64URL     an allowed credential id; may repeat
 *   --uv LEVEL         required | preferred | discouraged (preferred)
 *   --timeout SECONDS  timeout (60)
 *   --prf TEXT         PRF eval.first input, as UTF-8 text
 * </pre>
 */
public final class WardenExample {
    /**
     * Credential ids and user handles print as unpadded base64url, the same form that --allow and
     * --challenge accept, so a printed id can be passed back as an --allow value.
     */
    private static final Base64.Encoder BASE64URL = Base64.getUrlEncoder().withoutPadding();
    private static final HexFormat HEX = HexFormat.of();

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: WardenExample linux|windows|macos list|assert [HANDLE]|hybrid [--rp ID] [--origin ORIGIN]"
                    + " [--challenge B64URL] [--allow B64URL]... [--uv LEVEL] [--timeout SECONDS] [--prf TEXT]");
            System.exit(2);
        }
        var positional = new ArrayList<String>();
        var rp = "example.com";
        var origin = "https://example.com";
        // The default challenge is 32 fresh random bytes; a --challenge value replaces the whole
        // array, whatever its length.
        var challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        var allowed = new ArrayList<byte[]>();
        var userVerification = UserVerification.PREFERRED;
        var timeout = Duration.ofSeconds(60);
        byte[] prf = null;
        // Each option consumes the argument after it by pre-incrementing i, so an option given
        // last with no value throws ArrayIndexOutOfBoundsException. Any other word counts as
        // positional, so options may sit anywhere: "linux --rp a.com list" yields positional
        // [linux, list].
        for (var i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--rp" -> rp = args[++i];
                case "--origin" -> origin = args[++i];
                case "--challenge" -> challenge = Base64.getUrlDecoder().decode(args[++i]);
                case "--allow" -> allowed.add(Base64.getUrlDecoder().decode(args[++i]));
                // The level is upper-cased before valueOf, so "required" maps to REQUIRED; an
                // unknown word throws IllegalArgumentException.
                case "--uv" -> userVerification = UserVerification.valueOf(args[++i].toUpperCase());
                case "--timeout" -> timeout = Duration.ofSeconds(Long.parseLong(args[++i]));
                case "--prf" -> prf = args[++i].getBytes(StandardCharsets.UTF_8);
                default -> positional.add(args[i]);
            }
        }
        // With no --allow the array is empty, which the request treats as asking for a
        // discoverable credential; prf stays null unless --prf was given.
        var request = new PasskeyRequest(rp, origin, challenge, allowed.toArray(byte[][]::new),
                userVerification, timeout, prf);
        try {
            var backend = backend(positional.get(0));
            switch (positional.get(1)) {
                case "list" -> {
                    var authenticators = backend.listAuthenticators();
                    System.out.println(authenticators.size() + " authenticator(s)");
                    for (var authenticator : authenticators) {
                        System.out.println(authenticator.name() + "\t" + authenticator.handle());
                    }
                }
                // A third positional word is used as both the name and the handle of the target
                // authenticator; without it the host's combined prompt is used.
                case "assert" -> print(positional.size() > 2
                        ? backend.getAssertion(request, new Authenticator(positional.get(2), positional.get(2)))
                        : backend.getAssertion(request));
                case "hybrid" -> hybrid(backend, request);
                default -> throw new IllegalArgumentException("unknown command " + positional.get(1));
            }
        } catch (PasskeyException exception) {
            System.out.println(exception.getClass().getSimpleName() + ": " + exception.getMessage());
            System.exit(1);
        }
    }

    private static BaseAuthenticator backend(String name) throws PasskeyException {
        return switch (name) {
            case "linux" -> new LinuxAuthenticator();
            case "windows" -> new WindowsAuthenticator();
            case "macos" -> new MacosAuthenticator();
            default -> throw new IllegalArgumentException("unknown backend " + name);
        };
    }

    /**
     * Listener callbacks come on the assertion's own worker thread, so the future carries the
     * outcome to this thread. join() blocks until onAssertion or onFailure fires, and
     * try-with-resources then closes, that is cancels, the hybrid assertion.
     */
    private static void hybrid(BaseAuthenticator backend, PasskeyRequest request) throws Exception {
        var outcome = new CompletableFuture<PasskeyAssertion>();
        try (var ignored = backend.getHybridAssertion(request, new HybridAssertionListener() {
            @Override
            public void onQrCode(String qrCode) {
                // The QR string is the only progress output on stdout, and it is flushed at once
                // so a reader piping stdout sees it before the phone is needed; the other steps go
                // to stderr.
                System.out.println(qrCode);
                System.out.flush();
            }

            @Override
            public void onDeviceDetected() {
                System.err.println("phone detected");
            }

            @Override
            public void onConnecting() {
                System.err.println("connecting to the phone");
            }

            @Override
            public void onAssertion(PasskeyAssertion assertion) {
                outcome.complete(assertion);
            }

            @Override
            public void onFailure(PasskeyException exception) {
                outcome.completeExceptionally(exception);
            }
        })) {
            print(outcome.join());
        } catch (CompletionException exception) {
            // join() wraps the exception given to completeExceptionally in a CompletionException.
            // The only exceptional completion here comes from onFailure, so the cause is always a
            // PasskeyException, and rethrowing it lets main print it.
            throw (PasskeyException) exception.getCause();
        }
    }

    /**
     * Binary fields print as hex and clientDataJSON is decoded as UTF-8 text; a null user handle
     * or PRF output prints as "-".
     */
    private static void print(PasskeyAssertion assertion) {
        System.out.println("credentialId: " + BASE64URL.encodeToString(assertion.credentialId()));
        System.out.println("authenticatorData: " + HEX.formatHex(assertion.authenticatorData()));
        System.out.println("clientDataJSON: " + new String(assertion.clientDataJson(), StandardCharsets.UTF_8));
        System.out.println("signature: " + HEX.formatHex(assertion.signature()));
        System.out.println("userHandle: " + (assertion.userHandle() == null ? "-"
                : BASE64URL.encodeToString(assertion.userHandle())));
        System.out.println("prfOutput: " + (assertion.prfOutput() == null ? "-" : HEX.formatHex(assertion.prfOutput())));
    }
}
