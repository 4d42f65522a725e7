#!/usr/bin/env bash
# Packages src/main/res with Debian's aapt2 at the ids that com/minolin/tapresearchkotlinsdk/R.java
# gives them (src/main/resource-ids.txt), into target/android/resources.ap_, which Robolectric loads
# (src/test/resources/com/android/tools/test_config.properties). Maven runs it before the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android
rm -rf "$out" && mkdir -p "$out"
aapt2 compile --dir src/main/res -o "$out/res.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --stable-ids src/main/resource-ids.txt \
  --emit-ids "$out/ids.txt" -o "$out/resources.ap_" "$out/res.zip"
