#!/usr/bin/env bash
# Builds the app's resource package with Debian's aapt2: res/, the manifest and the assets.
# The R.java that aapt2 writes stays in $out/gen (off the source roots): the committed R.java
# keeps the ids, which res/values/public.xml pins.
set -euo pipefail
out=$1 framework=$2
mkdir -p "$out/gen" "$out/assets"
# The Liberation Fonts 1.07.4 archive that exportLicenseSource hands out, made from Debian's
# fonts-liberation 1.07.4 package (fonts, copyright and changelog).
archive="$out/assets/liberation-fonts-1.07.4.tar.gz"
if [ ! -f "$archive" ]; then
  dpkg-query -W -f='${Version}' fonts-liberation | grep -q '1\.07\.4' || { echo "fonts-liberation 1.07.4 is missing" >&2; exit 1; }
  stage=$(mktemp -d)
  mkdir -p "$stage/liberation-fonts-1.07.4"
  cp /usr/share/fonts/truetype/liberation/*.ttf /usr/share/doc/fonts-liberation/* "$stage/liberation-fonts-1.07.4/"
  tar -C "$stage" --sort=name --owner=0 --group=0 --mtime=2012-01-01 -czf "$archive" liberation-fonts-1.07.4
  rm -rf "$stage"
fi
aapt2 compile --dir src/main/res -o "$out/compiled.zip"
aapt2 link -o "$out/resources.ap_" -I "$framework" --manifest src/main/AndroidManifest.xml \
  -A src/main/assets -A "$out/assets" --java "$out/gen" "$out/compiled.zip"
