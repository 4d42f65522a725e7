#!/usr/bin/env bash
# Puts the classes of the Android AARs the SDK compiles against into the local Maven repository,
# as plain jars under groupId "local.aar" (Maven itself puts no AAR on a class path).
#   - AARs served by Maven Central: fetched with maven-dependency-plugin:copy
#   - React Native: not on Maven Central; its AAR ships inside the npm package react-native
# Idempotent; extra Maven arguments (e.g. -Dmaven.repo.local=...) may be passed in MVN_ARGS.
set -euo pipefail
cd "$(dirname "$0")/.."

WORK=target/android-deps
DEP_PLUGIN=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
INSTALL_PLUGIN=org.apache.maven.plugins:maven-install-plugin:3.1.2
RN_VERSION=0.70.15
mvn_q() { mvn -B -q -Dstyle.color=never ${MVN_ARGS:-} "$@"; }

# groupId:artifactId:version of each AAR served by Maven Central
CENTRAL_AARS=(
  androidx.lifecycle:lifecycle-process:2.6.2
  androidx.lifecycle:lifecycle-runtime:2.6.2
  androidx.arch.core:core-runtime:2.2.0
  androidx.core:core:1.12.0
  com.google.android.gms:play-services-ads-identifier:18.0.1
  com.google.android.gms:play-services-basement:18.0.0
  androidx.test:monitor:1.8.0
)

mkdir -p "$WORK"

install_classes() { # artifactId version aar-file
  local dir="$WORK/$1-$2"
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$OLDPWD/$3" classes.jar)
  mvn_q "$INSTALL_PLUGIN:install-file" -Dfile="$dir/classes.jar" \
    -DgroupId=local.aar -DartifactId="$1" -Dversion="$2" -Dpackaging=jar
}

for gav in "${CENTRAL_AARS[@]}"; do
  IFS=: read -r g a v <<<"$gav"
  mvn_q "$DEP_PLUGIN:copy" -Dartifact="$g:$a:$v:aar" -DoutputDirectory="$WORK"
  install_classes "$a" "$v" "$WORK/$a-$v.aar"
done

# React Native (npm keeps its own cache, so a repeated pack is quick)
RN_TGZ="$WORK/react-native-$RN_VERSION.tgz"
RN_AAR_PATH="package/android/com/facebook/react/react-native/$RN_VERSION/react-native-$RN_VERSION-release.aar"
[ -s "$RN_TGZ" ] || (cd "$WORK" && npm pack --silent "react-native@$RN_VERSION" >/dev/null)
tar -xzf "$RN_TGZ" -C "$WORK" "$RN_AAR_PATH"
install_classes react-native "$RN_VERSION" "$WORK/$RN_AAR_PATH"

echo "android-deps: installed ${#CENTRAL_AARS[@]} Maven Central AARs and react-native $RN_VERSION as local.aar:*"
