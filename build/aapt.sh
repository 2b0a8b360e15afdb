#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt (v1) against the framework's resources, together
# with the resources of every AAR the helper modules unpacked: writes TARGET/resources.ap_ (the
# resource table Robolectric loads) and one R class a library package into TARGET/generated-sources/r,
# all with one set of ids. The app's own R is the hand-written src/main/java/.../R.java, whose ids
# res/values/public.xml pins, so the R that aapt writes for the app is dropped.
# Usage: aapt.sh PROJECT_DIR TARGET DEPS_TARGET...
set -euo pipefail
project=$1; target=$2; shift 2
gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
res_args=(-S "$project/src/main/res"); packages=()
for deps in "$@"; do
  for dir in "$deps"/aar-res/*/res; do [ -d "$dir" ] && res_args+=(-S "$dir"); done
  while read -r pkg; do packages+=("$pkg"); done < "$deps/aar-res/packages.txt"
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'in.ralrovex.member' | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$project/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$extra" --output-text-symbols "$target" \
  -F "$target/resources.ap_"
rm -f "$gen/in/ralrovex/member/R.java"
# Fields that a library's R.txt names but aapt v1 did not make (e.g. android:lStar, unknown to this
# framework) are added with their R.txt value, so the library classes that name them still link.
for deps in "$@"; do
  for rtxt in "$deps"/aar-res/R.txt/*; do
    [ -f "$rtxt" ] || continue
    rjava="$gen/$(basename "$rtxt" | tr . /)/R.java"
    [ -f "$rjava" ] || continue
    awk -v out="$rjava.new" '
      FNR == NR { lines[FNR] = $0; n = FNR
                  if (match($0, /class [a-z_]+ /)) { cls = substr($0, RSTART + 6, RLENGTH - 7) }
                  if (match($0, /int(\[\])? [A-Za-z0-9_]+ *=/)) { f = substr($0, RSTART, RLENGTH); sub(/ *=$/, "", f); sub(/^int(\[\])? /, "", f); have[cls ":" f] = 1 }
                  next }
      $1 == "int" && !((($2) ":" $3) in have) { add[$2] = add[$2] "        public static int " $3 " = " $4 ";\n"; have[$2 ":" $3] = 1 }
      END { for (i = 1; i <= n; i++) { print lines[i] > out
              if (match(lines[i], /public static final class [a-z_]+ \{/)) { c = lines[i]; sub(/.*class /, "", c); sub(/ \{.*/, "", c); if (c in add) printf "%s", add[c] > out } } }
    ' "$rjava" "$rtxt"
    mv "$rjava.new" "$rjava"
  done
done
