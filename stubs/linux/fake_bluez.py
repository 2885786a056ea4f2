#!/usr/bin/python3
"""Stand-in for BlueZ (org.bluez) on the system D-Bus: one Bluetooth adapter, /org/bluez/hci0.

While discovery runs and the advert file (WARDEN_ADVERT_FILE, written by the phone stand-in)
holds an advert in hex, GetManagedObjects on / also gives one device whose Device1.ServiceData
maps the FIDO service UUID to the advert bytes.

WARDEN_BLUEZ_ADAPTER chooses the adapter: powered (the default), off (unpowered) or absent.
Run it with DBUS_SYSTEM_BUS_ADDRESS pointing at the bus the client uses.
"""
import os

import dbus
import dbus.service
from dbus.mainloop.glib import DBusGMainLoop
from gi.repository import GLib

FIDO_SERVICE_UUID = "0000fff9-0000-1000-8000-00805f9b34fb"
ADAPTER_PATH = "/org/bluez/hci0"
DEVICE_PATH = ADAPTER_PATH + "/dev_00_00_00_00_CA_B1"
ADAPTER = os.environ.get("WARDEN_BLUEZ_ADAPTER", "powered")
ADVERT_FILE = os.environ.get("WARDEN_ADVERT_FILE", "target/stubs/advert")


def read_advert():
    try:
        with open(ADVERT_FILE) as advert:
            text = advert.read().strip()
        return bytes.fromhex(text) if text else None
    except (OSError, ValueError):
        return None


class Adapter(dbus.service.Object):
    def __init__(self, bus):
        super().__init__(bus, ADAPTER_PATH)
        self.discovering = False

    @dbus.service.method("org.bluez.Adapter1")
    def StartDiscovery(self):
        if ADAPTER != "powered":
            raise dbus.exceptions.DBusException("Not Ready", name="org.bluez.Error.NotReady")
        self.discovering = True

    @dbus.service.method("org.bluez.Adapter1")
    def StopDiscovery(self):
        self.discovering = False


class Root(dbus.service.Object):
    def __init__(self, bus, adapter):
        super().__init__(bus, "/")
        self.adapter = adapter

    @dbus.service.method("org.freedesktop.DBus.ObjectManager", out_signature="a{oa{sa{sv}}}")
    def GetManagedObjects(self):
        objects = {}
        if self.adapter is not None:
            objects[dbus.ObjectPath(ADAPTER_PATH)] = {
                "org.bluez.Adapter1": {
                    "Address": "00:00:00:00:00:01",
                    "Powered": dbus.Boolean(ADAPTER == "powered"),
                    "Discovering": dbus.Boolean(self.adapter.discovering),
                }
            }
            advert = read_advert()
            if self.adapter.discovering and advert:
                service_data = dbus.Dictionary(
                    {FIDO_SERVICE_UUID: dbus.Array(advert, signature="y")}, signature="sv")
                objects[dbus.ObjectPath(DEVICE_PATH)] = {
                    "org.bluez.Device1": {
                        "Address": "00:00:00:00:CA:B1",
                        "Adapter": dbus.ObjectPath(ADAPTER_PATH),
                        "ServiceData": service_data,
                    }
                }
        return objects


def main():
    DBusGMainLoop(set_as_default=True)
    bus = dbus.SystemBus()
    name = dbus.service.BusName("org.bluez", bus)
    adapter = Adapter(bus) if ADAPTER != "absent" else None
    root = Root(bus, adapter)
    print("fake BlueZ ready", flush=True)
    GLib.MainLoop().run()


if __name__ == "__main__":
    main()
