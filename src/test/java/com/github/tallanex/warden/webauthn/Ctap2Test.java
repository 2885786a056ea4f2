/*
 * Checks the CTAP2 getAssertion codec. Ctap2GetAssertionRequest writes the command byte and then a
 * CBOR map, which the tests read back key by key. Ctap2GetAssertionResponse decodes an
 * authenticator reply and turns it into a PasskeyAssertion for a request. Ctap2.error maps status
 * codes to exceptions. CBOR test input is built by sizing a body first and then writing it into a
 * buffer of exactly that size.
 */
package com.github.tallanex.warden.webauthn;

import com.github.tallanex.warden.PasskeyRequest;
import com.github.tallanex.warden.UserVerification;
import com.github.tallanex.warden.exception.PasskeyCancelledException;
import com.github.tallanex.warden.exception.PasskeyConstraintException;
import com.github.tallanex.warden.exception.PasskeyFailedException;
import com.github.tallanex.warden.exception.PasskeyNoCredentialException;
import com.github.tallanex.warden.exception.PasskeyTimedOutException;
import com.github.tallanex.warden.util.CborReader;
import com.github.tallanex.warden.util.CborSizer;
import com.github.tallanex.warden.util.CborWriter;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Ctap2Test {
    private static final byte[] HASH = new byte[32];
    private static final byte[] ID_A = {1, 2, 3};
    private static final byte[] ID_B = {4, 5};

    /**
     * The rp id, origin, challenge and timeout stay fixed; only user verification and the allow
     * list vary.
     */
    private static PasskeyRequest request(UserVerification uv, byte[]... allowed) {
        return new PasskeyRequest("example.com", "https://example.com", new byte[] {9}, allowed, uv,
                Duration.ofSeconds(5), null);
    }

    @Test
    void getAssertionFrameCarriesRpHashAllowListAndOptions() {
        var command = new Ctap2GetAssertionRequest(request(UserVerification.REQUIRED, ID_A, ID_B), HASH);
        var frame = command.toByteArray();
        // byteSize must predict the frame length exactly.
        assertEquals(command.byteSize(), frame.length);
        assertEquals(Ctap2.GET_ASSERTION, frame[0]);
        // The CBOR map starts right after the single command byte.
        var cbor = new CborReader(frame, 1);
        // Four entries: rp id (1), client data hash (2), allow list (3) and options (5); key 4 is
        // never written.
        assertEquals(4, cbor.readMapHeader());
        assertEquals(1, cbor.readUnsigned());
        assertEquals("example.com", cbor.readTextString());
        assertEquals(2, cbor.readUnsigned());
        assertArrayEquals(HASH, cbor.readByteString());
        assertEquals(3, cbor.readUnsigned());
        assertEquals(2, cbor.readArrayHeader());
        // Each allowed id becomes a two-entry credential descriptor map, in the request's order.
        for (var id : new byte[][] {ID_A, ID_B}) {
            assertEquals(2, cbor.readMapHeader());
            assertEquals("id", cbor.readTextString());
            assertArrayEquals(id, cbor.readByteString());
            assertEquals("type", cbor.readTextString());
            assertEquals("public-key", cbor.readTextString());
        }
        assertEquals(5, cbor.readUnsigned());
        assertEquals(2, cbor.readMapHeader());
        assertEquals("up", cbor.readTextString());
        assertTrue(cbor.readBoolean());
        // Required verification adds uv true next to up true.
        assertEquals("uv", cbor.readTextString());
        assertTrue(cbor.readBoolean());
    }

    @Test
    void emptyAllowListIsOmittedAndOptionsFollowUserVerification() {
        var discouraged = new CborReader(new Ctap2GetAssertionRequest(request(UserVerification.DISCOURAGED), HASH)
                .toByteArray(), 1);
        // With no allowed ids, key 3 is left out and the map holds three entries.
        assertEquals(3, discouraged.readMapHeader());
        // Four skips pass over keys 1 and 2 and their values to reach the options key.
        for (var i = 0; i < 4; i++) {
            discouraged.skipValue();
        }
        assertEquals(5, discouraged.readUnsigned());
        assertEquals(2, discouraged.readMapHeader());
        assertEquals("up", discouraged.readTextString());
        assertTrue(discouraged.readBoolean());
        assertEquals("uv", discouraged.readTextString());
        // Discouraged writes uv false explicitly.
        assertFalse(discouraged.readBoolean());

        var preferred = new CborReader(new Ctap2GetAssertionRequest(request(UserVerification.PREFERRED), HASH)
                .toByteArray(), 1);
        assertEquals(3, preferred.readMapHeader());
        for (var i = 0; i < 4; i++) {
            preferred.skipValue();
        }
        assertEquals(5, preferred.readUnsigned());
        // Preferred leaves uv out, so the options hold up alone.
        assertEquals(1, preferred.readMapHeader());
        assertEquals("up", preferred.readTextString());
        assertTrue(preferred.readBoolean());
    }

    /**
     * The same body runs twice: first on a CborSizer to count the bytes, then on a CborWriter of
     * exactly that size.
     */
    private static byte[] cbor(Consumer<com.github.tallanex.warden.util.CborSink> body) {
        var sizer = new CborSizer();
        body.accept(sizer);
        var writer = new CborWriter(sizer.size());
        body.accept(writer);
        return writer.toByteArray();
    }

    @Test
    void responseSkipsUnknownKeysAndFallsBackToTheFirstAllowedId() throws Exception {
        // Key 7 carries a byte string long enough to need a length byte of its own.
        var response = cbor(sink -> sink.writeMapHeader(5)
                .writeUnsigned(7).writeBytes(new byte[32])
                .writeUnsigned(2).writeBytes(new byte[] {7})
                .writeUnsigned(3).writeBytes(new byte[] {8})
                .writeUnsigned(4).writeMapHeader(2).writeText("name").writeText("n").writeText("id").writeBytes(new byte[] {6})
                .writeUnsigned(9).writeArrayHeader(1).writeText("unknown"));
        // The reply has no key 1 credential, so the id falls back to the first allowed id. That is
        // ID_B, because it is listed before ID_A. Unknown keys 7 and 9 are skipped.
        var assertion = Ctap2GetAssertionResponse.decode(response)
                .toAssertion(request(UserVerification.PREFERRED, ID_B, ID_A), new byte[] {'{', '}'});
        assertArrayEquals(ID_B, assertion.credentialId());
        assertArrayEquals(new byte[] {7}, assertion.authenticatorData());
        assertArrayEquals(new byte[] {8}, assertion.signature());
        // The user handle comes from the id entry of the key 4 map; the name entry is ignored.
        assertArrayEquals(new byte[] {6}, assertion.userHandle());
        assertNull(assertion.prfOutput());
    }

    @Test
    void responseWithoutIdOrSignatureOrWellFormedMapFails() throws Exception {
        var noId = cbor(sink -> sink.writeMapHeader(2)
                .writeUnsigned(2).writeBytes(new byte[] {7})
                .writeUnsigned(3).writeBytes(new byte[] {8}));
        var decodedNoId = Ctap2GetAssertionResponse.decode(noId);
        // With no credential in the reply and no allowed id to fall back to, toAssertion fails.
        assertThrows(PasskeyFailedException.class,
                () -> decodedNoId.toAssertion(request(UserVerification.PREFERRED), new byte[0]));

        var noSignature = cbor(sink -> sink.writeMapHeader(2)
                .writeUnsigned(1).writeMapHeader(1).writeText("id").writeBytes(ID_A)
                .writeUnsigned(2).writeBytes(new byte[] {7}));
        var decodedNoSignature = Ctap2GetAssertionResponse.decode(noSignature);
        // A reply without a signature (key 3) is also refused, at toAssertion rather than at
        // decode.
        assertThrows(PasskeyFailedException.class,
                () -> decodedNoSignature.toAssertion(request(UserVerification.PREFERRED), new byte[0]));

        // A map that claims two entries but holds one.
        var truncated = cbor(sink -> sink.writeMapHeader(2).writeUnsigned(2).writeBytes(new byte[] {7}));
        // The missing second entry is caught while decoding.
        assertThrows(PasskeyFailedException.class, () -> Ctap2GetAssertionResponse.decode(truncated));
    }

    @Test
    void statusCodesMapToTheExceptionHierarchy() {
        assertInstanceOf(PasskeyCancelledException.class, Ctap2.error(0x27));
        assertInstanceOf(PasskeyCancelledException.class, Ctap2.error(0x2d));
        assertInstanceOf(PasskeyNoCredentialException.class, Ctap2.error(0x2e));
        assertInstanceOf(PasskeyTimedOutException.class, Ctap2.error(0x2f));
        assertInstanceOf(PasskeyTimedOutException.class, Ctap2.error(0x3a));
        for (var status : new int[] {0x31, 0x32, 0x34, 0x36, 0x3c, 0x3f}) {
            assertInstanceOf(PasskeyConstraintException.class, Ctap2.error(status));
        }
        // An unmapped status falls back to PasskeyFailedException, with the code in unpadded hex
        // in its message.
        var other = Ctap2.error(0x01);
        assertInstanceOf(PasskeyFailedException.class, other);
        assertEquals("the authenticator returned CTAP error 0x1", other.getMessage());
    }
}
