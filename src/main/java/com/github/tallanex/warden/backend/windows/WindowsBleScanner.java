/*
 * Waits for a Bluetooth LE advertisement whose payload passes a caller predicate, driving the
 * WinRT advertisement watcher through raw COM vtable calls made with the FFM API.
 * awaitAdvertisement activates the watcher through combase.dll and registers a hand-built COM
 * event handler. The handler's four vtable entries are upcall stubs bound to a Session. The
 * calling thread then starts the watcher and polls the Session's latch until a match, an Aborted
 * status or the deadline. On a WinRT thread, the handler walks each advertisement's data sections
 * through extractAdvert, matchSection and readSectionBytes, and publishes the first match in the
 * Session's AtomicReference before counting down the latch. The GUID helpers at the end turn
 * textual IIDs and the handler's parameterized signature into the 16-byte struct form that
 * QueryInterface compares.
 */
package com.github.tallanex.warden.backend.windows;

import com.github.tallanex.warden.exception.PasskeyException;
import com.github.tallanex.warden.exception.PasskeyFailedException;
import com.github.tallanex.warden.exception.PasskeyTimedOutException;
import com.github.tallanex.warden.exception.PasskeyUnavailableException;
import com.github.tallanex.warden.hybrid.HybridBleScanner;
import com.github.tallanex.warden.hybrid.crypto.HybridCrypto;
import com.github.tallanex.warden.util.Log;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * Listens for the phone's caBLE Bluetooth advertisement using the WinRT {@code
 * Windows.Devices.Bluetooth.Advertisement.BluetoothLEAdvertisementWatcher} API through the FFM API.
 *
 * <p>The watcher is put in {@code Active} scanning mode, a {@code Received} handler is registered
 * and the watcher is started. Each received advertisement's data sections are checked against the
 * caller's {@code matches} predicate; the first match is returned. The watcher is stopped before the
 * result is returned.
 *
 * <p>A section's data is tried as a 20-byte candidate at offsets 0, 2 and 16, then as its trailing
 * 20 bytes.
 *
 * <h2>Thread model</h2>
 *
 * <p>WinRT raises {@code Received} on a background thread. The handler's {@code invoke} reads the
 * advertisement there and counts down a latch that the calling thread waits on.
 */
public final class WindowsBleScanner implements HybridBleScanner {

    private static final System.Logger LOG = Log.get(WindowsBleScanner.class);

    /**
     * Algorithm name handed to MessageDigest.getInstance by uuidV5; it also appears in the error
     * raised when the digest cannot be created.
     */
    private static final String SHA_1 = "SHA-1";

    /**
     * One native linker serves every downcall handle (combase functions and COM vtable slots) and
     * every upcall stub of the handler object.
     */
    private static final Linker LINKER = Linker.nativeLinker();

    /**
     * Runtime class name passed to RoActivateInstance as an HSTRING; its Java length is the UTF-16
     * unit count that WindowsCreateString receives.
     */
    private static final String WATCHER_CLASS =
            "Windows.Devices.Bluetooth.Advertisement.BluetoothLEAdvertisementWatcher";

    // HRESULT / enum values used below.
    private static final int RO_INIT_MULTITHREADED = 1;
    private static final int S_OK = 0x00000000;
    private static final int S_FALSE = 0x00000001;
    /**
     * Written as an int literal with the high bit set, so it is negative in Java; the handler's
     * QueryInterface returns it for any IID it does not answer.
     */
    private static final int E_NOINTERFACE = 0x80004002;
    private static final int SCANNING_MODE_ACTIVE = 1;
    private static final int AD_TYPE_SERVICE_DATA_16 = 0x16;

    // IBluetoothLEAdvertisementWatcher slots (after IInspectable's 6).
    private static final int WATCHER_GET_STATUS = 10;
    /**
     * Compared with the value get_Status writes while the caller waits; seeing it ends the wait
     * with PasskeyUnavailableException.
     */
    private static final int WATCHER_STATUS_ABORTED = 4;
    /**
     * Slot numbers count pointers from the start of the vtable, so slot 17 (Start) sits at byte
     * offset 17 × 8 = 136 on a 64-bit process.
     */
    private static final int WATCHER_PUT_SCANNING_MODE = 12;
    private static final int WATCHER_START = 17;
    private static final int WATCHER_STOP = 18;
    private static final int WATCHER_ADD_RECEIVED = 19;
    private static final int WATCHER_REMOVE_RECEIVED = 20;

    // IBluetoothLEAdvertisementReceivedEventArgs slots.
    private static final int ARGS_GET_ADVERTISEMENT = 10;

    // IBluetoothLEAdvertisement slots.
    private static final int ADVERTISEMENT_GET_DATA_SECTIONS = 12;
    private static final int ADVERTISEMENT_GET_SECTIONS_BY_TYPE = 14;

    // Vector view slots (after IInspectable's 6): GetAt, Size.
    private static final int VECTOR_GET_AT = 6;
    /**
     * GetAt takes (this, index, out item) and Size takes (this, out count) on the vector view of
     * data sections.
     */
    private static final int VECTOR_GET_SIZE = 7;

