#!/bin/bash
# Build step run by Maven (generate-sources): puts the unpacked AAR libraries' classes on the
# class path, then runs Debian's aapt over the app's and the libraries' resources to make R for
# the app and for each library package, and the resource package Robolectric reads.
# Usage: android-resources.sh <target dir> [R output dir] [resource package]
set -e
T=${1:-target}
GEN=${2:-$T/generated-sources/r}
APK=${3:-$T/resources.ap_}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack_classes() {
    for d in "$1"/*/; do
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    done
    return 0
}
unpack_aars() {
    for a in "$1"/*.aar; do
        d="$2/$(basename "$a" .aar)"
        [ -d "$d" ] && [ "$d" -nt "$a" ] || { rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"; }
    done
}
if [ -z "$2" ]; then
    unpack_aars "$T/aar-files" "$T/aar"
    unpack_aars "$T/aar-files/test" "$T/aar-test"
    mkdir -p "$T/classes" "$T/test-classes"
    unpack_classes "$T/aar" "$T/classes"
    unpack_classes "$T/aar-test" "$T/test-classes"
fi

RES=(-S src/main/res)
PACKAGES=()
for d in "$T"/aar/*/; do
    if [ -d "$d/res" ]; then
        # aapt 10 rejects the <id name="x"/> tag some AARs carry.
        [ -f "$d/res/values/values.xml" ] && sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$d/res/values/values.xml"
        RES+=(-S "$d/res")
    fi
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p "$GEN"
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -J "$GEN" -F "$APK" --extra-packages "$EXTRA"
