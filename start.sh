#!/usr/bin/env bash
# Builds the MIDlet and opens MicroEmulator's window running unnamed.Archery. The record store is
# kept under ~/.microemulator, so scores and settings last from one run to the next.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
    --appclassloader system --rms file unnamed.Archery
