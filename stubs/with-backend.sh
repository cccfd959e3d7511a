#!/usr/bin/env bash
# Runs a command with the backend stub (stubs/server.js, a stand-in for the courier app's
# backend, which can't be had here) running. Usage, from the repo root:
#   bash stubs/with-backend.sh CMD ARGS...
# The stub logs to target/stub.log. Installs nothing: stubs/node_modules must already exist.

host="${STUB_HOST:-127.0.0.77}"
port="${STUB_PORT:-443}"

mkdir -p target
node stubs/server.js > target/stub.log 2>&1 &
pid=$!

ready=0
deadline=$((SECONDS + 15))
while [ "$SECONDS" -lt "$deadline" ]; do
  if ! kill -0 "$pid" 2>/dev/null; then
    break
  fi
  code=$(curl -sk -o /dev/null -w '%{http_code}' --max-time 2 \
    --resolve "api.example:${port}:${host}" "https://api.example:${port}/apinternal/" -d method=ping)
  # The log line tells that this process (not some other one) holds the port.
  if [ "$code" = "200" ] && grep -q '^courier backend stub on' target/stub.log; then
    ready=1
    break
  fi
  sleep 0.1
done

if [ "$ready" != 1 ]; then
  echo "with-backend.sh: backend stub did not start; see target/stub.log" >&2
  cat target/stub.log >&2
  kill "$pid" 2>/dev/null
  wait "$pid" 2>/dev/null
  exit 1
fi

"$@"
status=$?

kill "$pid" 2>/dev/null
wait "$pid" 2>/dev/null
exit "$status"
