/*
 * Waits for a caBLE Bluetooth advertisement by driving BlueZ over the system D-Bus through libdbus
 * native calls. awaitAdvertisement connects, runs a preflight that checks the adapters' Powered
 * property, starts discovery on hci0, then polls GetManagedObjects every 300 ms until the
 * predicate accepts a value, the deadline passes or the thread is interrupted. Discovery is
 * stopped in a finally block. Each poll walks the reply through a chain of parsers (managed
 * objects, interfaces, properties, ServiceData, byte array), each nesting DBusMessageIter buffers
 * allocated from that poll's own confined arena. The only state the methods share is the
 * connection and the constants.
 */
package com.github.tallanex.warden.backend.linux;

import com.github.tallanex.warden.backend.linux.bindings.Dbus;
import com.github.tallanex.warden.exception.PasskeyException;
import com.github.tallanex.warden.exception.PasskeyFailedException;
import com.github.tallanex.warden.exception.PasskeyTimedOutException;
import com.github.tallanex.warden.exception.PasskeyUnavailableException;
import com.github.tallanex.warden.hybrid.HybridBleScanner;
import com.github.tallanex.warden.hybrid.crypto.HybridCrypto;
import com.github.tallanex.warden.util.Log;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.time.Duration;
import java.util.HexFormat;
import java.util.function.Predicate;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;

/**
 * Listens passively for a caBLE Bluetooth advertisement with BlueZ (`org.bluez`):
 * it starts discovery on `hci0`, then polls `GetManagedObjects` and looks for a
 * device whose `org.bluez.Device1` `ServiceData` value matches the advert.
 */
public final class LinuxBleScanner implements HybridBleScanner {
    private static final System.Logger LOG = Log.get(LinuxBleScanner.class);

    // BlueZ's well-known bus name and the Bluetooth adapter we scan with.
    private static final String BLUEZ = "org.bluez";
    /**
     * Discovery is started and stopped only on this adapter, while the preflight accepts any
     * powered Adapter1 object.
     */
    private static final String ADAPTER_PATH = "/org/bluez/hci0";
    private static final String ADAPTER_IFACE = "org.bluez.Adapter1";
    private static final String DEVICE_IFACE = "org.bluez.Device1";
    /**
     * Calling GetManagedObjects on this interface at path "/" returns every object BlueZ exports,
     * with all of its interfaces and properties, in one reply.
     */
    private static final String OBJECT_MANAGER_IFACE = "org.freedesktop.DBus.ObjectManager";

    // Method-call timeout, in milliseconds, for each D-Bus round trip.
    private static final int SEND_TIMEOUT_MILLIS = 2000;
    // How long to wait between `GetManagedObjects` polls for a new advertisement.
    private static final long POLL_INTERVAL_MILLIS = 300;

    // D-Bus type signatures used to walk the parsed reply (they equal the ASCII codes).
    private static final int TYPE_ARRAY = 'a';
    /**
     * Dict entries appear only inside arrays. Each walking loop stops once the iterator's type is
     * no longer 'e', which includes the end of the container, where libdbus reports
     * DBUS_TYPE_INVALID (0).
     */
    private static final int TYPE_DICT_ENTRY = 'e';
    private static final int TYPE_VARIANT = 'v';
    private static final int TYPE_BYTE = 'y';
    private static final int TYPE_BOOLEAN = 'b';

    // Buffer sizes for libdbus's DBusError and DBusMessageIter structs, and the offset of DBusError's message.
    private static final long DBUS_ERROR_SIZE = 64;
    /**
     * Must be at least as large as libdbus's DBusMessageIter. One buffer is allocated for each
     * level of nesting visited.
     */
    private static final long DBUS_MESSAGE_ITER_SIZE = 128;
    /**
     * DBusError starts with a name pointer followed by a message pointer, so on a 64-bit platform
     * the message pointer sits at byte 8.
     */
    private static final long DBUS_ERROR_MESSAGE_OFFSET = 8;

