#!/usr/bin/env bash
# Called by the Maven build (generate-sources). Maven resolves the AARs but puts none on a class
# path: this unpacks the ones copied to target/aar/{main,test}, puts their classes into
# target/classes and target/test-classes, and links the app's and the libraries' resources with
# Debian's aapt into target/resources.ap_ (read by Robolectric) and the libraries' R classes.
# The app keeps its own hand-written R.java; res/values/public.xml pins its ids.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
t=$top/target
for scope in main test; do
  out=$t/classes
  [ "$scope" = test ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in "$t"/aar/$scope/*/*.aar; do
    [ -f "$aar" ] || continue
    dir=$(dirname "$aar")
    (cd "$dir" && jar xf "$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd "$out" && jar xf "$j")
    done
  done
done
rm -rf "$t/classes/META-INF/MANIFEST.MF" "$t/test-classes/META-INF/MANIFEST.MF"

args=(-S src/main/res)
packages=()
for dir in "$t"/aar/main/*/; do
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither aapt2's <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    args+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
gen=$t/generated-sources/aapt
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" --output-text-symbols "$t" -F "$t/resources.ap_"
rm -f "$gen/com/pelvomex/yidengtv/R.java"
# Library code still reads the styleable index of the attribute removed above.
find "$gen" -name R.java -exec sed -i \
  's/^\(\s*public static \(final \)\?int ColorStateListItem_\)lStar\s*=\s*\([0-9]*\);/&\n\1android_lStar=\3;/' {} +
