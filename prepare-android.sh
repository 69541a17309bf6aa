#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied into
# target/aars (their classes into target/classes, test-scope ones into target/test-classes),
# links the app's and the AARs' resources with Debian's aapt into target/resources.ap_ with the R
# classes in target/generated-sources/r, and writes the test config Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD
out=target
res_args=()
packages=()

unpack() { # $1: folder of AARs, $2: where their classes go
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [[ -e $aar ]] || continue
        dir=$out/aar/$(basename "$aar" .aar)
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$2"
        if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}

unpack "$out/aars/main" "$out/classes"
unpack "$out/aars/test" "$out/test-classes"

mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"

config=$out/test-classes/com/android/tools
mkdir -p "$config"
cat >"$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$out/resources.ap_
android_custom_package=com.dalsanex.android
EOF
