package com.github.tallanex.warden.backend.windows.bindings;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;
import java.util.function.Consumer;

/**
 * {@snippet lang=c :
 * typedef struct _WEBAUTHN_EXTENSIONS {
 *     DWORD cExtensions;                      // +0  (4 bytes)
 *                                             // +4  (4 bytes padding for pointer alignment)
 *     PWEBAUTHN_EXTENSION pExtensions;        // +8  (8 bytes)
 * } WEBAUTHN_EXTENSIONS, *PWEBAUTHN_EXTENSIONS;
 * }
 */
public class _WEBAUTHN_EXTENSIONS {

    _WEBAUTHN_EXTENSIONS() {
        // Should not be called directly
    }

    /**
     * The padding moves pExtensions from offset 4 to 8. Without it structLayout rejects the
     * misaligned pointer and class initialization fails. The total is 16 bytes.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            WebAuthn.C_LONG.withName("cExtensions"),  // C_LONG = 4 bytes, but with 4-byte padding due to pExtensions (C_POINTER = 8 bytes, 8-byte aligned)
            MemoryLayout.paddingLayout(4),

            WebAuthn.C_POINTER.withName("pExtensions")
    ).withName("_WEBAUTHN_EXTENSIONS");

    /**
     * The layout of this struct
     */
    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    /**
     * The cast fails with ClassCastException during class initialization if WebAuthn.C_LONG is not
     * an int layout.
     */
    private static final ValueLayout.OfInt cExtensions$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("cExtensions"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD cExtensions
     * }
     */
    public static final ValueLayout.OfInt cExtensions$layout() {
        return cExtensions$LAYOUT;
    }

    private static final long cExtensions$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("cExtensions"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD cExtensions
     * }
     */
    public static final long cExtensions$offset() {
        return cExtensions$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD cExtensions
     * }
     */
    public static int cExtensions(MemorySegment struct) {
        // This is a signed int read of an unsigned DWORD, so a count above 2147483647 appears
        // negative.
        return struct.get(cExtensions$LAYOUT, cExtensions$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD cExtensions
     * }
     */
    public static void cExtensions(MemorySegment struct, int fieldValue) {
        struct.set(cExtensions$LAYOUT, cExtensions$OFFSET, fieldValue);
    }

    private static final AddressLayout pExtensions$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("pExtensions"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PWEBAUTHN_EXTENSION pExtensions
     * }
     */
    public static final AddressLayout pExtensions$layout() {
        return pExtensions$LAYOUT;
    }

    private static final long pExtensions$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("pExtensions"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PWEBAUTHN_EXTENSION pExtensions
     * }
     */
    public static final long pExtensions$offset() {
        return pExtensions$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PWEBAUTHN_EXTENSION pExtensions
     * }
     */
    public static MemorySegment pExtensions(MemorySegment struct) {
        // The pointer addresses an array of _WEBAUTHN_EXTENSION entries. Pass it to
        // _WEBAUTHN_EXTENSION.reinterpret with cExtensions as the count, then select entries with
        // asSlice; for example, 2 entries span 48 bytes.
        return struct.get(pExtensions$LAYOUT, pExtensions$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PWEBAUTHN_EXTENSION pExtensions
     * }
     */
    public static void pExtensions(MemorySegment struct, MemorySegment fieldValue) {
        // Heap segments throw IllegalArgumentException. The array itself is not copied, so it must
        // stay allocated while this struct is in use.
        struct.set(pExtensions$LAYOUT, pExtensions$OFFSET, fieldValue);
    }

    /**
     * Obtains a slice of {@code array} which selects the array element at {@code index}.
     * The returned segment has address {@code array.address() + index * layout().byteSize()}
     */
    public static MemorySegment asSlice(MemorySegment array, long index) {
        // The slice starts at index times 16 and keeps the rest of array, so index 3 begins at
        // byte 48.
        return array.asSlice(layout().byteSize() * index);
    }

    /**
     * The size (in bytes) of this struct
     */
    public static long sizeof() { return layout().byteSize(); }

    /**
     * Allocate a segment of size {@code layout().byteSize()} using {@code allocator}
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }

    /**
     * Allocate an array of size {@code elementCount} using {@code allocator}.
     * The returned segment has size {@code elementCount * layout().byteSize()}.
     */
    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        // A negative count, or one whose size overflows long, throws IllegalArgumentException,
        // while 0 yields an empty segment.
        return allocator.allocate(MemoryLayout.sequenceLayout(elementCount, layout()));
    }

    /**
     * Reinterprets {@code addr} using target {@code arena} and {@code cleanup} (if any).
     * The returned segment has size {@code layout().byteSize()}
     */
    public static MemorySegment reinterpret(MemorySegment addr, Arena arena, Consumer<MemorySegment> cleanup) {
        return reinterpret(addr, 1, arena, cleanup);
    }

    /**
     * Reinterprets {@code addr} using target {@code arena} and {@code cleanup} (if any).
     * The returned segment has size {@code elementCount * layout().byteSize()}
     */
    public static MemorySegment reinterpret(MemorySegment addr, long elementCount, Arena arena, Consumer<MemorySegment> cleanup) {
        // As a restricted method this needs native access enabled. The view is 16 bytes per
        // element whether or not that memory exists.
        return addr.reinterpret(layout().byteSize() * elementCount, arena, cleanup);
    }
}
