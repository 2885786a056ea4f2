/*
 * Finds FIDO2 security keys through IOKit HID and runs a CTAP2 getAssertion against one of them
 * using CTAPHID framing. Both public methods build an HID manager filtered to the FIDO usage page,
 * copy its device set, and release the set and the manager in nested finally blocks. assertAgainst
 * picks the device whose LocationID matches the handle and passes it to runCeremony. The ceremony
 * registers a shared native callback that pushes each inbound report into a per-thread queue,
 * which nextPacket fills by running the current thread's run loop. Outbound messages are split by
 * fragment, inbound ones are rebuilt by reassemble, and the channel id from CTAPHID_INIT carries
 * the CBOR request that follows.
 */
package com.github.tallanex.warden.backend.macos;

import com.github.tallanex.warden.Authenticator;
import com.github.tallanex.warden.PasskeyAssertion;
import com.github.tallanex.warden.PasskeyRequest;
import com.github.tallanex.warden.backend.macos.bindings.IoKit;
import com.github.tallanex.warden.exception.PasskeyException;
import com.github.tallanex.warden.exception.PasskeyFailedException;
import com.github.tallanex.warden.exception.PasskeyNoCredentialException;
import com.github.tallanex.warden.exception.PasskeyTimedOutException;
import com.github.tallanex.warden.util.Log;
import com.github.tallanex.warden.webauthn.ClientData;
import com.github.tallanex.warden.webauthn.Ctap2;
import com.github.tallanex.warden.webauthn.Ctap2GetAssertionRequest;
import com.github.tallanex.warden.webauthn.Ctap2GetAssertionResponse;

import java.lang.System.Logger.Level;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HexFormat;
import java.util.List;

/**
 * Drives FIDO2 USB security keys directly over raw HID via the IOKit framework (via the FFM
 * {@link IoKit} bindings), implementing the CTAP HID transport ({@code CTAPHID_INIT} channel allocation, framed
 * {@code CTAPHID_CBOR} request/response, {@code KEEPALIVE} handling, multi-packet message reassembly).
 *
 * <p>One HID device == one CTAP authenticator; USB interfaces across devices are never merged.
 */
public final class MacosSecurityKeys {
    private static final System.Logger LOG = Log.get(MacosSecurityKeys.class);

    /** The prefix of a security-key handle, followed by the hex locationId of the HID device. */
    public static final String HANDLE_PREFIX = "iokit:";

    /** The HID usage page CTAP authenticator devices use (FIDO Alliance). */
    private static final int FIDO_USAGE_PAGE = 0xF1D0;

    /** A CTAP HID report is 64 bytes. */
    private static final int HID_REPORT_SIZE = 64;

