package com.github.tallanex.warden.backend.linux.bindings;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Static bindings to a subset of libdbus through the foreign function API. Each native function
 * gets a lazily initialised holder class plus accessors for its descriptor, handle, address and a
 * typed invoker.
 */
public class Dbus {

    /**
     * Package-private and empty, so code outside this package cannot create instances. Every
     * member is static.
     */
    Dbus() {
    }

    /**
     * An automatic arena keeps the loaded library alive until the arena becomes unreachable.
     * Holding it in a static final field means the library stays loaded as long as this class is
     * loaded.
     */
    static final Arena LIBRARY_ARENA = Arena.ofAuto();

    /**
     * The property is read once, during class initialisation. It must be set on the command line,
     * for example -Djextract.trace.downcalls=true, and setting it later at runtime has no effect.
     */
    static final boolean TRACE_DOWNCALLS = Boolean.getBoolean("jextract.trace.downcalls");

    /**
     * Prints the call name and each argument's toString, joined by ", ", on one line of standard
     * output. For example: dbus_bus_get(1, MemorySegment{...}).
     */
    static void traceDowncall(String name, Object... args) {
         String traceArgs = Arrays.stream(args)
                       .map(Object::toString)
                       .collect(Collectors.joining(", "));
         System.out.printf("%s(%s)\n", name, traceArgs);
    }

    /**
     * Lookups are tried in order: libdbus-1.so.3 first, then libraries loaded through this class
     * loader, then the linker's default libraries. libraryLookup throws IllegalArgumentException
     * when the library cannot be loaded. That failure makes this class fail to initialise, so the
     * later fallbacks never apply.
     */
    static final SymbolLookup SYMBOL_LOOKUP
        = SymbolLookup.libraryLookup("libdbus-1.so.3", LIBRARY_ARENA)
            .or(SymbolLookup.loaderLookup())
            .or(Linker.nativeLinker().defaultLookup());

    /**
     * This is the platform's C int layout. Both dbus_bool_t results and the DBusBusType enum are
     * passed and returned through it, so booleans arrive as int and should be tested against zero.
     */
    public static final ValueLayout.OfInt C_INT = ((ValueLayout.OfInt)Linker.nativeLinker().canonicalLayouts().get("int"));

