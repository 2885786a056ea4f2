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
 * typedef struct _WEBAUTHN_CRED_WITH_HMAC_SECRET_SALT {
 *     DWORD cbCredID;                                         // +0    (4)
 *     PBYTE pbCredID;                                         // +8    (8)
 *     PWEBAUTHN_HMAC_SECRET_SALT pHmacSecretSalt;             // +16   (8)
 * } WEBAUTHN_CRED_WITH_HMAC_SECRET_SALT;                      // Total: 24 bytes (4 padding after cbCredID)
 * }
 */
public class _WEBAUTHN_CRED_WITH_HMAC_SECRET_SALT {

    /**
     * Package-private and empty because every member is static, so the class serves only as a
     * holder for the struct's layout and accessors.
     */
    _WEBAUTHN_CRED_WITH_HMAC_SECRET_SALT() {
    }

    /**
     * The 4 padding bytes put pbCredID at offset 8. Without them the pointer would sit at offset
     * 4, structLayout would reject it as misaligned, and class initialization would fail. Adding 4
     * + 4 + 8 + 8 gives 24 bytes, already a multiple of 8, so no trailing padding is needed.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            WebAuthn.C_LONG.withName("cbCredID"),
            MemoryLayout.paddingLayout(4),
            WebAuthn.C_POINTER.withName("pbCredID"),
            WebAuthn.C_POINTER.withName("pHmacSecretSalt")
    ).withName("_WEBAUTHN_CRED_WITH_HMAC_SECRET_SALT");

    /**
     * The layout of this struct
     */
    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    /**
     * This cast holds only while WebAuthn.C_LONG is an int layout; otherwise class initialization
     * throws ClassCastException.
     */
    private static final ValueLayout.OfInt cbCredID$LAYOUT = (ValueLayout.OfInt) $LAYOUT.select(MemoryLayout.PathElement.groupElement("cbCredID"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD cbCredID
     * }
     */
    public static final ValueLayout.OfInt cbCredID$layout() {
        return cbCredID$LAYOUT;
    }

    private static final long cbCredID$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("cbCredID"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD cbCredID
     * }
     */
    public static final long cbCredID$offset() {
        return cbCredID$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD cbCredID
     * }
     */
    public static int cbCredID(MemorySegment struct) {
        // DWORD is unsigned but this reads a signed int, so a stored 0x80000000 comes back as
        // -2147483648; use Integer.toUnsignedLong to get the real value.
        return struct.get(cbCredID$LAYOUT, cbCredID$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD cbCredID
     * }
     */
    public static void cbCredID(MemorySegment struct, int fieldValue) {
        struct.set(cbCredID$LAYOUT, cbCredID$OFFSET, fieldValue);
    }

    private static final AddressLayout pbCredID$LAYOUT = (AddressLayout) $LAYOUT.select(MemoryLayout.PathElement.groupElement("pbCredID"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PBYTE pbCredID
     * }
     */
    public static final AddressLayout pbCredID$layout() {
        return pbCredID$LAYOUT;
    }

    private static final long pbCredID$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("pbCredID"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PBYTE pbCredID
     * }
     */
    public static final long pbCredID$offset() {
        return pbCredID$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PBYTE pbCredID
     * }
     */
    public static MemorySegment pbCredID(MemorySegment struct) {
        return struct.get(pbCredID$LAYOUT, pbCredID$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PBYTE pbCredID
     * }
     */
    public static void pbCredID(MemorySegment struct, MemorySegment fieldValue) {
        // The value must be a native segment, since a heap segment throws
        // IllegalArgumentException. Write MemorySegment.NULL to store a C null pointer.
        struct.set(pbCredID$LAYOUT, pbCredID$OFFSET, fieldValue);
    }

    private static final AddressLayout pHmacSecretSalt$LAYOUT = (AddressLayout) $LAYOUT.select(MemoryLayout.PathElement.groupElement("pHmacSecretSalt"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PWEBAUTHN_HMAC_SECRET_SALT pHmacSecretSalt
     * }
     */
    public static final AddressLayout pHmacSecretSalt$layout() {
        return pHmacSecretSalt$LAYOUT;
    }

    private static final long pHmacSecretSalt$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("pHmacSecretSalt"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PWEBAUTHN_HMAC_SECRET_SALT pHmacSecretSalt
     * }
     */
    public static final long pHmacSecretSalt$offset() {
        return pHmacSecretSalt$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PWEBAUTHN_HMAC_SECRET_SALT pHmacSecretSalt
     * }
     */
    public static MemorySegment pHmacSecretSalt(MemorySegment struct) {
        return struct.get(pHmacSecretSalt$LAYOUT, pHmacSecretSalt$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PWEBAUTHN_HMAC_SECRET_SALT pHmacSecretSalt
     * }
     */
    public static void pHmacSecretSalt(MemorySegment struct, MemorySegment fieldValue) {
        // Only the address is stored, so the salt struct it points to must stay allocated for as
        // long as this struct is handed to native code.
        struct.set(pHmacSecretSalt$LAYOUT, pHmacSecretSalt$OFFSET, fieldValue);
    }

    /**
     * Obtains a slice of {@code array} which selects the array element at {@code index}.
     * The returned segment has address {@code array.address() + index * layout().byteSize()}
     */
    public static MemorySegment asSlice(MemorySegment array, long index) {
        // The slice starts at element index and runs to the end of array. With 24-byte elements,
        // index 2 starts at byte 48. An offset past the end throws IndexOutOfBoundsException.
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
        // reinterpret is a restricted method and needs native access enabled. The size is 24 times
        // elementCount, so 3 elements give a 72-byte view, and nothing checks that the native
        // memory really holds that many.
        return addr.reinterpret(layout().byteSize() * elementCount, arena, cleanup);
    }
}
