#!/usr/bin/env bash
# Runs `WardenExample BACKEND hybrid` against the stand-ins, piped into the phone and tunnel server
# stand-in, and stops them all at the end. BACKEND is linux (a private system bus with the fake
# BlueZ on it) or windows (the combase.dll and webauthn.dll stand-ins). Extra arguments go to the
# example (e.g. --uv required --allow ID).
# Needs a build first (mvn test-compile, or the README's test command); binds 127.0.0.1:443.
set -euo pipefail
cd "$(dirname "$0")/.."
backend=${1:?usage: stubs/hybrid.sh linux|windows [example options]}
shift
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
java="$JAVA_HOME/bin/java --enable-native-access=ALL-UNNAMED"
cp="target/classes:target/test-classes:$(cat target/test-classpath.txt)"
dir=target/stubs
mkdir -p "$dir"
rm -f "$dir/system_bus_socket" "$dir/advert"
export WARDEN_ADVERT_FILE="$dir/advert"

if [ "$backend" = linux ]; then
  export DBUS_SYSTEM_BUS_ADDRESS="unix:path=$PWD/$dir/system_bus_socket"
  dbus-daemon --session --nofork --address="$DBUS_SYSTEM_BUS_ADDRESS" 2>/dev/null &
  bus=$!
  trap 'kill $bluez $bus 2>/dev/null || true' EXIT
  for _ in $(seq 50); do [ -S "$dir/system_bus_socket" ] && break; sleep 0.1; done
  /usr/bin/python3 stubs/linux/fake_bluez.py >/dev/null &
  bluez=$!
else
  export LD_LIBRARY_PATH="$PWD/$dir"
fi

$java -Djava.library.path="$dir" -Djdk.net.hosts.file=stubs/phone/hosts \
    -Djavax.net.ssl.trustStore="$dir/phone-truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "$cp" com.github.tallanex.warden.example.WardenExample "$backend" hybrid "$@" \
  | $java -cp "$cp" com.github.tallanex.warden.stubs.PhoneStandIn "$dir"
