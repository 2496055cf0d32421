#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources): unpacks the AARs that copy-dependencies put in
# TARGET/aars, puts their classes on the class path (test-only ones on the test class path),
# and links the app's and the libraries' resources with Debian's aapt2 into TARGET/resources.ap_
# and R classes, then tells Robolectric where they are.
# Usage: build-resources.sh TARGET FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
work=$target/aar-unpacked
compiled=$target/aapt2
rm -rf "$work" "$compiled" "$target/generated-sources/r"
mkdir -p "$work" "$compiled" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

packages=()
libs=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  classes=$target/classes
  case "$name" in androidx.test.*) classes=$target/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  case "$name" in androidx.test.*) continue ;; esac
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$compiled/$name.zip"
    libs+=(-R "$compiled/$name.zip")
  fi
done

aapt2 compile --dir src/main/res -o "$compiled/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$target/resources.ap_" -I "$framework" \
  --manifest src/main/AndroidManifest.xml \
  --java "$target/generated-sources/r" --auto-add-overlay \
  --extra-packages "$extra" "${libs[@]}" -R "$compiled/app.zip"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=cj.m.bimaclub
EOF
