package com.github.tallanex.warden.backend.macos.bindings;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;
import java.util.function.Consumer;

/**
 * Java view of the Core Foundation key callbacks struct. It holds no state. Every accessor takes
 * the MemorySegment that contains the struct, and that segment must be at least sizeof() bytes
 * long and still alive.
 */
public class CFDictionaryKeyCallBacks {

    /**
     * Package-private, and every member is static, so no instance is ever needed.
     */
    CFDictionaryKeyCallBacks() {
    }

    /**
     * Field order and types must match the native struct, because every offset below is derived
     * from this layout. Reordering or retyping a field moves all later offsets. With an 8-byte
     * version and 8-byte pointers, as on 64-bit targets, hash sits at offset 40 and the struct is
     * 48 bytes.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            IoKit.C_LONG.withName("version"),
            IoKit.C_POINTER.withName("retain"),
            IoKit.C_POINTER.withName("release"),
            IoKit.C_POINTER.withName("copyDescription"),
            IoKit.C_POINTER.withName("equal"),
            IoKit.C_POINTER.withName("hash")
    ).withName("CFDictionaryKeyCallBacks");

    /**
     * The layout of this struct
     */
    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    /**
     * The cast holds only while IoKit.C_LONG is an OfLong layout. Otherwise class initialisation
     * fails with ClassCastException.
     */
    private static final ValueLayout.OfLong version$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("version"));

    /**
     * Indirect {@link ValueLayout.OfLong layout} for the {@code version} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * CFIndex version
     * }
     */
    public static final ValueLayout.OfLong version$layout() {
        return version$LAYOUT;
    }

    /**
     * Offsets are computed once from the layout rather than written out, so they follow any layout
     * change.
     */
    private static final long version$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("version"));

    /**
     * Offset for the {@code version} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * CFIndex version
     * }
     */
    public static final long version$offset() {
        return version$OFFSET;
    }

    /**
     * Getter for the {@code version} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * CFIndex version
     * }
     */
    public static long version(MemorySegment struct) {
        // Throws IndexOutOfBoundsException if the segment is too small for this field, and
        // IllegalStateException if its arena is closed.
        return struct.get(version$LAYOUT, version$OFFSET);
    }

    /**
     * Setter for the {@code version} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * CFIndex version
     * }
     */
    public static void version(MemorySegment struct, long fieldValue) {
        struct.set(version$LAYOUT, version$OFFSET, fieldValue);
    }

    /**
     * The pointer layouts carry no target layout, so reading any callback field yields a
     * zero-length segment.
     */
    private static final AddressLayout retain$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("retain"));

    /**
     * Indirect {@link AddressLayout address layout} for the {@code retain} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * const void *(*)(CFAllocatorRef __nullable allocator, const void *value) retain
     * }
     */
    public static final AddressLayout retain$layout() {
        return retain$LAYOUT;
    }

    private static final long retain$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("retain"));

    /**
     * Offset for the {@code retain} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * const void *(*)(CFAllocatorRef __nullable allocator, const void *value) retain
     * }
     */
    public static final long retain$offset() {
        return retain$OFFSET;
    }

    /**
     * Getter for the {@code retain} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * const void *(*)(CFAllocatorRef __nullable allocator, const void *value) retain
     * }
     */
    public static MemorySegment retain(MemorySegment struct) {
        // The result is a raw function address, with address 0 for NULL. Calling it needs a
        // downcall handle linked against the matching signature.
        return struct.get(retain$LAYOUT, retain$OFFSET);
    }

    /**
     * Setter for the {@code retain} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * const void *(*)(CFAllocatorRef __nullable allocator, const void *value) retain
     * }
     */
    public static void retain(MemorySegment struct, MemorySegment fieldValue) {
        // Only the address is stored. The code it points to, such as an upcall stub, must outlive
        // every native use of this struct, because writing it here does not keep that stub's arena
        // open.
        struct.set(retain$LAYOUT, retain$OFFSET, fieldValue);
    }

    private static final AddressLayout release$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("release"));

    /**
     * Indirect {@link AddressLayout address layout} for the {@code release} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * void (*)(CFAllocatorRef __nullable allocator, const void *value) release
     * }
     */
    public static final AddressLayout release$layout() {
        return release$LAYOUT;
    }

    private static final long release$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("release"));

    /**
     * Offset for the {@code release} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * void (*)(CFAllocatorRef __nullable allocator, const void *value) release
     * }
     */
    public static final long release$offset() {
        return release$OFFSET;
    }

    /**
     * Getter for the {@code release} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * void (*)(CFAllocatorRef __nullable allocator, const void *value) release
     * }
     */
    public static MemorySegment release(MemorySegment struct) {
        return struct.get(release$LAYOUT, release$OFFSET);
    }

    /**
     * Setter for the {@code release} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * void (*)(CFAllocatorRef __nullable allocator, const void *value) release
     * }
     */
    public static void release(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(release$LAYOUT, release$OFFSET, fieldValue);
    }

    private static final AddressLayout copyDescription$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("copyDescription"));

    /**
     * Indirect {@link AddressLayout address layout} for the {@code copyDescription} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * CFStringRef (*)(const void *value) copyDescription
     * }
     */
    public static final AddressLayout copyDescription$layout() {
        return copyDescription$LAYOUT;
    }

    private static final long copyDescription$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("copyDescription"));

    /**
     * Offset for the {@code copyDescription} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * CFStringRef (*)(const void *value) copyDescription
     * }
     */
    public static final long copyDescription$offset() {
        return copyDescription$OFFSET;
    }

    /**
     * Getter for the {@code copyDescription} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * CFStringRef (*)(const void *value) copyDescription
     * }
     */
    public static MemorySegment copyDescription(MemorySegment struct) {
        return struct.get(copyDescription$LAYOUT, copyDescription$OFFSET);
    }

    /**
     * Setter for the {@code copyDescription} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * CFStringRef (*)(const void *value) copyDescription
     * }
     */
    public static void copyDescription(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(copyDescription$LAYOUT, copyDescription$OFFSET, fieldValue);
    }

    private static final AddressLayout equal$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("equal"));

    /**
     * Indirect {@link AddressLayout address layout} for the {@code equal} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * Boolean (*)(const void *value1, const void *value2) equal
     * }
     */
    public static final AddressLayout equal$layout() {
        return equal$LAYOUT;
    }

    private static final long equal$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("equal"));

    /**
     * Offset for the {@code equal} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * Boolean (*)(const void *value1, const void *value2) equal
     * }
     */
    public static final long equal$offset() {
        return equal$OFFSET;
    }

    /**
     * Getter for the {@code equal} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * Boolean (*)(const void *value1, const void *value2) equal
     * }
     */
    public static MemorySegment equal(MemorySegment struct) {
        return struct.get(equal$LAYOUT, equal$OFFSET);
    }

    /**
     * Setter for the {@code equal} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * Boolean (*)(const void *value1, const void *value2) equal
     * }
     */
    public static void equal(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(equal$LAYOUT, equal$OFFSET, fieldValue);
    }

    private static final AddressLayout hash$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("hash"));

    /**
     * Indirect {@link AddressLayout address layout} for the {@code hash} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * CFHashCode (*)(const void *value) hash
     * }
     */
    public static final AddressLayout hash$layout() {
        return hash$LAYOUT;
    }

    private static final long hash$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("hash"));

    /**
     * Offset for the {@code hash} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * CFHashCode (*)(const void *value) hash
     * }
     */
    public static final long hash$offset() {
        return hash$OFFSET;
    }

    /**
     * Getter for the {@code hash} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * CFHashCode (*)(const void *value) hash
     * }
     */
    public static MemorySegment hash(MemorySegment struct) {
        return struct.get(hash$LAYOUT, hash$OFFSET);
    }

    /**
     * Setter for the {@code hash} field of struct type {@code CFDictionaryKeyCallBacks}.<p>
     * {@snippet lang=c :
     * CFHashCode (*)(const void *value) hash
     * }
     */
    public static void hash(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(hash$LAYOUT, hash$OFFSET, fieldValue);
    }

    /**
     * Obtains a slice of {@code array} which selects the struct layout element at {@code index}.
     */
    public static MemorySegment asSlice(MemorySegment array, long index) {
        // The offset is byteSize times index, so with a 48-byte struct index 2 starts at byte 96.
        // The slice runs to the end of array rather than covering one element, and the accessors
        // read only its first sizeof() bytes. A negative index, or one whose offset lies beyond
        // the array, throws IndexOutOfBoundsException.
        return array.asSlice(layout().byteSize() * index);
    }

    public static long sizeof() {
        return layout().byteSize();
    }

    /**
     * Sized and aligned by layout(), so the base address meets the alignment the accessors check.
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }

    /**
     * sequenceLayout rejects a negative elementCount with IllegalArgumentException, and a total
     * size that overflows with ArithmeticException.
     */
    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        return allocator.allocate(MemoryLayout.sequenceLayout(elementCount, layout()));
    }

    /**
     * Shortcut for a single struct.
     */
    public static MemorySegment reinterpret(MemorySegment addr, Arena arena, Consumer<MemorySegment> cleanup) {
        return reinterpret(addr, 1, arena, cleanup);
    }

    public static MemorySegment reinterpret(MemorySegment addr, long elementCount, Arena arena, Consumer<MemorySegment> cleanup) {
        // Native pointers arrive as zero-length segments. This gives addr a size of elementCount
        // structs, ties it to arena, and runs cleanup when that arena closes. reinterpret is a
        // restricted method, so native access must be enabled for the calling module.
        return addr.reinterpret(layout().byteSize() * elementCount, arena, cleanup);
    }

}
