package com.github.tallanex.warden;

import com.github.tallanex.warden.exception.PasskeyException;
import com.github.tallanex.warden.stubs.PhoneStandIn;
import com.github.tallanex.warden.webauthn.ClientData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Signature;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the stand-ins of stubs/ for the tests: the phone (in this JVM, before any HTTP client
 * reads the trust store it writes), a private system bus at the address the build gives the test
 * JVM, and the fake BlueZ on it.
 */
public final class StandIns {
    public static final Path DIR = Path.of("target", "stubs");
    /** A hybrid request that requires user verification. */
    public static final PasskeyRequest HYBRID_REQUEST = new PasskeyRequest("example.com", "https://example.com",
            new byte[] {4, 5, 6}, new byte[0][], UserVerification.REQUIRED, Duration.ofSeconds(15), null);
    private static PhoneStandIn phone;
    private static Process bus;
    private static Process bluez;

    private StandIns() {
    }

    public static synchronized PhoneStandIn phone() throws Exception {
        if (phone == null) {
            phone = PhoneStandIn.start(DIR);
        }
        return phone;
    }

    /** Starts the bus once, and the fake BlueZ anew with the adapter setting given. */
    public static synchronized void bluez(String adapter) throws Exception {
        if (bus == null) {
            var socket = DIR.resolve("system_bus_socket");
            Files.deleteIfExists(socket);
            bus = new ProcessBuilder("dbus-daemon", "--session", "--nofork",
                    "--address=unix:path=" + socket.toAbsolutePath()).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> List.of(bluez, bus).forEach(Process::destroy)));
            for (var i = 0; i < 50 && !Files.exists(socket); i++) {
                Thread.sleep(100);
            }
        }
        if (bluez != null) {
            bluez.destroy();
            bluez.waitFor(5, TimeUnit.SECONDS);
        }
        var builder = new ProcessBuilder("/usr/bin/python3", "stubs/linux/fake_bluez.py").redirectErrorStream(true);
        builder.environment().put("WARDEN_BLUEZ_ADAPTER", adapter);
        builder.environment().put("WARDEN_ADVERT_FILE", DIR.resolve(PhoneStandIn.ADVERT_FILE).toString());
        bluez = builder.start();
        var ready = new BufferedReader(new InputStreamReader(bluez.getInputStream())).readLine();
        if (!"fake BlueZ ready".equals(ready)) {
            throw new IOException("the fake BlueZ did not start: " + ready);
        }
    }

    /** Whether the fake BlueZ adapter is discovering, as a D-Bus client sees it. */
    public static boolean discovering() throws Exception {
        var process = new ProcessBuilder("dbus-send", "--system", "--print-reply", "--dest=org.bluez", "/",
                "org.freedesktop.DBus.ObjectManager.GetManagedObjects").redirectErrorStream(true).start();
        var reply = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return reply.replaceAll("\\s+", " ").contains("\"Discovering\" variant boolean true");
    }
    /** Records the listener's calls in order; the QR goes to the phone when {@code phone} is set. */
    public record Events(LinkedBlockingQueue<Object> queue, PhoneStandIn phone) implements HybridAssertionListener {
        public Events(PhoneStandIn phone) {
            this(new LinkedBlockingQueue<>(), phone);
        }

        @Override
        public void onQrCode(String qrCode) {
            queue.add("qr");
            try {
                if (phone != null) {
                    phone.scan(qrCode);
                }
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }

        @Override
        public void onDeviceDetected() {
            queue.add("detected");
        }

        @Override
        public void onConnecting() {
            queue.add("connecting");
        }

        @Override
        public void onAssertion(PasskeyAssertion assertion) {
            queue.add(assertion);
        }

        @Override
        public void onFailure(PasskeyException exception) {
            queue.add(exception);
        }

        public Object next() throws InterruptedException {
            return queue.poll(30, TimeUnit.SECONDS);
        }
    }

    /** Checks the events of a hybrid assertion that the phone answered. */
    public static void assertPhoneAnswered(Events events, PhoneStandIn phone) throws Exception {
        assertEquals(List.of("qr", "detected", "connecting"), List.of(events.next(), events.next(), events.next()));
        var assertion = assertInstanceOf(PasskeyAssertion.class, events.next());
        assertArrayEquals(phone.credentialId(), assertion.credentialId());
        assertArrayEquals(ClientData.sha256("example.com".getBytes(StandardCharsets.UTF_8)),
                Arrays.copyOf(assertion.authenticatorData(), 32));
        // UP and UV: user verification was required.
        assertEquals(0x05, assertion.authenticatorData()[32]);
        var verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(phone.publicKey());
        verifier.update(assertion.authenticatorData());
        verifier.update(ClientData.sha256(assertion.clientDataJson()));
        assertTrue(verifier.verify(assertion.signature()));
    }
}
