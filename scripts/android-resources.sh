#!/usr/bin/env bash
# Unpacks the AAR dependencies that maven-dependency-plugin copied into target/aar/{main,test}: their
# classes go into target/classes (test AARs: target/test-classes); then Debian's aapt compiles the
# app's resources with theirs into R classes (target/generated-sources/r) and the resource package
# target/app.ap_ that Robolectric loads, with the tests' manifest
# (target/test-classes/com/android/tools/test_config.properties).
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
T=$1 FW=$2
ROOT=$(cd "$(dirname "$0")/.." && pwd)
RES=() PKGS=()
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
for kind in main test; do
  dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
  for a in "$T"/aar/$kind/*.aar; do
    n=$(basename "$a" .aar) d=$T/aar-x/$(basename "$a" .aar)
    [ $kind = test ] && [ -f "$T/aar/main/$n.aar" ] && continue
    if [ ! -d "$d" ]; then
      unzip -q -o "$a" -d "$d"
      # aapt 1 reads neither <id name=.../> nor android:lStar.
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's|<id name=|<item type="id" name=|g' \
        -e '/<attr name="android:lStar"\/>/d' {} + 2>/dev/null || true
    fi
    if [ ! -f "$dest/.aar-$n" ]; then
      for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
      touch "$dest/.aar-$n"
    fi
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
# The tests' manifest adds the host Activity of Compose's test rule, as ui-test-manifest would.
mkdir -p "$T/test-manifest"
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
  "$ROOT/src/main/AndroidManifest.xml" > "$T/test-manifest/AndroidManifest.xml"
extra=$(printf '%s\n' "${PKGS[@]}" | grep -v '^$' | sort -u | paste -sd:)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
# src/main/assets (the Compose resources' fonts) goes into the package's assets/.
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/test-manifest/AndroidManifest.xml" \
  -S "$ROOT/src/main/res" "${RES[@]}" -A "$ROOT/src/main/assets" -I "$FW" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/app.ap_"
# The committed R classes stay, with their ids.
for p in coil3/core com/drarolix/android com/drarolix/core com/drarolix/ui; do
  rm -f "$T/generated-sources/r/$p/R.java"
done
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$T/test-manifest/AndroidManifest.xml
android_custom_package=com.drarolix.android
PROPS
