/*
 * Checks the CTAPHID framing helpers of MacosSecurityKeys without a device. Fragment splits a
 * message into 64-byte packets, and reassemble rebuilds one message for a channel from packets
 * pulled one at a time. Feeding packets from a queue in a chosen order shows what reassemble skips
 * and when it throws. The tests also cover how parseLocationId reads a device handle.
 */
package com.github.tallanex.warden.backend.macos;

import com.github.tallanex.warden.exception.PasskeyFailedException;
import org.junit.jupiter.api.Test;

import java.util.ArrayDeque;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The CTAPHID framing rules of the security-key job; they need no host.
 */
class MacosSecurityKeysTest {
    private static final byte[] CHANNEL = {1, 2, 3, 4};
    private static final byte[] OTHER = {9, 9, 9, 9};
    private static final int CBOR = 0x90;

    /**
     * The bytes vary with position, so a misplaced or dropped fragment changes the result.
     */
    private static byte[] payload(int length) {
        var payload = new byte[length];
        for (var i = 0; i < length; i++) {
            payload[i] = (byte) (i * 7 + 1);
        }
        return payload;
    }

    private static byte[] reassemble(List<byte[]> packets) throws Exception {
        var queue = new ArrayDeque<>(packets);
        return MacosSecurityKeys.reassemble(CHANNEL, queue::removeFirst);
    }

    @Test
    void fragmentThenReassembleRoundTrips() throws Exception {
        for (var length : new int[] {0, 57, 300}) {
            var packets = MacosSecurityKeys.fragment(CHANNEL, CBOR, payload(length));
            // The first packet holds 57 payload bytes and each later one 59, so the count is 1 +
            // ceil((length − 57) / 59). For 300 that leaves 243, and (243 + 58) / 59 = 5, giving
            // six packets; lengths 0 and 57 fit in one.
            assertEquals(length <= 57 ? 1 : 1 + (length - 57 + 58) / 59, packets.size());
            packets.forEach(packet -> assertEquals(64, packet.length));
            assertArrayEquals(payload(length), reassemble(packets));
        }
    }

    @Test
    void reassembleSkipsOtherChannelsStrayContinuationsAndKeepalives() throws Exception {
        var message = MacosSecurityKeys.fragment(CHANNEL, CBOR, payload(100));
        var stray = MacosSecurityKeys.fragment(CHANNEL, CBOR, payload(100)).get(1);
        var keepalive = MacosSecurityKeys.fragment(CHANNEL, 0xBB, new byte[] {1}).getFirst();
        var elsewhere = MacosSecurityKeys.fragment(OTHER, CBOR, payload(3)).getFirst();
        // Another channel's packet, a continuation with no message begun, and a keepalive all come
        // before the real start packet, and another channel's packet sits between its two parts;
        // each must be skipped.
        assertArrayEquals(payload(100),
                reassemble(List.of(elsewhere, stray, keepalive, message.get(0), elsewhere, message.get(1))));

        // Command 0xBF carries an error code, and reassemble throws with that code in unpadded
        // hex.
        var error = MacosSecurityKeys.fragment(CHANNEL, 0xBF, new byte[] {0x06}).getFirst();
        var failure = assertThrows(PasskeyFailedException.class, () -> reassemble(List.of(error)));
        assertEquals("CTAPHID error 0x6", failure.getMessage());
    }

    @Test
    void locationIdsParseAsUnsignedHex() throws Exception {
        // 0x80000001 is above Integer.MAX_VALUE, so only an unsigned hex parse yields this
        // negative int.
        assertEquals(0x80000001, MacosSecurityKeys.parseLocationId("iokit:80000001"));
        assertThrows(PasskeyFailedException.class, () -> MacosSecurityKeys.parseLocationId("iokit:xyz"));
    }
}