    /**
     * Pointer layout whose target is an unbounded byte sequence.
     */
    public static final AddressLayout C_POINTER = ((AddressLayout)Linker.nativeLinker().canonicalLayouts().get("void*"))
            .withTargetLayout(MemoryLayout.sequenceLayout(java.lang.Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
    /**
     * This must equal libdbus's own enum constant. It is handed to dbus_bus_get unchanged as a C
     * int.
     */
    private static final int DBUS_BUS_SYSTEM =
        (int)1L;

    /**
     * Bus type value selecting the system bus.
     */
    public static int DBUS_BUS_SYSTEM() {
        return DBUS_BUS_SYSTEM;
    }
    /**
     * The holder class defers symbol lookup and handle creation until this function is first used.
     * If the symbol is missing, findOrThrow throws NoSuchElementException while this holder
     * initialises. Only calls to this function fail; the rest of the bindings still work.
     */
    private static class dbus_bus_get {
        /**
         * The return layout comes first, then the parameter layouts in C order. The handle's Java
         * type is derived from this descriptor, here (int, MemorySegment)MemorySegment.
         */
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_INT,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("dbus_bus_get");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(dbus_bus_get.ADDR, dbus_bus_get.DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * extern DBusConnection *dbus_bus_get(DBusBusType type,DBusError *error)
     * }
     */
    public static FunctionDescriptor dbus_bus_get$descriptor() {
        return dbus_bus_get.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * extern DBusConnection *dbus_bus_get(DBusBusType type,DBusError *error)
     * }
     */
    public static MethodHandle dbus_bus_get$handle() {
        return dbus_bus_get.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * extern DBusConnection *dbus_bus_get(DBusBusType type,DBusError *error)
     * }
     */
    public static MemorySegment dbus_bus_get$address() {
        return dbus_bus_get.ADDR;
    }

    /**
     * {@snippet lang=c :
     * extern DBusConnection *dbus_bus_get(DBusBusType type,DBusError *error)
     * }
     */
    public static MemorySegment dbus_bus_get(int type, MemorySegment error) {
        // Every returned pointer uses C_POINTER, whose target layout is unbounded. The result can
        // be read directly, with no reinterpret call, but those reads are not bounds-checked
        // against the real native object.
        var mh$ = dbus_bus_get.HANDLE;
        try {
            // Tracing happens before the native call, so the arguments are logged even if the call
            // then throws.
            if (TRACE_DOWNCALLS) {
                traceDowncall("dbus_bus_get", type, error);
            }
            // invokeExact needs the call-site type to match the handle exactly. Without the
            // (MemorySegment) cast the call site returns Object, and the call fails with
            // WrongMethodTypeException.
            return (MemorySegment)mh$.invokeExact(type, error);
        } catch (Throwable ex$) {
           // Every Throwable from the downcall is rethrown as AssertionError. This includes a
           // wrong method type or a heap segment passed where a native pointer is required.
           // Callers therefore see an Error, never a checked exception.
           throw new AssertionError("should not reach here", ex$);
        }
    }
    private static class dbus_error_init {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("dbus_error_init");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(dbus_error_init.ADDR, dbus_error_init.DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * extern void dbus_error_init(DBusError *error)
     * }
     */
    public static FunctionDescriptor dbus_error_init$descriptor() {
        return dbus_error_init.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * extern void dbus_error_init(DBusError *error)
     * }
     */
    public static MethodHandle dbus_error_init$handle() {
        return dbus_error_init.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * extern void dbus_error_init(DBusError *error)
     * }
     */
    public static MemorySegment dbus_error_init$address() {
        return dbus_error_init.ADDR;
    }

    /**
     * {@snippet lang=c :
     * extern void dbus_error_init(DBusError *error)
     * }
     */
    public static void dbus_error_init(MemorySegment error) {
        // Must run on caller-allocated DBusError memory before that memory is passed to any call
        // taking DBusError *. The struct's memory itself stays owned by the caller's arena.
        var mh$ = dbus_error_init.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("dbus_error_init", error);
            }
            mh$.invokeExact(error);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }
    private static class dbus_error_is_set {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_INT,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("dbus_error_is_set");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(dbus_error_is_set.ADDR, dbus_error_is_set.DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * extern dbus_bool_t dbus_error_is_set(const DBusError *error)
     * }
     */
    public static FunctionDescriptor dbus_error_is_set$descriptor() {
        return dbus_error_is_set.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * extern dbus_bool_t dbus_error_is_set(const DBusError *error)
     * }
     */
    public static MethodHandle dbus_error_is_set$handle() {
        return dbus_error_is_set.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * extern dbus_bool_t dbus_error_is_set(const DBusError *error)
     * }
     */
    public static MemorySegment dbus_error_is_set$address() {
        return dbus_error_is_set.ADDR;
    }

    /**
     * {@snippet lang=c :
     * extern dbus_bool_t dbus_error_is_set(const DBusError *error)
     * }
     */
    public static int dbus_error_is_set(MemorySegment error) {
        // Returns nonzero when the error has been set. Read the error's fields only after this
        // returns nonzero.
        var mh$ = dbus_error_is_set.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("dbus_error_is_set", error);
            }
            return (int)mh$.invokeExact(error);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }
    private static class dbus_error_free {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("dbus_error_free");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(dbus_error_free.ADDR, dbus_error_free.DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * extern void dbus_error_free(DBusError *error)
     * }
     */
    public static FunctionDescriptor dbus_error_free$descriptor() {
        return dbus_error_free.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * extern void dbus_error_free(DBusError *error)
     * }
     */
    public static MethodHandle dbus_error_free$handle() {
        return dbus_error_free.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * extern void dbus_error_free(DBusError *error)
     * }
     */
    public static MemorySegment dbus_error_free$address() {
        return dbus_error_free.ADDR;
    }

    /**
     * {@snippet lang=c :
     * extern void dbus_error_free(DBusError *error)
     * }
     */
    public static void dbus_error_free(MemorySegment error) {
        // Releases what libdbus attached to a set error and leaves the struct reusable. The
        // struct's own memory is still freed by the caller's arena, not here.
        var mh$ = dbus_error_free.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("dbus_error_free", error);
            }
            mh$.invokeExact(error);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }
    private static class dbus_message_new_method_call {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_POINTER,
            C_POINTER,
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("dbus_message_new_method_call");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(dbus_message_new_method_call.ADDR, dbus_message_new_method_call.DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * extern DBusMessage *dbus_message_new_method_call(const char *destination,const char *path,const char *iface,const char *method)
     * }
     */
    public static FunctionDescriptor dbus_message_new_method_call$descriptor() {
        return dbus_message_new_method_call.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * extern DBusMessage *dbus_message_new_method_call(const char *destination,const char *path,const char *iface,const char *method)
     * }
     */
    public static MethodHandle dbus_message_new_method_call$handle() {
        return dbus_message_new_method_call.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * extern DBusMessage *dbus_message_new_method_call(const char *destination,const char *path,const char *iface,const char *method)
     * }
     */
    public static MemorySegment dbus_message_new_method_call$address() {
        return dbus_message_new_method_call.ADDR;
    }

    /**
     * {@snippet lang=c :
     * extern DBusMessage *dbus_message_new_method_call(const char *destination,const char *path,const char *iface,const char *method)
     * }
     */
    public static MemorySegment dbus_message_new_method_call(MemorySegment destination, MemorySegment path, MemorySegment iface, MemorySegment method) {
        // All four arguments are pointers to NUL-terminated C strings, for example from
        // Arena.allocateFrom(String). A native NULL result comes back as a segment at address 0,
        // never as Java null.
        var mh$ = dbus_message_new_method_call.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("dbus_message_new_method_call", destination, path, iface, method);
            }
            return (MemorySegment)mh$.invokeExact(destination, path, iface, method);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }
    private static class dbus_connection_send_with_reply_and_block {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_POINTER,
            C_POINTER,
            C_INT,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("dbus_connection_send_with_reply_and_block");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(dbus_connection_send_with_reply_and_block.ADDR, dbus_connection_send_with_reply_and_block.DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * extern DBusMessage *dbus_connection_send_with_reply_and_block(DBusConnection *connection,DBusMessage *message,int timeout_milliseconds,DBusError *error)
     * }
     */
    public static FunctionDescriptor dbus_connection_send_with_reply_and_block$descriptor() {
        return dbus_connection_send_with_reply_and_block.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * extern DBusMessage *dbus_connection_send_with_reply_and_block(DBusConnection *connection,DBusMessage *message,int timeout_milliseconds,DBusError *error)
     * }
     */
    public static MethodHandle dbus_connection_send_with_reply_and_block$handle() {
        return dbus_connection_send_with_reply_and_block.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * extern DBusMessage *dbus_connection_send_with_reply_and_block(DBusConnection *connection,DBusMessage *message,int timeout_milliseconds,DBusError *error)
     * }
     */
    public static MemorySegment dbus_connection_send_with_reply_and_block$address() {
        return dbus_connection_send_with_reply_and_block.ADDR;
    }

    /**
     * {@snippet lang=c :
     * extern DBusMessage *dbus_connection_send_with_reply_and_block(DBusConnection *connection,DBusMessage *message,int timeout_milliseconds,DBusError *error)
     * }
     */
    public static MemorySegment dbus_connection_send_with_reply_and_block(MemorySegment connection, MemorySegment message, int timeout_milliseconds, MemorySegment error) {
        // Blocks the calling Java thread until a reply arrives or timeout_milliseconds elapses. A
        // non-null reply is a new message that the caller must release with dbus_message_unref.
        // The message that was sent still needs its own unref.
        var mh$ = dbus_connection_send_with_reply_and_block.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("dbus_connection_send_with_reply_and_block", connection, message, timeout_milliseconds, error);
            }
            return (MemorySegment)mh$.invokeExact(connection, message, timeout_milliseconds, error);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }
    private static class dbus_message_unref {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("dbus_message_unref");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(dbus_message_unref.ADDR, dbus_message_unref.DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * extern void dbus_message_unref(DBusMessage *message)
     * }
     */
    public static FunctionDescriptor dbus_message_unref$descriptor() {
        return dbus_message_unref.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * extern void dbus_message_unref(DBusMessage *message)
     * }
     */
    public static MethodHandle dbus_message_unref$handle() {
        return dbus_message_unref.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * extern void dbus_message_unref(DBusMessage *message)
     * }
     */
    public static MemorySegment dbus_message_unref$address() {
        return dbus_message_unref.ADDR;
    }

    /**
     * {@snippet lang=c :
     * extern void dbus_message_unref(DBusMessage *message)
     * }
     */
    public static void dbus_message_unref(MemorySegment message) {
        // Drops one reference. After the last unref, any pointer previously read out of this
        // message, including strings and fixed arrays, must no longer be used.
        var mh$ = dbus_message_unref.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("dbus_message_unref", message);
            }
            mh$.invokeExact(message);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }
    private static class dbus_message_iter_init {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_INT,
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("dbus_message_iter_init");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(dbus_message_iter_init.ADDR, dbus_message_iter_init.DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * extern dbus_bool_t dbus_message_iter_init(DBusMessage *message,DBusMessageIter *iter)
     * }
     */
    public static FunctionDescriptor dbus_message_iter_init$descriptor() {
        return dbus_message_iter_init.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * extern dbus_bool_t dbus_message_iter_init(DBusMessage *message,DBusMessageIter *iter)
     * }
     */
    public static MethodHandle dbus_message_iter_init$handle() {
        return dbus_message_iter_init.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * extern dbus_bool_t dbus_message_iter_init(DBusMessage *message,DBusMessageIter *iter)
     * }
     */
    public static MemorySegment dbus_message_iter_init$address() {
        return dbus_message_iter_init.ADDR;
    }

    /**
     * {@snippet lang=c :
     * extern dbus_bool_t dbus_message_iter_init(DBusMessage *message,DBusMessageIter *iter)
     * }
     */
    public static int dbus_message_iter_init(MemorySegment message, MemorySegment iter) {
        // iter must point to caller-allocated DBusMessageIter storage. A zero result means the
        // message has no arguments, and the iterator should not be read.
        var mh$ = dbus_message_iter_init.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("dbus_message_iter_init", message, iter);
            }
            return (int)mh$.invokeExact(message, iter);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }
    private static class dbus_message_iter_get_arg_type {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_INT,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("dbus_message_iter_get_arg_type");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(dbus_message_iter_get_arg_type.ADDR, dbus_message_iter_get_arg_type.DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * extern int dbus_message_iter_get_arg_type(DBusMessageIter *iter)
     * }
     */
    public static FunctionDescriptor dbus_message_iter_get_arg_type$descriptor() {
        return dbus_message_iter_get_arg_type.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * extern int dbus_message_iter_get_arg_type(DBusMessageIter *iter)
     * }
     */
    public static MethodHandle dbus_message_iter_get_arg_type$handle() {
        return dbus_message_iter_get_arg_type.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * extern int dbus_message_iter_get_arg_type(DBusMessageIter *iter)
     * }
     */
    public static MemorySegment dbus_message_iter_get_arg_type$address() {
        return dbus_message_iter_get_arg_type.ADDR;
    }

    /**
     * {@snippet lang=c :
     * extern int dbus_message_iter_get_arg_type(DBusMessageIter *iter)
     * }
     */
    public static int dbus_message_iter_get_arg_type(MemorySegment iter) {
        // Returns the type code of the current argument, as a C int. The caller compares it
        // against libdbus type codes to decide whether to call dbus_message_iter_get_basic,
        // dbus_message_iter_get_fixed_array or dbus_message_iter_recurse.
        var mh$ = dbus_message_iter_get_arg_type.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("dbus_message_iter_get_arg_type", iter);
            }
            return (int)mh$.invokeExact(iter);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }
    private static class dbus_message_iter_recurse {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("dbus_message_iter_recurse");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(dbus_message_iter_recurse.ADDR, dbus_message_iter_recurse.DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * extern void dbus_message_iter_recurse(DBusMessageIter *iter,DBusMessageIter *sub)
     * }
     */
    public static FunctionDescriptor dbus_message_iter_recurse$descriptor() {
        return dbus_message_iter_recurse.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * extern void dbus_message_iter_recurse(DBusMessageIter *iter,DBusMessageIter *sub)
     * }
     */
    public static MethodHandle dbus_message_iter_recurse$handle() {
        return dbus_message_iter_recurse.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * extern void dbus_message_iter_recurse(DBusMessageIter *iter,DBusMessageIter *sub)
     * }
     */
    public static MemorySegment dbus_message_iter_recurse$address() {
        return dbus_message_iter_recurse.ADDR;
    }

    /**
     * {@snippet lang=c :
     * extern void dbus_message_iter_recurse(DBusMessageIter *iter,DBusMessageIter *sub)
     * }
     */
    public static void dbus_message_iter_recurse(MemorySegment iter, MemorySegment sub) {
        // Fills sub with an iterator over the container at the current position. sub needs its own
        // caller-allocated storage and is valid only while the parent message is alive.
        var mh$ = dbus_message_iter_recurse.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("dbus_message_iter_recurse", iter, sub);
            }
            mh$.invokeExact(iter, sub);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }
    private static class dbus_message_iter_next {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_INT,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("dbus_message_iter_next");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(dbus_message_iter_next.ADDR, dbus_message_iter_next.DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * extern dbus_bool_t dbus_message_iter_next(DBusMessageIter *iter)
     * }
     */
    public static FunctionDescriptor dbus_message_iter_next$descriptor() {
        return dbus_message_iter_next.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * extern dbus_bool_t dbus_message_iter_next(DBusMessageIter *iter)
     * }
     */
    public static MethodHandle dbus_message_iter_next$handle() {
        return dbus_message_iter_next.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * extern dbus_bool_t dbus_message_iter_next(DBusMessageIter *iter)
     * }
     */
    public static MemorySegment dbus_message_iter_next$address() {
        return dbus_message_iter_next.ADDR;
    }

    /**
     * {@snippet lang=c :
     * extern dbus_bool_t dbus_message_iter_next(DBusMessageIter *iter)
     * }
     */
    public static int dbus_message_iter_next(MemorySegment iter) {
        // Advances the iterator. A zero return means there was no further argument.
        var mh$ = dbus_message_iter_next.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("dbus_message_iter_next", iter);
            }
            return (int)mh$.invokeExact(iter);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }
    private static class dbus_message_iter_get_basic {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("dbus_message_iter_get_basic");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(dbus_message_iter_get_basic.ADDR, dbus_message_iter_get_basic.DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * extern void dbus_message_iter_get_basic(DBusMessageIter *iter,void *value)
     * }
     */
    public static FunctionDescriptor dbus_message_iter_get_basic$descriptor() {
        return dbus_message_iter_get_basic.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * extern void dbus_message_iter_get_basic(DBusMessageIter *iter,void *value)
     * }
     */
    public static MethodHandle dbus_message_iter_get_basic$handle() {
        return dbus_message_iter_get_basic.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * extern void dbus_message_iter_get_basic(DBusMessageIter *iter,void *value)
     * }
     */
    public static MemorySegment dbus_message_iter_get_basic$address() {
        return dbus_message_iter_get_basic.ADDR;
    }

    /**
     * {@snippet lang=c :
     * extern void dbus_message_iter_get_basic(DBusMessageIter *iter,void *value)
     * }
     */
    public static void dbus_message_iter_get_basic(MemorySegment iter, MemorySegment value) {
        // value must point to storage big enough for the current basic type, for example 4 bytes
        // for a 32-bit integer. For string types, value receives a char* that points into the
        // message, so the text is valid only until the message is unreferenced.
        var mh$ = dbus_message_iter_get_basic.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("dbus_message_iter_get_basic", iter, value);
            }
            mh$.invokeExact(iter, value);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }
    private static class dbus_message_iter_get_fixed_array {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            C_POINTER,
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("dbus_message_iter_get_fixed_array");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(dbus_message_iter_get_fixed_array.ADDR, dbus_message_iter_get_fixed_array.DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * extern void dbus_message_iter_get_fixed_array(DBusMessageIter *iter,void *value,int *n_elements)
     * }
     */
    public static FunctionDescriptor dbus_message_iter_get_fixed_array$descriptor() {
        return dbus_message_iter_get_fixed_array.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * extern void dbus_message_iter_get_fixed_array(DBusMessageIter *iter,void *value,int *n_elements)
     * }
     */
    public static MethodHandle dbus_message_iter_get_fixed_array$handle() {
        return dbus_message_iter_get_fixed_array.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * extern void dbus_message_iter_get_fixed_array(DBusMessageIter *iter,void *value,int *n_elements)
     * }
     */
    public static MemorySegment dbus_message_iter_get_fixed_array$address() {
        return dbus_message_iter_get_fixed_array.ADDR;
    }

    /**
     * {@snippet lang=c :
     * extern void dbus_message_iter_get_fixed_array(DBusMessageIter *iter,void *value,int *n_elements)
     * }
     */
    public static void dbus_message_iter_get_fixed_array(MemorySegment iter, MemorySegment value, MemorySegment n_elements) {
        // value receives a pointer into the message's data, and n_elements, an int *, receives the
        // element count. The byte length is count times element size; for example, 4 elements of
        // 32-bit ints span 16 bytes. The data must be copied before the message is unreferenced.
        var mh$ = dbus_message_iter_get_fixed_array.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("dbus_message_iter_get_fixed_array", iter, value, n_elements);
            }
            mh$.invokeExact(iter, value, n_elements);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }
}
