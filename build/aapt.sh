#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): usage aapt.sh <basedir> <build-dir> <app-package>
#  - unpacks every AAR that maven-dependency-plugin copied into <build-dir>/aars/{main,all}
#  - AAR classes.jar (+ libs/*.jar): main-scope ones into target/classes, test-only ones into target/test-classes
#  - rewrites AAPT2-era AAR resources for aapt v1, then runs aapt: R.java for the app and every AAR package,
#    and the resource apk that Robolectric loads
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3
FW=/usr/share/android-framework-res/framework-res.apk
X=$OUT/aar-unpacked; GEN=$OUT/generated-sources/aapt; APK=$OUT/aapt/resources.ap_
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$(dirname "$APK")" "$OUT/classes" "$OUT/test-classes"
resargs=(); pkgs=()
shopt -s nullglob
for aar in "$OUT"/aars/all/*.aar; do
  n=$(basename "$aar" .aar); d=$X/$n; mkdir -p "$d"
  (cd "$d" && jar xf "$aar")
  if [ -f "$OUT/aars/main/$n.aar" ]; then dest=$OUT/classes; else dest=$OUT/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do (cd "$dest" && jar xf "$j"); done
  rm -rf "$dest/META-INF/MANIFEST.MF"
  if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
    #  <id name="x"/> -> <item type="id" name="x"/>;  <attr format=".." name="android:y"/> -> <attr name="android:y"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    #  resources for API levels above framework-res (29) cannot be compiled
    for q in "$d"/res/*-v[0-9]*; do
      v=${q##*-v}; if [[ "$v" =~ ^[0-9]+$ ]] && [ "$v" -gt 29 ]; then rm -rf "$q"; fi
    done
    #  forward references ="@id/x" (aapt v1 needs the id declared first) -> ="@+id/x"
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
    resargs+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$PKG" | paste -sd: -)
#  packed assets: src/main/assets plus the alphaTab and jQuery files that the sheet-music page loads (npm)
rm -rf "$OUT/assets"; cp -r "$BASE/src/main/assets" "$OUT/assets"
bash "$BASE/build/alphatab.sh" "$OUT/assets/alphatab" "$OUT/npm"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${resargs[@]}" -A "$OUT/assets" \
  -I "$FW" -J "$GEN" --extra-packages "$extra" -F "$APK"
