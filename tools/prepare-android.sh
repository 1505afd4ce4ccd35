#!/usr/bin/env bash
# Unpacks the AAR dependencies, runs Debian's aapt 1 over the app's and the AARs' resources and writes
# Robolectric's test_config.properties. Called by Maven (pom.xml, generate-sources); needs target/aar-files.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aars $T/lib-classes $T/generated-sources/r
mkdir -p $T/aars $T/lib-classes $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for aar in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/lib-classes; done
  if [ -d "$d/res" ]; then
    # three patches aapt 1 needs for this version set
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g; s#(<attr name="android:[^"]*") format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
done
cp -r $T/lib-classes/. $T/classes/
for aar in $T/test-aar-files/*.aar; do
  [ -f "$aar" ] || continue
  d=$T/aars-test/$(basename "$aar" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  unzip -q -o "$d/classes.jar" -d $T/test-classes
done
ARGS=(-S src/main/res) ASSETS=(-A src/main/assets) PKGS=()
for d in $T/aars/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && ARGS+=(-S "$d/res")
  [ -d "$d/assets" ] && ASSETS+=(-A "$d/assets")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK "${ARGS[@]}" "${ASSETS[@]}" \
  -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.norvator.countriesbeen
EOP
