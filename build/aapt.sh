#!/bin/bash
# Links src/main/res with the AARs' res (aapt v1) into target/app.ap_ and R sources, writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD T=target PKG=ru.jalnezo.medservice
S=(-S src/main/res) X=ru.jalnezo.simedpatientcommon
mkdir -p $T/shim/values && echo '<resources><attr name="android_lStar" format="float"/></resources>' > $T/shim/values/attrs.xml
for d in $T/aar/x-main/*; do
  [ -s "$d/R.txt" ] && X=$X:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  [ -d "$d/res" ] || continue
  find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar"/>#g; s#android:lStar="[^"]*"##g' {} +
  S+=(-S "$d/res")
done
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${S[@]}" -S $T/shim "${A[@]}" --extra-packages $X -J $T/generated-sources/r -F $T/app.ap_
C=$T/test-classes/com/android/tools; mkdir -p $C
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$B/src/main/AndroidManifest.xml" "$B/$T/app.ap_" $PKG > $C/test_config.properties
