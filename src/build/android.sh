#!/bin/bash
# Android build steps Maven has no plugin for (called by maven-antrun-plugin in generate-sources):
# unpack the AARs onto the class path, make R and the resource table with aapt, build libblfhelper.
# Arguments: compile-scope AARs, test-scope AARs (both ':'-joined), framework-res.apk, java.home.
set -e
T=target
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/native
unpack() { # aar, folder its jars go to
    local group=$(basename "$(dirname "$(dirname "$(dirname "$1")")")")
    local dir=$T/aar/$group-$(basename "$1" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$1" -d "$dir"; mkdir -p "$dir/res"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    echo "$dir"
}
RES="-S src/main/res"
PACKAGES=com.cylalor.permissionguide:com.elrobex.nightmode.bluelightfilterpro
IFS=: read -ra MAIN <<< "$1"
for aar in "${MAIN[@]}"; do
    dir=$(unpack "$aar" $T/classes)
    RES="$RES -S $dir/res"
    PACKAGES=$PACKAGES:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
done
IFS=: read -ra TEST <<< "$2"
for aar in "${TEST[@]}"; do # the test scope lists the compile scope's AARs too
    [[ ":$1:" == *":$aar:"* ]] || unpack "$aar" $T/test-classes > /dev/null
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$3" $RES \
    --extra-packages $PACKAGES -J $T/generated-sources/r -F $T/resources.ap_
gcc -shared -fPIC -O2 -I"$4/include" -I"$4/include/linux" src/main/jni/blfhelper.c -o $T/native/libblfhelper.so -lm
# Robolectric finds the app's manifest and resources through this file.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.elrobex.nightmode.bluelightfilter
PROPS
