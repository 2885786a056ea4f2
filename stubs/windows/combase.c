/*
 * Stand-in for WinRT's combase.dll and its Bluetooth LE advertisement watcher, built here as an ELF
 * shared object under the very file name combase.dll, so that the unchanged WindowsBleScanner finds
 * it with SymbolLookup.libraryLookup("combase.dll", ...) through LD_LIBRARY_PATH.
 *
 * It exports RoInitialize, WindowsCreateString, WindowsDeleteString and RoActivateInstance, and
 * activates Windows.Devices.Bluetooth.Advertisement.BluetoothLEAdvertisementWatcher. Its COM objects
 * answer the vtable slots and interface ids the scanner uses. Once started, the watcher reads the advert
 * file that the phone stand-in writes (WARDEN_ADVERT_FILE, default target/stubs/advert) and calls
 * the Received handler's Invoke from its own thread with one service-data section (type 0x16): the
 * FIDO service UUID 0xFFF9, little-endian, then the 20 advert bytes.
 *
 * The setting file WARDEN_BLE_ADAPTER_FILE (default target/stubs/adapter) holding "absent" makes a
 * started watcher report status Aborted, as Windows does without a Bluetooth adapter.
 */
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef int32_t HRESULT;
typedef uint16_t WCHAR;
typedef HRESULT (*method)();

#define S_OK 0
#define E_NOTIMPL ((HRESULT) 0x80004001)
#define E_NOINTERFACE ((HRESULT) 0x80004002)
#define E_INVALIDARG ((HRESULT) 0x80070057)
#define REGDB_E_CLASSNOTREG ((HRESULT) 0x80040154)

#define STATUS_STARTED 1
#define STATUS_STOPPED 3
#define STATUS_ABORTED 4
#define SLOTS 24

static const char WATCHER_CLASS[] = "Windows.Devices.Bluetooth.Advertisement.BluetoothLEAdvertisementWatcher";

/* Interface ids in COM GUID struct byte order. */
static const uint8_t IID_IUNKNOWN[16] = {0, 0, 0, 0, 0, 0, 0, 0, 0xC0, 0, 0, 0, 0, 0, 0, 0x46};
static const uint8_t IID_IINSPECTABLE[16] = {0xE0, 0xE2, 0x86, 0xAF, 0x2D, 0xB1, 0x6A, 0x4C,
                                             0x9C, 0x5A, 0xD7, 0xAA, 0x65, 0x10, 0x1E, 0x90};
static const uint8_t IID_IWATCHER[16] = {0x6F, 0x33, 0xAC, 0xA6, 0xD3, 0xF3, 0x97, 0x42,
                                         0x8D, 0x6C, 0xC8, 0x1E, 0xA6, 0x62, 0x3F, 0x40};
static const uint8_t IID_IBUFFER_BYTE_ACCESS[16] = {0xEF, 0x0F, 0x5A, 0x90, 0x53, 0xBC, 0xDF, 0x11,
                                                    0x8C, 0x49, 0x00, 0x1E, 0x4F, 0xC6, 0x86, 0xDA};
/* TypedEventHandler<BluetoothLEAdvertisementWatcher, BluetoothLEAdvertisementReceivedEventArgs>. */
static const uint8_t IID_RECEIVED_HANDLER[16] = {0xCA, 0x4E, 0xEB, 0x90, 0x65, 0xD4, 0xA0, 0x5E,
                                                 0xA6, 0x1C, 0x03, 0x3C, 0x8C, 0x5E, 0xCE, 0xF2};

/* A COM object: its vtable first, then a reference count and the service-data section it carries. */
typedef struct object {
    method *vtable;
    int refs;
    uint8_t data[22];
    uint32_t length;
} object;

/* Any COM interface pointer: a pointer to its vtable. */
typedef struct { method *vtable; } com;

typedef struct {
    method *vtable;
    int refs;
    volatile int32_t status;
    int32_t scanning_mode;
    com *handler;
    pthread_t thread;
    int running;
} watcher;

typedef struct { uint32_t length; WCHAR text[]; } hstring;

static method args_vtable[SLOTS], advertisement_vtable[SLOTS], vector_vtable[SLOTS], section_vtable[SLOTS],
        buffer_vtable[SLOTS], byte_access_vtable[SLOTS], watcher_vtable[SLOTS];

static HRESULT not_implemented(void) {
    return E_NOTIMPL;
}

static object *new_object(method *vtable, const object *from) {
    object *out = calloc(1, sizeof *out);
    out->vtable = vtable;
    out->refs = 1;
    if (from != NULL) {
        memcpy(out->data, from->data, sizeof out->data);
        out->length = from->length;
    }
    return out;
}

static HRESULT add_ref(object *self) {
    return __atomic_add_fetch(&self->refs, 1, __ATOMIC_SEQ_CST);
}

