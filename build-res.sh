#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) as:
#   bash build-res.sh <project.build.directory> <android-all jar>
# 1) unzips every AAR that maven-dependency-plugin copied to target/aar/{main,all}, and puts its
#    classes.jar (+ libs/*.jar) on the class path by unzipping it into target/classes (compile/runtime
#    AARs) or target/test-classes (test-only AARs);
# 2) builds target/aar/android-stub.apk: the public android:attr ids that API 30+ added (taken from the
#    android-all jar's android.R$attr), which Debian's API-29 framework-res.apk lacks (e.g. lStar);
# 3) runs Debian's aapt (v1) over the app's res + every main AAR's res: R.java for the app and for
#    every library package (same ids), and target/app-resources.ap_ for Robolectric.
set -euo pipefail
T="$1"; AA="$2"; B="$(cd "$(dirname "$0")" && pwd)"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/aapt" "$T/aar/x"

# --- 1. AARs ---------------------------------------------------------------------------------
resdirs=(); pkgs=()
for a in $(ls "$T"/aar/all/*.aar 2>/dev/null | sort); do
  n="$(basename "$a" .aar)"; d="$T/aar/x/$n"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    # aapt2-only syntax that aapt v1 rejects: <id name="x"/>  ->  <item type="id" name="x"/>
    if [ -d "$d/res" ]; then find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +; fi
  fi
  if [ -f "$T/aar/main/$n.aar" ]; then dest="$T/classes"; main=1; else dest="$T/test-classes"; main=0; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
  done
  if [ $main = 1 ]; then
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resdirs+=(-S "$d/res"); fi
    p="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    if [ -n "$p" ]; then pkgs+=("$p"); fi
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
extra="$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)"

# --- 2. stub "android" package with the API 30+ public attrs -------------------------------------
S="$T/aar/android-stub"
if [ ! -f "$S.apk" ]; then
  rm -rf "$S"; mkdir -p "$S/res/values"
  unzip -p "$AA" 'android/R$attr.class' > "$S/R_attr.class"
  javap -constants "$S/R_attr.class" | sed -n 's/.*public static final int \([A-Za-z_0-9]*\) = \([0-9]*\);.*/\1 \2/p' > "$S/new.txt"
  aapt dump resources "$FW" 2>/dev/null | sed -n 's#.*spec resource 0x0101[0-9a-f]* android:attr/\([A-Za-z_0-9]*\):.*#\1#p' | sort -u > "$S/old.txt"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$S/AndroidManifest.xml"
  { echo '<resources>'
    awk 'NR==FNR{o[$1]=1;next} !($1 in o){printf "  <attr name=\"%s\" format=\"reference|string|color|dimension|float|integer|boolean|fraction\"/>\n  <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n",$1,$1,$2}' "$S/old.txt" "$S/new.txt"
    echo '</resources>'; } > "$S/res/values/attrs.xml"
  aapt package -f -x -M "$S/AndroidManifest.xml" -S "$S/res" -F "$S.apk"
fi

# --- 3. aapt ---------------------------------------------------------------------------------
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${resdirs[@]}" \
  -I "$S.apk" -I "$FW" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/aapt" \
  -F "$T/app-resources.ap_" 2>&1 | { grep -v -E 'ResourceType W .*(beyond type entryCount|entry count inconsistent)' || true; }
exit "${PIPESTATUS[0]}"
