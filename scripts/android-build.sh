#!/bin/bash
# The Android build steps Maven has no plugin for: unpacks the library AARs onto the class paths,
# links the resources with Debian's aapt (R.java for the app and every library, and target/app.ap_),
# writes Robolectric's test_config.properties and builds the engine stand-in (stubs/native) with gcc.
# Called by Maven in generate-sources: scripts/android-build.sh <java.home>
set -euo pipefail
java_home=$1
base=$(pwd)
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/native"
rm -rf "$t/aar"
res_dirs=()
packages=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    case $name in
        androidx.test.*) out=$t/test-classes ;;
        *) out=$t/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither aapt2's <id name="x"/> shorthand nor API 31's android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
rm -f "$t"/{classes,test-classes}/{module-info.class,META-INF/MANIFEST.MF}

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -A src/main/assets -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/app.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_merged_assets=$base/src/main/assets
EOF

if [ -f stubs/native/speedifysdk.c ]; then
    gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$t/native/libspeedifysdk.so" stubs/native/speedifysdk.c
fi
