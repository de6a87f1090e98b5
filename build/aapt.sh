#!/usr/bin/env bash
# Unpacks every .aar that Maven copied to target/aar-files into target/aar/{main,test}/<artifactId>/
# (by the Maven scope written in target/aar-order.txt), then runs Debian's aapt (v1) over the
# app's res/ plus the res/ of every main-scope aar.
# Writes R.java (for the app package and every library package) into target/generated-sources/r
# and the binary resource package that Robolectric loads (android_resource_apk).
# Usage: aapt.sh BASEDIR BUILD_DIR FRAMEWORK_RES_APK
set -euo pipefail
basedir=$1 builddir=$2 framework=$3
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "aapt.sh: needs Debian's aapt and $framework: apt-get install -y aapt android-framework-res" >&2; exit 1; }
aarfiles=$builddir/aar-files
aardir=$builddir/aar
gen=$builddir/generated-sources/r
apk=$builddir/robolectric/resources.ap_
rm -rf "$gen" "$aardir"; mkdir -p "$gen" "$aardir/main" "$aardir/test" "$(dirname "$apk")"

# Library order = the order Maven resolved them in (dependents before their dependencies),
# as written by dependency:list ("group:artifact:aar:version:scope").
resargs=(-S "$basedir/src/main/res")
pkgs=()
while IFS=: read -r group artifact type version scope; do
  group=${group// /}; scope=${scope%% *}
  [ "$type" = aar ] || continue
  case $scope in test) kind=test ;; *) kind=main ;; esac
  lib=$aardir/$kind/$artifact
  mkdir -p "$lib"
  if command -v unzip >/dev/null; then unzip -qo "$aarfiles/$artifact.aar" -d "$lib"
  else (cd "$lib" && jar xf "$aarfiles/$artifact.aar"); fi
  [ "$kind" = main ] || continue
  # aapt2-only shorthand that aapt v1 rejects: <id name="x"/>  ->  <item type="id" name="x"/>
  if [ -d "$lib/res" ]; then
    { grep -rl --include='*.xml' '<id name=' "$lib/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g'
  fi
  [ -f "$lib/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n1)
  if [ -n "$pkg" ] && [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then
    resargs+=(-S "$lib/res")
    pkgs+=("$pkg")
  fi
done < <(grep ':aar:' "$builddir/aar-order.txt")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" \
  "${resargs[@]}" \
  -A "$basedir/src/main/assets" \
  -I "$framework" \
  -J "$gen" \
  -F "$apk" \
  --extra-packages "$extra"
