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
 * {@snippet lang = c :
 * struct _WEBAUTHN_HMAC_SECRET_SALT_VALUES {
 *     WEBAUTHN_HMAC_SECRET_SALT *pGlobalHmacSalt;
 *     DWORD cCredWithHmacSecretSaltList;
 *     PWEBAUTHN_CRED_WITH_HMAC_SECRET_SALT pCredWithHmacSecretSaltList;
 * }
 * }
 */
public class _WEBAUTHN_HMAC_SECRET_SALT_VALUES {

    /**
     * Package-private and never called here; the class is only used through its static members.
     */
    _WEBAUTHN_HMAC_SECRET_SALT_VALUES() {
        // Should not be called directly
    }

    /**
     * Offsets are 0, 8 and 16 for a 24-byte struct when pointers are 8 bytes. The 4 padding bytes
     * after the 4-byte DWORD align the second pointer; structLayout rejects a misaligned member,
     * so removing them fails class initialisation.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            WebAuthn.C_POINTER.withName("pGlobalHmacSalt"),
            WebAuthn.C_LONG.withName("cCredWithHmacSecretSaltList"),
            MemoryLayout.paddingLayout(4),
            WebAuthn.C_POINTER.withName("pCredWithHmacSecretSaltList")
    ).withName("_WEBAUTHN_HMAC_SECRET_SALT_VALUES");

    /**
     * The layout of this struct
     */
    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    /**
     * The cast holds only while the member is declared with C_POINTER; any other layout type
     * throws ClassCastException during class initialisation.
     */
    private static final AddressLayout pGlobalHmacSaltLayout = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("pGlobalHmacSalt"));

    /**
     * Layout for field:
     * {@snippet lang = c :
     * PWEBAUTHN_HMAC_SECRET_SALT pGlobalHmacSalt
     * }
     */
    public static final AddressLayout pGlobalHmacSalt$layout() {
        return pGlobalHmacSaltLayout;
    }

    private static final long pGlobalHmacSaltOffset = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("pGlobalHmacSalt"));

    /**
     * Offset for field:
     * {@snippet lang = c :
     * PWEBAUTHN_HMAC_SECRET_SALT pGlobalHmacSalt
     * }
     */
    public static final long pGlobalHmacSalt$offset() {
        return pGlobalHmacSaltOffset;
    }

    /**
     * Getter for field:
     * {@snippet lang = c :
     * PWEBAUTHN_HMAC_SECRET_SALT pGlobalHmacSalt
     * }
     */
    public static MemorySegment pGlobalHmacSalt(MemorySegment struct) {
        return struct.get(pGlobalHmacSaltLayout, pGlobalHmacSaltOffset);
    }

    /**
     * Setter for field:
     * {@snippet lang = c :
     * PWEBAUTHN_HMAC_SECRET_SALT pGlobalHmacSalt
     * }
     */
    public static void pGlobalHmacSalt(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pGlobalHmacSaltLayout, pGlobalHmacSaltOffset, fieldValue);
    }

    /**
     * The DWORD count is read as a signed Java int, so values above 2147483647 come back negative;
     * use Integer.toUnsignedLong when a true count is needed.
     */
    private static final ValueLayout.OfInt cCredWithHmacSecretSaltListLayout = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("cCredWithHmacSecretSaltList"));

    /**
     * Layout for field:
     * {@snippet lang = c :
     * DWORD cCredWithHmacSecretSaltList
     * }
     */
    public static final ValueLayout.OfInt cCredWithHmacSecretSaltList$layout() {
        return cCredWithHmacSecretSaltListLayout;
    }

    private static final long cCredWithHmacSecretSaltListOffset = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("cCredWithHmacSecretSaltList"));

    /**
     * Offset for field:
     * {@snippet lang = c :
     * DWORD cCredWithHmacSecretSaltList
     * }
     */
    public static final long cCredWithHmacSecretSaltList$offset() {
        return cCredWithHmacSecretSaltListOffset;
    }

    /**
     * Getter for field:
     * {@snippet lang = c :
     * DWORD cCredWithHmacSecretSaltList
     * }
     */
    public static int cCredWithHmacSecretSaltList(MemorySegment struct) {
        return struct.get(cCredWithHmacSecretSaltListLayout, cCredWithHmacSecretSaltListOffset);
    }

    /**
     * Setter for field:
     * {@snippet lang = c :
     * DWORD cCredWithHmacSecretSaltList
     * }
     */
    public static void cCredWithHmacSecretSaltList(MemorySegment struct, int fieldValue) {
        // Takes the raw 32 bits; pass a negative int to store a count above 2147483647.
        struct.set(cCredWithHmacSecretSaltListLayout, cCredWithHmacSecretSaltListOffset, fieldValue);
    }

    private static final AddressLayout pCredWithHmacSecretSaltListLayout = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("pCredWithHmacSecretSaltList"));

    /**
     * Layout for field:
     * {@snippet lang = c :
     * PWEBAUTHN_CRED_WITH_HMAC_SECRET_SALT pCredWithHmacSecretSaltList
     * }
     */
    public static final AddressLayout pCredWithHmacSecretSaltList$layout() {
        return pCredWithHmacSecretSaltListLayout;
    }

    private static final long pCredWithHmacSecretSaltListOffset = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("pCredWithHmacSecretSaltList"));

    /**
     * Offset for field:
     * {@snippet lang = c :
     * PWEBAUTHN_CRED_WITH_HMAC_SECRET_SALT pCredWithHmacSecretSaltList
     * }
     */
    public static final long pCredWithHmacSecretSaltList$offset() {
        return pCredWithHmacSecretSaltListOffset;
    }

    /**
     * Getter for field:
     * {@snippet lang = c :
     * PWEBAUTHN_CRED_WITH_HMAC_SECRET_SALT pCredWithHmacSecretSaltList
     * }
     */
    public static MemorySegment pCredWithHmacSecretSaltList(MemorySegment struct) {
        return struct.get(pCredWithHmacSecretSaltListLayout, pCredWithHmacSecretSaltListOffset);
    }

    /**
     * Setter for field:
     * {@snippet lang = c :
     * PWEBAUTHN_CRED_WITH_HMAC_SECRET_SALT pCredWithHmacSecretSaltList
     * }
     */
    public static void pCredWithHmacSecretSaltList(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pCredWithHmacSecretSaltListLayout, pCredWithHmacSecretSaltListOffset, fieldValue);
    }

    /**
     * Obtains a slice of {@code array} which selects the array element at {@code index}.
     * The returned segment has address {@code array.address() + index * layout().byteSize()}
     */
    public static MemorySegment asSlice(MemorySegment array, long index) {
        // Offset is index times 24, e.g. index 2 starts at byte 48. The slice runs to the end of
        // array, and an offset past its size throws IndexOutOfBoundsException.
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
        // Uses the struct's own size and alignment, so the fields land at the offsets computed
        // above.
        return allocator.allocate(layout());
    }

    /**
     * Allocate an array of size {@code elementCount} using {@code allocator}.
     * The returned segment has size {@code elementCount * layout().byteSize()}.
     */
    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        // A negative count, or one whose total byte size overflows a long, makes sequenceLayout
        // throw.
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
        // reinterpret is a restricted method and does not check the new size against real memory,
        // so addr must really hold elementCount structs.
        return addr.reinterpret(layout().byteSize() * elementCount, arena, cleanup);
    }
}
