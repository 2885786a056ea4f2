package com.github.tallanex.warden.hybrid;

import com.github.tallanex.warden.exception.PasskeyException;

import java.time.Duration;
import java.util.function.Predicate;

/**
 * Waits for the phone's caBLE v2 BLE advertisement.
 *
 * <p>Implementations pass candidate advertisement payloads to the
 * {@code acceptAdvertisement} predicate and return the first one it accepts. The coordinator
 * supplies the predicate; the scanner does not interpret payload contents itself.
 *
 * <p>Threading: invoked from the coordinator's worker thread. Blocking is acceptable.
 * {@code InterruptedException} propagates so that closing the hybrid assertion cancels the
 * BLE wait.
 */
@FunctionalInterface
public interface HybridBleScanner {
    /**
     * The predicate may run for many payloads. Return the exact bytes it accepted, because the
     * coordinator decrypts that same array again.
     */
    byte[] awaitAdvertisement(Predicate<byte[]> acceptAdvertisement, Duration timeout)
            throws PasskeyException, InterruptedException;
}
