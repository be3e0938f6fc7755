#!/usr/bin/env bash
# Builds the game, starts the score board stand-in (stubs/scoreboard) on 127.0.0.1 and the game in MicroEmulator,
# whose HTTP goes through the stand-in; the emulator closes when the MIDlet ends. Extra arguments go to MicroEmulator.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
port=${SCOREBOARD_PORT:-8765}
java -cp target/classes scoreboard.ScoreBoard "$port" &
trap "kill $! 2>/dev/null" EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp target/lib/microemulator-2.0.4.jar org.microemu.app.Main \
    --appclasspath target/classes --resizableDevice 176 208 --quit --logCallLocation false "$@" unnamed.Hero_N60