    /**
     * Returns the first ServiceData value of HybridCrypto.ADVERT_SIZE bytes that the predicate
     * accepts. It throws PasskeyFailedException when the bus can't be reached,
     * PasskeyUnavailableException from the preflight, PasskeyTimedOutException at the deadline,
     * and InterruptedException on interrupt.
     */
    @Override
    public byte[] awaitAdvertisement(Predicate<byte[]> matches, Duration timeout)
            throws PasskeyException, InterruptedException {
        LOG.log(System.Logger.Level.INFO,
                () -> "Scanning for a caBLE Bluetooth advertisement (timeout=" + timeout + ")");
        // Every native buffer here, including the strings callVoidMethod allocates for both calls,
        // lives until this try ends. That is why the StopDiscovery call in the inner finally stays
        // inside it.
        try (var arena = Arena.ofConfined()) {
            var error = arena.allocate(DBUS_ERROR_SIZE);
            Dbus.dbus_error_init(error);
            LOG.log(System.Logger.Level.TRACE, "dbus_bus_get(DBUS_BUS_SYSTEM)");
            // A zero address means the connection failed and libdbus has filled in the error
            // struct.
            var connection = Dbus.dbus_bus_get(Dbus.DBUS_BUS_SYSTEM(), error);
            if (connection.address() == 0) {
                // The text is read before dbus_error_free, because freeing releases the message
                // string the pointer refers to.
                var detail = errorText(error);
                Dbus.dbus_error_free(error);
                var failure = new PasskeyFailedException("could not connect to the system D-Bus: " + detail);
                LOG.log(System.Logger.Level.ERROR, "could not connect to the system D-Bus: " + detail, failure);
                throw failure;
            }
            LOG.log(System.Logger.Level.DEBUG, "connected to the system D-Bus");
            // The preflight can throw before discovery starts, so that path never reaches the
            // StopDiscovery finally block.
            checkAdapterAvailable(connection);
            LOG.log(System.Logger.Level.DEBUG, "calling Adapter1.StartDiscovery on " + ADAPTER_PATH);
            // callVoidMethod ignores any error, so a failed StartDiscovery does not stop the loop
            // from polling.
            callVoidMethod(arena, connection, ADAPTER_PATH, ADAPTER_IFACE, "StartDiscovery");
            try {
                // The deadline is checked before each poll. With a 1 s timeout, polls run at about
                // 0, 0.3, 0.6 and 0.9 s, and the check near 1.2 s throws. Each poll can block for
                // up to 2 s, so the real wait can overshoot.
                var deadline = System.nanoTime() + timeout.toNanos();
                while (true) {
                    if (System.nanoTime() >= deadline) {
                        LOG.log(System.Logger.Level.DEBUG, "no caBLE advertisement seen before the timeout elapsed");
                        throw new PasskeyTimedOutException("no nearby device advertised over Bluetooth in time");
                    }
                    // Thread.interrupted clears the flag before throwing. An interrupt during
                    // Thread.sleep below throws InterruptedException directly.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    LOG.log(System.Logger.Level.TRACE, "polling GetManagedObjects for a caBLE advertisement");
                    // poll returns null on any D-Bus failure as well as on no match, so a failed
                    // round trip just leads to another attempt after the sleep.
                    var advert = poll(connection, matches);
                    if (advert != null) {
                        LOG.log(System.Logger.Level.DEBUG, "caBLE advertisement matched; ending scan");
                        return advert;
                    }
                    Thread.sleep(POLL_INTERVAL_MILLIS);
                }
            } finally {
                LOG.log(System.Logger.Level.DEBUG, "calling Adapter1.StopDiscovery on " + ADAPTER_PATH);
                // Runs on a match, on the timeout and on an interrupt, so discovery is stopped
                // after each of those exits.
                callVoidMethod(arena, connection, ADAPTER_PATH, ADAPTER_IFACE, "StopDiscovery");
            }
        }
    }

