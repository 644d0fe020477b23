#!/usr/bin/env bash
# Installs what the Android resource step needs when it is missing, then builds and runs the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -qq
  $SUDO apt-get install -y --no-install-recommends aapt android-framework-res
fi
# The first run unpacks the AARs, so that the aar-classes profile is active for the build.
[ -f target/aar-classes.jar ] || mvn -B -q initialize "$@"
mvn -B test "$@"
