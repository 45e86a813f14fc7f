#!/bin/bash
# Points the hosts that the code names (stubs/hosts.txt) at the stand-in server on this machine:
# writes a hosts file for -Djdk.net.hosts.file, and a server certificate for those names with a
# trust store that holds it, so the code's https:// calls reach the stand-in unchanged.
# Args: basedir builddir loopback-address
set -euo pipefail
BASE=$1; OUT=$2/stub; IP=$3
mkdir -p "$OUT"
HOSTS=$(grep -v '^#' "$BASE/stubs/hosts.txt" | xargs)
echo "$IP $HOSTS" > "$OUT/hosts.new"
if ! cmp -s "$OUT/hosts.new" "$OUT/hosts" || [ ! -f "$OUT/trust.p12" ]; then
  mv "$OUT/hosts.new" "$OUT/hosts"
  rm -f "$OUT/server.p12" "$OUT/trust.p12" "$OUT/server.crt"
  SAN=$(printf 'dns:%s,' $HOSTS); SAN=${SAN%,}
  keytool -genkeypair -keystore "$OUT/server.p12" -storetype PKCS12 -storepass stubpass -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=$SAN" >/dev/null 2>&1
  keytool -exportcert -keystore "$OUT/server.p12" -storepass stubpass -alias stub -file "$OUT/server.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$OUT/trust.p12" -storetype PKCS12 -storepass stubpass -alias stub \
    -file "$OUT/server.crt" >/dev/null 2>&1
fi
rm -f "$OUT/hosts.new"
