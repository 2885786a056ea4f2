package com.github.tallanex.warden.backend.macos;

import com.github.tallanex.warden.backend.macos.bindings.ObjC;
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
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.ref.Reference;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * {@link HybridBleScanner} for Apple macOS, driven entirely through the
 * CoreBluetooth Objective-C runtime over the Foreign Function &amp; Memory API.
 *
 * <p>The scan talks to {@code CBCentralManager} at the Objective-C level and is
 * run as follows:
 *
 * <ol>
 *   <li>A private serial {@code dispatch_queue_t} is created and an Objective-C
 *       class implementing {@code CBCentralManagerDelegate} is synthesised at
 *       runtime via {@code objc_allocateClassPair} / {@code class_addMethod} /
 *       {@code objc_registerClassPair}, with its two callbacks backed
 *       by FFM {@link Linker#upcallStub upcall stubs}.</li>
 *   <li>A {@code CBCentralManager} is created with that delegate on the private
 *       queue. CoreBluetooth then delivers {@code centralManagerDidUpdateState:}.</li>
 *   <li>Once the manager reports the powered-on state, a general scan is
 *       started ({@code scanForPeripheralsWithServices:options:} with a nil
 *       service list and no options). CoreBluetooth delivers
 *       {@code centralManager:didDiscoverPeripheral:advertisementData:RSSI:}
 *       for discovered peripherals; the scanner reads the
 *       {@code kCBAdvDataServiceData} dictionary out of the
 *       {@code NSDictionary *advertisementData} and tests each payload against
 *       the caBLE service-data matcher.</li>
 * </ol>
 *
 * <p>Each scan synthesises its own uniquely named delegate class; a per-scan
 * {@link Session} carries the predicate, the captured advertisement, and a
 * one-shot {@link CountDownLatch} so the scan ends the instant a match arrives
 * or Bluetooth is reported unavailable.
 */
public final class MacosBleScanner implements HybridBleScanner {
    private static final System.Logger LOG = Log.get(MacosBleScanner.class);

    private static final String COREBLUETOOTH = "/System/Library/Frameworks/CoreBluetooth.framework/CoreBluetooth";

    // CBManagerState values we care about (CBCentralManager.h).
    private static final int CB_MANAGER_STATE_UNSUPPORTED = 2;
    private static final int CB_MANAGER_STATE_UNAUTHORIZED = 3;
    private static final int CB_MANAGER_STATE_POWERED_OFF = 4;
    private static final int CB_MANAGER_STATE_POWERED_ON = 5;

    /** Monotonic counter so each delegate class name is unique for the JVM. */
    private static final AtomicInteger DELEGATE_SERIAL = new AtomicInteger();

    @Override
    public byte[] awaitAdvertisement(Predicate<byte[]> matches, Duration timeout) throws PasskeyException, InterruptedException {
        LOG.log(System.Logger.Level.INFO, () -> "Starting CoreBluetooth caBLE advertisement scan (timeout=" + timeout + ")");

        // Auto arena so the upcall stubs and native allocations stay valid for the whole scan; the
        // reachability fence at the end keeps it from being collected while CoreBluetooth can call in.
        var arena = Arena.ofAuto();
        LOG.log(System.Logger.Level.TRACE, () -> "dlopen(" + COREBLUETOOTH + ")");
        // Loading the framework makes CBCentralManager known to the runtime before objc_getClass
        // looks it up.
        ObjC.dlopen(arena, COREBLUETOOTH);

        // Per-scan state the delegate upcalls report into.
        var session = new Session(matches);

        // Synthesise the delegate class and an instance carrying the session.
        var delegateClass = buildDelegateClass(arena, session);
        var delegate = ObjC.msgSend(
                ObjC.msgSend(delegateClass, ObjC.sel("alloc")),
                ObjC.sel("init"));

        // A private serial queue so the delegate never blocks the latch thread.
        var queue = dispatchQueueCreate(arena, "com.github.tallanex.warden.cable");

        // initWithDelegate:queue: kicks off the scan via centralManagerDidUpdateState:.
        LOG.log(System.Logger.Level.TRACE, "msgSend: alloc/initWithDelegate:queue: on CBCentralManager");
        var managerClass = ObjC.objc_getClass("CBCentralManager");
        // Scanning does not start here; it starts on the private queue once the state callback
        // reports powered on.
        var manager = ObjC.msgSend(
                ObjC.msgSend(managerClass, ObjC.sel("alloc")),
                ObjC.sel("initWithDelegate:queue:"),
                delegate,
                queue);

        try {
            // Block until a matching advertisement arrives or the scan times out.
            if (!session.latch.await(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                LOG.log(System.Logger.Level.WARNING, "No nearby device advertised over Bluetooth before the timeout elapsed");
                throw new PasskeyTimedOutException("no nearby device advertised over Bluetooth in time");
            }
            // Both exit paths share the one latch, so after a successful await either failure or
            // found has been set first; failure is checked first so an unavailable state is
            // reported instead of returning null.
            var failure = session.failure.get();
            if (failure != null) {
                throw failure;
            }
            LOG.log(System.Logger.Level.DEBUG, () -> "caBLE scan complete; returning matched advertisement (" + (session.found.get() != null ? session.found.get().length : 0) + " bytes)");
            // The value read here was published before countDown, and await orders that write
            // before this read.
            return session.found.get();
        } finally {
            // Stop scanning and detach the delegate before tearing down.
            LOG.log(System.Logger.Level.DEBUG, "Stopping CoreBluetooth scan and detaching delegate");
            // Runs on every exit, including timeout and failure, so scanning stops and
            // CoreBluetooth no longer calls into this scan's delegate.
            ObjC.msgSendVoid(manager, ObjC.sel("stopScan"));
            ObjC.msgSendVoid(manager, ObjC.sel("setDelegate:"), MemorySegment.NULL);
            // Drops the references that alloc and dispatch_queue_create returned.
            ObjC.msgSendVoid(manager, ObjC.sel("release"));
            ObjC.msgSendVoid(delegate, ObjC.sel("release"));
            ObjC.msgSendVoid(queue, ObjC.sel("release"));
            Reference.reachabilityFence(arena);
        }
    }

    /** Builds and registers a {@code CBCentralManagerDelegate} subclass wired to {@code session}. */
    private static MemorySegment buildDelegateClass(Arena arena, Session session) {
        var linker = Linker.nativeLinker();
        var lookup = MethodHandles.lookup();
        try {
            var nsObject = ObjC.objc_getClass("NSObject");
            // Objective-C class names are global to the process, so each scan needs a fresh name;
            // the serial makes the first one end in 1.
            var name = "WardenCableDelegate" + DELEGATE_SERIAL.incrementAndGet();
            LOG.log(System.Logger.Level.TRACE, () -> "Synthesising CoreBluetooth delegate class " + name);
            var cls = ObjC.allocateClassPair(nsObject, name);
            // allocateClassPair returns a nil class, for example when the name is already taken.
            if (cls.address() == 0L) {
                LOG.log(System.Logger.Level.ERROR, "Could not create the CoreBluetooth delegate class");
                // This exception is caught below and rethrown wrapped in an IllegalStateException,
                // so callers see an unchecked exception.
                throw new PasskeyFailedException("could not create the CoreBluetooth delegate class");
            }

            // - (void)centralManagerDidUpdateState:(CBCentralManager *)central
            var stateMh = lookup.bind(session, "onUpdateState",
                    MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, MemorySegment.class));
            // Three addresses: self, _cmd and the central manager, matching the v@:@ encoding
            // below.
            var stateStub = linker.upcallStub(stateMh,
                    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
                    arena);
            // v@:@ means a void return, an object receiver, a selector and one object argument.
            ObjC.addMethod(cls, ObjC.sel("centralManagerDidUpdateState:"), stateStub, "v@:@");

            // - (void)centralManager:(CBCentralManager *)central
            //   didDiscoverPeripheral:(CBPeripheral *)peripheral
            //   advertisementData:(NSDictionary<NSString *,id> *)advertisementData
            //   RSSI:(NSNumber *)RSSI
            var discoverMh = lookup.bind(session, "onDiscover",
                    MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, MemorySegment.class,
                            MemorySegment.class, MemorySegment.class, MemorySegment.class));
            // Six addresses: self, _cmd, then central, peripheral, advertisement dictionary and
            // RSSI, matching v@:@@@@.
            var discoverStub = linker.upcallStub(discoverMh,
                    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
                    arena);
            ObjC.addMethod(cls, ObjC.sel("centralManager:didDiscoverPeripheral:advertisementData:RSSI:"),
                    discoverStub, "v@:@@@@");

            // The class has to be registered before it is instantiated by alloc in
            // awaitAdvertisement.
            ObjC.registerClassPair(cls);
            LOG.log(System.Logger.Level.DEBUG, () -> "Registered CoreBluetooth delegate class " + name);
            return cls;
        } catch (PasskeyException e) {
            LOG.log(System.Logger.Level.ERROR, "Failed to build the CoreBluetooth delegate class", e);
            throw new IllegalStateException(e);
        } catch (ReflectiveOperationException e) {
            LOG.log(System.Logger.Level.ERROR, "Could not bind the CoreBluetooth delegate upcalls", e);
            throw new IllegalStateException("could not bind the CoreBluetooth delegate upcalls", e);
        }
    }

    /** Creates a serial {@code dispatch_queue_t} with the given label. */
    private static MemorySegment dispatchQueueCreate(Arena arena, String label) {
        LOG.log(System.Logger.Level.TRACE, () -> "dispatch_queue_create(label=" + label + ")");
        var linker = Linker.nativeLinker();
        // The downcall handle is looked up again on every call; the label string lives in the
        // caller's arena.
        var create = linker.downcallHandle(
                linker.defaultLookup().findOrThrow("dispatch_queue_create"),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
        try {
            // NULL attributes requests a serial queue.
            return (MemorySegment) create.invokeExact(arena.allocateFrom(label), MemorySegment.NULL);
        } catch (Throwable t) {
            LOG.log(System.Logger.Level.ERROR, "Could not create a dispatch queue", t);
            throw new IllegalStateException("could not create a dispatch queue", t);
        }
    }

    /**
     * Walks the {@code kCBAdvDataServiceData} payloads of an advertisement
     * dictionary and returns the first 20-byte one the caBLE matcher accepts,
     * or {@code null} if none does.
     */
    private static byte[] extractAdvert(MemorySegment advertisementData, Predicate<byte[]> matches) {
        if (advertisementData.address() == 0L) {
            return null;
        }
        // Key strings are freed when this callback returns; the confined arena is created and
        // closed on the same callback thread.
        try (var scratch = Arena.ofConfined()) {
            // advertisementData is an NSDictionary; each value is an NSData keyed
            // by a service CBUUID. Pull the dict for the service-data key and
            // walk it.
            var serviceDataDict = ObjC.msgSend(advertisementData, ObjC.sel("objectForKey:"),
                    ObjC.nsString(scratch, "kCBAdvDataServiceData"));

            if (serviceDataDict.address() == 0L) {
                return null;
            }

            // serviceDataDict is an NSDictionary<CBUUID *, NSData *>; walk values.
            var enumerator = ObjC.msgSend(serviceDataDict, ObjC.sel("objectEnumerator"));
            // nextObject returns nil once the values run out, which ends the loop.
            for (var nsData = ObjC.msgSend(enumerator, ObjC.sel("nextObject"));
                 nsData.address() != 0L;
                 nsData = ObjC.msgSend(enumerator, ObjC.sel("nextObject"))) {
                var bytes = ObjC.dataToBytes(nsData);
                if (bytes != null) {
                    LOG.log(System.Logger.Level.TRACE, () -> "Discovered advertisement service-data (" + bytes.length + " bytes): " + HexFormat.of().formatHex(bytes));
                }
                // Only 20-byte payloads reach the matcher; payloads of other lengths, and those
                // that cannot be read, are skipped.
                if (bytes != null && bytes.length == HybridCrypto.ADVERT_SIZE && matches.test(bytes)) {
                    LOG.log(System.Logger.Level.DEBUG, () -> "caBLE advertisement matched (" + bytes.length + " bytes)");
                    return bytes;
                }
            }
            // Null means no payload matched, and scanning continues.
            return null;
        }
    }

    /** Per-scan state shared between the delegate upcalls and {@link #awaitAdvertisement}. */
    private static final class Session {
        private final Predicate<byte[]> matches;
        private final AtomicReference<byte[]> found = new AtomicReference<>();
        private final AtomicReference<PasskeyException> failure = new AtomicReference<>();
        /**
         * Count of one: the first match or unavailable state releases the waiter, and later
         * countDown calls have no effect.
         */
        private final CountDownLatch latch = new CountDownLatch(1);

        private Session(Predicate<byte[]> matches) {
            this.matches = matches;
        }

        /** centralManagerDidUpdateState: */
        void onUpdateState(MemorySegment self, MemorySegment cmd, MemorySegment central) {
            try {
                // The state is read as a long and narrowed to int; the values compared here fit.
                var state = (int) ObjC.msgSendLong(central, ObjC.sel("state"));
                LOG.log(System.Logger.Level.DEBUG, () -> "CBManagerState changed to " + state);
                // Other states, such as unknown or resetting, do nothing and the scan waits for
                // the next state callback.
                if (state == CB_MANAGER_STATE_POWERED_ON) {
                    LOG.log(System.Logger.Level.DEBUG, "Bluetooth powered on; starting scan for peripherals");
                    // No service filter; payloads are matched in extractAdvert.
                    ObjC.msgSendVoid(central, ObjC.sel("scanForPeripheralsWithServices:options:"),
                            MemorySegment.NULL,
                            MemorySegment.NULL);
                } else if (state == CB_MANAGER_STATE_UNSUPPORTED
                        || state == CB_MANAGER_STATE_UNAUTHORIZED
                        || state == CB_MANAGER_STATE_POWERED_OFF) {
                    LOG.log(System.Logger.Level.WARNING, () -> "Bluetooth unavailable: " + unavailable(state));
                    // The first failure wins; later state changes cannot replace it.
                    failure.compareAndSet(null, new PasskeyUnavailableException(unavailable(state)));
                    latch.countDown();
                }
            } catch (Throwable ignored) {
                LOG.log(System.Logger.Level.TRACE, "Ignored error in centralManagerDidUpdateState:", ignored);
                // Never let an exception escape an upcall stub; the scan times
                // out and surfaces a PasskeyTimedOutException instead.
            }
        }

        private static String unavailable(int state) {
            return switch (state) {
                case CB_MANAGER_STATE_UNSUPPORTED -> "this Mac has no Bluetooth Low Energy support";
                case CB_MANAGER_STATE_UNAUTHORIZED -> "Bluetooth access is not authorized (grant the application Bluetooth permission)";
                case CB_MANAGER_STATE_POWERED_OFF -> "Bluetooth is powered off";
                default -> "Bluetooth is unavailable (CBManagerState " + state + ")";
            };
        }

        /** centralManager:didDiscoverPeripheral:advertisementData:RSSI: */
        void onDiscover(MemorySegment self, MemorySegment cmd, MemorySegment central, MemorySegment peripheral,
                        MemorySegment advertisementData, MemorySegment rssi) {
            try {
                // Once a match is stored, later advertisements are not parsed.
                if (found.get() != null) {
                    return;
                }
                LOG.log(System.Logger.Level.TRACE, "centralManager:didDiscoverPeripheral: inspecting advertisement");
                var bytes = extractAdvert(advertisementData, matches);
                // compareAndSet keeps only the first match, even if callbacks race.
                if (bytes != null && found.compareAndSet(null, bytes)) {
                    LOG.log(System.Logger.Level.DEBUG, "Matched caBLE advertisement; signalling the waiting scan");
                    latch.countDown();
                }
            } catch (Throwable ignored) {
                LOG.log(System.Logger.Level.TRACE, "Ignored error in centralManager:didDiscoverPeripheral:", ignored);
                // Never let an exception escape an upcall stub; keep scanning.
            }
        }
    }
}
