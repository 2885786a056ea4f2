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
 * struct _WEBAUTHN_CREDENTIAL_EX {
 *     DWORD dwVersion;
 *     DWORD cbId;
 *     PBYTE pbId;
 *     LPCWSTR pwszCredentialType;
 *     DWORD dwTransports;
 * }
 * }
 */
public class _WEBAUTHN_CREDENTIAL_EX {

    /**
     * Instances carry no state. Every member is static and works on a MemorySegment that the
     * caller supplies.
     */
    _WEBAUTHN_CREDENTIAL_EX() {
        // Should not be called directly
    }
    /**
     * The first four fields match _WEBAUTHN_CREDENTIAL, so with 8-byte pointers they sit at the
     * same offsets 0, 4, 8 and 16. dwTransports then ends at byte 28, and the trailing 4-byte
     * padding rounds the size up to 32, a multiple of the 8-byte alignment. Without it,
     * sequenceLayout in allocateArray rejects the element, and array strides would leave the
     * pointers misaligned.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        WebAuthn.C_LONG.withName("dwVersion"),
        WebAuthn.C_LONG.withName("cbId"),
        WebAuthn.C_POINTER.withName("pbId"),
        WebAuthn.C_POINTER.withName("pwszCredentialType"),
        WebAuthn.C_LONG.withName("dwTransports"),
        MemoryLayout.paddingLayout(4)
    ).withName("_WEBAUTHN_CREDENTIAL_EX");

    /**
     * The layout of this struct
     */
    public static final GroupLayout layout() {
        return $LAYOUT;
    }
    private static final ValueLayout.OfInt dwVersion$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("dwVersion"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD dwVersion
     * }
     */
    public static final ValueLayout.OfInt dwVersion$layout() {
        return dwVersion$LAYOUT;
    }

    private static final long dwVersion$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("dwVersion"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD dwVersion
     * }
     */
    public static final long dwVersion$offset() {
        return dwVersion$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD dwVersion
     * }
     */
    public static int dwVersion(MemorySegment struct) {
        return struct.get(dwVersion$LAYOUT, dwVersion$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD dwVersion
     * }
     */
    public static void dwVersion(MemorySegment struct, int fieldValue) {
        struct.set(dwVersion$LAYOUT, dwVersion$OFFSET, fieldValue);
    }

    private static final ValueLayout.OfInt cbId$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("cbId"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD cbId
     * }
     */
    public static final ValueLayout.OfInt cbId$layout() {
        return cbId$LAYOUT;
    }

    private static final long cbId$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("cbId"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD cbId
     * }
     */
    public static final long cbId$offset() {
        return cbId$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD cbId
     * }
     */
    public static int cbId(MemorySegment struct) {
        // DWORD is unsigned but is read into a Java int, so a length above Integer.MAX_VALUE comes
        // back negative. Widen it with Integer.toUnsignedLong.
        return struct.get(cbId$LAYOUT, cbId$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD cbId
     * }
     */
    public static void cbId(MemorySegment struct, int fieldValue) {
        struct.set(cbId$LAYOUT, cbId$OFFSET, fieldValue);
    }

    private static final AddressLayout pbId$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("pbId"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PBYTE pbId
     * }
     */
    public static final AddressLayout pbId$layout() {
        return pbId$LAYOUT;
    }

    private static final long pbId$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("pbId"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PBYTE pbId
     * }
     */
    public static final long pbId$offset() {
        return pbId$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PBYTE pbId
     * }
     */
    public static MemorySegment pbId(MemorySegment struct) {
        // Unless C_POINTER carries a target layout, this returns a zero-length segment.
        // Reinterpret it to cbId bytes before reading the id.
        return struct.get(pbId$LAYOUT, pbId$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PBYTE pbId
     * }
     */
    public static void pbId(MemorySegment struct, MemorySegment fieldValue) {
        // Only the address is written. The pointed-to bytes must outlive any native use of this
        // struct, and a heap segment is rejected.
        struct.set(pbId$LAYOUT, pbId$OFFSET, fieldValue);
    }

    private static final AddressLayout pwszCredentialType$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("pwszCredentialType"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * LPCWSTR pwszCredentialType
     * }
     */
    public static final AddressLayout pwszCredentialType$layout() {
        return pwszCredentialType$LAYOUT;
    }

    private static final long pwszCredentialType$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("pwszCredentialType"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * LPCWSTR pwszCredentialType
     * }
     */
    public static final long pwszCredentialType$offset() {
        return pwszCredentialType$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * LPCWSTR pwszCredentialType
     * }
     */
    public static MemorySegment pwszCredentialType(MemorySegment struct) {
        // LPCWSTR is a pointer to a NUL-terminated UTF-16 string. The returned segment must be
        // reinterpreted to a bounded length before getString with StandardCharsets.UTF_16LE can
        // read it.
        return struct.get(pwszCredentialType$LAYOUT, pwszCredentialType$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * LPCWSTR pwszCredentialType
     * }
     */
    public static void pwszCredentialType(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pwszCredentialType$LAYOUT, pwszCredentialType$OFFSET, fieldValue);
    }

    private static final ValueLayout.OfInt dwTransports$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("dwTransports"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD dwTransports
     * }
     */
    public static final ValueLayout.OfInt dwTransports$layout() {
        return dwTransports$LAYOUT;
    }

    /**
     * With 8-byte pointers this offset is 24, immediately after pwszCredentialType.
     */
    private static final long dwTransports$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("dwTransports"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD dwTransports
     * }
     */
    public static final long dwTransports$offset() {
        return dwTransports$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD dwTransports
     * }
     */
    public static int dwTransports(MemorySegment struct) {
        // The value is returned as a raw int, so test bits with masks instead of comparing
        // magnitudes. A set top bit makes the int negative.
        return struct.get(dwTransports$LAYOUT, dwTransports$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD dwTransports
     * }
     */
    public static void dwTransports(MemorySegment struct, int fieldValue) {
        struct.set(dwTransports$LAYOUT, dwTransports$OFFSET, fieldValue);
    }

    /**
     * Obtains a slice of {@code array} which selects the array element at {@code index}.
     * The returned segment has address {@code array.address() + index * layout().byteSize()}
     */
    public static MemorySegment asSlice(MemorySegment array, long index) {
        // The slice runs from the element to the end of array. With a 32-byte struct, index 3
        // starts at byte 96.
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
        // MemorySegment.reinterpret is a restricted method and needs native access enabled.
        // Nothing checks that elementCount structs really exist at addr.
        return addr.reinterpret(layout().byteSize() * elementCount, arena, cleanup);
    }
}
