#!/usr/bin/env bash
# Build step run by Maven (generate-sources), after it copied the AARs into target/aar/{main,test}:
# unpacks their classes, links src/main/res with every AAR's res through Debian's aapt (packages aapt
# and android-framework-res), and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools" "$T/assets"

unpack() { # $1 = aar, $2 = class output folder; leaves the AAR's files in target/aar/x/<name>
  local dir="$T/aar/x/$(basename "$1" .aar)"
  mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}

res=() packages=()
for aar in "$T"/aar/main/*.aar; do
  unpack "$aar" "$T/classes"
  dir="$T/aar/x/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ]; then
    # aapt1 reads neither <id name=".."/> nor API 31's android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' -e 's#android:lStar=#app:lStar=#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A "$T/assets" -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"
# The app keeps its hand-written R (ids pinned by res/values/public.xml).
rm -f "$T/generated-sources/r/in/drarivo/dial/R.java"

# The update the stub server offers: a small real APK of a newer version.
mkdir -p "$T/stub-update"
aapt package -f -M stubs/update/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F "$T/stub-update/Dial.apk"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=in.drarivo.dial
EOF
