#!/usr/bin/env bash
# Installs what the build needs on a clean checkout, then builds and runs the tests.
#   - Debian's aapt tools and android-framework-res (the resource tools and framework-res.apk)
#   - the classes of the AARs, through scripts/android-deps.sh
set -euo pipefail
cd "$(dirname "$0")/.."
if ! dpkg -s aapt android-framework-res >/dev/null 2>&1; then
  apt-get update -q
  apt-get install -y -q aapt android-framework-res
fi
bash scripts/android-deps.sh
mvn -B -Dstyle.color=never test "$@"
