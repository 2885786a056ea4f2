package com.github.tallanex.warden.backend.linux;

import com.github.tallanex.warden.StandIns;
import com.github.tallanex.warden.exception.PasskeyUnavailableException;
import com.github.tallanex.warden.stubs.PhoneStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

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
    @BeforeAll
    static void standIns() throws Exception {
        // The phone goes first because it writes the trust store that the JVM's first HTTP client
        // reads.
        StandIns.phone();
        StandIns.bluez("powered");
    }

    @AfterEach
    void clearAdvert() throws Exception {
        // Removes any advert the phone wrote, so the next test starts without one.
        Files.deleteIfExists(StandIns.DIR.resolve(PhoneStandIn.ADVERT_FILE));
    }

    @Test
    void phoneAnswersTheHybridAssertion() throws Exception {
        var phone = StandIns.phone();
        var events = new StandIns.Events(phone);
        try (var ignored = new LinuxAuthenticator().getHybridAssertion(StandIns.HYBRID_REQUEST, events)) {
            StandIns.assertPhoneAnswered(events, phone);
        }
    }

    @Test
    void closeBeforeTheAdvertStopsDiscoveryWithoutFailure() throws Exception {
        // With no phone, no advert ever comes, and the job stays in discovery until it is closed.
        var events = new StandIns.Events(null);
        var hybrid = new LinuxAuthenticator().getHybridAssertion(StandIns.HYBRID_REQUEST, events);
        assertEquals("qr", events.next());
        // Polls up to 50 times at 100 ms, about five seconds, for discovery to start; the
        // assertion after the loop fails if it never did.
        for (var i = 0; i < 50 && !StandIns.discovering(); i++) {
            Thread.sleep(100);
        }
        assertTrue(StandIns.discovering());
        hybrid.close();
        for (var i = 0; i < 50 && StandIns.discovering(); i++) {
            Thread.sleep(100);
        }
        assertFalse(StandIns.discovering());
        // Closing must end the job quietly: no onFailure or other event may arrive within a
        // second.
        assertNull(events.queue().poll(1, TimeUnit.SECONDS));
    }

    @Test
    void unpoweredAdapterIsUnavailable() throws Exception {
        // Restarts the fake BlueZ with its adapter off; the finally restarts it powered for the
        // other tests.
        StandIns.bluez("off");
        try {
            var events = new StandIns.Events(null);
            try (var ignored = new LinuxAuthenticator().getHybridAssertion(StandIns.HYBRID_REQUEST, events)) {
                assertEquals("qr", events.next());
                assertInstanceOf(PasskeyUnavailableException.class, events.next());
            }
        } finally {
            StandIns.bluez("powered");
        }
    }
}
