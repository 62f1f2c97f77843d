#!/usr/bin/env bash
# Does here what the Android build would: unpacks each AAR that Maven copied to target/aars (its
# classes into target/classes, its res/ gathered), makes R for the app and every AAR package with
# Debian's aapt, the resource apk Robolectric reads, and Robolectric's test_config.properties.
# Maven's antrun calls it in generate-sources with the path of framework-res.apk.
set -euo pipefail
framework=$1
cd "$(dirname "$0")"
top=$(pwd)
rm -rf target/aar-res target/generated-sources/r
mkdir -p target/classes target/aar-res target/generated-sources/r target/test-classes/com/android/tools
res_args=()
packages=()
for aar in target/aars/*.aar; do
  dir=target/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt1 rejects <id name="x"/>.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" -F target/umobile4lib.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/umobile4lib.ap_
android_custom_package=kr.jalviro.umobile4lib
PROPS
