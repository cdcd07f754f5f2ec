#!/usr/bin/env bash
# Starts miniChat: the chat server's stand-in (stubs/ChatServer.java), then the MIDlet in
# MicroEmulator's window, under xvfb-run where there is no display. The record store lasts
# from one start to the next in .emulator-home/. PORT (default 18080) is the stand-in's port.
set -eu
cd "$(dirname "$0")"
port="${PORT:-18080}"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -DincludeScope=runtime
java stubs/ChatServer.java "$port" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 2
mkdir -p .emulator-home
run=()
[ -n "${DISPLAY:-}" ] || run=(xvfb-run -a -s "-screen 0 400x600x24")
"${run[@]}" java -Duser.home="$PWD/.emulator-home" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
  -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main --rms file a.MiniChatMIDlet
