#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aars on the class path (their classes unpacked into
# target/classes), links their resources and the app's with aapt2 into target/resources.ap_ and
# R.java, and tells Robolectric where the manifest and resources are.
set -euo pipefail
out=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/compiled"
mkdir -p "$out/aar" "$out/compiled" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
libraries=()
packages=()
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$out/compiled/$name.zip"
        libraries+=(-R "$out/compiled/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt2 compile --dir src/main/res -o "$out/compiled/app.zip"
aapt2 link -I "$framework" --auto-add-overlay -0 wav \
    --manifest src/main/AndroidManifest.xml --java "$out/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    "${libraries[@]}" -R "$out/compiled/app.zip" -o "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.zaltatra.mishomote
PROPERTIES
