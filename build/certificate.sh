#!/usr/bin/env bash
# Makes the stand-in server's key (every host name it answers for in its SAN) and a trust
# store holding its certificate, once per build folder.
set -euo pipefail
out=$1 password=$2
[ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
names=$(grep -v '^#' stubs/hosts | awk '$2 != "localhost" {print "dns:" $2}' | paste -sd, -)
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=sermode-stubs" \
  -ext "SAN=$names" -keystore "$out/server.p12" -storetype PKCS12 -storepass "$password" -keypass "$password"
keytool -exportcert -alias server -keystore "$out/server.p12" -storepass "$password" -file "$out/server.cer"
keytool -importcert -noprompt -alias server -file "$out/server.cer" -keystore "$out/trust.p12" \
  -storetype PKCS12 -storepass "$password"
