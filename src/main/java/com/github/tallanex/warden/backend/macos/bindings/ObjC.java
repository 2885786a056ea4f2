package com.github.tallanex.warden.backend.macos.bindings;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thin wrapper around the Objective-C runtime: {@code objc_msgSend}
 * dispatch, class and selector lookup, and class registration.
 *
 * <p>{@code objc_msgSend} handles are cached per function descriptor so a
 * signature is linked only once.
 */
public final class ObjC {

    /**
     * dlopen mode that binds every undefined symbol at load time instead of at first call.
     */
    public static final int RTLD_NOW = 2;

    private ObjC() {
    }

    private static final Linker LINKER = Linker.nativeLinker();

    /**
     * An automatic arena unloads a library only once it becomes unreachable. Held in a static
     * final field, it keeps libobjc loaded for the life of this class.
     */
    static final Arena LIBRARY_ARENA = Arena.ofAuto();

    /**
     * Lookups try libobjc first, then libraries loaded by this class loader, then the linker
     * defaults, and the first match wins. If libobjc cannot be loaded, libraryLookup throws and
     * class initialisation fails.
     */
    static final SymbolLookup SYMBOL_LOOKUP =
            SymbolLookup.libraryLookup("libobjc.A.dylib", LIBRARY_ARENA)
                    .or(SymbolLookup.loaderLookup())
                    .or(LINKER.defaultLookup());

    // objc_msgSend is linked once per call signature through msgSendHandle.
    private static final MemorySegment OBJC_MSG_SEND =
            SYMBOL_LOOKUP.findOrThrow("objc_msgSend");

    /**
     * FunctionDescriptor has value equality, so descriptors built separately for one signature
     * share a handle. Entries are never removed.
     */
    private static final ConcurrentHashMap<FunctionDescriptor, MethodHandle> MSG_SEND_CACHE =
            new ConcurrentHashMap<>();

    /**
     * findOrThrow throws NoSuchElementException for an absent symbol. The handles below are
     * static, so that surfaces as a class initialisation failure.
     */
    private static MethodHandle handle(String name, FunctionDescriptor descriptor) {
        return LINKER.downcallHandle(SYMBOL_LOOKUP.findOrThrow(name), descriptor);
    }

    /**
     * Declared to return RuntimeException so callers can write throw rethrow(t). It never returns
     * normally.
     */
    private static RuntimeException rethrow(Throwable throwable) {
        if (throwable instanceof Error error) {
            throw error;
        }
        if (throwable instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }
        // Checked throwables are wrapped because they cannot be rethrown unchecked.
        throw new AssertionError("should not reach here", throwable);
    }

