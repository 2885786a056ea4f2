/*
 * Binds the IOKit HID and CoreFoundation functions and globals needed to create and open a HID
 * manager with a matching dictionary, enumerate its devices from a CFSet, open devices, exchange
 * reports driven by a run loop, and create, read and release CF strings, numbers and dictionaries.
 * Both frameworks resolve through one shared SymbolLookup whose libraries live in an automatic
 * arena. Each function's descriptor, address and downcall handle sit in a nested holder, so a
 * symbol is looked up and linked only on the first call of its invoker. Every invoker optionally
 * traces its arguments and turns any Throwable from the invocation into an AssertionError.
 */
package com.github.tallanex.warden.backend.macos.bindings;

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
 * Static bindings to the subset of IOKit HID and CoreFoundation that the macOS security-key code
 * calls, through the foreign function API. Each native function gets a lazily initialised holder
 * class plus a typed invoker.
 */
public class IoKit {

    /**
     * Package-private with no instance state; everything is used through the static members.
     */
    IoKit() {
        // Should not be called directly
    }

    /**
     * An automatic arena keeps the loaded frameworks alive until the arena becomes unreachable;
     * held in a static final field, that lasts as long as this class stays loaded.
     */
    static final Arena LIBRARY_ARENA = Arena.ofAuto();

    /**
     * Read once at class initialisation from the system property jextract.trace.downcalls, so
     * turning tracing on needs -Djextract.trace.downcalls=true before the class is first used.
     */
    static final boolean TRACE_DOWNCALLS = Boolean.getBoolean("jextract.trace.downcalls");

    /**
     * Prints the native function name and its arguments joined by ", " to stdout; primitive
     * arguments arrive boxed, and segments print through their toString.
     */
    static void traceDowncall(String name, Object... args) {
         String traceArgs = Arrays.stream(args)
                       .map(Object::toString)
                       .collect(Collectors.joining(", "));
         System.out.printf("%s(%s)\n", name, traceArgs);
    }

    /**
     * The two frameworks load from their absolute paths; a host without them fails this class's
     * initialisation, so nothing else here can be used there.
     */
    static final SymbolLookup SYMBOL_LOOKUP
        = SymbolLookup.libraryLookup("/System/Library/Frameworks/IOKit.framework/IOKit", LIBRARY_ARENA)
            .or(SymbolLookup.libraryLookup("/System/Library/Frameworks/CoreFoundation.framework/CoreFoundation", LIBRARY_ARENA));

