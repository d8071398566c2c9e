#!/usr/bin/env bash
# Android resources for the JVM build: unzips each AAR (classes into target/classes, res and
# assets for aapt), runs Debian's aapt to write R.java for the app and every library package and
# the resource apk Robolectric loads, and builds the controljni stand-in with gcc.
# Arguments: <basedir> <build directory> <java home> [framework apk]
set -euo pipefail
shopt -s nullglob
base=$1; target=$2; jhome=$3
framework=${4:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native"

res=(-S "$base/src/main/res" -S "$base/stubs/res")
[ -n "$(ls -A "$base/src/main/assets" 2>/dev/null)" ] && res+=(-A "$base/src/main/assets")
[ -n "$(ls -A "$base/stubs/assets" 2>/dev/null)" ] && res+=(-A "$base/stubs/assets")
pkgs=(io.intercom.android.sdk)
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
  [ -n "$(ls -A "$dir/assets" 2>/dev/null)" ] && res+=(-A "$dir/assets")
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || [ -s "$dir/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v -x -e '' -e 'co.obvolio' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res[@]}" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# the app keeps its own co.obvolio.Manifest (permission names with the lite application id)
rm -f "$target/generated-sources/r/co/obvolio/Manifest.java"

gcc -shared -fPIC -I"$jhome/include" -I"$jhome/include/linux" \
  -o "$target/native/libcontroljni.so" "$base/stubs/native/controljni.c"