    private static final MethodHandle DLOPEN =
            handle("dlopen",
                    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT));

    private static final MethodHandle OBJC_GET_CLASS =
            handle("objc_getClass",
                    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS));

    private static final MethodHandle SEL_REGISTER_NAME =
            handle("sel_registerName",
                    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS));

    private static final MethodHandle OBJC_ALLOCATE_CLASS_PAIR =
            handle("objc_allocateClassPair",
                    FunctionDescriptor.of(
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.JAVA_LONG));

    private static final MethodHandle OBJC_REGISTER_CLASS_PAIR =
            handle("objc_registerClassPair",
                    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));

    private static final MethodHandle CLASS_ADD_METHOD =
            handle("class_addMethod",
                    FunctionDescriptor.of(
                            ValueLayout.JAVA_BOOLEAN,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS));

    /**
     * Call {@code dlopen(path, RTLD_NOW)}. The path string is allocated in
     * the supplied arena.
     */
    public static MemorySegment dlopen(Arena arena, String path) {
        try {
            // invokeExact needs static types that match the descriptor exactly, here MemorySegment
            // and int. Changing RTLD_NOW to long would fail with WrongMethodTypeException. A load
            // failure returns address 0 rather than throwing.
            return (MemorySegment) DLOPEN.invokeExact(arena.allocateFrom(path), RTLD_NOW);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * {@code objc_getClass} - looks up a class by name.
     */
    public static MemorySegment objc_getClass(String name) {
        // The confined arena frees the name once the call returns. An unknown class yields address
        // 0, not an exception.
        try(var arena = Arena.ofConfined()) {
            return (MemorySegment) OBJC_GET_CLASS.invokeExact(arena.allocateFrom(name));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * {@code sel_registerName} - interns a selector.
     */
    public static MemorySegment sel(String name) {
        try(var arena = Arena.ofConfined()) {
            return (MemorySegment) SEL_REGISTER_NAME.invokeExact(arena.allocateFrom(name));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Allocate a new ObjC class pair. Pair with {@link #registerClassPair} once
     * every method has been added.
     */
    public static MemorySegment allocateClassPair(MemorySegment superclass, String name) {
        try (var arena = Arena.ofConfined()) {
            // 0L must stay a long to match JAVA_LONG under invokeExact. It requests no extra bytes
            // per class. A name already in use yields address 0.
            return (MemorySegment) OBJC_ALLOCATE_CLASS_PAIR.invokeExact(
                    superclass, arena.allocateFrom(name), 0L);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void registerClassPair(MemorySegment cls) {
        try {
            OBJC_REGISTER_CLASS_PAIR.invokeExact(cls);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns false when cls already defines a method for sel. imp must stay valid while the class
     * can receive that message.
     */
    public static boolean addMethod(MemorySegment cls, MemorySegment sel, MemorySegment imp, String types) {
        try (var arena = Arena.ofConfined()) {
            return (boolean) CLASS_ADD_METHOD.invokeExact(
                    cls, sel, imp, arena.allocateFrom(types));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Resolve a typed {@code objc_msgSend} variant. The returned method handle
     * is invoke-exact correct: pass {@code [receiver, selector, args...]}.
     *
     * <p>Cached per descriptor so repeated calls are just a map lookup.
     */
    public static MethodHandle msgSendHandle(FunctionDescriptor descriptor) {
        // Linking happens inside the mapping function, so concurrent first calls for one
        // descriptor link it only once.
        return MSG_SEND_CACHE.computeIfAbsent(descriptor,
                d -> LINKER.downcallHandle(OBJC_MSG_SEND, d));
    }

    /**
     * Convenience: dispatch {@code objc_msgSend(receiver, sel, args...)} with
     * every argument treated as an object pointer and an object return type.
     */
    public static MemorySegment msgSend(MemorySegment receiver,
                                        MemorySegment selector,
                                        MemorySegment... args) {
        // Receiver and selector fill slots 0 and 1, and each argument follows as an address, so
        // two arguments give a four-address descriptor. invokeWithArguments is used because the
        // arity varies.
        var layouts = new MemoryLayout[2 + args.length];
        var callArgs = new Object[2 + args.length];
        layouts[0] = ValueLayout.ADDRESS;
        layouts[1] = ValueLayout.ADDRESS;
        callArgs[0] = receiver;
        callArgs[1] = selector;
        for (int i = 0; i < args.length; i++) {
            layouts[i + 2] = ValueLayout.ADDRESS;
            callArgs[i + 2] = args[i];
        }
        var handle = msgSendHandle(FunctionDescriptor.of(ValueLayout.ADDRESS, layouts));
        try {
            return (MemorySegment) handle.invokeWithArguments(callArgs);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Specialised {@code msgSend} for {@code -[NSData initWithBytes:length:]}
     * / {@code +[NSData dataWithBytes:length:]} style calls that pass a byte
     * pointer plus a length and return an ObjC object.
     */
    public static MemorySegment msgSendBytes(MemorySegment receiver,
                                             MemorySegment selector,
                                             MemorySegment bytes,
                                             long length) {
        var handle = msgSendHandle(FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_LONG));
        try {
            return (MemorySegment) handle.invokeExact(receiver, selector, bytes, length);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Convenience: {@code objc_msgSend(receiver, sel)} returning an
     * NSUInteger (encoding length, etc).
     */
    public static long msgSendLong(MemorySegment receiver, MemorySegment selector) {
        var handle = msgSendHandle(FunctionDescriptor.of(
                ValueLayout.JAVA_LONG,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS));
        try {
            return (long) handle.invokeExact(receiver, selector);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Convenience: dispatch {@code objc_msgSend(receiver, sel, args...)} with
     * every argument treated as an object pointer and a void return type.
     */
    public static void msgSendVoid(MemorySegment receiver, MemorySegment selector, MemorySegment... args) {
        var layouts = new MemoryLayout[2 + args.length];
        var callArgs = new Object[2 + args.length];
        layouts[0] = ValueLayout.ADDRESS;
        layouts[1] = ValueLayout.ADDRESS;
        callArgs[0] = receiver;
        callArgs[1] = selector;
        for (int i = 0; i < args.length; i++) {
            layouts[i + 2] = ValueLayout.ADDRESS;
            callArgs[i + 2] = args[i];
        }
        // A void descriptor is a separate cache key from the address-returning one with the same
        // arguments.
        var handle = msgSendHandle(FunctionDescriptor.ofVoid(layouts));
        try {
            handle.invokeWithArguments(callArgs);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * {@code +[NSString stringWithUTF8String:]} - returns an autoreleased
     * NSString.
     */
    public static MemorySegment nsString(Arena arena, String value) {
        var nsStringClass = objc_getClass("NSString");
        // The value is copied NUL-terminated into arena. A Java string containing '\0' appears cut
        // at that character to native code reading a C string.
        return msgSend(
                nsStringClass,
                sel("stringWithUTF8String:"),
                arena.allocateFrom(value, StandardCharsets.UTF_8));
    }

    /**
     * {@code +[NSData dataWithBytes:length:]} - copies the bytes into an
     * autoreleased NSData.
     */
    public static MemorySegment nsData(Arena arena, byte[] value) {
        var nsDataClass = objc_getClass("NSData");
        // Because the bytes are copied into the NSData, buffer's arena may close after this call.
        var buffer = arena.allocateFrom(ValueLayout.JAVA_BYTE, value);
        return msgSendBytes(
                nsDataClass,
                sel("dataWithBytes:length:"),
                buffer,
                value.length);
    }

    /**
     * Copy the bytes out of an {@code NSData} into a fresh Java array using
     * only -length and -bytes. Returns {@code null} for a null data pointer.
     */
    public static byte[] dataToBytes(MemorySegment data) {
        // A Java null and a nil pointer both map to null, keeping them distinct from empty data,
        // which maps to an empty array.
        if (data == null || data.address() == 0) {
            return null;
        }
        var length = msgSendLong(data, sel("length"));
        // NSUInteger is read as a signed long, so 2^63 or more looks negative and also gives an
        // empty array. -bytes is never sent for a zero length.
        if (length <= 0) {
            return new byte[0];
        }
        var bytes = msgSend(data, sel("bytes"));
        // -bytes returns a zero-length segment, so it is resized to length before copying, which
        // needs native access enabled. The copy is taken now, so the array does not depend on the
        // NSData afterwards. A length over Integer.MAX_VALUE makes toArray throw
        // IllegalStateException.
        return bytes.reinterpret(length).toArray(ValueLayout.JAVA_BYTE);
    }
}
