/*
 * Runs one hybrid get-assertion on a daemon worker thread: it makes an identity key and a random
 * QR secret, gives the QR text to the listener, blocks in the BLE scanner until an advertisement
 * decrypts under a key derived from that secret, derives the tunnel id and PSK, opens the tunnel
 * and asks it for the assertion. On success the listener hears onQrCode, onDeviceDetected,
 * onConnecting and onAssertion in that order. Errors reach it through onFailure, unless close()
 * has already run. close() may run on any thread and talks to the worker only through the volatile
 * worker, tunnel and cancelled fields. Nothing happens until start() is called.
 */
package com.github.tallanex.warden.hybrid;

import com.github.tallanex.warden.HybridAssertion;
import com.github.tallanex.warden.HybridAssertionListener;
import com.github.tallanex.warden.PasskeyRequest;
import com.github.tallanex.warden.exception.PasskeyException;
import com.github.tallanex.warden.exception.PasskeyFailedException;
import com.github.tallanex.warden.hybrid.crypto.HybridCrypto;
import com.github.tallanex.warden.hybrid.qr.Fido2Qr;
import com.github.tallanex.warden.hybrid.qr.HybridAdvert;
import com.github.tallanex.warden.hybrid.tunnel.HybridTunnel;
import com.github.tallanex.warden.util.Log;

import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.time.Instant;

/**
 * Coordinates one {@code caBLE v2} transport instance: emit the QR, scan for the
 * phone's advertisement, open the tunnel, deliver the assertion to the listener.
 */
public final class HybridCoordinator implements HybridAssertion {
    private static final System.Logger LOG = Log.get(HybridCoordinator.class);

    // Number of known tunnel-server domains declared in the QR code.
    private static final int KNOWN_ASSIGNED_DOMAINS = 2;

    private final PasskeyRequest request;
    private final byte[] clientDataJson;
    private final HybridAssertionListener listener;
    private final HybridBleScanner scanner;
    /**
     * Volatile so that close() on the caller's thread sees the thread stored by start(). If
     * close() runs before start(), this is null and only the cancelled flag is set.
     */
    private volatile Thread worker;
    /**
     * Published here so that close() can shut the tunnel from another thread while the worker is
     * blocked inside it.
     */
    private volatile HybridTunnel tunnel;
    /**
     * Set only by close(). It makes ensureActive throw and keeps fail() from reporting errors.
     */
    private volatile boolean cancelled;

    public HybridCoordinator(PasskeyRequest request,
                             byte[] clientDataJson,
                             HybridAssertionListener listener,
                             HybridBleScanner scanner) {
        this.request = request;
        this.clientDataJson = clientDataJson;
        this.listener = listener;
        this.scanner = scanner;
    }

    /** Spawns the worker thread that drives the BLE scan + tunnel + assertion flow. */
    public void start() {
        Thread thread = new Thread(this::run, "warden-hybrid");
        // A daemon thread, so a pending BLE wait or tunnel call does not keep the JVM alive.
        thread.setDaemon(true);
        // Stored before the thread starts, so close() can interrupt it at any point after start()
        // returns.
        worker = thread;
        thread.start();
    }

