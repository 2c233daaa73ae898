#!/usr/bin/env bash
# Runs a command (by default the tests, `mvn -B test`) with the backend stand-in of this folder
# listening on https://127.0.0.1:8443, after installing what the build needs and is missing: the
# Debian packages aapt, android-framework-res and unzip, and the stand-in's npm packages. The
# stand-in's log goes to target/backend.log; it is stopped by its own PID when the command ends.
set -u
cd "$(dirname "$0")/../.."
faltam=""
for pacote in aapt android-framework-res unzip; do
  dpkg -s "$pacote" >/dev/null 2>&1 || faltam="$faltam $pacote"
done
if [ -n "$faltam" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $faltam >/dev/null || exit 1
fi
(cd stubs/backend && npm ci --no-audit --no-fund --silent) || exit 1
mkdir -p target
node stubs/backend/server.js > target/backend.log 2>&1 &
pid=$!
trap 'kill "$pid" 2>/dev/null' EXIT
for _ in $(seq 1 50); do
  curl -s --cacert stubs/backend/cert.pem -o /dev/null https://127.0.0.1:8443/ && break
  sleep 0.2
done
[ $# -gt 0 ] || set -- mvn -B test
"$@"
