package com.github.tallanex.warden.backend.windows;

import com.github.tallanex.warden.StandIns;
import com.github.tallanex.warden.exception.PasskeyUnavailableException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * The hybrid job on Windows, through the combase.dll watcher stand-in and the phone stand-in.
 */
class WindowsHybridTest {
    @BeforeAll
    static void phone() throws Exception {
        StandIns.phone();
    }

    @Test
    void phoneAnswersTheHybridAssertion() throws Exception {
        var phone = StandIns.phone();
        var events = new StandIns.Events(phone);
        try (var ignored = new WindowsAuthenticator().getHybridAssertion(StandIns.HYBRID_REQUEST, events)) {
            StandIns.assertPhoneAnswered(events, phone);
        } finally {
            // Removes the phone's advert even when the checks fail, so the next test does not see
            // it.
            Files.deleteIfExists(StandIns.DIR.resolve("advert"));
        }
    }

    @Test
    void abortedWatcherIsUnavailable() throws Exception {
        var setting = StandIns.DIR.resolve("adapter");
        Files.writeString(setting, "absent");
        try {
            var events = new StandIns.Events(null);
            try (var ignored = new WindowsAuthenticator().getHybridAssertion(StandIns.HYBRID_REQUEST, events)) {
                assertEquals("qr", events.next());
                assertInstanceOf(PasskeyUnavailableException.class, events.next());
            }
        } finally {
            Files.delete(setting);
        }
    }
}
