#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): unpacks the AndroidX AARs that Maven copied to
# target/aars, puts their classes on the class path (target/classes), and runs aapt once over the
# app's resources and theirs. It writes R.java for the app and each AAR package, the resource
# package Robolectric reads (target/app.ap_) and the test_config.properties that points it there.
set -eu
base=$1
framework=$2
t=$base/target
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=()
pkgs=()
for aar in "$t"/aars/*.aar; do
  d=$t/aar-unpacked/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -q -o "$aar" -d "$d"
    # Old aapt reads ids only in the <item type="id"> form.
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  if [ -f "$d/classes.jar" ] && [ ! -f "$t/classes/.$(basename "$d")" ]; then
    unzip -q -o "$d/classes.jar" -d "$t/classes" && touch "$t/classes/.$(basename "$d")"
  fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/app.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=jp.co.lanlelia.ICCardReader
PROPS
