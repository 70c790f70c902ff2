#!/usr/bin/env bash
# The start command: builds the app, starts the stand-in speed test server on 127.0.0.1 and
# launches the app under Robolectric (README, "Start"). Arguments name views to click in turn,
# e.g. bash run.sh btLetsGo btStartTest
set -e
cd "$(dirname "$0")"
mkdir -p target
java stubs/server/speedtest/SpeedTestServer.java > target/speedtest-server.log &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do
    url=$(head -n 1 target/speedtest-server.log)
    [ -n "$url" ] && break
    sleep 0.2
done
echo "Stand-in speed test server: $url"
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dspeedtest.url="$url" -Dlaunch.clicks="$(IFS=,; echo "$*")"
