#!/usr/bin/env bash
# Starts the app in Robolectric (see AppStart): build/start.sh [deep link URI]
set -euo pipefail
cd "$(dirname "$0")/.."
graphics=()
# Robolectric's native graphics libraries exist for x86_64 here; elsewhere the start prints views only.
[ "$(uname -m)" = x86_64 ] && graphics=(-Drobolectric.graphicsMode=NATIVE)
mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.uri="${1:-}" "${graphics[@]}"
