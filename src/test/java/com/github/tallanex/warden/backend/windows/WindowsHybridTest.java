package com.github.tallanex.warden.backend.windows;

import com.github.tallanex.warden.PasskeyRequest;
import com.github.tallanex.warden.StandIns;
import com.github.tallanex.warden.UserVerification;
import com.github.tallanex.warden.exception.PasskeyUnavailableException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * The hybrid job on Windows, through the combase.dll watcher stand-in and the phone stand-in.
 */
class WindowsHybridTest {
    private static final PasskeyRequest REQUEST = new PasskeyRequest("example.com", "https://example.com",
            new byte[] {4, 5, 6}, new byte[0][], UserVerification.REQUIRED, Duration.ofSeconds(15), null);

    @BeforeAll
    static void phone() throws Exception {
        StandIns.phone();
    }

    @Test
    void phoneAnswersTheHybridAssertion() throws Exception {
        var phone = StandIns.phone();
        var events = new StandIns.Events(phone);
        try (var ignored = new WindowsAuthenticator().getHybridAssertion(REQUEST, events)) {
            StandIns.assertPhoneAnswered(events, phone);
        } finally {
            Files.deleteIfExists(StandIns.DIR.resolve("advert"));
        }
    }

    @Test
    void abortedWatcherIsUnavailable() throws Exception {
        var setting = StandIns.DIR.resolve("adapter");
        Files.writeString(setting, "absent");
        try {
            var events = new StandIns.Events(null);
            try (var ignored = new WindowsAuthenticator().getHybridAssertion(REQUEST, events)) {
                assertEquals("qr", events.next());
                assertInstanceOf(PasskeyUnavailableException.class, events.next());
            }
        } finally {
            Files.delete(setting);
        }
    }
}
