#!/bin/bash
# Build step run by Maven (maven-antrun-plugin, generate-sources) from the project folder:
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class path (androidx.test ones, which Robolectric brings, on the test class path), and runs aapt
# for R and the resources apk that Robolectric loads.
set -e
T=target
rm -rf $T/aar
res=""
pkgs=""
for a in $(find $T/aars -name '*.aar' | sort); do
    d=$T/aar/$(dirname "${a#$T/aars/}")
    mkdir -p "$d"
    (cd "$d" && jar xf "$OLDPWD/$a")
    dest=$T/classes
    case "$a" in */androidx/*) dest=$T/test-classes ;; esac
    mkdir -p $dest
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then (cd $dest && jar xf "$OLDPWD/$j"); fi
    done
    rm -rf $dest/META-INF
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
    if [ -s "$d/R.txt" ]; then
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "${pkgs#:}"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.bravedor.fileencrypter
PROPS
