#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to TARGET/aars: their classes (classes.jar and
# libs/*.jar) go into TARGET/classes, their resources into TARGET/aar-res/NAME/res for aapt, and each
# AAR's manifest package into TARGET/aar-res/packages.txt. Mends the copies of the resources that
# Debian's aapt v1 can't read (aapt2's <id name=".."/> form and android:lStar).
set -euo pipefail
target=$1
[ -f "$target/aar-res/.done" ] && exit 0
rm -rf "$target/aar-res" "$target/aar-tmp"
mkdir -p "$target/classes" "$target/aar-res" "$target/aar-tmp"
: > "$target/aar-res/packages.txt"
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  tmp="$target/aar-tmp/$name"
  mkdir -p "$tmp"
  unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$target/classes" >/dev/null
  done
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    mkdir -p "$target/aar-res/$name"
    cp -r "$tmp/res" "$target/aar-res/$name/res"
    find "$target/aar-res/$name/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then
    echo "$pkg" >> "$target/aar-res/packages.txt"
    if [ -s "$tmp/R.txt" ]; then mkdir -p "$target/aar-res/R.txt"; cp "$tmp/R.txt" "$target/aar-res/R.txt/$pkg"; fi
  fi
done
rm -rf "$target/aar-tmp"
touch "$target/aar-res/.done"
