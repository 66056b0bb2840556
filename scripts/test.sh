#!/usr/bin/env bash
# Builds the app and runs every test, installing Debian's aapt, framework-res, unzip and iproute2
# (the LAN scanner's test namespaces) when missing.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || ! command -v ip >/dev/null \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    apt-get install -y -qq aapt android-framework-res unzip iproute2
fi
mvn -B test "$@"
