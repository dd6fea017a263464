#!/bin/sh
# Run by Maven in generate-sources: unzips the AndroidX/Material aars that maven-dependency-plugin
# copied under target/, puts their classes on the class path, and makes R and target/resources.ap_
# with Debian's aapt from the app's res and every aar's res.
set -e
T="${1:-target}"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
RES=""
PKGS=""
for aar in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    [ -d "$d" ] || unzip -qo "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$T/classes"
    [ ! -d "$d/res" ] || RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
for aar in "$T"/test-aars/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    [ -d "$d" ] || unzip -qo "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$T/test-classes"
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "${PKGS#:}"