    // Fails with PasskeyUnavailableException unless a Bluetooth adapter is powered on, inspecting
    // the adapters' `Powered` property from one `GetManagedObjects` reply.
    private static void checkAdapterAvailable(MemorySegment connection) throws PasskeyException {
        // This arena is separate from the caller's, so the preflight's message, error and iterator
        // buffers are freed as soon as it returns.
        try (var arena = Arena.ofConfined()) {
            var message = Dbus.dbus_message_new_method_call(
                    cString(arena, BLUEZ),
                    cString(arena, "/"),
                    cString(arena, OBJECT_MANAGER_IFACE),
                    cString(arena, "GetManagedObjects"));
            // If the call can't be built, the preflight is skipped instead of failing the scan.
            if (message.address() == 0) {
                return;
            }
            var error = arena.allocate(DBUS_ERROR_SIZE);
            Dbus.dbus_error_init(error);
            LOG.log(System.Logger.Level.TRACE, "dbus_connection_send_with_reply_and_block(GetManagedObjects) for the adapter preflight");
            var reply = Dbus.dbus_connection_send_with_reply_and_block(connection, message, SEND_TIMEOUT_MILLIS, error);
            Dbus.dbus_message_unref(message);
            // The error is freed without being read. A failed call shows up as a null reply,
            // handled next.
            Dbus.dbus_error_free(error);
            if (reply.address() == 0) {
                LOG.log(System.Logger.Level.TRACE, "adapter preflight got no reply; proceeding with the scan anyway");
                return;
            }
            try {
                var powered = findAdapterPowered(arena, reply);
                LOG.log(System.Logger.Level.DEBUG, () -> "adapter preflight result: powered=" + powered);
                // Null means the reply held no Adapter1 interface, or the reply did not have the
                // expected top-level array.
                if (powered == null) {
                    var failure = new PasskeyUnavailableException("no Bluetooth adapter is available");
                    LOG.log(System.Logger.Level.WARNING, "no Bluetooth adapter is available", failure);
                    throw failure;
                }
                if (!powered) {
                    var failure = new PasskeyUnavailableException("Bluetooth is powered off");
                    LOG.log(System.Logger.Level.WARNING, "Bluetooth is powered off", failure);
                    throw failure;
                }
            } finally {
                // The reply is released even when one of the exceptions above is thrown.
                Dbus.dbus_message_unref(reply);
            }
        }
    }

    // Returns whether an adapter is powered, or null when no adapter object is present. If several
    // `Adapter1` objects exist, a powered one wins over an unpowered one.
    private static Boolean findAdapterPowered(Arena arena, MemorySegment reply) {
        // Walks the same a{oa{sa{sv}}} layout as parseManagedObjects, but looks for Adapter1
        // instead of Device1.
        var top = iterator(arena);
        // dbus_message_iter_init returns 0 when the reply carries no arguments.
        if (Dbus.dbus_message_iter_init(reply, top) == 0 || argType(top) != TYPE_ARRAY) {
            return null;
        }
        var objects = iterator(arena);
        Dbus.dbus_message_iter_recurse(top, objects);
        Boolean result = null;
        while (argType(objects) == TYPE_DICT_ENTRY) {
            var objectEntry = iterator(arena);
            Dbus.dbus_message_iter_recurse(objects, objectEntry);
            // Steps past the object path key to reach that object's interface dictionary.
            Dbus.dbus_message_iter_next(objectEntry);
            if (argType(objectEntry) == TYPE_ARRAY) {
                var interfaces = iterator(arena);
                Dbus.dbus_message_iter_recurse(objectEntry, interfaces);
                while (argType(interfaces) == TYPE_DICT_ENTRY) {
                    var entry = iterator(arena);
                    Dbus.dbus_message_iter_recurse(interfaces, entry);
                    var name = readString(arena, entry);
                    Dbus.dbus_message_iter_next(entry);
                    if (ADAPTER_IFACE.equals(name) && argType(entry) == TYPE_ARRAY) {
                        var powered = readPowered(arena, entry);
                        // Example: if hci0 is off and hci1 is on, this returns TRUE. If both are
                        // off, the result is FALSE. An Adapter1 whose Powered is missing or not a
                        // boolean (readPowered returns null) also sets FALSE.
                        if (Boolean.TRUE.equals(powered)) {
                            return Boolean.TRUE;
                        }
                        result = Boolean.FALSE;
                    }
                    Dbus.dbus_message_iter_next(interfaces);
                }
            }
            Dbus.dbus_message_iter_next(objects);
        }
        return result;
    }

