#!/bin/bash
# Packages the app's resources (src/main/res, ids pinned to R.java through a generated public.xml)
# with every AAR's resources by Debian's aapt, writes the library R classes into the sources to
# compile, and points Robolectric at the packaged table through test_config.properties.
# usage: aapt.sh SRC_MAIN AARS_DIR JAVA_OUT WORK_DIR    (needs: apt-get install aapt android-framework-res)
set -euo pipefail
SRC=$1; AARS=$2; JAVA=$3; W=$4
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$W"; mkdir -p "$W/aar-res" "$W/gen" "$W/fwext/res/values" "$W/config/com/android/tools"
for d in "$AARS"/*/; do
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then cp -r "$d/res" "$W/aar-res/$(basename "$d")"; fi
done
# aapt2's <id name=".."/> shorthand -> aapt1 syntax
grep -rl '<id ' "$W/aar-res" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
# android:attr/lStar (API 31) is missing from the API-29 framework-res: a one-attribute extension
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$W/fwext/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/></resources>' > "$W/fwext/res/values/attrs.xml"
echo '<resources><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$W/fwext/res/values/public.xml"
aapt package -f -x -M "$W/fwext/AndroidManifest.xml" -S "$W/fwext/res" -F "$W/fwext.apk"
# the app's res plus public.xml made from R.java, so every id keeps its value
cp -r "$SRC/res" "$W/app-res"
awk '/static final class/ { t = $5 } /public static int/ { n = $4; if (t == "style") gsub("_", ".", n);
       sub(";", "", $6); printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, n, $6 }
     BEGIN { print "<resources>" } END { print "</resources>" }' "$SRC/java/ru/lormetor/unlimited/R.java" \
  > "$W/app-res/values/public.xml"
PKGS=$(for d in "$AARS"/*/; do
  if [ -s "$d/R.txt" ]; then sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1; fi
done | sort -u | paste -sd: -)
SRES=$(for d in "$W"/aar-res/*; do printf ' -S %s' "$d"; done)
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M "$SRC/AndroidManifest.xml" -S "$W/app-res" $SRES \
  -I "$FW" -I "$W/fwext.apk" -J "$W/gen" --extra-packages "$PKGS" -F "$W/resources.ap_" 2>&1 \
  | { grep -v '^ResourceType W' || true; }
rm "$W/gen/ru/lormetor/unlimited/R.java"   # the app's R is the hand-written one
cp -r "$W/gen/." "$JAVA/"
cat > "$W/config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$W/resources.ap_
android_merged_manifest=$SRC/AndroidManifest.xml
PROPS