    /**
     * JAVA_BOOLEAN is one byte, matching the one-byte CoreFoundation Boolean that
     * CFStringGetCString, CFNumberGetValue and CFRunLoopRunInMode use.
     */
    public static final ValueLayout.OfBoolean C_BOOL = ValueLayout.JAVA_BOOLEAN;
    /**
     * 32-bit, used for IOReturn results, IOOptionBits, report types and CFStringEncoding values.
     */
    public static final ValueLayout.OfInt C_INT = ValueLayout.JAVA_INT;
    /**
     * A C {@code long} (and so a {@code CFIndex}) is 64 bits on macOS.
     */
    public static final ValueLayout.OfLong C_LONG = ValueLayout.JAVA_LONG;
    /**
     * A C double, used for the CFTimeInterval that CFRunLoopRunInMode takes.
     */
    public static final ValueLayout.OfDouble C_DOUBLE = ValueLayout.JAVA_DOUBLE;
    /**
     * Giving addresses a target layout of Long.MAX_VALUE bytes means each pointer returned by a
     * downcall, or read from memory with this layout, comes back as a segment that can be
     * dereferenced at any offset without first calling reinterpret.
     */
    public static final AddressLayout C_POINTER = ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(java.lang.Long.MAX_VALUE, ValueLayout.JAVA_BYTE));

    /**
     * Passed as the options argument of the manager and device open and close calls.
     */
    private static final int kIOHIDOptionsTypeNone = (int)0L;

    /**
     * {@snippet lang=c :
     * kIOHIDOptionsTypeNone = 0x0
     * }
     */
    public static int kIOHIDOptionsTypeNone() {
        return kIOHIDOptionsTypeNone;
    }

    /**
     * Compared against the int that IOHIDManagerOpen, IOHIDManagerClose, IOHIDDeviceOpen,
     * IOHIDDeviceClose and IOHIDDeviceSetReport return.
     */
    private static final int kIOReturnSuccess = (int)0L;

    /**
     * {@snippet lang=c :
     * #define kIOReturnSuccess KERN_SUCCESS
     * }
     */
    public static int kIOReturnSuccess() {
        return kIOReturnSuccess;
    }

    /**
     * The reportType argument of IOHIDDeviceSetReport for a report sent to the device.
     */
    private static final int kIOHIDReportTypeOutput = (int)1L;

    /**
     * {@snippet lang=c :
     * kIOHIDReportTypeOutput = 1
     * }
     */
    public static int kIOHIDReportTypeOutput() {
        return kIOHIDReportTypeOutput;
    }

    /**
     * Held as a long because the CFNumberType parameter of CFNumberCreate and CFNumberGetValue is
     * bound as C_LONG here, so this value can be passed with no cast; it describes a 4-byte signed
     * value at valuePtr.
     */
    private static final long kCFNumberSInt32Type = (long)3L;

    /**
     * {@snippet lang=c :
     * kCFNumberSInt32Type = 3
     * }
     */
    public static long kCFNumberSInt32Type() {
        return kCFNumberSInt32Type;
    }

    /**
     * An int so it matches the C_INT encoding parameter of CFStringCreateWithCString and
     * CFStringGetCString.
     */
    private static final int kCFStringEncodingUTF8 = (int)134217984L;

    /**
     * {@snippet lang=c :
     * kCFStringEncodingUTF8 = 0x08000100
     * }
     */
    public static int kCFStringEncodingUTF8() {
        return kCFStringEncodingUTF8;
    }

    /**
     * The symbol found by name is a zero-length segment, so it is resized to one pointer, eight
     * bytes on 64-bit macOS, before the stored pointer can be read.
     */
    private static class kCFRunLoopDefaultMode$constants {
        public static final AddressLayout LAYOUT = C_POINTER;
        public static final MemorySegment SEGMENT = SYMBOL_LOOKUP.findOrThrow("kCFRunLoopDefaultMode").reinterpret(LAYOUT.byteSize());
    }

    /**
     * Getter for variable:
     * {@snippet lang=c :
     * extern const CFRunLoopMode kCFRunLoopDefaultMode
     * }
     */
    public static MemorySegment kCFRunLoopDefaultMode() {
        // Reads the CFStringRef stored in the global on every call rather than returning the
        // global's own address, because run loop calls take the mode string itself.
        return kCFRunLoopDefaultMode$constants.SEGMENT.get(kCFRunLoopDefaultMode$constants.LAYOUT, 0L);
    }

    /**
     * Unlike the run loop mode, this global is the callback struct itself, so its segment is
     * resized to the byte size that CFDictionaryKeyCallBacks.layout() reports and handed out
     * unread.
     */
    private static class kCFTypeDictionaryKeyCallBacks$constants {
        public static final MemorySegment SEGMENT = SYMBOL_LOOKUP.findOrThrow("kCFTypeDictionaryKeyCallBacks").reinterpret(CFDictionaryKeyCallBacks.layout().byteSize());
    }

    /**
     * Getter for variable:
     * {@snippet lang=c :
     * extern const CFDictionaryKeyCallBacks kCFTypeDictionaryKeyCallBacks
     * }
     */
    public static MemorySegment kCFTypeDictionaryKeyCallBacks() {
        // Returns the struct's address, which is what CFDictionaryCreateMutable expects for its
        // keyCallBacks pointer; these callbacks make the dictionary retain its keys.
        return kCFTypeDictionaryKeyCallBacks$constants.SEGMENT;
    }

    private static class kCFTypeDictionaryValueCallBacks$constants {
        /**
         * Same pattern as the key callbacks: the global's own address, sized to the
         * CFDictionaryValueCallBacks layout, is what CFDictionaryCreateMutable takes for
         * valueCallBacks.
         */
        public static final MemorySegment SEGMENT = SYMBOL_LOOKUP.findOrThrow("kCFTypeDictionaryValueCallBacks").reinterpret(CFDictionaryValueCallBacks.layout().byteSize());
    }

    /**
     * Getter for variable:
     * {@snippet lang=c :
     * extern const CFDictionaryValueCallBacks kCFTypeDictionaryValueCallBacks
     * }
     */
    public static MemorySegment kCFTypeDictionaryValueCallBacks() {
        return kCFTypeDictionaryValueCallBacks$constants.SEGMENT;
    }

    /**
     * First of the function holders: loading this nested class resolves the symbol through
     * findOrThrow and links a downcall handle matching DESC. A missing symbol makes that class's
     * initialisation fail on the first call, and later calls fail with NoClassDefFoundError.
     */
    private static class IOHIDManagerCreate {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_POINTER,
            C_INT
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("IOHIDManagerCreate");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(IOHIDManagerCreate.ADDR, IOHIDManagerCreate.DESC);
    }

    /**
     * {@snippet lang=c :
     * IOHIDManagerRef IOHIDManagerCreate(CFAllocatorRef allocator, IOOptionBits options)
     * }
     */
    public static MemorySegment IOHIDManagerCreate(MemorySegment allocator, int options) {
        // Under the Create rule of CoreFoundation the returned manager belongs to the caller and
        // is freed with CFRelease once closed.
        var mh$ = IOHIDManagerCreate.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("IOHIDManagerCreate", allocator, options);
            }
            // invokeExact needs the call-site type to equal the handle's type exactly, so the
            // (MemorySegment) cast is required; without it the call throws
            // WrongMethodTypeException, which the catch below reports as AssertionError.
            return (MemorySegment)mh$.invokeExact(allocator, options);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * A void downcall taking the manager and a CFDictionary of matching criteria.
     */
    private static class IOHIDManagerSetDeviceMatching {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("IOHIDManagerSetDeviceMatching");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(IOHIDManagerSetDeviceMatching.ADDR, IOHIDManagerSetDeviceMatching.DESC);
    }

    /**
     * {@snippet lang=c :
     * void IOHIDManagerSetDeviceMatching(IOHIDManagerRef manager, CFDictionaryRef matching)
     * }
     */
    public static void IOHIDManagerSetDeviceMatching(MemorySegment manager, MemorySegment matching) {
        var mh$ = IOHIDManagerSetDeviceMatching.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("IOHIDManagerSetDeviceMatching", manager, matching);
            }
            // Nothing is returned, so the handle is invoked as a statement, which invokeExact
            // treats as a void call site matching the void descriptor.
            mh$.invokeExact(manager, matching);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Returns an IOReturn as int; callers compare it with kIOReturnSuccess() to tell whether the
     * manager opened.
     */
    private static class IOHIDManagerOpen {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_INT,
            C_POINTER,
            C_INT
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("IOHIDManagerOpen");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(IOHIDManagerOpen.ADDR, IOHIDManagerOpen.DESC);
    }

    /**
     * {@snippet lang=c :
     * IOReturn IOHIDManagerOpen(IOHIDManagerRef manager, IOOptionBits options)
     * }
     */
    public static int IOHIDManagerOpen(MemorySegment manager, int options) {
        var mh$ = IOHIDManagerOpen.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("IOHIDManagerOpen", manager, options);
            }
            return (int)mh$.invokeExact(manager, options);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Same signature as IOHIDManagerOpen: the manager plus IOOptionBits in, an IOReturn int out.
     */
    private static class IOHIDManagerClose {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_INT,
            C_POINTER,
            C_INT
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("IOHIDManagerClose");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(IOHIDManagerClose.ADDR, IOHIDManagerClose.DESC);
    }

    /**
     * {@snippet lang=c :
     * IOReturn IOHIDManagerClose(IOHIDManagerRef manager, IOOptionBits options)
     * }
     */
    public static int IOHIDManagerClose(MemorySegment manager, int options) {
        var mh$ = IOHIDManagerClose.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("IOHIDManagerClose", manager, options);
            }
            return (int)mh$.invokeExact(manager, options);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Under the Copy rule the returned CFSet belongs to the caller, who releases it with CFRelease
     * after reading its members.
     */
    private static class IOHIDManagerCopyDevices {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("IOHIDManagerCopyDevices");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(IOHIDManagerCopyDevices.ADDR, IOHIDManagerCopyDevices.DESC);
    }

    /**
     * {@snippet lang=c :
     * CFSetRef IOHIDManagerCopyDevices(IOHIDManagerRef manager)
     * }
     */
    public static MemorySegment IOHIDManagerCopyDevices(MemorySegment manager) {
        var mh$ = IOHIDManagerCopyDevices.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("IOHIDManagerCopyDevices", manager);
            }
            return (MemorySegment)mh$.invokeExact(manager);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Under the Get rule the returned CFTypeRef is not owned by the caller and must not be
     * released; the key is a CFStringRef, for example one built with CFStringCreateWithCString.
     */
    private static class IOHIDDeviceGetProperty {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("IOHIDDeviceGetProperty");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(IOHIDDeviceGetProperty.ADDR, IOHIDDeviceGetProperty.DESC);
    }

    /**
     * {@snippet lang=c :
     * CFTypeRef IOHIDDeviceGetProperty(IOHIDDeviceRef device, CFStringRef key)
     * }
     */
    public static MemorySegment IOHIDDeviceGetProperty(MemorySegment device, MemorySegment key) {
        var mh$ = IOHIDDeviceGetProperty.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("IOHIDDeviceGetProperty", device, key);
            }
            return (MemorySegment)mh$.invokeExact(device, key);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Opens one device taken from the manager's device set; the result is an IOReturn checked
     * against kIOReturnSuccess().
     */
    private static class IOHIDDeviceOpen {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_INT,
            C_POINTER,
            C_INT
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("IOHIDDeviceOpen");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(IOHIDDeviceOpen.ADDR, IOHIDDeviceOpen.DESC);
    }

    /**
     * {@snippet lang=c :
     * IOReturn IOHIDDeviceOpen(IOHIDDeviceRef device, IOOptionBits options)
     * }
     */
    public static int IOHIDDeviceOpen(MemorySegment device, int options) {
        var mh$ = IOHIDDeviceOpen.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("IOHIDDeviceOpen", device, options);
            }
            return (int)mh$.invokeExact(device, options);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Counterpart of IOHIDDeviceOpen with the same argument and result types.
     */
    private static class IOHIDDeviceClose {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_INT,
            C_POINTER,
            C_INT
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("IOHIDDeviceClose");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(IOHIDDeviceClose.ADDR, IOHIDDeviceClose.DESC);
    }

    /**
     * {@snippet lang=c :
     * IOReturn IOHIDDeviceClose(IOHIDDeviceRef device, IOOptionBits options)
     * }
     */
    public static int IOHIDDeviceClose(MemorySegment device, int options) {
        var mh$ = IOHIDDeviceClose.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("IOHIDDeviceClose", device, options);
            }
            return (int)mh$.invokeExact(device, options);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * The report buffer and its length tell IOKit where to write each incoming report, so that
     * memory must stay valid for as long as the callback is registered. The callback is a function
     * pointer such as an upcall stub, and context is passed back to it untouched.
     */
    private static class IOHIDDeviceRegisterInputReportCallback {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            C_POINTER,
            C_POINTER,
            C_LONG,
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("IOHIDDeviceRegisterInputReportCallback");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(IOHIDDeviceRegisterInputReportCallback.ADDR, IOHIDDeviceRegisterInputReportCallback.DESC);
    }

    /**
     * {@snippet lang=c :
     * void IOHIDDeviceRegisterInputReportCallback(IOHIDDeviceRef device, uint8_t *report, CFIndex reportLength, IOHIDReportCallback callback, void *context)
     * }
     */
    public static void IOHIDDeviceRegisterInputReportCallback(MemorySegment device, MemorySegment report, long reportLength, MemorySegment callback, MemorySegment context) {
        var mh$ = IOHIDDeviceRegisterInputReportCallback.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("IOHIDDeviceRegisterInputReportCallback", device, report, reportLength, callback, context);
            }
            // reportLength is bound as C_LONG because CFIndex is a 64-bit signed long on macOS;
            // passing an int here would not match the exact handle type.
            mh$.invokeExact(device, report, reportLength, callback, context);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Attaches a device's callbacks to a run loop in a given mode; its input report callbacks fire
     * only while that run loop runs in that mode.
     */
    private static class IOHIDDeviceScheduleWithRunLoop {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            C_POINTER,
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("IOHIDDeviceScheduleWithRunLoop");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(IOHIDDeviceScheduleWithRunLoop.ADDR, IOHIDDeviceScheduleWithRunLoop.DESC);
    }

    /**
     * {@snippet lang=c :
     * void IOHIDDeviceScheduleWithRunLoop(IOHIDDeviceRef device, CFRunLoopRef runLoop, CFStringRef runLoopMode)
     * }
     */
    public static void IOHIDDeviceScheduleWithRunLoop(MemorySegment device, MemorySegment runLoop, MemorySegment runLoopMode) {
        var mh$ = IOHIDDeviceScheduleWithRunLoop.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("IOHIDDeviceScheduleWithRunLoop", device, runLoop, runLoopMode);
            }
            mh$.invokeExact(device, runLoop, runLoopMode);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Detaches a device from the run loop and mode it was scheduled on, taking the same three
     * arguments as the scheduling call.
     */
    private static class IOHIDDeviceUnscheduleFromRunLoop {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            C_POINTER,
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("IOHIDDeviceUnscheduleFromRunLoop");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(IOHIDDeviceUnscheduleFromRunLoop.ADDR, IOHIDDeviceUnscheduleFromRunLoop.DESC);
    }

    /**
     * {@snippet lang=c :
     * void IOHIDDeviceUnscheduleFromRunLoop(IOHIDDeviceRef device, CFRunLoopRef runLoop, CFStringRef runLoopMode)
     * }
     */
    public static void IOHIDDeviceUnscheduleFromRunLoop(MemorySegment device, MemorySegment runLoop, MemorySegment runLoopMode) {
        var mh$ = IOHIDDeviceUnscheduleFromRunLoop.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("IOHIDDeviceUnscheduleFromRunLoop", device, runLoop, runLoopMode);
            }
            mh$.invokeExact(device, runLoop, runLoopMode);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Writes one report to a device: reportType is an int such as kIOHIDReportTypeOutput(), while
     * reportID and reportLength are CFIndex values bound as longs; the IOReturn result is compared
     * with kIOReturnSuccess().
     */
    private static class IOHIDDeviceSetReport {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_INT,
            C_POINTER,
            C_INT,
            C_LONG,
            C_POINTER,
            C_LONG
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("IOHIDDeviceSetReport");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(IOHIDDeviceSetReport.ADDR, IOHIDDeviceSetReport.DESC);
    }

    /**
     * {@snippet lang=c :
     * IOReturn IOHIDDeviceSetReport(IOHIDDeviceRef device, IOHIDReportType reportType, CFIndex reportID, const uint8_t *report, CFIndex reportLength)
     * }
     */
    public static int IOHIDDeviceSetReport(MemorySegment device, int reportType, long reportID, MemorySegment report, long reportLength) {
        var mh$ = IOHIDDeviceSetReport.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("IOHIDDeviceSetReport", device, reportType, reportID, report, reportLength);
            }
            // The long arguments must reach invokeExact as long values; an int literal here would
            // be a different call-site type and end in AssertionError.
            return (int)mh$.invokeExact(device, reportType, reportID, report, reportLength);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Releases one CoreFoundation reference that the caller owns, such as a manager, copied set,
     * string, number or dictionary from a Create or Copy call.
     */
    private static class CFRelease {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("CFRelease");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(CFRelease.ADDR, CFRelease.DESC);
    }

    /**
     * {@snippet lang=c :
     * void CFRelease(CFTypeRef cf)
     * }
     */
    public static void CFRelease(MemorySegment cf) {
        var mh$ = CFRelease.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("CFRelease", cf);
            }
            mh$.invokeExact(cf);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * The count is a CFIndex returned as a long, and it sizes the buffer given to CFSetGetValues.
     */
    private static class CFSetGetCount {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_LONG,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("CFSetGetCount");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(CFSetGetCount.ADDR, CFSetGetCount.DESC);
    }

    /**
     * {@snippet lang=c :
     * CFIndex CFSetGetCount(CFSetRef theSet)
     * }
     */
    public static long CFSetGetCount(MemorySegment theSet) {
        var mh$ = CFSetGetCount.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("CFSetGetCount", theSet);
            }
            return (long)mh$.invokeExact(theSet);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Copies every member pointer of the set into values, so that buffer must hold CFSetGetCount
     * entries; for a count of 3 that is 3 × 8 = 24 bytes on 64-bit macOS. The copied pointers
     * follow the Get rule and are not owned by the caller.
     */
    private static class CFSetGetValues {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("CFSetGetValues");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(CFSetGetValues.ADDR, CFSetGetValues.DESC);
    }

    /**
     * {@snippet lang=c :
     * void CFSetGetValues(CFSetRef theSet, const void **values)
     * }
     */
    public static void CFSetGetValues(MemorySegment theSet, MemorySegment values) {
        var mh$ = CFSetGetValues.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("CFSetGetValues", theSet, values);
            }
            mh$.invokeExact(theSet, values);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Takes no arguments and returns the run loop of the calling thread, so a device scheduled
     * with it delivers callbacks only when that same thread runs the loop.
     */
    private static class CFRunLoopGetCurrent {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("CFRunLoopGetCurrent");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(CFRunLoopGetCurrent.ADDR, CFRunLoopGetCurrent.DESC);
    }

    /**
     * {@snippet lang=c :
     * CFRunLoopRef CFRunLoopGetCurrent(void)
     * }
     */
    public static MemorySegment CFRunLoopGetCurrent() {
        // With no arguments the handle's type is just ()MemorySegment, which the cast below must
        // match exactly.
        var mh$ = CFRunLoopGetCurrent.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("CFRunLoopGetCurrent");
            }
            return (MemorySegment)mh$.invokeExact();
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Runs the current thread's run loop in one mode for up to a number of seconds, optionally
     * returning after one source is handled; the int result says why it stopped.
     */
    private static class CFRunLoopRunInMode {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_INT,
            C_POINTER,
            C_DOUBLE,
            C_BOOL
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("CFRunLoopRunInMode");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(CFRunLoopRunInMode.ADDR, CFRunLoopRunInMode.DESC);
    }

    /**
     * {@snippet lang=c :
     * CFRunLoopRunResult CFRunLoopRunInMode(CFRunLoopMode mode, CFTimeInterval seconds, Boolean returnAfterSourceHandled)
     * }
     */
    public static int CFRunLoopRunInMode(MemorySegment mode, double seconds, boolean returnAfterSourceHandled) {
        var mh$ = CFRunLoopRunInMode.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("CFRunLoopRunInMode", mode, seconds, returnAfterSourceHandled);
            }
            // seconds is a double for CFTimeInterval and returnAfterSourceHandled maps to the
            // one-byte C_BOOL, so both primitives must keep exactly these Java types at the call.
            return (int)mh$.invokeExact(mode, seconds, returnAfterSourceHandled);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Creates a mutable dictionary owned by the caller; the capacity is a CFIndex bound as long,
     * and the callback pointers usually come from kCFTypeDictionaryKeyCallBacks() and
     * kCFTypeDictionaryValueCallBacks().
     */
    private static class CFDictionaryCreateMutable {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_POINTER,
            C_LONG,
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("CFDictionaryCreateMutable");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(CFDictionaryCreateMutable.ADDR, CFDictionaryCreateMutable.DESC);
    }

    /**
     * {@snippet lang=c :
     * CFMutableDictionaryRef CFDictionaryCreateMutable(CFAllocatorRef allocator, CFIndex capacity, const CFDictionaryKeyCallBacks *keyCallBacks, const CFDictionaryValueCallBacks *valueCallBacks)
     * }
     */
    public static MemorySegment CFDictionaryCreateMutable(MemorySegment allocator, long capacity, MemorySegment keyCallBacks, MemorySegment valueCallBacks) {
        var mh$ = CFDictionaryCreateMutable.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("CFDictionaryCreateMutable", allocator, capacity, keyCallBacks, valueCallBacks);
            }
            return (MemorySegment)mh$.invokeExact(allocator, capacity, keyCallBacks, valueCallBacks);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Stores one key and value; with the type callbacks above the dictionary retains both, so the
     * caller may release its own key and value references after this call.
     */
    private static class CFDictionarySetValue {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            C_POINTER,
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("CFDictionarySetValue");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(CFDictionarySetValue.ADDR, CFDictionarySetValue.DESC);
    }

    /**
     * {@snippet lang=c :
     * void CFDictionarySetValue(CFMutableDictionaryRef theDict, const void *key, const void *value)
     * }
     */
    public static void CFDictionarySetValue(MemorySegment theDict, MemorySegment key, MemorySegment value) {
        var mh$ = CFDictionarySetValue.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("CFDictionarySetValue", theDict, key, value);
            }
            mh$.invokeExact(theDict, key, value);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Builds a CFString from a NUL-terminated C string in the given encoding, such as
     * kCFStringEncodingUTF8(); the result belongs to the caller and is released with CFRelease.
     */
    private static class CFStringCreateWithCString {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_POINTER,
            C_POINTER,
            C_INT
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("CFStringCreateWithCString");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(CFStringCreateWithCString.ADDR, CFStringCreateWithCString.DESC);
    }

    /**
     * {@snippet lang=c :
     * CFStringRef CFStringCreateWithCString(CFAllocatorRef alloc, const char *cStr, CFStringEncoding encoding)
     * }
     */
    public static MemorySegment CFStringCreateWithCString(MemorySegment alloc, MemorySegment cStr, int encoding) {
        var mh$ = CFStringCreateWithCString.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("CFStringCreateWithCString", alloc, cStr, encoding);
            }
            return (MemorySegment)mh$.invokeExact(alloc, cStr, encoding);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Copies a CFString into a caller buffer as a NUL-terminated C string; bufferSize counts the
     * terminator, and the boolean result is false when the conversion fails, for example when the
     * buffer is too small.
     */
    private static class CFStringGetCString {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_BOOL,
            C_POINTER,
            C_POINTER,
            C_LONG,
            C_INT
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("CFStringGetCString");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(CFStringGetCString.ADDR, CFStringGetCString.DESC);
    }

    /**
     * {@snippet lang=c :
     * Boolean CFStringGetCString(CFStringRef theString, char *buffer, CFIndex bufferSize, CFStringEncoding encoding)
     * }
     */
    public static boolean CFStringGetCString(MemorySegment theString, MemorySegment buffer, long bufferSize, int encoding) {
        var mh$ = CFStringGetCString.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("CFStringGetCString", theString, buffer, bufferSize, encoding);
            }
            return (boolean)mh$.invokeExact(theString, buffer, bufferSize, encoding);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Creates a CFNumber from the value at valuePtr, read as theType; with kCFNumberSInt32Type()
     * the pointer must address a 4-byte int. The number belongs to the caller.
     */
    private static class CFNumberCreate {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_POINTER,
            C_LONG,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("CFNumberCreate");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(CFNumberCreate.ADDR, CFNumberCreate.DESC);
    }

    /**
     * {@snippet lang=c :
     * CFNumberRef CFNumberCreate(CFAllocatorRef allocator, CFNumberType theType, const void *valuePtr)
     * }
     */
    public static MemorySegment CFNumberCreate(MemorySegment allocator, long theType, MemorySegment valuePtr) {
        var mh$ = CFNumberCreate.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("CFNumberCreate", allocator, theType, valuePtr);
            }
            return (MemorySegment)mh$.invokeExact(allocator, theType, valuePtr);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Writes the number into valuePtr as theType, so with kCFNumberSInt32Type() the target must
     * hold 4 bytes; the boolean result reports whether the conversion was exact.
     */
    private static class CFNumberGetValue {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_BOOL,
            C_POINTER,
            C_LONG,
            C_POINTER
        );

        public static final MemorySegment ADDR =
            SYMBOL_LOOKUP.findOrThrow("CFNumberGetValue");

        public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(CFNumberGetValue.ADDR, CFNumberGetValue.DESC);
    }

    /**
     * {@snippet lang=c :
     * Boolean CFNumberGetValue(CFNumberRef number, CFNumberType theType, void *valuePtr)
     * }
     */
    public static boolean CFNumberGetValue(MemorySegment number, long theType, MemorySegment valuePtr) {
        var mh$ = CFNumberGetValue.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("CFNumberGetValue", number, theType, valuePtr);
            }
            // The boolean cast matches the C_BOOL return in the descriptor, which the exact
            // invocation requires.
            return (boolean)mh$.invokeExact(number, theType, valuePtr);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

}
