#!/bin/sh
# Compiles the app's res (../src/main/res) with the AARs' res into target/resources.ap_ and writes R.java for the
# app's package, the packages whose code imports another R, and each AAR's package.
set -e
cd "$(dirname "$0")"
aars=../libs/target/aars
libres="" extra="com.dalneno.android.common:com.bigkoo.pickerview"
for d in "$aars"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    libres="$libres -S $d/res"
  fi
  extra="$extra:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
mkdir -p target/generated-sources/r
assets=""; [ -d ../src/main/assets ] && assets="-A ../src/main/assets"
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res $libres \
  $assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F target/resources.ap_
