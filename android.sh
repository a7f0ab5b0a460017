#!/usr/bin/env bash
# The Android part of the Maven build, run at generate-sources with the target folder: unpacks the
# AARs that copy-dependencies left in target/aars and target/test-aars onto the class paths, links
# the app's resources with theirs through Debian's aapt (R classes and resources.ap_), and tells
# Robolectric where the linked resources and the manifest are.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
aapt_out=$target/generated-sources/aapt
rm -rf "$target/aar" "$aapt_out"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$aapt_out"

res=() packages=()
for scope in aars test-aars; do
    classes=$target/classes
    [ "$scope" = test-aars ] && classes=$target/test-classes
    for aar in "$target/$scope"/*.aar; do
        dir=$target/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        [ "$scope" = aars ] || continue
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        if [ -d "$dir/res" ]; then
            # aapt 10 knows neither <id name=".."/> nor the attribute android:lStar.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"/d' {} +
            res+=(-S "$dir/res")
        fi
    done
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$aapt_out" -F "$target/resources.ap_"

# The R classes that src/main/java commits are compiled as they are.
(cd "$base/src/main/java" && find . -name R.java) | (cd "$aapt_out" && xargs rm -f)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.nortedor.dm
EOF
