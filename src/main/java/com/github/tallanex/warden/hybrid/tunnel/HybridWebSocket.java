package com.github.tallanex.warden.hybrid.tunnel;

import com.github.tallanex.warden.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A minimal blocking WebSocket client for the caBLE tunnel.
 * <p>
 * Built on {@link java.net.http.WebSocket}, it exchanges binary frames and hands them to a blocking
 * receive one at a time. It sends the given subprotocol, the tunnel host as the origin and a Chrome
 * user-agent.
 *
 * @see HybridTunnel
 */
public final class HybridWebSocket implements AutoCloseable {
    private static final System.Logger LOG = Log.get(HybridWebSocket.class);

    /**
     * The browser user-agent sent to the tunnel server.
     */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
                    + "Chrome/120.0.0.0 Safari/537.36";

    /**
     * A sentinel placed on the inbox when the socket closes, so a blocked receive returns end-of-data.
     */
    private static final Object CLOSED = new Object();

    /**
     * The client the WebSocket was opened with; closed along with it.
     */
    private final HttpClient client;

    /**
     * The underlying WebSocket.
     */
    private final WebSocket webSocket;
    /**
     * Unbounded queue holding Frame, Throwable or CLOSED items in arrival order.
     */
    private final LinkedBlockingQueue<Object> inbox;
    private final long readTimeoutMillis;

    private HybridWebSocket(HttpClient client, WebSocket webSocket, LinkedBlockingQueue<Object> inbox,
                            long readTimeoutMillis) {
        this.client = client;
        this.webSocket = webSocket;
        this.inbox = inbox;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    /**
     * Connects to a WebSocket, sending the tunnel host as the origin and a browser user-agent.
     *
     * @param uri             the {@code wss://} URI to connect to
     * @param subprotocol     the WebSocket subprotocol to advertise
     * @param connectTimeout  how long to wait for the connection to establish; also the read timeout
     * @return the connected WebSocket
     * @throws HandshakeException if the server rejects the opening handshake with an HTTP response
     * @throws IOException        if the connection cannot be established within the timeout
     */
    public static HybridWebSocket connect(URI uri, String subprotocol, Duration connectTimeout) throws IOException {
        LOG.log(System.Logger.Level.DEBUG, () -> "connecting tunnel WebSocket to " + uri
                + ", subprotocol " + subprotocol);
        var inbox = new LinkedBlockingQueue<Object>();
        // Each connection gets its own client. It is closed in the finally block on failure,
        // otherwise by close().
        var client = HttpClient.newBuilder()
                .connectTimeout(connectTimeout)
                .build();
        var connected = false;
        try {
            // The connect timeout bounds both the TCP connect and this wait for the opening
            // handshake.
            var webSocket = client.newWebSocketBuilder()
                    .connectTimeout(connectTimeout)
                    .subprotocols(subprotocol)
                    // Use the tunnel host as the origin.
                    .header("Origin", "wss://" + uri.getHost())
                    .header("User-Agent", USER_AGENT)
                    .buildAsync(uri, new InboxListener(inbox))
                    .get(connectTimeout.toMillis(), TimeUnit.MILLISECONDS);
            connected = true;
            LOG.log(System.Logger.Level.DEBUG, "tunnel WebSocket connected");
            return new HybridWebSocket(client, webSocket, inbox, connectTimeout.toMillis());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while connecting the tunnel WebSocket", exception);
        } catch (TimeoutException exception) {
            throw new IOException("timed out connecting the tunnel WebSocket", exception);
        } catch (ExecutionException exception) {
            // A failed opening handshake is a WebSocketHandshakeException carrying the HTTP response, so
            // surface its status code for the caller to react to.
            if (exception.getCause() instanceof WebSocketHandshakeException handshake && handshake.getResponse() != null) {
                var status = handshake.getResponse().statusCode();
                LOG.log(System.Logger.Level.DEBUG, () -> "tunnel WebSocket handshake rejected: HTTP " + status);
                throw new HandshakeException(status, "tunnel WebSocket handshake rejected: HTTP " + status);
            }
            // Covers handshake failures with no HTTP response as well as other connect errors,
            // unwrapping the cause.
            throw new IOException("the tunnel WebSocket connect failed", exception.getCause());
        } finally {
            if (!connected) {
                client.close();
            }
        }
    }

    /**
     * Sends a single binary message.
     *
     * @param data the bytes to send
     * @throws IOException if the send fails
     */
    public void sendBinary(byte[] data) throws IOException {
        LOG.log(System.Logger.Level.TRACE, () -> "sending binary message of " + data.length + " bytes");
        try {
            // last=true sends the data as one whole message. The get() waits for the send with no
            // timeout.
            webSocket.sendBinary(ByteBuffer.wrap(data), true).get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while sending on the tunnel WebSocket", exception);
        } catch (ExecutionException exception) {
            throw new IOException("the tunnel WebSocket send failed", exception.getCause());
        }
    }

    /**
     * Blocks for the next inbound binary frame, which may be one fragment of a larger message.
     *
     * @return the next frame, or {@code null} if the socket closed
     * @throws IOException if the socket fails or the read times out
     */
    public Frame receiveBinary() throws IOException {
        Object signal;
        try {
            // Waits at most the read timeout and returns null if nothing arrived.
            signal = inbox.poll(readTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while receiving on the tunnel WebSocket", exception);
        }

        if (signal == null) {
            throw new SocketTimeoutException("the tunnel WebSocket produced no frame within the read timeout");
        }

        // CLOSED is queued once. A receive after it has been consumed finds the inbox empty and
        // times out instead of returning null again.
        return switch (signal) {
            case Frame frame -> frame;
            case Throwable error -> throw new IOException("the tunnel WebSocket errored", error);
            // The close sentinel: end-of-data.
            default -> null;
        };
    }

    @Override
    public void close() {
        LOG.log(System.Logger.Level.DEBUG, "closing tunnel WebSocket");
        // Closes abruptly, without a close handshake.
        webSocket.abort();
        client.close();
    }

    /**
     * One inbound WebSocket frame: its bytes and whether it ends the message it belongs to.
     */
    public record Frame(byte[] payload, boolean last) {
    }

    /**
     * A WebSocket listener feeding inbound frames, errors and the close sentinel into an inbox,
     * requesting unbounded pushes.
     *
     * @param inbox the inbox to feed
     */
    private record InboxListener(LinkedBlockingQueue<Object> inbox) implements WebSocket.Listener {
        @Override
        public void onOpen(WebSocket webSocket) {
            // Requesting Long.MAX_VALUE up front means no further request calls are needed.
            // Inbound frames queue without backpressure.
            webSocket.request(Long.MAX_VALUE);
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            // The payload is copied because returning null lets the library reclaim the buffer as
            // soon as this method returns.
            var payload = new byte[data.remaining()];
            data.get(payload);
            inbox.add(new Frame(payload, last));
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            inbox.add(CLOSED);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // Errors are queued like frames so that the blocked receive rethrows them after any
            // frames already queued.
            inbox.add(error);
        }
    }

    /**
     * A failed WebSocket opening handshake, carrying the HTTP status the server returned so the caller
     * can tell a "not ready yet" rejection apart from a fatal one.
     */
    public static final class HandshakeException extends IOException {
        /**
         * The HTTP status the server returned.
         */
        final int statusCode;

        /**
         * Creates the exception.
         *
         * @param statusCode the HTTP status the server returned
         * @param message    the detail message
         */
        HandshakeException(int statusCode, String message) {
            super(message);
            // Package-private so HybridTunnel can read it and retry on 418.
            this.statusCode = statusCode;
        }
    }
}