static HRESULT release(object *self) {
    int refs = __atomic_sub_fetch(&self->refs, 1, __ATOMIC_SEQ_CST);
    if (refs == 0) {
        free(self);
    }
    return refs;
}

static HRESULT query_interface(object *self, const uint8_t *iid, void **out) {
    if (memcmp(iid, IID_IUNKNOWN, 16) == 0 || memcmp(iid, IID_IINSPECTABLE, 16) == 0) {
        add_ref(self);
        *out = self;
        return S_OK;
    }
    if (self->vtable == buffer_vtable && memcmp(iid, IID_IBUFFER_BYTE_ACCESS, 16) == 0) {
        *out = new_object(byte_access_vtable, self);
        return S_OK;
    }
    *out = NULL;
    return E_NOINTERFACE;
}

/* IBluetoothLEAdvertisementReceivedEventArgs::get_Advertisement (slot 10). */
static HRESULT args_get_advertisement(object *self, void **out) {
    *out = new_object(advertisement_vtable, self);
    return S_OK;
}

/* IBluetoothLEAdvertisement::get_DataSections (slot 12). */
static HRESULT advertisement_get_data_sections(object *self, void **out) {
    *out = new_object(vector_vtable, self);
    return S_OK;
}

/* IVectorView<IBluetoothLEAdvertisementDataSection>::GetAt (slot 6) and get_Size (slot 7). */
static HRESULT vector_get_at(object *self, uint32_t index, void **out) {
    if (index != 0) {
        *out = NULL;
        return E_INVALIDARG;
    }
    *out = new_object(section_vtable, self);
    return S_OK;
}

static HRESULT vector_get_size(object *self, uint32_t *size) {
    (void) self;
    *size = 1;
    return S_OK;
}

/* IBluetoothLEAdvertisementDataSection::get_DataType (slot 6) and get_Data (slot 8). */
static HRESULT section_get_data_type(object *self, uint8_t *type) {
    (void) self;
    *type = 0x16;
    return S_OK;
}

static HRESULT section_get_data(object *self, void **out) {
    *out = new_object(buffer_vtable, self);
    return S_OK;
}

/* IBuffer::get_Length (slot 7) and IBufferByteAccess::Buffer (slot 3). */
static HRESULT buffer_get_length(object *self, uint32_t *length) {
    *length = self->length;
    return S_OK;
}

static HRESULT byte_access_buffer(object *self, uint8_t **data) {
    *data = self->data;
    return S_OK;
}

static const char *setting(const char *name, const char *fallback) {
    const char *value = getenv(name);
    return value != NULL && value[0] != 0 ? value : fallback;
}

/* Reads the phone's advert (hex) into a service-data section; 0 when there is none. */
static int read_advert(object *section) {
    FILE *in = fopen(setting("WARDEN_ADVERT_FILE", "target/stubs/advert"), "r");
    if (in == NULL) {
        return 0;
    }
    char hex[64] = {0};
    size_t read = fread(hex, 1, sizeof hex - 1, in);
    fclose(in);
    if (read < 40) {
        return 0;
    }
    section->data[0] = 0xF9;
    section->data[1] = 0xFF;
    for (int i = 0; i < 20; i++) {
        unsigned int value;
        if (sscanf(hex + 2 * i, "%2x", &value) != 1) {
            return 0;
        }
        section->data[2 + i] = value;
    }
    section->length = 22;
    return 1;
}

static void *scan(void *argument) {
    watcher *self = argument;
    while (self->status == STATUS_STARTED) {
        object advert = {0};
        if (read_advert(&advert)) {
            object *args = new_object(args_vtable, &advert);
            ((HRESULT (*)(com *, void *, void *)) self->handler->vtable[3])(self->handler, self, args);
            release(args);
        }
        struct timespec pause = {0, 200 * 1000 * 1000};
        nanosleep(&pause, NULL);
    }
    return NULL;
}

static int adapter_absent(void) {
    FILE *in = fopen(setting("WARDEN_BLE_ADAPTER_FILE", "target/stubs/adapter"), "r");
    if (in == NULL) {
        return 0;
    }
    char text[16] = {0};
    fread(text, 1, sizeof text - 1, in);
    fclose(in);
    return strncmp(text, "absent", 6) == 0;
}

static HRESULT watcher_query_interface(watcher *self, const uint8_t *iid, void **out) {
    if (memcmp(iid, IID_IWATCHER, 16) == 0) {
        add_ref((object *) self);
        *out = self;
        return S_OK;
    }
    return query_interface((object *) self, iid, out);
}

static HRESULT watcher_stop(watcher *self) {
    if (self->status == STATUS_STARTED) {
        self->status = STATUS_STOPPED;
    }
    if (self->running) {
        pthread_join(self->thread, NULL);
        self->running = 0;
    }
    return S_OK;
}

