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
 * typedef struct _WEBAUTHN_HMAC_SECRET_SALT {
 *     DWORD cbFirst;                                          // +0    (4)
 *     PBYTE pbFirst;                                          // +8    (8)
 *     DWORD cbSecond;                                         // +16   (4)
 *     PBYTE pbSecond;                                         // +24   (8)
 * } WEBAUTHN_HMAC_SECRET_SALT, * PWEBAUTHN_HMAC_SECRET_SALT;  // Total: 32 bytes
 * }
 */
public class _WEBAUTHN_HMAC_SECRET_SALT {

    /**
     * The constructor is package-private and empty because the class exposes only static layout
     * helpers.
     */
    _WEBAUTHN_HMAC_SECRET_SALT() {
    }

    /**
     * Each DWORD is followed by 4 padding bytes so the next pointer falls on an 8-byte boundary,
     * giving offsets 0, 8, 16 and 24 and 32 bytes in total. Removing either padding would put a
     * pointer at offset 4 or 20, which structLayout rejects as misaligned, and class
     * initialization would fail. Changing the field order shifts offsets the native side reads.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            WebAuthn.C_LONG.withName("cbFirst"),
            MemoryLayout.paddingLayout(4),
            WebAuthn.C_POINTER.withName("pbFirst"),
            WebAuthn.C_LONG.withName("cbSecond"),
            MemoryLayout.paddingLayout(4),
            WebAuthn.C_POINTER.withName("pbSecond")
    ).withName("_WEBAUTHN_HMAC_SECRET_SALT");

    /**
     * The layout of this struct
     */
    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    /**
     * The cast requires WebAuthn.C_LONG to be an int layout; otherwise class initialization throws
     * ClassCastException.
     */
    private static final ValueLayout.OfInt cbFirst$LAYOUT = (ValueLayout.OfInt) $LAYOUT.select(MemoryLayout.PathElement.groupElement("cbFirst"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD cbFirst
     * }
     */
    public static final ValueLayout.OfInt cbFirst$layout() {
        return cbFirst$LAYOUT;
    }

    private static final long cbFirst$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("cbFirst"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD cbFirst
     * }
     */
    public static final long cbFirst$offset() {
        return cbFirst$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD cbFirst
     * }
     */
    public static int cbFirst(MemorySegment struct) {
        // This returns a signed int for an unsigned DWORD, so 0x80000000 reads as -2147483648;
        // Integer.toUnsignedLong recovers the value.
        return struct.get(cbFirst$LAYOUT, cbFirst$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD cbFirst
     * }
     */
    public static void cbFirst(MemorySegment struct, int fieldValue) {
        struct.set(cbFirst$LAYOUT, cbFirst$OFFSET, fieldValue);
    }

    private static final AddressLayout pbFirst$LAYOUT = (AddressLayout) $LAYOUT.select(MemoryLayout.PathElement.groupElement("pbFirst"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PBYTE pbFirst
     * }
     */
    public static final AddressLayout pbFirst$layout() {
        return pbFirst$LAYOUT;
    }

    private static final long pbFirst$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("pbFirst"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PBYTE pbFirst
     * }
     */
    public static final long pbFirst$offset() {
        return pbFirst$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PBYTE pbFirst
     * }
     */
    public static MemorySegment pbFirst(MemorySegment struct) {
        return struct.get(pbFirst$LAYOUT, pbFirst$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PBYTE pbFirst
     * }
     */
    public static void pbFirst(MemorySegment struct, MemorySegment fieldValue) {
        // Only the address is written and the bytes are not copied, so the buffer must stay
        // allocated while native code uses this struct. Heap segments throw
        // IllegalArgumentException.
        struct.set(pbFirst$LAYOUT, pbFirst$OFFSET, fieldValue);
    }

    private static final ValueLayout.OfInt cbSecond$LAYOUT = (ValueLayout.OfInt) $LAYOUT.select(MemoryLayout.PathElement.groupElement("cbSecond"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD cbSecond
     * }
     */
    public static final ValueLayout.OfInt cbSecond$layout() {
        return cbSecond$LAYOUT;
    }

    private static final long cbSecond$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("cbSecond"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD cbSecond
     * }
     */
    public static final long cbSecond$offset() {
        return cbSecond$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD cbSecond
     * }
     */
    public static int cbSecond(MemorySegment struct) {
        // As with cbFirst, this is a signed read, and values above 2147483647 come back negative.
        return struct.get(cbSecond$LAYOUT, cbSecond$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD cbSecond
     * }
     */
    public static void cbSecond(MemorySegment struct, int fieldValue) {
        struct.set(cbSecond$LAYOUT, cbSecond$OFFSET, fieldValue);
    }

    private static final AddressLayout pbSecond$LAYOUT = (AddressLayout) $LAYOUT.select(MemoryLayout.PathElement.groupElement("pbSecond"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PBYTE pbSecond
     * }
     */
    public static final AddressLayout pbSecond$layout() {
        return pbSecond$LAYOUT;
    }

    private static final long pbSecond$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("pbSecond"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PBYTE pbSecond
     * }
     */
    public static final long pbSecond$offset() {
        return pbSecond$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PBYTE pbSecond
     * }
     */
    public static MemorySegment pbSecond(MemorySegment struct) {
        return struct.get(pbSecond$LAYOUT, pbSecond$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PBYTE pbSecond
     * }
     */
    public static void pbSecond(MemorySegment struct, MemorySegment fieldValue) {
        // Store MemorySegment.NULL for a C null pointer. A heap segment throws
        // IllegalArgumentException, and the buffer must outlive native use.
        struct.set(pbSecond$LAYOUT, pbSecond$OFFSET, fieldValue);
    }

    /**
     * Obtains a slice of {@code array} which selects the array element at {@code index}.
     * The returned segment has address {@code array.address() + index * layout().byteSize()}
     */
    public static MemorySegment asSlice(MemorySegment array, long index) {
        // With 32-byte elements, index 3 starts at byte 96. The slice runs to the end of array,
        // and an offset beyond its size throws IndexOutOfBoundsException.
        return array.asSlice(layout().byteSize() * index);
    }

    /**
     * The size (in bytes) of this struct
     */
    public static long sizeof() {
        return layout().byteSize();
    }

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
        // The size is elementCount times 32, so 4 salts take 128 bytes. A negative count or a size
        // overflowing long throws IllegalArgumentException.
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
        // This is restricted and needs native access enabled. The view is 32 bytes per element,
        // and nothing verifies that the native memory at addr is that large.
        return addr.reinterpret(layout().byteSize() * elementCount, arena, cleanup);
    }
}
