#!/usr/bin/env bash
# Points the app's outside hosts at this machine for the stand-in servers in stubs/: a hosts file
# for the JVM (-Djdk.net.hosts.file) and a self-signed key with its trust store
# (-Djavax.net.ssl.trustStore), made anew for each build.
set -euo pipefail
target="$1"
hosts="backend.example auth.backend.example updates.example ipfs.nodehost.example"
echo "127.0.0.1 $hosts" > "$target/hosts"
if [ ! -f "$target/standin-trust.p12" ]; then
    san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=backend.example" -ext "SAN=${san%,}" \
        -keystore "$target/standin-key.p12" -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias standin -keystore "$target/standin-key.p12" -storepass changeit \
        -file "$target/standin.cer"
    keytool -importcert -noprompt -alias standin -file "$target/standin.cer" \
        -keystore "$target/standin-trust.p12" -storetype PKCS12 -storepass changeit
fi
