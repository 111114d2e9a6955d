#!/usr/bin/env bash
# Links the app's res with every AAR's res using Debian's aapt (v1) against the framework table in
# $ANDROID_FRAMEWORK_RES (the pom passes Robolectric's android-all 14 jar, API 34; it holds resources.arsc).
# Writes R.java for the app package and for every AAR package (same ids), target/resources.ap_,
# and Robolectric's com/android/tools/test_config.properties.
# usage: tools/aapt-link.sh <basedir> <build dir> <app package>   (called by Maven, phase generate-sources)
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$2; PKG=$3
mkdir -p "$OUT"; OUT=$(cd "$OUT" && pwd)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:?ANDROID_FRAMEWORK_RES must name the android-all 14 jar (the pom sets it)}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: run tools/install-aapt.sh (apt-get install -y aapt)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found (maven-dependency-plugin copies it in initialize)" >&2; exit 1; }
AAR=$OUT/aar
GEN=$OUT/generated-sources/aapt
ASSETS=$OUT/merged-assets
rm -rf "$GEN" "$ASSETS"; mkdir -p "$GEN" "$ASSETS"
# merged assets: AARs' assets first, the app's own on top
for d in "$AAR"/*/assets; do [ -d "$d" ] && cp -r "$d/." "$ASSETS/"; done
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$ASSETS/"
args=(package -f -m --auto-add-overlay --no-version-vectors
      -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK"
      -J "$GEN" -F "$OUT/resources.ap_" -A "$ASSETS")
[ -d "$BASE/src/main/res" ] && args+=(-S "$BASE/src/main/res")
while read -r d; do [ -n "$d" ] && args+=(-S "$d"); done < "$AAR/res-dirs.txt"
extra=$( (grep -v "^$PKG\$" "$AAR/r-packages.txt"; [ -n "${EXTRA_R_PACKAGES:-}" ] && echo "$EXTRA_R_PACKAGES" | tr : "\n") | paste -sd: - || true)
[ -n "$extra" ] && args+=(--extra-packages "$extra")
"$AAPT" "${args[@]}"
CFG=$OUT/generated-test-resources/robolectric/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$ASSETS
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
echo "aapt-link: $(find "$GEN" -name R.java | wc -l) R.java files, $OUT/resources.ap_"
