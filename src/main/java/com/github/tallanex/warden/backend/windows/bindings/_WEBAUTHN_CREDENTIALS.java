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
 * struct _WEBAUTHN_CREDENTIALS {
 *     DWORD cCredentials;
 *     PWEBAUTHN_CREDENTIAL pCredentials;
 * }
 * }
 */
public class _WEBAUTHN_CREDENTIALS {

    /**
     * Instances carry no state. All access goes through the static methods on a segment that the
     * caller supplies.
     */
    _WEBAUTHN_CREDENTIALS() {
        // Should not be called directly
    }
    /**
     * The 4-byte padding moves pCredentials from offset 4 to offset 8, matching the 8-byte
     * alignment of a pointer. Without it, structLayout rejects the misaligned field. With 8-byte
     * pointers the struct is 16 bytes.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        WebAuthn.C_LONG.withName("cCredentials"),
        MemoryLayout.paddingLayout(4),
        WebAuthn.C_POINTER.withName("pCredentials")
    ).withName("_WEBAUTHN_CREDENTIALS");

    /**
     * The layout of this struct
     */
    public static final GroupLayout layout() {
        return $LAYOUT;
    }
    private static final ValueLayout.OfInt cCredentials$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("cCredentials"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD cCredentials
     * }
     */
    public static final ValueLayout.OfInt cCredentials$layout() {
        return cCredentials$LAYOUT;
    }

    private static final long cCredentials$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("cCredentials"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD cCredentials
     * }
     */
    public static final long cCredentials$offset() {
        return cCredentials$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD cCredentials
     * }
     */
    public static int cCredentials(MemorySegment struct) {
        // This value is read as a signed int, so a count above Integer.MAX_VALUE appears negative.
        // Convert it with Integer.toUnsignedLong before using it as a length.
        return struct.get(cCredentials$LAYOUT, cCredentials$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD cCredentials
     * }
     */
    public static void cCredentials(MemorySegment struct, int fieldValue) {
        struct.set(cCredentials$LAYOUT, cCredentials$OFFSET, fieldValue);
    }

    private static final AddressLayout pCredentials$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("pCredentials"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PWEBAUTHN_CREDENTIAL pCredentials
     * }
     */
    public static final AddressLayout pCredentials$layout() {
        return pCredentials$LAYOUT;
    }

    private static final long pCredentials$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("pCredentials"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PWEBAUTHN_CREDENTIAL pCredentials
     * }
     */
    public static final long pCredentials$offset() {
        return pCredentials$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PWEBAUTHN_CREDENTIAL pCredentials
     * }
     */
    public static MemorySegment pCredentials(MemorySegment struct) {
        // Memory reached through this address has the _WEBAUTHN_CREDENTIAL layout. Size and index
        // it with that class's reinterpret and asSlice, whose stride is its own sizeof, not this
        // struct's.
        return struct.get(pCredentials$LAYOUT, pCredentials$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PWEBAUTHN_CREDENTIAL pCredentials
     * }
     */
    public static void pCredentials(MemorySegment struct, MemorySegment fieldValue) {
        // Only the address is stored. The arena that owns the pointed-to memory must stay open
        // while native code reads this struct.
        struct.set(pCredentials$LAYOUT, pCredentials$OFFSET, fieldValue);
    }

    /**
     * Obtains a slice of {@code array} which selects the array element at {@code index}.
     * The returned segment has address {@code array.address() + index * layout().byteSize()}
     */
    public static MemorySegment asSlice(MemorySegment array, long index) {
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
        // A negative elementCount makes sequenceLayout throw. It also throws when elementCount
        // times the struct size overflows a long.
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
        return addr.reinterpret(layout().byteSize() * elementCount, arena, cleanup);
    }
}
