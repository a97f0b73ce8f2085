#!/usr/bin/env bash
# Builds what the stand-in servers need, once per build folder: the server's key (every host name
# it answers for in its SAN) with a trust store holding its certificate, the stand-in signing key
# the installed app is taken to be signed with, and the update APK the release stand-in publishes
# (this app's manifest and resources at version 2 / 1.1.0, no code), signed with that key; other.apk
# is the same archive signed with the server's key instead.
set -euo pipefail
out=$1 password=$2 framework=$3
mkdir -p "$out"
if [ ! -f "$out/trust.p12" ]; then
  names=$(grep -v '^#' stubs/hosts | awk '$2 != "localhost" {print "dns:" $2}' | paste -sd, -)
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=sermode-stubs" \
    -ext "SAN=$names" -keystore "$out/server.p12" -storetype PKCS12 -storepass "$password" -keypass "$password"
  keytool -exportcert -alias server -keystore "$out/server.p12" -storepass "$password" -file "$out/server.cer"
  keytool -importcert -noprompt -alias server -file "$out/server.cer" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass "$password"
fi
if [ ! -f "$out/signer.cer" ]; then
  keytool -genkeypair -alias signer -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=sermode-stand-in-signer" \
    -keystore "$out/signer.p12" -storetype PKCS12 -storepass "$password" -keypass "$password"
  keytool -exportcert -alias signer -keystore "$out/signer.p12" -storepass "$password" -file "$out/signer.cer"
  rm -f "$out/update.apk"
fi
if [ ! -f "$out/update.apk" ]; then
  sed -e 's/android:versionCode="1"/android:versionCode="2"/' -e 's/android:versionName="1.0.0"/android:versionName="1.1.0"/' \
    src/main/AndroidManifest.xml > "$out/UpdateManifest.xml"
  aapt2 link -o "$out/unsigned.apk" -I "$framework" --manifest "$out/UpdateManifest.xml" "target/android/compiled.zip"
  for key in server signer; do
    jarsigner -keystore "$out/$key.p12" -storetype PKCS12 -storepass "$password" -signedjar "$out/$key.apk" "$out/unsigned.apk" $key >/dev/null
  done
  mv "$out/server.apk" "$out/other.apk" && mv "$out/signer.apk" "$out/update.apk"
fi