static HRESULT watcher_release(watcher *self) {
    int refs = __atomic_sub_fetch(&self->refs, 1, __ATOMIC_SEQ_CST);
    if (refs == 0) {
        watcher_stop(self);
        if (self->handler != NULL) {
            ((HRESULT (*)(com *)) self->handler->vtable[2])(self->handler);
        }
        free(self);
    }
    return refs;
}

static HRESULT watcher_get_status(watcher *self, int32_t *status) {
    *status = self->status;
    return S_OK;
}

static HRESULT watcher_put_scanning_mode(watcher *self, int32_t mode) {
    self->scanning_mode = mode;
    return S_OK;
}

static HRESULT watcher_start(watcher *self) {
    if (adapter_absent()) {
        self->status = STATUS_ABORTED;
        return S_OK;
    }
    if (self->handler == NULL) {
        return E_INVALIDARG;
    }
    self->status = STATUS_STARTED;
    self->running = pthread_create(&self->thread, NULL, scan, self) == 0;
    return S_OK;
}

/* add_Received keeps the handler as the delegate interface it is asked for. */
static HRESULT watcher_add_received(watcher *self, com *handler, int64_t *token) {
    com *delegate = NULL;
    HRESULT hr = ((HRESULT (*)(com *, const uint8_t *, com **)) handler->vtable[0])(handler, IID_RECEIVED_HANDLER,
                                                                                   &delegate);
    if (hr != S_OK) {
        return hr;
    }
    self->handler = delegate;
    *token = 1;
    return S_OK;
}

/* remove_Received releases the handler that add_Received kept. */
static HRESULT watcher_remove_received(watcher *self, int64_t token) {
    if (token != 1 || self->handler == NULL) {
        return E_INVALIDARG;
    }
    ((HRESULT (*)(com *)) self->handler->vtable[2])(self->handler);
    self->handler = NULL;
    return S_OK;
}

static void fill(method *vtable) {
    for (int i = 0; i < SLOTS; i++) {
        vtable[i] = not_implemented;
    }
    vtable[0] = (method) query_interface;
    vtable[1] = (method) add_ref;
    vtable[2] = (method) release;
}

static void build_vtables(void) {
    method *all[] = {args_vtable, advertisement_vtable, vector_vtable, section_vtable, buffer_vtable,
                     byte_access_vtable, watcher_vtable};
    for (size_t i = 0; i < sizeof all / sizeof *all; i++) {
        fill(all[i]);
    }
    args_vtable[10] = (method) args_get_advertisement;
    advertisement_vtable[12] = (method) advertisement_get_data_sections;
    vector_vtable[6] = (method) vector_get_at;
    vector_vtable[7] = (method) vector_get_size;
    section_vtable[6] = (method) section_get_data_type;
    section_vtable[8] = (method) section_get_data;
    buffer_vtable[7] = (method) buffer_get_length;
    byte_access_vtable[3] = (method) byte_access_buffer;
    watcher_vtable[0] = (method) watcher_query_interface;
    watcher_vtable[2] = (method) watcher_release;
    watcher_vtable[10] = (method) watcher_get_status;
    watcher_vtable[12] = (method) watcher_put_scanning_mode;
    watcher_vtable[17] = (method) watcher_start;
    watcher_vtable[18] = (method) watcher_stop;
    watcher_vtable[19] = (method) watcher_add_received;
    watcher_vtable[20] = (method) watcher_remove_received;
}

static void init_vtables(void) {
    static pthread_once_t once = PTHREAD_ONCE_INIT;
    pthread_once(&once, build_vtables);
}

HRESULT RoInitialize(int32_t type) {
    (void) type;
    init_vtables();
    return S_OK;
}

HRESULT WindowsCreateString(const WCHAR *text, uint32_t length, hstring **out) {
    hstring *string = malloc(sizeof *string + (length + 1) * sizeof(WCHAR));
    string->length = length;
    memcpy(string->text, text, length * sizeof(WCHAR));
    string->text[length] = 0;
    *out = string;
    return S_OK;
}

HRESULT WindowsDeleteString(hstring *string) {
    free(string);
    return S_OK;
}

HRESULT RoActivateInstance(const hstring *class_id, void **out) {
    init_vtables();
    *out = NULL;
    size_t length = strlen(WATCHER_CLASS);
    if (class_id == NULL || class_id->length != length) {
        return REGDB_E_CLASSNOTREG;
    }
    for (size_t i = 0; i < length; i++) {
        if (class_id->text[i] != (unsigned char) WATCHER_CLASS[i]) {
            return REGDB_E_CLASSNOTREG;
        }
    }
    watcher *created = calloc(1, sizeof *created);
    created->vtable = watcher_vtable;
    created->refs = 1;
    *out = created;
    return S_OK;
}
