#!/usr/bin/env bash
# Starts both stand-ins in the foreground (Ctrl-C stops them):
#   the validation service proxy on port 8090 and the dashboard on port 8091.
# Arguments are passed to the dashboard: [latest version] [changelog] [reports file].
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/stubs.classpath
java -cp "$(cat target/stubs.classpath)" stubs/ValidationService.java 8090 &
java stubs/Dashboard.java 8091 "$@" &
trap 'kill $(jobs -p) 2>/dev/null' EXIT INT TERM
wait
