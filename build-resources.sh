#!/usr/bin/env bash
# Unpacks the support AARs onto the class path and links the app's resources with Debian's aapt,
# so that R and the resource package exist for the compiler and for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
top=$(pwd)
mkdir -p target/classes target/test-classes/com/android/tools target/generated-sources/r
res_args=()
packages=()
for aar in target/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        case "$(basename "$dir")" in
            androidx.test*) unzip -q -o "$dir/classes.jar" -d target/test-classes ;;
            *) unzip -q -o "$dir/classes.jar" -d target/classes ;;
        esac
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F target/app.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$top/target/app.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers
PROPS
