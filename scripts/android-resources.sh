#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that Maven copied into target/aars, links the
# app's resources with Debian's aapt2 against framework-res.apk, generates every library's R class
# and writes the test_config.properties through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
B=$T/android
R_OUT=$T/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$B" "$R_OUT"
mkdir -p "$B/aar" "$B/flat" "$B/assets" "$R_OUT" "$T/classes" "$T/test-classes/com/android/tools"

# AAR classes go straight into the class output so that both class paths hold them.
res_dirs=()
packages=com.getcapacitor.android
for aar in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
  dir=$B/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  case "$aar" in */test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ "$out" = "$T/classes" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res_dirs+=("$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
res_dirs+=("$CAP/res" src/main/res)

# framework-res.apk is API 29; androidx.core names android:lStar (API 31) at its real id.
mkdir -p "$B/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$B/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$B/lstar/res/values/attrs.xml"
aapt package -f -x -M "$B/lstar/AndroidManifest.xml" -S "$B/lstar/res" -I "$FW" -F "$B/lstar.apk"

# The checked-in R classes keep their ids: each of their fields becomes a stable id.
awk '/static final class/ { type = $5 }
     type != "styleable" && /public static int [A-Za-z_]+ = / { name = $4; sub(/;/, "", $6); if (type == "style") gsub(/_/, ".", name);
       printf "co.evralin.app:%s/%s = 0x%08x\n", type, name, $6 }' \
  src/main/java/co/evralin/app/R.java src/main/java/androidx/coordinatorlayout/R.java > "$B/stable-ids.txt"

overlays=()
n=0
for res in "${res_dirs[@]}"; do
  n=$((n + 1))
  aapt2 compile --dir "$res" -o "$B/flat/$n.zip"
  overlays+=(-R "$B/flat/$n.zip")
done

cp "$CAP/assets/"* "$B/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$B/assets/"
# foregroundServiceType="microphone" is API 30 and does not link against framework-res (API 29).
sed 's/ android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > "$B/AndroidManifest.xml"

aapt2 link -o "$B/app.apk" -I "$FW" -I "$B/lstar.apk" --manifest "$B/AndroidManifest.xml" \
  "${overlays[@]}" --auto-add-overlay --no-version-vectors --non-final-ids \
  --stable-ids "$B/stable-ids.txt" -A "$B/assets" --java "$R_OUT" --extra-packages "$packages"
rm "$R_OUT/co/evralin/app/R.java" "$R_OUT/androidx/coordinatorlayout/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$B/assets
android_custom_package=co.evralin.app
PROPS
