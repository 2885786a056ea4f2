/*
 * Acts as phone, authenticator and tunnel server in one process. main echoes standard input, and
 * scan turns each FIDO:/ line into a Session held in the volatile session field and writes the
 * advert file. The WebSocket server accepts a handshake only on the latest session's path, so each
 * new scan replaces the tunnel that later connections can reach. A connection first holds that
 * Session, then holds a HybridTunnelCrypter once respond has answered its first binary message;
 * each later message is decrypted, answered by getAssertion and encrypted back.
 */
package com.github.tallanex.warden.stubs;

import com.github.tallanex.warden.hybrid.crypto.HybridCrypto;
import com.github.tallanex.warden.hybrid.crypto.HybridNoise;
import com.github.tallanex.warden.hybrid.crypto.HybridTunnelCrypter;
import com.github.tallanex.warden.hybrid.qr.Fido2QrPayload;
import com.github.tallanex.warden.hybrid.qr.HybridAdvert;
import com.github.tallanex.warden.util.CborReader;
import com.github.tallanex.warden.util.CborSink;
import com.github.tallanex.warden.util.CborSizer;
import com.github.tallanex.warden.util.CborWriter;
import com.github.tallanex.warden.webauthn.ClientData;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the phone that scans the hybrid QR code and holds the passkey, and for the caBLE
 * tunnel server between it and the client.
 *
 * <p>It passes the lines of standard input through to standard output, so that
 * {@code example linux hybrid | phone} models the phone's camera on the screen. On a
 * {@code FIDO:/} line it does what a phone does: it decodes the QR, writes its encrypted BLE
 * advert (hex) to the advert file that the Bluetooth stand-ins read, and serves the tunnel
 * {@code wss://cable.ua5v.com/cable/connect/<ROUTING>/<TUNNEL>} on 127.0.0.1:443 with a
 * certificate it makes at start. There it answers the Noise KNpsk0 handshake as the responder and
 * the CTAP2 getAssertion with its own P-256 passkey.
 *
 * <p>Usage: {@code PhoneStandIn [DIR]}; DIR (default target/stubs) receives
 * {@code phone-truststore.p12} (password {@code changeit}) and the {@code advert} file.
 */
public final class PhoneStandIn implements AutoCloseable {
    public static final String TRUST_STORE = "phone-truststore.p12";
    public static final String ADVERT_FILE = "advert";

    private static final String HOST = "cable.ua5v.com";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String PROTOCOL_NAME = "Noise_KNpsk0_P256_AESGCM_SHA256";
    private static final int NO_CREDENTIALS = 0x2E;
    private static final HexFormat UPPER_HEX = HexFormat.of().withUpperCase();

    private final Path advertFile;
    /**
     * The passkey and the credential id are made fresh on each run and kept only in memory, unlike
     * the passkeys a phone stores and keeps.
     */
    private final KeyPair passkey = HybridCrypto.generateIdentityKey();
    private final byte[] credentialId = new byte[16];
    private final byte[] userHandle = "phone-user".getBytes(StandardCharsets.UTF_8);
    private final SecureRandom random = new SecureRandom();
    private final Server server;
    private volatile Session session;
    private int counter;

    /** What one scanned QR code set up. */
    private record Session(String path, byte[] initiatorStatic, byte[] psk) {
    }

    /** The responder's handshake message and the tunnel crypter it leads to. */
    private record Handshake(byte[] reply, HybridTunnelCrypter crypter) {
    }

    private PhoneStandIn(Path dir) throws Exception {
        Files.createDirectories(dir);
        this.advertFile = dir.resolve(ADVERT_FILE);
        random.nextBytes(credentialId);
        var sslContext = makeCertificate(dir);
        server = new Server(sslContext);
        server.start();
        server.started.acquire();
        if (server.failure != null) {
            throw server.failure;
        }
    }

    public static PhoneStandIn start(Path dir) throws Exception {
        return new PhoneStandIn(dir);
    }

    public ECPublicKey publicKey() {
        return (ECPublicKey) passkey.getPublic();
    }

    public byte[] credentialId() {
        return credentialId.clone();
    }

    public static void main(String[] args) throws Exception {
        try (var phone = start(Path.of(args.length > 0 ? args[0] : "target/stubs"))) {
            System.err.println("phone public key: "
                    + Base64.getEncoder().encodeToString(phone.publicKey().getEncoded()));
            System.err.println("phone credential id: "
                    + Base64.getUrlEncoder().withoutPadding().encodeToString(phone.credentialId));
            System.err.println("phone user handle: "
                    + Base64.getUrlEncoder().withoutPadding().encodeToString(phone.userHandle));
            var input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = input.readLine()) != null; ) {
                System.out.println(line);
                System.out.flush();
                if (line.startsWith("FIDO:/")) {
                    phone.scan(line);
                }
            }
        }
    }

    /**
     * Makes a key and certificate for the tunnel host with the JDK's keytool, and a trust store
     * that holds the certificate for the client.
     */
    private static SSLContext makeCertificate(Path dir) throws Exception {
        var keyStore = dir.resolve("phone-tls.p12");
        var certificate = dir.resolve("phone-tls.crt");
        var trustStore = dir.resolve(TRUST_STORE);
        for (var file : List.of(keyStore, certificate, trustStore)) {
            Files.deleteIfExists(file);
        }
        var keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        var password = new String(PASSWORD);
        keytool(keytool, "-genkeypair", "-alias", HOST, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST, "-validity", "2",
                "-keystore", keyStore.toString(), "-storepass", password);
        keytool(keytool, "-exportcert", "-alias", HOST, "-keystore", keyStore.toString(),
                "-storepass", password, "-file", certificate.toString());
        keytool(keytool, "-importcert", "-noprompt", "-alias", HOST, "-file", certificate.toString(),
                "-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", password);
        var store = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(keyStore.toFile())) {
            store.load(in, PASSWORD);
        }
        var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD);
        var context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... command) throws Exception {
        var process = new ProcessBuilder(command).redirectErrorStream(true).start();
        var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    /** Does what a phone does with a scanned {@code FIDO:/} QR code. */
    public void scan(String qr) throws IOException {
        var payload = Fido2QrPayload.decode(decodeDigits(qr));
        var secret = payload.secret();
        var eidKey = HybridAdvert.eidKey(secret);
        var routingId = new byte[3];
        var nonce = new byte[10];
        random.nextBytes(routingId);
        random.nextBytes(nonce);
        var advert = HybridAdvert.encrypt(eidKey, 0, routingId, nonce);
        var plaintextEid = HybridAdvert.decrypt(eidKey, advert).plaintextEid();
        var tunnelId = HybridCrypto.derive(secret, null, HybridCrypto.DerivedValueType.TUNNEL_ID, 16);
        session = new Session(
                "/cable/connect/" + UPPER_HEX.formatHex(routingId) + "/" + UPPER_HEX.formatHex(tunnelId),
                decompress(payload.publicKey()),
                HybridCrypto.derive(secret, plaintextEid, HybridCrypto.DerivedValueType.PSK, 32));
        Files.writeString(advertFile, HexFormat.of().formatHex(advert) + "\n");
    }

    /** The inverse of {@code Fido2Qr.encodeDigits}: 17-digit chunks of 7 little-endian bytes. */
    static byte[] decodeDigits(String qr) {
        int[] partialDigits = {0, 3, 5, 8, 10, 13, 15};
        var digits = qr.substring("FIDO:/".length());
        var out = new ByteArrayOutputStream();
        for (var offset = 0; offset < digits.length(); ) {
            var length = Math.min(17, digits.length() - offset);
            var bytes = length == 17 ? 7 : Arrays.binarySearch(partialDigits, length);
            if (bytes < 0) {
                throw new IllegalArgumentException("bad QR digit chunk of " + length);
            }
            var chunk = Long.parseUnsignedLong(digits.substring(offset, offset + length));
            for (var i = 0; i < bytes; i++) {
                out.write((int) (chunk >>> (8 * i)));
            }
            offset += length;
        }
        return out.toByteArray();
    }

    /** Decompresses a SEC1 P-256 point: y = sqrt(x^3 + ax + b) mod p, of the right parity. */
    private byte[] decompress(byte[] compressed) {
        var params = publicKey().getParams();
        var p = ((ECFieldFp) params.getCurve().getField()).getP();
        var x = new BigInteger(1, Arrays.copyOfRange(compressed, 1, 33));
        var rhs = x.pow(3).add(params.getCurve().getA().multiply(x)).add(params.getCurve().getB()).mod(p);
        var y = rhs.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
        if (y.testBit(0) != (compressed[0] == 0x03)) {
            y = p.subtract(y);
        }
        var out = new byte[65];
        out[0] = 0x04;
        System.arraycopy(fixed(x), 0, out, 1, 32);
        System.arraycopy(fixed(y), 0, out, 33, 32);
        return out;
    }

    private static byte[] fixed(BigInteger value) {
        var bytes = value.toByteArray();
        var out = new byte[32];
        var length = Math.min(32, bytes.length);
        System.arraycopy(bytes, bytes.length - length, out, 32 - length, length);
        return out;
    }

    /** Answers the initiator's Noise KNpsk0 message. */
    private static Handshake respond(Session session, byte[] message) {
        var noise = new HybridNoise();
        noise.initialize(PROTOCOL_NAME);
        noise.mixHash(new byte[] {0x01});
        noise.mixHash(session.initiatorStatic());
        noise.mixKeyAndHash(session.psk());
        var initiatorEphemeral = Arrays.copyOfRange(message, 0, 65);
        noise.mixHash(initiatorEphemeral);
        noise.mixKey(initiatorEphemeral);
        noise.decryptAndHash(Arrays.copyOfRange(message, 65, message.length));

        var ephemeral = HybridCrypto.generateIdentityKey();
        var ephemeralPublic = HybridCrypto.uncompressed((ECPublicKey) ephemeral.getPublic());
        noise.mixHash(ephemeralPublic);
        noise.mixKey(ephemeralPublic);
        noise.mixKey(HybridCrypto.ecdh(ephemeral.getPrivate(), HybridCrypto.decodePublicKey(initiatorEphemeral)));
        noise.mixKey(HybridCrypto.ecdh(ephemeral.getPrivate(), HybridCrypto.decodePublicKey(session.initiatorStatic())));
        var tag = noise.encryptAndHash(new byte[0]);
        var reply = Arrays.copyOf(ephemeralPublic, ephemeralPublic.length + tag.length);
        System.arraycopy(tag, 0, reply, ephemeralPublic.length, tag.length);
        var keys = noise.trafficKeys();
        return new Handshake(reply, new HybridTunnelCrypter(keys[1], keys[0]));
    }

    /** Answers a tunnel message holding a CTAP2 getAssertion: type 1, command 2, then its map. */
    private synchronized byte[] getAssertion(byte[] message) throws Exception {
        var cbor = new CborReader(message, 2);
        String rpId = null;
        byte[] clientDataHash = null;
        List<byte[]> allowList = null;
        var userVerification = false;
        for (var entries = cbor.readMapHeader(); entries > 0; entries--) {
            switch ((int) cbor.readUnsigned()) {
                case 1 -> rpId = cbor.readTextString();
                case 2 -> clientDataHash = cbor.readByteString();
                case 3 -> {
                    allowList = new ArrayList<>();
                    for (var count = cbor.readArrayHeader(); count > 0; count--) {
                        for (var fields = cbor.readMapHeader(); fields > 0; fields--) {
                            if (cbor.readTextString().equals("id")) {
                                allowList.add(cbor.readByteString());
                            } else {
                                cbor.skipValue();
                            }
                        }
                    }
                }
                case 5 -> {
                    for (var options = cbor.readMapHeader(); options > 0; options--) {
                        var name = cbor.readTextString();
                        var value = cbor.readBoolean();
                        userVerification |= name.equals("uv") && value;
                    }
                }
                default -> cbor.skipValue();
            }
        }
        if (allowList != null && allowList.stream().noneMatch(id -> Arrays.equals(id, credentialId))) {
            return new byte[] {0x01, NO_CREDENTIALS};
        }
        // Unlike a real passkey, this credential is not bound to an RP ID: any rpId is signed for.
        // When the request has no allow list, this credential is always the answer; an empty list
        // matches nothing and gets NO_CREDENTIALS.
        var authenticatorData = Arrays.copyOf(ClientData.sha256(rpId.getBytes(StandardCharsets.UTF_8)), 37);
        // Here the UP flag is always set and UV is set whenever the uv option is true, without any
        // user check, while a real authenticator asks the user first.
        authenticatorData[32] = (byte) (userVerification ? 0x05 : 0x01);
        ByteBuffer.wrap(authenticatorData, 33, 4).putInt(++counter);
        var signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(passkey.getPrivate());
        signer.update(authenticatorData);
        signer.update(clientDataHash);
        var signature = signer.sign();
        Consumer<CborSink> response = sink -> sink.writeMapHeader(4)
                .writeUnsigned(1).writeMapHeader(2).writeText("id").writeBytes(credentialId)
                .writeText("type").writeText("public-key")
                .writeUnsigned(2).writeBytes(authenticatorData)
                .writeUnsigned(3).writeBytes(signature)
                .writeUnsigned(4).writeMapHeader(1).writeText("id").writeBytes(userHandle);
        var sizer = new CborSizer();
        response.accept(sizer);
        var writer = new CborWriter(sizer.size());
        response.accept(writer);
        var out = new byte[2 + writer.size()];
        out[0] = 0x01;
        writer.toByteArray(out, 2);
        return out;
    }

    @Override
    public void close() throws Exception {
        server.stop(1000);
        Files.deleteIfExists(advertFile);
    }

    /** The tunnel server: one connection at a time, first the handshake, then the request. */
    private final class Server extends WebSocketServer {
        final Semaphore started = new Semaphore(0);
        volatile Exception failure;

        Server(SSLContext sslContext) {
            // Unlike the caBLE tunnel service, which relays messages between the phone and the
            // client, this server ends the tunnel itself and answers as the phone, on local port
            // 443 with the certificate made at start.
            super(new InetSocketAddress("127.0.0.1", 443),
                    List.<Draft>of(new Draft_6455(List.of(), List.of(new Protocol("fido.cable")))));
            setReuseAddr(true);
            setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket connection, Draft draft,
                                                                           ClientHandshake request)
                throws InvalidDataException {
            var current = session;
            if (current == null || !current.path().equals(request.getResourceDescriptor())) {
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "unknown tunnel");
            }
            return super.onWebsocketHandshakeReceivedAsServer(connection, draft, request);
        }

        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
            connection.setAttachment(session);
        }

        @Override
        public void onMessage(WebSocket connection, ByteBuffer message) {
            var bytes = new byte[message.remaining()];
            message.get(bytes);
            try {
                if (connection.getAttachment() instanceof Session current) {
                    var handshake = respond(current, bytes);
                    connection.setAttachment(handshake.crypter());
                    connection.send(handshake.reply());
                } else if (connection.getAttachment() instanceof HybridTunnelCrypter crypter) {
                    connection.send(crypter.encrypt(getAssertion(crypter.decrypt(bytes))));
                }
            } catch (Exception exception) {
                System.err.println("phone: " + exception);
                connection.close();
            }
        }

        @Override
        public void onMessage(WebSocket connection, String message) {
            connection.close(CloseFrame.REFUSE, "binary only");
        }

        @Override
        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket connection, Exception exception) {
            System.err.println("phone: " + exception);
            if (connection == null) {
                // The server itself failed, as when it cannot bind its port.
                failure = exception;
                started.release();
            }
        }

        @Override
        public void onStart() {
            started.release();
        }
    }
}
