#!/usr/bin/env bash
# Runs at generate-sources (exec-maven-plugin), after maven-dependency-plugin copied the AARs into
# target/aar/{main,test}/<artifactId>.aar. Does what AGP would do for a Robolectric unit test:
#   1. AAR classes.jar (+ libs/*.jar) -> unpacked into target/classes (main) / target/test-classes (test),
#      so they are on kotlinc's, javac's and surefire's class paths.
#   2. aapt (v1, Debian) packages app res + every AAR's res into target/android/resources.ap_ and
#      writes R.java for the app package AND each library package (same ids everywhere).
# Needs: apt-get install -y aapt android-framework-res   (and unzip, or falls back to the JDK's jar)
set -euo pipefail
BASE=$1; T=$2
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null && [ -f "$FW" ] || {
  echo "prepare-android: need aapt and $FW (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
A=$T/aar; OUT=$T/android; GEN=$T/generated-sources/r
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/assets" "$GEN" "$T/classes" "$T/test-classes"

# sources: src/main/java less the files that build/excluded-sources.txt names -> target/main-src
SRC=$T/main-src; rm -rf "$SRC"; cp -r "$BASE/src/main/java" "$SRC"
grep -v '^#' "$BASE/build/excluded-sources.txt" | while read -r f; do [ -n "$f" ] && rm -f "$SRC/$f"; done

# unzip FILE DIR [ENTRY...] ; falls back to the JDK's jar tool
unz() { local f; f=$(realpath "$1"); local d=$2; shift 2; mkdir -p "$d"
        if command -v unzip >/dev/null; then unzip -qo "$f" "$@" -d "$d" 2>/dev/null || [ $? -eq 11 ]
        else (cd "$d" && jar xf "$f"); fi; }   # jar: extracts everything, harmless

# 0. explode each AAR: target/aar/<scope>/<name>/{classes.jar,libs/,res/,assets/,AndroidManifest.xml}
for aar in "$A"/main/*.aar "$A"/test/*.aar; do
  [ -f "$aar" ] || continue
  d=${aar%.aar}; rm -rf "$d"
  unz "$aar" "$d" classes.jar 'libs/*' 'res/*' 'assets/*' AndroidManifest.xml
done

# 1. library classes
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for j in "$A/$scope"/*/classes.jar "$A/$scope"/*/libs/*.jar; do
    [ -f "$j" ] && unz "$j" "$dest" -x 'META-INF/MANIFEST.MF'
  done
done

# AAR res is written for aapt2; rewrite the few constructs aapt v1 (+ API-29 framework-res) rejects:
#  - android:lStar (API 31 attr; androidx.core >= 1.7 declares it in styleable ColorStateListItem and
#    ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar): declare a local
#    placeholder attr "android_lStar" instead, so that R field still exists (it is simply never set);
#    drop android:lStar="…" attributes from XML (none in the AARs used here).
#  - <id name="x"/> (aapt2 shorthand, activity/lifecycle/savedstate): -> <item type="id" name="x"/>
aapt1_compat() {
  { grep -rlE 'android:lStar|<id name=' "$1" || true; } | xargs -r sed -i -E \
    -e 's#<attr name="android:lStar"[^>]*/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#[[:space:]]android:lStar="[^"]*"##g' \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
}

# 2. resources: app res first (wins), then every AAR that has a non-empty res/
res_args=(); pkgs=(); with_res=()
for d in "$A"/main/*/ "$A"/test/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ "$pkg" = androidx.fragment ] && pkg=   # its R.java is checked in under src/main/java
  aapt1_compat "$d/res"
  res_args+=(-S "$d/res"); [ -n "$pkg" ] && pkgs+=("$pkg"); with_res+=("$(basename "$d")")
done
echo "prepare-android: merging res of ${#with_res[@]} AARs: ${with_res[*]}"
cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets") && cp -r "$BASE/src/main/assets/." "$OUT/assets/"
"$AAPT" package -f --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" -I "$FW" \
  -S "$BASE/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -m -J "$GEN" -F "$OUT/resources.ap_"
echo "prepare-android: $(find "$GEN" -name R.java | wc -l) R.java files, $(du -k "$OUT/resources.ap_" | cut -f1) KiB resources.ap_"
