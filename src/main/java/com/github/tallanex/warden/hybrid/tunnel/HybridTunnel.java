package com.github.tallanex.warden.hybrid.tunnel;

import com.github.tallanex.warden.PasskeyAssertion;
import com.github.tallanex.warden.PasskeyRequest;
import com.github.tallanex.warden.exception.PasskeyException;
import com.github.tallanex.warden.exception.PasskeyFailedException;
import com.github.tallanex.warden.exception.PasskeyTimedOutException;
import com.github.tallanex.warden.hybrid.crypto.HybridHandshake;
import com.github.tallanex.warden.hybrid.crypto.HybridTunnelCrypter;
import com.github.tallanex.warden.util.Log;
import com.github.tallanex.warden.webauthn.ClientData;
import com.github.tallanex.warden.webauthn.Ctap2;
import com.github.tallanex.warden.webauthn.Ctap2GetAssertionRequest;
import com.github.tallanex.warden.webauthn.Ctap2GetAssertionResponse;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.KeyPair;
import java.time.Duration;

/**
 * The hybrid (caBLE) tunnel, which forwards CTAP2 passkey messages to a nearby device and returns
 * its passkey assertion.
 *
 * <p>The tunnel is a WebSocket, end-to-end encrypted with Noise and carrying CTAP2 messages.
 *
 * @see HybridTunnelCrypter
 */
public final class HybridTunnel implements AutoCloseable {
    private static final System.Logger LOG = Log.get(HybridTunnel.class);

    /**
     * The caBLE WebSocket subprotocol.
     */
    public static final String SUBPROTOCOL = "fido.cable";

    /**
     * The leading byte of the tunnel message carrying a CTAP2 command, distinguishing it from the
     * tunnel's non-CTAP message types.
     */
    private static final byte MESSAGE_TYPE_CTAP = 0x01;

    /**
     * The handshake HTTP status we retry on: the tunnel server answers with it while the peer is not
     * ready yet.
     */
    private static final int PEER_NOT_READY = 418;

    /**
     * The delay between connect attempts while the peer has not joined the tunnel yet.
     */
    private static final long RETRY_INTERVAL_MILLIS = 1000;

    private final HybridWebSocket webSocket;
    private final HybridTunnelCrypter crypter;

    private HybridTunnel(HybridWebSocket webSocket, HybridTunnelCrypter crypter) {
        this.webSocket = webSocket;
        this.crypter = crypter;
    }

    /**
     * Frames a CTAP2 {@code get-assertion} request as the plaintext of a tunnel message (not yet
     * encrypted).
     *
     * @param request        the assertion request
     * @param clientDataHash the SHA-256 hash of the WebAuthn client data
     * @return the tunnel message
     */
    public static byte[] frameGetAssertion(PasskeyRequest request, byte[] clientDataHash) {
        var message = new Ctap2GetAssertionRequest(request, clientDataHash);
        // One leading type byte plus the encoded request, which is written from offset 1. A
        // 120-byte request, for example, gives a 121-byte frame.
        var frame = new byte[1 + message.byteSize()];
        frame[0] = MESSAGE_TYPE_CTAP;
        message.toByteArray(frame, 1);
        return frame;
    }

    /**
     * Decodes a tunnel message holding a CTAP2 {@code get-assertion} response into an assertion.
     *
     * @param message        the decrypted tunnel message, whose first byte is the CTAP message type
     * @param request        the assertion request, naming the RP id
     * @param clientDataJson the returned clientData JSON
     * @return the parsed assertion
     * @throws PasskeyException if the message is truncated, not a CTAP response, reports an error, or
     *                          is malformed
     */
    public static PasskeyAssertion parseGetAssertion(byte[] message, PasskeyRequest request, byte[] clientDataJson)
            throws PasskeyException {
        // A CTAP response needs at least a type byte and a status byte, so an empty or one-byte
        // message fails here before either is read.
        if (message.length < 2) {
            throw new PasskeyFailedException("truncated tunnel message");
        }

        // Masking reads the byte as unsigned (0 to 255). An 0xff byte then shows as "ff" in the
        // message rather than the sign-extended "ffffffff".
        var type = message[0] & 0xff;
        if (type != MESSAGE_TYPE_CTAP) {
            throw new PasskeyFailedException("unexpected tunnel message type 0x" + Integer.toHexString(type));
        }

        // Only a zero status reaches decoding. Any other value is thrown as the exception
        // Ctap2.error builds for it.
        var status = message[1] & 0xff;
        if (status != 0) {
            throw Ctap2.error(status);
        }

        // The response body starts at offset 2, after the type and status bytes.
        return Ctap2GetAssertionResponse.decode(message, 2).toAssertion(request, clientDataJson);
    }