    private void run() {
        LOG.log(System.Logger.Level.INFO, "hybrid (caBLE v2) transport starting");
        try {
            var identity = HybridCrypto.generateIdentityKey();
            var qrSecret = new byte[HybridCrypto.QR_SECRET_SIZE];
            // The same secret goes into the QR, the eid key and both tunnel derivations, so it
            // must stay unchanged for the whole run.
            new SecureRandom().nextBytes(qrSecret);
            var qr = Fido2Qr.buildGetAssertionQr(
                    HybridCrypto.compress((ECPublicKey) identity.getPublic()),
                    qrSecret,
                    KNOWN_ASSIGNED_DOMAINS,
                    Instant.now().getEpochSecond(),
                    false
            );
            LOG.log(System.Logger.Level.DEBUG, () -> "QR built (" + qr.length() + " digits, " + KNOWN_ASSIGNED_DOMAINS
                    + " known domains); emitting to listener");
            listener.onQrCode(qr);

            var eidKey = HybridAdvert.eidKey(qrSecret);
            LOG.log(System.Logger.Level.DEBUG, "scanning for the phone's BLE advertisement");
            // The predicate accepts only payloads that decrypt under our eid key, so
            // advertisements from other phones or sessions are skipped.
            var advertisement = scanner.awaitAdvertisement(
                    candidate -> authenticates(eidKey, candidate),
                    request.timeout()
            );
            // The scanner may return normally even though close() ran during the wait, so
            // cancellation is checked again here.
            ensureActive();

            // Decrypted a second time because the predicate returns only a boolean.
            var decrypted = HybridAdvert.decrypt(eidKey, advertisement);
            LOG.log(System.Logger.Level.DEBUG, () -> "advertisement matched and decrypted (tunnelDomain="
                    + decrypted.tunnelDomain() + ")");
            listener.onDeviceDetected();

            // Derive the tunnel id + PSK from the QR-side secret and the advertised plaintext
            // EID.
            var tunnelId = HybridCrypto.derive(qrSecret, null, HybridCrypto.DerivedValueType.TUNNEL_ID,
                    HybridCrypto.TUNNEL_ID_SIZE);
            // The tunnel id needs only the QR secret, but the PSK also binds the plaintext EID
            // from the phone's advertisement.
            var psk = HybridCrypto.derive(qrSecret, decrypted.plaintextEid(),
                    HybridCrypto.DerivedValueType.PSK, HybridCrypto.PSK_SIZE);
            LOG.log(System.Logger.Level.DEBUG, "tunnel keys derived");
            LOG.log(System.Logger.Level.TRACE, () -> "derivation output lengths: tunnelId="
                    + tunnelId.length + " psk=" + psk.length);

            var url = URI.create(HybridAdvert.connectUrl(
                    decrypted.tunnelDomain(),
                    decrypted.routingId(),
                    tunnelId
            ));
            LOG.log(System.Logger.Level.DEBUG, () -> "tunnel connecting: domain="
                    + decrypted.tunnelDomain() + " url=" + url);
            listener.onConnecting();
            var connected = HybridTunnel.open(url, psk, identity, request.timeout());
            // Stored before the cancellation check so that the finally block closes the tunnel
            // even if close() arrived while it was opening.
            tunnel = connected;
            ensureActive();

            LOG.log(System.Logger.Level.DEBUG, "tunnel connected; sending CTAP get-assertion");
            var assertion = connected.getAssertion(request, clientDataJson, request.timeout());
            listener.onAssertion(assertion);
            LOG.log(System.Logger.Level.DEBUG, "assertion received and delivered to listener");
            LOG.log(System.Logger.Level.INFO, "hybrid (caBLE v2) transport completed successfully");
        } catch (InterruptedException exception) {
            // Cancellation sends no listener callback; the interrupt status is set again for the
            // thread's owner.
            LOG.log(System.Logger.Level.DEBUG, "hybrid transport cancelled by the caller");
            Thread.currentThread().interrupt();
        } catch (PasskeyException exception) {
            LOG.log(System.Logger.Level.ERROR, "hybrid transport failed", exception);
            fail(exception);
        } catch (RuntimeException | IOException exception) {
            LOG.log(System.Logger.Level.ERROR, "hybrid transport failed", exception);
            // Wrapped so that the listener only ever receives a PasskeyException.
            fail(new PasskeyFailedException("the hybrid transport failed: " + exception, exception));
        } finally {
            // Runs on every outcome, success included, so the tunnel is never left open.
            closeTunnel();
        }
    }

    /** True if {@code candidate} decrypts + authenticates against our QR's eid-key. */
    private static boolean authenticates(byte[] eidKey, byte[] candidate) {
        try {
            HybridAdvert.decrypt(eidKey, candidate);
            LOG.log(System.Logger.Level.TRACE, () -> "advertisement candidate authenticated ("
                    + candidate.length + " bytes)");
            return true;
        } catch (RuntimeException ignored) {
            LOG.log(System.Logger.Level.TRACE, () -> "advertisement candidate rejected ("
                    + candidate.length + " bytes)");
            return false;
        }
    }

    private void ensureActive() throws InterruptedException {
        // Thread.interrupted() clears the flag, which is why the catch in run sets it again.
        if (cancelled || Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    private void fail(PasskeyException exception) {
        // Errors caused by close() itself, such as the tunnel being shut under getAssertion, are
        // not reported as failures.
        if (!cancelled) {
            listener.onFailure(exception);
        }
    }

    @Override
    public void close() {
        LOG.log(System.Logger.Level.DEBUG, "cancel requested; interrupting worker and closing tunnel");
        // The flag is set before the interrupt, so the worker sees it when it wakes.
        cancelled = true;
        var thread = worker;
        if (thread != null) {
            thread.interrupt();
        }
        closeTunnel();
    }

    private void closeTunnel() {
        var open = tunnel;
        if (open != null) {
            // Cleared before closing, so a later call, whether from close() or the finally block,
            // finds null and does nothing.
            tunnel = null;
            open.close();
        }
    }
}
