#!/bin/bash
# Run by Maven at generate-sources (exec-maven-plugin), after the AARs were unzipped at initialize.
# Packages the app's resources with Debian's aapt (v1, Android 10) into target/resources.ap_,
# generates the R classes of the libraries that look up their own resources at run time, and writes
# the com/android/tools/test_config.properties that tells Robolectric where the resources are.
set -euo pipefail

base="$(cd "$(dirname "$0")/.." && pwd)"
target="$base/target"
gen="$target/generated-sources/r"
patched="$target/aar-res"
testres="$target/generated-test-resources/com/android/tools"
apk="$target/resources.ap_"
manifest="$base/src/main/AndroidManifest.xml"
framework=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "aapt is missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# Nothing changed since the last run: keep its output.
if [ -f "$apk" ] && [ -d "$gen" ] && grep -qsF "=$apk" "$testres/test_config.properties" &&
   [ -z "$(find "$base/src/main/res" "$manifest" "$target/aar-main" "$0" -newer "$apk" -print -quit)" ]; then
  exit 0
fi

rm -rf "$patched" "$gen" "$apk"
mkdir -p "$patched" "$gen" "$testres"

# Each library's res/, patched where aapt v1 cannot read it: no android:lStar (newer than its
# framework), and <id name="x"/> written as <item type="id" name="x"/>.
res_args=()
packages=()
for dir in "$target"/aar-main/*/; do
  name="$(basename "$dir")"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$patched/$name"
    find "$patched/$name" -name '*.xml' -exec sed -i \
      -e '/android:lStar/d' \
      -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$patched/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra="$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -S "$base/src/main/res" "${res_args[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$gen" -F "$apk"

# The committed R.java is the app's R.
rm -f "$gen/com/zalvimex/mobile/R.java"

cat > "$testres/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=com.zalvimex.mobile
PROPS
