#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support AARs that Maven copied to
# target/aars, generates the AIDL interfaces with Debian's aidl and R with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/generated-sources/aidl"

# Each AAR into its own folder; its classes.jar into the classes folder of its scope.
unpack() { # $1: folder of .aar files, $2: classes folder, $3: where to unpack
  local aar dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$3/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$dir/classes.jar" && rm -rf META-INF); fi
  done
}
rm -rf "$target/aar" "$target/aar-test"
unpack "$target/aars/main" "$target/classes" "$target/aar"
unpack "$target/aars/test" "$target/test-classes" "$target/aar-test"

find src/main/aidl -name '*.aidl' -print0 | xargs -0 -r aidl --lang=java -Isrc/main/aidl -o "$target/generated-sources/aidl"

res_args=() packages=com.jalmezo.viewsdk
for dir in "$target"/aar/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
