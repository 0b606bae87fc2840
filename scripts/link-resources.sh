#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar-files, puts their classes into target/classes, links their res/ with the app's own by
# Debian's aapt into target/resources.ap_ and writes R into target/generated-sources/r. It also tells
# Robolectric where the linked resources and the manifest are, and makes the backend replacement's
# self-signed certificate (target/backend.jks), which the test JVM trusts.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
# OUT: where R, the linked resources and the test configuration go (another folder for a trial link)
OUT=${OUT:-$T}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aars $T/classes $OUT/generated-sources/r $OUT/test-classes/com/android/tools

packages=()
res_dirs=()
for aar in $T/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aars/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # unzip exits 11 when a jar has no META-INF to leave out
            [ -f "$jar" ] && { unzip -qq -o "$jar" -x 'META-INF/*' -d $T/classes 2>/dev/null || [ $? -eq 11 ]; }
        done
        if [ -d "$dir/res" ]; then
            # Make the AAR's resources readable by this aapt (framework API 29): drop the folders for
            # later APIs and write the newer forms in the older ones.
            find "$dir/res" -maxdepth 1 -type d -regextype posix-extended \
                -regex '.*-v(3[1-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
            find "$dir/res" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
                s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
                s/<id name="([^"]+)"\s*>\s*<\/id>/<item type="id" name="$1"\/>/g;
                s/(<attr)\s+format="[^"]*"(\s+name="android:[^"]*")/$1$2/g;
                s/(<attr\s+name="android:[^"]*")\s+format="[^"]*"/$1/g;
                s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
            '
            find "$dir/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's/"\@id\//"\@+id\//g'
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
    fi
    pkg=$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")
    [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(printf '%s\n' "${packages[@]}" net.lanmenex.common | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_dirs[@]}" \
    -I "$FRAMEWORK" \
    --extra-packages "$extra" \
    -J $OUT/generated-sources/r \
    -F $OUT/resources.ap_

cat > $OUT/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$(cd $OUT && pwd)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=net.lanmenex
EOF

if [ ! -f $T/backend.jks ]; then
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
        -keystore $T/backend.jks -storepass changeit -keypass changeit -storetype PKCS12 >/dev/null 2>&1
fi
