#!/usr/bin/env bash
# Runs the README's example: serves example/files on port 8000 (the VAST file and the stream), then runs
# example/Example.kt under Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 -m http.server 8000 --bind 127.0.0.1 --directory example/files &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
