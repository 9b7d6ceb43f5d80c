#!/usr/bin/env bash
# The Android build steps that Maven runs here (process-resources): the manifest that Robolectric
# reads, the resource apk that Debian's aapt makes from src/main/res (R.java stays the committed one),
# and the classes of the AARs, which Maven leaves off the class path.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
out=target/android
mkdir -p "$out" target/classes target/test-classes/com/android/tools

# The merged manifest: the app's own with the library entries that stubs/ stands in for, as Android's
# manifest merger adds a library's. Debian's aapt knows API 29, which has no specialUse service type.
sed -e '/<\/application>/e cat stubs/AndroidManifest.xml' -e 's/|specialUse//' \
    src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
aapt package -f -M "$out/AndroidManifest.xml" -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"

# Each AAR's classes.jar: the app's into target/classes, the tests' (Robolectric's) into target/test-classes.
unpack() {
    for aar in "target/aar/$1"/*.aar; do
        [ -e "$aar" ] || continue
        unzip -p "$aar" classes.jar > "$out/classes.jar" || continue
        unzip -qo "$out/classes.jar" -d "$2"
    done
}
unpack main target/classes
unpack test target/test-classes

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/$out/AndroidManifest.xml
android_resource_apk=$top/$out/resources.ap_
android_custom_package=com.dratanix.jodmenupos
PROPS