    // Reads the `Powered` boolean from an `Adapter1`'s property array, or null when absent.
    private static Boolean readPowered(Arena arena, MemorySegment propertyArray) {
        var properties = iterator(arena);
        Dbus.dbus_message_iter_recurse(propertyArray, properties);
        while (argType(properties) == TYPE_DICT_ENTRY) {
            var entry = iterator(arena);
            Dbus.dbus_message_iter_recurse(properties, entry);
            var name = readString(arena, entry);
            Dbus.dbus_message_iter_next(entry);
            if ("Powered".equals(name) && argType(entry) == TYPE_VARIANT) {
                var inner = iterator(arena);
                Dbus.dbus_message_iter_recurse(entry, inner);
                // A Powered value that is not a boolean ends the search for this adapter at once
                // with null.
                if (argType(inner) != TYPE_BOOLEAN) {
                    return null;
                }
                // A D-Bus BOOLEAN is a 32-bit dbus_bool_t, so get_basic needs a 4-byte slot. Any
                // nonzero value counts as true.
                var slot = arena.allocate(JAVA_INT);
                Dbus.dbus_message_iter_get_basic(inner, slot);
                return slot.get(JAVA_INT, 0) != 0;
            }
            Dbus.dbus_message_iter_next(properties);
        }
        return null;
    }

    // Issues one GetManagedObjects and returns the matching advert, or null if not yet seen.
    private static byte[] poll(MemorySegment connection, Predicate<byte[]> matches) {
        // A fresh arena per poll stops the iterator and string buffers from every reply from
        // piling up over a long scan.
        try (var arena = Arena.ofConfined()) {
            var message = Dbus.dbus_message_new_method_call(
                    cString(arena, BLUEZ),
                    cString(arena, "/"),
                    cString(arena, OBJECT_MANAGER_IFACE),
                    cString(arena, "GetManagedObjects"));
            if (message.address() == 0) {
                return null;
            }
            var error = arena.allocate(DBUS_ERROR_SIZE);
            Dbus.dbus_error_init(error);
            LOG.log(System.Logger.Level.TRACE, "dbus_connection_send_with_reply_and_block(GetManagedObjects)");
            var reply = Dbus.dbus_connection_send_with_reply_and_block(connection, message, SEND_TIMEOUT_MILLIS, error);
            Dbus.dbus_message_unref(message);
            Dbus.dbus_error_free(error);
            if (reply.address() == 0) {
                LOG.log(System.Logger.Level.TRACE, "GetManagedObjects returned no reply this poll");
                return null;
            }
            try {
                // Parsing must finish before the reply is released, because readByteArray reads
                // directly from the reply's memory and copies the bytes out.
                return parseManagedObjects(arena, reply, matches);
            } finally {
                Dbus.dbus_message_unref(reply);
            }
        }
    }

    // Searches a GetManagedObjects reply (`a{oa{sa{sv}}}`) for a Device1 ServiceData matching the advert.
    private static byte[] parseManagedObjects(Arena arena, MemorySegment reply, Predicate<byte[]> matches) {
        var top = iterator(arena);
        if (Dbus.dbus_message_iter_init(reply, top) == 0 || argType(top) != TYPE_ARRAY) {
            return null;
        }
        LOG.log(System.Logger.Level.TRACE, "walking managed objects (a{oa{sa{sv}}}) for org.bluez.Device1 ServiceData");
        var objects = iterator(arena);
        Dbus.dbus_message_iter_recurse(top, objects);
        while (argType(objects) == TYPE_DICT_ENTRY) {
            var objectEntry = iterator(arena);
            Dbus.dbus_message_iter_recurse(objects, objectEntry);
            // Skips the object path key. Object paths are never compared, so a device at any path
            // can match.
            Dbus.dbus_message_iter_next(objectEntry);
            if (argType(objectEntry) == TYPE_ARRAY) {
                // Objects are checked in reply order, and the first match ends the whole walk.
                var advert = parseInterfaces(arena, objectEntry, matches);
                if (advert != null) {
                    return advert;
                }
            }
            Dbus.dbus_message_iter_next(objects);
        }
        return null;
    }

