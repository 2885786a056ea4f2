package com.github.tallanex.warden.backend.windows;

import com.github.tallanex.warden.Authenticator;
import com.github.tallanex.warden.PasskeyAssertion;
import com.github.tallanex.warden.PasskeyRequest;
import com.github.tallanex.warden.UserVerification;
import com.github.tallanex.warden.exception.PasskeyConstraintException;
import com.github.tallanex.warden.exception.PasskeyFailedException;
import com.github.tallanex.warden.exception.PasskeyNotAllowedException;
import com.github.tallanex.warden.exception.PasskeyUnavailableException;
import com.github.tallanex.warden.webauthn.ClientData;
import org.junit.jupiter.api.Test;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the Windows backend on the webauthn.dll stand-in that the build puts in target/stubs.
 */
class WindowsAuthenticatorTest {
    private static final Path STUBS = Path.of("target", "stubs");

    /**
     * The prf argument comes before the varargs allow list; null means no PRF input, and passing
     * no ids gives an empty allow list.
     */
    private static PasskeyRequest request(UserVerification uv, byte[] prf, byte[]... allowed) {
        return new PasskeyRequest("example.com", "https://example.com", new byte[] {1, 2, 3}, allowed, uv,
                Duration.ofSeconds(5), prf);
    }

    /**
     * Turns a PEM file into DER by dropping the armour lines and all whitespace before base64
     * decoding.
     */
    private static byte[] pem(String file) throws Exception {
        return Base64.getDecoder().decode(Files.readString(STUBS.resolve(file))
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
    }

    private static PublicKey publicKey(String name) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(pem(name + ".pub.pem")));
    }

    /**
     * An assertion passes when its authenticator data starts with SHA-256 of the rp id and the
     * signature verifies over the authenticator data followed by SHA-256 of the client data JSON.
     */
    private static void assertSignedBy(String key, PasskeyAssertion assertion) throws Exception {
        assertArrayEquals(ClientData.sha256("example.com".getBytes(StandardCharsets.UTF_8)),
                Arrays.copyOf(assertion.authenticatorData(), 32));
        var verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey(key));
        verifier.update(assertion.authenticatorData());
        verifier.update(ClientData.sha256(assertion.clientDataJson()));
        assertTrue(verifier.verify(assertion.signature()));
    }

    @Test
    void listsThePromptThenBothAuthenticatorsAndAssertsWithEach() throws Exception {
        var windows = new WindowsAuthenticator();
        var authenticators = windows.listAuthenticators();
        assertEquals(List.of("windows-os-prompt", "winauth:" + base64url("authenticator-1"),
                "winauth:" + base64url("authenticator-2")), authenticators.stream().map(Authenticator::handle).toList());

        // With no target, the call goes through the combined prompt, which answers with
        // authenticator-1; no PRF input means no PRF output.
        var combined = windows.getAssertion(request(UserVerification.PREFERRED, null));
        assertSignedBy("authenticator-1", combined);
        assertEquals("user-1", new String(combined.userHandle(), StandardCharsets.UTF_8));
        assertNull(combined.prfOutput());

        // Index 2 of the list targets authenticator-2 directly.
        var targeted = windows.getAssertion(request(UserVerification.PREFERRED, null), authenticators.get(2));
        assertSignedBy("authenticator-2", targeted);
        // The allow list holds the credential id that the authenticator returned.
        windows.getAssertion(request(UserVerification.DISCOURAGED, null, targeted.credentialId()), authenticators.get(2));
        // The combined prompt answers with the authenticator that holds the allowed credential.
        assertSignedBy("authenticator-2", windows.getAssertion(request(UserVerification.PREFERRED, null,
                new byte[] {9, 9}, targeted.credentialId())));
    }

    @Test
    void refusalsMapToTheirExceptions() throws Exception {
        var windows = new WindowsAuthenticator();
        var securityKey = windows.listAuthenticators().get(2);
        assertThrows(PasskeyNotAllowedException.class,
                () -> windows.getAssertion(request(UserVerification.PREFERRED, null, new byte[] {9, 9})));
        // Requiring user verification of authenticator-2 is refused as a constraint failure.
        assertThrows(PasskeyConstraintException.class,
                () -> windows.getAssertion(request(UserVerification.REQUIRED, null), securityKey));
        // A handle with an unknown prefix is unavailable, while a winauth handle whose id the
        // backend cannot use maps to PasskeyFailedException instead.
        assertThrows(PasskeyUnavailableException.class,
                () -> windows.getAssertion(request(UserVerification.PREFERRED, null), new Authenticator("x", "other")));
        assertThrows(PasskeyFailedException.class,
                () -> windows.getAssertion(request(UserVerification.PREFERRED, null), new Authenticator("x", "winauth:*")));
    }

    @Test
    void prfInputGivesAStable32ByteOutput() throws Exception {
        var prf = "salt".getBytes(StandardCharsets.UTF_8);
        // Same salt and same authenticator, so the expected output can be recomputed below.
        var output = new WindowsAuthenticator().getAssertion(request(UserVerification.PREFERRED, prf)).prfOutput();
        // The stand-in's hmac-secret key is SHA-256 of authenticator-1's private scalar; the PRF
        // rule's salt is SHA-256("WebAuthn PRF" || 0x00 || input), hashed once.
        var key = (ECPrivateKey) KeyFactory.getInstance("EC")
                .generatePrivate(new PKCS8EncodedKeySpec(pem("authenticator-1.pem")));
        var hmac = Mac.getInstance("HmacSHA256");
        // %064x keeps the private scalar at 32 big-endian bytes, leading zeros included.
        // BigInteger.toByteArray would drop those zeros and could add a sign byte.
        hmac.init(new SecretKeySpec(ClientData.sha256(HexFormat.of().parseHex("%064x".formatted(key.getS()))),
                "HmacSHA256"));
        var salted = new ByteArrayOutputStream();
        salted.writeBytes("WebAuthn PRF\0".getBytes(StandardCharsets.UTF_8));
        salted.writeBytes(prf);
        // HMAC-SHA-256 always yields 32 bytes, the length the test name promises.
        assertArrayEquals(hmac.doFinal(ClientData.sha256(salted.toByteArray())), output);
    }

    @Test
    void guidsAndParameterizedIidsUseTheComStructOrder() {
        // COM stores the first three GUID groups little-endian and the last eight bytes as
        // written: A6AC336F becomes 6f33aca6, F3D3 becomes d3f3, and 4297 becomes 9742.
        assertEquals("6f33aca6d3f397428d6cc81ea6623f40",
                HexFormat.of().formatHex(WindowsBleScanner.guidBytes("A6AC336F-F3D3-4297-8D6C-C81EA6623F40")));
        // RFC 4122's name-based (SHA-1) UUID of "python.org" in the DNS namespace.
        var dns = HexFormat.of().parseHex("6ba7b8109dad11d180b400c04fd430c8");
        // uuidV5 takes the namespace bytes and the name; the expected result has 5 in the high
        // nibble of its seventh byte, the version.
        assertEquals("886313e13b8a53729b900c9aee199e5d",
                HexFormat.of().formatHex(WindowsBleScanner.uuidV5(dns, "python.org".getBytes(StandardCharsets.UTF_8))));
        // TypedEventHandler<BluetoothLEAdvertisementWatcher, BluetoothLEAdvertisementReceivedEventArgs>
        // is {90EB4ECA-D465-5EA0-A61C-033C8C5ECEF2}.
        var signature = "pinterface({9de1c534-6ae1-11e0-84e1-18a905bcc53f};"
                + "rc(Windows.Devices.Bluetooth.Advertisement.BluetoothLEAdvertisementWatcher;"
                + "{a6ac336f-f3d3-4297-8d6c-c81ea6623f40});"
                + "rc(Windows.Devices.Bluetooth.Advertisement.BluetoothLEAdvertisementReceivedEventArgs;"
                + "{27987ddf-e596-41be-8d43-9e6731d4a913}))";
        // The IID derived from the signature string comes back in the same COM byte order that
        // guidBytes uses.
        assertEquals("ca4eeb9065d4a05ea61c033c8c5ecef2",
                HexFormat.of().formatHex(WindowsBleScanner.parameterizedIidBytes(signature)));
    }

    private static String base64url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
