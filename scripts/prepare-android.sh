#!/usr/bin/env bash
# Run by Maven in phase initialize: puts the classes of the AARs that dependency:copy-dependencies left in
# target/aar/<scope> on the class path, and builds the resources and assets with aapt for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
for scope in compile runtime test; do
  dest=target/classes
  [ "$scope" = test ] && dest=target/test-classes
  mkdir -p "$dest"
  for aar in target/aar/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    rm -rf target/aar/unpacked && unzip -qo "$aar" classes.jar -d target/aar/unpacked || continue
    unzip -qo target/aar/unpacked/classes.jar -d "$dest"
  done
done
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
mkdir -p target/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.daltezo.tabstudio\n' \
  "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
