#!/usr/bin/env bash
# What the Android build would do before compiling: puts the AARs' classes on the class path,
# makes R for the app, its library packages and the AARs with Debian's aapt, writes BuildConfig
# and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD t=$PWD/target
gen=$t/generated-sources/android
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$gen/de/qualatra/essenundtrinken"

res=(-S src/main/res) packages=(de.peltezo.lib de.zenvotor.mobileSDK)
unpack() { # $1: list of AAR paths, $2: where their classes go
    for aar in $(tr ':' ' ' < "$1"); do
        d=$t/aar/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)
        if [ ! -f "$d/.done" ]; then
            unzip -qo "$aar" -d "$d"
            for jar in "$d"/classes.jar "$d"/libs/*.jar; do
                if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
            done
            touch "$d/.done"
        fi
        [ "$2" = "$t/classes" ] || continue
        if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
        if [ -s "$d/R.txt" ]; then
            packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
        fi
    done
}
unpack "$t/aars-compile.txt" "$t/classes"
unpack "$t/aars-test.txt" "$t/test-classes"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$t/resources.ap_"

cat > "$gen/de/qualatra/essenundtrinken/BuildConfig.java" <<JAVA
package de.qualatra.essenundtrinken;

public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
JAVA

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=de.qualatra.essenundtrinken
PROPS