    // Walks an object's interface array and inspects each interface's properties.
    private static byte[] parseInterfaces(Arena arena, MemorySegment interfaceArray, Predicate<byte[]> matches) {
        var interfaces = iterator(arena);
        Dbus.dbus_message_iter_recurse(interfaceArray, interfaces);
        while (argType(interfaces) == TYPE_DICT_ENTRY) {
            var entry = iterator(arena);
            Dbus.dbus_message_iter_recurse(interfaces, entry);
            var name = readString(arena, entry);
            Dbus.dbus_message_iter_next(entry);
            // Only Device1 properties are searched. Other interfaces such as Adapter1 or GATT
            // objects are skipped even if they carry a ServiceData entry.
            if (DEVICE_IFACE.equals(name) && argType(entry) == TYPE_ARRAY) {
                LOG.log(System.Logger.Level.TRACE, "found " + DEVICE_IFACE + " interface; scanning its properties");
                var advert = parseProperties(arena, entry, matches);
                if (advert != null) {
                    return advert;
                }
            }
            Dbus.dbus_message_iter_next(interfaces);
        }
        return null;
    }

    // Walks a property array (`a{sv}`); for each "ServiceData", unboxes and checks the advert.
    private static byte[] parseProperties(Arena arena, MemorySegment propertyArray, Predicate<byte[]> matches) {
        var properties = iterator(arena);
        Dbus.dbus_message_iter_recurse(propertyArray, properties);
        while (argType(properties) == TYPE_DICT_ENTRY) {
            var entry = iterator(arena);
            Dbus.dbus_message_iter_recurse(properties, entry);
            var name = readString(arena, entry);
            Dbus.dbus_message_iter_next(entry);
            // Only the name is checked here. parseServiceData rejects values whose variant does
            // not hold an array.
            if ("ServiceData".equals(name)) {
                var advert = parseServiceData(arena, entry, matches);
                if (advert != null) {
                    return advert;
                }
            }
            Dbus.dbus_message_iter_next(properties);
        }
        return null;
    }

    /**
     * Enters the ServiceData variant's dictionary and tests each entry's value. The key is
     * skipped, so data under any service key can match.
     */
    private static byte[] parseServiceData(Arena arena, MemorySegment variant, Predicate<byte[]> matches) {
        var value = iterator(arena);
        Dbus.dbus_message_iter_recurse(variant, value);
        if (argType(value) != TYPE_ARRAY) {
            return null;
        }
        var entries = iterator(arena);
        Dbus.dbus_message_iter_recurse(value, entries);
        while (argType(entries) == TYPE_DICT_ENTRY) {
            var entry = iterator(arena);
            Dbus.dbus_message_iter_recurse(entries, entry);
            // Skips the dictionary key. The iterator now points at the value variant that
            // readByteArray expects.
            Dbus.dbus_message_iter_next(entry);
            var bytes = readByteArray(arena, entry);
            if (bytes != null) {
                // The supplier defers the hex formatting until TRACE is enabled.
                LOG.log(System.Logger.Level.TRACE, () ->
                        "discovered ServiceData value (" + bytes.length + " bytes): " + HexFormat.of().formatHex(bytes));
            }
            // The length is checked first, so the predicate only ever sees values of exactly
            // ADVERT_SIZE bytes. Any shorter or longer value moves on to the next entry.
            if (bytes != null && bytes.length == HybridCrypto.ADVERT_SIZE && matches.test(bytes)) {
                return bytes;
            }
            Dbus.dbus_message_iter_next(entries);
        }
        return null;
    }

