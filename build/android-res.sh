#!/usr/bin/env bash
# Generates R.java (app package + every library package that has an R.txt) and one binary
# resource APK (app res + all AAR res) with Debian's aapt, and writes Robolectric's
# build-system properties file (com/android/tools/test_config.properties on the test class path).
# Called by exec-maven-plugin in generate-sources, after the AARs were copied to
# $BUILD/aar/{main,test}/<artifact>-<version>-aar/ (maven-dependency-plugin) and unzipped there (antrun).
# usage: android-res.sh <basedir> <build dir> <app package>
# env:   ANDROID_FRAMEWORK_RES  framework resources to link against
#        (default: Debian's /usr/share/android-framework-res/framework-res.apk, API 29)
set -euo pipefail
BASE=$1 BUILD=$2 PKG=$3
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: run setup.sh (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: run setup.sh" >&2; exit 1; }

GEN=$BUILD/generated-sources/aapt
rm -rf "$GEN"; mkdir -p "$GEN"
res_args=(-S "$BASE/src/main/res")
# android: attrs the framework we link against knows (Debian's framework-res is API 29)
known=$BUILD/aapt-known-attrs-$(basename "$FRAMEWORK").txt
[ -s "$known" ] || aapt dump resources "$FRAMEWORK" | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's#android:attr/##' | sort -u > "$known"
pkgs=()
for d in $(ls -d "$BUILD"/aar/main/*/ "$BUILD"/aar/test/*/ 2>/dev/null | sort); do
  d=${d%/}
  # every library's resources go into the one APK (test-scope ones too, e.g. androidx.test:core's styles)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt (v1) rejects aapt2-only syntax found in AARs: rewrite <id name="x"/> to <item type="id" .../>
    staged=$BUILD/aar-res/$(basename "$d")
    rm -rf "$staged"; mkdir -p "$staged"; cp -r "$d/res/." "$staged/"
    find "$staged" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # ... and the folders for APIs newer than the framework (API 29): they name framework resources it lacks
    find "$staged" -maxdepth 1 -type d -regex '.*-v[3-9][0-9]' -exec rm -rf {} +
    # ... and ids that a layout names before the layout that defines them (aapt v1 needs @+id there)
    find "$staged" -path '*/layout*/*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    # ... and percentages in <dimen> (aapt v1 takes them only as an item with format="fraction")
    find "$staged" -path '*/values*/*.xml' -exec sed -i -E 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    # ... and aapt2's <macro>s: put each macro's value where @macro/name stands, and drop the definitions
    if grep -rqs '<macro ' "$staged"; then
      python3 - "$staged" <<'PY'
import os, re, sys
files = [os.path.join(r, n) for r, _, ns in os.walk(sys.argv[1]) for n in ns if n.endswith('.xml')]
macro = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>')
values = {m.group(1): m.group(2) for f in files for m in macro.finditer(open(f).read())}
for f in files:
    text = macro.sub('', open(f).read())
    text = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: values[m.group(1)], text)
    open(f, 'w').write(text)
PY
    fi
    # ... and a styleable's reference to a framework attr that restates its format (aapt v1: "already been defined")
    find "$staged" -path '*/values*/*.xml' -exec sed -i -E 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    # ... and drop references to android: attrs that framework lacks (API 29: e.g. android:lStar, API 31)
    for a in $(grep -rhoE '(<attr|<item) name="android:[A-Za-z0-9_]+"' "$staged" | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' | sort -u | comm -23 - "$known"); do
      echo "aapt: dropping android:$a (unknown to $(basename "$FRAMEWORK")) from $(basename "$d")"
      find "$staged" -name '*.xml' -exec sed -i -E "s#<attr name=\"android:$a\"[^>]*/>##g; s#<item name=\"android:$a\">[^<]*</item>##g" {} +
    done
    res_args+=(-S "$staged")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
# aapt gets a copy of the manifest without the flag values that API 29 lacks (specialUse, API 34);
# Robolectric reads the manifest itself (test_config.properties below)
manifest=$BUILD/aapt-manifest/AndroidManifest.xml
mkdir -p "$(dirname "$manifest")"
sed -E 's#android:foregroundServiceType="specialUse"##' "$BASE/src/main/AndroidManifest.xml" > "$manifest"
aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$GEN" ${extra:+--extra-packages "$extra"} \
  -F "$BUILD/resources.ap_"

props=$BUILD/test-classes/com/android/tools
mkdir -p "$props"
cat > "$props/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$BUILD/resources.ap_
android_custom_package=$PKG
PROPS
echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs, R for $PKG + ${#pkgs[@]} library packages"
