#!/usr/bin/env bash
# Build step run by Maven before compile: puts the AARs' classes on the class path,
# makes R (the app's and each library's) with Debian's aapt, and writes Robolectric's config.
set -euo pipefail
T=${1:-target}; [[ $T = /* ]] || T=$(pwd)/$T
FW=/usr/share/android-framework-res/framework-res.apk
U=$T/aar-unpacked
mkdir -p "$U" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/rtxt"
resargs=()
libs=()
for scope in compile runtime provided test; do
  [ -d "$T/aars/$scope" ] || continue
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar); d=$U/$name
    if [ ! -d "$d" ]; then
      mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
      if [ -d "$d/res" ]; then
        # aapt1 rejects a few newer forms; rewrite the unpacked copy.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g; s|<attr format="[^"]*" name="(android:[^"]*)"\s*/>|<attr name="\1"/>|g' {} +
      fi
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
    if [ -d "$d/res" ] && [ $scope != test ]; then resargs+=(-S "$d/res"); fi
    [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ] && [ $scope != test ] && libs+=("$d")
  done
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -S src/main/res "${resargs[@]}" \
  "${assets[@]}" -J "$T/generated-sources/r" --output-text-symbols "$T/rtxt" -F "$T/resources.ap_"
python3 build/libr.py "$T/rtxt/R.txt" "$T/generated-sources/r" "${libs[@]}"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=net.brivovia.selftalking
P
