#!/usr/bin/env bash
# Called by the pom at generate-sources: puts the Android libraries' (AARs') classes on Maven's class
# paths and links the app's resources with Debian's aapt (R classes and target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar" "$T/generated-sources/r"
res=()
pkgs=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  # Test-only libraries (absent from the main set) go to the test classes.
  out="$T/test-classes"
  [ -e "$T/aars/main/$name.aar" ] && out="$T/classes"
  d="$T/aar/$name"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  [ -f "$d/libs/repackaged.jar" ] && unzip -qo "$d/libs/repackaged.jar" -d "$out"
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor the level-31 attribute android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java stands in src/main/java with its pinned ids.
rm "$T/generated-sources/r/stream/truthpower/noddedon/R.java"
