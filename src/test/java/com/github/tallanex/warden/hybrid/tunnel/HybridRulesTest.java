package com.github.tallanex.warden.hybrid.tunnel;

import com.github.tallanex.warden.PasskeyRequest;
import com.github.tallanex.warden.StandIns;
import com.github.tallanex.warden.UserVerification;
import com.github.tallanex.warden.exception.PasskeyFailedException;
import com.github.tallanex.warden.exception.PasskeyNoCredentialException;
import com.github.tallanex.warden.hybrid.crypto.HybridCrypto;
import com.github.tallanex.warden.hybrid.crypto.HybridTunnelCrypter;
import com.github.tallanex.warden.hybrid.qr.Fido2Qr;
import com.github.tallanex.warden.hybrid.qr.HybridAdvert;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The rules the hybrid job rests on: the QR digits, the advert, the tunnel records and messages,
 * and the tunnel's connect retries.
 */
class HybridRulesTest {
    /**
     * A bare request with no allowed ids and no PRF input is enough for parsing replies.
     */
    private static final PasskeyRequest REQUEST = new PasskeyRequest("example.com", "https://example.com",
            new byte[] {1}, new byte[0][], UserVerification.PREFERRED, Duration.ofSeconds(5), null);

    @BeforeAll
    static void trustStore() throws Exception {
        // The phone writes the trust store that the first HTTP client of this JVM reads.
        StandIns.phone();
    }

    @Test
    void qrDigitsChunkSevenLittleEndianBytes() {
        // Each full 7-byte chunk, read little-endian, becomes 17 zero-padded digits, and a shorter
        // tail gets a shorter fixed width. The 8-byte input gives 1 as 00000000000000001, then 255
        // as 255. The input {1, 2} gives 1 + 2·256 = 513, written as 00513.
        assertEquals("FIDO:/", Fido2Qr.encodeDigits(new byte[0]));
        assertEquals("FIDO:/00000000000000001255", Fido2Qr.encodeDigits(new byte[] {1, 0, 0, 0, 0, 0, 0, (byte) 0xFF}));
        assertEquals("FIDO:/00513", Fido2Qr.encodeDigits(new byte[] {1, 2}));
        // Seven 0xFF bytes make 2^56 − 1, the largest chunk value, which still fits in 17 digits.
        assertEquals("FIDO:/72057594037927935", Fido2Qr.encodeDigits(new byte[] {-1, -1, -1, -1, -1, -1, -1}));
    }

    @Test
    void advertDecryptsOnlyWithItsKeyTagAndLength() {
        var key = HybridAdvert.eidKey(new byte[16]);
        var advert = HybridAdvert.encrypt(key, 266, new byte[] {7, 8, 9}, new byte[10]);
        var decrypted = HybridAdvert.decrypt(key, advert);
        assertEquals(266, decrypted.tunnelDomain());
        // 266 is 0x010A, and its low byte 10 shows up at index 14 of the plaintext, so the domain
        // is stored low byte first.
        assertEquals(10, decrypted.plaintextEid()[14]);
        assertArrayEquals(new byte[] {7, 8, 9}, decrypted.routingId());

        var otherKey = HybridAdvert.eidKey(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // A wrong key, a flipped bit at byte 19 and a 19-byte input are each rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> HybridAdvert.decrypt(otherKey, advert));
        var badTag = advert.clone();
        badTag[19] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> HybridAdvert.decrypt(key, badTag));
        assertThrows(IllegalArgumentException.class, () -> HybridAdvert.decrypt(key, new byte[19]));
    }

    @Test
    void tunnelDomainsAreAssignedReservedOrDerived() {
        // Domains 0 and 1 have fixed names, 2 through 255 are rejected, and 266 gives a name
        // derived from the number.
        assertEquals("cable.ua5v.com", HybridAdvert.decodeDomain(0));
        assertEquals("cable.auth.com", HybridAdvert.decodeDomain(1));
        assertThrows(IllegalArgumentException.class, () -> HybridAdvert.decodeDomain(2));
        assertThrows(IllegalArgumentException.class, () -> HybridAdvert.decodeDomain(255));
        assertEquals("cable.wufkweyy3uaxb.com", HybridAdvert.decodeDomain(266));
    }

    @Test
    void tunnelRecordsPadToThirtyTwoBytesAndRejectTampering() {
        var a = new byte[32];
        var b = new byte[32];
        b[0] = 1;
        // The reader gets the two keys in swapped order, which is what lets it decrypt the
        // writer's records.
        var writer = new HybridTunnelCrypter(a, b);
        var reader = new HybridTunnelCrypter(b, a);
        for (var length : new int[] {0, 31, 32}) {
            var record = writer.encrypt(new byte[length]);
            // Plaintext is padded to a multiple of 32 that leaves room for at least one padding
            // byte, and then a 16-byte tag is added: lengths 0 and 31 give 48, and 32 gives 80.
            assertEquals((length < 32 ? 32 : 64) + 16, record.length);
            assertArrayEquals(new byte[length], reader.decrypt(record));
        }
        var tampered = writer.encrypt(new byte[] {1, 2, 3});
        tampered[0] ^= 1;
        assertThrows(IllegalStateException.class, () -> reader.decrypt(tampered));
    }

    @Test
    void tunnelMessagesMustBeCtapResponsesWithZeroStatus() {
        var json = "{}".getBytes(StandardCharsets.UTF_8);
        // The first byte is the message type, so 0x02 is refused. Type 0x01 with no status byte
        // fails, and status 0x2E maps to no credential.
        assertThrows(PasskeyFailedException.class,
                () -> HybridTunnel.parseGetAssertion(new byte[] {0x02, 0x00}, REQUEST, json));
        assertThrows(PasskeyFailedException.class,
                () -> HybridTunnel.parseGetAssertion(new byte[] {0x01}, REQUEST, json));
        assertThrows(PasskeyNoCredentialException.class,
                () -> HybridTunnel.parseGetAssertion(new byte[] {0x01, 0x2E}, REQUEST, json));
    }

    @Test
    void openRetriesWhileThePeerIsNotReadyThenFailsOnAnotherStatus() throws Exception {
        var connections = new AtomicInteger();
        try (var server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            var thread = new Thread(() -> {
                try {
                    while (true) {
                        try (var socket = server.accept()) {
                            // The first connection gets 418, which open treats as the peer not
                            // being ready and retries; every later connection gets 500.
                            var status = connections.incrementAndGet() == 1 ? "418 I'm a teapot" : "500 Oops";
                            // Reads the handshake request before replying, and Connection: close
                            // ends each exchange.
                            socket.getInputStream().read(new byte[4096]);
                            socket.getOutputStream().write(("HTTP/1.1 " + status
                                    + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        }
                    }
                } catch (Exception closed) {
                    // The server socket closed at the end of the test.
                }
            });
            thread.start();
            var uri = URI.create("ws://127.0.0.1:" + server.getLocalPort() + "/cable/connect/000000/00");
            var failure = assertThrows(HybridWebSocket.HandshakeException.class, () -> HybridTunnel.open(
                    uri, new byte[32], HybridCrypto.generateIdentityKey(), Duration.ofSeconds(10)));
            // open gives up on the 500 without retrying, so the server sees exactly two
            // connections.
            assertEquals(500, failure.statusCode);
            assertEquals(2, connections.get());
        }
    }
}
