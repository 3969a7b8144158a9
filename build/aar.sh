#!/bin/bash
# Unpacks the support-library and analytics AARs (Maven puts none on a class path) and runs aapt: R for the app
# and for each AAR's package, and the resource APK that Robolectric reads.
set -euo pipefail
target="$1"; framework="$2"
cd "$(dirname "$0")/.."
res_args=(); packages=()
unpack() {  # $1 AAR folder, $2 class output folder
    for aar in "$target/aar/$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/unpacked/$(basename "$aar" .aar)"
        mkdir -p "$dir" "$2"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$2"
        if [ "$1" = main ] && [ -d "$dir/res" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/app.ap_" -S src/main/res "${res_args[@]}" \
    $( [ -d src/main/assets ] && echo -A src/main/assets) ${extra:+--extra-packages "$extra"}
