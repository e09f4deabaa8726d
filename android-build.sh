#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class paths, packages the
# resources with Debian's aapt for Robolectric, and makes the stand-in server's key store.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/assets

RES_ARGS=()
PACKAGES=()
for aar in $T/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    if [ -e "$T/aars/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ "$out" = $T/classes ] && [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
        RES_ARGS+=(-S "$dir/res")
        PACKAGES+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" --auto-add-overlay \
    -I $FRAMEWORK -m -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
    -F $T/resources.ap_
# The app's own R.java, with its numeric ids, is checked in.
rm $T/generated-sources/r/niki/maps/tamperebusradar/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
EOF

if [ ! -e $T/stub-server.p12 ]; then
    keytool -genkeypair -keystore $T/stub-server.p12 -storetype PKCS12 -storepass changeit \
        -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=lines.example \
        -ext SAN=dns:bus-locations.example,dns:lines.example,dns:localhost
fi
