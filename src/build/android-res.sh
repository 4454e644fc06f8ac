#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources. Does what the Android Gradle plugin would:
#   1. unpacks every AAR (paths come from dependency:build-classpath, transitive ones included),
#   2. merges AAR classes.jar (+ libs/*.jar) into target/classes (main AARs) or
#      target/test-classes (test-only AARs, e.g. androidx.test:monitor) so that kotlinc, javac and
#      surefire see them without any extra class-path plumbing,
#   3. runs aapt once: R.java for the app AND every library package (--extra-packages) plus the
#      binary resource APK that Robolectric loads (android_resource_apk in test_config.properties),
#   4. merges assets (app + AARs) into one directory for android_merged_assets.
# Usage: android-res.sh <basedir> <builddir> <main-aar-list-file> <test-aar-list-file> <framework-res.apk>
set -euo pipefail

BASEDIR=$1 BUILD=$2 MAIN_LIST=$3 TEST_LIST=$4 FRAMEWORK=$5
AAPT=${AAPT:-aapt}
AAR_DIR=$BUILD/aar
GEN=$BUILD/generated-sources/aapt
ROBO=$BUILD/robolectric

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$AAR_DIR" "$GEN" "$ROBO/assets" "$BUILD/classes" "$BUILD/test-classes"

# $1 = file written by dependency:build-classpath (path-separator separated), prints one path per line
list_aars() { [ -s "$1" ] && tr ':' '\n' < "$1" | grep '\.aar$' || true; }

# unpack <aar> -> prints the directory it was unpacked into (skips jni/*.so: not needed on the JVM)
unpack() {
  local aar=$1 dir
  # the group's path keeps apart AARs of the same name (android.arch.core and .lifecycle runtime-1.1.1)
  dir=$AAR_DIR/$(echo "$aar" | md5sum | cut -c1-8)-$(basename "$aar" .aar)
  if [ ! -f "$dir/.stamp" ] || [ "$aar" -nt "$dir/.stamp" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    if unzip -Z1 "$aar" | grep -q '^jni/'; then
      unzip -q -o "$aar" -x 'jni/*' -d "$dir"
    else
      unzip -q -o "$aar" -d "$dir"
    fi
    touch "$dir/.stamp"
  fi
  echo "$dir"
}

# merge classes of an unpacked AAR into a class output directory
merge_classes() {
  local dir=$1 out=$2 jar
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  return 0
}

res_args=() packages=()
while read -r aar; do
  [ -n "$aar" ] || continue
  dir=$(unpack "$aar")
  merge_classes "$dir" "$BUILD/classes"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$ROBO/assets/"
  pkg=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] && packages+=("$pkg")
done < <(list_aars "$MAIN_LIST")

while read -r aar; do
  [ -n "$aar" ] || continue
  merge_classes "$(unpack "$aar")" "$BUILD/test-classes"
done < <(list_aars "$TEST_LIST")

[ -d "$BASEDIR/src/main/assets" ] && cp -r "$BASEDIR/src/main/assets/." "$ROBO/assets/"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
echo "aapt: app res + $(( ${#res_args[@]} / 2 )) library res dirs; library R classes: $extra"

# App resources first: with several -S the left-most one wins, the rest are overlays
# (--auto-add-overlay lets them add new resources). --extra-packages writes the same (complete)
# R class once more for every library package, which is what the AARs' classes.jar expect.
# --no-version-vectors: keep vector drawables as they are (support-library vector compat).
extra_args=()
[ -n "$extra" ] && extra_args=(--extra-packages "$extra")
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" \
  -A "$ROBO/assets" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  "${extra_args[@]}" \
  -F "$ROBO/resources.ap_"
