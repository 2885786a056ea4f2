package com.github.tallanex.warden.backend.windows.bindings;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout.OfInt;
import java.util.function.Consumer;

import static java.lang.foreign.MemoryLayout.PathElement.groupElement;

/**
 * {@snippet lang=c :
 * struct _WEBAUTHN_AUTHENTICATOR_DETAILS_LIST {
 *     DWORD cAuthenticatorDetails;
 *     PWEBAUTHN_AUTHENTICATOR_DETAILS *ppAuthenticatorDetails;
 * }
 * }
*/
public class _WEBAUTHN_AUTHENTICATOR_DETAILS_LIST {

    _WEBAUTHN_AUTHENTICATOR_DETAILS_LIST() {
        // Should not be called directly
    }

    /**
     * Layout: cAuthenticatorDetails at 0, four bytes of padding, then ppAuthenticatorDetails at 8,
     * for 16 bytes in all. Without the padding the pointer would sit at offset 4 and structLayout
     * would throw for the misaligned member.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        WebAuthn.C_LONG.withName("cAuthenticatorDetails"),
        MemoryLayout.paddingLayout(4),
        WebAuthn.C_POINTER.withName("ppAuthenticatorDetails")
    ).withName("_WEBAUTHN_AUTHENTICATOR_DETAILS_LIST");

    /**
     * The layout of this struct
     */
    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    private static final OfInt cAuthenticatorDetails$LAYOUT = (OfInt)$LAYOUT.select(groupElement("cAuthenticatorDetails"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD cAuthenticatorDetails
     * }
     */
    public static final OfInt cAuthenticatorDetails$layout() {
        return cAuthenticatorDetails$LAYOUT;
    }

    private static final long cAuthenticatorDetails$OFFSET = $LAYOUT.byteOffset(groupElement("cAuthenticatorDetails"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD cAuthenticatorDetails
     * }
     */
    public static final long cAuthenticatorDetails$offset() {
        return cAuthenticatorDetails$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD cAuthenticatorDetails
     * }
     */
    public static int cAuthenticatorDetails(MemorySegment struct) {
        // Entry count of the ppAuthenticatorDetails array. It is unsigned, so widen it with
        // Integer.toUnsignedLong. Zero means there are no entries to read, whatever the pointer
        // holds.
        return struct.get(cAuthenticatorDetails$LAYOUT, cAuthenticatorDetails$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD cAuthenticatorDetails
     * }
     */
    public static void cAuthenticatorDetails(MemorySegment struct, int fieldValue) {
        struct.set(cAuthenticatorDetails$LAYOUT, cAuthenticatorDetails$OFFSET, fieldValue);
    }

    private static final AddressLayout ppAuthenticatorDetails$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("ppAuthenticatorDetails"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PWEBAUTHN_AUTHENTICATOR_DETAILS *ppAuthenticatorDetails
     * }
     */
    public static final AddressLayout ppAuthenticatorDetails$layout() {
        return ppAuthenticatorDetails$LAYOUT;
    }

    private static final long ppAuthenticatorDetails$OFFSET = $LAYOUT.byteOffset(groupElement("ppAuthenticatorDetails"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PWEBAUTHN_AUTHENTICATOR_DETAILS *ppAuthenticatorDetails
     * }
     */
    public static final long ppAuthenticatorDetails$offset() {
        return ppAuthenticatorDetails$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PWEBAUTHN_AUTHENTICATOR_DETAILS *ppAuthenticatorDetails
     * }
     */
    public static MemorySegment ppAuthenticatorDetails(MemorySegment struct) {
        // Points to an array of pointers, each to a _WEBAUTHN_AUTHENTICATOR_DETAILS. To read entry
        // i, reinterpret this address to count * 8 bytes and read the address at i * 8, so entry 3
        // sits at byte 24. Then pass that address to _WEBAUTHN_AUTHENTICATOR_DETAILS.reinterpret.
        return struct.get(ppAuthenticatorDetails$LAYOUT, ppAuthenticatorDetails$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PWEBAUTHN_AUTHENTICATOR_DETAILS *ppAuthenticatorDetails
     * }
     */
    public static void ppAuthenticatorDetails(MemorySegment struct, MemorySegment fieldValue) {
        // Only the address is stored. The pointer array and every struct it points to must outlive
        // any native call that reads this list, and cAuthenticatorDetails must match the array
        // length.
        struct.set(ppAuthenticatorDetails$LAYOUT, ppAuthenticatorDetails$OFFSET, fieldValue);
    }

    /**
     * Obtains a slice of {@code array} which selects the array element at {@code index}.
     * The returned segment has address {@code array.address() + index * layout().byteSize()}
     */
    public static MemorySegment asSlice(MemorySegment array, long index) {
        // Elements are 16 bytes apart, so index 1 begins at byte 16. The slice runs to the end of
        // array, not one element.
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
