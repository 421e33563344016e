#!/bin/sh
# Starts the app under Robolectric from SplashActivity, against the server stand-in (stubs/server),
# prints the texts on screen and saves target/screenshots/start.png where native graphics can draw.
cd "$(dirname "$0")/../.." || exit 1
MODE=LEGACY
[ "$(uname -m)" = x86_64 ] && MODE=NATIVE   # the pinned native graphics library is x86_64 only
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dgraphics.mode=$MODE "$@" 2>&1 |
  sed -n '/^On screen:/,/^\(Screenshot\|No screenshot\)/p'
