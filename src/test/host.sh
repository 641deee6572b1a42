#!/bin/sh
# Makes the host's build-time data in target/host (no key or APK is committed): the release
# stand-in's TLS key, a trust store and a hosts file for updates.example, the app's signing key,
# an update APK of this app signed with it (served from www/ with its metadata), the same APK
# unsigned and signed by another key; and unpacks the classes of the AARs that Robolectric needs.
set -e
cd "$(dirname "$0")/../../target"
mkdir -p test-classes
for aar in aar/*.aar; do unzip -p "$aar" classes.jar > classes.jar && unzip -qo classes.jar -d test-classes; done
rm -rf host classes.jar && mkdir -p host/www && cd host
key() { keytool -genkeypair -keystore "$1.p12" -storepass secret -alias key -keyalg RSA -dname "CN=$2" $3; }
key tls updates.example "-ext SAN=dns:updates.example"
keytool -exportcert -keystore tls.p12 -storepass secret -alias key -file tls.cer
keytool -importcert -noprompt -keystore trust.p12 -storepass secret -file tls.cer
echo "127.0.0.1 localhost updates.example" > hosts
code=$(($(sed -n 's/.*android:versionCode="\([0-9]*\)".*/\1/p' ../../src/main/AndroidManifest.xml) + 1))
aapt package -f -M ../../src/main/AndroidManifest.xml -S ../../src/main/res -A ../../src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F unsigned.apk \
    --replace-version --version-code $code --version-name $code.0
for signer in app other; do
    key $signer $signer
    apksigner sign --ks $signer.p12 --ks-pass pass:secret --v4-signing-enabled false --out $signer.apk unsigned.apk
done
keytool -exportcert -keystore app.p12 -storepass secret -alias key -file app.cer
cp app.apk www/audience.apk
echo "{\"versionCode\": $code, \"versionName\": \"$code.0\", \"sha256\": \"$(sha256sum app.apk | cut -c1-64)\"}" \
    > www/audience-release.json