    // Unboxes a `v<ay>` variant into its raw byte array.
    private static byte[] readByteArray(Arena arena, MemorySegment variant) {
        // Returns null unless the value is a variant holding an array whose elements are bytes.
        // Any other shape is simply not a candidate.
        if (argType(variant) != TYPE_VARIANT) {
            return null;
        }
        var array = iterator(arena);
        Dbus.dbus_message_iter_recurse(variant, array);
        if (argType(array) != TYPE_ARRAY) {
            return null;
        }
        var elements = iterator(arena);
        Dbus.dbus_message_iter_recurse(array, elements);
        if (argType(elements) != TYPE_BYTE) {
            return null;
        }
        var valueSlot = arena.allocate(ADDRESS);
        var countSlot = arena.allocate(JAVA_INT);
        // Writes a pointer into the message's own buffer into valueSlot and the element count into
        // countSlot, without copying.
        Dbus.dbus_message_iter_get_fixed_array(elements, valueSlot, countSlot);
        var count = countSlot.get(JAVA_INT, 0);
        var pointer = valueSlot.get(ADDRESS, 0);
        // An empty array returns null, so zero-length ServiceData never reaches the predicate.
        if (count <= 0 || pointer.address() == 0) {
            return null;
        }
        // Views exactly count bytes at the pointer and copies them onto the Java heap. This lets
        // the result outlive the reply that poll releases.
        return pointer.reinterpret(count).toArray(JAVA_BYTE);
    }

    /**
     * Sends an argument-less BlueZ method call and waits up to 2 s. The reply and any error are
     * discarded, so failures are silent. Its strings and error buffer come from the caller's arena
     * and stay allocated until that arena closes.
     */
    private static void callVoidMethod(Arena arena, MemorySegment connection, String path, String iface, String method) {
        var message = Dbus.dbus_message_new_method_call(
                cString(arena, BLUEZ),
                cString(arena, path),
                cString(arena, iface),
                cString(arena, method));
        if (message.address() == 0) {
            return;
        }
        var error = arena.allocate(DBUS_ERROR_SIZE);
        Dbus.dbus_error_init(error);
        var reply = Dbus.dbus_connection_send_with_reply_and_block(connection, message, SEND_TIMEOUT_MILLIS, error);
        Dbus.dbus_message_unref(message);
        if (reply.address() != 0) {
            Dbus.dbus_message_unref(reply);
        }
        Dbus.dbus_error_free(error);
    }

    // Zeroed buffer for a DBusMessageIter.
    private static MemorySegment iterator(Arena arena) {
        // A fresh buffer is needed for each recurse, because dbus_message_iter_recurse fills a
        // separate child iterator while the parent keeps its own position.
        return arena.allocate(DBUS_MESSAGE_ITER_SIZE);
    }

    /**
     * Returns the D-Bus type code of the element at the iterator's current position, compared
     * against the TYPE_ constants above.
     */
    private static int argType(MemorySegment iterator) {
        return Dbus.dbus_message_iter_get_arg_type(iterator);
    }

    /**
     * Expects the iterator to be on a string-typed basic value. get_basic stores a pointer into
     * the message, which is then read up to its NUL terminator.
     */
    private static String readString(Arena arena, MemorySegment iterator) {
        var slot = arena.allocate(ADDRESS);
        Dbus.dbus_message_iter_get_basic(iterator, slot);
        var pointer = slot.get(ADDRESS, 0);
        if (pointer.address() == 0) {
            return null;
        }
        // Reinterpreting to Long.MAX_VALUE removes the bounds check so getString can scan to the
        // terminator. The string is copied before the reply is released.
        return pointer.reinterpret(Long.MAX_VALUE).getString(0);
    }

    /**
     * Must be called before dbus_error_free, while the message pointer in the error struct is
     * still valid.
     */
    private static String errorText(MemorySegment error) {
        try {
            var message = error.get(ADDRESS, DBUS_ERROR_MESSAGE_OFFSET);
            if (message.address() == 0) {
                return "unknown error";
            }
            return message.reinterpret(Long.MAX_VALUE).getString(0);
        } catch (RuntimeException ignored) {
            return "unknown error";
        }
    }

    /**
     * Copies the string into the arena as a NUL-terminated UTF-8 C string, valid only until that
     * arena closes.
     */
    private static MemorySegment cString(Arena arena, String value) {
        return arena.allocateFrom(value);
    }
}
