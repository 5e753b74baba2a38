#!/usr/bin/env bash
# Called by pom.xml before compiling: puts the AARs' classes on the class path and links the
# Android resources with Debian's aapt2 into target/resources.apk, with the R classes they need.
# $1: Capacitor's src/main, from pom.xml.
set -euo pipefail
T=target
CAP=$1
rm -rf $T/aar $T/flat $T/assets $T/generated-sources/r
mkdir -p $T/aar $T/flat $T/assets $T/generated-sources/r $T/classes $T/test-classes
packages=com.getcapacitor.android
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    # Robolectric's own AARs are for the tests alone.
    case $name in monitor-*|espresso-idling-resource-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $out -x 'META-INF/*'; fi
    done
    if [ $out = $T/classes ] && [ -d "$dir/res" ]; then aapt2 compile --dir "$dir/res" -o $T/flat/$name.zip; fi
    if [ -s "$dir/R.txt" ]; then
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
aapt2 compile --dir $CAP/res -o $T/flat/capacitor.zip
aapt2 compile --dir src/main/res -o $T/app.zip
cp $CAP/assets/native-bridge.js src/main/assets/* $T/assets/
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay $T/flat/*.zip -R $T/app.zip \
    -A $T/assets --java $T/generated-sources/r --extra-packages $packages \
    --stable-ids src/main/stable-ids.txt -o $T/resources.apk
# The app's own R is src/main/java/com/sellevex/saas/boss/R.java.
rm $T/generated-sources/r/com/sellevex/saas/boss/R.java
