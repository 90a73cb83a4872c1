#!/usr/bin/env bash
# Opens the AARs that Maven copied to <build dir>/aars (classes on the class path, res/ to aapt),
# makes R for the app and the libraries with Debian's aapt, and tells Robolectric where the
# resources, manifest and assets are.
set -euo pipefail
out=${1:-target}
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/aar" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$out"/aars/*.aar; do
  [ -e "$aar" ] || continue
  dir="$out/aar/$(basename "$aar" .aar)"
  if [ ! -e "$dir/.opened" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'
    done
    # aapt v1 does not know <id name="x"/>
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' \
      -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item name="\1" type="id"/>#g' {} +
    touch "$dir/.opened"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
app_res=()
[ -d "$root/src/main/res" ] && app_res=(-S "$root/src/main/res")
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  "${app_res[@]}" "${res_args[@]}" ${extra:+--extra-packages "$extra"} "${assets[@]}" \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_"
{
  echo "android_resource_apk=$out/resources.ap_"
  echo "android_merged_manifest=$root/src/main/AndroidManifest.xml"
  [ -d "$root/src/main/assets" ] && echo "android_merged_assets=$root/src/main/assets"
  true
} > "$out/test-classes/com/android/tools/test_config.properties"
