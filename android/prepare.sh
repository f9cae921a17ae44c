#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support AARs that Maven cannot put on a
# class path, merges their resources with the app's through Debian's aapt (which writes R for the
# app and for each library package) and tells Robolectric where the packaged resources are.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target="$root/target"
main="$root/src/main"
unpacked="$target/aar-unpacked"
gen="$target/generated-sources/r"
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$unpacked/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # androidx.test comes with Robolectric and belongs on the test class path only
    case "$name" in
        androidx.test*) out="$target/test-classes" ;;
        *) out="$target/classes" ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    [ "$out" = "$target/classes" ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$main/AndroidManifest.xml" -S "$main/res" "${res_args[@]}" -A "$main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_custom_package=com.evririo.nl.mobile.bamintict
PROPS
