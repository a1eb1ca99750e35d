#!/bin/bash
# Starts the game: the score server stand-in on port 8099 and MicroEmulator's Swing window at
# 240x320 with the game's properties from BP.jad. Under Xvfb: DISPLAY=:1 ./run.sh
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
CP=$(mvn -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=/dev/stdout)
java -cp target/classes ScoreServer 8099 &
trap 'kill $! 2>/dev/null' EXIT
java -cp "target/classes:$CP" org.microemu.app.Main --appclassloader system \
    --resizableDevice 240 320 --propertiesjad BP.jad BP
