#!/bin/bash
# Unpack the AARs that maven-dependency-plugin copied to target/aar-files, put their classes
# into target/classes, generate R.java (app + library packages) and a resources apk with
# Debian's aapt, and write Robolectric's test_config.properties.
# Args: basedir builddir app-package other-packages (colon-separated, R from src/main/res too)
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3; OWN=$4
FW=/usr/share/android-framework-res/framework-res.apk
RES=(-S "$BASE/src/main/res"); PKGS=()
mkdir -p "$OUT/classes" "$OUT/assets" "$OUT/generated-sources/r" "$OUT/test-classes/com/android/tools"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$OUT/assets/"
for f in "$OUT"/aar-files/*.aar; do
  d="$OUT/aars/$(basename "$f" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -qo "$f" -d "$d"
    # aapt 1 (Android 10) fix-ups: <id name=..> shorthand; format= on redeclared android: attrs
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} + 2>/dev/null || true
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$OUT/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
  done
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$OUT/assets/"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -s "$d/R.txt" ] && [ -n "$p" ] && PKGS+=("$p")
done
# aapt 1 fails on @id/x used before its @+id/x: declare every id used as a resource
mkdir -p "$OUT/ids-res/values"
{ echo '<resources>'
  for r in "${RES[@]}"; do [ "$r" = -S ] || grep -rhoE '@\+?id/[A-Za-z0-9_.]+' "$r" || true; done | sed -E 's#@\+?id/##' | sort -u |
    sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$OUT/ids-res/values/ids.xml"
RES+=(-S "$OUT/ids-res")
EXTRA=$( (printf '%s\n' "${PKGS[@]}"; tr : '\n' <<<"$OWN") | sort -u | grep -vx "$PKG" | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES[@]}" -A "$OUT/assets" -I "$FW" \
  -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_" --extra-packages "$EXTRA"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
P
