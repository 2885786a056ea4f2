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
 * struct _WEBAUTHN_CREDENTIAL_LIST {
 *     DWORD cCredentials;
 *     PWEBAUTHN_CREDENTIAL_EX *ppCredentials;
 * }
 * }
 */
public class _WEBAUTHN_CREDENTIAL_LIST {

    /**
     * Instances carry no state. All access goes through static methods on a segment that the
     * caller supplies.
     */
    _WEBAUTHN_CREDENTIAL_LIST() {
        // Should not be called directly
    }
    /**
     * The 4-byte padding moves ppCredentials from offset 4 to offset 8 so the pointer is 8-byte
     * aligned, giving a 16-byte struct with 8-byte pointers.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        WebAuthn.C_LONG.withName("cCredentials"),
        MemoryLayout.paddingLayout(4),
        WebAuthn.C_POINTER.withName("ppCredentials")
    ).withName("_WEBAUTHN_CREDENTIAL_LIST");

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
        // The count is unsigned but read as a Java int. Convert it with Integer.toUnsignedLong
        // before sizing anything with it.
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

    private static final AddressLayout ppCredentials$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("ppCredentials"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PWEBAUTHN_CREDENTIAL_EX *ppCredentials
     * }
     */
    public static final AddressLayout ppCredentials$layout() {
        return ppCredentials$LAYOUT;
    }

    private static final long ppCredentials$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("ppCredentials"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PWEBAUTHN_CREDENTIAL_EX *ppCredentials
     * }
     */
    public static final long ppCredentials$offset() {
        return ppCredentials$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PWEBAUTHN_CREDENTIAL_EX *ppCredentials
     * }
     */
    public static MemorySegment ppCredentials(MemorySegment struct) {
        // This addresses an array of pointers, not of structs. Reinterpret it to cCredentials
        // times the pointer size, then read entry i with getAtIndex(ValueLayout.ADDRESS, i). Only
        // then view the _WEBAUTHN_CREDENTIAL_EX it points to. Stepping by
        // _WEBAUTHN_CREDENTIAL_EX.sizeof() would read pointer values as struct fields.
        return struct.get(ppCredentials$LAYOUT, ppCredentials$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PWEBAUTHN_CREDENTIAL_EX *ppCredentials
     * }
     */
    public static void ppCredentials(MemorySegment struct, MemorySegment fieldValue) {
        // Only the address is stored. Both the pointer array and every struct it references must
        // stay alive while native code reads this list.
        struct.set(ppCredentials$LAYOUT, ppCredentials$OFFSET, fieldValue);
    }

    /**
     * Obtains a slice of {@code array} which selects the array element at {@code index}.
     * The returned segment has address {@code array.address() + index * layout().byteSize()}
     */
    public static MemorySegment asSlice(MemorySegment array, long index) {
        // The slice runs from the element to the end of array. With a 16-byte struct, index 2
        // starts at byte 32.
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
