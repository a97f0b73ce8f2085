#!/usr/bin/env bash
# Installs the Debian packages the build needs when they are missing: aapt2 (package aapt), the
# Android 10 framework resources it links against, and the Liberation fonts for the bundled archive.
set -euo pipefail
missing=()
for package in aapt android-framework-res fonts-liberation; do
  dpkg-query -W -f='${Status}' "$package" 2>/dev/null | grep -q 'install ok installed' || missing+=("$package")
done
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi
