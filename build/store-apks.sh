#!/usr/bin/env bash
# process-classes: manifest-only APKs for the store stand-in's catalogue, packaged by aapt and signed
# (JAR signature) with the stand-in's own key, made here once in target/store-apks.p12.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/store-apks; manifests=target/store-apk-manifests; key=target/store-apks.p12
rm -rf "$manifests"; mkdir -p "$out"
[ -f "$key" ] || keytool -genkeypair -keystore "$key" -storetype PKCS12 -storepass store-apks -alias store \
    -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=Store stand-in" 2>/dev/null
java -cp target/classes com.xiaomi.appuniverse.stubs.server.StoreServer --apk-manifests "$manifests"
for dir in "$manifests"/*/; do
  name=$(basename "$dir")
  aapt package -f -M "$dir/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$out/$name.apk"
  jarsigner -keystore "$key" -storepass store-apks "$out/$name.apk" store >/dev/null
done