    /**
     * Returns whether a decrypted tunnel message carries a CTAP2 command response, rather than one of
     * the tunnel's other message types, letting us tell the assertion apart from other traffic.
     *
     * @param message the decrypted tunnel message
     * @return whether the message is a CTAP2 response
     */
    public static boolean isCtap(byte[] message) {
        // An empty message counts as non-CTAP rather than failing on the index, so getAssertion
        // skips it.
        return message.length > 0 && (message[0] & 0xff) == MESSAGE_TYPE_CTAP;
    }

    /**
     * Connects to the hybrid tunnel and completes the Noise handshake with the peer, retrying
     * while the peer has not joined the tunnel yet.
     *
     * @param tunnelUri       the routing-id tunnel URI
     * @param sessionPsk      the session pre-shared key
     * @param ephemeralKey    the caBLE ephemeral identity key
     * @param connectWindow   how long to retry before giving up on the peer ever joining; also the
     *                        connect and read timeout of each socket
     * @return the established tunnel
     * @throws IOException if the tunnel or handshake fails before the peer joins, or the handshake
     *                     fails afterwards
     */
    public static HybridTunnel open(URI tunnelUri, byte[] sessionPsk, KeyPair ephemeralKey, Duration connectWindow)
            throws IOException {
        // One deadline spans every attempt. It is checked only before each attempt, so an attempt
        // begun just before it still runs with its full connect and read timeouts.
        var deadline = System.nanoTime() + connectWindow.toNanos();
        // Keeps the latest 418 rejection, so the final error reports it instead of a generic one.
        HybridWebSocket.HandshakeException lastMiss = null;
        var attempt = 0;
        while (System.nanoTime() < deadline) {
            // An effectively-final copy, so the logging lambdas can capture it.
            var current = ++attempt;
            LOG.log(System.Logger.Level.DEBUG, () -> "connecting to hybrid tunnel " + tunnelUri
                    + " (attempt " + current + ")");
            HybridWebSocket webSocket;
            try {
                webSocket = HybridWebSocket.connect(tunnelUri, SUBPROTOCOL, connectWindow);
            } catch (HybridWebSocket.HandshakeException miss) {
                // Any status other than 418 ends the loop at once, with no retry.
                if (miss.statusCode != PEER_NOT_READY) {
                    LOG.log(System.Logger.Level.ERROR,
                            () -> "hybrid tunnel connect rejected (HTTP " + miss.statusCode + ")",
                            miss
                    );
                    throw miss;
                }

                // The peer has not joined the tunnel yet; try again shortly.
                LOG.log(System.Logger.Level.WARNING,
                        () -> "tunnel peer not ready (HTTP 418); retrying (attempt " + current + ")");
                lastMiss = miss;
                try {
                    // A fixed pause between attempts. It may run past the deadline, in which case
                    // the loop check ends it.
                    Thread.sleep(RETRY_INTERVAL_MILLIS);
                } catch (InterruptedException interrupted) {
                    // Restore the interrupt flag so the caller still sees the interruption.
                    Thread.currentThread().interrupt();
                    throw new IOException("hybrid tunnel connect was interrupted", interrupted);
                }
                continue;
            }

            // Tells the finally block whether the socket now belongs to the tunnel. On any
            // exception it is closed here instead.
            var established = false;
            try {
                LOG.log(System.Logger.Level.DEBUG, "beginning Noise handshake");
                // A fresh handshake for each socket. Once the peer has joined, a handshake failure
                // propagates out of the loop and is never retried.
                var handshake = new HybridHandshake(sessionPsk, ephemeralKey);
                var initialMessage = handshake.buildInitialMessage();
                LOG.log(System.Logger.Level.TRACE,
                        () -> "sending Noise initial message (" + initialMessage.length + " bytes)");
                webSocket.sendBinary(initialMessage);
                // The handshake reply may be fragmented and is reassembled. A silent peer surfaces
                // as a read timeout of connectWindow.
                var response = receiveMessage(webSocket);
                if (response == null) {
                    throw new IOException("the tunnel closed during the Noise handshake");
                }
                LOG.log(System.Logger.Level.TRACE,
                        () -> "received Noise handshake response (" + response.length + " bytes)");
                var crypter = handshake.processResponse(response);
                var tunnel = new HybridTunnel(webSocket, crypter);
                established = true;
                LOG.log(System.Logger.Level.DEBUG, "Noise handshake complete");
                LOG.log(System.Logger.Level.INFO, "hybrid tunnel connected");
                return tunnel;
            } finally {
                if (!established) {
                    webSocket.close();
                }
            }
        }

        // Misses come only from 418, and every other outcome returns or throws. So a null lastMiss
        // means the loop body never ran, as with a zero or negative connectWindow.
        var miss = lastMiss != null ? lastMiss : new IOException("the nearby device never connected to the tunnel");
        LOG.log(System.Logger.Level.ERROR, "hybrid tunnel never became ready before the ceremony timed out", miss);
        throw miss;
    }

