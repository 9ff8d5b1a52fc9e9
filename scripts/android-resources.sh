#!/usr/bin/env bash
# Lays the app's Android resources for the Maven build, as the Android Gradle plugin would:
# unpacks each AAR that copy-dependencies put in target/aar into its own folder, makes R and the
# resource table with Debian's aapt over the app's, Capacitor's and the AARs' res, merges the
# assets and writes the test_config.properties by which Robolectric finds them.
# Usage: android-resources.sh PROJECT_DIR TARGET_DIR CAPACITOR_MAIN_DIR
set -euo pipefail
base=$1
target=$2
capacitor=$3

res=(-S "$base/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
        # Debian's framework is API 29: it knows neither <id name> nor android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar" *\/>/d' {} +
        res+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$package" ]; then packages+=":$package"; fi
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"

rm -rf "$target/assets"
mkdir -p "$target/assets"
cp -r "$capacitor/assets/." "$target/assets/"
if [ -d "$base/src/main/assets" ]; then cp -r "$base/src/main/assets/." "$target/assets/"; fi

mkdir -p "$target/robolectric/com/android/tools"
cat > "$target/robolectric/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.apk
android_custom_package=com.milatix.app
PROPERTIES
