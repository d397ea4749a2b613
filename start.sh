#!/usr/bin/env bash
# Builds the MIDlet, starts the score server stand-in (stubs/scoreserver) and opens MicroEmulator's
# window running unnamed.Archery, with the stand-in as its HTTP proxy so the game's score URLs
# reach it. The stand-in ends when the emulator does. The record store is kept under
# ~/.microemulator, so scores and settings last from one run to the next.
set -e
cd "$(dirname "$0")"
port=${SCORE_PORT:-8765}
mvn -q compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
classpath="target/classes:$(cat target/classpath.txt)"
java -cp "$classpath" scoreserver.ScoreServer "$port" &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$classpath" org.microemu.app.Main \
    --appclassloader system --rms file unnamed.Archery
