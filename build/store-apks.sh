#!/usr/bin/env bash
# process-classes: manifest-only APKs for the store stand-in's catalogue, packaged by aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/store-apks; manifests=target/store-apk-manifests
rm -rf "$manifests"; mkdir -p "$out"
java -cp target/classes com.xiaomi.appuniverse.stubs.server.StoreServer --apk-manifests "$manifests"
for dir in "$manifests"/*/; do
  name=$(basename "$dir")
  aapt package -f -M "$dir/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$out/$name.apk"
done