    /**
     * Blocks for the next binary WebSocket message, reassembling it from however many frames carried
     * it: a message can arrive split across frames.
     *
     * @param webSocket the tunnel socket
     * @return the reassembled message, or {@code null} if the tunnel closed before another message
     * @throws IOException if the tunnel fails, or closes in the middle of a message
     */
    private static byte[] receiveMessage(HybridWebSocket webSocket) throws IOException {
        var frame = webSocket.receiveBinary();
        if (frame == null) {
            return null;
        }

        // Fast path: a single-frame message is returned without copying.
        if (frame.last()) {
            return frame.payload();
        }

        // Continuation frames are appended in arrival order until one is marked last.
        var assembled = new ByteArrayOutputStream();
        assembled.writeBytes(frame.payload());
        do {
            frame = webSocket.receiveBinary();
            // A close between fragments is an error, not end-of-data, because a partial message
            // cannot be used.
            if (frame == null) {
                throw new EOFException("the tunnel closed mid-message");
            }
            assembled.writeBytes(frame.payload());
        } while (!frame.last());
        return assembled.toByteArray();
    }

    /**
     * Forwards the request as a CTAP2 {@code get-assertion} over the encrypted tunnel and blocks
     * for the peer's response.
     *
     * @param request        the assertion request
     * @param clientDataJson the serialized WebAuthn client data
     * @param timeout        the requested timeout; the wait is bounded by the socket's read timeout
     * @return the peer's assertion
     * @throws PasskeyTimedOutException if the peer does not respond within the socket's read timeout
     * @throws PasskeyFailedException   if the tunnel or the CTAP exchange fails
     */
    public PasskeyAssertion getAssertion(PasskeyRequest request, byte[] clientDataJson, Duration timeout)
            throws PasskeyException {
        // The same JSON bytes are hashed into the request and passed to parseGetAssertion, so the
        // hash sent and the JSON returned match.
        var clientDataHash = ClientData.sha256(clientDataJson);
        try {
            var frame = frameGetAssertion(request, clientDataHash);
            LOG.log(System.Logger.Level.DEBUG, "sending get-assertion over the hybrid tunnel");
            LOG.log(System.Logger.Level.TRACE, () -> "get-assertion CTAP frame is " + frame.length + " bytes");
            webSocket.sendBinary(crypter.encrypt(frame));
            // There is no separate bound on this loop. It ends on the first CTAP message, a close,
            // or the socket's read timeout, which restarts for every message, skipped ones
            // included.
            while (true) {
                // Block for the next message from the peer, reassembling it from however many frames
                // carried it.
                var encrypted = receiveMessage(webSocket);
                if (encrypted == null) {
                    throw new PasskeyFailedException("the nearby device closed the tunnel before answering");
                }

                // Every message goes through decrypt, including the non-CTAP ones that are skipped
                // below.
                var message = crypter.decrypt(encrypted);
                LOG.log(System.Logger.Level.TRACE, () -> "decrypted tunnel message is " + message.length + " bytes");
                if (!isCtap(message)) {
                    // Another message of the tunnel, not our assertion.
                    LOG.log(System.Logger.Level.DEBUG, "skipping non-CTAP tunnel message");
                    continue;
                }
                LOG.log(System.Logger.Level.DEBUG, "received get-assertion response");
                var assertion = parseGetAssertion(message, request, clientDataJson);
                LOG.log(System.Logger.Level.INFO, "hybrid assertion obtained");
                return assertion;
            }
        } catch (SocketTimeoutException exception) {
            LOG.log(System.Logger.Level.ERROR,
                    "the nearby device did not respond to the get-assertion in time",
                    exception
            );
            throw new PasskeyTimedOutException("the nearby device did not respond in time");
        } catch (IOException exception) {
            LOG.log(System.Logger.Level.ERROR, "the hybrid tunnel failed during get-assertion", exception);
            throw new PasskeyFailedException("the hybrid tunnel failed: " + exception, exception);
        }
    }

    @Override
    public void close() {
        webSocket.close();
    }
}
