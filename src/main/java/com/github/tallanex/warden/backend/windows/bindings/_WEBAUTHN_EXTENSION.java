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
 * typedef struct _WEBAUTHN_EXTENSION {
 *     PCWSTR pwszExtensionIdentifier;  // +0  (8 bytes, pointer to UTF-16 string)
 *     DWORD cbExtension;               // +8  (4 bytes)
 *                                      // +12 (4 bytes padding for pointer alignment)
 *     PVOID pvExtension;               // +16 (8 bytes)
 * } WEBAUTHN_EXTENSION,*PWEBAUTHN_EXTENSION;
 * }
 */
public class _WEBAUTHN_EXTENSION {

    _WEBAUTHN_EXTENSION() {
        // Should not be called directly
    }

    /**
     * Offsets follow the C struct: a pointer at 0, the DWORD at 8, 4 padding bytes at 12 and a
     * pointer at 16. Dropping the padding would move pvExtension to 12, which structLayout rejects
     * as misaligned. Reordering fields changes offsets the native side depends on.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            WebAuthn.C_POINTER.withName("pwszExtensionIdentifier"),
            WebAuthn.C_LONG.withName("cbExtension"),  // C_LONG = 4 bytes, but with 4-byte padding due to pvExtension (C_POINTER = 8 bytes, 8-byte aligned)
            MemoryLayout.paddingLayout(4),

            WebAuthn.C_POINTER.withName("pvExtension")
    ).withName("_WEBAUTHN_EXTENSION");

    /**
     * The layout of this struct
     */
    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    /**
     * The cast requires WebAuthn.C_POINTER to be an AddressLayout; otherwise class initialization
     * throws ClassCastException.
     */
    private static final AddressLayout pwszExtensionIdentifier$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("pwszExtensionIdentifier"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PCWSTR pwszExtensionIdentifier
     * }
     */
    public static final AddressLayout pwszExtensionIdentifier$layout() {
        return pwszExtensionIdentifier$LAYOUT;
    }

    private static final long pwszExtensionIdentifier$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("pwszExtensionIdentifier"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PCWSTR pwszExtensionIdentifier
     * }
     */
    public static final long pwszExtensionIdentifier$offset() {
        return pwszExtensionIdentifier$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PCWSTR pwszExtensionIdentifier
     * }
     */
    public static MemorySegment pwszExtensionIdentifier(MemorySegment struct) {
        // The field holds the address of the UTF-16 identifier, not its characters. That text
        // lives outside this struct and must outlive every native use of it.
        return struct.get(pwszExtensionIdentifier$LAYOUT, pwszExtensionIdentifier$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PCWSTR pwszExtensionIdentifier
     * }
     */
    public static void pwszExtensionIdentifier(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pwszExtensionIdentifier$LAYOUT, pwszExtensionIdentifier$OFFSET, fieldValue);
    }

    private static final ValueLayout.OfInt cbExtension$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("cbExtension"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD cbExtension
     * }
     */
    public static final ValueLayout.OfInt cbExtension$layout() {
        return cbExtension$LAYOUT;
    }

    private static final long cbExtension$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("cbExtension"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD cbExtension
     * }
     */
    public static final long cbExtension$offset() {
        return cbExtension$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD cbExtension
     * }
     */
    public static int cbExtension(MemorySegment struct) {
        // This is a signed read of an unsigned DWORD, so values above 2147483647 come back
        // negative; convert them with Integer.toUnsignedLong.
        return struct.get(cbExtension$LAYOUT, cbExtension$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD cbExtension
     * }
     */
    public static void cbExtension(MemorySegment struct, int fieldValue) {
        struct.set(cbExtension$LAYOUT, cbExtension$OFFSET, fieldValue);
    }

    private static final AddressLayout pvExtension$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("pvExtension"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PVOID pvExtension
     * }
     */
    public static final AddressLayout pvExtension$layout() {
        return pvExtension$LAYOUT;
    }

    private static final long pvExtension$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("pvExtension"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PVOID pvExtension
     * }
     */
    public static final long pvExtension$offset() {
        return pvExtension$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PVOID pvExtension
     * }
     */
    public static MemorySegment pvExtension(MemorySegment struct) {
        // The pointed-to data is untyped, so reinterpret the returned segment with the layout the
        // named extension uses before reading from it.
        return struct.get(pvExtension$LAYOUT, pvExtension$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PVOID pvExtension
     * }
     */
    public static void pvExtension(MemorySegment struct, MemorySegment fieldValue) {
        // Only native segments are accepted, and a heap segment throws IllegalArgumentException.
        // MemorySegment.NULL stores a C null pointer.
        struct.set(pvExtension$LAYOUT, pvExtension$OFFSET, fieldValue);
    }

    /**
     * Obtains a slice of {@code array} which selects the array element at {@code index}.
     * The returned segment has address {@code array.address() + index * layout().byteSize()}
     */
    public static MemorySegment asSlice(MemorySegment array, long index) {
        // The slice begins at index times 24, so index 1 starts at byte 24, and it extends to the
        // end of array rather than covering a single element.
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
        // sequenceLayout throws IllegalArgumentException for a negative count or a total size that
        // overflows long. A count of 0 gives an empty segment.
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
        // This is a restricted call. The view spans 24 bytes per element, for example 48 bytes for
        // 2, whether or not that much native memory exists.
        return addr.reinterpret(layout().byteSize() * elementCount, arena, cleanup);
    }
}
