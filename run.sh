#!/usr/bin/env bash
# Builds the MIDlet and starts it from its JAD in the MicroEmulator window
# (under Xvfb when there is no desktop).
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/host.cp
start="java -cp $(cat target/host.cp) org.microemu.app.Main target/slot.jad"
if [ -z "${DISPLAY:-}" ]; then
    exec xvfb-run -a -s "-screen 0 800x600x24" $start
fi
exec $start
