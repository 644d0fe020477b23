#!/usr/bin/env bash
# Starts the program under Robolectric with the store stand-in server, the way the home screen does;
# with a link (e.g. "market://details?id=org.sample.filecourier") it goes to JoinActivity instead;
# a second argument "agree" taps "Agree" on the consent dialog, as the user does.
# Prints the texts on screen and writes target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/aar-classes.jar ] || bash build/test.sh -q -DskipTests
mvn -B -q test -Dtest=ProgramLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dstart.uri="${1:-}" \
    -Dstart.agree="$([ "${2:-}" = agree ] && echo true || echo false)"
