#!/usr/bin/env bash
# Builds the MIDlet, starts the download server's stand-in (stubs/SlotServer.java) and starts the
# MIDlet from its JAD in the MicroEmulator window (under Xvfb when there is no desktop). The
# emulator reaches the stand-in through its HTTP proxy settings; SLOT_SERVER_PORT sets the port.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/host.cp
port=${SLOT_SERVER_PORT:-8610}
java stubs/SlotServer.java "$port" &
server=$!
trap 'kill $server' EXIT
start="java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$port -cp $(cat target/host.cp) org.microemu.app.Main target/slot.jad"
if [ -z "${DISPLAY:-}" ]; then
    xvfb-run -a -s "-screen 0 800x600x24" $start
else
    $start
fi
