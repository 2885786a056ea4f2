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
 * struct _WEBAUTHN_AUTHENTICATOR_DETAILS {
 *     DWORD dwVersion;
 *     DWORD cbAuthenticatorId;
 *     PBYTE pbAuthenticatorId;
 *     PCWSTR pwszAuthenticatorName;
 *     DWORD cbAuthenticatorLogo;
 *     PBYTE pbAuthenticatorLogo;
 *     BOOL bLocked;
 * }
 * }
*/
public class _WEBAUTHN_AUTHENTICATOR_DETAILS {

    _WEBAUTHN_AUTHENTICATOR_DETAILS() {
        // Should not be called directly
    }

    /**
     * Offsets assume 8-byte, 8-aligned pointers: dwVersion 0, cbAuthenticatorId 4,
     * pbAuthenticatorId 8, pwszAuthenticatorName 16, cbAuthenticatorLogo 24, pbAuthenticatorLogo
     * 32, bLocked 40, for 48 bytes in all. structLayout never inserts padding and rejects a
     * misaligned member, so the four bytes after cbAuthenticatorLogo are what put
     * pbAuthenticatorLogo on its 8-byte boundary. The trailing four bytes make the size a multiple
     * of 8. sequenceLayout requires that, and it keeps every element of an array aligned. Field
     * order and sizes must match the native struct exactly.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        WebAuthn.C_LONG.withName("dwVersion"),
        WebAuthn.C_LONG.withName("cbAuthenticatorId"),
        WebAuthn.C_POINTER.withName("pbAuthenticatorId"),
        WebAuthn.C_POINTER.withName("pwszAuthenticatorName"),
        WebAuthn.C_LONG.withName("cbAuthenticatorLogo"),
        MemoryLayout.paddingLayout(4),
        WebAuthn.C_POINTER.withName("pbAuthenticatorLogo"),
        WebAuthn.C_LONG.withName("bLocked"),
        MemoryLayout.paddingLayout(4)
    ).withName("_WEBAUTHN_AUTHENTICATOR_DETAILS");

    /**
     * The layout of this struct
     */
    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    private static final OfInt dwVersion$LAYOUT = (OfInt)$LAYOUT.select(groupElement("dwVersion"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD dwVersion
     * }
     */
    public static final OfInt dwVersion$layout() {
        return dwVersion$LAYOUT;
    }

    private static final long dwVersion$OFFSET = $LAYOUT.byteOffset(groupElement("dwVersion"));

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
        // The struct segment must span at least sizeof() bytes. A bare address read from another
        // struct's pointer field has length zero, so reinterpret it first or this access throws
        // IndexOutOfBoundsException.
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

    private static final OfInt cbAuthenticatorId$LAYOUT = (OfInt)$LAYOUT.select(groupElement("cbAuthenticatorId"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD cbAuthenticatorId
     * }
     */
    public static final OfInt cbAuthenticatorId$layout() {
        return cbAuthenticatorId$LAYOUT;
    }

    private static final long cbAuthenticatorId$OFFSET = $LAYOUT.byteOffset(groupElement("cbAuthenticatorId"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD cbAuthenticatorId
     * }
     */
    public static final long cbAuthenticatorId$offset() {
        return cbAuthenticatorId$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD cbAuthenticatorId
     * }
     */
    public static int cbAuthenticatorId(MemorySegment struct) {
        // DWORD is unsigned but comes back as a Java int. A count above Integer.MAX_VALUE reads as
        // negative, so widen it with Integer.toUnsignedLong before using it as a length.
        return struct.get(cbAuthenticatorId$LAYOUT, cbAuthenticatorId$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD cbAuthenticatorId
     * }
     */
    public static void cbAuthenticatorId(MemorySegment struct, int fieldValue) {
        struct.set(cbAuthenticatorId$LAYOUT, cbAuthenticatorId$OFFSET, fieldValue);
    }

    private static final AddressLayout pbAuthenticatorId$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pbAuthenticatorId"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PBYTE pbAuthenticatorId
     * }
     */
    public static final AddressLayout pbAuthenticatorId$layout() {
        return pbAuthenticatorId$LAYOUT;
    }

    private static final long pbAuthenticatorId$OFFSET = $LAYOUT.byteOffset(groupElement("pbAuthenticatorId"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PBYTE pbAuthenticatorId
     * }
     */
    public static final long pbAuthenticatorId$offset() {
        return pbAuthenticatorId$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PBYTE pbAuthenticatorId
     * }
     */
    public static MemorySegment pbAuthenticatorId(MemorySegment struct) {
        // The returned segment carries only the address, not the buffer length. cbAuthenticatorId
        // holds that length, so reinterpret to it before reading the bytes.
        return struct.get(pbAuthenticatorId$LAYOUT, pbAuthenticatorId$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PBYTE pbAuthenticatorId
     * }
     */
    public static void pbAuthenticatorId(MemorySegment struct, MemorySegment fieldValue) {
        // Only the address is stored here. The pointed-to memory must stay alive as long as native
        // code may read this struct.
        struct.set(pbAuthenticatorId$LAYOUT, pbAuthenticatorId$OFFSET, fieldValue);
    }

    private static final AddressLayout pwszAuthenticatorName$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pwszAuthenticatorName"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PCWSTR pwszAuthenticatorName
     * }
     */
    public static final AddressLayout pwszAuthenticatorName$layout() {
        return pwszAuthenticatorName$LAYOUT;
    }

    private static final long pwszAuthenticatorName$OFFSET = $LAYOUT.byteOffset(groupElement("pwszAuthenticatorName"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PCWSTR pwszAuthenticatorName
     * }
     */
    public static final long pwszAuthenticatorName$offset() {
        return pwszAuthenticatorName$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PCWSTR pwszAuthenticatorName
     * }
     */
    public static MemorySegment pwszAuthenticatorName(MemorySegment struct) {
        // PCWSTR is a NUL-terminated UTF-16 string. Reinterpret the address to a sufficient length
        // before reading it, for example with getString(0, StandardCharsets.UTF_16LE).
        return struct.get(pwszAuthenticatorName$LAYOUT, pwszAuthenticatorName$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PCWSTR pwszAuthenticatorName
     * }
     */
    public static void pwszAuthenticatorName(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pwszAuthenticatorName$LAYOUT, pwszAuthenticatorName$OFFSET, fieldValue);
    }

    private static final OfInt cbAuthenticatorLogo$LAYOUT = (OfInt)$LAYOUT.select(groupElement("cbAuthenticatorLogo"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * DWORD cbAuthenticatorLogo
     * }
     */
    public static final OfInt cbAuthenticatorLogo$layout() {
        return cbAuthenticatorLogo$LAYOUT;
    }

    private static final long cbAuthenticatorLogo$OFFSET = $LAYOUT.byteOffset(groupElement("cbAuthenticatorLogo"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * DWORD cbAuthenticatorLogo
     * }
     */
    public static final long cbAuthenticatorLogo$offset() {
        return cbAuthenticatorLogo$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * DWORD cbAuthenticatorLogo
     * }
     */
    public static int cbAuthenticatorLogo(MemorySegment struct) {
        return struct.get(cbAuthenticatorLogo$LAYOUT, cbAuthenticatorLogo$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * DWORD cbAuthenticatorLogo
     * }
     */
    public static void cbAuthenticatorLogo(MemorySegment struct, int fieldValue) {
        struct.set(cbAuthenticatorLogo$LAYOUT, cbAuthenticatorLogo$OFFSET, fieldValue);
    }

    private static final AddressLayout pbAuthenticatorLogo$LAYOUT = (AddressLayout)$LAYOUT.select(groupElement("pbAuthenticatorLogo"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * PBYTE pbAuthenticatorLogo
     * }
     */
    public static final AddressLayout pbAuthenticatorLogo$layout() {
        return pbAuthenticatorLogo$LAYOUT;
    }

    private static final long pbAuthenticatorLogo$OFFSET = $LAYOUT.byteOffset(groupElement("pbAuthenticatorLogo"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * PBYTE pbAuthenticatorLogo
     * }
     */
    public static final long pbAuthenticatorLogo$offset() {
        return pbAuthenticatorLogo$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * PBYTE pbAuthenticatorLogo
     * }
     */
    public static MemorySegment pbAuthenticatorLogo(MemorySegment struct) {
        // As with the id, the length lives in cbAuthenticatorLogo and must be widened as unsigned
        // before use.
        return struct.get(pbAuthenticatorLogo$LAYOUT, pbAuthenticatorLogo$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * PBYTE pbAuthenticatorLogo
     * }
     */
    public static void pbAuthenticatorLogo(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(pbAuthenticatorLogo$LAYOUT, pbAuthenticatorLogo$OFFSET, fieldValue);
    }

    private static final OfInt bLocked$LAYOUT = (OfInt)$LAYOUT.select(groupElement("bLocked"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * BOOL bLocked
     * }
     */
    public static final OfInt bLocked$layout() {
        return bLocked$LAYOUT;
    }

    private static final long bLocked$OFFSET = $LAYOUT.byteOffset(groupElement("bLocked"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * BOOL bLocked
     * }
     */
    public static final long bLocked$offset() {
        return bLocked$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * BOOL bLocked
     * }
     */
    public static int bLocked(MemorySegment struct) {
        // BOOL is a 32-bit int in which zero is false and any nonzero value is true. Test against
        // zero rather than against 1.
        return struct.get(bLocked$LAYOUT, bLocked$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * BOOL bLocked
     * }
     */
    public static void bLocked(MemorySegment struct, int fieldValue) {
        struct.set(bLocked$LAYOUT, bLocked$OFFSET, fieldValue);
    }

    /**
     * Obtains a slice of {@code array} which selects the array element at {@code index}.
     * The returned segment has address {@code array.address() + index * layout().byteSize()}
     */
    public static MemorySegment asSlice(MemorySegment array, long index) {
        // The slice starts at index * 48 bytes, so index 2 begins at byte 96. It runs to the end
        // of array rather than stopping after one element. An offset past the end throws
        // IndexOutOfBoundsException.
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
        // A negative elementCount, or one where elementCount * 48 overflows a long, throws
        // IllegalArgumentException. Zero yields an empty segment.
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
        // reinterpret is a restricted method, so native access must be enabled for the calling
        // module. The result lives as long as arena. Closing the arena does not free the native
        // memory; it only runs cleanup, which may be null.
        return addr.reinterpret(layout().byteSize() * elementCount, arena, cleanup);
    }
}
