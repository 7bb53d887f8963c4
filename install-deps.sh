#!/usr/bin/env bash
# Debian packages the Maven build needs (aapt makes R and the resource package; unzip opens the AARs).
# Needs root the first time; a no-op when the packages are there.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