    // IBluetoothLEAdvertisementDataSection slots.
    private static final int SECTION_GET_DATA_TYPE = 6;
    /**
     * getData yields an IBuffer; its Length getter is slot BUFFER_GET_LENGTH on that buffer, not
     * on the section.
     */
    private static final int SECTION_GET_DATA = 8;
    private static final int BUFFER_GET_LENGTH = 7;

    // IBufferByteAccess slot (after its 3 IUnknown slots).
    private static final int BYTE_ACCESS_BUFFER = 3;

    // IUnknown/IInspectable slots on COM interface pointers.
    private static final int QUERY_INTERFACE = 0;
    /**
     * Used both for downcalls through release() and as the index where buildHandler places the
     * handler's own Release stub.
     */
    private static final int RELEASE = 2;

    // ---------------------------------------------------------------------------------------
    // Interface IIDs in canonical textual form (converted to COM GUID structs by guidBytes).
    // ---------------------------------------------------------------------------------------
    private static final String IID_IUNKNOWN = "00000000-0000-0000-C000-000000000046";
    /**
     * Besides IUnknown and the handler IID, this is the only other IID the handler's
     * QueryInterface answers with S_OK.
     */
    private static final String IID_IAGILE_OBJECT = "94EA2B94-E9CC-49E0-C0FF-EE64CA8F5B90";
    /**
     * Used both to QueryInterface the activated object and, lowercased, inside the handler
     * signature below.
     */
    private static final String IID_IWATCHER = "A6AC336F-F3D3-4297-8D6C-C81EA6623F40";
    // IBufferByteAccess — grants raw access to an IBuffer's contents.
    private static final String IID_IBUFFER_BYTE_ACCESS = "905A0FEF-BC53-11DF-8C49-001E4FC686DA";

    // WinRT parameterized IID derivation for TypedEventHandler<BluetoothLEAdvertisementWatcher,
    // BluetoothLEAdvertisementReceivedEventArgs>.
    private static final String PINTERFACE_NAMESPACE = "11F47AD5-7B73-42C0-ABAE-878B1E16ADEE";
    /**
     * Only this and the two interface IIDs below feed the signature; each is lowercased and
     * wrapped in braces.
     */
    private static final String TYPED_EVENT_HANDLER_PIID = "9DE1C534-6AE1-11E0-84E1-18A905BCC53F";
    private static final String IID_IRECEIVED_ARGS = "27987DDF-E596-41BE-8D43-9E6731D4A913";

    /**
     * The text is hashed byte for byte by parameterizedIidBytes, so any change in case, spacing or
     * punctuation yields a different IID, and the handler's QueryInterface would then answer
     * E_NOINTERFACE to the IID being requested.
     */
    private static final String RECEIVED_HANDLER_SIGNATURE =
            "pinterface({"
                    + TYPED_EVENT_HANDLER_PIID.toLowerCase()
                    + "};"
                    + "rc(Windows.Devices.Bluetooth.Advertisement.BluetoothLEAdvertisementWatcher;{"
                    + IID_IWATCHER.toLowerCase()
                    + "});"
                    + "rc(Windows.Devices.Bluetooth.Advertisement.BluetoothLEAdvertisementReceivedEventArgs;{"
                    + IID_IRECEIVED_ARGS.toLowerCase()
                    + "}))";

    /**
     * Returns the candidate bytes that first passed matches, exactly as matchSection cut them from
     * a section. Setup failures (string creation, activation, the watcher QI, add_Received, Start)
     * throw PasskeyFailedException. An Aborted watcher throws PasskeyUnavailableException, and
     * passing the deadline throws PasskeyTimedOutException. InterruptedException comes straight
     * from the latch wait.
     */
    @Override
    public byte[] awaitAdvertisement(Predicate<byte[]> matches, Duration timeout)
            throws PasskeyException, InterruptedException {
        LOG.log(System.Logger.Level.INFO,
                () -> "scanning for the phone's caBLE Bluetooth advertisement (timeout "
                        + timeout.toMillis() + "ms)");
        // Everything native allocated here, including the handler object, its vtable and its
        // upcall stubs, lives until this automatic arena becomes unreachable; the session keeps it
        // reachable while WinRT holds a reference to the handler.
        Arena arena = Arena.ofAuto();

        // Resolve the WinRT core functions from combase.dll up front.
        SymbolLookup combase = SymbolLookup.libraryLookup("combase.dll", arena);
        MethodHandle roInitialize =
                handle(
                        combase,
                        "RoInitialize",
                        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
        // Signature is (source PCWSTR, length in UTF-16 units, out HSTRING), all returning an
        // HRESULT.
        MethodHandle windowsCreateString =
                handle(
                        combase,
                        "WindowsCreateString",
                        FunctionDescriptor.of(
                                ValueLayout.JAVA_INT,
                                ValueLayout.ADDRESS,
                                ValueLayout.JAVA_INT,
                                ValueLayout.ADDRESS));
        // Signature is (class name HSTRING, out IInspectable pointer).
        MethodHandle roActivateInstance =
                handle(
                        combase,
                        "RoActivateInstance",
                        FunctionDescriptor.of(
                                ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
        MethodHandle windowsDeleteString =
                handle(
                        combase,
                        "WindowsDeleteString",
                        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
        LOG.log(System.Logger.Level.TRACE,
                "resolved combase.dll and its RoInitialize/WindowsCreateString/RoActivateInstance/"
                        + "WindowsDeleteString handles");

        // RoInitialize(RO_INIT_MULTITHREADED).
        int roInitHr = invoke(roInitialize, RO_INIT_MULTITHREADED);
        LOG.log(System.Logger.Level.DEBUG, () -> "RoInitialize -> " + hr(roInitHr));

        // Activate IBluetoothLEAdvertisementWatcher.
        MemorySegment classId = arena.allocate(WATCHER_CLASS.length() * 2L + 2);
        // The buffer holds two bytes per UTF-16 unit plus two more: the 71-character class name
        // needs 144 bytes. setString writes the characters followed by a two-byte terminator into
        // that space.
        classId.setString(0, WATCHER_CLASS, StandardCharsets.UTF_16LE);
        MemorySegment hstringSlot = arena.allocate(ValueLayout.ADDRESS);
        // The length argument excludes the terminator; WindowsCreateString reads that many units
        // from classId.
        int createStringHr = invoke(windowsCreateString, classId, WATCHER_CLASS.length(), hstringSlot);
        LOG.log(System.Logger.Level.TRACE, () -> "WindowsCreateString -> " + hr(createStringHr));
        if (createStringHr != S_OK) {
            var failure = new PasskeyFailedException("WindowsCreateString failed for the advertisement watcher");
            LOG.log(System.Logger.Level.ERROR, "WindowsCreateString failed for the advertisement watcher", failure);
            throw failure;
        }
        MemorySegment inspectableSlot = arena.allocate(ValueLayout.ADDRESS);
        // The HSTRING handle WindowsCreateString stored in the slot names the class to activate;
        // the new object's pointer lands in inspectableSlot.
        int activateHr = invoke(roActivateInstance, hstringSlot.get(ValueLayout.ADDRESS, 0), inspectableSlot);
        // The HSTRING is deleted before the activation result is checked, so it is freed on the
        // failure path as well.
        invoke(windowsDeleteString, hstringSlot.get(ValueLayout.ADDRESS, 0));
        LOG.log(System.Logger.Level.DEBUG, () -> "RoActivateInstance -> " + hr(activateHr));
        if (activateHr != S_OK) {
            var failure = new PasskeyFailedException(
                    "could not activate the Bluetooth advertisement watcher (" + hr(activateHr) + ")");
            LOG.log(System.Logger.Level.ERROR, "could not activate the Bluetooth advertisement watcher", failure);
            throw failure;
        }
        // The IInspectable from activation is queried for the watcher interface and then released;
        // the watcher pointer carries its own reference, released in the finally below.
        MemorySegment inspectable = inspectableSlot.get(ValueLayout.ADDRESS, 0);
        MemorySegment watcher = queryInterface(arena, inspectable, IID_IWATCHER);
        release(inspectable);
        LOG.log(System.Logger.Level.DEBUG,
                () -> "QI IBluetoothLEAdvertisementWatcher -> " + (watcher.address() == 0 ? "null" : "ok"));
        if (watcher.address() == 0) {
            var failure = new PasskeyFailedException(
                    "the activated object is not an IBluetoothLEAdvertisementWatcher");
            LOG.log(System.Logger.Level.ERROR, "the activated object is not an IBluetoothLEAdvertisementWatcher", failure);
            throw failure;
        }

        // The Session must exist before buildHandler, which binds its methods into the upcall
        // stubs; it also keeps the arena reachable while registered.
        Session session = new Session(matches, arena);
        LOG.log(System.Logger.Level.TRACE, () -> "computed handler IID (struct) = " + hex(session.handlerIid));
        MemorySegment handler = buildHandler(arena, session);

        // This slot receives the 64-bit registration token that add_Received writes and
        // remove_Received takes back.
        MemorySegment tokenSlot = arena.allocate(ValueLayout.JAVA_LONG);
        // From here on, every exit, including the setup failures below, goes through the finally,
        // which stops the watcher and releases it.
        try {
            // Active scanning mode.
            int scanningModeHr = hresult(watcher, WATCHER_PUT_SCANNING_MODE, FunctionDescriptor.of(
                    ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
                    SCANNING_MODE_ACTIVE);
            LOG.log(System.Logger.Level.TRACE, () -> "put_ScanningMode(Active) -> " + hr(scanningModeHr));

            // The handler pointer is passed as the delegate, and the registration token is written
            // to tokenSlot. Any AddRef or Release the runtime makes on the handler lands in
            // Session.addRef and Session.release.
            int addHr = hresult(watcher, WATCHER_ADD_RECEIVED, FunctionDescriptor.of(
                    ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
                    handler, tokenSlot);
            LOG.log(System.Logger.Level.TRACE, () -> "add_Received -> " + hr(addHr));
            if (addHr != S_OK) {
                var failure = new PasskeyFailedException(
                        "could not register the advertisement handler (" + hr(addHr) + ")");
                LOG.log(System.Logger.Level.ERROR, "could not register the advertisement handler", failure);
                throw failure;
            }
            // Only after Start can Received callbacks reach Session.invoke on a background thread.
            int startHr = hresult(watcher, WATCHER_START, FunctionDescriptor.of(
                    ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
            LOG.log(System.Logger.Level.TRACE, () -> "Start -> " + hr(startHr));
            if (startHr != S_OK) {
                var failure = new PasskeyFailedException(
                        "could not start the advertisement watcher (" + hr(startHr) + ")");
                LOG.log(System.Logger.Level.ERROR, "could not start the advertisement watcher", failure);
                throw failure;
            }
            LOG.log(System.Logger.Level.DEBUG,
                    () -> "watcher started; waiting up to " + timeout.toMillis()
                            + "ms for the phone's advertisement");

            // The handler counts down the session's latch on a match. Between waits, the watcher's
            // status is polled so that an Aborted watcher (e.g. no adapter) fails early.
            MemorySegment statusSlot = arena.allocate(ValueLayout.JAVA_INT);
            // The deadline is checked only after a 500 ms wait expires. A 3000 ms timeout
            // therefore allows about six waits, and the real wait can overrun by up to one
            // interval. A zero timeout still waits once.
            long deadline = System.nanoTime() + timeout.toNanos();
            while (!session.latch.await(500, TimeUnit.MILLISECONDS)) {
                // get_Status writes an int enum into statusSlot; if the call itself fails, the
                // loop just waits again.
                int statusHr = hresult(watcher, WATCHER_GET_STATUS, FunctionDescriptor.of(
                        ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS), statusSlot);
                if (statusHr == S_OK
                        && statusSlot.get(ValueLayout.JAVA_INT, 0) == WATCHER_STATUS_ABORTED) {
                    var aborted = new PasskeyUnavailableException(
                            "the Bluetooth advertisement watcher aborted (is Bluetooth "
                                    + "turned on and an adapter present?)");
                    LOG.log(System.Logger.Level.WARNING,
                            "the Bluetooth advertisement watcher reported status Aborted", aborted);
                    throw aborted;
                }
                // Because the latch is checked first, a match that arrives just before the
                // deadline is still returned.
                if (System.nanoTime() >= deadline) {
                    LOG.log(System.Logger.Level.DEBUG,
                            "no nearby device advertised over Bluetooth before the deadline");
                    throw new PasskeyTimedOutException(
                            "no nearby device advertised over Bluetooth in time");
                }
            }
            // The latch only reaches zero after found was set by compareAndSet, so this value is
            // non-null. The countDown and await pair also makes the write visible to this thread.
            return session.found.get();
        } finally {
            LOG.log(System.Logger.Level.DEBUG, "stopping the advertisement watcher");
            // Stop runs first, then remove_Received with the token add_Received wrote, then the
            // watcher reference is released. None of these three HRESULTs is checked.
            hresult(watcher, WATCHER_STOP, FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
            hresult(watcher, WATCHER_REMOVE_RECEIVED, FunctionDescriptor.of(
                    ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG),
                    tokenSlot.get(ValueLayout.JAVA_LONG, 0));
            release(watcher);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Hand-built COM handler (TypedEventHandler<watcher, args>).
    // ---------------------------------------------------------------------------------------

    /**
     * Builds a raw COM object whose vtable forwards {@code QueryInterface/AddRef/Release/Invoke} to
     * the given {@link Session}.
     */
    private static MemorySegment buildHandler(Arena arena, Session session) {
        // The vtable is laid out in IUnknown order: QueryInterface at 0, AddRef at 1, Release at
        // 2, with the delegate's Invoke at 3.
        try {
            // This class's lookup can bind Session's package-private methods because Session is a
            // nested member of it.
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            // Four pointers, 32 bytes on a 64-bit process; each entry is an upcall stub allocated
            // in the same arena, so all share its lifetime.
            MemorySegment vtable = arena.allocate(ValueLayout.ADDRESS.byteSize() * 4);
            vtable.setAtIndex(
                    ValueLayout.ADDRESS,
                    QUERY_INTERFACE,
                    LINKER.upcallStub(
                            lookup.bind(
                                    session,
                                    "queryInterface",
                                    MethodType.methodType(
                                            int.class, MemorySegment.class, MemorySegment.class,
                                            MemorySegment.class)),
                            FunctionDescriptor.of(
                                    ValueLayout.JAVA_INT,
                                    ValueLayout.ADDRESS,
                                    ValueLayout.ADDRESS,
                                    ValueLayout.ADDRESS),
                            arena));
            vtable.setAtIndex(
                    ValueLayout.ADDRESS,
                    1,
                    LINKER.upcallStub(
                            lookup.bind(
                                    session,
                                    "addRef",
                                    MethodType.methodType(int.class, MemorySegment.class)),
                            FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
                            arena));
            vtable.setAtIndex(
                    ValueLayout.ADDRESS,
                    RELEASE,
                    LINKER.upcallStub(
                            lookup.bind(
                                    session,
                                    "release",
                                    MethodType.methodType(int.class, MemorySegment.class)),
                            FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
                            arena));
            vtable.setAtIndex(
                    ValueLayout.ADDRESS,
                    3,
                    LINKER.upcallStub(
                            lookup.bind(
                                    session,
                                    "invoke",
                                    MethodType.methodType(
                                            int.class, MemorySegment.class, MemorySegment.class,
                                            MemorySegment.class)),
                            FunctionDescriptor.of(
                                    ValueLayout.JAVA_INT,
                                    ValueLayout.ADDRESS,
                                    ValueLayout.ADDRESS,
                                    ValueLayout.ADDRESS),
                            arena));

            // The COM object is one pointer-sized cell whose first word points at the vtable;
            // WinRT passes this cell's address back as self.
            MemorySegment object = arena.allocate(ValueLayout.ADDRESS.byteSize());
            object.set(ValueLayout.ADDRESS, 0, vtable);
            // QueryInterface hands out this address, so the Session needs it before any callback
            // can arrive.
            session.object = object;
            return object;
        } catch (ReflectiveOperationException e) {
            // Thrown if a Session method with the named signature cannot be found or bound.
            throw new IllegalStateException("could not bind the advertisement-handler upcalls", e);
        }
    }

    /**
     * The state shared between the handler's WinRT-thread callbacks and the waiting thread. The
     * handler is invoked on a background thread for each advertisement frame; on the first
     * matching frame it signals the latch.
     */
    private static final class Session {
        /** The sessions whose handler WinRT still references. */
        private static final Set<Session> HELD = new HashSet<>();
        /**
         * Tested on the WinRT callback thread, once per candidate that matchSection cuts.
         */
        private final Predicate<byte[]> matches;
        private final Arena arena;
        /**
         * Holds the first matching candidate; set once by compareAndSet and read by the waiting
         * thread after the latch opens.
         */
        private final AtomicReference<byte[]> found = new AtomicReference<>();
        private final CountDownLatch latch = new CountDownLatch(1);
        /**
         * The IIDs are precomputed in struct byte order so QueryInterface can compare them
         * directly with the 16 bytes at riid.
         */
        private final byte[] unknownIid = guidBytes(IID_IUNKNOWN);
        private final byte[] agileIid = guidBytes(IID_IAGILE_OBJECT);
        private final byte[] handlerIid = parameterizedIidBytes(RECEIVED_HANDLER_SIGNATURE);
        /**
         * Set by buildHandler to the object's address; QueryInterface writes it into ppv.
         */
        private MemorySegment object;
        /**
         * COM reference count, changed only under the HELD lock by addRef and release.
         */
        private int references;

        private Session(Predicate<byte[]> matches, Arena arena) {
            this.matches = matches;
            this.arena = arena;
        }

        /**
         * Native pointers arrive as zero-length segments, so riid is widened to 16 bytes and ppv
         * to one pointer before use. Any Throwable is turned into E_NOINTERFACE, because an
         * exception escaping an FFM upcall terminates the JVM.
         */
        int queryInterface(MemorySegment self, MemorySegment riid, MemorySegment ppv) {
            try {
                byte[] requested = riid.reinterpret(16).toArray(ValueLayout.JAVA_BYTE);
                boolean match =
                        Arrays.equals(requested, unknownIid)
                                || Arrays.equals(requested, agileIid)
                                || Arrays.equals(requested, handlerIid);
                LOG.log(System.Logger.Level.TRACE,
                        () -> "handler QueryInterface(" + hex(requested) + ") -> "
                                + (match ? "S_OK" : "E_NOINTERFACE"));
                if (match) {
                    ppv.reinterpret(ValueLayout.ADDRESS.byteSize())
                            .set(ValueLayout.ADDRESS, 0, object);
                    // A successful QueryInterface hands out a new reference, so the count rises
                    // just as with an explicit AddRef.
                    addRef(self);
                    return S_OK;
                }
                // On refusal the out pointer is set to null, as callers of QueryInterface expect.
                ppv.reinterpret(ValueLayout.ADDRESS.byteSize()).set(ValueLayout.ADDRESS, 0, MemorySegment.NULL);
                return E_NOINTERFACE;
            } catch (Throwable throwable) {
                return E_NOINTERFACE;
            }
        }

        /**
         * The object and its vtable stay valid only as long as the arena that allocated them is
         * reachable, so while WinRT holds a reference the session (and with it the arena) is kept
         * in {@link #HELD}.
         */
        int addRef(MemorySegment self) {
            // The static HELD set strongly references this Session, and through it the arena and
            // stubs, while the count is above zero. For example, the first AddRef goes 0 → 1 and
            // adds the Session; a second goes 1 → 2 and changes nothing.
            synchronized (HELD) {
                if (references++ == 0) {
                    HELD.add(this);
                }
                return references;
            }
        }

        /**
         * Continuing the example, Release goes 2 → 1 and keeps the Session; the next goes 1 → 0
         * and drops it from HELD.
         */
        int release(MemorySegment self) {
            synchronized (HELD) {
                if (--references == 0) {
                    HELD.remove(this);
                }
                return references;
            }
        }

        /**
         * Once a match is stored, later frames return at once. compareAndSet lets only one racing
         * callback store its bytes and count down. Every path returns S_OK.
         */
        int invoke(MemorySegment self, MemorySegment sender, MemorySegment args) {
            try {
                LOG.log(System.Logger.Level.TRACE, "Received callback fired");
                if (found.get() != null || args.address() == 0) {
                    return S_OK;
                }
                byte[] advert = extractAdvert(arena, args, matches);
                if (advert != null && found.compareAndSet(null, advert)) {
                    LOG.log(System.Logger.Level.DEBUG, "matched a caBLE advertisement; signalling the ceremony");
                    latch.countDown();
                }
            } catch (Throwable ignored) {
                // Never let an exception escape the COM upcall.
            }
            return S_OK;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Advertisement / data-section extraction.
    // ---------------------------------------------------------------------------------------

    /**
     * Reads the received advertisement's data sections and returns the first whose section contents
     * pass {@code matches}, or null.
     */
    private static byte[] extractAdvert(
            Arena outer, MemorySegment args, Predicate<byte[]> matches) {
        // A confined arena per callback holds the out-slots and is freed on return. Each COM
        // pointer obtained is released in its own nested finally, in the reverse order of
        // acquisition.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment advertisement = out(arena, args, ARGS_GET_ADVERTISEMENT);
            // A failed get_Advertisement comes back as NULL from out, so the frame is skipped.
            if (advertisement.address() == 0) return null;
            try {
                MemorySegment sections = out(arena, advertisement, ADVERTISEMENT_GET_DATA_SECTIONS);
                if (sections.address() == 0) {
                    LOG.log(System.Logger.Level.TRACE, "  no data sections");
                    return null;
                }
                try {
                    MemorySegment sizeSlot = arena.allocate(ValueLayout.JAVA_INT);
                    int sizeHr = hresult(sections, VECTOR_GET_SIZE, FunctionDescriptor.of(
                            ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS), sizeSlot);
                    if (sizeHr != S_OK) return null;
                    int size = sizeSlot.get(ValueLayout.JAVA_INT, 0);
                    LOG.log(System.Logger.Level.TRACE, () -> "  advertisement has " + size + " data section(s)");
                    // Sections are tried in vector order, and the first that yields a match ends
                    // the scan.
                    for (int i = 0; i < size; i++) {
                        MemorySegment itemSlot = arena.allocate(ValueLayout.ADDRESS);
                        int getAtHr = hresult(sections, VECTOR_GET_AT, FunctionDescriptor.of(
                                ValueLayout.JAVA_INT,
                                ValueLayout.ADDRESS,
                                ValueLayout.JAVA_INT,
                                ValueLayout.ADDRESS), i, itemSlot);
                        // A failed GetAt or a null item skips only that index; the rest are still
                        // tried.
                        if (getAtHr != S_OK) continue;
                        MemorySegment section = itemSlot.get(ValueLayout.ADDRESS, 0);
                        if (section.address() == 0) continue;
                        try {
                            byte[] advert = matchSection(arena, section, matches);
                            if (advert != null) {
                                return advert;
                            }
                        } finally {
                            // The section is released even when it matched, because the returned
                            // candidate is a Java copy made by matchSection.
                            release(section);
                        }
                    }
                    return null;
                } finally {
                    release(sections);
                }
            } finally {
                release(advertisement);
            }
        }
    }

    /**
     * Returns the candidate advertisement encoded in a single data section, or null.
     */
    private static byte[] matchSection(Arena arena, MemorySegment section, Predicate<byte[]> matches) {
        // The data type byte is read only for the trace log; -1 there marks a failed read.
        MemorySegment typeSlot = arena.allocate(ValueLayout.JAVA_BYTE);
        int typeHr = hresult(section, SECTION_GET_DATA_TYPE, FunctionDescriptor.of(
                ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS), typeSlot);
        int type = typeHr == S_OK ? (typeSlot.get(ValueLayout.JAVA_BYTE, 0) & 0xFF) : -1;

        // A null return covers a missing buffer, a failed length or byte-access call, or a length
        // outside 1 to 64.
        byte[] bytes = readSectionBytes(arena, section);
        if (bytes == null) {
            return null;
        }
        LOG.log(System.Logger.Level.TRACE,
                () -> "  section type=0x" + Integer.toHexString(type)
                        + " len=" + bytes.length + " data=" + hex(bytes));

        // An offset yields a candidate only when exactly ADVERT_SIZE bytes remain after it. With
        // ADVERT_SIZE of 20, a 22-byte section is tried only at offset 2 and a 36-byte one only at
        // 16; a 25-byte section fits no offset.
        for (int offset : new int[]{0, 2, 16}) {
            if (bytes.length - offset == HybridCrypto.ADVERT_SIZE) {
                byte[] candidate = Arrays.copyOfRange(bytes, offset, offset + HybridCrypto.ADVERT_SIZE);
                if (matches.test(candidate)) {
                    return candidate;
                }
            }
        }
        // Otherwise try the section's trailing 20 bytes.
        if (bytes.length > HybridCrypto.ADVERT_SIZE) {
            // For a 25-byte section this is bytes 5 to 24. For lengths 22 or 36 it repeats the
            // candidate already tried above.
            byte[] trailing = Arrays.copyOfRange(bytes, bytes.length - HybridCrypto.ADVERT_SIZE, bytes.length);
            if (matches.test(trailing)) {
                return trailing;
            }
        }
        return null;
    }

    /**
     * Reads a section's {@code getData()} IBuffer contents via {@code IBufferByteAccess}.
     */
    private static byte[] readSectionBytes(Arena arena, MemorySegment section) {
        // The IBuffer from getData is released in the outer finally and the byte-access interface
        // in the inner one, so neither leaks on any return path.
        MemorySegment buffer = out(arena, section, SECTION_GET_DATA);
        if (buffer.address() == 0) {
            return null;
        }
        try {
            MemorySegment lengthSlot = arena.allocate(ValueLayout.JAVA_INT);
            int lengthHr = hresult(buffer, BUFFER_GET_LENGTH, FunctionDescriptor.of(
                    ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS), lengthSlot);
            if (lengthHr != S_OK) {
                return null;
            }
            int length = lengthSlot.get(ValueLayout.JAVA_INT, 0);
            // Empty buffers and buffers over 64 bytes are rejected before any raw memory is
            // touched, which also bounds the reinterpret below.
            if (length <= 0 || length > 64) {
                return null;
            }
            // The IBuffer is queried for IBufferByteAccess, whose Buffer slot exposes a pointer to
            // the bytes.
            MemorySegment byteAccess = queryInterface(arena, buffer, IID_IBUFFER_BYTE_ACCESS);
            if (byteAccess.address() == 0) {
                return null;
            }
            try {
                MemorySegment dataSlot = arena.allocate(ValueLayout.ADDRESS);
                int dataHr = hresult(byteAccess, BYTE_ACCESS_BUFFER, FunctionDescriptor.of(
                        ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS), dataSlot);
                if (dataHr != S_OK) {
                    return null;
                }
                MemorySegment data = dataSlot.get(ValueLayout.ADDRESS, 0);
                if (data.address() == 0) {
                    return null;
                }
                // The pointer belongs to the buffer, so its bytes are copied into a Java array
                // before the finally blocks release the buffer.
                return data.reinterpret(length).toArray(ValueLayout.JAVA_BYTE);
            } finally {
                release(byteAccess);
            }
        } finally {
            release(buffer);
        }
    }

    /**
     * Formats an {@code HRESULT} as a hex string for logging.
     */
    private static String hr(int hresult) {
        // Integer.toHexString prints the unsigned bit pattern, so E_NOINTERFACE appears as
        // 0x80004002 rather than a negative number.
        return "0x" + Integer.toHexString(hresult);
    }

    /**
     * Hex-encodes a byte array for logging.
     */
    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    // ---------------------------------------------------------------------------------------
    // Generic COM plumbing.
    // ---------------------------------------------------------------------------------------

    /**
     * Calls a COM getter at the given vtable slot and returns its out-pointer, or
     * {@code MemorySegment.NULL} on failure.
     */
    private static MemorySegment out(Arena arena, MemorySegment iface, int slot) {
        // Fits getters shaped (this, out pointer). A non-S_OK HRESULT maps to NULL, so callers
        // test address() == 0 instead of checking HRESULTs.
        MemorySegment outSlot = arena.allocate(ValueLayout.ADDRESS);
        int hr =
                hresult(
                        iface,
                        slot,
                        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
                        outSlot);
        if (hr != S_OK) {
            return MemorySegment.NULL;
        }
        return outSlot.get(ValueLayout.ADDRESS, 0);
    }

    /**
     * QueryInterface(iface, iid) → returns the cast interface pointer, or {@code MemorySegment.NULL}
     * on failure.
     */
    private static MemorySegment queryInterface(Arena arena, MemorySegment iface, String iid) {
        // The IID text is converted to a native GUID struct in the caller's arena. A returned
        // pointer carries a reference that the caller must release.
        MemorySegment outSlot = arena.allocate(ValueLayout.ADDRESS);
        int hr =
                hresult(
                        iface,
                        QUERY_INTERFACE,
                        FunctionDescriptor.of(
                                ValueLayout.JAVA_INT,
                                ValueLayout.ADDRESS,
                                ValueLayout.ADDRESS,
                                ValueLayout.ADDRESS),
                        guid(arena, iid),
                        outSlot);
        if (hr != S_OK) {
            return MemorySegment.NULL;
        }
        return outSlot.get(ValueLayout.ADDRESS, 0);
    }

    /**
     * NULL pointers are skipped, so callers can release the result of out or queryInterface
     * without checking it first.
     */
    private static void release(MemorySegment iface) {
        if (iface.address() != 0) {
            hresult(iface, RELEASE, FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
        }
    }

    /**
     * Invokes a COM method by vtable slot and returns its HRESULT.
     *
     * <p>The interface pointer is dereferenced once to get the vtable, then the slot is read to get
     * the function pointer.
     */
    private static int hresult(
            MemorySegment iface, int slot, FunctionDescriptor descriptor, Object... args) {
        // The interface pointer is widened to one pointer so its first word, the vtable address,
        // can be read.
        MemorySegment vtable =
                iface.reinterpret(ValueLayout.ADDRESS.byteSize()).get(ValueLayout.ADDRESS, 0);
        // The vtable is widened just far enough to reach the slot: slot 19 needs 20 pointers, 160
        // bytes on 64-bit.
        MemorySegment function =
                vtable.reinterpret(ValueLayout.ADDRESS.byteSize() * (slot + 1L))
                        .getAtIndex(ValueLayout.ADDRESS, slot);
        // A downcall handle is linked on each call from the caller's descriptor, whose first
        // argument must be the interface pointer.
        MethodHandle handle = LINKER.downcallHandle(function, descriptor);
        // The interface pointer is prepended as the implicit this argument every COM method takes.
        Object[] all = new Object[args.length + 1];
        all[0] = iface;
        System.arraycopy(args, 0, all, 1, args.length);
        try {
            return (int) handle.invokeWithArguments(all);
        } catch (Throwable throwable) {
            // Any failure of the native call, including an argument that does not fit the
            // descriptor, surfaces as IllegalStateException.
            throw new IllegalStateException("COM call failed", throwable);
        }
    }

    private static MethodHandle handle(SymbolLookup lookup, String name, FunctionDescriptor descriptor) {
        // findOrThrow throws NoSuchElementException if combase.dll does not export the name.
        return LINKER.downcallHandle(lookup.findOrThrow(name), descriptor);
    }

    private static int invoke(MethodHandle handle, Object... args) {
        try {
            // The handles used here return an int HRESULT, hence the cast.
            return (int) handle.invokeWithArguments(args);
        } catch (Throwable throwable) {
            throw new IllegalStateException("runtime call failed", throwable);
        }
    }

    private static MemorySegment guid(Arena arena, String iid) {
        // The struct-order bytes are copied into native memory that lives as long as the given
        // arena.
        return arena.allocateFrom(ValueLayout.JAVA_BYTE, guidBytes(iid));
    }

    /**
     * Converts a canonical 36-char textual GUID into the 16-byte COM GUID struct layout.
     */
    public static byte[] guidBytes(String iid) {
        // The input must be 36 characters with four hyphens, leaving 32 hex digits; other shapes
        // throw from substring or parseInt.
        String hex = iid.replace("-", "");
        byte[] raw = new byte[16];
        for (int i = 0; i < 16; i++) {
            raw[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        // For IID_IWATCHER, the bytes A6 AC 33 6F F3 D3 42 97 become 6F 33 AC A6 D3 F3 97 42, and
        // the last eight stay as they are.
        return toStructLayout(raw);
    }

    /**
     * Computes the 16-byte COM GUID struct for a WinRT parameterized-interface IID:
     * {@code uuid_v5_sha1(PINTERFACE_NAMESPACE, signature)}.
     */
    public static byte[] parameterizedIidBytes(String signature) {
        // The namespace is kept in canonical order, not struct order, because the name-based hash
        // runs over the big-endian UUID bytes.
        byte[] namespace = new byte[16];
        String hex = PINTERFACE_NAMESPACE.replace("-", "");
        for (int i = 0; i < 16; i++) {
            namespace[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        // The signature is hashed as UTF-8, and only the finished UUID is reordered into struct
        // layout.
        return toStructLayout(uuidV5(namespace, signature.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * RFC 4122 name-based UUID (version 5, SHA-1), in canonical byte order.
     */
    public static byte[] uuidV5(byte[] namespace, byte[] name) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance(SHA_1);
            sha1.update(namespace);
            sha1.update(name);
            byte[] digest = sha1.digest();
            // The 20-byte SHA-1 digest is cut to its first 16 bytes.
            byte[] uuid = Arrays.copyOf(digest, 16);
            // The high nibble of byte 6 becomes the version 5, so a digest byte 0xAB becomes 0x5B.
            uuid[6] = (byte) ((uuid[6] & 0x0F) | 0x50);
            // The top two bits of byte 8 become the variant bits 10, so 0xFF becomes 0xBF.
            uuid[8] = (byte) ((uuid[8] & 0x3F) | 0x80);
            return uuid;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(SHA_1 + " is unavailable", e);
        }
    }

    /**
     * Converts a canonically-ordered 16-byte GUID into the 16-byte COM GUID struct layout.
     */
    private static byte[] toStructLayout(byte[] canonical) {
        // The first three GUID fields (4, 2 and 2 bytes) are stored little-endian in the struct,
        // so each is byte-reversed. The final eight bytes are a plain byte array and are copied
        // unchanged.
        byte[] out = new byte[16];
        out[0] = canonical[3];
        out[1] = canonical[2];
        out[2] = canonical[1];
        out[3] = canonical[0];
        out[4] = canonical[5];
        out[5] = canonical[4];
        out[6] = canonical[7];
        out[7] = canonical[6];
        System.arraycopy(canonical, 8, out, 8, 8);
        return out;
    }
}
