#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, compiles the resources with
# Debian's aapt into R classes, and copies the sources that are in the build (src/main/java less
# the paths in build/left-out.txt, plus stubs/) into target/app-src.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=target
mkdir -p $t/aar $t/aar-classes $t/generated-sources/r $t/classes/com/android/tools

# AARs: resources and classes
if [ -d $t/aars ]; then
  for f in $t/aars/*.aar; do
    n=$(basename "$f" .aar)
    if [ ! -d "$t/aar/$n" ] || [ "$f" -nt "$t/aar/$n" ]; then
      rm -rf "$t/aar/$n"; mkdir -p "$t/aar/$n"
      (cd "$t/aar/$n" && unzip -qo "$root/$f")
      for j in "$t/aar/$n/classes.jar" "$t/aar/$n"/libs/*.jar; do
        [ -f "$j" ] && (cd $t/aar-classes && unzip -qo "$root/$j" -x 'META-INF/*'; unzip -qo "$root/$j" 'META-INF/*.kotlin_module' 2>/dev/null || true)
      done
    fi
  done
  (cd $t/aar-classes && jar cf ../aar-classes.jar .)
fi

# Sources in the build
rm -rf $t/app-src; mkdir -p $t/app-src
grep -v '^\s*\(#\|$\)' build/left-out.txt > $t/left-out.list || true
tar -C src/main/java -cf - -X $t/left-out.list . | tar -C $t/app-src -xf -
[ -d stubs ] && cp -r stubs/. $t/app-src/

# Resources: R for the app's package, every AAR's package and every R package the code imports
pkgs=""
res_args="-S src/main/res"
for d in $t/aar/*/; do
  [ -d "$d/res" ] && res_args="$res_args -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
for p in $(grep -rhoE '^import [a-zA-Z0-9_.]+\.R$' $t/app-src | sed 's/import //; s/\.R$//' | sort -u); do
  [ "$p" != "me.obvenia.obvenia" ] && pkgs="$pkgs:$p"
done
rm -rf $t/generated-sources/r; mkdir -p $t/generated-sources/r
# The app's assets (country_code.json ...) go into the same package
asset_args=""
[ -d src/main/assets ] && asset_args="-A src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml $res_args $asset_args \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "${pkgs#:}"

# Where Robolectric finds the manifest and the resources
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_custom_package=me.obvenia.obvenia
PROPS