    /** The broadcast channel id used only to allocate a new channel. */
    private static final byte[] BROADCAST_CID = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};

    /**
     * Each command byte has bit 0x80 set; reassemble relies on that bit to tell an initialisation
     * packet from a continuation packet.
     */
    private static final int CTAPHID_INIT = 0x86;
    private static final int CTAPHID_CBOR = 0x90;
    private static final int CTAPHID_KEEPALIVE = 0xBB;
    private static final int CTAPHID_ERROR = 0xBF;

    /**
     * Buffers inbound HID reports delivered by the IOKit input-report callback (a global upcall stub),
     * one queue per ceremony thread: the callback runs on the run loop of the thread that scheduled it.
     */
    private static final ThreadLocal<Deque<byte[]>> pendingReports = new ThreadLocal<>();
    /**
     * Native function pointer for onInputReport, built lazily by inputReportStub in the global
     * arena so it is never freed; volatile for the unlocked first read there.
     */
    private static volatile MemorySegment inputReportStub;

    private MacosSecurityKeys() {
        throw new AssertionError("No instances");
    }

    /**
     * Enumerates the connected FIDO2 security keys. Reads the Product string (for a human name) and the
     * {@code LocationID} (used as the handle).
     *
     * @return the connected security keys; empty if IOKit HID is unavailable or none is connected
     */
    public static List<Authenticator> enumerate() {
        LOG.log(Level.DEBUG, "Enumerating FIDO2 security keys via IOKit HID (usage page 0xF1D0)");
        // The confined arena holds the pointer arrays and C strings for this call and is closed on
        // return, so no segment allocated from it may be kept past enumerate.
        try (var arena = Arena.ofConfined()) {
            var manager = IoKit.IOHIDManagerCreate(MemorySegment.NULL, IoKit.kIOHIDOptionsTypeNone());
            LOG.log(Level.TRACE, () -> "IOHIDManagerCreate -> 0x" + Long.toHexString(manager.address()));
            // A zero address is the native null; here it yields an empty list, whereas
            // assertAgainst throws in the same case.
            if (manager.address() == 0) {
                LOG.log(Level.DEBUG, "IOHIDManagerCreate returned null; no security keys enumerated");
                return List.of();
            }
            // The manager is closed and released even if matching or reading throws; the inner
            // finally releases the device set before that.
            try {
                openMatching(arena, manager);
                var devices = IoKit.IOHIDManagerCopyDevices(manager);
                if (devices.address() == 0) {
                    LOG.log(Level.DEBUG, "IOHIDManagerCopyDevices returned null; no security keys connected");
                    return List.of();
                }
                try {
                    var found = readDevices(arena, devices);
                    LOG.log(Level.DEBUG, () -> "Enumerated " + found.size() + " FIDO2 security key(s)");
                    return found;
                } finally {
                    // The set came from a Copy call, so this method owns it; the device refs read
                    // out of it are only valid until this release.
                    IoKit.CFRelease(devices);
                }
            } finally {
                IoKit.IOHIDManagerClose(manager, IoKit.kIOHIDOptionsTypeNone());
                IoKit.CFRelease(manager);
            }
        }
    }

    /**
     * Runs an assertion against one security key.
     *
     * @param handle         the security-key handle ({@code "iokit:<locationId>"}) to assert against
     * @param request        the normalised assertion request
     * @param clientDataJson the WebAuthn clientDataJSON bytes
     * @return the assertion the security key produced
     * @throws PasskeyException if this key cannot be used (gone, cancelled, timed out, not enrolled) or the device errors
     */
    public static PasskeyAssertion assertAgainst(String handle, PasskeyRequest request, byte[] clientDataJson)
            throws PasskeyException {
        LOG.log(Level.DEBUG, () ->
                "Security-key assertion requested (handle=" + handle + ", rpId=" + request.relyingPartyId() + ")");
        // The handle is parsed before any native work, so a malformed handle fails without
        // creating a manager.
        var targetLocationId = parseLocationId(handle);
        // The hash goes into the CTAP request, while the raw JSON is kept for building the
        // returned assertion.
        var clientDataHash = ClientData.sha256(clientDataJson);
        try (var arena = Arena.ofConfined()) {
            var manager = IoKit.IOHIDManagerCreate(MemorySegment.NULL, IoKit.kIOHIDOptionsTypeNone());
            if (manager.address() == 0) {
                LOG.log(Level.ERROR, "IOHIDManagerCreate failed");
                throw new PasskeyFailedException("IOHIDManagerCreate failed");
            }
            try {
                openMatching(arena, manager);
                var devices = IoKit.IOHIDManagerCopyDevices(manager);
                if (devices.address() == 0) {
                    LOG.log(Level.WARNING, "No security key is connected");
                    throw new PasskeyNoCredentialException("no security key is connected");
                }
                try {
                    var device = findDevice(arena, devices, targetLocationId);
                    // findDevice returns null both for an empty set and when no device reports the
                    // wanted LocationID.
                    if (device == null || device.address() == 0) {
                        LOG.log(Level.WARNING, () -> "The chosen security key (locationId=0x"
                                + Integer.toHexString(targetLocationId) + ") is no longer connected");
                        throw new PasskeyNoCredentialException("the chosen security key is no longer connected");
                    }
                    LOG.log(Level.DEBUG, () -> "Using security key at locationId=0x"
                            + Integer.toHexString(targetLocationId));
                    // The device ref is borrowed from the set, which is released only after
                    // runCeremony returns, so the ref stays valid throughout the ceremony.
                    return runCeremony(arena, device, request, clientDataJson, clientDataHash);
                } finally {
                    IoKit.CFRelease(devices);
                }
            } finally {
                IoKit.IOHIDManagerClose(manager, IoKit.kIOHIDOptionsTypeNone());
                IoKit.CFRelease(manager);
            }
        }
    }

    // --- HID discovery ---------------------------------------------------

    private static void openMatching(Arena arena, MemorySegment manager) {
        LOG.log(Level.TRACE, () -> "IOHIDManagerSetDeviceMatching(usagePage=0x" + Integer.toHexString(FIDO_USAGE_PAGE) + ") + IOHIDManagerOpen");
        // The matching dictionary is released right after being handed to the manager, so this
        // method keeps no reference to it.
        var matching = fidoMatchingDictionary(arena);
        IoKit.IOHIDManagerSetDeviceMatching(manager, matching);
        IoKit.CFRelease(matching);
        // The manager is opened after matching is set, so the device set copied afterwards is
        // limited to the FIDO usage page.
        IoKit.IOHIDManagerOpen(manager, IoKit.kIOHIDOptionsTypeNone());
    }

    /**
     * Builds one Authenticator per non-null device; for example a missing Product and LocationID
     * 0x14100000 give the name "FIDO2 authenticator" and handle "iokit:14100000", and a missing
     * LocationID gives "iokit:0".
     */
    private static List<Authenticator> readDevices(Arena arena, MemorySegment devices) {
        var count = IoKit.CFSetGetCount(devices);
        LOG.log(Level.TRACE, () -> "CFSetGetCount(devices) = " + count);
        if (count <= 0) {
            return List.of();
        }
        // Room for count pointers, which CFSetGetValues fills; CFSet gives no defined order, so
        // the result order is not stable.
        var values = arena.allocate(ValueLayout.ADDRESS, count);
        IoKit.CFSetGetValues(devices, values);
        // Both keys are created +1 here and released in the finally block after the loop.
        var productKey = cfString(arena, "Product");
        var locationKey = cfString(arena, "LocationID");
        try {
            var result = new ArrayList<Authenticator>();
            for (var i = 0; i < count; i++) {
                var device = values.getAtIndex(ValueLayout.ADDRESS, i);
                if (device.address() == 0) {
                    continue;
                }
                // Values from a Get call are not owned, so they are not released.
                var locationId = cfNumberToInt(arena, IoKit.IOHIDDeviceGetProperty(device, locationKey), 0);
                var product = cfStringToJava(arena, IoKit.IOHIDDeviceGetProperty(device, productKey));
                LOG.log(Level.TRACE, () -> "HID device: product=\"" + product
                        + "\", locationId=0x" + Integer.toHexString(locationId));
                result.add(new Authenticator(
                        product == null || product.isBlank() ? "FIDO2 authenticator" : product,
                        HANDLE_PREFIX + Integer.toHexString(locationId)));
            }
            // The caller receives an unmodifiable copy.
            return List.copyOf(result);
        } finally {
            IoKit.CFRelease(productKey);
            IoKit.CFRelease(locationKey);
        }
    }

    /**
     * Linear scan returning the first device whose LocationID equals the target, as a non-owned
     * ref; a device without a LocationID reads as 0 and so matches target 0.
     */
    private static MemorySegment findDevice(Arena arena, MemorySegment devices, int targetLocationId) {
        LOG.log(Level.TRACE, () -> "findDevice(targetLocationId=0x" + Integer.toHexString(targetLocationId) + ")");
        var count = IoKit.CFSetGetCount(devices);
        if (count <= 0) {
            return null;
        }
        var values = arena.allocate(ValueLayout.ADDRESS, count);
        IoKit.CFSetGetValues(devices, values);
        var locationKey = cfString(arena, "LocationID");
        try {
            for (var i = 0; i < count; i++) {
                var device = values.getAtIndex(ValueLayout.ADDRESS, i);
                if (device.address() == 0) {
                    continue;
                }
                var locationId = cfNumberToInt(arena, IoKit.IOHIDDeviceGetProperty(device, locationKey), 0);
                if (locationId == targetLocationId) {
                    return device;
                }
            }
            return null;
        } finally {
            IoKit.CFRelease(locationKey);
        }
    }

    // --- CTAP HID ceremony -----------------------------------------------

    private static PasskeyAssertion runCeremony(Arena arena, MemorySegment device, PasskeyRequest request,
                                                byte[] clientDataJson, byte[] clientDataHash) throws PasskeyException {
        LOG.log(Level.DEBUG, "Running CTAP2 authenticatorGetAssertion over CTAPHID");
        // The device must be open before reports can be written to it or received from it.
        if (IoKit.IOHIDDeviceOpen(device, IoKit.kIOHIDOptionsTypeNone()) != IoKit.kIOReturnSuccess()) {
            LOG.log(Level.ERROR, "IOHIDDeviceOpen failed");
            throw new PasskeyFailedException("IOHIDDeviceOpen failed");
        }
        // Input callbacks fire only while this thread runs this run loop in nextPacket, so the
        // whole ceremony must stay on the calling thread.
        var runLoop = IoKit.CFRunLoopGetCurrent();
        // IOKit writes each inbound report here; it lives in the caller's arena, which outlives
        // the unscheduling in the finally block below.
        var inputBuffer = arena.allocate(HID_REPORT_SIZE);
        // The queue is reset before the callback is registered, so no report from this device is
        // lost. It belongs to this thread, so ceremonies on other threads keep their own.
        pendingReports.set(new ArrayDeque<>());
        LOG.log(Level.TRACE, "Registering IOKit input-report callback and scheduling device on the run loop");
        // Context is NULL and the stub is shared, so reports are routed by the thread-local queue
        // rather than by device.
        IoKit.IOHIDDeviceRegisterInputReportCallback(device, inputBuffer, HID_REPORT_SIZE,
                inputReportStub(), MemorySegment.NULL);
        IoKit.IOHIDDeviceScheduleWithRunLoop(device, runLoop, IoKit.kCFRunLoopDefaultMode());
        try {
            // One deadline covers both the INIT exchange and the CBOR exchange; with a 30-second
            // timeout, time spent on INIT is taken from the 30 seconds left for the assertion.
            var deadline = System.nanoTime() + request.timeout().toNanos();
            var channelId = init(arena, device, deadline);
            LOG.log(Level.TRACE, "Building CTAP2 authenticatorGetAssertion request (CBOR)");
            var getAssertion = new Ctap2GetAssertionRequest(request, clientDataHash).toByteArray();
            LOG.log(Level.TRACE, () ->
                    "Sending CTAPHID_CBOR get-assertion (" + getAssertion.length + " CBOR bytes)");
            send(arena, device, channelId, CTAPHID_CBOR, getAssertion);
            // KEEPALIVE frames are skipped inside reassemble, so a long wait for user presence
            // ends only at the deadline or on a real reply.
            var response = receive(channelId, deadline);
            LOG.log(Level.TRACE, () -> "Received CTAP response (" + response.length + " bytes)");
            if (response.length == 0) {
                LOG.log(Level.ERROR, "The authenticator returned an empty CTAP response");
                throw new PasskeyFailedException("the authenticator returned an empty CTAP response");
            }
            // Byte 0 is the CTAP2 status, where 0 means success; the CBOR body is decoded from
            // offset 1.
            var status = response[0] & 0xFF;
            if (status != 0) {
                LOG.log(Level.ERROR, () -> "CTAP2 returned error status 0x" + Integer.toHexString(status));
                throw Ctap2.error(status);
            }
            LOG.log(Level.TRACE, "Parsing CTAP2 assertion response");
            var assertion = Ctap2GetAssertionResponse.decode(response, 1)
                    .toAssertion(request, clientDataJson);
            LOG.log(Level.DEBUG, "Security-key assertion obtained");
            return assertion;
        } finally {
            // The queue is removed last, so any report delivered after cleanup finds a null queue
            // and is dropped in onInputReport.
            IoKit.IOHIDDeviceUnscheduleFromRunLoop(device, runLoop, IoKit.kCFRunLoopDefaultMode());
            IoKit.IOHIDDeviceClose(device, IoKit.kIOHIDOptionsTypeNone());
            pendingReports.remove();
        }
    }

    /** Allocates a channel with {@code CTAPHID_INIT} on the broadcast channel. */
    private static byte[] init(Arena arena, MemorySegment device, long deadline) throws PasskeyException {
        LOG.log(Level.TRACE, "Sending CTAPHID_INIT on the broadcast channel");
        // The reply must echo this random nonce in bytes 0 to 7, which rejects INIT replies meant
        // for another client on the broadcast channel.
        var nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        send(arena, device, BROADCAST_CID, CTAPHID_INIT, nonce);
        var payload = receiveFrom(BROADCAST_CID, deadline);
        // At least 17 bytes are required; bytes 8 to 11 become the channel id, and the remaining
        // bytes are not read here.
        if (payload.length < 17 || !Arrays.equals(payload, 0, 8, nonce, 0, nonce.length)) {
            LOG.log(Level.ERROR, () ->
                    "Malformed CTAPHID_INIT response (" + payload.length + " bytes)");
            throw new PasskeyFailedException("malformed CTAPHID_INIT response");
        }
        var channelId = Arrays.copyOfRange(payload, 8, 12);
        LOG.log(Level.TRACE, () ->
                "CTAPHID_INIT established channel id " + HexFormat.of().formatHex(channelId));
        return channelId;
    }

    /** Receives the next complete message on the given channel, reassembling and surviving {@code KEEPALIVE}s. */
    private static byte[] receive(byte[] channelId, long deadline) throws PasskeyException {
        // Same behaviour as receiveFrom, used for the allocated channel.
        return receiveFrom(channelId, deadline);
    }

    private static byte[] receiveFrom(byte[] channelId, long deadline) throws PasskeyException {
        // Binds nextPacket and the deadline as the packet source, so a timeout surfaces from
        // inside reassemble.
        return reassemble(channelId, () -> nextPacket(deadline));
    }

    /**
     * Drains packets from {@code source} until a complete message on {@code channelId} is assembled.
     */
    static byte[] reassemble(byte[] channelId, PacketSource source) throws PasskeyException {
        // Loops until a complete message that is neither KEEPALIVE nor ERROR arrives, returning it
        // or throwing.
        while (true) {
            var head = source.next();
            // Packets for other channels are dropped without being read further.
            if (!sameChannel(head, channelId)) {
                continue;
            }
            var command = head[4] & 0xFF;
            // A continuation packet seen where a head is expected is skipped.
            if ((command & 0x80) == 0) {
                continue;
            }
            // Big-endian length from bytes 5 and 6; for example 0x01 and 0x2C give 300.
            var total = ((head[5] & 0xFF) << 8) | (head[6] & 0xFF);
            LOG.log(Level.TRACE, () ->
                    "CTAPHID frame: command=0x" + Integer.toHexString(command)
                            + ", payload=" + total + " bytes");
            var payload = new byte[total];
            // A head carries up to 57 payload bytes and each continuation 59, so 300 bytes take
            // the head plus five continuations (57 + 4×59 + 7); sequence bytes are not checked and
            // continuations are taken in arrival order.
            var copied = Math.min(total, HID_REPORT_SIZE - 7);
            System.arraycopy(head, 7, payload, 0, copied);
            while (copied < total) {
                var next = source.next();
                if (!sameChannel(next, channelId)) {
                    continue;
                }
                var take = Math.min(total - copied, HID_REPORT_SIZE - 5);
                System.arraycopy(next, 5, payload, copied, take);
                copied += take;
            }
            // A KEEPALIVE is fully consumed before being skipped, so its continuations are never
            // mistaken for the next message.
            if (command == CTAPHID_KEEPALIVE) {
                LOG.log(Level.TRACE, "CTAPHID_KEEPALIVE; the key is still working, continuing to wait");
                continue;
            }
            if (command == CTAPHID_ERROR) {
                // An empty ERROR payload is reported as code 0.
                var code = payload.length > 0 ? payload[0] & 0xFF : 0;
                LOG.log(Level.ERROR, () -> "CTAPHID error 0x" + Integer.toHexString(code));
                throw new PasskeyFailedException("CTAPHID error 0x" + Integer.toHexString(code));
            }
            return payload;
        }
    }

    /** A pull-based source of CTAPHID packets. */
    @FunctionalInterface
    interface PacketSource {
        /**
         * Each packet returned must be at least as long as the bytes reassemble copies out of it,
         * which is 64 for a full report, or arraycopy throws.
         */
        byte[] next() throws PasskeyException;
    }

    private static byte[] nextPacket(long deadline) throws PasskeyException {
        // The run loop runs in 0.1-second slices and returns after each handled source; the
        // deadline is checked only between slices, so a timeout can overshoot by up to one slice,
        // and a report already queued is returned even past the deadline.
        while (pendingReports.get().isEmpty()) {
            if (System.nanoTime() >= deadline) {
                LOG.log(Level.WARNING, "The security key did not respond in time");
                throw new PasskeyTimedOutException("the security key did not respond in time");
            }
            IoKit.CFRunLoopRunInMode(IoKit.kCFRunLoopDefaultMode(), 0.1, true);
        }
        return pendingReports.get().removeFirst();
    }

    private static void send(Arena arena, MemorySegment device, byte[] channelId, int command, byte[] payload)
            throws PasskeyException {
        LOG.log(Level.TRACE, () ->
                "CTAPHID send: command=0x" + Integer.toHexString(command)
                        + ", payload=" + payload.length + " bytes");
        // A single native buffer is reused for every packet of the message.
        var report = arena.allocate(HID_REPORT_SIZE);
        for (var packet : fragment(channelId, command, payload)) {
            writeReport(device, report, packet);
        }
    }

    /**
     * Builds the CTAPHID frames (reports) that carry {@code payload} on {@code channelId} with {@code command}: one initialisation packet followed by zero or more
     * continuation packets — the exact inverse of {@link #reassemble(byte[], PacketSource)}.
     */
    static List<byte[]> fragment(byte[] channelId, int command, byte[] payload) {
        // For example a 100-byte payload gives a head with 57 bytes and one zero-padded
        // continuation with sequence 0 carrying the last 43 bytes; an empty payload gives only the
        // head.
        var packets = new ArrayList<byte[]>();
        var head = new byte[HID_REPORT_SIZE];
        System.arraycopy(channelId, 0, head, 0, 4);
        head[4] = (byte) command;
        head[5] = (byte) ((payload.length >>> 8) & 0xFF);
        head[6] = (byte) (payload.length & 0xFF);
        var copied = Math.min(payload.length, HID_REPORT_SIZE - 7);
        System.arraycopy(payload, 0, head, 7, copied);
        packets.add(head);
        var sequence = 0;
        while (copied < payload.length) {
            var continuation = new byte[HID_REPORT_SIZE];
            System.arraycopy(channelId, 0, continuation, 0, 4);
            // Masking to 7 bits keeps bit 0x80 clear so the packet reads as a continuation; the
            // sequence wraps after 128 packets.
            continuation[4] = (byte) (sequence++ & 0x7F);
            var take = Math.min(payload.length - copied, HID_REPORT_SIZE - 5);
            System.arraycopy(payload, copied, continuation, 5, take);
            copied += take;
            packets.add(continuation);
        }
        return packets;
    }

    private static void writeReport(MemorySegment device, MemorySegment report, byte[] packet) throws PasskeyException {
        // Exactly 64 bytes are copied, so the packet must be a full report; fragment always
        // produces 64-byte arrays.
        MemorySegment.copy(packet, 0, report, ValueLayout.JAVA_BYTE, 0, HID_REPORT_SIZE);
        var status = IoKit.IOHIDDeviceSetReport(device, IoKit.kIOHIDReportTypeOutput(), 0,
                report, HID_REPORT_SIZE);
        if (status != IoKit.kIOReturnSuccess()) {
            LOG.log(Level.ERROR, () -> "IOHIDDeviceSetReport failed: 0x" + Integer.toHexString(status));
            throw new PasskeyFailedException("IOHIDDeviceSetReport failed: 0x" + Integer.toHexString(status));
        }
    }

    /**
     * Compares only the four channel-id bytes, so the packet must have at least four.
     */
    static boolean sameChannel(byte[] packet, byte[] channelId) {
        return packet[0] == channelId[0] && packet[1] == channelId[1]
                && packet[2] == channelId[2] && packet[3] == channelId[3];
    }

    static int parseLocationId(String handle) throws PasskeyException {
        try {
            // Parsing as unsigned round-trips Integer.toHexString for IDs with the top bit set:
            // "iokit:80000000" parses back to Integer.MIN_VALUE; non-hex text is turned into
            // PasskeyFailedException.
            return Integer.parseUnsignedInt(handle.substring(HANDLE_PREFIX.length()), 16);
        } catch (NumberFormatException exception) {
            LOG.log(Level.ERROR, () -> "Invalid security-key handle: " + handle);
            throw new PasskeyFailedException("invalid security-key handle: " + handle);
        }
    }

    /**
     * Parameters follow the descriptor built in inputReportStub; IOKit reuses the report buffer,
     * so its bytes are copied into a fresh array before the next report overwrites them.
     */
    private static void onInputReport(MemorySegment context, int result, MemorySegment sender, int type,
                                      int reportId, MemorySegment report, long reportLength) {
        var queue = pendingReports.get();
        // A null queue means no ceremony is running on this thread; late reports after cleanup are
        // dropped here.
        if (queue == null || report.address() == 0 || reportLength <= 0) {
            return;
        }
        LOG.log(Level.TRACE, () -> "IOKit input-report callback received " + reportLength + " bytes");
        // The upcall segment has zero length, so it is reinterpreted to reportLength before being
        // copied.
        queue.addLast(report.reinterpret(reportLength).toArray(ValueLayout.JAVA_BYTE));
    }

    /**
     * Double-checked lazy build: the volatile read skips the lock once the stub exists, and the
     * check inside the lock builds it at most once.
     */
    private static MemorySegment inputReportStub() {
        var stub = inputReportStub;
        if (stub != null) {
            return stub;
        }
        synchronized (MacosSecurityKeys.class) {
            if (inputReportStub == null) {
                LOG.log(Level.TRACE, "Building the shared IOKit input-report upcall stub");
                try {
                    // This method type must match the FunctionDescriptor below argument for
                    // argument; changing one without the other makes upcallStub fail.
                    var handle = MethodHandles.lookup().findStatic(MacosSecurityKeys.class,
                            "onInputReport", MethodType.methodType(void.class,
                                    MemorySegment.class, int.class, MemorySegment.class, int.class,
                                    int.class, MemorySegment.class, long.class));
                    var signature = FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS, ValueLayout.JAVA_LONG);
                    inputReportStub = Linker.nativeLinker().upcallStub(handle, signature, Arena.global());
                } catch (ReflectiveOperationException exception) {
                    LOG.log(Level.ERROR, "Failed to build the IOKit input-report callback", exception);
                    throw new IllegalStateException("failed to build the IOKit input-report callback", exception);
                }
            }
            return inputReportStub;
        }
    }

    // --- CoreFoundation matching helpers ---------------------------------

    private static MemorySegment fidoMatchingDictionary(Arena arena) {
        // Dictionaries with the standard CF type callbacks retain their keys and values, so both
        // are released right after insertion; the caller owns and releases the dictionary.
        var dictionary = IoKit.CFDictionaryCreateMutable(MemorySegment.NULL, 0,
                IoKit.kCFTypeDictionaryKeyCallBacks(), IoKit.kCFTypeDictionaryValueCallBacks());
        var usagePageKey = cfString(arena, "DeviceUsagePage");
        var usagePageValue = cfNumberInt(arena, FIDO_USAGE_PAGE);
        IoKit.CFDictionarySetValue(dictionary, usagePageKey, usagePageValue);
        IoKit.CFRelease(usagePageKey);
        IoKit.CFRelease(usagePageValue);
        return dictionary;
    }

    /** Creates a (+1) CFString; the caller {@code CFRelease}s it. */
    private static MemorySegment cfString(Arena arena, String value) {
        // The Java string is encoded as a NUL-terminated UTF-8 buffer in the arena and converted
        // to a CFString that CoreFoundation owns.
        return IoKit.CFStringCreateWithCString(MemorySegment.NULL, arena.allocateFrom(value, StandardCharsets.UTF_8),
                IoKit.kCFStringEncodingUTF8());
    }

    /** Converts a CFString to a Java string without releasing it; null for a null ref or on failure. */
    private static String cfStringToJava(Arena arena, MemorySegment cfString) {
        if (cfString.address() == 0) {
            return null;
        }
        // A 512-byte buffer: CFStringGetCString fails when the text plus its NUL does not fit, so
        // a longer product name yields null and readDevices falls back to its default name.
        var buffer = arena.allocate(512);
        var ok = IoKit.CFStringGetCString(cfString, buffer, 512, IoKit.kCFStringEncodingUTF8());
        return ok ? buffer.getString(0, StandardCharsets.UTF_8) : null;
    }

    /** Creates a (+1) CFNumber wrapping an int32; the caller releases it. */
    private static MemorySegment cfNumberInt(Arena arena, int value) {
        // The value is staged in a native int cell that CFNumberCreate reads.
        var cell = arena.allocate(ValueLayout.JAVA_INT);
        cell.set(ValueLayout.JAVA_INT, 0, value);
        return IoKit.CFNumberCreate(MemorySegment.NULL, IoKit.kCFNumberSInt32Type(), cell);
    }

    /** Reads an int32 out of a CFNumber, or returns {@code defaultValue} for a null ref or on failure. */
    private static int cfNumberToInt(Arena arena, MemorySegment cfNumber, int defaultValue) {
        if (cfNumber.address() == 0) {
            return defaultValue;
        }
        var cell = arena.allocate(ValueLayout.JAVA_INT);
        // Failure of the read, as well as a null ref, returns defaultValue.
        var ok = IoKit.CFNumberGetValue(cfNumber, IoKit.kCFNumberSInt32Type(), cell);
        return ok ? cell.get(ValueLayout.JAVA_INT, 0) : defaultValue;
    }
}
