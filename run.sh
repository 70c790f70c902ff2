#!/usr/bin/env bash
# The start command: builds the app and launches it under Robolectric (README, "Start").
set -e
cd "$(dirname "$0")"
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
