#!/bin/sh
# Starts the message server stand-in (stubs/server) on this machine's loopback, port 8765.
# Console command while it runs: cfg LOGIN TASK [PAYLOAD], e.g. cfg alice clearAll
set -e
cd "$(dirname "$0")"
mvn -q compile
exec java -cp target/classes server.MessageServer --port 8765 --accounts stubs/server/accounts.txt --data target/server-state.bin "$@"
