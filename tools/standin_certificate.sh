#!/usr/bin/env bash
# Makes the stand-in server's certificate for the hosts that stubs/hosts maps to this machine, and
# a trust store holding it for the JVM that runs the tests and the start command.
set -euo pipefail
out=$1
[ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.p12" "$out/server.cer"
names=$(grep -v '^#' "$(dirname "$0")/../stubs/hosts" | tr -s ' \t' '\n' | grep -v '^127\.' | grep . | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=$names,ip:127.0.0.1" -keystore "$out/server.p12" -storetype PKCS12 \
    -storepass standin -keypass standin
keytool -exportcert -alias standin -keystore "$out/server.p12" -storepass standin -file "$out/server.cer"
keytool -importcert -noprompt -alias standin -file "$out/server.cer" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass standin
