package com.github.tallanex.warden.backend.linux;

import com.github.tallanex.warden.HybridAssertionListener;
import com.github.tallanex.warden.PasskeyAssertion;
import com.github.tallanex.warden.PasskeyRequest;
import com.github.tallanex.warden.StandIns;
import com.github.tallanex.warden.UserVerification;
import com.github.tallanex.warden.exception.PasskeyException;
import com.github.tallanex.warden.exception.PasskeyUnavailableException;
import com.github.tallanex.warden.stubs.PhoneStandIn;
import com.github.tallanex.warden.webauthn.ClientData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The hybrid job on Linux, through BlueZ (the fake BlueZ on a private bus) and the phone and
 * tunnel server stand-in.
 */
class LinuxHybridTest {
    private static final PasskeyRequest REQUEST = new PasskeyRequest("example.com", "https://example.com",
            new byte[] {4, 5, 6}, new byte[0][], UserVerification.REQUIRED, Duration.ofSeconds(15), null);

    @BeforeAll
    static void standIns() throws Exception {
        StandIns.phone();
        StandIns.bluez("powered");
    }

    @AfterEach
    void clearAdvert() throws Exception {
        Files.deleteIfExists(StandIns.DIR.resolve(PhoneStandIn.ADVERT_FILE));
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

    @Test
    void phoneAnswersTheHybridAssertion() throws Exception {
        var phone = StandIns.phone();
        var events = new Events(phone);
        try (var ignored = new LinuxAuthenticator().getHybridAssertion(REQUEST, events)) {
            assertPhoneAnswered(events, phone);
        }
    }

    @Test
    void closeBeforeTheAdvertStopsDiscoveryWithoutFailure() throws Exception {
        var events = new Events(null);
        var hybrid = new LinuxAuthenticator().getHybridAssertion(REQUEST, events);
        assertEquals("qr", events.next());
        for (var i = 0; i < 50 && !StandIns.discovering(); i++) {
            Thread.sleep(100);
        }
        assertTrue(StandIns.discovering());
        hybrid.close();
        for (var i = 0; i < 50 && StandIns.discovering(); i++) {
            Thread.sleep(100);
        }
        assertFalse(StandIns.discovering());
        assertNull(events.queue().poll(1, TimeUnit.SECONDS));
    }

    @Test
    void unpoweredAdapterIsUnavailable() throws Exception {
        StandIns.bluez("off");
        try {
            var events = new Events(null);
            try (var ignored = new LinuxAuthenticator().getHybridAssertion(REQUEST, events)) {
                assertEquals("qr", events.next());
                assertInstanceOf(PasskeyUnavailableException.class, events.next());
            }
        } finally {
            StandIns.bluez("powered");
        }
    }
}
