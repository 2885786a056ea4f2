package com.github.tallanex.warden;

import com.github.tallanex.warden.stubs.PhoneStandIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-ins of stubs/ for the tests: the phone (in this JVM, before any HTTP client
 * reads the trust store it writes), a private system bus at the address the build gives the test
 * JVM, and the fake BlueZ on it.
 */
public final class StandIns {
    public static final Path DIR = Path.of("target", "stubs");
    private static PhoneStandIn phone;
    private static Process bus;
    private static Process bluez;

    private StandIns() {
    }

    public static synchronized PhoneStandIn phone() throws Exception {
        if (phone == null) {
            phone = PhoneStandIn.start(DIR);
        }
        return phone;
    }

    /** Starts the bus once, and the fake BlueZ anew with the adapter setting given. */
    public static synchronized void bluez(String adapter) throws Exception {
        if (bus == null) {
            var socket = DIR.resolve("system_bus_socket");
            Files.deleteIfExists(socket);
            bus = new ProcessBuilder("dbus-daemon", "--session", "--nofork",
                    "--address=unix:path=" + socket.toAbsolutePath()).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> List.of(bluez, bus).forEach(Process::destroy)));
            for (var i = 0; i < 50 && !Files.exists(socket); i++) {
                Thread.sleep(100);
            }
        }
        if (bluez != null) {
            bluez.destroy();
            bluez.waitFor(5, TimeUnit.SECONDS);
        }
        var builder = new ProcessBuilder("/usr/bin/python3", "stubs/linux/fake_bluez.py").redirectErrorStream(true);
        builder.environment().put("WARDEN_BLUEZ_ADAPTER", adapter);
        builder.environment().put("WARDEN_ADVERT_FILE", DIR.resolve(PhoneStandIn.ADVERT_FILE).toString());
        bluez = builder.start();
        var ready = new BufferedReader(new InputStreamReader(bluez.getInputStream())).readLine();
        if (!"fake BlueZ ready".equals(ready)) {
            throw new IOException("the fake BlueZ did not start: " + ready);
        }
    }

    /** Whether the fake BlueZ adapter is discovering, as a D-Bus client sees it. */
    public static boolean discovering() throws Exception {
        var process = new ProcessBuilder("dbus-send", "--system", "--print-reply", "--dest=org.bluez", "/",
                "org.freedesktop.DBus.ObjectManager.GetManagedObjects").redirectErrorStream(true).start();
        var reply = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return reply.replaceAll("\\s+", " ").contains("\"Discovering\" variant boolean true");
    }
}
